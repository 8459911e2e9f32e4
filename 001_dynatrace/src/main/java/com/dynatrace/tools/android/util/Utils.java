/*
 * Static helpers: one upper-cases a name's first letter to build task names, the other calls a
 * no-argument public getter by name through reflection.
 */
package com.dynatrace.tools.android.util;

/**
 * Small string and reflection helpers of the plugin.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Upper-cases the first character only, so "freeDebug" gives "FreeDebug".
     */
    public static String capitalize(String value) {
        // null and empty input come back unchanged instead of throwing.
        if (value == null || value.isEmpty()) {
            return value;
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Calls the public getter of that name without arguments. The getter may be declared by any
     * superclass, as on AGP's task classes, whose getters differ between versions.
     */
    public static Object getValue(Object object, String getterName) throws ReflectiveOperationException {
        // getMethod finds public methods only, inherited ones included. A missing getter throws
        // NoSuchMethodException, and an exception thrown inside the getter arrives wrapped in
        // InvocationTargetException.
        return object.getClass().getMethod(getterName).invoke(object);
    }
}
