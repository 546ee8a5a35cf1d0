package com.bm.xchange.toolkit.migrate;

import static com.bm.xchange.toolkit.migrate.MigrateCLITest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.migrate.MigrateCLITest.Run;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubsite.StubSite;

/**
 * The remote jobs, against two stand-in sites a and b on free loopback ports.
 */
class MigrateSitesTest {
    private static final String RESOURCES = "[{\"type\":\"rule\",\"name\":\"r1\"},{\"type\":\"table\",\"name\":\"t1\"}]";

    @TempDir
    Path dir;
    private Path home;
    private StubSite siteA;
    private StubSite siteB;

    @BeforeEach
    void startSites() throws IOException {
        home = Files.createDirectories(dir.resolve("home"));
        siteA = new StubSite(dir.resolve("a"), "ann", "pa", "client-a", "secret-a");
        siteB = new StubSite(dir.resolve("b"), "bob", "pb", "client-b", "secret-b");
        writeSite("a", siteA.start(0), "client-a", "secret-a");
        writeSite("b", siteB.start(0), "client-b", "secret-b");
    }

    @AfterEach
    void stopSites() {
        siteA.stop();
        siteB.stop();
    }

    private void writeSite(String site, int port, String clientId, String secret) throws IOException {
        String url = "http://localhost:" + port;
        Files.writeString(home.resolve("oauth-" + site + ".properties"), "url=" + url + "\nclientId=" + clientId
                + "\nclientSecret=" + secret + "\ntokenUrl=" + url + StubSite.TOKEN_PATH + "\n");
    }

    private Path packageZip(String packageJson) throws IOException {
        Path zip = dir.resolve("p1.zip");
        try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file)) {
            out.putNextEntry(new ZipEntry("package.json"));
            out.write(packageJson.getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    private String siteResources(String site) throws IOException {
        return Files.readString(dir.resolve(site).resolve("resources.json"));
    }

    private long packages(String site) throws IOException {
        try (var files = Files.list(dir.resolve(site).resolve("packages"))) {
            return files.count();
        }
    }

    @Test
    void packageZipIsImportedWithTheTaskLogFollowed() throws IOException {
        // A percent sign in a log entry prints as it is.
        String resources = RESOURCES.replace("t1", "t1 at 10%");
        Path zip = packageZip("{\"identifier\":\"p1\",\"name\":\"Pricing\",\"resources\":" + resources + "}");
        Run run = run(home, "", "--packageZip=" + zip, "--target=b", "package");
        assertEquals(ReturnCode.NO_ERROR, run.code(), run.err());
        assertTrue(run.out().contains("Migration task initiated with id: "));
        assertTrue(run.out().contains(":: INFO :: Migration :: ApplyResource :: Success :: {\"type\":\"table\",\"name\":\"t1 at 10%\"}"), run.out());
        assertTrue(run.out().contains("Migrate Task Completed."));
        assertEquals(resources, siteResources("b"));
        assertTrue(Files.exists(dir.resolve("b/packages/p1.json")));
        try (var history = Files.list(home.resolve("history"))) {
            assertTrue(Files.exists(history.findFirst().orElseThrow().resolve("input/p1.zip")));
        }
    }

    @Test
    void basicAuthTakesTheTypedCredentials() throws IOException {
        Path zip = packageZip("{\"identifier\":\"p1\",\"name\":\"Pricing\",\"resources\":" + RESOURCES + "}");
        Run wrong = run(home, "bob\nnot-pb\n", "--packageZip=" + zip, "--target=b", "--basic-auth", "package");
        assertEquals(ReturnCode.USER_ERROR, wrong.code());
        assertTrue(wrong.err().contains("authorization failed"), wrong.err());
        Run blank = run(home, "bob\n\n", "--packageZip=" + zip, "--target=b", "--basic-auth", "package");
        assertTrue(blank.err().contains("Password cannot be blank"), blank.err());
        Run right = run(home, "bob\npb\n", "--packageZip=" + zip, "--target=b", "--basic-auth", "package");
        assertEquals(ReturnCode.NO_ERROR, right.code(), right.err());
    }

    @Test
    void refusedOrUnreachableImportFails() throws IOException {
        Run notPackage = run(home, "", "--packageZip=" + packageZip("{\"name\":\"no identifier\"}"), "--target=b", "package");
        assertEquals(ReturnCode.RESOURCE_ERROR, notPackage.code());
        assertTrue(notPackage.err().contains("Invalid package: The file part must be a package zip"), notPackage.err());
        assertTrue(notPackage.err().contains("Migrate failed"));
        siteB.stop();
        Run down = run(home, "", "--packageZip=" + dir.resolve("p1.zip"), "--target=b", "package");
        assertNotEquals(ReturnCode.NO_ERROR, down.code());
        assertTrue(down.err().contains("Cannot prepare remote connection"), down.err());
    }

    @Test
    void packageByIdentifierMovesFromSourceToTarget() throws IOException {
        Files.writeString(dir.resolve("a/packages/p7.json"),
                "{\"identifier\":\"p7\",\"name\":\"Rules\",\"resources\":" + RESOURCES + "}");
        Run run = run(home, "", "--identifier=p7", "--source=a", "--target=b", "package");
        assertEquals(ReturnCode.NO_ERROR, run.code(), run.err());
        assertTrue(Files.exists(dir.resolve("a/packages/p7.json")));
        assertTrue(Files.exists(dir.resolve("b/packages/p7.json")));
        assertEquals(RESOURCES, siteResources("b"));

        Run unknown = run(home, "", "--identifier=p8", "--source=a", "--target=b", "package");
        assertEquals(ReturnCode.RESOURCE_ERROR, unknown.code());
        assertTrue(unknown.err().contains("No migration package with identifier p8"), unknown.err());
    }

    @Test
    void resourcesFromJsonAndYamlReachTheTargetWithoutTemporaryPackages() throws IOException {
        Path json = Files.writeString(dir.resolve("res.json"), RESOURCES);
        assertEquals(ReturnCode.NO_ERROR, run(home, "", "--file=" + json, "--source=a", "--target=b", "resources").code());
        Path yaml = Files.writeString(dir.resolve("res.yaml"), "- type: rule\n  name: r2\n- type: table\n  name: t2\n");
        Run run = run(home, "", "--file=" + yaml, "--source=a", "--target=b", "resources");
        assertEquals(ReturnCode.NO_ERROR, run.code(), run.err());
        assertEquals("[{\"type\":\"rule\",\"name\":\"r1\"},{\"type\":\"table\",\"name\":\"t1\"},"
                + "{\"type\":\"rule\",\"name\":\"r2\"},{\"type\":\"table\",\"name\":\"t2\"}]", siteResources("b"));
        assertEquals(0, packages("a"));
        assertEquals(0, packages("b"));
        assertFalse(Files.exists(dir.resolve("a/resources.json")));

        Run notes = run(home, "", "--file=" + Files.writeString(dir.resolve("notes.txt"), "x"), "--source=a",
                "--target=b", "resources");
        assertEquals(ReturnCode.USER_ERROR, notes.code());
        assertTrue(notes.err().contains("must be in json or yml or yaml format"), notes.err());
    }
}
