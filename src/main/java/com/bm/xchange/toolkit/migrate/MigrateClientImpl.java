/*
 * Runs migrations against the remote REST API: options are checked against a per-mode required
 * set, exports go through PkgClient, and imports send the zip as multipart form data, read a
 * taskId from the 202 reply, then poll that task's log endpoint until its status is Completed. The
 * same HttpClient.Builder and HttpRequest.Builder are reused for every request in a flow, so the
 * order of calls matters: the upload uses whatever URL the request builder already holds, while
 * each poll passes its own URL to prepareRequest. One ObjectMapper, created in the constructor,
 * parses both the import reply and every log page.
 */
package com.bm.xchange.toolkit.migrate;

import static com.bm.xchange.toolkit.migrate.MigrateConstants.*;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.remote.http.auth.AuthParamManager;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.net.http.HttpStatus;
import com.bm.xchange.toolkit.net.http.client.HttpConnector;
import com.bm.xchange.toolkit.net.http.client.UnexpectedResponseException;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.net.http.client.flow.HttpFlowFactory;
import com.bm.xchange.toolkit.net.http.client.multipart.MultipartFactory;
import com.bm.xchange.toolkit.net.http.client.multipart.MultipartFormDataBuilder;
import com.bm.xchange.toolkit.pkg.PkgClient;
import com.bm.xchange.toolkit.workspace.Workspace;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MigrateClientImpl implements MigrateClient {
    // Required options per migrate mode
    public static final Set<String> REQUIRED_OPTIONS_PACKAGE = Set.of(PACKAGE_IDENTIFIER, SOURCE_SITE,
            TARGET_SITE);
    /**
     * Zip mode needs no source site, because the package comes from a local file.
     */
    public static final Set<String> REQUIRED_OPTIONS_PACKAGE_ZIP = Set.of(PACKAGE_ZIP, TARGET_SITE);
    /**
     * Resources mode takes --file in place of an identifier; Set.of gives immutable sets with
     * unspecified iteration order, so missing options may be reported in any order.
     */
    public static final Set<String> REQUIRED_OPTIONS_RESOURCES = Set.of(FILE_OPT, SOURCE_SITE, TARGET_SITE);
    /**
     * The literal Z claims UTC, which formatISO8601Date makes true by setting the formatter's
     * zone; a Date of epoch millisecond 0 formats as 1970-01-01T00:00:00.000Z.
     */
    public static final String ISO_8601_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Starting filter for the first log poll, so that request carries no fromDate query.
     */
    public static final String EMPTY_STRING = "";

    private final HttpConnector httpConnector;
    private final FileSystem fileSystem;
    private final MultipartFactory multipartFactory;
    private final HttpFlowFactory httpFlowFactory;
    private final PkgClient packageClient;
    private final AuthParamManager authParamManager;
    private ObjectMapper mapper;

    /**
     * Protected, so MigrateClasses in the same package builds the instance; each collaborator is
     * null-checked so a missing one fails on construction rather than mid-migration.
     */
    protected MigrateClientImpl(HttpConnector httpConnector, FileSystem fileSystem,
            MultipartFactory multipartFactory, HttpFlowFactory httpFlowFactory, PkgClient pkgClient,
            AuthParamManager authParamManager) {
        this.httpConnector = Objects.requireNonNull(httpConnector);
        this.fileSystem = Objects.requireNonNull(fileSystem);
        this.multipartFactory = Objects.requireNonNull(multipartFactory);
        this.httpFlowFactory = Objects.requireNonNull(httpFlowFactory);
        this.packageClient = Objects.requireNonNull(pkgClient);
        this.authParamManager = Objects.requireNonNull(authParamManager);
        this.mapper = new ObjectMapper();
    }

    @Override
    public Path getInputLogsPath(Path historyLogPath) {
        return historyLogPath.resolve(HISTORY_INPUT_DIR_NAME);
    }

    @Override
    public Path getOutputLogsPath(Path historyLogPath) {
        return historyLogPath.resolve("output");
    }

    /**
     * Parses the whole body and returns the named field's string form, e.g. {"taskId": 42} gives
     * "42"; a missing field throws NullPointerException, and a body that is not a JSON object
     * fails the cast to Map.
     */
    private String getFieldValue(String response, String fieldName) throws JsonParseException, JsonMappingException, IOException {
        Map<String, Object> map = (Map<String, Object>) mapper.readValue(response, new TypeReference<Object>() {
        });
        return map.get(fieldName).toString();
    }

    @Override
    public void importMigrationPackage(Workspace workspace, HttpClient.Builder httpClient, HttpRequest.Builder httpRequest,
            Path migrationPackage, RemoteConf remoteSiteConf, SystemConsole console, Path historyLogDirPath) throws UnexpectedResponseException, IOException, InterruptedException {
        // The zip is copied into the history input folder before the upload, so that folder holds
        // what was sent; the upload itself reads the original path.
        console.printf(MIGRATE_REQUESTING);
        Path inputFolder = fileSystem.getOrCreateDirectory(getInputLogsPath(historyLogDirPath));
        fileSystem.copy(migrationPackage, inputFolder.resolve(migrationPackage.getFileName()));
        this.sendAndParseImportRequest(httpClient, httpRequest, migrationPackage, workspace, remoteSiteConf, console);
        console.printf(MIGRATE_SUCCESSFUL);
        workspace.getLogger().log(Level.INFO, MIGRATE_SUCCESSFUL);
    }

    /**
     * Each entry goes to the workspace log at INFO and to the console, keeping both in step.
     */
    private void printMigrationLog(MigrationLogMessage log, SystemConsole console, Logger logger) {
        // The entry is a printf argument, not the format, so a percent sign in it prints as is; the
        // format's line break ends the entry's console line.
        String message = log.getPrintMessage();
        logger.log(Level.INFO, message);
        console.printf("%s%n", message);
    }

    /**
     * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; null
     * gives null, though the poll loop only passes entries whose timestamp is set.
     */
    public static String formatISO8601Date(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(ISO_8601_TIMESTAMP_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Polls once a second, looping until taskStatus is Completed; filter narrows each round to
     * entries from the newest timestamp seen, and lastLogParam stops a lone repeated entry from
     * printing again.
     */
    private void printMigrationTaskLogs(RemoteConf remoteSiteConf, String migrationTaskUrl, String filter, Workspace workspace,
            HttpClient.Builder httpClient, HttpRequest.Builder httpRequest, SystemConsole console, Optional<MigrationLogMessage> lastLogParam)
            throws IOException, InterruptedException {
        while (true) {
            // Prepared again each round because the builders are shared and the filter may have
            // changed since the last request.
            this.authParamManager.prepareRequest(remoteSiteConf, migrationTaskUrl + filter, httpClient, httpRequest);
            httpRequest.GET();
            httpRequest.setHeader("Content-Type", "*/*");
            httpClient.version(HttpClient.Version.HTTP_1_1);

            workspace.getLogger().log(Level.INFO, "sending request to url... " + migrationTaskUrl + filter);
            HttpResponse<String> resp = this.httpConnector.send(httpClient, httpRequest,
                    this.httpFlowFactory.responseOfString());
            String resBody = resp.body();
            workspace.getLogger().log(Level.INFO, "recieved response.... " + resBody);

            // Only a 200 reply with a JSON content type passes this check before the body is
            // parsed.
            this.httpConnector.verifyResponseBasic(resp, Collections.singleton(HttpStatus.OK),
                    Collections.singleton("application/json"));

            MigrationLogMessageCollectionModel logsModel = mapper.readValue(resBody, MigrationLogMessageCollectionModel.class);
            List<MigrationLogMessage> logs = logsModel.getItems();

            // A repeated single log only shows progress dots
            if (logs.size() < 1) {
                // An empty page also prints dots, so a quiet task still shows progress.
                console.printf("....");
            } else if (logs.size() == 1) {
                MigrationLogMessage log = logs.get(0);
                // Summaries are compared, not whole entries; lastLogParam is empty on the first
                // round, so a lone first entry always prints.
                if (lastLogParam.isPresent() && lastLogParam.get().getSummary().equals(log.getSummary())) {
                    console.printf("....");
                } else {
                    printMigrationLog(log, console, workspace.getLogger());
                }
            } else {
                // Several entries start on a new line so they don't run on after dots already
                // printed.
                console.printf("%n");
                logs.stream().forEach(log -> printMigrationLog(log, console, workspace.getLogger()));
            }

            // Keep polling from the newest timestamp until the task is completed
            Optional<MigrationLogMessage> lastLog = Optional.empty();
            // The literal is the receiver, so a null status is handled and, like any status but
            // Completed, keeps the loop going.
            if (!"Completed".equals(logsModel.getTaskStatus())) {
                // Reversing puts the page's last entry first, so it becomes the next round's
                // lastLogParam and findFirst picks the last entry that has a timestamp.
                Collections.reverse(logs);
                lastLog = !logs.isEmpty() ? Optional.of(logs.get(0)) : Optional.empty();
                // Entries without a timestamp are skipped; if none has one, the previous filter is
                // kept for the next request.
                Optional<MigrationLogMessage> lastLogWithTimeStamp = logs.stream().filter(log -> log.getTimeStamp() != null).findFirst();
                if (lastLogWithTimeStamp.isPresent()) {
                    Date lastLogTime = lastLogWithTimeStamp.get().getTimeStamp();
                    filter = "?fromDate=" + formatISO8601Date(lastLogTime);
                }
                // One second between polls; an interrupt ends the loop with InterruptedException.
                Thread.sleep(1000);
                // An empty page sets this to empty, so a lone entry repeated after an empty page
                // prints again.
                lastLogParam = lastLog;
            } else {
                return;
            }
        }
    }

    @Override
    public Map<String, String> readPropertiesFromOptions(ProgramInput inputForOptions, Set<String> reqOptions, Workspace workspace)
            throws FatalCommandException {
        workspace.getLogger().log(Level.INFO, "Reading command options validating values..");
        Map<String, String> props = new HashMap<>();
        List<String> missedOptions = new ArrayList<>();
        List<String> invalidValues = new ArrayList<>();
        String optValue;
        Map<String, String> options = inputForOptions.getOptions();
        // Whatever the user passed beyond the given required set counts as extra, except
        // --basic-auth, which is removed for any set.
        List<String> additionalOptions = new ArrayList<>(options.keySet());
        additionalOptions.removeAll(reqOptions);
        additionalOptions.remove("--basic-auth");
        // Each required option lands in exactly one of props, missedOptions or invalidValues; a
        // key that is present with a null or blank value is invalid, not missing.
        for (String optionKey : reqOptions) {
            if (!options.keySet().contains(optionKey)) {
                missedOptions.add(optionKey);
            } else {
                optValue = options.get(optionKey);
                if (null != optValue && !optValue.isBlank()) {
                    props.put(optionKey, optValue);
                } else {
                    invalidValues.add(optionKey);
                }
            }
        }

        boolean isMissingOpt = missedOptions.size() > 0;
        boolean isInvalidOptVal = invalidValues.size() > 0;
        StringBuilder missingOptions = new StringBuilder();
        StringBuilder invldValuesStr = new StringBuilder();

        // Extras are checked first, so they fail before, and hide, any missing or blank required
        // options; e.g. passing --foo gives Invalid Options [--foo].
        if (additionalOptions.size() > 0) {
            workspace.getLogger().log(Level.SEVERE, "{0} is not a valid option argument.", additionalOptions);
            throw new FatalCommandException(ReturnCode.USER_ERROR, "Invalid Options %s.%n", additionalOptions);
        }
        if (isMissingOpt) {
            missedOptions.stream().forEachOrdered(option -> {
                // Reference comparison finds the last element, which gets no separator; missing
                // --source and --target give "--source, --target".
                missingOptions.append(option).append(option != missedOptions.get(missedOptions.size() - 1) ? ", " : "");
            });
        }
        if (isInvalidOptVal) {
            invldValuesStr.append("[");
            invalidValues.stream().forEachOrdered(option -> {
                invldValuesStr.append(option + " = " + options.get(option))
                        .append(option != invalidValues.get(invalidValues.size() - 1) ? ", " : "");
            });
            invldValuesStr.append("]");
        }
        if (isMissingOpt || isInvalidOptVal) {
            // Printing is deferred to a console callback carried by the exception; the cancel line
            // comes first, then missing options, then invalid values.
            throw new FatalCommandException(ReturnCode.USER_ERROR, (console -> {
                console.printf(MIGRATE_CANCELLED);
                if (!missingOptions.toString().isBlank()) {
                    workspace.getLogger().log(Level.SEVERE, MISSING_REQ_OPT, missingOptions);
                    console.printf(MISSING_REQ_OPT, missingOptions);
                }
                if (!invldValuesStr.toString().isBlank()) {
                    workspace.getLogger().log(Level.SEVERE, INVALID_VALUES_MULITPLE, invalidValues);
                    console.printf(INVALID_VALUES_MULITPLE, invalidValues);
                }
            }));

        }
        // Keys are option names such as --target, mapped to their raw values.
        return props;
    }

    private void sendAndParseImportRequest(HttpClient.Builder client, HttpRequest.Builder req, Path inputZip, Workspace workspace,
            RemoteConf remoteSiteConf, SystemConsole console) throws IOException, UnexpectedResponseException, InterruptedException {
        // No URL is set here; the request builder must already point at the import endpoint.
        MultipartFormDataBuilder multipart = this.multipartFactory.newFormDataBuilder();
        req.setHeader("Accept", "application/json");
        // Content-Type comes from the multipart builder because it holds the part boundary.
        req.setHeader("Content-Type", multipart.getContentTypeHeaderValue());
        HttpRequest.BodyPublisher reqBody;
        HttpResponse<String> resp;

        // The zip stream stays open through send, and try-with-resources closes it even if sending
        // throws.
        try (InputStream inputZipStream = this.fileSystem.newInputStream(inputZip)) {
            multipart.addPart(inputZipStream, INPUT_ZIP_PARAM_NAME, inputZip.toString(), IMPORT_PKG_ACCEPT_TYPE);

            reqBody = multipart.build();
            req.POST(reqBody);
            client.version(HttpClient.Version.HTTP_1_1);

            resp = this.httpConnector.send(client, req, httpFlowFactory.responseOfString());
        }
        // 400 and 500 pass this check so their JSON error details can be printed below rather than
        // rejected here.
        this.httpConnector.verifyResponseBasic(resp,
                EnumSet.of(HttpStatus.ACCEPTED, HttpStatus.BAD_REQUEST, HttpStatus.INTERNAL_SERVER_ERROR),
                Collections.singleton("application/json"));
        String response;

        // Any status but 202 prints the server's error details and aborts before polling starts.
        if (HttpStatus.ACCEPTED.statusCode() != resp.statusCode()) {
            this.packageClient.printRestResponseErrorDetails(console, workspace.getLogger(), resp.body());
            throw new UnexpectedResponseException("Unexpected Response from server");
        } else {
            response = resp.body();
        }

        String taskId = getFieldValue(response, "taskId");
        // trigger polling to fetch logs
        console.printf(MIGRATION_TRIGERRED, taskId);
        Thread.sleep(1000);
        // e.g. taskId 123 gives /rest/v17/migrationTasks/123/logs.
        String migrationTaskUrl = MIGRATE_LOG_URL_PATH + "/" + taskId + "/" + MIGRATE_LOGS_SUFFIX;
        printMigrationTaskLogs(remoteSiteConf, migrationTaskUrl, EMPTY_STRING, workspace, client, req, console,
                Optional.empty());
    }

    @Override
    public String getRemoteEndpoint(String migrateType) {
        // A null migrateType makes the switch throw NullPointerException; an unknown value returns
        // null.
        switch (migrateType) {
        case RESOURCES_SUB_CMD:
        case PACKAGE_IDENTIFIER:
            return MIGRATE_PKG_BASE_URL_PATH;
        case PACKAGE_ZIP:
            return MIGRATE_PKG_IMPRT_PATH;
        default:
            return null;
        }
    }

    @Override
    public void exportPackage(Workspace workspace, Path historyFolder, HttpClient.Builder httpClient, HttpRequest.Builder httpReq,
            RemoteConf remoteSiteConf, SystemConsole console, ProgramInput input, Path inputLogFlder,
            String migratePackageId) throws FileAlreadyExistsException, AccessDeniedException, IOException, UnexpectedResponseException,
            InterruptedException, FatalCommandException {
        // Returns normally only on NO_ERROR; the result of the cleanup delete is not checked
        // before throwing.
        ReturnCode returnVal = this.packageClient.downloadPackage(httpClient, httpReq, console, workspace,
                remoteSiteConf, inputLogFlder, input, historyFolder, migratePackageId);
        if (!ReturnCode.NO_ERROR.equals(returnVal)) {
            this.packageClient.deletePackage(httpClient, httpReq, console, workspace, remoteSiteConf, migratePackageId);
            throw new UnexpectedResponseException("Error during download package.");
        }
    }

    @Override
    public void migratePackage(Workspace workspace, RemoteConf remoteSiteConf, HttpClient.Builder client, HttpRequest.Builder request,
            SystemConsole console, Path inputFolder) throws UnexpectedResponseException, IOException, InterruptedException {
        Path inputZipFile = null;
        // listFiles order is unspecified, so if the folder holds several zips, the one uploaded is
        // whichever the loop sees last; subfolders are not searched.
        for (File file : inputFolder.toFile().listFiles()) {
            if (file.isFile() && file.getName().endsWith(".zip")) {
                inputZipFile = file.toPath();
            }
        }
        this.sendAndParseImportRequest(client, request, inputZipFile, workspace, remoteSiteConf, console);
        console.printf(MIGRATE_SUCCESSFUL);
        workspace.getLogger().log(Level.INFO, MIGRATE_SUCCESSFUL);
    }

    @Override
    public String createPackageAndDownload(Workspace workspace, Path historyFolder, HttpClient.Builder httpClient,
            HttpRequest.Builder httpRequest, RemoteConf remoteSiteConf, SystemConsole console, ProgramInput input,
            Path inputLogFolder) throws FatalCommandException, FileAlreadyExistsException, AccessDeniedException,
            IOException, UnexpectedResponseException, InterruptedException {
        console.printf("Triggering create package with given resources..%n");
        // get() throws NoSuchElementException if --file was not given, so the option must be
        // checked before this call.
        String filePathStr = input.getOptionValue(FILE_OPT).get();
        // The millisecond suffix keeps temporary package names distinct between runs.
        String pkgName = "temp_pkg_" + new Date().getTime();
        String identifier = packageClient.processCreatePackageAndGet(httpClient, httpRequest, console, workspace,
                remoteSiteConf, pkgName, Path.of(filePathStr));
        // e.g. identifier 42 gives /rest/v16/migrationPackages/42/actions/export.
        String exportPkgUrl = MIGRATE_PKG_BASE_URL_PATH + "/" + identifier + MIGRATE_EXPORT_PATH;
        // Points the shared request at the export URL before exportPackage hands both builders to
        // downloadPackage.
        this.authParamManager.prepareRequest(remoteSiteConf, exportPkgUrl, httpClient, httpRequest);
        this.exportPackage(workspace, historyFolder, httpClient, httpRequest, remoteSiteConf, console, input,
                inputLogFolder, identifier);
        // Runs only after a successful download; on failure exportPackage has already deleted the
        // package and thrown.
        this.packageClient.deletePackage(httpClient, httpRequest, console, workspace, remoteSiteConf, identifier);
        return identifier;
    }

    @Override
    public void migrateResources(Workspace workspace, RemoteConf targetSiteConf, HttpClient.Builder httpClient,
            HttpRequest.Builder httpRequest, SystemConsole console, Path inputLogsPath, String tempPkdId)
            throws UnexpectedResponseException, IOException, InterruptedException, FatalCommandException {
        this.migratePackage(workspace, targetSiteConf, httpClient, httpRequest, console, inputLogsPath);
        // Skipped whenever migratePackage throws, so the package is deleted from the target only
        // after a completed import.
        this.packageClient.deletePackage(httpClient, httpRequest, console, workspace, targetSiteConf, tempPkdId);

    }

}
