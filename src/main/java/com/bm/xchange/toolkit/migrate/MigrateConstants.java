/*
 * Holds the migrate tool's string constants: command aliases, REST paths, option names, history
 * folder names and console message formats. Most messages are printf formats using %s and %n,
 * while MIGRATE_COMMAND_START uses {0} and {1} placeholders instead of %s.
 */
package com.bm.xchange.toolkit.migrate;

public final class MigrateConstants {
    public static final String PRIMARY_ALIAS = "cpq-migrate-tool";
    public static final String SECONDARY_ALIAS = "migrate";
    public static final String PACKAGE_SUB_CMD = "package";
    public static final String RESOURCES_SUB_CMD = "resources";

    // URL paths
    public static final String MIGRATE_RESOURCES_URL_PATH = "/rest/v16/migrationResources";
    /**
     * Package paths are under v16 while task logs are under v17; the import path extends this base
     * path.
     */
    public static final String MIGRATE_PKG_BASE_URL_PATH = "/rest/v16/migrationPackages";
    public static final String MIGRATE_PKG_IMPRT_PATH = "/rest/v16/migrationPackages/actions/import";
    public static final String MIGRATE_LOG_URL_PATH = "/rest/v17/migrationTasks";
    /**
     * Joined as MIGRATE_LOG_URL_PATH/taskId/logs when a task is polled.
     */
    public static final String MIGRATE_LOGS_SUFFIX = "logs";
    /**
     * Appended right after a package identifier, relying on its own leading slash.
     */
    public static final String MIGRATE_EXPORT_PATH = "/actions/export";
    public static final String MIGRATE_LOG_FILE_NAME = "migrate.log";
    public static final String STATUS_ACCEPT_TYPE = "application/json";
    /**
     * Option names keep their leading dashes because they are matched directly against
     * ProgramInput option keys.
     */
    public static final String PACKAGE_IDENTIFIER = "--identifier";
    public static final String PACKAGE_ZIP = "--packageZip";
    public static final String SOURCE_SITE = "--source";
    public static final String TARGET_SITE = "--target";
    public static final String FILE_OPT = "--file";
    public static final String MIXED_OPTIONS = "%s and %s cannot be used in the same execution.%n";
    /**
     * Child of the history log folder that holds the zip for import.
     */
    public static final String HISTORY_INPUT_DIR_NAME = "input";
    /**
     * Content type of the uploaded zip's multipart part.
     */
    public static final String IMPORT_PKG_ACCEPT_TYPE = "application/zip";
    /**
     * Form field name under which the zip part is sent.
     */
    public static final String INPUT_ZIP_PARAM_NAME = "file";

    public static final String MIGRATE_COMMAND_START = "Migrate {0} command started with input optional arguments {1}.%n";
    public static final String MIGRATE_COMMAND_END = "********  End  ********";
    /**
     * Filled with the taskId read from the import reply.
     */
    public static final String MIGRATION_TRIGERRED = "Migration task initiated with id: %s. %n";
    public static final String MIGRATE_FAILED_DETAIL = "Migrate failed. Detail: (%s: %s)";
    public static final String MIGRATE_FAILED = "Migrate failed. %n";
    public static final String MISSING_REQ_OPT = "Missing option(s) %s. %n";
    public static final String INVALID_VALUES_MULITPLE = "Following option(s) have invalid values: %s. %n";
    public static final String MIGRATE_INPUT_IS_EXPECTED = "Failed to migrate. Subcommand is expected. %n";
    public static final String MIGRATE_INVALID_ARGUMENTS = "Failed to migrate. Invalid argument(s) passed. %n";
    public static final String MIGRATE_REQUESTING = "Requesting for migrate package zip...%n";
    public static final String MIGRATE_CANCELLED = "Migrate cancelled.%n";
    public static final String MIGRATE_SUCCESSFUL = "Migrate Task Completed.%n";
    public static final String LOGS_WILL_BE_SAVED = "Logs for this migrate command will be saved to %s. %n";
    public static final String NOT_A_VALID_PATH = "%s is not a valid path.%n";
    public static final String UPLOADING_TO_REMOTE_SITE = "Uploading to remote site...%n";
    public static final String DOWNLOADING_FROM_REMOTE_SITE = "Requesting for download of package..%n";
    public static final String STATUS_CMD_USAGE = "You can use status command to view the task status.%n";
    public static final String MIGRATE_SOURCE_TARGET_SAME = "Source site cannot be the same as the target site.";

    /**
     * No instances; MigrateClientImpl reads these through a static import.
     */
    private MigrateConstants() {

    }
}
