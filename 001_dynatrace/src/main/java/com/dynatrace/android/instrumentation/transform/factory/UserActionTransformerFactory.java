/*
 * Turns a set of enable flags into method sensor groups, one per listener type. All of them call
 * static methods of the same callback class, named after the listener method with an _ENTER or
 * _EXIT suffix. Listener types missing from the app's class path are skipped with a debug message,
 * so one factory serves apps with or without the support or AndroidX libraries, but the callback
 * class and its methods must exist. The flags are read on every generateTransformer call, and the
 * result never has instruction sensors.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.ExitMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.HookSignatures;

import static com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider.withCustomParameter;

/**
 * Instruments the listener methods of user actions and Activity.onOptionsItemSelected: the
 * callback's "_ENTER" method runs at their start and its "_EXIT" method before their returns.
 * Only the enabled sensors get a group.
 */
public class UserActionTransformerFactory implements TransformerFactory {
    /**
     * Used only to report skipped sensors at debug level.
     */
    private static final Logger logger = LoggerFactory.getLogger("UserActionTransformerFactory");

    /**
     * The AndroidX interfaces are given as JVM type descriptors, with slashes and a '$' for the
     * nested interface, which is the form Utils.loadClass receives for every listener.
     */
    private static final String ANDROID_X_ON_PAGE_CHANGE_LISTENER = "Landroidx/viewpager/widget/ViewPager$OnPageChangeListener;";
    private static final String ANDROID_X_ON_REFRESH_LISTENER = "Landroidx/swiperefreshlayout/widget/SwipeRefreshLayout$OnRefreshListener;";

    private Sensors sensors;

    public UserActionTransformerFactory(Sensors sensors) {
        this.sensors = sensors;
    }

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> view = Utils.loadClass(HookSignatures.ANDROID_VIEW, classLoader);
        // onItemClick and onItemSelected (AdapterView, View, int, long) hand the view and the
        // position; the menu item of onMenuItemClick and onOptionsItemSelected is handed as Object
        ParameterInstructionProvider viewAndPosition = withCustomParameter(Opcodes.ALOAD, 1).andThen(withCustomParameter(Opcodes.ILOAD, 2));
        // Offsets count from the first declared parameter. For onItemClick(AdapterView, View, int,
        // long), 1 is the View and 2 the int position, and the long id comes last, so its two
        // slots shift nothing. Here 0 is the MenuItem.
        ParameterInstructionProvider menuItem = withCustomParameter(Opcodes.ALOAD, 0);

        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        // A null provider selects the default transformation, so onClick's _ENTER method takes
        // onClick's own parameter types, e.g. a View.
        if (sensors.onClickListener) {
            addSensorGroup(methodSensors, classLoader, UniqueSensorKeys.ON_CLICK_LISTENER_SENSOR_KEY, HookSignatures.ANDROID_ON_CLICK_LISTENER,
                    HookSignatures.ON_CLICK_METHOD, null);
        }
        if (sensors.onItemClickListener) {
            // The _ENTER method is looked up as (View, int), which matches viewAndPosition rather
            // than the listener method's four parameters.
            addSensorGroup(methodSensors, classLoader, UniqueSensorKeys.ON_ITEM_CLICK_LISTENER_SENSOR_KEY, HookSignatures.ANDROID_ON_ITEM_CLICK_LISTENER,
                    HookSignatures.ON_ITEM_CLICK_METHOD, viewAndPosition, view, int.class);
        }
        if (sensors.onItemSelectedListener) {
            addSensorGroup(methodSensors, classLoader, UniqueSensorKeys.ON_ITEM_SELECTED_LISTENER_SENSOR_KEY, HookSignatures.ANDROID_ON_ITEM_SELECTED_LISTENER,
                    HookSignatures.ON_ITEM_SELECTED_METHOD, viewAndPosition, view, int.class);
        }
        if (sensors.onMenuItemClickListener) {
            // The enter method is looked up with a single Object parameter, so the callback must
            // declare exactly that.
            addSensorGroup(methodSensors, classLoader, UniqueSensorKeys.ON_MENU_ITEM_CLICK_LISTENER_SENSOR_KEY, HookSignatures.ANDROID_ON_MENU_ITEM_CLICK_LISTENER,
                    HookSignatures.ON_MENU_ITEM_CLICK_METHOD, menuItem, Object.class);
        }
        if (sensors.onPageChangeListener) {
            // The support and AndroidX listeners get separate groups and keys but share the same
            // callback methods. Each is skipped on its own if its class is absent.
            addSensorGroup(methodSensors, classLoader, UniqueSensorKeys.ON_PAGE_CHANGE_LISTENER_SUPPORT_SENSOR_KEY, HookSignatures.ON_PAGE_CHANGE_LISTENER,
                    HookSignatures.ON_PAGE_SELECTED_METHOD, null);
            addSensorGroup(methodSensors, classLoader, UniqueSensorKeys.ON_PAGE_CHANGE_LISTENER_ANDROID_X_SENSOR_KEY, ANDROID_X_ON_PAGE_CHANGE_LISTENER,
                    HookSignatures.ON_PAGE_SELECTED_METHOD, null);
        }
        if (sensors.onRefreshListener) {
            // Same split as for page changes: each refresh listener variant is added only if its
            // class loads.
            addSensorGroup(methodSensors, classLoader, UniqueSensorKeys.ON_REFRESH_LISTENER_SUPPORT_SENSOR_KEY, HookSignatures.ON_REFRESH_LISTENER,
                    HookSignatures.ON_REFRESH_METHOD, null);
            addSensorGroup(methodSensors, classLoader, UniqueSensorKeys.ON_REFRESH_LISTENER_ANDROID_X_SENSOR_KEY, ANDROID_X_ON_REFRESH_LISTENER,
                    HookSignatures.ON_REFRESH_METHOD, null);
        }
        if (sensors.onOptionsItemSelected) {
            // The listener here is Activity, so the group matches Activity and every subclass,
            // such as MainActivity, whose onOptionsItemSelected then reports the selected item.
            addSensorGroup(methodSensors, classLoader, UniqueSensorKeys.ON_OPTIONS_ITEM_SELECTED_SENSOR_KEY, HookSignatures.ANDROID_ACTIVITY,
                    HookSignatures.ON_OPTIONS_ITEM_SELECTED_METHOD, menuItem, Object.class);
        }

        // With every flag off, the method list is empty and the transformer carries no sensors.
        return new DefaultSubTransformer("UserActionTransformer", new ArrayList<>(), methodSensors, classLoader, warningsAsErrors);
    }

    /**
     * Adds the group of the listener's method, unless the listener is not on the class path.
     *
     * @param parameters loads the parameters of the enter callback, or null if it takes the
     *                   method's parameters
     * @param enterParameterTypes the parameter types of the enter callback, if parameters is set
     */
    private void addSensorGroup(List<SensorGroup<MethodSensor>> methodSensors, ClassLoader classLoader, String key, String listenerDescriptor,
                                String methodName, ParameterInstructionProvider parameters, Class<?>... enterParameterTypes) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> listener;
        try {
            // Only a missing listener class is tolerated. The catch covers just this load, so a
            // missing callback class or method below still propagates.
            listener = Utils.loadClass(listenerDescriptor, classLoader);
        } catch (ClassNotFoundException e) {
            logger.debug("Skip sensor {}, {} is not on the class path", key, listenerDescriptor);
            return;
        }
        // The listener method's parameter types drive the default enter lookup.
        Method method = Utils.getDeclaredMethod(listener, methodName);

        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        // Exit callbacks take no parameters, e.g. a listener method named onRefresh maps to
        // onRefresh_EXIT().
        Method onExit = callback.getDeclaredMethod(methodName + "_EXIT");
        List<MethodTransformation> transformations;
        if (parameters == null) {
            // Without a custom provider, _ENTER must mirror the listener method's parameter types
            // exactly, e.g. (View) for onClick(View).
            transformations = MethodSensorImpl.generateDefaultMethodTransformer(callback.getDeclaredMethod(methodName + "_ENTER", method.getParameterTypes()), onExit);
        } else {
            // A custom provider needs explicit transformations. The exit call loads nothing, hence
            // the null provider, and the enter call is looked up by enterParameterTypes instead of
            // the listener's own types.
            transformations = Arrays.asList(new ExitMethodTransformation(onExit, null),
                    new StartMethodTransformation(callback.getDeclaredMethod(methodName + "_ENTER", enterParameterTypes), parameters));
        }
        // The Class constructor of SensorGroupImpl makes the group match the listener and all of
        // its implementations.
        methodSensors.add(new SensorGroupImpl<>(key, listener, new MethodSensorImpl(method, transformations)));
    }

    /**
     * The user action sensors to enable.
     */
    public static class Sensors {
        /**
         * All flags start false, so a sensor stays off unless its Builder method enables it.
         */
        private boolean onClickListener;
        private boolean onItemClickListener;
        private boolean onItemSelectedListener;
        private boolean onMenuItemClickListener;
        private boolean onPageChangeListener;
        private boolean onRefreshListener;
        private boolean onOptionsItemSelected;

        public static class Builder {
            /**
             * The builder fills a single Sensors instance and build returns that same object, so a
             * flag set after build still changes it.
             */
            private Sensors sensors = new Sensors();

            public Builder withOnClickListener(boolean enabled) {
                sensors.onClickListener = enabled;
                return this;
            }

            public Builder withOnItemClickListener(boolean enabled) {
                sensors.onItemClickListener = enabled;
                return this;
            }

            public Builder withOnItemSelectedListener(boolean enabled) {
                sensors.onItemSelectedListener = enabled;
                return this;
            }

            public Builder withOnMenuItemClickListener(boolean enabled) {
                sensors.onMenuItemClickListener = enabled;
                return this;
            }

            public Builder withOnPageChangeListener(boolean enabled) {
                sensors.onPageChangeListener = enabled;
                return this;
            }

            public Builder withOnRefreshListener(boolean enabled) {
                sensors.onRefreshListener = enabled;
                return this;
            }

            public Builder withOnOptionsItemSelected(boolean enabled) {
                sensors.onOptionsItemSelected = enabled;
                return this;
            }

            public Sensors build() {
                return sensors;
            }
        }
    }
}
