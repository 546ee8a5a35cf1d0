package com.bm.xchange.toolkit.workspace;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class WorkspaceLoader {
    public static final String SETTINGS_FILE_NAME = "settings.properties";
    public static final String LOG_LEVEL_SETTING = "log.level";

    /**
     * Reads the optional settings file of the home folder; until a log file is set, the logger
     * writes nowhere.
     */
    public Workspace load(BootstrapConf bootstrapConf) throws IOException {
        Properties settings = new Properties();
        Path settingsFile = bootstrapConf.getHome().resolve(SETTINGS_FILE_NAME);
        if (Files.isRegularFile(settingsFile)) {
            try (Reader reader = Files.newBufferedReader(settingsFile)) {
                settings.load(reader);
            }
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        return new Workspace(bootstrapConf.getHome(), settings, logger);
    }

    /**
     * Returns a logger that writes to directory/fileName only, at the level the settings name
     * (INFO when they name none).
     */
    public Logger setLogger(Path directory, String fileName, Properties settings) throws IOException {
        String levelName = settings.getProperty(LOG_LEVEL_SETTING, Level.INFO.getName());
        Level level;
        try {
            level = Level.parse(levelName.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new InvalidSettingValueException(LOG_LEVEL_SETTING + " = " + levelName + " is not a log level");
        }
        OutputStream file = Files.newOutputStream(directory.resolve(fileName), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        StreamHandler handler = new StreamHandler(file, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        handler.setLevel(level);
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(level);
        logger.addHandler(handler);
        return logger;
    }
}
