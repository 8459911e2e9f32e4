/*
 * Builds a sub-transformer that attaches a call to the callback's restoreCookies to each of the
 * four CookieManager cookie-removal methods. Only instruction sensors are produced, all in one
 * group keyed to CookieManager. The four sensors share a single instruction factory.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HybridAppTransformerFactory implements TransformerFactory {

    private static final String COOKIE_MANAGER = "android.webkit.CookieManager";
    private static final String VALUE_CALLBACK = "android.webkit.ValueCallback";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();

        instructionSensors.add(generateCookieManagerSensors(classLoader));

        return new DefaultSubTransformer("HybridAppTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
    }

    private SensorGroup<InstructionSensor> generateCookieManagerSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        // ValueCallback is resolved first because two of the removal methods take it as their
        // parameter type.
        Class<?> valueCallback = Class.forName(VALUE_CALLBACK, false, classLoader);

        Class<?> cookieManager = Class.forName(COOKIE_MANAGER, false, classLoader);
        Method removeAllCookie = cookieManager.getDeclaredMethod("removeAllCookie");
        // If the loaded CookieManager lacks any of these four exact signatures,
        // NoSuchMethodException propagates and no transformer is built.
        Method removeAllCookies = cookieManager.getDeclaredMethod("removeAllCookies", valueCallback);
        Method removeSessionCookie = cookieManager.getDeclaredMethod("removeSessionCookie");
        Method removeSessionCookies = cookieManager.getDeclaredMethod("removeSessionCookies", valueCallback);

        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        // restoreCookies takes no arguments, so the inserted call needs nothing from the stack.
        // That is why no DUP is emitted here, unlike the constructor sensors elsewhere.
        Method restoreCookies = callback.getDeclaredMethod("restoreCookies");

        // restore the agent's cookies after the app removed cookies
        TransformerUtils.InstructionFactory instructionFactory = instructions -> instructions.add(Utils.generateMethodCall(restoreCookies));

        // Both the single-argument and the no-argument variants of each removal method are
        // registered, so either form triggers the same inserted call.
        return new SensorGroupImpl<InstructionSensor>(UniqueSensorKeys.COOKIE_MANAGER_SENSOR_KEY, cookieManager,
                new InsertInstructionSensor(removeAllCookie, instructionFactory),
                new InsertInstructionSensor(removeAllCookies, instructionFactory),
                new InsertInstructionSensor(removeSessionCookie, instructionFactory),
                new InsertInstructionSensor(removeSessionCookies, instructionFactory)
        );
    }

}
