/*
 * Builds the sub-transformer for Apache HttpClient usage, linking the app's code to static hooks
 * in the class named by Constants.APACHE_CALLBACK_DYNATRACE. It makes one method-sensor group and
 * two instruction-sensor groups. ResponseHandler.handleResponse implementations get a hook call
 * that receives the handler and the response. Call sites of HttpClient.execute are rewritten into
 * static calls on the callback class. HttpRequestBase constructor sites hand the new object to the
 * callback's newInstance. All classes are loaded without initialization, and a missing class or
 * method makes generateTransformer throw.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.GenericMethodFilter;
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

import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;

import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;

public class HttpClientTransformerFactory implements TransformerFactory {

    private static final String RESPONSE_HANDLER = "org.apache.http.client.ResponseHandler";
    private static final String HTTP_CLIENT = "org.apache.http.client.HttpClient";
    private static final String HTTP_REQUEST_BASE = "org.apache.http.client.methods.HttpRequestBase";
    private static final String HTTP_RESPONSE = "org.apache.http.HttpResponse";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateResponseHandlerSensors(classLoader));

        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(generateHttpClientSensors(classLoader));
        instructionSensors.add(generateHttpRequestBaseSensors(classLoader));

        return new DefaultSubTransformer("HttpClientTransformer", instructionSensors, methodSensors, classLoader, warningsAsErrors);
    }

    private SensorGroup<InstructionSensor> generateHttpRequestBaseSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> request = Class.forName(HTTP_REQUEST_BASE, false, classLoader);

        Class<?> callback = Class.forName(Constants.APACHE_CALLBACK_DYNATRACE, false, classLoader);
        // The hook must declare exactly one parameter of type HttpRequestBase, or
        // getDeclaredMethod throws.
        Method instr_newInstance = callback.getDeclaredMethod("newInstance", request);

        // duplicate the new request instance and hand it to the callback
        InstructionSensor newInstanceSensor = new InsertInstructionSensor(Constants.CONSTRUCTOR_NAME, instructions -> {
            // DUP copies the object reference on top of the stack, so the inserted call consumes
            // the copy rather than the reference the following code still needs.
            instructions.add(new InsnNode(DUP));
            instructions.add(Utils.generateMethodCall(instr_newInstance));
        });

        return new SensorGroupImpl<InstructionSensor>(UniqueSensorKeys.HTTP_REQUEST_BASE_SENSOR_KEY, request, newInstanceSensor);
    }

    private SensorGroup<InstructionSensor> generateHttpClientSensors(ClassLoader classLoader) throws ClassNotFoundException {
        Class<?> client = Class.forName(HTTP_CLIENT, false, classLoader);

        // The filter ignores owner and descriptor and matches any invoked method named execute, so
        // a single rule covers every execute overload. Each such descriptor needs a matching
        // static execute on the callback class.
        InstructionSensor executeSensor = new InstructionSensorImpl((owner, methodName, desc) -> methodName.equals("execute"), (instructions, methodInsnNode) -> {
            // the static replacement takes the client as its first parameter
            StringBuilder sb = new StringBuilder(methodInsnNode.desc);
            // Index 1 is just after the opening parenthesis, so the client type becomes the first
            // parameter. For example,
            // (Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;
            // becomes
            // (Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;.
            // The receiver already on the stack then lines up as that first argument.
            sb.insert(1, "Lorg/apache/http/client/HttpClient;");

            // Bytecode owner names use slashes instead of dots. The final false marks the owner as
            // a class rather than an interface. Setting the node in place keeps the surrounding
            // instructions untouched.
            instructions.set(methodInsnNode, new MethodInsnNode(INVOKESTATIC, Constants.APACHE_CALLBACK_DYNATRACE.replace('.', '/'), "execute", sb.toString(), false));
        });

        return new SensorGroupImpl<>(UniqueSensorKeys.HTTP_CLIENT_SENSOR_KEY, client, executeSensor);
    }

    private SensorGroup<MethodSensor> generateResponseHandlerSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> response = Class.forName(HTTP_RESPONSE, false, classLoader);
        Class<?> responseHandler = Class.forName(RESPONSE_HANDLER, false, classLoader);
        // This is the single-argument handleResponse declared on the ResponseHandler interface
        // itself.
        Method handleResponse = responseHandler.getDeclaredMethod("handleResponse", response);

        Class<?> callback = Class.forName(Constants.APACHE_CALLBACK_DYNATRACE, false, classLoader);
        // The hook's parameter order, handler and then response, matches withThisAndAllParameters
        // below: first this, then the one parameter of handleResponse.
        Method instr_handleResponse = callback.getDeclaredMethod("handleResponse_ENTER", responseHandler, response);
        MethodSensor handleResponseSensor = new MethodSensorImpl(new GenericMethodFilter(handleResponse), new StartMethodTransformation(instr_handleResponse, ParameterInstructionProvider.withThisAndAllParameters(handleResponse)));

        // The group is keyed to the ResponseHandler class object, while the filter on
        // handleResponse selects the method within matched classes.
        return new SensorGroupImpl<>(UniqueSensorKeys.RESPONSE_HANDLER_SENSOR_KEY, responseHandler, handleResponseSensor);
    }
}
