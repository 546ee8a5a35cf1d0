/*
 * Builds the migrate tool's objects as interface constants: fields inherited from PkgClasses and
 * SiteClasses feed a MigrateClientImpl, which feeds MigrateCLI, so the client must stay declared
 * first.
 */
package com.bm.xchange.toolkit.migrate;

import com.bm.xchange.toolkit.cli.spi.ToolCLI;
import com.bm.xchange.toolkit.migrate.cli.MigrateCLI;
import com.bm.xchange.toolkit.pkg.PkgClasses;
import com.bm.xchange.toolkit.site.SiteClasses;

public interface MigrateClasses extends PkgClasses, SiteClasses {
    final MigrateClient migrateClient = new MigrateClientImpl(httpConnector, fileSystem, multipartFactory, httpFlowFactory, pkgClient, authParamManager);

    ToolCLI migrateCLI = new MigrateCLI(bootstrapConfLoader, workspaceLoader, fileSystem, authParamManager, httpClientFactory, migrateClient, siteClient);
}
