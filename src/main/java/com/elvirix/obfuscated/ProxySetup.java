package com.elvirix.obfuscated;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Attempts to automatically configure Java proxy settings from environment variable / registry.
 */
public class ProxySetup
{
    private static final Log log = LogFactory.getLog(ProxySetup.class);
    /**
     * Both spellings are read in order. If both are set, the later one overwrites the properties
     * the earlier one set.
     */
    public static final String[] PROXY_ENV_VARS = {"http_proxy", "HTTP_PROXY"}; 
    
    /**
     * Tries to detect a proxy and sets the coresponding system properties
     */
    public static void apply()
    {
        // On Unix only environment variables are consulted; the Windows branch reads the registry
        // instead.
        if (OsUtils.isUnix()){
            for (int i = 0; i < PROXY_ENV_VARS.length; i++) {
                String envName = PROXY_ENV_VARS[i];
                if (System.getenv(envName) != null) {
                    String proxyVal = System.getenv(envName).toLowerCase();
                    if (proxyVal.startsWith("http://")) {
                        proxyVal = proxyVal.substring(7);
                    }
                    String proxyHost = proxyVal.split(":")[0];
                    int proxyPort = -1;
                    
                    if (proxyVal.split(":").length == 2) try { proxyPort = Integer.parseInt(proxyVal.split(":")[1]); } catch (Exception e) { }
                    
                    // split never yields null here; a value such as ":8080" gives an empty host,
                    // so no host properties are set.
                    if (proxyHost != null && !proxyHost.equals("")) {
                        log.info("ProxySetup: taking " + proxyHost + " as host");
                        
                        // standard host proxy properties
                        System.setProperty("proxySet", "true");
                        // Both the prefixed and the bare property names are set.
                        System.setProperty("http.proxySet", "true");
                        System.setProperty("http.proxyHost", proxyHost);
                        System.setProperty("proxyHost", proxyHost);
                    }
                    
                    if (proxyPort != -1) {
                        log.info("ProxySetup: taking " + proxyPort + " as port");
    
                        // standard port proxy properties
                        System.setProperty("http.proxyPort", proxyPort + "");
                        System.setProperty("proxyPort", proxyPort + "");
                    }
                }
            }
        }

	    // check if we are running on windows
	    if (OsUtils.isWindows())
        {
		    // get the proxy info from the registry
		    String proxyEnabled = OsUtils.getValue("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable");
		    
		    // compare in lowercase
		    if (proxyEnabled != null) proxyEnabled = proxyEnabled.toLowerCase();

		    // if enabled, try to fetch the proxy
		    if (proxyEnabled != null && proxyEnabled.equals("1"))
            {
			    String proxyVal = OsUtils.getValue("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer");
			    // A missing or empty ProxyServer value returns from the whole method.
			    if (proxyVal == null || proxyVal.isEmpty()) return;
			    
			    // lowercase
			    proxyVal = proxyVal.toLowerCase();
			    
			    // remove the http:// prefix
			    if (proxyVal.startsWith("http://")) proxyVal = proxyVal.substring(7);
			    
			    // Same host and port parsing as the environment branch.
			    String proxyHost = proxyVal.split(":")[0];
			    int proxyPort = -1;
			    
			    if (proxyVal.split(":").length == 2) try { proxyPort = Integer.parseInt(proxyVal.split(":")[1]); } catch (Exception e) { }

			    // apply what we've got
				if (proxyHost != null && !proxyHost.equals(""))
                {
                    log.info("ProxySetup: taking " + proxyHost + " as host");
					
					// standard host proxy properties
					System.setProperty("proxySet", "true");
		            System.setProperty("http.proxySet", "true");
					System.setProperty("http.proxyHost", proxyHost);
					System.setProperty("proxyHost", proxyHost);
				}
						    
				if (proxyPort != -1)
                {
                    log.info("ProxySetup: taking " + proxyPort + " as port");

					// standard port proxy properties
					System.setProperty("http.proxyPort", proxyPort + "");
					System.setProperty("proxyPort", proxyPort + "");
				}
		    }
	    }
    }
}
