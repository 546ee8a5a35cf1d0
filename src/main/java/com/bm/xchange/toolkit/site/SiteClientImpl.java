package com.bm.xchange.toolkit.site;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;

import java.nio.file.Files;

public class SiteClientImpl implements SiteClient {

    @Override
    public boolean isValidSite(String site, BootstrapConf bootstrapConf) {
        return Files.isRegularFile(bootstrapConf.getHome().resolve(bootstrapConf.getConfigFileName("oauth", site)));
    }
}
