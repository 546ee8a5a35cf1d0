package com.bm.xchange.toolkit.site;

import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoader;
import com.bm.xchange.toolkit.cli.remote.http.auth.AuthParamManager;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.net.http.client.HttpClientFactory;
import com.bm.xchange.toolkit.net.http.client.HttpConnector;
import com.bm.xchange.toolkit.net.http.client.flow.HttpFlowFactory;
import com.bm.xchange.toolkit.workspace.WorkspaceLoader;

/**
 * Shared singletons for tools that talk to remote sites, built in textual order.
 */
public interface SiteClasses {
    FileSystem fileSystem = new FileSystem();
    BootstrapConfLoader bootstrapConfLoader = new BootstrapConfLoader();
    WorkspaceLoader workspaceLoader = new WorkspaceLoader();
    HttpConnector httpConnector = new HttpConnector();
    HttpClientFactory httpClientFactory = new HttpClientFactory();
    HttpFlowFactory httpFlowFactory = new HttpFlowFactory();
    AuthParamManager authParamManager = new AuthParamManager(httpConnector, httpClientFactory, httpFlowFactory);
    SiteClient siteClient = new SiteClientImpl();
}
