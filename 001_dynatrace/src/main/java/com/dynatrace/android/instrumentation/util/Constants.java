/*
 * Holds the JVM's special method names for constructors and static initializers, plus fully
 * qualified callback class names, as shared string constants.
 */
package com.dynatrace.android.instrumentation.util;

public class Constants {
	// constants
	public static final String CONSTRUCTOR_NAME = "<init>";
	public static final String STATIC_CONSTRUCTOR_NAME = "<clinit>";

	// injection constants
	public static String CALLBACK_DYNATRACE = "com.dynatrace.android.callback.Callback";
	public static String OKCALLBACK_DYNATRACE = "com.dynatrace.android.callback.OkCallback";
	public static String APACHE_CALLBACK_DYNATRACE = "com.dynatrace.android.callback.HttpClientCallback";
}
