/*
 * Task action that always throws a GradleException naming the variant, so any task it is attached
 * to fails as soon as its actions reach this one.
 */
package com.dynatrace.tools.android.manifest;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;

/**
 * Task action that fails the build for a variant without a matching configuration in strict mode.
 */
public class StrictErrorAction implements Action<Task> {

    private final String variantName;

    public StrictErrorAction(String variantName) {
        this.variantName = variantName;
    }

    @Override
    public void execute(Task task) {
        throw new GradleException("Strict mode: variant '" + variantName + "' has no matching configuration");
    }
}
