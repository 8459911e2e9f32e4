package com.dynatrace.android.instrumentation;

/**
 * Thrown when the recorded incremental state does not match the current build, so that the
 * caller can switch to a full run.
 */
public class InvalidIncrementalStateException extends Exception {
}
