/*
 * Rewrites lambda and method-reference creation sites so that sensors can act on them. Each
 * invokedynamic that bootstraps through LambdaMetafactory.metafactory may get a new static
 * trampoline method in the same class, and its implementation handle is redirected to that
 * trampoline. Instruction sensors are matched against the target of the original implementation
 * handle, and method sensors against the functional interface the site produces. Both handlers
 * share one trampoline per site, and it is created lazily only when some sensor matches. Unknown
 * bootstrap shapes either throw UnsupportedByteCodeException or are logged and skipped, depending
 * on warningsAsErrors.
 */
package com.dynatrace.android.instrumentation.transform.instrumentor;

import com.dynatrace.android.instrumentation.UnknownLambdaTagException;
import com.dynatrace.android.instrumentation.UnsupportedByteCodeException;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.LambdaConverterData;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.stream.Collectors;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LambdaInstrumentor {
    private static final String CLASS_LAMBDA_METAFACTORY = "java/lang/invoke/LambdaMetafactory";
    private static final String METHOD_LAMBDA_METAFACTORY = "metafactory";
    private static final String DESC_LAMBDA_METAFACTORY = "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;";

    private static final String BYTE_CODE_ERROR_MSG = "We encountered an unknown bytecode instruction. Usually this does not represent an issue and therefore auto-instrumentation will be continued. For more information please refer to our FAQ section in the documentation.";

    private static final Logger logger = LoggerFactory.getLogger("LambdaInstrumentor");
    private ClassLoader classLoader;
    private List<SensorGroup<InstructionSensor>> instructionTransformers;
    private List<SensorGroup<MethodSensor>> methodSensors;
    private boolean warningsAsErrors;

    public LambdaInstrumentor(ClassLoader classLoader, List<SensorGroup<InstructionSensor>> instructionTransformers, List<SensorGroup<MethodSensor>> methodSensors, boolean warningsAsErrors) {
        this.instructionTransformers = instructionTransformers;
        this.methodSensors = methodSensors;
        this.classLoader = classLoader;
        this.warningsAsErrors = warningsAsErrors;
    }

    public boolean transformMethod(ClassNode classNode, MethodNode method) {
        // collect InvokeDynamicInsnNodes
        List<InvokeDynamicInsnNode> lambdaInstructions = new ArrayList<>();
        ListIterator<AbstractInsnNode> iterator = method.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode instruction = iterator.next();
            if (instruction instanceof InvokeDynamicInsnNode)
                lambdaInstructions.add((InvokeDynamicInsnNode)instruction);
        }

        // transform by adding trampoline method
        boolean modified = false;
        int count = 0;
        for (InvokeDynamicInsnNode node : lambdaInstructions) {
            // Only the standard metafactory bootstrap with exactly three static arguments is
            // handled; altMetafactory and string-concatenation sites fall into this branch.
            if (!node.bsm.getOwner().equals(CLASS_LAMBDA_METAFACTORY) || !node.bsm.getName().equals(METHOD_LAMBDA_METAFACTORY) || !node.bsm.getDesc().equals(DESC_LAMBDA_METAFACTORY) || node.bsmArgs.length != 3) {
                String msg = "found unknown invokedynamic instruction: owner=" + node.bsm.getOwner() + " name=" + node.bsm.getName() + " desc=" + node.bsm.getDesc();
                if (this.warningsAsErrors) {
                    throw new UnsupportedByteCodeException(msg);
                } else {
                    logger.info(msg);
                    logger.warn(BYTE_CODE_ERROR_MSG);
                    continue;
                }
            }

            // construct method name for lambda trampoline method
            String methodName;
            // Constructor and static-initializer names contain angle brackets, so they are
            // replaced by plain words before being used inside a method name.
            if (method.name.equals(Constants.CONSTRUCTOR_NAME))
                methodName = "new";
            else if (method.name.equals(Constants.STATIC_CONSTRUCTOR_NAME))
                methodName = "static";
            else
                methodName = method.name;
            // count is shared across all sites in this method and grows on every try, so the first
            // lambda in onCreate gets instrumented$0$onCreate and the next
            // instrumented$1$onCreate. If a name already exists, for example from an overload of
            // the same method, the counter moves on.
            String newMethodName;
            do {
                newMethodName = "instrumented$" + count + "$" + methodName;
                ++count;
            } while (hasMethod(classNode, newMethodName));

            // A name is used up even when no trampoline is created, which only leaves gaps in the
            // numbering.
            modified |= instrumentLambda(node, newMethodName, classNode);
        }

        return modified;
    }

    /**
     * Compares names only and ignores descriptors, so a candidate is rejected whenever any
     * overload already uses that name.
     */
    private static boolean hasMethod(ClassNode classNode, String name) {
        return classNode.methods.stream().anyMatch(method -> method.name.equals(name));
    }

    private boolean instrumentLambda(InvokeDynamicInsnNode node, String newMethodName, ClassNode classNode) {
        Handle methodHandle;
        Type type;
        try {
            // For metafactory, static argument 1 is the implementation method handle and argument
            // 2 is the instantiated method type; other constant kinds in these slots raise
            // ClassCastException.
            methodHandle = (Handle) node.bsmArgs[1];
            type = (Type) node.bsmArgs[2];
        } catch (ClassCastException e) {
            String msg = "unknown/invalid lambda bootstrap method";
            if (this.warningsAsErrors) {
                throw new UnsupportedByteCodeException(msg, e);
            }
            else {
                logger.info(msg, e);
                logger.warn(BYTE_CODE_ERROR_MSG);
                return false;
            }
        }

        // apply instructionTransformers and methodSensors
        try {
            // Starts null and is threaded through both handlers, so the instruction sensor and the
            // method sensors edit the same trampoline instead of each creating one.
            LambdaConverterData trampolineData = null;
            trampolineData = handleInstructionTransformers(classNode, node, newMethodName, methodHandle, type, trampolineData);
            trampolineData = handleMethodTransformers(classNode, node, newMethodName, methodHandle, type, trampolineData);

            // True only if a trampoline was created, which is the only case in which the class was
            // changed.
            return trampolineData != null;
        } catch (UnknownLambdaTagException e) {
            String msg = "unknown invokedynamic node";
            if (this.warningsAsErrors) {
                throw new UnsupportedByteCodeException(msg, e);
            }
            else {
                logger.info(msg, e);
                logger.warn(BYTE_CODE_ERROR_MSG);
                return false;
            }
        }
    }

    /**
     * Matches instruction sensors against the implementation handle's owner, name and descriptor,
     * which are the method the lambda body or method reference calls.
     */
    private LambdaConverterData handleInstructionTransformers(ClassNode classNode, InvokeDynamicInsnNode node, String newMethodName, Handle methodHandle, Type type, LambdaConverterData trampolineData) throws UnknownLambdaTagException  {
        // find suitable InstructionTransformers
        String className = Type.getObjectType(methodHandle.getOwner()).getClassName();
        Class<?> clazzOwner;
        try {
            clazzOwner = Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            logger.info("skip instruction with unknown method call {}.{}{}", className, methodHandle.getName(), methodHandle.getDesc());
            return trampolineData;
        }

        Optional<InstructionSensor> result = this.instructionTransformers.stream()
                .filter(sensorGroup -> sensorGroup.matchClass(clazzOwner))
                .flatMap(sensorGroup -> sensorGroup.getSensors().stream())
                .filter(sensor -> sensor.matchInstruction(clazzOwner, methodHandle.getName(), methodHandle.getDesc()))
                .findAny();

        // transform if matches
        if (result.isPresent()) {
            // create a new trampoline method if not yet created
            if (trampolineData == null)
                trampolineData = addTrampolineMethod(classNode, node, newMethodName, methodHandle, type);

            // The sensor edits the trampoline's own call instruction and not the invokedynamic, so
            // the creation site itself stays a plain invokedynamic.
            result.get().transform(trampolineData.methodNode.instructions, trampolineData.methodInsnNode);
        }
        return trampolineData;
    }

    /**
     * The return type of the invokedynamic descriptor is the functional interface being produced,
     * node.name is its abstract method name, and the instantiated type supplies the descriptor
     * used for matching.
     */
    private LambdaConverterData handleMethodTransformers(ClassNode classNode, InvokeDynamicInsnNode node, String newMethodName, Handle methodHandle, Type type, LambdaConverterData trampolineData) throws UnknownLambdaTagException {
        // find suitable MethodSensors
        Type methodType = Type.getType(node.desc);
        Class<?> clazzLambda;
        try {
            clazzLambda = Class.forName(methodType.getReturnType().getClassName(), false, classLoader);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            logger.info("skip unknown NameAndType: type={} name={}", node.desc, node.name);
            return trampolineData;
        }

        List<MethodSensor> transformers = this.methodSensors.stream()
                .filter(sensorGroup -> sensorGroup.matchClass(clazzLambda))
                .flatMap(sensorGroup -> sensorGroup.getSensors().stream())
                .filter(sensor -> sensor.matchMethod(clazzLambda, node.name, type.getDescriptor()))
                .collect(Collectors.toList());

        if (transformers.isEmpty()) {
            return trampolineData;
        }

        // create a new trampoline method if not yet created
        if (trampolineData == null)
            trampolineData = addTrampolineMethod(classNode, node, newMethodName, methodHandle, type);

        // apply method transformers
        MethodNode trampolineNode = trampolineData.methodNode;
        for (MethodSensor methodSensor : transformers) {
            // getArgumentsAndReturnSizes keeps argument slots above bit 2 and counts one slot for
            // an implicit this in both values, so the shift and subtraction give how many slots
            // the trampoline has beyond the lambda's own parameters. For example, a trampoline of
            // 4 argument slots and an instantiated type of 2 give index 2.
            int index = (Type.getType(trampolineNode.desc).getArgumentsAndReturnSizes() >> 2) - (type.getArgumentsAndReturnSizes() >> 2);
            methodSensor.transformMethod(trampolineNode, index);
        }

        return trampolineData;
    }

    /**
     * Creates the trampoline, adds it to the class, and points the bootstrap at it, and it must
     * run at most once per site, which the null checks in both handlers ensure.
     */
    private LambdaConverterData addTrampolineMethod(ClassNode classNode, InvokeDynamicInsnNode node, String newMethodName, Handle methodHandle, Type type) throws UnknownLambdaTagException {
        Type methodType = Type.getType(node.desc);

        String lambdaClazz = methodType.getReturnType().getClassName();
        String className = Type.getObjectType(methodHandle.getOwner()).getClassName();
        if (logger.isDebugEnabled())
            logger.debug("Detected lambda for method {}.{}{} . Instrument bootstrap method with method call {}.{}{}", lambdaClazz, node.name, type.getDescriptor(), className, methodHandle.getName(), methodHandle.getDesc());

        // extract the lambda bootstrap method call into a new method
        LambdaConverterData data = Utils.extractLambdaIntoExtraMethod(newMethodName, methodHandle, type, methodType.getArgumentTypes());
        MethodNode trampolineNode = data.methodNode;
        logger.debug("New method {}{} created", trampolineNode.name, trampolineNode.desc);
        // Adding the method here also makes hasMethod see its name, so later sites in this class
        // cannot reuse it.
        classNode.methods.add(trampolineNode);

        // finally switch the bootstrap method to the trampoline method
        node.bsmArgs[1] = new Handle(Opcodes.H_INVOKESTATIC, classNode.name, newMethodName, trampolineNode.desc, false);

        return data;
    }
}
