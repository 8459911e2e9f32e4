/*
 * Mutable, serializable holder of four debug switches, set from the build script by the
 * one-argument methods named after them and read back through the is getters. The package-private
 * copy constructor duplicates all four flags, and equals compares them one by one, so two objects
 * with the same settings are equal.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;

/**
 * Debug settings. Only certificate validation is on by default.
 */
public class DebugOptions implements Serializable {
    private boolean certificateValidation;
    private boolean agentLogging;
    private boolean byteCodeVerification;
    private boolean failOnWarnings;

    public DebugOptions() {
        // The arguments, in the constructor's order, are certificate validation on, then agent
        // logging, byte code verification and fail on warnings off.
        this(true, false, false, false);
    }

    DebugOptions(DebugOptions source) {
        // All fields are booleans, so the copy shares nothing with the source.
        this(source.certificateValidation, source.agentLogging, source.byteCodeVerification, source.failOnWarnings);
    }

    /**
     * All four parameters are booleans, so swapping two arguments still compiles; callers must
     * keep this order.
     */
    DebugOptions(boolean certificateValidation, boolean agentLogging, boolean byteCodeVerification,
            boolean failOnWarnings) {
        this.certificateValidation = certificateValidation;
        this.agentLogging = agentLogging;
        this.byteCodeVerification = byteCodeVerification;
        this.failOnWarnings = failOnWarnings;
    }

    /**
     * Each setter takes the property's name without a set prefix, so the block can be written as a
     * name followed by a value.
     */
    public void certificateValidation(boolean certificateValidation) {
        this.certificateValidation = certificateValidation;
    }

    public void agentLogging(boolean agentLogging) {
        this.agentLogging = agentLogging;
    }

    public void byteCodeVerification(boolean byteCodeVerification) {
        this.byteCodeVerification = byteCodeVerification;
    }

    public void failOnWarnings(boolean failOnWarnings) {
        this.failOnWarnings = failOnWarnings;
    }

    public boolean isCertificateValidation() {
        return certificateValidation;
    }

    public boolean isAgentLogging() {
        return agentLogging;
    }

    public boolean isByteCodeVerification() {
        return byteCodeVerification;
    }

    public boolean isFailOnWarnings() {
        return failOnWarnings;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DebugOptions)) return false;
        DebugOptions that = (DebugOptions) other;
        // Compares every flag; this must be extended whenever a field is added.
        return this.certificateValidation == that.certificateValidation &&
                this.agentLogging == that.agentLogging &&
                this.byteCodeVerification == that.byteCodeVerification &&
                this.failOnWarnings == that.failOnWarnings;
    }

    @Override
    public String toString() {
        return "DebugOptions{" +
                "certificateValidation=" + certificateValidation +
                ", agentLogging=" + agentLogging +
                ", byteCodeVerification=" + byteCodeVerification +
                ", failOnWarnings=" + failOnWarnings +
                '}';
    }
}
