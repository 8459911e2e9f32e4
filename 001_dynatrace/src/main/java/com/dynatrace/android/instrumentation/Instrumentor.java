/*
 * Rewrites compiled classes with ASM. `instrument` parses the bytes into a `ClassNode` and loads
 * the matching `Class` without initializing it. `analyze` collects incremental-state keys from
 * every `SubTransformer`, checks them with the `IncrementalStateVerifier`, and applies the
 * `ExclusionManager`. `transform` then runs each transformer over the class and its methods, and
 * the tree is written back and optionally verified. The original bytes come back unchanged when
 * the class cannot be loaded, is declined, is excluded or is not modified. `Builder` turns
 * factories into transformers and rejects missing or duplicate keys.
 */
package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.shared.ResolvingClassWriter;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Instrumentor {

    private static final Logger logger = LoggerFactory.getLogger("Instrumentor");

    private ClassLoader classLoader;
    private List<SubTransformer> transformers;

    /**
     * When true, rewritten bytes must pass `Utils.verify` before `instrument` returns them.
     */
    private boolean performAsmVerify = true;
    /**
     * Receives the rewritten bytes that failed verification, just before the exception is
     * rethrown; null means nothing is notified.
     */
    private Consumer<byte[]> verificationConsumer = null;
    /**
     * Assigned by `Builder.build` after construction; `analyze` and `transform` both call it
     * without a null check.
     */
    private ExclusionManager exclusionManager = null;

    private Instrumentor(ClassLoader classLoader, List<SubTransformer> transformers) {
        this.classLoader = classLoader;
        this.transformers = transformers;
    }

    /**
     * Returns true only if every transformer accepts the class and the exclusion manager does not
     * filter it. Keys are verified before either check, so a declined or excluded class still has
     * its incremental state checked.
     */
    private boolean analyze(ClassNode classNode, Class<?> clazz,
                            IncrementalStateVerifier incrementalStateVerifier) throws InvalidIncrementalStateException {
        boolean instrument = true;
        List<String> sensorKeys = new ArrayList<>();
        for (SubTransformer transformer : transformers) {
            // `&=` does not short-circuit, so after one transformer returns false the rest still
            // run and append their keys. Example: with transformers returning false and true, both
            // contribute keys and `instrument` ends false.
            instrument &= transformer.generateIncrementalStateKeys(sensorKeys, clazz);
        }

        // A verifier rejection aborts the whole class with an exception rather than returning the
        // original bytes.
        if (!incrementalStateVerifier.verify(clazz.getName(), sensorKeys)) {
            throw new InvalidIncrementalStateException();
        }

        if (!instrument) {
            logger.debug("Ignore class {}", clazz.getName());
            return false;
        }

        // Runs after the transformer vote, so classes that a transformer already ignored never
        // reach the exclusion log.
        if (exclusionManager.filterClass(classNode)) {
            return false;
        }

        return true;
    }

    /**
     * Returns either the input array itself, when nothing changed, or freshly written bytes. An
     * unloadable class, an ignored or excluded class and a class with no modifications all take
     * the first path.
     */
    public byte[] instrument(byte[] bytes, IncrementalStateVerifier incrementalStateVerifier) throws ClassNotFoundException, InvalidIncrementalStateException {
        ClassNode cn = new ClassNode();
        ClassReader cr = new ClassReader(bytes);
        // Flags 0 parse everything, including debug info and frames, so the tree keeps the class
        // complete when it is written back.
        cr.accept(cn, 0);

        // Turns the internal name into a dotted binary name, e.g. "a/b/C" into "a.b.C", as
        // `Class.forName` expects.
        String className = Type.getObjectType(cn.name).getClassName();
        Class<?> clazz;

        try {
            // `initialize` is false, so static initializers of the analysed class are not run.
            clazz = Class.forName(className, false, classLoader);
        } catch (NoClassDefFoundError e) {
            logger.info("skip non loadable class {}", className);
            // Unloadable classes are still recorded with an empty key list so that incremental
            // state stays consistent.
            if (!incrementalStateVerifier.verify(className, new ArrayList<>())) {
                throw new InvalidIncrementalStateException();
            }
            return bytes;
        }

        if (!analyze(cn, clazz, incrementalStateVerifier)) {
            return bytes;
        }

        // `transform` mutates `cn` in place; the result only says whether any transformer reported
        // a change.
        boolean modified = transform(classLoader, cn, clazz);
        if (!modified) {
            logger.debug("No modifications for {}", clazz.getName());
            return bytes;
        }


        // frames are only computed for class file version 51 and above
        ClassWriter writer = new ResolvingClassWriter(ClassWriter.COMPUTE_MAXS | (cn.version >= Opcodes.V1_7 ? ClassWriter.COMPUTE_FRAMES : 0), classLoader);
        // Writing is reached only after a modification, so untouched classes keep their exact
        // original bytes. `COMPUTE_MAXS` recomputes stack and local sizes for the edited methods.
        cn.accept(writer);
        byte[] modBytes = writer.toByteArray();

        if (performAsmVerify) {
            try {
                Utils.verify(modBytes, classLoader);
            }
            catch (Exception e) {
                // The consumer sees the bad bytes first, then the exception is rethrown, so the
                // caller still gets the failure.
                if(verificationConsumer != null) {
                    verificationConsumer.accept(modBytes);
                }
                throw e;
            }
        }
        return modBytes;
    }

    /**
     * A class-level pass over all transformers comes first, then a method-level pass. A method is
     * visited only if it has instructions and is not excluded.
     */
    private boolean transform(ClassLoader loader, ClassNode classNode, Class<?> clazz) {
        boolean transformed = false;

        for (SubTransformer transformer : transformers) {
            // `|=` does not short-circuit, so every transformer gets its class-level pass even
            // after an earlier one has reported a change.
            transformed |= transformer.transformClass(clazz, classNode, exclusionManager);
        }

        // Iterates over a snapshot, so methods that a transformer appends to `classNode.methods`
        // are not visited in this loop.
        List<MethodNode> methods = new ArrayList<>(classNode.methods);
        for (MethodNode method : methods) {
            // Abstract and native methods have no code to transform.
            if(method.instructions == null || method.instructions.size() == 0) {
                continue;
            }

            if (exclusionManager.filterMethod(classNode, method)) {
                continue;
            }

            // Without debug info the list can be null; an empty list lets transformers add local
            // variable entries.
            if(method.localVariables == null){
                method.localVariables = new ArrayList<>();
            }

            for (SubTransformer transformer : transformers) {
                transformed |= transformer.transformMethod(clazz, classNode, method);
            }
        }

        return transformed;
    }

    public static class Builder {
        private ClassLoader classLoader = null;
        private List<TransformerFactory> factories = new ArrayList<>();

        private boolean performAsmVerify = true;
        private Consumer<byte[]> verificationConsumer = null;
        private boolean warningsAsErrors = false;
        /**
         * The `ExclusionManager` constructor appends its built-in package filters, so those
         * exclusions apply even if `setExclusionManager` is never called.
         */
        private ExclusionManager exclusionManager = new ExclusionManager(new ArrayList<>(), new ArrayList<>());

        public Builder setClassLoader(ClassLoader classLoader) {
            this.classLoader = classLoader;
            return this;
        }

        public Builder setExclusionManager(ExclusionManager exclusionManager) {
            this.exclusionManager = exclusionManager;
            return this;
        }

        /**
         * Stores the caller's list itself, so later `addTransformerFactory` calls add to that
         * list.
         */
        public Builder setTransformerFactories(List<TransformerFactory> factories) {
            this.factories = factories;
            return this;
        }

        public Builder addTransformerFactory(TransformerFactory factory) {
            factories.add(factory);
            return this;
        }

        public Builder addTransformerFactories(TransformerFactory... factories) {
            for (TransformerFactory factory : factories) {
                addTransformerFactory(factory);
            }
            return this;
        }

        public Builder shouldPerformAsmVerify(boolean performAsmVerify) {
            this.performAsmVerify = performAsmVerify;
            return this;
        }

        public Builder setVerificationConsumer(Consumer<byte[]> verificationConsumer) {
            this.verificationConsumer = verificationConsumer;
            return this;
        }


        /**
         * Throws if no class loader was set, or if a factory fails. Transformers are created in
         * factory order, which is also the order they run in `analyze` and `transform`.
         */
        public Instrumentor build() throws Exception {
            if (classLoader == null) {
                throw new IllegalArgumentException("Missing component classLoader");
            }

            List<SubTransformer> transformers = new ArrayList<>();
            for (TransformerFactory factory : factories) {
                transformers.add(factory.generateTransformer(classLoader, warningsAsErrors));
            }

            //check that "all keys" (across all SubTransformers) are unique
            final Set<String> keys = new HashSet<>();
            for (SubTransformer transformer : transformers) {
                final List<String> newKeys = transformer.getAllKeys();
                // Every transformer must report at least one key.
                if (newKeys == null || newKeys.isEmpty()) {
                    throw new IllegalArgumentException("transformer has to specify a key");
                }
                for (String key : newKeys) {
                    // Rejects keys repeated within one transformer's list as well as across
                    // transformers.
                    if(keys.contains(key)){
                        throw new IllegalArgumentException("duplicate sensor key: " + key);
                    }
                    keys.add(key);
                }
            }

            Instrumentor instrumentor = new Instrumentor(classLoader, transformers);
            instrumentor.performAsmVerify = performAsmVerify;
            instrumentor.verificationConsumer = verificationConsumer;
            instrumentor.exclusionManager = exclusionManager;
            return instrumentor;
        }
    }

}
