package com.bm.xchange.toolkit.pkg;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * Migration packages on a remote site. The request builder is shared along a flow: each call sets
 * its own method and the headers its body needs.
 */
public interface PkgClient {

    /**
     * Prints the title and detail of an error body; a body that is not JSON is printed as it is.
     */
    void printRestResponseErrorDetails(SystemConsole console, Logger logger, String body);

    /**
     * Posts a new package named name, holding the resources of the .json, .yml or .yaml file, to
     * the URL already set on the request, and returns its identifier.
     */
    String processCreatePackageAndGet(HttpClient.Builder client, HttpRequest.Builder request, SystemConsole console,
            Workspace workspace, RemoteConf remoteConf, String name, Path resourceFile)
            throws FatalCommandException, IOException, InterruptedException;

    /**
     * Posts to the export URL already set on the request and saves the zip as
     * inputFolder/identifier.zip; RESOURCE_ERROR when the site refuses.
     */
    ReturnCode downloadPackage(HttpClient.Builder client, HttpRequest.Builder request, SystemConsole console,
            Workspace workspace, RemoteConf remoteConf, Path inputFolder, ProgramInput input, Path historyFolder,
            String identifier) throws IOException, InterruptedException;

    /**
     * Deletes the package from the site; a refusal is reported on the console and in the log.
     */
    void deletePackage(HttpClient.Builder client, HttpRequest.Builder request, SystemConsole console,
            Workspace workspace, RemoteConf remoteConf, String identifier) throws IOException, InterruptedException;
}
