/*
 * Maps an Android Gradle Plugin version string to a major.minor constant: versions below 3.1
 * throw, unmatched ones log a warning and yield VUNKNOWN, and isEither checks a result against a
 * set.
 */
package com.dynatrace.tools.android;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This enum allows to match the AGP versions to their respective identifiers.
 */
public enum AGPVersion {
	/**
	 * V3_1 is the lowest supported version
	 */
	V3_1(3, 1), V3_2(3, 2), V3_3(3, 3), V3_4(3, 4), V3_5(3, 5), V3_6(3, 6), VUNKNOWN(99, 99);

	private final static Logger logger = LoggerFactory.getLogger("AGPVersion");
	private final int major;
	private final int minor;

	AGPVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	public static AGPVersion determineAGPVersion(String rawVersion) {
		AGPVersion lowestVersion = AGPVersion.V3_1;
		// Needs a third dot part: "3.5.0" matches as 3 and 5, while "3.5" fails and yields
		// VUNKNOWN.
		Pattern versionPattern = Pattern.compile("(\\d+)\\.(\\d+)\\..*");
		Matcher matcher = versionPattern.matcher(rawVersion);
		matcher.find();
		if (matcher.matches()) {
			int major = Integer.parseInt(matcher.group(1));
			int minor = Integer.parseInt(matcher.group(2));
			// "3.0.1" gives 3 and 0, below 3.1, so it throws rather than returning VUNKNOWN.
			if (major < lowestVersion.major || major == lowestVersion.major && minor < lowestVersion.minor) {
				throw new RuntimeException(
						String.format(
								"Your version of the Android Gradle Plugin is not supported. Make sure to use version %d.%d or above",
								lowestVersion.major, lowestVersion.minor));
			}
			// An unlisted newer version like "4.0.0" passes the floor check, matches no constant
			// and reaches the warning.
			for (AGPVersion version : AGPVersion.values()) {

				if (version.major == major && version.minor == minor) {
					return version;
				}
			}
		}
		logger.warn("Unknown Android Gradle Plugin version \"" + rawVersion + "\" detected");
		return VUNKNOWN;
	}

	public boolean isEither(AGPVersion ... versions) {
		for (AGPVersion version : versions) {
			if (version == this) {
				return true;
			}
		}
		return false;
	}
}
