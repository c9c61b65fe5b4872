/*
 * Holds configuration strings: service URLs, plus the key and secret that sign panorama requests.
 */
package com.valvotor.edirne;

public class AppSettings {
	public String mapUrl;
	public String BelnetUrl;
	public String iconUrl;
	public String earthmineServiceUrl;
	public String earthminePanoramaUrl;
	public String earthmineSecret;
	public String earthmineKey;
}
