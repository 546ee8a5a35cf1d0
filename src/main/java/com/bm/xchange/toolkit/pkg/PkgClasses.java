package com.bm.xchange.toolkit.pkg;

import com.bm.xchange.toolkit.net.http.client.multipart.MultipartFactory;
import com.bm.xchange.toolkit.site.SiteClasses;

/**
 * Shared singletons for package work, built in textual order after those of SiteClasses.
 */
public interface PkgClasses extends SiteClasses {
    MultipartFactory multipartFactory = new MultipartFactory();
    PkgClient pkgClient = new PkgClientImpl(httpConnector, fileSystem, authParamManager, httpFlowFactory);
}
