/*
 * Probes a class loader for marker classes to find out which agent, instrumentation and HTTP
 * libraries an app's class path holds, and reads the agent version by reflection. Each presence
 * check looks classes up without initializing them. The version read is the one step that runs
 * code from the probed path.
 */
package com.dynatrace.tools.android.classpath;

import java.lang.reflect.Method;

public class ClassPathAnalyzer {
    private ClassLoader classLoader;

    public ClassPathAnalyzer(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Returns true only if every name resolves, and the first missing name ends the loop with
     * false. Passing false to forName loads a class without running its static initializer.
     */
    private boolean containsClasses(String... names) {
        try {
            for (String name : names) {
                Class.forName(name, false, classLoader);
            }
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean containsCompuwareAgent() {
        return containsClasses("com.compuware.android.app.Activity")
                || containsClasses("com.compuware.apm.uem.mobile.android.CompuwareUEM");
    }

    public boolean containsInstrumentationLibraries() {
        return containsClasses("com.dynatrace.android.callback.Callback");
    }

    public String determineAgentVersion() {
        try {
            // Here initialize is true because the static getFullVersion method is invoked right
            // after. Any reflection failure, such as a missing class or method or a non-String
            // result, yields null.
            Class<?> clazzAgentVersion = Class.forName("com.dynatrace.android.agent.Version", true, classLoader);
            Method method = clazzAgentVersion.getDeclaredMethod("getFullVersion");
            return (String) method.invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean containsOkHttp3Library() {
        return containsClasses("okhttp3.OkHttpClient", "okhttp3.Call", "okhttp3.Callback", "okhttp3.Request");
    }

    public boolean containsHttpClientLibrary() {
        return containsClasses("org.apache.http.client.HttpClient", "org.apache.http.client.ResponseHandler",
                "org.apache.http.client.methods.HttpRequestBase");
    }

}
