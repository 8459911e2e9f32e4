/*
 * Rewrites a method so that its whole body builds and returns a ConfigurationBuilder filled with
 * the build's application id, endpoint and agent mode. The constructor resolves the AgentMode
 * class and the builder's (AgentMode, String, String) constructor through the app's class loader
 * once. transformMethod then only reads those and the BuilderConfiguration, so one instance can
 * rewrite any number of methods.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Constants;

import java.lang.reflect.Constructor;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Replaces the body of ConfigurationFactory.getConfiguration, so that it returns a new
 * ConfigurationBuilder with the start settings of the build and the agent starts with the app.
 */
public class AutoStartTransformation implements MethodTransformation {
    private static final String CONFIG_BUILDER_CLASS = "com.dynatrace.android.agent.conf.ConfigurationBuilder";
    private static final String AGENT_MODE_CLASS = "com.dynatrace.android.agent.conf.AgentMode";

    private BuilderConfiguration config;
    private Constructor<?> builderConstructor;
    private Class<?> agentMode;

    /**
     * @throws ClassNotFoundException if the agent's configuration classes are missing
     * @throws NoSuchMethodException if ConfigurationBuilder lacks its (AgentMode, String, String)
     *                               constructor
     */
    public AutoStartTransformation(BuilderConfiguration config, ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        this.config = config;
        // Loading with initialize set to false finds the class without running its static
        // initializers during the build.
        this.agentMode = Class.forName(AGENT_MODE_CLASS, false, classLoader);
        // The reflective constructor is kept only for its declaring class and its descriptor,
        // which transformMethod turns into bytecode names.
        this.builderConstructor = Class.forName(CONFIG_BUILDER_CLASS, false, classLoader)
                .getDeclaredConstructor(agentMode, String.class, String.class);
    }

    @Override
    public void transformMethod(MethodNode method, int startParameterIndex) {
        String builder = Type.getInternalName(builderConstructor.getDeclaringClass());
        // Try-catch blocks and variable ranges point at labels of the old body, which the cleared
        // instruction list no longer holds, so they are dropped too.
        method.tryCatchBlocks.clear();
        method.localVariables.clear();
        InsnList instructions = method.instructions;
        instructions.clear();
        // NEW followed by DUP leaves two references: INVOKESPECIAL consumes one to initialise the
        // object, and ARETURN returns the other.
        instructions.add(new TypeInsnNode(Opcodes.NEW, builder));
        instructions.add(new InsnNode(Opcodes.DUP));
        // Pushes the enum constant SAAS when isSaas is set and AGENT_PATH otherwise, as the first
        // constructor argument.
        instructions.add(new FieldInsnNode(Opcodes.GETSTATIC, Type.getInternalName(agentMode), config.isSaas ? "SAAS" : "AGENT_PATH", Type.getDescriptor(agentMode)));
        instructions.add(new LdcInsnNode(config.applicationId));
        instructions.add(new LdcInsnNode(config.endpoint));
        // The descriptor comes from the resolved constructor, so it fits the three values just
        // pushed. At that point the stack holds five entries, its peak.
        instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, builder, Constants.CONSTRUCTOR_NAME, Type.getConstructorDescriptor(builderConstructor), false));
        instructions.add(new InsnNode(Opcodes.ARETURN));
    }

    /**
     * The start settings of the build.
     */
    public static class BuilderConfiguration {
        public final String applicationId;
        /**
         * The beacon URL in SaaS mode, otherwise the agent path.
         */
        public final String endpoint;
        public final boolean isSaas;

        public BuilderConfiguration(String applicationId, String endpoint, boolean isSaas) {
            this.applicationId = applicationId;
            this.endpoint = endpoint;
            this.isSaas = isSaas;
        }
    }
}
