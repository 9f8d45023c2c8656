package com.jaltelor.meetpdc.localserver;

import java.io.File;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the web app's files from its folder, and hands the backend data routes to the data
 * manager.
 */
public class MyServer extends SimpleWebServer {

    private DataResponseManager dataManager;

    public MyServer(String host, int port, File wwwroot, boolean quiet, String cors, DataResponseManager dataManager) {
        super(host, port, wwwroot, quiet, cors);
        this.dataManager = dataManager;
    }

    /**
     * Only these four route shapes reach the data manager. Every other path is served as a static
     * file from wwwroot.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri.startsWith("/get/") || uri.startsWith("/get-content/") || uri.equals("/synchronize") || uri.equals("/share")) {
            return dataManager.serve(session);
        }
        return super.serve(session);
    }
}
