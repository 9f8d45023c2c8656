/*
 * Holds the base domain, API domain and local port as separate constants.
 */
package com.jaltelor.meetpdc.config;

public class StackConfig {

    public static final String BASE_DOMAIN_URL = "app-host.example";
    public static final String API_DOMAIN_URL = "api-host.example";
    public static final int LOCALHOST_PORT = 7082;

}
