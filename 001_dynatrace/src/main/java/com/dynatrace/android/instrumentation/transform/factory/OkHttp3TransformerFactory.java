/*
 * Builds one transformer with three sensor groups from the app's OkHttp classes and the callback
 * class. The instruction group covers calls made on Call, and the method groups cover Callback
 * implementations and the OkHttpClient constructor. Each helper resolves its own classes and
 * members, so a missing one makes generateTransformer throw instead of skipping a group.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import unnamed.HookSignatures;

/**
 * Instruments OkHttp3: calls of Call.execute and Call.enqueue go through the callback, Callback
 * implementations report their results, and every new OkHttpClient gets the callback's
 * interceptor.
 */
public class OkHttp3TransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // The callback class is loaded once without initialisation and shared by all three
        // helpers.
        Class<?> okCallback = Class.forName(Constants.OKCALLBACK_DYNATRACE, false, classLoader);

        // Call sites go into the instruction list, while the Callback and client groups go into
        // the method list.
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(generateCallSensors(classLoader, okCallback));

        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateCallbackSensors(classLoader, okCallback));
        methodSensors.add(generateClientSensors(classLoader, okCallback));

        return new DefaultSubTransformer("OkHttp3Transformer", instructionSensors, methodSensors, classLoader, warningsAsErrors);
    }

    private SensorGroup<InstructionSensor> generateCallSensors(ClassLoader classLoader, Class<?> okCallback) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> call = Utils.loadClass(HookSignatures.OKHTTP_CALL, classLoader);
        Class<?> callback = Utils.loadClass(HookSignatures.OKHTTP_CALLBACK, classLoader);

        // the static replacements take the call as their first parameter
        InstructionSensor executeSensor = new ReplaceInstructionSensor(call.getDeclaredMethod(HookSignatures.EXECUTE_METHOD),
                okCallback.getDeclaredMethod(HookSignatures.EXECUTE_METHOD, call));
        // enqueue is matched by its (Callback) signature, and its replacement adds the Call in
        // front of that parameter.
        InstructionSensor enqueueSensor = new ReplaceInstructionSensor(call.getDeclaredMethod(HookSignatures.ENQUEUE_METHOD, callback),
                okCallback.getDeclaredMethod(HookSignatures.ENQUEUE_METHOD, call, callback));

        // The Class constructor makes the group match Call and every implementation of it.
        return new SensorGroupImpl<>(UniqueSensorKeys.CALL_SENSOR_KEY, call, executeSensor, enqueueSensor);
    }

    private SensorGroup<MethodSensor> generateCallbackSensors(ClassLoader classLoader, Class<?> okCallback) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> callback = Utils.loadClass(HookSignatures.OKHTTP_CALLBACK, classLoader);
        List<MethodSensor> sensors = new ArrayList<>();
        // Both callback methods follow one naming rule: onResponse maps to onResponse_ENTER with
        // the same parameter types and to a parameterless onResponse_EXIT, and likewise for
        // onFailure.
        for (String name : new String[]{HookSignatures.ON_RESPONSE_METHOD, HookSignatures.ON_FAILURE_METHOD}) {
            Method method = Utils.getDeclaredMethod(callback, name);
            // Each sensor instruments one callback method of every matched class, using the enter
            // and exit methods resolved here.
            sensors.add(new MethodSensorImpl(method, MethodSensorImpl.generateDefaultMethodTransformer(
                    okCallback.getDeclaredMethod(name + "_ENTER", method.getParameterTypes()), okCallback.getDeclaredMethod(name + "_EXIT"))));
        }
        // callback::isAssignableFrom matches Callback and all its implementations, such as the
        // anonymous Callback in NetworkClient.loadWithOkHttp.
        return new SensorGroupImpl<>(UniqueSensorKeys.CALLBACK_SENSOR_KEY, callback::isAssignableFrom, sensors);
    }

    /**
     * Only the client constructor that takes a Builder is instrumented.
     */
    private SensorGroup<MethodSensor> generateClientSensors(ClassLoader classLoader, Class<?> okCallback) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> client = Utils.loadClass(HookSignatures.OKHTTP_CLIENT, classLoader);
        // The nested builder class is loaded by its binary name, e.g. okhttp3.OkHttpClient$Builder
        // when the client is okhttp3.OkHttpClient.
        Class<?> builder = Class.forName(client.getName() + "$Builder", false, classLoader);
        // NEW_INSTANCE_METHOD must take exactly that builder type, because it receives all
        // parameters of the (Builder) constructor.
        Method instr_newInstance = okCallback.getDeclaredMethod(HookSignatures.NEW_INSTANCE_METHOD, builder);

        // hands the builder to the callback before the new client copies its interceptors
        MethodSensor constructorSensor = new MethodSensorImpl(client.getDeclaredConstructor(builder),
                new StartMethodTransformation(instr_newInstance, ParameterInstructionProvider.withAllParameters(instr_newInstance)));

        // Matches OkHttpClient itself only.
        return new SensorGroupImpl<MethodSensor>(UniqueSensorKeys.OK_HTTP_CLIENT_SENSOR_KEY, otherClazz -> client == otherClazz, constructorSensor);
    }
}
