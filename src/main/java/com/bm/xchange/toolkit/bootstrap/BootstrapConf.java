package com.bm.xchange.toolkit.bootstrap;

import java.nio.file.Path;

/**
 * Where the toolkit keeps its files: one home folder holding the site files, the optional
 * settings file and the history folder.
 */
public class BootstrapConf {
    private final Path home;
    private String oauth;

    public BootstrapConf(Path home) {
        this.home = home;
    }

    public Path getHome() {
        return home;
    }

    /**
     * For kind "oauth" and site "dev" the file is "oauth-dev.properties" in the home folder.
     */
    public String getConfigFileName(String kind, String site) {
        return kind + "-" + site + ".properties";
    }

    /**
     * Selects the site file that the next remote configuration is read from.
     */
    public void setOAuth(String configFileName) {
        this.oauth = configFileName;
    }

    public Path getOAuthFile() {
        return home.resolve(oauth);
    }
}
