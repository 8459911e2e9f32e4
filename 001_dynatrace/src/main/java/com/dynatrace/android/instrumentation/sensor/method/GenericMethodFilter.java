/*
 * Filters methods against one reflected method where name and erased descriptor are not enough. It
 * keeps the method, its ASM Type and the generic type names of its parameters and return value.
 * matchMethod first rejects any name that differs from the kept method's.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import java.lang.reflect.Method;

import org.objectweb.asm.Type;

/**
 * Used whenever generics are involved and simple method comparation with name and signature isn't enough.
 */
public class GenericMethodFilter implements MethodFilter {
    private Method method;
    private Type type;
    private String[] genericParameter;
    private String genericReturnValue;

    public GenericMethodFilter(Method method) {
        this.method = method;
        this.type = Type.getType(method);

        java.lang.reflect.Type[] genericParamTypes = method.getGenericParameterTypes();
        java.lang.reflect.Type[] paramTypes = method.getParameterTypes();
        this.genericParameter = new String[genericParamTypes.length];
        // A slot holds a name only where the generic type differs from the erased class:
        // List<String> gives "java.util.List<java.lang.String>", while int leaves null.
        for (int i = 0; i < genericParamTypes.length; i++) {
            genericParameter[i] = genericParamTypes[i] != paramTypes[i] ? genericParamTypes[i].getTypeName() : null;
        }
        this.genericReturnValue = method.getGenericReturnType() != method.getReturnType() ? method.getGenericReturnType().getTypeName() : null;
    }

    @Override
    public boolean matchMethod(Class<?> clazz, String name, String desc) {
        if (!name.equals(method.getName())) return false;
        //TODO: continue here
        return false;
    }
}
