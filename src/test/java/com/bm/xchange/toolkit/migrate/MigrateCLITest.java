package com.bm.xchange.toolkit.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoader;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.ReturnCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line jobs that need no remote site, run through the tool's own wiring.
 */
class MigrateCLITest {
    @TempDir
    Path home;

    record Run(ReturnCode code, String out, String err) {
    }

    static Run run(Path home, String stdin, String... args) {
        System.setProperty(BootstrapConfLoader.HOME_PROPERTY, home.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        SystemConsole console = new SystemConsole(null, new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true), new PrintStream(err, true));
        ReturnCode code = new MigrateToolMain().getCLI().run(console, args);
        return new Run(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    static void writeSite(Path home, String site, String url) throws IOException {
        Files.writeString(home.resolve("oauth-" + site + ".properties"), "url=" + url + "\n");
    }

    @Test
    void helpPrintsUsage() {
        Run run = run(home, "", "--help");
        assertEquals(ReturnCode.NO_ERROR, run.code());
        assertTrue(run.out().contains("--packageZip"));
    }

    @Test
    void wrongArgumentsAndOptionsAreUserErrors() {
        assertTrue(run(home, "").err().contains("Subcommand is expected"));
        assertTrue(run(home, "", "package", "resources").err().contains("Invalid argument(s) passed"));
        assertTrue(run(home, "", "--foo=1", "package").err().contains("--foo is not a valid option"));
        Run unknown = run(home, "", "--target=b", "export");
        assertTrue(unknown.err().contains("export is not a known command"));
        Run mixed = run(home, "", "--identifier=p1", "--packageZip=x.zip", "--target=b", "package");
        assertTrue(mixed.err().contains("cannot be used in the same execution"));
        for (Run run : new Run[] {unknown, mixed}) {
            assertEquals(ReturnCode.USER_ERROR, run.code());
        }
    }

    @Test
    void missingBlankAndExtraOptionsAreReported() {
        Run missing = run(home, "", "--source=a", "resources");
        // The required options are a Set.of, whose order differs from run to run.
        assertTrue(missing.out().matches("(?s).*Missing option\\(s\\) (--file, --target|--target, --file)\\. .*"),
                missing.out());
        Run blank = run(home, "", "--packageZip=x.zip", "--target=", "package");
        assertTrue(blank.out().contains("invalid values: [--target]"), blank.out());
        Run noValue = run(home, "", "--packageZip=x.zip", "--target", "package");
        assertTrue(noValue.out().contains("invalid values: [--target]"), noValue.out());
        Run extra = run(home, "", "--packageZip=x.zip", "--target=b", "--source=a", "package");
        assertTrue(extra.err().contains("Invalid Options [--source]"), extra.err());
        assertEquals(ReturnCode.USER_ERROR, extra.code());
    }

    @Test
    void zipPathMustBeAnExistingFile() {
        Run run = run(home, "", "--packageZip=" + home.resolve("none.zip"), "--target=b", "package");
        assertEquals(ReturnCode.USER_ERROR, run.code());
        assertTrue(run.out().contains("none.zip is not a valid path"));
    }

    @Test
    void sitesMustDifferAndExist() throws IOException {
        Run same = run(home, "", "--identifier=p1", "--source=a", "--target=a", "package");
        assertTrue(same.err().contains("Source site cannot be the same as the target site."));
        assertTrue(run(home, "", "--identifier=p1", "--source=a", "--target=b", "package").err()
                .contains("Site a,b not found"));
        writeSite(home, "a", "http://localhost:9");
        Run one = run(home, "", "--identifier=p1", "--source=a", "--target=b", "package");
        assertTrue(one.err().contains("Site b not found"), one.err());
        assertEquals(ReturnCode.USER_ERROR, one.code());
    }

    @Test
    void verboseShowsValuesAndEachRunLogsToItsHistoryFolder() throws IOException {
        Run run = run(home, "", "-v", "--target=b", "list");
        assertTrue(run.out().contains("Option --target = b"), run.out());
        File[] history = Objects.requireNonNull(home.resolve("history").toFile().listFiles());
        assertEquals(1, history.length);
        assertTrue(run.out().contains("Logs for this migrate command will be saved to " + history[0]));
        String log = Files.readString(history[0].toPath().resolve("output").resolve("migrate.log"));
        assertTrue(log.contains("Migrate list command started"), log);
    }

    @Test
    void unknownLogLevelStopsTheRun() throws IOException {
        Files.writeString(home.resolve("settings.properties"), "log.level=LOUD\n");
        Run run = run(home, "", "--target=b", "package");
        assertEquals(ReturnCode.RESOURCE_ERROR, run.code());
        assertTrue(run.err().contains("Cannot create history directory"));
    }
}
