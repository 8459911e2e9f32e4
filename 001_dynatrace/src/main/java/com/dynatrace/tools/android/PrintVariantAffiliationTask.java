/*
 * Gradle task that prints, for each application variant of the Android app extension, the name of
 * the configuration that VariantConfigurationUtil matches to it, or a line saying that none
 * matches.
 */
package com.dynatrace.tools.android;

import com.android.build.gradle.AppExtension;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;

import java.util.Optional;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

public class PrintVariantAffiliationTask extends DefaultTask {

  @TaskAction
  public void print() {

    // findByType returns null when no extension of that type is registered, while getByType below
    // fails the task if the Android app extension is missing.
    final DynatraceExtension extension = getProject().getExtensions().findByType(DynatraceExtension.class);
    final AppExtension androidExt = getProject().getExtensions().getByType(AppExtension.class);
    androidExt.getApplicationVariants().forEach(applicationVariant -> {

      Optional<VariantConfiguration> result =
              VariantConfigurationUtil.determineVariantConfiguration(extension, applicationVariant.getName());

      // The wording matches the transformer's debug log for the same lookup.
      if (result.isPresent()) {
        System.out.println("Variant '" + applicationVariant.getName() + "' will use configuration '" +
                result.get().getName() + "'");
      } else {
        System.out.println("Variant '" + applicationVariant.getName() + "' has no matching configuration");
      }
    });
  }
}
