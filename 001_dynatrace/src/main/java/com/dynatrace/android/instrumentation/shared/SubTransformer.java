package com.dynatrace.android.instrumentation.shared;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;

import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * A sub transformer can be used to solve a specific part of the class transformation.
 */
public interface SubTransformer {
    /**
     * generateIncrementalStateKeys appends to the given list, so keys from several sub
     * transformers can build up in one list. getAllKeys lists every key one could append.
     */
    String getName();

    /**
     * Transform the whole class (e.g. to add a new method).
     * @param originalClass the class as it is loaded in the JVM
     * @param clazz the ASM Tree {@link ClassNode}
     * @param exclusionManager the exclusion manager
     * @return true if modified, otherwise false
     */
    boolean transformClass(Class<?> originalClass, ClassNode clazz, ExclusionManager exclusionManager);

    /**
     * Transform only the supplied method.
     * @param originalClass the class as it is loaded in the JVM
     * @param clazz the ASM Tree {@link ClassNode}
     * @param method the ASM Tree {@link MethodNode}
     * @return true if modified, otherwise false
     */
    boolean transformMethod(Class<?> originalClass, ClassNode clazz, MethodNode method);

    /**
     * Generates the unique keys for the specified class.
     * @param keys the keys, which will be added to the incremental state key
     * @param clazz the class
     * @return true, if the class should also be instrumented by {@link #transformMethod(Class, ClassNode, MethodNode)}
     */
    boolean generateIncrementalStateKeys(List<String> keys, Class<?> clazz);

    /**
     * Returns all keys used by this SubTransformer
     * @return a unique list of all keys used by this SubTransformer.
     */
    List<String> getAllKeys();
}
