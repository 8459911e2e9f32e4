/*
 * Answers ASM's common-super-class question with real Class objects from the app's loader. It
 * falls back to java/lang/Object when a type can't be loaded or when an interface is involved.
 */
package com.dynatrace.android.instrumentation.shared;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;

/**
 * A ClassWriter that loads the classes of the instrumented app through its class loader to find
 * common super classes when frames are computed.
 */
public class ResolvingClassWriter extends ClassWriter {
    private static final String OBJECT = "java/lang/Object";

    private ClassLoader classLoader;

    public ResolvingClassWriter(int flags, ClassLoader classLoader) {
        super(flags);
        this.classLoader = classLoader;
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        Class<?> class1;
        Class<?> class2;
        try {
            class1 = Class.forName(Type.getObjectType(type1).getClassName(), false, classLoader);
            class2 = Class.forName(Type.getObjectType(type2).getClassName(), false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            // Unresolvable types, including linkage failures, yield Object instead of failing the
            // write.
            return OBJECT;
        }
        if (class1.isAssignableFrom(class2)) {
            return type1;
        }
        if (class2.isAssignableFrom(class1)) {
            return type2;
        }
        // Interfaces reach this point only when neither type is a subtype of the other, and Object
        // is the answer then.
        if (class1.isInterface() || class2.isInterface()) {
            return OBJECT;
        }
        // Walks up class1's superclasses until one is a supertype of class2, and Object ends the
        // walk at the latest. For example, ArrayList and LinkedList stop at
        // java/util/AbstractList.
        do {
            class1 = class1.getSuperclass();
        } while (!class1.isAssignableFrom(class2));
        return Type.getInternalName(class1);
    }
}
