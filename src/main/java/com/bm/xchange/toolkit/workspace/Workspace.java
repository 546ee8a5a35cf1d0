package com.bm.xchange.toolkit.workspace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The workspace in the home folder: its settings, its history folder and the logger in use.
 */
public class Workspace {
    public static final String HISTORY_DIR_NAME = "history";
    private static final DateTimeFormatter HISTORY_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Path home;
    private final Properties settings;
    private Logger logger;

    public Workspace(Path home, Properties settings, Logger logger) {
        this.home = home;
        this.settings = settings;
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Properties getSettings() {
        return settings;
    }

    /**
     * Makes a new folder for this run under the history folder, e.g.
     * history/20261217-101500-migrate-123.
     */
    public Path createHistoryDirectory(String suffix) throws IOException {
        Path history = Files.createDirectories(home.resolve(HISTORY_DIR_NAME));
        return Files.createTempDirectory(history, LocalDateTime.now().format(HISTORY_TIME) + "-" + suffix + "-");
    }
}
