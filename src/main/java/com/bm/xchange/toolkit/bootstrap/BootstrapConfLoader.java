package com.bm.xchange.toolkit.bootstrap;

import java.nio.file.Path;

/**
 * The home folder is the current directory unless the system property toolkit.home names another.
 */
public class BootstrapConfLoader {
    public static final String HOME_PROPERTY = "toolkit.home";

    public BootstrapConf load() {
        return new BootstrapConf(Path.of(System.getProperty(HOME_PROPERTY, ".")).toAbsolutePath().normalize());
    }
}
