package zero.php.scriptengine;

import com.ibm.phpj.sapi.RuntimeManager;
import com.ibm.phpj.sapi.SAPICommand;
import com.ibm.phpj.sapi.SAPIException;
import com.ibm.phpj.sapi.ScriptResults;
import com.ibm.phpj.xapi.OutputService;
import com.ibm.phpj.xapi.ScriptVariables;
import com.ibm.phpj.xapi.VariableScope;
import com.ibm.phpj.xapi.VariableService;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIObject;
import com.ibm.phpj.xapi.types.XAPIResource;
import com.ibm.phpj.xapi.types.XAPIString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import zero.php.p8.sapi.PHPInterpreter;

/**
 * An implementation of a {@link javax.script.ScriptEngine} that executes PHP
 * code.
 */
public class PHPScriptEngine extends AbstractScriptEngine {
	/**
	 * The logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(PHPScriptEngine.class
			.getCanonicalName());

	/**
	 * The factory that created this engine
	 */
	private final PHPScriptEngineFactory factory;

	/**
	 * The interpreter for this engine.
	 */
	private final PHPInterpreter interpreter;

	/**
	 * Creates a new PHP Script Engine from the specified factory
	 * 
	 * @param factory
	 */
	public PHPScriptEngine(PHPScriptEngineFactory factory) {
		assert factory != null;

		this.factory = factory;
		interpreter = new PHPInterpreter();
	}

	/**
	 * @see javax.script.ScriptEngine#getFactory()
	 */
	public ScriptEngineFactory getFactory() {
		return factory;
	}

	/**
	 * @see javax.script.ScriptEngine#createBindings()
	 */
	public Bindings createBindings() {
		return new SimpleBindings();
	}

	/**
	 * @see AbstractScriptEngine#eval(java.lang.String,
	 *      javax.script.ScriptContext)
	 */
	@Override
	public Object eval(final String script, final ScriptContext context)
			throws ScriptException {
		assert script != null;

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Evaluating script: " + script);
		}

		// The anonymous callback can only capture final locals, so the result comes back through
		// this mutable holder. It stays null if the command never reaches evaluation.
		final ScriptResultsHolder holder = new ScriptResultsHolder();
		SAPICommand command = new SAPICommand() {
			public void doExecuteCommand(RuntimeManager runtime, Object userData)
					throws SAPIException {
				assert runtime != null;

				// This is fetched outside the try so the finally block can flush it even when
				// merging the bindings or evaluating the script throws.
				OutputService output = runtime.getRuntimeServices()
						.getOutputService();
				try {
					VariableService variables = runtime.getRuntimeServices()
							.getVariableService();
					// Global-scope bindings, where the context has any, are merged into PHP global
					// variables and engine-scope bindings into PHP local variables.
					Bindings globals = context.getBindings(ScriptContext.GLOBAL_SCOPE);
					if (globals != null) {
						mergeVariables(globals,
								variables.getVariables(VariableScope.Global));
					}
					mergeVariables(context.getBindings(ScriptContext.ENGINE_SCOPE),
							variables.getVariables(VariableScope.Local));

					holder.result = runtime.evaluateScriptResults(script);
				} finally {
					// Flushing here pushes buffered script output out whether the evaluation
					// succeeded or failed.
					output.flush();
				}
			}
		};

		try {
			interpreter.invoke(command);
		} catch (SAPIException e) {
			// ScriptEngine.eval may only throw ScriptException, so interpreter failures are
			// wrapped with the cause kept.
			throw new ScriptException(e);
		}
		Object result = null;
		if (holder.result != null) {
			// Strings become java.lang.String, and arrays come back as their map rather than a
			// copy. If no results object was stored, eval returns null.
			result = unwrapNativeValue(holder.result.getReturnValue(), true,
					false);
		}
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Result: " + result);
		}
		return result;
	}

	/**
	 * Merges the variables from bindings into variables.
	 * 
	 * @param bindings
	 * @param variables
	 */
	private void mergeVariables(Bindings bindings, ScriptVariables variables) {
		assert bindings != null;
		assert variables != null;

		// Every binding is set under its own key. Nothing is copied back from PHP variables into
		// the bindings after evaluation.
		for (Map.Entry<String, Object> entry : bindings.entrySet()) {
			variables.set(entry.getKey(), entry.getValue(), 0);
		}
	}

	/**
	 * XAPI returns special wrappers around native types. This method is used to
	 * convert them back into entities that java understands.
	 * 
	 * <p>
	 * If the value cannot be converted into a native type then the value passed
	 * in is returned.
	 * 
	 * @param value
	 * @param convertStrings
	 *            if <code>true</code> then XAPIStrings are converted to
	 *            java.lang.Strings, if false converted to binary strings.
	 * @param copyValueOut
	 *            if <code>true</code> then arrays are copied out, otherwise
	 *            their map is returned.
	 * @return Object
	 */
	private Object unwrapNativeValue(Object value, boolean convertStrings,
			boolean copyValueOut) {
		// The checks run in this order. An XAPIObject without a native object, and any unlisted
		// type, is returned exactly as passed in.
		if (value instanceof XAPIArray) {
			XAPIArray arrayInstance = (XAPIArray) value;
			if (copyValueOut) {
				return arrayInstance.copyOut(convertStrings);
			} else {
				return arrayInstance.getMap();
			}
		} else if (value instanceof XAPIResource) {
			XAPIResource resource = (XAPIResource) value;
			return resource.getResource();
		} else if (value instanceof XAPIObject) {
			XAPIObject object = (XAPIObject) value;
			if (object.getNativeObject() != null) {
				return object.getNativeObject();
			}
		} else if (value instanceof XAPIString) {
			XAPIString string = (XAPIString) value;

			if (convertStrings) {
				return string.getString();
			} else {
				return string.getBinaryString();
			}
		}

		return value;
	}

	/**
	 * @see javax.script.ScriptEngine#eval(java.io.Reader,
	 *      javax.script.ScriptContext)
	 */
	public Object eval(Reader reader, ScriptContext context)
			throws ScriptException {
		assert reader != null;

		// Read into a string
		BufferedReader input = new BufferedReader(reader);
		StringWriter output = new StringWriter();
		try {
			copy(input, output);
		} catch (IOException e) {
			throw new ScriptException(e);
		}
		return eval(output.toString(), context);
	}

	/**
	 * Copies data from input read to output, raises an IOException on error.
	 * 
	 * @param input
	 * @param output
	 * @throws IOException
	 */
	private void copy(Reader input, Writer output) throws IOException {
		assert input != null;
		assert output != null;

		char[] buff = new char[2048];
		int n = 0;

		// read returns -1 only at end of stream, so every chunk of n characters read is written
		// out.
		while ((n = input.read(buff)) != -1) {
			output.write(buff, 0, n);
		}

		output.flush();
	}

	/**
	 * A simple holder used to pass information back and forth into callbacks.
	 */
	private static class ScriptResultsHolder {
		public ScriptResults result;
	}
}
