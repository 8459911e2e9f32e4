/*
 * Builds a runtime Properties set from a source Properties set and writes it as a file into a
 * storage directory. buildProperties reads each key from configProperties through findProperty,
 * which treats null and empty values as missing, tries aliases and then a default, and stores what
 * it finds in runtimeProperties. When auto-start is not turned off, it demands an application ID
 * plus a beacon URL, an environment or a startup path, throwing IllegalArgumentException
 * otherwise. setVersion adds two version entries to the same runtimeProperties, and
 * writeProperties stores whatever has been collected, so both must run before writing. The two
 * static URL helpers use no instance state.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentPropertyBuilder {                         
        /**
         * Name of the file that writeProperties creates inside the storage directory.
         */
        public static final String PROPERTIES_FILE_NAME = "Dynatrace.properties";              
    public static final String LOG_LEVEL_KEY = "DTXLogLevel";        
    public static final String DISABLE_BACKGROUND_SEND_KEY = "DTXDisableBackgroundModeSend";       
    public static final String SET_COOKIES_FOR_DOMAIN_KEY = "DTXSetCookiesForDomain"; 
    public static final String INSTRUMENT_LIFECYCLE_KEY = "DTXInstrumentLifecycleMonitoring";
    public static final String INSTRUMENT_WEB_REQUEST_TAGGING_KEY = 
        "DTXInstrumentWebRequestTagging"; 
    public static final String INSTRUMENT_WEB_REQUEST_TIMING_KEY = 
        "DTXInstrumentWebRequestTiming";
    public static final String INCLUDE_PACKAGES_KEY = "DTXIncludePackages";
    public static final String INCLUDE_ALL_PACKAGES_KEY = "DTXIncludeAllPackages";
    public static final String EXCLUDE_PACKAGES_KEY = "DTXExcludePackages";
    public static final String USE_GET_TASKS_PERMISSION_KEY = "DTXUseGetTasksPermission";
    public static final String INSTRUMENT_AUTO_USER_ACTION_KEY = "DTXInstrumentAutoUserAction";
    public static final String INSTRUMENT_GPS_LOCATION_KEY = "DTXInstrumentGPSLocation";
    public static final String HYBRID_APPLICATION_KEY = "DTXHybridApplication";
    public static final String CRASH_REPORTING_ENABLED_KEY = "DTXCrashReportingEnabled";
    public static final String AUTO_START_KEY = "DTXAutoStart";
    public static final String AGENT_STARTUP_PATH_KEY = "DTXAgentStartupPath";
    public static final String APPLICATION_ID_KEY = "DTXApplicationID";    
    public static final String ALLOW_ANY_CERT_KEY = "DTXAllowAnyCert"; 
    public static final String VERSION_CODE_KEY = "DTXVersionCode";
    public static final String VERSION_NAME_KEY = "DTXVersionName";
    public static final String VERSION_ADK_KEY = "DTXVersionADK";
    public static final String VERSION_APKIT_KEY = "DTXVersionAPKit";
    public static final String AUTO_ACTION_TIMEOUT_KEY = "DTXAutoActionTimeoutMilliseconds";
    public static final String EXCLUDE_LISTENERS_KEY = "DTXExcludeListeners";
    public static final String SEND_EMPTY_AUTO_ACTION_KEY = "DTXSendEmptyAutoAction";
    public static final String AUTO_ACTION_MAX_DURATION_KEY = 
        "DTXAutoActionMaxDurationMilliseconds";
    /**
     * Indexed filter keys are this prefix, an index, KEY_SEPARATOR and a suffix, e.g.
     * "DTXUrlFilter.0.UrlName" paired with "DTXUrlFilter.0.Filter".
     */
    public static final String URL_FILTER_PREFIX = "DTXUrlFilter.";
    public static final String URL_NAME_SUFFIX = "UrlName";
    public static final String FILTER_SUFFIX = "Filter";
    public static final String AGENT_ENVIRONMENT_KEY = "DTXAgentEnvironment"; 
    public static final String CLUSTER_URL_KEY = "DTXClusterURL"; 
    public static final String MANAGED_CLUSTER_KEY = "DTXManagedCluster"; 
    public static final String BEACON_URL_KEY = "DTXBeaconURL";         
    public static final String USER_OPT_IN_KEY = "DTXUserOptIn"; 
    /**
     * Although deprecated, this key is still copied by buildProperties.
     */
    @Deprecated
	public static final String TIMESYNC_KEY = "DTXTimesync";
    private static final String KEY_SEPARATOR = ".";

	private static final String MISSING_PROPERTY_FORMAT = "Missing property %s";
	private static final Logger LOGGER = 
		Logger.getLogger(AgentPropertyBuilder.class.getName());
	
	/**
	 * Source of every lookup; this class only reads it and never writes to it.
	 */
	private Properties configProperties;
	/**
	 * Output of the builder, filled by buildProperties and setVersion and handed out by reference,
	 * so later changes by a caller also end up in the written file.
	 */
	private Properties runtimeProperties;
	
	/**
	 * Keeps the given Properties object as the lookup source; a null argument fails with
	 * NullPointerException at the first lookup.
	 */
	public AgentPropertyBuilder(Properties configProperties) {
		this.configProperties = configProperties;
		this.runtimeProperties = new Properties();
	}
	
	/**
	 * Auto-start decides whether connection settings are validated; the optional settings after
	 * that block are copied either way. Entries accumulate in the same runtimeProperties, so
	 * calling this twice overwrites keys but never removes any.
	 */
	public Properties buildProperties(AgentConfig config) {
		// Auto-start counts as off only for "false" in any letter case; a missing key, "no" or "0"
		// all leave it on.
		boolean autoStart = 
			!"false".equalsIgnoreCase(findProperty(AUTO_START_KEY, null));
		// Copied only when the source has a non-empty value; otherwise no runtime entry is made.
		copyProperty(AUTO_START_KEY);

		if (autoStart) {
			// Throws IllegalArgumentException with "Missing property DTXApplicationID" when the ID
			// is absent or empty.
			requireProperty(APPLICATION_ID_KEY);

			String beaconUrl = findProperty(BEACON_URL_KEY, null);
			
			// A beacon URL takes precedence: the environment, startup path, cluster URL and
			// managed-cluster keys are then neither required nor copied.
			if (beaconUrl != null) {
				// Cannot throw here, because findProperty returned a non-null value, which means
				// the key holds a non-empty string.
				requireProperty(BEACON_URL_KEY);
			} else {
				String environment = findProperty(AGENT_ENVIRONMENT_KEY, null);

				// Without an environment, the startup path becomes the required setting.
				if (environment == null) {
					requireProperty(AGENT_STARTUP_PATH_KEY);
				} else {
					requireProperty(AGENT_ENVIRONMENT_KEY);
					// The cluster entries are optional and are only copied on the environment
					// branch.
					copyProperty(CLUSTER_URL_KEY);
					copyProperty(MANAGED_CLUSTER_KEY);
				}

			}
		}

        copyProperty(SEND_EMPTY_AUTO_ACTION_KEY);
        // Passing the AgentConfig flag as the default means a non-empty source value wins, and
        // otherwise "true" or "false" from the config is written; because the default is never
        // null, each of these flag entries is always set.
        setPropertyIfPresent(INSTRUMENT_LIFECYCLE_KEY, 
            String.valueOf(config.isInstrumentLifecycleMonitoring()));
        setPropertyIfPresent(INSTRUMENT_WEB_REQUEST_TAGGING_KEY, 
            String.valueOf(config.isInstrumentWebRequestTagging()));
        setPropertyIfPresent(INSTRUMENT_WEB_REQUEST_TIMING_KEY, 
            String.valueOf(config.isInstrumentWebRequestTiming()));
        setPropertyIfPresent(INSTRUMENT_AUTO_USER_ACTION_KEY, 
            String.valueOf(config.isInstrumentAutoUserAction()));
        copyProperty(LOG_LEVEL_KEY);
        copyProperty(DISABLE_BACKGROUND_SEND_KEY);
        copyProperty(HYBRID_APPLICATION_KEY);
        copyProperty(SET_COOKIES_FOR_DOMAIN_KEY);
        setPropertyIfPresent(CRASH_REPORTING_ENABLED_KEY, 
            String.valueOf(config.isCrashReportingEnabled()));
        copyProperty(ALLOW_ANY_CERT_KEY);
        copyProperty(AUTO_ACTION_TIMEOUT_KEY);
        copyProperty(AUTO_ACTION_MAX_DURATION_KEY);
        copyProperty(USER_OPT_IN_KEY);
        copyProperty(TIMESYNC_KEY);
        // Copies the numbered URL filter pairs last; see copyUrlFilters for where the scan stops.
        copyUrlFilters();   

        // Returns the live runtimeProperties object, the same one getProperties returns.
        return runtimeProperties;
	}
	
    /**
     * Sets the APKit entry to the full version from AgentVersion and the ADK entry to the given
     * string; Properties rejects a null value with NullPointerException, and repeated calls
     * overwrite both entries.
     */
    public void setVersion(String version) {
        runtimeProperties.setProperty(
            AgentPropertyBuilder.VERSION_APKIT_KEY,
            AgentVersion.getFullVersion());
        runtimeProperties.setProperty(
            AgentPropertyBuilder.VERSION_ADK_KEY,
            version);
    }
    
    /**
     * Writes runtimeProperties to the storage directory path plus the platform separator plus the
     * file name, in the format produced by Properties.store.
     */
    public void writeProperties(String appName, 
        StorageDirectory storageDirectory) throws AgentConfigException {
        OutputStream out = null;
        
        try {
            String dirStr = storageDirectory.getPath();
            String filePath = dirStr + File.separator + 
                AgentPropertyBuilder.PROPERTIES_FILE_NAME;
            File dir = new File(dirStr);
      
            // mkdir creates only the last directory level; if that fails, opening the stream below
            // throws and the error comes back as AgentConfigException.
            if (!dir.exists()) {
                dir.mkdir();
            }

            // FileOutputStream replaces any existing file of the same name.
            out = new FileOutputStream(filePath);
            
            // Properties.store writes "# <appName> runtime properties" and a timestamp comment above
            // the entries.
            runtimeProperties.store(out, appName + " runtime properties");
            
            // Logged at FINE only after store has succeeded.
            LOGGER.fine("Runtime properties: " + runtimeProperties.toString());
        } catch (IOException e) {
            // Any write failure is wrapped with its cause in the checked AgentConfigException.
            throw new AgentConfigException("Failed to create agent property file", e);
        } finally {
            // The stream is closed in finally even after a failure; a close error is only logged
            // at FINE, so a store that succeeded is not reported as an error.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOGGER.log(Level.FINE, "unable to close output stream", e);
                }
            }
        }
    }
    
    /**
     * Looks the key up through its aliases with no default and writes the value under the primary
     * key, even when it was found under an alias; a missing or empty value throws
     * IllegalArgumentException naming the key.
     */
    private void requireProperty(final String key, String... aliases) {
        String value = findProperty(key, null, aliases);
        
        if (value != null) {
            runtimeProperties.setProperty(key, value);
        } else {
            throw new IllegalArgumentException(
                String.format(MISSING_PROPERTY_FORMAT, key));
        }
    }
    
    /**
     * Writes the found value or the default; when both are missing, an existing runtime entry for
     * the key keeps its earlier value.
     */
    private void setPropertyIfPresent(final String key, 
        final String defaultValue, String... aliases) {
        String value = findProperty(key, defaultValue, aliases);
        
        if (value != null) {
            runtimeProperties.setProperty(key, value);
        }
    }

    /**
     * Passing the key as its own alias makes the alias step repeat the primary lookup, so the
     * effect is a plain copy of a non-empty value under the same key.
     */
    private void copyProperty(final String key) {
        setPropertyIfPresent(key, null, key);
    }

    /**
     * Scans indices 0, 1, 2 and so on, copying each name and filter pair, and stops at the first
     * index that lacks either one. With pairs 0 and 1 complete and index 2 holding only a name,
     * pairs 0 and 1 are copied, the scan ends at 2, and index 3 is never read. Empty strings count
     * as present here because getProperty returns them as non-null.
     */
    private void copyUrlFilters() {
        int i = 0;
        // filter keeps its value between rounds, but the loop condition tests urlName first, so a
        // stale filter is only read after it has been reassigned in the same round.
        String urlName, filter = null;
        do {
            // For i = 0 this gives "0.UrlName", and the full source key is
            // "DTXUrlFilter.0.UrlName".
            String urlNameKey = i + KEY_SEPARATOR + URL_NAME_SUFFIX;
            urlName = configProperties.getProperty(URL_FILTER_PREFIX + urlNameKey);
            if (urlName != null) {
                String filterKey = i + KEY_SEPARATOR + FILTER_SUFFIX;
                filter = configProperties.getProperty(
                    URL_FILTER_PREFIX + filterKey);
                if (filter != null) {
                    // The pair is written under the same key names it was read from.
                    runtimeProperties.setProperty(
                        AgentPropertyBuilder.URL_FILTER_PREFIX + i + 
                            KEY_SEPARATOR + AgentPropertyBuilder.URL_NAME_SUFFIX,
                        urlName);
                    runtimeProperties.setProperty(
                        AgentPropertyBuilder.URL_FILTER_PREFIX + i + 
                            KEY_SEPARATOR + AgentPropertyBuilder.FILTER_SUFFIX,
                        filter);
                }
            }
            i++;
        } while (urlName != null && filter != null); 
    }
	
	/**
	 * Tries the primary key, then each alias in order, stopping at the first non-empty value; if
	 * every candidate is null or empty, the default is returned, which callers may pass as null.
	 * For example, with the key empty and the first alias set to "x", the result is "x".
	 */
	private String findProperty(final String key, 
		final String defaultValue, String... aliases) {
		String value = configProperties.getProperty(key);

		// The alias loop runs only when the primary value is null or empty.
		if (value == null || value.length() <= 0) {
			for (String alias: aliases) {
				value = configProperties.getProperty(alias);
				if (value != null && value.length() > 0) {
					break;
				}
			}
		}

		// After a loop that found nothing, value holds the last alias's null or empty result, so
		// this check replaces it with the default.
		if (value == null || value.length() <= 0) {
			value = defaultValue;
		}

		return value;
	}
	
	/**
	 * Same object that buildProperties returns, not a copy.
	 */
	public Properties getProperties() {
		return runtimeProperties;
	}

	/**
     * Builds an URL based on provided parameters.
     * 
     * @param beaconUrl
     *            The original beacon URL.
     * @param anyElement
     *            The element used for building the new URL.
     * @param isCluster
     *            true to append anyElement as a path segment, false to prepend
     *            it to the host
     * @return Generated URL.
     */
    public static String buildUrl(final String beaconUrl, String anyElement, boolean isCluster) {
        String protocol;
        String adjustedBeaconUrl;

        int idx = beaconUrl.indexOf("://");
        if (idx < 0) {
            protocol = "https://";
            adjustedBeaconUrl = beaconUrl;
        } else {
            // Using idx+3 keeps "://" in the protocol part, so the host part starts right after
            // it.
            protocol = beaconUrl.substring(0, idx+3);
            adjustedBeaconUrl = beaconUrl.substring(idx+3);
        }

        StringBuilder url = new StringBuilder(protocol);

        if (isCluster) {
            url.append(adjustedBeaconUrl).append('/').append(anyElement);
        } else {
            url.append(anyElement).append('.').append(adjustedBeaconUrl);
        }

        return url.toString();
    }

    /**
     * Normalize an URL. The function thinks the URL is valid. It may throw abnormal
     * output if it is not.
     * 
     * @param url
     *            The original URL.
     * @param defaultValue
     *            Default value if the original URL is null or empty.
     * @return The normalized URL.
     */
    public static String normalizeUrl(String url, String defaultValue) {
        // A null or empty URL returns the default unchanged, so the default is not normalized.
        if (url == null || url.length() <= 0) {
            return defaultValue;
        }

        // handle double slashes
        if (url.startsWith("http")) {
            // first double slashes is for protocol
            int firstSlashes = url.indexOf("//");
            int secondSlashes = url.indexOf("//", firstSlashes + 1);
            if (secondSlashes > 0) {
                // The protocol part runs through the protocol's "//" and is kept intact.
                String protocol = url.substring(0, firstSlashes + 2);
                // replaceAll makes a single pass, so three slashes in a row leave two.
                url =
                        protocol +
                        url.substring(firstSlashes + 2, url
                                .length())
                                .replaceAll("//", "/");
            }
        } else {
            // not starts with "http", just replace double slashes
            url = url.replaceAll("//", "/");
        }

        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        return url;
    }

}
