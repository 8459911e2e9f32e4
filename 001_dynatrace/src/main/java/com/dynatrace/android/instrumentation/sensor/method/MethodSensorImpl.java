package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.util.Constants;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

/**
 * Default implementation of a sensor. Delegates to {@link MethodFilter} and {@link MethodTransformation}
 */
public class MethodSensorImpl implements MethodSensor {
    private MethodFilter filter;
    private List<MethodTransformation> transformations;

    /**
     * Creates a new instance.
     * @param method the {@link Method}
     * @param transformations the {@link MethodTransformation}
     */
    public MethodSensorImpl(Method method, MethodTransformation... transformations) {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this(method, Arrays.asList(transformations));
    }

    /**
     * Creates a new instance.
     * @param method the {@link Method}
     * @param transformations the {@link MethodTransformation}
     */
    public MethodSensorImpl(Method method, List<MethodTransformation> transformations) {
        this(method.getName(), Type.getType(method).getDescriptor(), transformations);
    }

    /**
     * Creates a new instance.
     * @param constructor the {@link Constructor}
     * @param transformations the {@link MethodTransformation}
     */
    public MethodSensorImpl(Constructor<?> constructor, MethodTransformation... transformations) {
        // Constructors are matched under the JVM name "<init>", and their descriptor always
        // returns V, e.g. "(Ljava/lang/String;)V".
        this(Constants.CONSTRUCTOR_NAME, Type.getType(constructor).getDescriptor(), transformations);
    }

    /**
     * Creates a new instance.
     * @param name the name of the method
     * @param desc the byte-code signature of the method
     * @param transformations the {@link MethodTransformation}
     */
    public MethodSensorImpl(String name, String desc, MethodTransformation... transformations) {
        this(name, desc, Arrays.asList(transformations));
    }

    /**
     * Creates a new instance.
     * @param name the name of the method
     * @param desc the byte-code signature of the method
     * @param transformations the {@link MethodTransformation}
     */
    public MethodSensorImpl(String name, String desc, List<MethodTransformation> transformations) {
        // The class argument is ignored, so this method matches in every class. Overloads are told
        // apart only by the exact descriptor.
        this((clazz, n, d) -> n.equals(name) && d.equals(desc), transformations);
    }

    /**
     * Creates a new instance.
     * @param filter the {@link MethodFilter}
     * @param transformations the {@link MethodTransformation}
     */
    public MethodSensorImpl(MethodFilter filter, MethodTransformation... transformations) {
        this(filter, Arrays.asList(transformations));
    }

    /**
     * Creates a new instance.
     * @param filter the {@link MethodFilter}
     * @param transformations the {@link MethodTransformation}
     */
    public MethodSensorImpl(MethodFilter filter, List<MethodTransformation> transformations) {
        this.filter = filter;
        this.transformations = transformations;
    }

    /**
     * Creates the default transformations: an exit transformation calling the exit sensor method and a start
     * transformation calling the start sensor method with all parameters of the start sensor method.
     * @param onMethodStart the sensor method called at the start of the method
     * @param onMethodExit the sensor method called at the exit of the method
     * @return the created transformation list
     */
    public static List<MethodTransformation> generateDefaultMethodTransformer(Method onMethodStart, Method onMethodExit) {
        // The start sensor's parameters are loaded using onMethodStart's own argument types from
        // the instrumented method's first parameter slot onward. onMethodStart must therefore take
        // the same leading parameter types as the instrumented method, in the same order. The exit
        // transformation is listed, and therefore applied, first.
        return Arrays.asList(
                new ExitMethodTransformation(onMethodExit, null),
                new StartMethodTransformation(onMethodStart, ParameterInstructionProvider.withAllParameters(onMethodStart)));
    }

    /**
     * Validates whether the method is supposed to be sensored.
     * @see MethodFilter#matchMethod(Class, String, String)
     */
    @Override
    public boolean matchMethod(Class<?> clazz, String name, String desc) {
        return filter.matchMethod(clazz, name, desc);
    }

    /**
     * Handles the method transformation as specified by the {@link MethodTransformation}.
     * @see MethodTransformation#transformMethod(MethodNode, int)
     */
    @Override
    public void transformMethod(MethodNode method, int startParameterIndex) {
        // Transformations run in list order on the same MethodNode, so each sees the changes of
        // the earlier ones. All of them get the same startParameterIndex. An empty list leaves the
        // method untouched.
        transformations.forEach(transformation -> transformation.transformMethod(method, startParameterIndex));
    }
}
