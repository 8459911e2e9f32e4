package com.dynatrace.android.instrumentation;

import java.util.List;

/**
 * Checks the sensor keys of a class against the incremental state.
 */
@FunctionalInterface
public interface IncrementalStateVerifier {
    /**
     * @param className the fully qualified class name
     * @param keys the keys of all sensor groups matching the class
     * @return false if the keys do not match the recorded state
     */
    boolean verify(String className, List<String> keys);
}
