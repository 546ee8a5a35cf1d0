/*
 * Talks to the site's migration-package REST endpoints through a request builder shared by the
 * caller across a flow. Create and download post to whatever URL the caller has already set;
 * delete sets its own URL through AuthParamManager.prepareRequest. Create and download check
 * replies with HttpConnector.verifyResponseBasic, while delete checks only for 204. Refusal bodies
 * go through printRestResponseErrorDetails, which writes to both the log and the console.
 */
package com.bm.xchange.toolkit.pkg;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.remote.http.auth.AuthParamManager;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.net.http.HttpStatus;
import com.bm.xchange.toolkit.net.http.client.HttpConnector;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.net.http.client.flow.HttpFlowFactory;
import com.bm.xchange.toolkit.workspace.Workspace;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PkgClientImpl implements PkgClient {
    /**
     * Base path appended to the site URL; deletePackage adds "/" and the identifier.
     */
    public static final String PKG_BASE_URL_PATH = "/rest/v16/migrationPackages";

    private final HttpConnector httpConnector;
    private final FileSystem fileSystem;
    private final AuthParamManager authParamManager;
    private final HttpFlowFactory httpFlowFactory;
    private final ObjectMapper mapper = new ObjectMapper();

    public PkgClientImpl(HttpConnector httpConnector, FileSystem fileSystem, AuthParamManager authParamManager,
            HttpFlowFactory httpFlowFactory) {
        this.httpConnector = Objects.requireNonNull(httpConnector);
        this.fileSystem = Objects.requireNonNull(fileSystem);
        this.authParamManager = Objects.requireNonNull(authParamManager);
        this.httpFlowFactory = Objects.requireNonNull(httpFlowFactory);
    }

    @Override
    public void printRestResponseErrorDetails(SystemConsole console, Logger logger, String body) {
        String details;
        try {
            // A JSON body prints as "title: detail"; a missing field reads as empty text, and a
            // body that fails to parse is shown unchanged.
            JsonNode error = mapper.readTree(body);
            details = error.path("title").asText() + ": " + error.path("detail").asText();
        } catch (JsonProcessingException e) {
            details = body;
        }
        logger.log(Level.SEVERE, "The site answered: {0}", details);
        console.error("%s%n", details);
    }

    @Override
    public String processCreatePackageAndGet(HttpClient.Builder client, HttpRequest.Builder request,
            SystemConsole console, Workspace workspace, RemoteConf remoteConf, String name, Path resourceFile)
            throws FatalCommandException, IOException, InterruptedException {
        // Matching is done on the lower-cased file name, so "Res.JSON" counts as JSON; any other
        // extension fails before the file is opened.
        String fileName = resourceFile.getFileName().toString().toLowerCase();
        ObjectMapper reader;
        if (fileName.endsWith(".json")) {
            reader = mapper;
        } else if (fileName.endsWith(".yml") || fileName.endsWith(".yaml")) {
            // YAML is read into the same tree model, so the body sent is always JSON whatever the
            // file's format.
            reader = new YAMLMapper();
        } else {
            throw new FatalCommandException(ReturnCode.USER_ERROR,
                    "Resource file %s must be in json or yml or yaml format.%n", resourceFile);
        }
        JsonNode resources;
        try (InputStream in = fileSystem.newInputStream(resourceFile)) {
            resources = reader.readTree(in);
        }
        // The body has the form {"name": name, "resources": the file's whole tree}.
        ObjectNode pkg = mapper.createObjectNode().put("name", name);
        pkg.set("resources", resources);
        // Both headers are set here because the builder may still carry headers from earlier calls
        // in the flow.
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Accept", "application/json");
        request.POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(pkg)));
        workspace.getLogger().log(Level.INFO, "Creating package {0} from {1}", new Object[] {name, resourceFile});
        HttpResponse<String> response = httpConnector.send(client, request, httpFlowFactory.responseOfString());
        // Only 201 with a JSON body is accepted. The identifier is then read from the reply's
        // "identifier" field.
        httpConnector.verifyResponseBasic(response, Set.of(HttpStatus.CREATED), Set.of("application/json"));
        String identifier = mapper.readTree(response.body()).path("identifier").asText();
        console.printf("Package %s created with identifier %s.%n", name, identifier);
        return identifier;
    }

    @Override
    public ReturnCode downloadPackage(HttpClient.Builder client, HttpRequest.Builder request, SystemConsole console,
            Workspace workspace, RemoteConf remoteConf, Path inputFolder, ProgramInput input, Path historyFolder,
            String identifier) throws IOException, InterruptedException {
        // JSON is accepted alongside zip because a 404 reply explains the refusal in a JSON body.
        request.setHeader("Accept", "application/zip, application/json");
        request.POST(HttpRequest.BodyPublishers.noBody());
        HttpResponse<byte[]> response = httpConnector.send(client, request, HttpResponse.BodyHandlers.ofByteArray());
        // Only 200 or 404 get past this check; a 404 is then reported and mapped to RESOURCE_ERROR
        // rather than thrown.
        httpConnector.verifyResponseBasic(response, Set.of(HttpStatus.OK, HttpStatus.NOT_FOUND),
                Set.of("application/zip", "application/json"));
        if (response.statusCode() != HttpStatus.OK.statusCode()) {
            printRestResponseErrorDetails(console, workspace.getLogger(),
                    new String(response.body(), StandardCharsets.UTF_8));
            return ReturnCode.RESOURCE_ERROR;
        }
        // The folder is created if needed. Files.write with no options creates or truncates the
        // file, so identifier "42" always writes inputFolder/42.zip, replacing any earlier copy.
        Path zip = Files.write(fileSystem.getOrCreateDirectory(inputFolder).resolve(identifier + ".zip"),
                response.body());
        workspace.getLogger().log(Level.INFO, "Package {0} saved to {1}", new Object[] {identifier, zip});
        console.printf("Package %s downloaded.%n", identifier);
        return ReturnCode.NO_ERROR;
    }

    @Override
    public void deletePackage(HttpClient.Builder client, HttpRequest.Builder request, SystemConsole console,
            Workspace workspace, RemoteConf remoteConf, String identifier) throws IOException, InterruptedException {
        authParamManager.prepareRequest(remoteConf, PKG_BASE_URL_PATH + "/" + identifier, client, request);
        request.DELETE();
        HttpResponse<String> response = httpConnector.send(client, request, httpFlowFactory.responseOfString());
        // Only 204 counts as success. No verifyResponseBasic is called here, so a 401 or 403 is
        // reported below rather than thrown.
        if (response.statusCode() == HttpStatus.NO_CONTENT.statusCode()) {
            workspace.getLogger().log(Level.INFO, "Package {0} deleted from {1}",
                    new Object[] {identifier, remoteConf.getUrl()});
            return;
        }
        workspace.getLogger().log(Level.SEVERE, "Failed to delete package {0} from {1}: status {2}",
                new Object[] {identifier, remoteConf.getUrl(), response.statusCode()});
        console.error("Failed to delete package %s from %s.%n", identifier, remoteConf.getUrl());
        // The raw status goes only to the log; the console shows the site's explanation from the
        // body.
        printRestResponseErrorDetails(console, workspace.getLogger(), response.body());
    }
}
