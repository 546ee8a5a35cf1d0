package com.bm.xchange.toolkit.site;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;

import java.io.IOException;

public interface SiteClient {

    /**
     * A site is known when its site file exists in the home folder.
     */
    boolean isValidSite(String site, BootstrapConf bootstrapConf) throws IOException;
}
