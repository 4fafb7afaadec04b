/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.phpj.sapi;

import com.caucho.quercus.QuercusContext;
import com.caucho.quercus.QuercusExitException;
import com.caucho.quercus.env.ArrayValue;
import com.caucho.quercus.env.ArrayValueImpl;
import com.caucho.quercus.env.Env;
import com.caucho.quercus.env.JavaValue;
import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.env.Value;
import com.caucho.quercus.page.InterpretedPage;
import com.caucho.quercus.parser.QuercusParser;
import com.caucho.quercus.program.QuercusProgram;
import com.caucho.vfs.ReadStream;
import com.caucho.vfs.VfsStream;
import com.caucho.vfs.WriteStream;
import com.ibm.phpj.xapi.OutputService;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.VariableService;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIObject;
import com.ibm.phpj.xapi.types.XAPIResource;
import com.ibm.phpj.xapi.types.XAPIString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A PHP runtime that runs one script at a time with Quercus. PHP strings are
 * the UTF-8 bytes of Java strings.
 */
public class RuntimeManager implements RuntimeServices, AutoCloseable {
	/**
	 * The Quercus engine that all runtimes share.
	 */
	private static final QuercusContext QUERCUS = new QuercusContext();
	static {
		QUERCUS.init();
		QUERCUS.start();
	}

	/**
	 * The variables that scripts start with. At a script's top level the
	 * global and local variables are the same ones.
	 */
	private final Map<String, Object> variables = new LinkedHashMap<String, Object>();

	/**
	 * The output, over the System.out of the moment.
	 */
	private final WriteStream out = new WriteStream(new VfsStream(null,
			System.out));

	/**
	 * The environment of the script that runs, or null before it runs.
	 */
	private Env env;

	public RuntimeServices getRuntimeServices() {
		return this;
	}

	public OutputService getOutputService() {
		return this::flush;
	}

	public VariableService getVariableService() {
		return scope -> (name, value, flags) -> variables.put(name, value);
	}

	/**
	 * Runs the script as a PHP file, with the variables set before it.
	 * 
	 * @param script
	 * @return the value of its top-level return, or null
	 * @throws SAPIException
	 *             on a parse error or a fatal error
	 */
	public ScriptResults evaluateScriptResults(String script)
			throws SAPIException {
		Value value = null;
		try {
			QuercusProgram program = QuercusParser.parse(QUERCUS, null,
					new ReadStream(new VfsStream(new ByteArrayInputStream(script
							.getBytes(StandardCharsets.UTF_8)), null)));
			env = QUERCUS.createEnv(new InterpretedPage(program), out, null,
					null);
			env.start();
			for (Map.Entry<String, Object> entry : variables.entrySet()) {
				env.setGlobalValue(entry.getKey(), toValue(entry.getValue()));
			}
			value = program.execute(env);
		} catch (QuercusExitException e) {
			// exit ends the script without a value
		} catch (IOException | RuntimeException e) {
			throw new SAPIException(e);
		}
		Object result = value == null ? null : toXAPI(value);
		return () -> result;
	}

	/**
	 * Writes out what the script has printed.
	 * 
	 * @throws SAPIException
	 */
	private void flush() throws SAPIException {
		try {
			out.flush();
		} catch (IOException e) {
			throw new SAPIException(e);
		}
	}

	/**
	 * Ends the script's environment and writes out the rest of its output.
	 */
	public void close() throws SAPIException {
		if (env != null) {
			env.close();
		}
		flush();
	}

	/**
	 * @param value
	 *            a Java value
	 * @return the PHP value: strings, numbers, booleans, collections, maps and
	 *         arrays as PHP values, other objects as Java objects
	 */
	private Value toValue(Object value) {
		if (value instanceof Collection) {
			value = ((Collection<?>) value).toArray();
		}
		if (value instanceof String) {
			byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			return env.createString(bytes, 0, bytes.length);
		}
		ArrayValue array = new ArrayValueImpl();
		if (value instanceof Object[]) {
			for (Object item : (Object[]) value) {
				array.put(toValue(item));
			}
		} else if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				array.put(toValue(entry.getKey()), toValue(entry.getValue()));
			}
		} else {
			return env.wrapJava(value);
		}
		return array;
	}

	/**
	 * @param value
	 *            a PHP value
	 * @return its XAPI wrapper, or the Java value of an int, float, bool or
	 *         null
	 */
	private static Object toXAPI(Value value) {
		if (value.isResource()) {
			return new XAPIResource(value.toJavaObject());
		} else if (value instanceof ArrayValue) {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (Map.Entry<Value, Value> entry : ((ArrayValue) value)
					.entrySet()) {
				Object key = toXAPI(entry.getKey());
				map.put(key instanceof XAPIString ? key.toString() : key,
						toXAPI(entry.getValue().toValue()));
			}
			return new XAPIArray(map);
		} else if (value.isObject()) {
			return new XAPIObject(value instanceof JavaValue ? value
					.toJavaObject() : null);
		} else if (value instanceof StringValue) {
			return new XAPIString(((StringValue) value).toBytes());
		}
		return value.toJavaObject();
	}
}
