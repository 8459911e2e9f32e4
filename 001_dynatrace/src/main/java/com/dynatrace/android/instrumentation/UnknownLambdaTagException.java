/*
 * Checked exception carrying only a message, so callers must catch it or declare it.
 */
package com.dynatrace.android.instrumentation;

/**
 * Thrown when a lambda's implementation handle has a tag that can't be turned into a method call.
 */
public class UnknownLambdaTagException extends Exception {
    public UnknownLambdaTagException(String message) {
        super(message);
    }
}
