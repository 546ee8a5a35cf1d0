/*
 * Runs the migrate tool: it checks that exactly one sub-command argument was given, creates a
 * per-run history directory and points the workspace logger at a log file inside it, then
 * dispatches to one of three paths. Package migration by identifier exports from a source site and
 * uploads to a target site. Package migration by zip uploads a local file to the target only.
 * Resource migration builds a package on the source from a resource file and then uploads it. Each
 * remote phase must call bootstrapConf.setOAuth for its site before authParamManager builds the
 * RemoteConf and prepares auth and request, and one HttpClient.Builder and HttpRequest.Builder
 * pair is reused across a method's phases. Every failure is turned into a ReturnCode after it is
 * logged and printed on the console.
 */
package com.bm.xchange.toolkit.migrate.cli;

import static com.bm.xchange.toolkit.migrate.MigrateConstants.*;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoader;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.remote.http.auth.AuthParamManager;
import com.bm.xchange.toolkit.cli.spi.AbstractToolCLI;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.migrate.MigrateClient;
import com.bm.xchange.toolkit.migrate.MigrateClientImpl;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.InvalidOAuthConfException;
import com.bm.xchange.toolkit.net.http.client.HttpClientFactory;
import com.bm.xchange.toolkit.net.http.client.UnexpectedResponseException;
import com.bm.xchange.toolkit.net.http.client.auth.AuthException;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.site.SiteClient;
import com.bm.xchange.toolkit.workspace.InvalidSettingValueException;
import com.bm.xchange.toolkit.workspace.Workspace;
import com.bm.xchange.toolkit.workspace.WorkspaceLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds on AbstractToolCLI, which supplies the fileSystem and workspaceLoader fields used below
 * alongside the four collaborators injected here.
 */
public class MigrateCLI extends AbstractToolCLI {
  /**
   * Passed to workspace.createHistoryDirectory, which picks the directory that holds this run's
   * logs and input files.
   */
  static final String HISTORY_SUFFIX = "migrate";

  private final AuthParamManager authParamManager;
  private final HttpClientFactory httpClientFactory;
  private final MigrateClient migrateClient;
  private final SiteClient siteClient;

  public MigrateCLI(BootstrapConfLoader bootstrapConfLoader,
      WorkspaceLoader workspaceLoader,
      FileSystem fileSystem,
      AuthParamManager authParamManager,
      HttpClientFactory httpClientFactory,
      MigrateClient migrateClient,
      SiteClient siteClient) {
    super(bootstrapConfLoader, workspaceLoader, fileSystem);
    // Each collaborator is null-checked when the object is built, so a missing dependency fails at
    // construction rather than midway through a migration.
    this.authParamManager = Objects.requireNonNull(authParamManager);
    this.httpClientFactory = Objects.requireNonNull(httpClientFactory);
    this.migrateClient = Objects.requireNonNull(migrateClient);
    this.siteClient = Objects.requireNonNull(siteClient);
  }

  /**
   * Returns aliases for the tool.
   * @return a set of aliases for the tool.
   */
  @Override
  public Set<String> getAliases() {
    // A new mutable set is built on each call, so a caller that changes it does not affect later
    // calls.
    return new HashSet<>(Arrays.asList(PRIMARY_ALIAS, SECONDARY_ALIAS));
  }

  @Override
  public Set<String> getValidOptionNames() {
    // The parent's option names are copied into a fresh set before adding the migrate options, so
    // the parent's set is never modified.
    Set<String> validOptionNames = new HashSet<>(super.getValidOptionNames());
    validOptionNames.add(PACKAGE_ZIP);
    validOptionNames.add(PACKAGE_IDENTIFIER);
    validOptionNames.add(SOURCE_SITE);
    validOptionNames.add(TARGET_SITE);
    validOptionNames.add(FILE_OPT);
    validOptionNames.add("--verbose");
    validOptionNames.add("-v");

    // This option is not read anywhere in this class; the ProgramInput that carries it is handed
    // on to authParamManager in each migration path.
    validOptionNames.add("--basic-auth");

    return validOptionNames;
  }

  /**
   * Prints three usage forms, one for each migration path that runInternal and its branches reach,
   * followed by the option list.
   */
  @Override
  public void printUsage(PrintWriter pw, String indentation) {
    pw.printf("%sCPQ Migrate Tool%n", indentation);
    pw.printf("%s    Aliases: %s, %s%n", indentation, PRIMARY_ALIAS, SECONDARY_ALIAS);
    pw.printf("%s    Description: Perform migration action on site with a specified source.%n",
        indentation);
    pw.printf("%s    Usage:%n", indentation);
    pw.printf(
        "%s        %s [--identifier=<package_identifier> --source=<source_name> --target=<target_name>] package%n",
        indentation, PRIMARY_ALIAS);
    pw.printf(
        "%s                Migrate the package with a given identifier from source to target site.%n",
        indentation);
    pw.printf(
        "%s        %s [--identifier=<package_identifier> --packageZip=<packageZip> --target=<target_name>] package%n",
        indentation, PRIMARY_ALIAS);
    pw.printf("%s                Migrates the specified package to target site.%n",
        indentation);
    pw.printf(
        "%s        %s [--file=<resource_file_name> --source=<source_name> --target=<target_name>] resources%n",
        indentation, PRIMARY_ALIAS);
    pw.printf(
        "%s                Migrates the given resources specified in the file from source to target site.%n",
        indentation);
    printHelpSyntax(pw, indentation + "        ", PRIMARY_ALIAS);
    pw.printf("%s    Arguments:%n", indentation);
    pw.printf("%s        package%n", indentation);
    pw.printf("%s            Package migration.%n", indentation);
    pw.printf("%s        resources%n", indentation);
    pw.printf("%s            Perform migration using resource file.%n", indentation);
    pw.printf("%s    Options:%n", indentation);
    printHelpOption(pw, indentation + "        ");
    pw.printf("%s        %s%n", indentation, FILE_OPT);
    pw.printf(
        "%s            Resource file. Mandatory for resource migration and file should be in json or yml or yaml format.%n",
        indentation);
    pw.printf("%s        %s%n", indentation, PACKAGE_IDENTIFIER);
    pw.printf("%s            Package identifier. Mandatory value.%n", indentation);
    pw.printf("%s        %s%n", indentation, SOURCE_SITE);
    pw.printf("%s            Source site name. Mandatory value.%n", indentation);
    pw.printf("%s        %s%n", indentation, TARGET_SITE);
    pw.printf("%s            Target site name. Mandatory value.%n", indentation);
    pw.printf("%s        %s%n", indentation, PACKAGE_ZIP);
    pw.printf("%s            Package zip file to be migrated.%n", indentation);
    pw.printf("%s        %s%n", indentation, "--basic-auth");
    pw.printf(
        "%s            Specifies basic authentication as the primary authentication method.%n",
        indentation);
    pw.printf(
        "%s            With basic auth, you will supply your CPQ username and password directly to the console.%n",
        indentation);
  }

  /**
   * Either the long or the short form turns on verbose output.
   */
  private boolean isVerbose(ProgramInput input) {
    return input.isOptionEnabled("--verbose", "-v");
  }

  @Override
  public ReturnCode runInternal(
      SystemConsole console,
      ProgramInput input,
      BootstrapConf bootstrapConf,
      Optional<Workspace> ws) {
    // Verbose echoing happens before the argument checks, so the options are shown even when the
    // command is later rejected.
    if (isVerbose(input)) {
      outputValues(console, input);
    }

    // The code expects a workspace to be present; an empty Optional makes get() throw
    // NoSuchElementException before anything is logged.
    Workspace workspace = ws.get();

    // Exactly one argument, the sub-command, is accepted; zero arguments and two or more both end
    // in a usage error.
    if (input.getNumArguments() < 1) {
      workspace.getLogger().log(Level.SEVERE, MIGRATE_INPUT_IS_EXPECTED);
      console.error(MIGRATE_INPUT_IS_EXPECTED);
      return printUsageForError(console);
    }

    if (input.getNumArguments() > 1) {
      workspace.getLogger().log(Level.SEVERE, MIGRATE_INVALID_ARGUMENTS);
      console.error(MIGRATE_INVALID_ARGUMENTS);
      console.error(MIGRATE_CANCELLED);
      return printUsageForError(console);
    }
    // The history directory is created before dispatch because every migration path writes its
    // input logs under historyDir.
    Path historyDir;
    try {
      historyDir = workspace.createHistoryDirectory(HISTORY_SUFFIX);
      // After setLogger, every later workspace log call goes to the migrate log file under the
      // history directory; a failure in this block is still logged through the logger the
      // workspace had before.
      Path logFilePath = fileSystem.getOrCreateDirectory(migrateClient.getOutputLogsPath(historyDir));
      Logger logger = workspaceLoader.setLogger(logFilePath, MIGRATE_LOG_FILE_NAME,
          workspace.getSettings());
      workspace.setLogger(logger);
      console.printf(LOGS_WILL_BE_SAVED, historyDir);
    } catch (IOException e) {
      workspace.getLogger().log(Level.SEVERE, "Failed to create history directory.", e);
      console.error("Cannot create history directory. Terminating...%n");
      return ReturnCode.RESOURCE_ERROR;
    }

    // Only reached with exactly one argument, so index 0 is always present.
    String subCommand = input.getArgument(0);
    workspace.getLogger().log(Level.INFO,
        MIGRATE_COMMAND_START,
        new Object[] {subCommand , input.getOptions()});
    try {
      if (PACKAGE_SUB_CMD.equals(subCommand)) {

        // Get the packageIdentifier or packageZipFile
        boolean isPkg = input.isOptionEnabled(PACKAGE_IDENTIFIER);
        // Two independent flags make four cases: both set is rejected, identifier only goes to
        // migratePackage, and zip only or neither both go to the zip branch.
        boolean isPkgZip = input.isOptionEnabled(PACKAGE_ZIP);
        // Check if both of them are not present at the same time
        if (isPkg && isPkgZip) {
          workspace.getLogger().log(Level.SEVERE,
              MIXED_OPTIONS,
              new String[] {PACKAGE_IDENTIFIER, PACKAGE_ZIP});
          console.error(MIXED_OPTIONS,
              PACKAGE_IDENTIFIER, PACKAGE_ZIP);
          return ReturnCode.USER_ERROR;
        }

        // Migrate based on the package identifier
        if (isPkg) {
          // readPropertiesFromOptions checks the options in REQUIRED_OPTIONS_PACKAGE and returns
          // their values keyed by option name, which migratePackage reads by the same constants.
          Map<String, String> propValues = migrateClient.readPropertiesFromOptions(input,
              MigrateClientImpl.REQUIRED_OPTIONS_PACKAGE, workspace);
          return migratePackage(propValues, console, input, bootstrapConf, workspace, historyDir);
        } else {
          // Migrate based on zip file
          Map<String, String> propValues = migrateClient.readPropertiesFromOptions(input,
              MigrateClientImpl.REQUIRED_OPTIONS_PACKAGE_ZIP, workspace);
          String zipLocationStr = propValues.get(PACKAGE_ZIP);
          return migratePackageZip(propValues, console, input, bootstrapConf, workspace,
              zipLocationStr, historyDir);
        }
      } else if (RESOURCES_SUB_CMD.equals(subCommand)) {
        Map<String, String> propValues = migrateClient.readPropertiesFromOptions(input,
            MigrateClientImpl.REQUIRED_OPTIONS_RESOURCES, workspace);
        return migrateResources(propValues, console, input, bootstrapConf, workspace, historyDir);
      }else {
        // An unknown sub-command returns USER_ERROR without printing usage, unlike the
        // argument-count errors above.
        workspace.getLogger().log(Level.SEVERE, "{0} is not a known command.%n",
            subCommand);
        console.error("%s is not a known command.%n", subCommand);
        return ReturnCode.USER_ERROR;
      }
    } catch (FatalCommandException e) {
      // Handles FatalCommandException thrown anywhere in the dispatch, including option reading,
      // and returns the return code carried by the exception rather than a fixed one.
      e.printUserMessage(console);
      console.printf(MIGRATE_CANCELLED);
      return e.getReturnCode();
    }
  }

  /**
   * Validates both sites, then runs two remote phases in order: the source phase authenticates
   * against the source and calls createPackageAndDownload, which yields the package identifier;
   * the target phase re-authenticates against the target and uploads with that identifier.
   */
  private ReturnCode migrateResources(Map<String, String> propValues,
      SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf, Workspace workspace,
      Path historyDir) {
    String sourceSite = propValues.get(SOURCE_SITE);
    String targetSite = propValues.get(TARGET_SITE);
    String subCmd = input.getArgument(0);
    ReturnCode error = validateSourceAndTargetSites(sourceSite, targetSite, console,
        bootstrapConf, workspace);
    if (!ReturnCode.NO_ERROR.equals(error)) {
      return error;
    }
    // The source request goes to the package base path with no identifier, because the package
    // does not exist yet and is created from the resource file.
    String exportPkgUrl = MIGRATE_PKG_BASE_URL_PATH;
    HttpClient.Builder httpClient = httpClientFactory.newClientBuilder();
    HttpRequest.Builder httpRequest = httpClientFactory.newRequestBuilder();

    // Assigned only by createPackageAndDownload; the upload in the same try block runs only after
    // that call has returned normally.
    String pkgIdentifier = null;
    try {
      // Created once under the history directory and handed to both the download and the upload
      // call.
      Path inputLogFolder = fileSystem.getOrCreateDirectory(migrateClient.getInputLogsPath(historyDir));
      workspace.getLogger().log(Level.INFO,
          MIGRATE_COMMAND_START,
          new Object[] {subCmd , input.getOptions()});
      console.printf("Starting migrate %s command...%n", subCmd);
      // Source
      bootstrapConf.setOAuth(
          bootstrapConf.getConfigFileName("oauth", sourceSite));
      RemoteConf remoteConf = authParamManager.createRemoteConf(console, input,
          Optional.of(workspace), bootstrapConf);
      authParamManager.prepareAuth(console, input, bootstrapConf, workspace, remoteConf,
          httpRequest, true);
      authParamManager.prepareRequest(remoteConf, exportPkgUrl, httpClient, httpRequest);
      pkgIdentifier = migrateClient.createPackageAndDownload(workspace, historyDir, httpClient,
          httpRequest,
          remoteConf, console, input, inputLogFolder);
      workspace.getLogger().log(Level.INFO, UPLOADING_TO_REMOTE_SITE);
      console.printf(UPLOADING_TO_REMOTE_SITE);
      // Target
      bootstrapConf.setOAuth(
          bootstrapConf.getConfigFileName("oauth", targetSite));
      String uploadPkg = migrateClient.getRemoteEndpoint(PACKAGE_ZIP);

      remoteConf = authParamManager.createRemoteConf(console, input,
          Optional.of(workspace), bootstrapConf);
      // The same request and client builders from the source phase are prepared again, now against
      // the upload endpoint of the target.
      authParamManager.prepareAuth(console, input, bootstrapConf, workspace, remoteConf,
          httpRequest, true);
      authParamManager.prepareRequest(remoteConf, uploadPkg, httpClient, httpRequest);
      migrateClient.migrateResources(workspace, remoteConf, httpClient, httpRequest, console,
          inputLogFolder, pkgIdentifier);
    } catch (InvalidSettingValueException | InvalidOAuthConfException e) {
      workspace.getLogger().log(Level.SEVERE, "Failed to parse settings.", e);
      console.error("Cannot process settings: %s%n", e.getMessage());
      return ReturnCode.USER_ERROR;
    } catch (InvalidInputException e) {
      console.error("Cannot process input: %s%n", e.getMessage());
      return ReturnCode.USER_ERROR;
    } catch (InterruptedException e) {
      // The interrupt flag is restored after catching InterruptedException so code higher up can
      // still see the cancellation.
      console.error(MIGRATE_CANCELLED);
      Thread.currentThread().interrupt();
      return ReturnCode.RESOURCE_ERROR;
    } catch (UnexpectedResponseException | IOException e) {
      workspace.getLogger().log(Level.SEVERE, MIGRATE_FAILED, e);
      console.error(MIGRATE_FAILED_DETAIL, e.getClass().getSimpleName(),
          e.getMessage());
      return ReturnCode.RESOURCE_ERROR;
    } catch (FatalCommandException e) {
      workspace.getLogger().log(Level.SEVERE, MIGRATE_FAILED, e);
      console.error(MIGRATE_FAILED_DETAIL, e.getClass().getSimpleName(),
          e.getMessage());
      return ReturnCode.USER_ERROR;
    }
    return ReturnCode.NO_ERROR;
  }

  /**
   * Migrate the specified package to another site.
   * @param propValues property values
   * @param console the console Object
   * @param input the program input
   * @param bootstrapConf the bootstrap Configs
   * @param workspace the workspace Object
   * @param zipLocationStrPath the string of zip file location
   * @param historyDir the history directory of this command
   * @return return migration status code
   */
  private ReturnCode migratePackageZip(Map<String, String> propValues, SystemConsole console,
      ProgramInput input, BootstrapConf bootstrapConf, Workspace workspace,
      String zipLocationStrPath, Path historyDir) {
    Path zipLocationPath;
    try {
      // The zip path is checked before any network work, so a bad path never triggers
      // authentication.
      zipLocationPath = fileSystem.getValidFile(Paths.get(zipLocationStrPath));
    } catch (IOException e) {
      workspace.getLogger().log(Level.SEVERE, e.getClass().getSimpleName() + ": {0}", e.getMessage());
      console.error("Invalid file path %s. %n", e.getMessage());
      // Both the underlying I/O message and a generic invalid-path message are shown, then
      // cancellation is printed, and the result is USER_ERROR.
      workspace.getLogger().log(Level.SEVERE, "{0} is not a valid path.%n",
          zipLocationStrPath);
      console.printf(NOT_A_VALID_PATH, zipLocationStrPath);
      console.printf(MIGRATE_CANCELLED);
      return ReturnCode.USER_ERROR;
    }

    //get the target site
    String targetSite = propValues.get(TARGET_SITE);
    // Only the target site is involved, and no validateSourceAndTargetSites check runs, so an
    // unknown target shows up only as a connection failure below.
    String urlPath = migrateClient.getRemoteEndpoint(PACKAGE_ZIP);

    //perform actual migration
    HttpClient.Builder httpClient = httpClientFactory.newClientBuilder();
    HttpRequest.Builder httpRequest = httpClientFactory.newRequestBuilder();

    RemoteConf remoteConf;
    try {
      workspace.getLogger().log(Level.INFO, "Preparing auth and request...");
      // As in the other paths, the target's OAuth config must be set on bootstrapConf before
      // createRemoteConf reads it.
      bootstrapConf.setOAuth(
          bootstrapConf.getConfigFileName("oauth", targetSite));
      remoteConf = authParamManager.createRemoteConf(console, input,
          Optional.of(workspace), bootstrapConf);
      authParamManager.prepareAuth(console, input, bootstrapConf, workspace, remoteConf,
          httpRequest, true);
      authParamManager.prepareRequest(remoteConf, urlPath, httpClient, httpRequest);
    } catch (InvalidSettingValueException | InvalidOAuthConfException e) {
      workspace.getLogger().log(Level.SEVERE, "Failed to parse settings.", e);
      console.error("Cannot process settings: %s%n", e.getMessage());
      return ReturnCode.USER_ERROR;
    } catch (InvalidInputException e) {
      console.error("Cannot process input: %s%n", e.getMessage());
      return ReturnCode.USER_ERROR;
    } catch (InterruptedException e) {
      console.error(MIGRATE_CANCELLED);
      Thread.currentThread().interrupt();
      return ReturnCode.RESOURCE_ERROR;
    } catch (UnexpectedResponseException | IOException e) {
      printInvalidSite(workspace.getLogger(), console, e, targetSite);
      return ReturnCode.USER_ERROR;
    }

    try {
      migrateClient.importMigrationPackage(workspace, httpClient, httpRequest, zipLocationPath, remoteConf,
          console, historyDir);
    } catch (AuthException e) {
      console.error("CPQ authorization failed: %s%n", e.getMessage());
      return ReturnCode.USER_ERROR;
    } catch (InterruptedException e) {
      console.error(MIGRATE_CANCELLED);
      Thread.currentThread().interrupt();
      return ReturnCode.RESOURCE_ERROR;
    } catch (UnexpectedResponseException | IOException e) {
      workspace.getLogger().log(Level.SEVERE, MIGRATE_FAILED, e);
      console.error(MIGRATE_FAILED_DETAIL, e.getClass().getSimpleName(),
          e.getMessage());
      return ReturnCode.RESOURCE_ERROR;
    }
    return ReturnCode.NO_ERROR;
  }

  /**
   * Logs and prints the exception type and message, then a site-not-found notice with a hint to
   * list sites; validateSourceAndTargetSites also calls it with an InvalidInputException it
   * creates itself when no real exception exists.
   */
  private void printInvalidSite(Logger logger, SystemConsole console, Exception e, String site) {
    logger.log(Level.SEVERE, "Failed to prepare remote connection.", e);
    console.error("Cannot prepare remote connection. Detail: (%s: %s)%n",
        e.getClass().getSimpleName(), e.getMessage());
    // The site is wrapped in an Object array so the logger substitutes it for the {0} placeholder.
    logger.log(Level.SEVERE, "Site {0} not found. %n", new Object[] {site});
    logger.log(Level.SEVERE, "See 'site --list' for site details. %n");
    console.error("Site %s not found. %n", site);
    console.error("See 'site --list' for site details. %n");
  }

  /**
   * Execute migration from site to site process.
   * @param propValues property values
   * @param console the console Object
   * @param input the program input
   * @param bootstrapConf the bootstrap Configs
   * @param workspace the workspace Object
   * @param historyDir the history directory of this command
   * @return return migration status code
   */
  private ReturnCode migratePackage(Map<String, String> propValues, SystemConsole console,
      ProgramInput input, BootstrapConf bootstrapConf, Workspace workspace, Path historyDir) {

    // All three values come from the map built by readPropertiesFromOptions with
    // REQUIRED_OPTIONS_PACKAGE.
    String pkgIdentifier = propValues.get(PACKAGE_IDENTIFIER);
    String sourceSite = propValues.get(SOURCE_SITE);
    String targetSite = propValues.get(TARGET_SITE);

    // check whether source and target site are same or not
    // if yes, then exit code
    // else:
    // Create export package endpoint using source site
    // Create an archive or .zip file using source site
    // using target site, initiate migration process
    ReturnCode error = validateSourceAndTargetSites(sourceSite, targetSite, console,
        bootstrapConf, workspace);
    if (!ReturnCode.NO_ERROR.equals(error)) {
      return error;
    }

    // The export URL puts the identifier between the base path and the export suffix; for
    // identifier p1 it is the base path, then "/p1", then MIGRATE_EXPORT_PATH.
    String exportPkgUrl = MIGRATE_PKG_BASE_URL_PATH + "/" + pkgIdentifier + MIGRATE_EXPORT_PATH;
    HttpClient.Builder httpClient = httpClientFactory.newClientBuilder();
    HttpRequest.Builder httpRequest = httpClientFactory.newRequestBuilder();
    // Declared outside the try block because the upload phase in the second try block needs the
    // folder the export phase created.
    Path inputLogFolder;
    try {
      inputLogFolder = fileSystem.getOrCreateDirectory(migrateClient.getInputLogsPath(historyDir));
      workspace.getLogger().log(Level.INFO,DOWNLOADING_FROM_REMOTE_SITE);
      console.printf(DOWNLOADING_FROM_REMOTE_SITE);

      bootstrapConf.setOAuth(
          bootstrapConf.getConfigFileName("oauth", sourceSite));
      RemoteConf remoteConf = authParamManager
          .createRemoteConf(console, input, Optional.of(workspace), bootstrapConf);
      authParamManager
          .prepareAuth(console, input, bootstrapConf, workspace, remoteConf, httpRequest, true);
      authParamManager.prepareRequest(remoteConf, exportPkgUrl, httpClient, httpRequest);

      // Export and upload sit in separate try blocks so each can map errors its own way: in this
      // phase a FatalCommandException gives RESOURCE_ERROR, and there is no separate AuthException
      // handler.
      migrateClient.exportPackage(
          workspace, historyDir, httpClient, httpRequest, remoteConf, console, input, inputLogFolder, pkgIdentifier);
    } catch (InvalidSettingValueException | InvalidOAuthConfException e) {
      workspace.getLogger().log(Level.SEVERE, "Failed to parse settings.", e);
      console.error("Cannot process settings: %s%n", e.getMessage());
      return ReturnCode.USER_ERROR;
    } catch (InvalidInputException e) {
      console.error("Cannot process input: %s%n", e.getMessage());
      return ReturnCode.USER_ERROR;
    } catch (InterruptedException e) {
      console.error(MIGRATE_CANCELLED);
      Thread.currentThread().interrupt();
      return ReturnCode.RESOURCE_ERROR;
    } catch (UnexpectedResponseException | IOException | FatalCommandException e) {
      workspace.getLogger().log(Level.SEVERE, MIGRATE_FAILED, e);
      console.error(MIGRATE_FAILED_DETAIL, e.getClass().getSimpleName(),
          e.getMessage());
      return ReturnCode.RESOURCE_ERROR;
    }
    try {
      workspace.getLogger().log(Level.INFO, UPLOADING_TO_REMOTE_SITE);
      console.printf(UPLOADING_TO_REMOTE_SITE);
      // Change remoteConf to the target site
      bootstrapConf.setOAuth(
          bootstrapConf.getConfigFileName("oauth", targetSite));
      String uploadPkg = migrateClient.getRemoteEndpoint(PACKAGE_ZIP);

      RemoteConf remoteConf = authParamManager
          .createRemoteConf(console, input, Optional.of(workspace), bootstrapConf);
      authParamManager
          .prepareAuth(console, input, bootstrapConf, workspace, remoteConf, httpRequest, true);
      authParamManager.prepareRequest(remoteConf, uploadPkg, httpClient, httpRequest);
      // Uploads using inputLogFolder, the same folder the export phase was given.
      migrateClient.migratePackage(workspace, remoteConf, httpClient, httpRequest,
          console, inputLogFolder);

    } catch (AuthException e) {
      // An authorization failure on the target gives USER_ERROR, while other network or I/O
      // failures below give RESOURCE_ERROR.
      console.error("CPQ authorization failed: %s%n", e.getMessage());
      return ReturnCode.USER_ERROR;
    } catch (InterruptedException e) {
      console.error(MIGRATE_CANCELLED);
      Thread.currentThread().interrupt();
      return ReturnCode.RESOURCE_ERROR;
    } catch (UnexpectedResponseException | IOException e) {
      workspace.getLogger().log(Level.SEVERE, MIGRATE_FAILED, e);
      console.error(MIGRATE_FAILED_DETAIL, e.getClass().getSimpleName(),
          e.getMessage());

      return ReturnCode.RESOURCE_ERROR;
    }

    return ReturnCode.NO_ERROR;
  }

  private ReturnCode validateSourceAndTargetSites(String sourceSite, String targetSite,
      SystemConsole console, BootstrapConf bootstrapConf, Workspace workspace) {
    // Site names are compared with equals, so the match is exact and case-sensitive: "dev" and
    // "Dev" pass this check. The target must not be null here, or equals throws
    // NullPointerException.
    if (targetSite.equals(sourceSite)) {
      workspace.getLogger().log(Level.SEVERE,MIGRATE_CANCELLED);
      workspace.getLogger().log(Level.SEVERE,MIGRATE_SOURCE_TARGET_SAME);

      // Same-site input is rejected before siteClient is called, so no lookup or network access
      // happens.
      console.error(MIGRATE_CANCELLED);
      console.error(MIGRATE_SOURCE_TARGET_SAME);
      return ReturnCode.USER_ERROR;
    } else {
      try {
        // Both sites are checked before anything is reported, so one message can list every
        // invalid site.
        boolean isSourceValid = siteClient.isValidSite(sourceSite, bootstrapConf);
        boolean isTargetValid = siteClient.isValidSite(targetSite, bootstrapConf);
        String siteErrorStr = null;
        // For source a and target b, both invalid gives "a,b", only a invalid gives "a", and only
        // b invalid gives "b"; when both are valid siteErrorStr stays null and the method goes on
        // to return NO_ERROR.
        if (!(isSourceValid) && !(isTargetValid)) {
          siteErrorStr = sourceSite + "," + targetSite;
        } else if (!isSourceValid) {
          siteErrorStr = sourceSite;
        } else if (!isTargetValid) {
          siteErrorStr = targetSite;
        }
        if (null != siteErrorStr) {
          printInvalidSite(workspace.getLogger(), console,
              new InvalidInputException("Invalid Site"), siteErrorStr);
          return ReturnCode.USER_ERROR;
        }
      } catch (IOException e) {
        // A failure while checking a site is reported as a resource error rather than an invalid
        // site, because it was not possible to decide whether the site exists.
        workspace.getLogger().log(Level.SEVERE, MIGRATE_FAILED, e);
        console.error(MIGRATE_FAILED_DETAIL, e.getClass().getSimpleName(),
            e.getMessage());
        return ReturnCode.RESOURCE_ERROR;
      }
    }
    return ReturnCode.NO_ERROR;
  }
}
