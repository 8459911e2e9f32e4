/*
 * Turns one variant's configuration into an Instrumentor. selectTransformerFactories builds an
 * ordered list of transformer factories from the configuration options and from which HTTP
 * libraries the class path scan found. getAgentFactory adds a last factory that carries the agent
 * presets and, when enabled, the auto-start settings. generateVariantSpecificInstrumentor passes
 * that list, the class loader, the byte-code verification flag, the verification consumer and the
 * exclusion manager to Instrumentor.Builder.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.TransformException;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.ConfigurationPresetSensorFactory;
import com.dynatrace.android.instrumentation.transform.factory.AgentConfigurationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpClientTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpUrlConnectionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HybridAppTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LifecycleTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LocationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.OkHttp3TransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.UserActionTransformerFactory;
import com.dynatrace.tools.android.classpath.ClassPathSpecificConfiguration;
import com.dynatrace.tools.android.dsl.DebugOptions;
import com.dynatrace.tools.android.dsl.HybridOptions;
import com.dynatrace.tools.android.dsl.StartOptions;
import com.dynatrace.tools.android.dsl.UserActionOptions;
import com.dynatrace.tools.android.dsl.UserActionSensors;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.WebRequestOptions;
import com.dynatrace.tools.android.dsl.WebRequestSensors;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentorConfigurator {

  private static final Logger logger = LoggerFactory.getLogger("InstrumentorConfigurator");

  /**
   * Its okhttp3 and httpClient flags alone decide whether those two factories are added; the
   * sensor settings reach them only through how the caller built this value.
   */
  private ClassPathSpecificConfiguration libs;
  private VariantConfiguration configuration;
  private ExclusionManager exclusionManager;

  public InstrumentorConfigurator(
          ClassPathSpecificConfiguration libs,
          VariantConfiguration configuration,
          ExclusionManager exclusionManager) {
    this.libs = libs;
    this.configuration = configuration;
    this.exclusionManager = exclusionManager;
  }

  /**
   * Order is user actions, web requests, lifecycle, hybrid, location, agent; lifecycle and agent
   * are added unconditionally, so the list always has at least two entries. Example: user actions
   * off, web requests on with only HttpURLConnection and no libraries found, hybrid and location
   * off gives [HttpUrlConnection, Lifecycle, AgentConfiguration].
   */
  public List<TransformerFactory> selectTransformerFactories() {
    final UserActionOptions userActionOptions = configuration.getUserActions();
    final HybridOptions hybridOptions = configuration.getHybridWebView();
    final WebRequestOptions webRequestOptions = configuration.getWebRequests();

    List<TransformerFactory> factories = new ArrayList<>();
    if (userActionOptions.isEnabled()) {
      final UserActionSensors sensors = userActionOptions.getSensors();
      factories.add(new UserActionTransformerFactory(new UserActionTransformerFactory.Sensors.Builder()
              .withOnClickListener(sensors.isClick())
              .withOnItemClickListener(sensors.isItemClick())
              .withOnItemSelectedListener(sensors.isItemSelect())
              .withOnMenuItemClickListener(sensors.isMenuClick())
              .withOnPageChangeListener(sensors.isPageChange())
              .withOnRefreshListener(sensors.isRefresh())
              .withOnOptionsItemSelected(sensors.isOptionSelect())
              .build()));
    } else {
      logger.debug("Deactivate instrumentation for user action monitoring");
    }
    // With web requests disabled, none of the three HTTP factories is added, even if libraries
    // were found.
    if (!webRequestOptions.isEnabled()) {
      logger.debug("Deactivate instrumentation for web request monitoring");
    } else {
      WebRequestSensors sensors = webRequestOptions.getSensors();
      if (sensors.isHttpUrlConnection()) {
        factories.add(new HttpUrlConnectionTransformerFactory());
      } else {
        logger.debug("Deactivate instrumentation for HttpURLConnection web requests");
      }
      // Decided by the class path scan result, not by the OkHttp3 sensor setting read here.
      if (libs.okhttp3) {
        factories.add(new OkHttp3TransformerFactory());
      } else {
        logger.debug("Deactivate instrumentation for OkHttp3 web requests");
      }
      if (libs.httpClient) {
        factories.add(new HttpClientTransformerFactory());
      } else {
        logger.debug("Deactivate instrumentation for HttpClient web requests");
      }
    }

    // lifecycle instrumentation is always added
    factories.add(new LifecycleTransformerFactory());

    if (hybridOptions.isEnabled()) {
      factories.add(new HybridAppTransformerFactory());
    } else {
      logger.debug("Deactivate instrumentation for hybrid web view monitoring");
    }

    if (configuration.isLocationMonitoring()) {
      factories.add(new LocationTransformerFactory());
    } else {
      logger.debug("Deactivate instrumentation for location monitoring");
    }

    // The agent factory is always appended last.
    factories.add(getAgentFactory());

    return factories;
  }

  /**
   * Collects agent runtime settings that do not depend on which factories were selected; for
   * example, the web request flag is passed even when no HTTP factory was added.
   */
  private TransformerFactory getAgentFactory() {
    final StartOptions startOptions = configuration.getAutoStart();
    final UserActionOptions userActionOptions = configuration.getUserActions();
    final HybridOptions hybridOptions = configuration.getHybridWebView();
    final WebRequestOptions webRequestOptions = configuration.getWebRequests();
    final DebugOptions debugOptions = configuration.getDebug();
    // The arguments are positional, so their order must match the PresetConfiguration constructor;
    // the ninth is fixed at false.
    ConfigurationPresetSensorFactory.PresetConfiguration presetConfig =
        new ConfigurationPresetSensorFactory.PresetConfiguration(
            debugOptions.isCertificateValidation(),
            userActionOptions.getTimeout(),
            userActionOptions.getMaxDuration(),
            userActionOptions.isEmptyActions(),
            configuration.isLifecycleMonitoring(),
            configuration.isCrashReporting(),
            webRequestOptions.isEnabled(),
            hybridOptions.getDomains().toArray(new String[0]),
            false,
            hybridOptions.isEnabled(),
            debugOptions.isAgentLogging(),
            startOptions.isEnabled(),
            configuration.isUserOptIn());

    // Stays null when auto-start is disabled, and the factory then receives null.
    AutoStartTransformation.BuilderConfiguration builderConfig = null;
    if (startOptions.isEnabled()) {
      // A non-null beacon URL selects it as the endpoint and sets the flag to true; otherwise the
      // agent path is used. Example: beaconUrl null and agentPath set gives (applicationId,
      // agentPath, false).
      final boolean isSaas = startOptions.getBeaconUrl() != null;
      builderConfig = new AutoStartTransformation.BuilderConfiguration(
          startOptions.getApplicationId(),
          isSaas ? startOptions.getBeaconUrl() : startOptions.getAgentPath(),
          isSaas);
    }

    return new AgentConfigurationTransformerFactory(builderConfig, presetConfig);
  }

  public Instrumentor generateVariantSpecificInstrumentor(
          URLClassLoader classLoader, Consumer<byte[]> verificationConsumer)
          throws TransformException {
    // Any exception, including one thrown while selecting factories, is rethrown as a
    // TransformException with the cause kept.
    try {
      return new Instrumentor.Builder()
              .setClassLoader(classLoader)
              .setTransformerFactories(selectTransformerFactories())
              .shouldPerformAsmVerify(configuration.getDebug().isByteCodeVerification())
              .setVerificationConsumer(verificationConsumer)
              .setExclusionManager(exclusionManager)
              .build();
    } catch (Exception e) {
      throw new TransformException("Unable to instantiate instrumentor, Please open a support ticket", e);
    }
  }

}
