package com.calterex.internal.mesh.client.api.config;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * Holds the settings used by the api calls
 * 
 */
public class ApiConfig {
    /**
     * Every api class prefixes its path with this value.
     */
    private static  String basePath = "http://null/csrmesh/cnc";

    /**
     * getCertificates returns this map itself, so changes made through it are seen by every
     * caller.
     */
    private static HashMap<String, X509Certificate> certificates=new HashMap<String,X509Certificate>();

    private static Integer maxRetries = 5;

    /**
     * In milliseconds. 12000 is 12 seconds.
     */
    private static Integer timeout = 12000;

    /**
     * Returns the base URL to prefix to the api call.
     * 
     * @return the location of the api endpoint
     */
    public static String getBasePath() {
        return basePath;
    }

    /**
     *Returns the maximum number of retries.
     * 
     * @return the maximum number of retries
     */
    public static Integer getMaxRetries() {
        return maxRetries;
    }

    /**
     * Returns the duration in ms after which the timeout can occur.
     * 
     * @return the duration in ms 
     */
    public static Integer getTimeout() {
        return timeout;
    }

    /**
     * Returns the certificate map.
     * 
     * @return the certificates by key
     */
	public static HashMap<String, X509Certificate> getCertificates() {
		return certificates;
	}
}
