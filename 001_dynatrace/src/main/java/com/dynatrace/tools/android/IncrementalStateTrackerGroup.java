/*
 * Keeps a map from input name to class name to sensor keys. The map is read from a Java-serialized
 * state file on incremental runs and written back by store. Callers get a verifier for each input,
 * pass it each class's keys, remove deleted classes or inputs, and then call store so the next
 * incremental run sees the result. Verifiers write into the live nested maps, so whatever they
 * record is what store serializes.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.IncrementalStateVerifier;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sensor keys of every class the transform has seen, grouped by the name of the directory or
 * jar input that holds it, and kept in the transform's state file between runs. A changed class
 * whose keys differ from the stored ones may change how other, unchanged classes are instrumented,
 * so its verifier then reports a mismatch and the transform switches to a full run.
 */
public class IncrementalStateTrackerGroup {

    private final String fileName;
    /**
     * Input name to (class name to that class's sensor keys).
     */
    private final HashMap<String, HashMap<String, List<String>>> groups;

    private IncrementalStateTrackerGroup(String fileName, HashMap<String, HashMap<String, List<String>>> groups) {
        this.fileName = fileName;
        this.groups = groups;
    }

    /**
     * A full run starts empty. An incremental run needs the state of the run before, and fails
     * with InvalidIncrementalStateException without it.
     */
    @SuppressWarnings("unchecked")
    public static IncrementalStateTrackerGroup create(String fileName, boolean isIncremental)
            throws InvalidIncrementalStateException {
        if (!isIncremental) {
            // A full run ignores any existing state file; store later overwrites it with the new
            // state.
            return new IncrementalStateTrackerGroup(fileName, new HashMap<>());
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName))) {
            return new IncrementalStateTrackerGroup(fileName,
                    (HashMap<String, HashMap<String, List<String>>>) in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new InvalidIncrementalStateException();
        }
    }

    /**
     * Records the keys of the classes of a directory input. For a changed class the keys must
     * equal those stored before.
     */
    public IncrementalStateVerifier getVerifier(String name, boolean isChanged) {
        // For a changed input, previous is the same map as current, so a class with no stored
        // entry gets null keys and reports a mismatch. For an unchanged input, previous is null
        // and every class passes.
        return verifier(groups.computeIfAbsent(name, key -> new HashMap<>()), isChanged ? groups.get(name) : null);
    }

    /**
     * A jar is always processed as a whole, so its classes replace the ones stored before. For a
     * changed jar the keys of each class must equal those stored before.
     */
    public IncrementalStateVerifier getJarVerifier(String name, boolean isChanged) {
        // put installs an empty group and returns the old one, so classes no longer in the jar
        // drop out of the state. A changed jar with no earlier group compares against an empty
        // map, so each of its classes mismatches.
        HashMap<String, List<String>> previous = groups.put(name, new HashMap<>());
        return verifier(groups.get(name), isChanged ? (previous != null ? previous : new HashMap<>()) : null);
    }

    private static IncrementalStateVerifier verifier(Map<String, List<String>> current,
            Map<String, List<String>> previous) {
        return (className, keys) -> {
            // previous is the same map as current for directories, so it is read before the put.
            List<String> previousKeys = previous != null ? previous.get(className) : null;
            // The keys are copied, so later changes to the caller's list do not alter the stored
            // state.
            current.put(className, new ArrayList<>(keys));
            // List equality depends on order, so the same keys in a different order also count as
            // a mismatch.
            return previous == null || keys.equals(previousKeys);
        };
    }

    public void removeClass(String name, String className) {
        Map<String, List<String>> group = groups.get(name);
        if (group != null) {
            group.remove(className);
        }
    }

    public void removeGroup(String name) {
        groups.remove(name);
    }

    public void store() throws IOException {
        File file = new File(fileName);
        // Creates the state file's parent directories before writing.
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(groups);
        }
    }
}
