/*
 * Tests the PHP script engine as callers get it from a ScriptEngineManager: how it is found, what
 * its factory reports, the PHP code the factory writes, how return values come back as Java
 * values, how bindings become script variables, where output goes and how failures surface. JUnit
 * builds a new instance for each test, so every test gets a fresh manager and engine. System.out
 * is redirected before each test and restored after it, so output() reads only what that test's
 * scripts printed.
 */
package zero.php.scriptengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.phpj.sapi.SAPIException;
import com.ibm.phpj.xapi.types.XAPIObject;
import com.ibm.phpj.xapi.types.XAPIResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the engine, as callers take it from a ScriptEngineManager.
 */
public class PHPScriptEngineTest {
	private final ScriptEngineManager manager = new ScriptEngineManager();
	private final ScriptEngine engine = manager.getEngineByName("php");
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void captureOutput() {
		stdout = System.out;
		// The capture must be in place before any script runs, because the runtime writes to
		// whatever System.out is when it is created.
		System.setOut(new PrintStream(out));
	}

	@After
	public void restoreOutput() {
		System.setOut(stdout);
	}

	private String output() {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private Object eval(String expression) throws ScriptException {
		// Wraps an expression so the script returns it; for example, eval("6 * 7") runs "<?php
		// return 6 * 7; ?>".
		return engine.eval("<?php return " + expression + "; ?>");
	}

	@Test
	public void findsTheEngine() {
		assertTrue(engine instanceof PHPScriptEngine);
		assertTrue(manager.getEngineByExtension("php") instanceof PHPScriptEngine);
		assertNull(manager.getEngineByMimeType("application/x-php"));
	}

	@Test
	public void describesTheEngine() throws ScriptException {
		ScriptEngineFactory factory = engine.getFactory();
		assertEquals(Arrays.asList("php"), factory.getNames());
		assertEquals(Arrays.asList("php"), factory.getExtensions());
		assertTrue(factory.getMimeTypes().isEmpty());
		assertEquals(PHPScriptEngineFactory.ENGINE_NAME, factory.getParameter(ScriptEngine.NAME));
		assertEquals("php", factory.getParameter(ScriptEngine.LANGUAGE));
		// The factory's language version must match what phpversion() returns inside a running
		// script.
		assertEquals(eval("phpversion()"), factory.getParameter(ScriptEngine.LANGUAGE_VERSION));
		assertFalse(factory.getEngineVersion().isEmpty());
		assertNull(factory.getParameter("THREADING"));
		assertNull(factory.getParameter("unknown"));
	}

	@Test
	public void writesPHPThatRuns() throws ScriptException {
		ScriptEngineFactory factory = engine.getFactory();
		assertEquals("$obj->run($a, $b);", factory.getMethodCallSyntax("obj", "run", "a", "b"));
		// The single quote is escaped with a backslash so that the text stays inside a
		// single-quoted PHP literal.
		assertEquals("echo('it\\'s');", factory.getOutputStatement("it's"));
		StringBuilder builder = new StringBuilder("x");
		engine.put("obj", builder);
		engine.put("a", "y");
		engine.eval(factory.getProgram(factory.getMethodCallSyntax("obj", "append", "a"),
				factory.getOutputStatement("it's \\")));
		assertEquals("xy", builder.toString());
		// The Java literal is it's followed by a space and one backslash, and it must print
		// unchanged.
		assertEquals("it's \\", output());
	}

	@Test
	public void returnsJavaValues() throws ScriptException {
		assertEquals("é", eval("'é'"));
		// PHP integers come back as Long, so the expected value is 42L rather than an int.
		assertEquals(42L, eval("6 * 7"));
		assertEquals(1.5, eval("1.5"));
		assertEquals(true, eval("true"));
		assertNull(engine.eval("<?php $a = 1; ?>"));
		Map<?, ?> map = (Map<?, ?>) eval("array('k' => 'v', 7 => 1)");
		assertEquals("v", map.get("k").toString());
		// The integer key 7 comes back as a Long key.
		assertEquals(1L, map.get(7L));
		StringBuilder builder = new StringBuilder();
		engine.put("o", builder);
		assertSame(builder, eval("$o"));
		assertTrue(eval("new stdClass()") instanceof XAPIObject);
		Object resource = eval("fopen('php://memory', 'r')");
		// A resource must come back as a non-null value that is not an XAPIResource.
		assertFalse(resource == null || resource instanceof XAPIResource);
	}

	@Test
	public void evaluatesAReader() throws ScriptException {
		assertEquals("r", engine.eval(new StringReader("<?php return 'r'; ?>")));
	}

	@Test
	public void handsBindingsToTheScript() throws ScriptException {
		List<Object> list = new ArrayList<Object>(Arrays.asList(1, "ä"));
		manager.put("g", "global ");
		manager.put("both", "global");
		engine.put("both", "engine");
		engine.put("list", list);
		// The engine binding of "both" wins over the manager's global one, and array_push returns
		// 3 after adding to the script's copy of the list.
		assertEquals("global engine 3 ä",
				eval("$g . $both . ' ' . array_push($list, 3) . ' ' . $list[1]"));
		// The Java list still has two items, so the script worked on a copy.
		assertEquals(2, list.size());
		// An engine made straight from the factory has no manager, so only its own bindings reach
		// the script.
		ScriptEngine direct = engine.getFactory().getScriptEngine();
		direct.put("e", "no global scope");
		assertEquals("no global scope", direct.eval("<?php return $e; ?>"));
	}

	@Test
	public void printsToStandardOutput() throws ScriptException {
		// Text outside the PHP tags is printed along with the echo.
		engine.eval("a<?php echo 'é'; ?>c");
		assertEquals("aéc", output());
	}

	@Test
	public void syntaxErrorThrows() {
		ScriptException e = assertThrows(ScriptException.class, () -> engine.eval("<?php return 1 +; ?>"));
		assertTrue(e.getCause() instanceof SAPIException);
	}

	@Test
	public void unknownFunctionThrowsAfterTheOutput() {
		ScriptException e = assertThrows(ScriptException.class,
				() -> engine.eval("<?php echo 'before'; no_such_function(); ?>"));
		assertTrue(e.getCause() instanceof SAPIException);
		// Output printed before the failing call still reaches standard output.
		assertTrue(output().startsWith("before"));
	}
}
