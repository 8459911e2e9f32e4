/*
 * Builds and checks ASM tree byte code for the instrumentation. verify parses a class and runs
 * ASM's Analyzer with a SimpleVerifier over each method. The replaceGetterInstructions overloads
 * rewrite a body to return a constant. generateSyntheticMethod and extractLambdaIntoExtraMethod
 * build new MethodNodes whose argument loads come from the shared loadArguments helper, which
 * advances local slots by type size. The reflection helpers load classes without running their
 * initializers and turn a static reflective Method into an INVOKESTATIC node. Every builder
 * returns its node and adds nothing to a ClassNode itself.
 */
package com.dynatrace.android.instrumentation.util;

import com.dynatrace.android.instrumentation.UnknownLambdaTagException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.SimpleVerifier;

/**
 * Byte code helpers shared by the sensors and the instrumentor.
 */
public class Utils {

    /**
     * Runs ASM's data flow analysis over every method of the class, resolving types through the
     * class loader.
     *
     * @throws IllegalStateException naming the first method that does not verify
     */
    public static void verify(byte[] bytes, ClassLoader classLoader) {
        ClassNode cn = new ClassNode();
        // SKIP_DEBUG drops line numbers and local variable names, which the data flow analysis
        // does not use.
        new ClassReader(bytes).accept(cn, ClassReader.SKIP_DEBUG);
        List<Type> interfaces = new ArrayList<>();
        for (String name : cn.interfaces) {
            interfaces.add(Type.getObjectType(name));
        }
        // A class file's super name is null for java/lang/Object, so the verifier then gets a null
        // super type.
        Type superType = cn.superName == null ? null : Type.getObjectType(cn.superName);
        for (MethodNode method : cn.methods) {
            // The verifier is given the class's own type, super type, interfaces and interface
            // flag, so checks that involve the class being verified do not need to load it; other
            // types are resolved through the class loader set on the next line.
            SimpleVerifier verifier = new SimpleVerifier(Type.getObjectType(cn.name), superType, interfaces, (cn.access & Opcodes.ACC_INTERFACE) != 0);
            verifier.setClassLoader(classLoader);
            try {
                // A method without code, such as an abstract one, has no instructions to analyze;
                // any stack or type inconsistency surfaces here as an AnalyzerException.
                new Analyzer<BasicValue>(verifier).analyze(cn.name, method);
            } catch (AnalyzerException e) {
                throw new IllegalStateException("byte code verification failed for " + cn.name + "." + method.name + method.desc, e);
            }
        }
    }

    /**
     * Replaces the getter's body with one that returns the given value.
     */
    public static void replaceGetterInstructions(InsnList instructions, boolean value) {
        // The method's descriptor must return boolean or another int-sized type, because the new
        // body ends in IRETURN.
        instructions.clear();
        instructions.add(new InsnNode(value ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        instructions.add(new InsnNode(Opcodes.IRETURN));
    }

    public static void replaceGetterInstructions(InsnList instructions, int value) {
        instructions.clear();
        // An Integer constant is emitted as an LDC, so a value of 5 gives the body ldc 5, ireturn.
        instructions.add(new LdcInsnNode(value));
        instructions.add(new InsnNode(Opcodes.IRETURN));
    }

    /**
     * value must not be null, since value.length is read first; a two-element array gives ldc 2,
     * anewarray String, then twice dup, ldc index, ldc element, aastore, and finally areturn.
     */
    public static void replaceGetterInstructions(InsnList instructions, String[] value) {
        instructions.clear();
        instructions.add(new LdcInsnNode(value.length));
        instructions.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/String"));
        for (int i = 0; i < value.length; i++) {
            // AASTORE consumes the array reference, index and value, so the DUP keeps a reference
            // to the array on the stack for the next store and the final ARETURN; the stack peaks
            // at four entries here.
            instructions.add(new InsnNode(Opcodes.DUP));
            instructions.add(new LdcInsnNode(i));
            instructions.add(new LdcInsnNode(value[i]));
            instructions.add(new InsnNode(Opcodes.AASTORE));
        }
        instructions.add(new InsnNode(Opcodes.ARETURN));
    }

    /**
     * Generates a synthetic instance method with the access and signature of the given method,
     * for a class that inherits it without declaring it.
     *
     * @param superName the internal name of the class's super class
     * @param method the inherited method
     * @param name the name of the new method
     * @param callSuper true if the body calls the super class's method with all arguments and
     *                  returns its result, false if it just returns the type's default value
     */
    public static MethodNode generateSyntheticMethod(String superName, Method method, String name, boolean callSuper) {
        String desc = Type.getMethodDescriptor(method);
        // Only the public and protected bits are kept from the reflective modifiers, whose values
        // equal the class file flags, so static, final, abstract and synchronized are dropped; a
        // package-private source method becomes a package-private synthetic one.
        int access = (method.getModifiers() & (Modifier.PUBLIC | Modifier.PROTECTED)) | Opcodes.ACC_SYNTHETIC;
        MethodNode methodNode = new MethodNode(access, name, desc, null, null);
        Type returnType = Type.getReturnType(desc);
        if (callSuper) {
            // Slot 0 holds this, so the arguments are loaded from slot 1 on.
            methodNode.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            loadArguments(methodNode.instructions, Type.getArgumentTypes(desc), 1);
            // INVOKESPECIAL calls the super class's implementation directly rather than
            // dispatching virtually, and leaves its result on the stack for the return below.
            methodNode.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, superName, method.getName(), desc, false));
        } else if (returnType.getSort() != Type.VOID) {
            int sort = returnType.getSort();
            // Default values by sort: long, float and double get their own zero constants, arrays
            // and objects (sorts at or after ARRAY) get null, and boolean, char, byte, short and
            // int get ICONST_0.
            methodNode.instructions.add(new InsnNode(sort == Type.LONG ? Opcodes.LCONST_0 : sort == Type.FLOAT ? Opcodes.FCONST_0
                    : sort == Type.DOUBLE ? Opcodes.DCONST_0 : sort >= Type.ARRAY ? Opcodes.ACONST_NULL : Opcodes.ICONST_0));
        }
        // getOpcode maps the return type to the matching return instruction, for example RETURN
        // for void, LRETURN for long and ARETURN for any reference.
        methodNode.instructions.add(new InsnNode(returnType.getOpcode(Opcodes.IRETURN)));
        return methodNode;
    }

    /**
     * Loads a class without initializing it.
     *
     * @param descriptor the class's descriptor, e.g. "Landroid/view/View;"
     */
    public static Class<?> loadClass(String descriptor, ClassLoader classLoader) throws ClassNotFoundException {
        // Passing false means the class's static initializer is not run; for the example
        // descriptor the class name becomes android.view.View.
        return Class.forName(Type.getType(descriptor).getClassName(), false, classLoader);
    }

    /**
     * @return the method of the given name that the class declares, the first one if overloaded
     */
    public static Method getDeclaredMethod(Class<?> clazz, String name) throws NoSuchMethodException {
        // Only methods the class itself declares are searched, of any access level; inherited
        // methods are not found.
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }

    /**
     * @return an INVOKESTATIC of the given static method
     */
    public static MethodInsnNode generateMethodCall(Method method) {
        Class<?> owner = method.getDeclaringClass();
        // The interface flag makes the call reference an interface method when the owner is an
        // interface, which a static interface method needs; the opcode is always INVOKESTATIC, so
        // the method must be static.
        return new MethodInsnNode(Opcodes.INVOKESTATIC, Type.getInternalName(owner), method.getName(), Type.getMethodDescriptor(method), owner.isInterface());
    }

    /**
     * Moves a lambda's implementation call into a new private static method that takes the
     * captured values followed by the lambda's parameters, so that sensors can instrument it.
     *
     * @param newMethodName the name of the new method
     * @param implHandle the lambda's implementation method
     * @param instantiatedType the lambda's method type
     * @param capturedTypes the types of the captured values
     * @throws UnknownLambdaTagException if the handle's tag is not a method call
     */
    public static LambdaConverterData extractLambdaIntoExtraMethod(String newMethodName, Handle implHandle, Type instantiatedType, Type[] capturedTypes) throws UnknownLambdaTagException {
        Type[] parameterTypes = instantiatedType.getArgumentTypes();
        Type[] allTypes = new Type[capturedTypes.length + parameterTypes.length];
        System.arraycopy(capturedTypes, 0, allTypes, 0, capturedTypes.length);
        // Captured values come first, then the lambda's parameters: with one captured String and
        // the parameters (int, long), the new descriptor takes (String, int, long), which land in
        // slots 0, 1 and 2 to 3.
        System.arraycopy(parameterTypes, 0, allTypes, capturedTypes.length, parameterTypes.length);
        Type returnType = instantiatedType.getReturnType();

        // The new method is static, so it has no this and its arguments start at slot 0.
        MethodNode methodNode = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                newMethodName, Type.getMethodDescriptor(returnType, allTypes), null, null);
        InsnList instructions = methodNode.instructions;

        int opcode;
        // The implementation's own return type is kept so it can be compared with the lambda's
        // return type after the call.
        Type implReturnType = Type.getReturnType(implHandle.getDesc());
        switch (implHandle.getTag()) {
            case Opcodes.H_INVOKESTATIC:
                opcode = Opcodes.INVOKESTATIC;
                break;
            case Opcodes.H_INVOKEVIRTUAL:
                opcode = Opcodes.INVOKEVIRTUAL;
                break;
            case Opcodes.H_INVOKEINTERFACE:
                opcode = Opcodes.INVOKEINTERFACE;
                break;
            // For an instance handle such as this one or the virtual and interface cases, the
            // receiver is the first captured value or lambda parameter, so it is loaded first.
            case Opcodes.H_INVOKESPECIAL:
                opcode = Opcodes.INVOKESPECIAL;
                break;
            // A constructor handle needs NEW and DUP before the arguments: <init> consumes one
            // reference, and the other remains as the result. Its descriptor returns void, so the
            // result type is taken from the owner instead.
            case Opcodes.H_NEWINVOKESPECIAL:
                opcode = Opcodes.INVOKESPECIAL;
                implReturnType = Type.getObjectType(implHandle.getOwner());
                instructions.add(new TypeInsnNode(Opcodes.NEW, implHandle.getOwner()));
                instructions.add(new InsnNode(Opcodes.DUP));
                break;
            default:
                throw new UnknownLambdaTagException("unknown method handle tag " + implHandle.getTag());
        }
        loadArguments(instructions, allTypes, 0);
        // The call node is kept and returned, so the caller can find the instruction to instrument
        // without searching the body.
        MethodInsnNode methodInsnNode = new MethodInsnNode(opcode, implHandle.getOwner(), implHandle.getName(), implHandle.getDesc(), implHandle.isInterface());
        instructions.add(methodInsnNode);

        // When the lambda returns void but the call leaves a value, that value is discarded; long
        // and double take two stack words and need POP2. For example, a method returning long
        // behind a void lambda gives POP2 followed by RETURN.
        if (returnType.getSort() == Type.VOID && implReturnType.getSort() != Type.VOID) {
            instructions.add(new InsnNode(implReturnType.getSize() == 2 ? Opcodes.POP2 : Opcodes.POP));
        }
        // The lambda's own return type picks the return instruction.
        instructions.add(new InsnNode(returnType.getOpcode(Opcodes.IRETURN)));
        return new LambdaConverterData(methodNode, methodInsnNode);
    }

    /**
     * getOpcode chooses ILOAD, LLOAD, FLOAD, DLOAD or ALOAD for each type, and long and double
     * advance the slot by two; for example, (long, int) starting at slot 1 gives LLOAD 1 and ILOAD
     * 3.
     */
    private static void loadArguments(InsnList instructions, Type[] types, int slot) {
        for (Type type : types) {
            instructions.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), slot));
            slot += type.getSize();
        }
    }
}
