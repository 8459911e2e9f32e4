package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.shared.SubTransformer;

/**
 * Builds the {@link SubTransformer} of one kind of instrumentation for the classes of a class
 * loader.
 */
public interface TransformerFactory {
    /**
     * @param classLoader the loader of the instrumented classes and the callback classes
     * @param warningsAsErrors whether unknown byte code fails the instrumentation
     * @return the transformer
     * @throws Exception if a class or member the sensors need can't be found
     */
    SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception;
}
