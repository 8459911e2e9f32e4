/*
 * Builds an instruction-only sub-transformer for java.net connections, pointing call sites at
 * hooks in the class named by Constants.CALLBACK_DYNATRACE. Calls to getResponseCode,
 * getInputStream and getOutputStream are replaced by static hooks that take the connection. New
 * HttpURLConnection objects are handed to the hook newInstance. The connection returned by
 * URL.openConnection is handed to the hook openConnection. Three groups are built, for
 * HttpURLConnection, URLConnection and URL, and the method-sensor list is left empty.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.InsnNode;

import static org.objectweb.asm.Opcodes.DUP;

public class HttpUrlConnectionTransformerFactory implements TransformerFactory {

    private static final String HTTP_URL_CONNECTION = "java.net.HttpURLConnection";
    private static final String URL_CONNECTION = "java.net.URLConnection";
    private static final String URL = "java.net.URL";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();

        instructionSensors.add(generateHttpUrlConnectionSensors(classLoader));
        instructionSensors.add(generateUrlConnectionSensors(classLoader));
        instructionSensors.add(generateUrlSensors(classLoader));

        return new DefaultSubTransformer("HttpUrlConnectionTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
    }

    private SensorGroup<InstructionSensor> generateHttpUrlConnectionSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {

        // getDeclaredMethod sees only members declared in the class itself, so the stream getters
        // are looked up on URLConnection while getResponseCode comes from HttpURLConnection.
        Class<?> urlConnection = Class.forName(URL_CONNECTION, false, classLoader);
        Class<?> connection = Class.forName(HTTP_URL_CONNECTION, false, classLoader);

        Method getResponseCode = connection.getDeclaredMethod("getResponseCode");
        Method getInputStream = urlConnection.getDeclaredMethod("getInputStream");
        Method getOutputStream = urlConnection.getDeclaredMethod("getOutputStream");

        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        // These hooks take an HttpURLConnection. generateUrlConnectionSensors looks up same-named
        // hooks taking a URLConnection, so the callback class needs both overloads.
        Method instr_getResponseCode = callback.getDeclaredMethod("getResponseCode", connection);
        Method instr_getInputStream = callback.getDeclaredMethod("getInputStream", connection);
        Method instr_getOutputStream = callback.getDeclaredMethod("getOutputStream", connection);

        Method instr_newInstance = callback.getDeclaredMethod("newInstance", connection);

        // The replacement takes the connection as its only parameter. That consumes the same
        // single stack slot as the no-argument instance call it stands in for.
        InstructionSensor getResponseCodeSensor = new ReplaceInstructionSensor(getResponseCode, instr_getResponseCode);
        InstructionSensor getInputStreamSensor = new ReplaceInstructionSensor(getInputStream, instr_getInputStream);
        InstructionSensor getOutputStreamSensor = new ReplaceInstructionSensor(getOutputStream, instr_getOutputStream);

        // duplicate the new connection instance and hand it to the callback
        InstructionSensor newInstanceSensor = new InsertInstructionSensor(Constants.CONSTRUCTOR_NAME, instructions -> {
            // DUP keeps a copy of the freshly built connection, so the hook receives one reference
            // and the instrumented code keeps the other.
            instructions.add(new InsnNode(DUP));
            instructions.add(Utils.generateMethodCall(instr_newInstance));
        });

        // All four sensors share one group keyed to the HttpURLConnection class object. The other
        // two groups in this file use reference-equality predicates instead.
        return new SensorGroupImpl<>(UniqueSensorKeys.HTTP_URL_CONNECTION_SENSOR_KEY, connection, getResponseCodeSensor, getInputStreamSensor, getOutputStreamSensor, newInstanceSensor);
    }

    private SensorGroup<InstructionSensor> generateUrlConnectionSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> connection = Class.forName(URL_CONNECTION, false, classLoader);

        Method getInputStream = connection.getDeclaredMethod("getInputStream");
        Method getOutputStream = connection.getDeclaredMethod("getOutputStream");

        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        Method instr_getInputStream = callback.getDeclaredMethod("getInputStream", connection);
        Method instr_getOutputStream = callback.getDeclaredMethod("getOutputStream", connection);


        InstructionSensor getInputStreamSensor = new ReplaceInstructionSensor(getInputStream, instr_getInputStream);
        InstructionSensor getOutputStreamSensor = new ReplaceInstructionSensor(getOutputStream, instr_getOutputStream);

        // The predicate accepts only the URLConnection Class object itself, not HttpURLConnection
        // or any other subclass.
        return new SensorGroupImpl<InstructionSensor>(UniqueSensorKeys.URL_CONNECTION_SENSOR_KEY, otherClazz -> connection == otherClazz, getInputStreamSensor, getOutputStreamSensor);
    }

    private SensorGroup<InstructionSensor> generateUrlSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {

        Class<?> url = Class.forName(URL, false, classLoader);
        Method openConnection = url.getDeclaredMethod("openConnection");

        Class<?> connection = Class.forName(URL_CONNECTION, false, classLoader);
        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        // The hook's parameter is URLConnection because that is the declared return type of
        // URL.openConnection(), so the duplicated result fits it directly.
        Method instr_openConnection = callback.getDeclaredMethod("openConnection", connection);

        // This sensor keys on the openConnection method rather than on a constructor. The DUP
        // copies the returned connection, so the hook sees it and the caller still gets it.
        InstructionSensor openConnectionSensor = new InsertInstructionSensor(openConnection, it -> {
            it.add(new InsnNode(DUP));
            it.add(Utils.generateMethodCall(instr_openConnection));
        });

        return new SensorGroupImpl<InstructionSensor>(UniqueSensorKeys.URL_SENSOR_KEY, otherClazz -> url == otherClazz, openConnectionSensor);
    }

}
