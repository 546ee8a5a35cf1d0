/*
 * main passes its arguments to the inherited runAsMain, and getCLI supplies the shared MigrateCLI
 * built in MigrateClasses.
 */
package com.bm.xchange.toolkit.migrate;

import com.bm.xchange.toolkit.cli.spi.ToolCLI;
import com.bm.xchange.toolkit.spi.ToolMain;

public class MigrateToolMain implements ToolMain {

    public static void main(String[] args) {
        new MigrateToolMain().runAsMain(args);
    }

    @Override
    public ToolCLI getCLI() {
        return MigrateClasses.migrateCLI;
    }
}
