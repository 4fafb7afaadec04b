/*
 * Describes the PHP engine to javax.script lookup and builds new PHPScriptEngine instances on
 * request. Static unmodifiable lists hold the name and extension "php" and no MIME types, while
 * both version strings are read from Version on each call. getParameter maps the standard
 * ScriptEngine keys onto the getters, and the three syntax helpers build PHP source text a caller
 * can hand to an engine's eval.
 */
package zero.php.scriptengine;

import com.ibm.p8.engine.core.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

/**
 * This class is used to provide information about the PHP Script Engine,
 * currently this uses the PHP P8 interpreter to back the engine.
 */
public class PHPScriptEngineFactory implements ScriptEngineFactory {
	/**
	 * The logger.
	 */
	private static final Logger LOGGER = Logger
			.getLogger(PHPScriptEngineFactory.class.getCanonicalName());

	/**
	 * the name of this engine
	 */
	public static final String ENGINE_NAME = "IBM P8";

	/**
	 * The programming language name
	 */
	public static final String LANGUAGE_NAME = "php";

	/**
	 * The names
	 */
	private static final List<String> NAMES;
	static {
		// Wrapping the list as unmodifiable lets getNames hand out the one shared static list
		// without callers being able to change it.
		List<String> names = new ArrayList<String>(1);
		names.add(LANGUAGE_NAME);
		NAMES = Collections.unmodifiableList(names);
	}

	/**
	 * The valid extensions.
	 */
	private static final List<String> EXTENSIONS;
	static {
		List<String> exts = new ArrayList<String>(1);
		exts.add("php");
		EXTENSIONS = Collections.unmodifiableList(exts);
	}

	/**
	 * The mime types
	 */
	private static final List<String> MIME_TYPES;
	static {
		// No MIME types are advertised, so getMimeTypes returns an empty, unmodifiable list.
		List<String> mimeTypes = new ArrayList<String>(0);
		MIME_TYPES = Collections.unmodifiableList(mimeTypes);
	}

	/**
	 * The threading key
	 */
	private static final String THREADING = "THREADING";

	/**
	 * @see javax.script.ScriptEngineFactory#getNames()
	 */
	public List<String> getNames() {
		return NAMES;
	}

	/**
	 * @see javax.script.ScriptEngineFactory#getExtensions()
	 */
	public List<String> getExtensions() {
		return EXTENSIONS;
	}

	/**
	 * @see javax.script.ScriptEngineFactory#getMimeTypes()
	 */
	public List<String> getMimeTypes() {
		return MIME_TYPES;
	}

	/**
	 * @see javax.script.ScriptEngineFactory#getEngineName()
	 */
	public String getEngineName() {
		return ENGINE_NAME;
	}

	/**
	 * @see javax.script.ScriptEngineFactory#getEngineVersion()
	 */
	public String getEngineVersion() {
		return Version.getVersionNumber();
	}

	/**
	 * @see javax.script.ScriptEngineFactory#getLanguageName()
	 */
	public String getLanguageName() {
		return LANGUAGE_NAME;
	}

	/**
	 * @see javax.script.ScriptEngineFactory#getLanguageVersion()
	 */
	public String getLanguageVersion() {
		return Version.getPHPVersion();
	}

	/**
	 * @see javax.script.ScriptEngineFactory#getParameter(java.lang.String)
	 */
	public Object getParameter(String key) {
		// A null THREADING value tells javax.script callers the engine makes no thread-safety
		// promise.
		if (THREADING.equals(key)) {
			return null;
		} else if (ScriptEngine.ENGINE.equals(key)) {
			return getEngineName();
		} else if (ScriptEngine.ENGINE_VERSION.equals(key)) {
			return getEngineVersion();
		} else if (ScriptEngine.NAME.equals(key)) {
			// NAME and ENGINE both give the engine name; any key not matched here falls through to
			// null.
			return getEngineName();
		} else if (ScriptEngine.LANGUAGE.equals(key)) {
			return getLanguageName();
		} else if (ScriptEngine.LANGUAGE_VERSION.equals(key)) {
			return getLanguageVersion();
		}

		return null;
	}

	/**
	 * @see javax.script.ScriptEngineFactory#getMethodCallSyntax(java.lang.String,
	 *      java.lang.String, java.lang.String[])
	 */
	public String getMethodCallSyntax(String obj, String method,
			String... args) {
		assert args != null;

		StringBuilder buff = new StringBuilder();
		// Each argument is taken as a variable name and gets a "$" prefix, so obj "a", method "m"
		// and args {"x", "y"} give "$a->m($x, $y);".
		buff.append("$").append(obj).append("->").append(method).append("(");
		for (int i = 0; i < args.length; i++) {
			if (i != 0) {
				buff.append(", ");
			}
			buff.append("$").append(args[i]);
		}
		buff.append(");");

		return buff.toString();
	}

	/**
	 * @see javax.script.ScriptEngineFactory#getOutputStatement(java.lang.String)
	 */
	public String getOutputStatement(String text) {
		assert text != null;
		StringBuilder buff = new StringBuilder();
		buff.append("echo('");
		// Escape for a PHP single-quoted string literal
		buff.append(text == null ? null : text.replace("\\", "\\\\").replace(
				"'", "\\'"));
		buff.append("');");

		return buff.toString();
	}

	/**
	 * @see javax.script.ScriptEngineFactory#getProgram(java.lang.String[])
	 */
	public String getProgram(String... statements) {
		assert statements != null;

		StringBuilder buff = new StringBuilder();

		buff.append("<?php\n");
		for (String statement : statements) {
			// A ";" is appended even if the statement already ends with one, so {"echo 1"} gives
			// "<?php\necho 1;\n?>\n" and an empty array gives just the two tags.
			buff.append(statement).append(";\n");
		}

		buff.append("?>\n");
		return buff.toString();
	}

	/**
	 * @see javax.script.ScriptEngineFactory#getScriptEngine()
	 */
	public ScriptEngine getScriptEngine() {
		// Nothing is cached: each call builds a new engine, and with it a new interpreter, owned
		// by this factory.
		ScriptEngine engine = new PHPScriptEngine(this);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Created engine: " + engine);
		}
		return engine;
	}
}
