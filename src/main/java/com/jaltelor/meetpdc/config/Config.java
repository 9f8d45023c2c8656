/*
 * Central constants for the service endpoints, built by prefixing subdomains onto two base
 * domains, and for the local server port.
 */
package com.jaltelor.meetpdc.config;

public class Config {

    public static final String BASE_DOMAIN_URL = "app-host.example";
    public static final String API_DOMAIN_URL = "api-host.example";
    /**
     * Each service URL is derived from API_DOMAIN_URL, so changing that one constant moves the
     * content, file, share and delivery services together; only SHARE_SERVICE_URL ends with a
     * slash.
     */
    public static final String CONTENT_SERVICE_URL = "https://content." + Config.API_DOMAIN_URL;
    public static final String FILE_SERVICE_URL = "https://file." + Config.API_DOMAIN_URL;
    public static final String SHARE_SERVICE_URL = "https://share." + Config.API_DOMAIN_URL + "/";
    public static final String DELIVERY_URL = "https://delivery." + Config.API_DOMAIN_URL;
    public static final int LOCALHOST_PORT = 7082;

    public static final String STACK_URL = "https://code." + Config.BASE_DOMAIN_URL + "/stack.json";
    public static final String WEBAPP_URL = "https://code." + Config.BASE_DOMAIN_URL + "/webapp.zip";
    public static final String WEBAPP_VERSION_URL = "https://code." + Config.BASE_DOMAIN_URL + "/version.json";

}
