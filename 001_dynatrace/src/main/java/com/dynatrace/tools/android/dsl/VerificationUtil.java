/*
 * Validates a build variant's configuration and throws IllegalArgumentException at the first rule
 * that fails. The public verifyVariantConfiguration walks the variant's auto-start, user action,
 * web request and exclude settings in that order. It hands single values to private helpers that
 * check for blank strings, lists, integer ranges and URLs. Every message starts with a prefix
 * naming the variant, and checks stop at the first failure, so later settings are not examined.
 */
package com.dynatrace.tools.android.dsl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

final public class VerificationUtil {

    private VerificationUtil() {
    }

    /**
     * Rejects null and whitespace-only text, so "  " fails just like an empty string;
     * propertyValue is the property name placed into the message.
     */
    private static void verifyStringValue(String value, String errorMsgPrefix, String propertyValue) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(errorMsgPrefix + "Invalid value for property '" + propertyValue + "'");
        }
    }

    /**
     * For a required list, null and an empty list get separate messages, and then every element
     * must be non-blank.
     */
    private static void verifyStringValues(List<String> values, String errorMsgPrefix, String propertyValue) {
        if (values == null) {
            throw new IllegalArgumentException(errorMsgPrefix + "Invalid value for property '" + propertyValue + "'");
        } else if (values.size() == 0) {
            throw new IllegalArgumentException(errorMsgPrefix + "Empty collection for property '" + propertyValue + "'");
        }
        verifyListContent(values, errorMsgPrefix, propertyValue);
    }

    /**
     * Unlike verifyStringValues, an empty list passes here; only null is rejected before the
     * elements are checked.
     */
    private static void verifyOptionalStringValues(List<String> values, String errorMsgPrefix, String propertyValue) {
        if (values == null) {
            throw new IllegalArgumentException(errorMsgPrefix + "Invalid value for property '" + propertyValue + "'");
        }
        verifyListContent(values, errorMsgPrefix, propertyValue);
    }

    /**
     * Stops at the first null or blank element; the message names the property but not the
     * element's position.
     */
    private static void verifyListContent(List<String> values, String errorMsgPrefix, String propertyValue) {
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) {
                throw new IllegalArgumentException(errorMsgPrefix + "Property '" + propertyValue + "' contains an invalid value");
            }
        }
    }

    /**
     * Both borders are inclusive: with 100 and 5000, the values 100 and 5000 pass while 99 and
     * 5001 fail, each with its own message.
     */
    private static void verifyIntValue(int value, String errorMsgPrefix, String propertyValue, int lowerBorder, int upperBorder) {
        if (value < lowerBorder) {
            throw new IllegalArgumentException(errorMsgPrefix + "For property '" + propertyValue + "' values below " + lowerBorder + " are not accepted");
        }
        if (value > upperBorder) {
            throw new IllegalArgumentException(errorMsgPrefix + "For property '" + propertyValue + "' values above " + upperBorder + " are not accepted");
        }
    }

    private static void verifyURLValue(String value, String errorMsgPrefix, String propertyValue, boolean mustHavePath) {
        verifyStringValue(value, errorMsgPrefix, propertyValue);

        try {
            URL url = new URL(value);
            // Only http and https pass; any other scheme the URL class parses, such as ftp, is
            // rejected.
            boolean isHttpProtocol = url.getProtocol().equals("https") || url.getProtocol().equals("http");
            boolean validPath = !mustHavePath || url.getPath().length() > 0;

            if (!isHttpProtocol || !validPath || url.getQuery() != null || url.getRef() != null) {
                throw new IllegalArgumentException(errorMsgPrefix + "Invalid URL value for property '" + propertyValue + "'");
            }
        }
        catch (MalformedURLException e) {
            throw new IllegalArgumentException(errorMsgPrefix + "Invalid URL value for property '" +
                    propertyValue + "'", e);
        }
    }

    public static void verifyVariantConfiguration(VariantConfiguration variantConfiguration) {
        // A disabled variant skips every check.
        if (!variantConfiguration.isEnabled()) {
            return;
        }

        String errorMsgPrefix = "Invalid configuration '" + variantConfiguration.getName() +"': ";

        StartOptions autoStartOptions = variantConfiguration.getAutoStart();
        // Without auto-start, setting any start parameter here is an error; the message directs
        // them to the runtime startup configuration instead.
        if (!autoStartOptions.isEnabled()) {
            if (autoStartOptions.getApplicationId() != null || autoStartOptions.getBeaconUrl() != null || autoStartOptions.getAgentPath() != null) {
                throw new IllegalArgumentException(errorMsgPrefix + "The agent startup parameters must be defined via the configuration builder in the Dynatrace.startup method");
            }
        }
        else {
            verifyStringValue(autoStartOptions.getApplicationId(), errorMsgPrefix, "applicationId");
            // != binds tighter than ^, so this is true only when exactly one of beaconUrl and
            // agentPath is set; both set or neither set fails below.
            boolean hasOnlyOneMonitorPathValue = autoStartOptions.getBeaconUrl() != null ^ autoStartOptions.getAgentPath() != null;
            if (!hasOnlyOneMonitorPathValue) {
                throw new IllegalArgumentException(errorMsgPrefix + "You have to use either the property 'beaconUrl' or 'agentPath'");
            }
            // beaconUrl must have a non-empty path, while agentPath does not need one.
            if (autoStartOptions.getBeaconUrl() != null) {
                verifyURLValue(autoStartOptions.getBeaconUrl(), errorMsgPrefix, "beaconUrl", true);
            }
            else {
                verifyURLValue(autoStartOptions.getAgentPath(), errorMsgPrefix, "agentPath", false);
            }
        }

        UserActionOptions userActionOptions = variantConfiguration.getUserActions();
        if (userActionOptions.isEnabled()) {
            UserActionSensors sensors = userActionOptions.getSensors();
            if (!sensors.hasActiveSensors()) {
                throw new IllegalArgumentException(errorMsgPrefix + "User action monitoring is enabled but all sensors are deactivated");
            }

            // timeout must lie in 100..5000 and maxDuration in 100..540000 (9 * 60 * 1000).
            verifyIntValue(userActionOptions.getTimeout(), errorMsgPrefix, "timeout", 100, 5000);
            verifyIntValue(userActionOptions.getMaxDuration(), errorMsgPrefix, "maxDuration", 100, 9 * 60 * 1000);

            // Both values can be in range and still conflict: timeout 5000 with maxDuration 3000
            // passes both range checks but fails here.
            if (userActionOptions.getMaxDuration() < userActionOptions.getTimeout()) {
                throw new IllegalArgumentException(errorMsgPrefix + "Property 'maxDuration' must be greater than the property 'timeout'");
            }
        }

        WebRequestOptions webRequestOptions = variantConfiguration.getWebRequests();
        if (webRequestOptions.isEnabled()) {
            WebRequestSensors sensors = webRequestOptions.getSensors();
            if (!sensors.hasActiveSensors()) {
                throw new IllegalArgumentException(errorMsgPrefix + "Web request monitoring is enabled but all sensors are deactivated");
            }
        }

        ExcludeOptions excludeOptions = variantConfiguration.getExclude();
        // The exclude lists may be empty but not null, and none of their entries may be blank.
        verifyOptionalStringValues(excludeOptions.getPackages(), errorMsgPrefix, "packages");
        verifyOptionalStringValues(excludeOptions.getClasses(), errorMsgPrefix, "classes");
        verifyOptionalStringValues(excludeOptions.getMethods(), errorMsgPrefix, "methods");
        // Each filter must name a class, a method and a method description; the first blank one
        // throws.
        for (ExcludeFilterOptions filter : excludeOptions.getFilter()) {
            verifyStringValue(filter.getClassName(), errorMsgPrefix, "className");
            verifyStringValue(filter.getMethodName(), errorMsgPrefix, "methodName");
            verifyStringValue(filter.getMethodDescription(), errorMsgPrefix, "methodDescription");
        }
    }
}
