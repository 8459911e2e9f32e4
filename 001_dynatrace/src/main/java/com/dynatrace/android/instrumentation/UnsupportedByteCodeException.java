/*
 * Unchecked, so it can leave transformation code without throws clauses. The two-argument
 * constructor keeps the underlying failure as its cause.
 */
package com.dynatrace.android.instrumentation;

/**
 * Thrown for byte code the instrumentation does not understand, when warnings are treated as
 * errors.
 */
public class UnsupportedByteCodeException extends RuntimeException {
    public UnsupportedByteCodeException(String message) {
        super(message);
    }

    public UnsupportedByteCodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
