package com.dynatrace.android.instrumentation.shared;

import org.objectweb.asm.tree.InsnList;

/**
 * Types shared by the transformers.
 */
public class TransformerUtils {

    /**
     * Creates the instructions a sensor inserts.
     */
    @FunctionalInterface
    public interface InstructionFactory {
        /**
         * @param instructions the list the new instructions are added to
         */
        void addInstructions(InsnList instructions);
    }
}
