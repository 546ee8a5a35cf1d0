/*
 * Declares the migration operations: reading and checking command options, exporting a package
 * from a source site, and importing a zip into a target site while showing the remote task's logs.
 * For resources, createPackageAndDownload builds and exports a temporary package and returns its
 * identifier, which migrateResources receives as tempPkdId. The history log folder's input and
 * output children come from getInputLogsPath and getOutputLogsPath, and migratePackage imports a
 * zip it finds in the folder it is given.
 */
package com.bm.xchange.toolkit.migrate;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.net.http.client.UnexpectedResponseException;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

/**
 * <code>MigrateClient</code> provides API interfaces to import/export package and resources from source to remote site
 *
 */
public interface MigrateClient {
    /**
     * In MigrateClientImpl, the zip is first copied into the history input folder, then uploaded,
     * and the call returns once the task's logs report Completed.
     */
    void importMigrationPackage(Workspace workspace, HttpClient.Builder httpClient, HttpRequest.Builder httpRequest,
            Path migrationPackage, RemoteConf remoteSiteConf, SystemConsole console, Path historyLogDirPath)
            throws UnexpectedResponseException, IOException, InterruptedException;

    /**
     * Unlike importMigrationPackage, no copy is made here; the zip is looked up inside the given
     * folder.
     */
    void migratePackage(Workspace workspace, RemoteConf targetSiteConf, HttpClient.Builder httpClient, HttpRequest.Builder httpRequest,
            SystemConsole console, Path inputLogsPath) throws UnexpectedResponseException, IOException, InterruptedException;

    /**
     * Returns each required option with a non-blank value; an option outside the required set
     * other than --basic-auth, a missing option or a blank value ends in FatalCommandException.
     */
    Map<String, String> readPropertiesFromOptions(ProgramInput cliInput, Set<String> requiredOptions,
            Workspace workspace) throws FatalCommandException;

    /**
     * Package and resources modes share the package base path, zip mode gets the import path, and
     * any other value gives null.
     */
    String getRemoteEndpoint(String migrateType);

    /**
     * Only resolves the path; nothing is created.
     */
    Path getOutputLogsPath(Path historyLogPath);

    /**
     * In MigrateClientImpl, any download result other than NO_ERROR deletes migratePackageId from
     * the remote site and then throws.
     */
    void exportPackage(Workspace workspace, Path historyFolder, HttpClient.Builder httpClient, HttpRequest.Builder httpReq,
            RemoteConf remoteSiteConf, SystemConsole console, ProgramInput input, Path inputLogFlder,
            String migratePackageId) throws FileAlreadyExistsException, AccessDeniedException, IOException, UnexpectedResponseException,
            InterruptedException, FatalCommandException;

    /**
     * Only resolves the path; importMigrationPackage creates the folder when it copies into it.
     */
    Path getInputLogsPath(Path historyLogPath);

    /**
     * The package is named from the current time in milliseconds and built from the --file option,
     * so that option must be present.
     */
    String createPackageAndDownload(Workspace workspace, Path historyFolder, HttpClient.Builder httpClient, HttpRequest.Builder httpRequest,
            RemoteConf remoteSiteConf, SystemConsole console, ProgramInput input, Path inputLogFolder)
            throws FatalCommandException, FileAlreadyExistsException, AccessDeniedException, IOException, UnexpectedResponseException, InterruptedException;

    /**
     * Imports the downloaded package, then deletes tempPkdId from the target site, where the import created it.
     */
    void migrateResources(Workspace workspace, RemoteConf targetSiteConf, HttpClient.Builder httpClient, HttpRequest.Builder httpRequest,
            SystemConsole console, Path inputLogsPath, String tempPkdId) throws UnexpectedResponseException, IOException, InterruptedException, FatalCommandException;
}
