/*
 * Drives a running Zeta end to end. Setup writes a session file that names the hello example,
 * starts Zeta.main on a daemon thread and waits for its console Shell to appear. Each test runs
 * its checks on the UI thread through ui, reaches private widgets through field, tray, log and
 * enter, and fires SWT events by hand instead of real input. All tests share one Display, console
 * and session, so tests that toggle visibility toggle back before they end. Only the exit test
 * starts separate JVMs, because Exit ends the process it runs in.
 */
package branoren.zeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts Zeta as main does, in target/test-classes (the build copies config/import.bsh and the
 * icon there), with a session that lists the example module, and works it through its own widgets.
 */
public class ZetaTest {
	/**
	 * Read from the basedir system property; if it is unset, the path starts with "null/".
	 */
	private static final String	EXAMPLES = System.getProperty("basedir") + "/examples/";
	private static ZetaSessionManager	session;
	private static Display		display;
	private static Shell		console;

	@BeforeClass
	public static void start() throws Exception {
		// The trailing tab ends the one entry, matching the saved "modules" value that the exit
		// test expects as the module path followed by a tab.
		writeSession(EXAMPLES + "hello.bsh\t");
		Thread main = new Thread(() -> Zeta.main(new String[0]));
		// As a daemon, the thread running Zeta's event loop does not keep the test JVM alive after
		// the last test.
		main.setDaemon(true);
		main.start();
		// Polls every 50 ms, with no time limit, until Zeta's static shell field is set, which
		// shows that main has built its console.
		while ((console = (Shell)field("shell")) == null) {
			Thread.sleep(50);
		}
		// Found through the thread that created it, so that ui can syncExec onto Zeta's event
		// loop.
		display = Display.findDisplay(main);
		session = ZetaSessionManager.instance();
	}

	@Test
	public void startRestoresSessionBehindHiddenConsoleAndTrayMenu() throws Throwable {
		ui(() -> {
			assertFalse(console.isVisible());
			assertTrue(open("Hello").isVisible());
			assertTrue(session.modules.contains(EXAMPLES + "hello.bsh"));
			assertEquals("Zeta!", tray().getToolTipText());
			Menu menu = (Menu)field("trayMenu");
			assertEquals("Console Load Exit", menu.getItem(0).getText() + " " + menu.getItem(1).getText() + " " + menu.getItem(2).getText());
		});
	}

	@Test
	public void consoleMenuTogglesAndClosingOnlyHides() throws Throwable {
		ui(() -> {
			((Menu)field("trayMenu")).getItem(0).notifyListeners(SWT.Selection, new Event());
			assertTrue(console.isVisible());
			((Menu)field("trayMenu")).getItem(0).notifyListeners(SWT.Selection, new Event());
			assertFalse(console.isVisible());
			// Showing the console again first means close acts on a visible shell; the assert then
			// checks that close leaves it undisposed and hidden.
			Zeta.consoleShowHide();
			console.close();
			assertFalse(console.isDisposed() || console.isVisible());
		});
	}

	@Test
	public void promptEchoesAndEvaluatesWithImportsAndIgnoresBlank() throws Throwable {
		ui(() -> {
			// Point resolves without a package only through the imports Zeta loads; 1 + 2 gives 3,
			// logged after the echoed line.
			enter("new Point(1, 2).x + 2");
			assertTrue(log().endsWith(">>>new Point(1, 2).x + 2" + Text.DELIMITER + "3" + Text.DELIMITER));
			enter("nosuch.call()");
			String error = log().substring(log().indexOf(">>>nosuch.call()"));
			// Both the message and a stack frame from the bsh package must appear after the echoed
			// command.
			assertTrue(error.contains("undefined variable or class name: nosuch") && error.contains("\tat bsh."));
			String before = log();
			// A blank entry must add nothing to the log, neither an echo nor a result.
			enter("");
			assertEquals(before, log());
		});
	}

	@Test
	public void bshLoadOpensShellAsModuleAndOnlyPrintsOtherResults() throws Throwable {
		String number = script(".bsh", "1 + 2;"), shell = script(".bsh", "s = new Shell(); s.setText(\"Gr\u00fc\u00dfe\"); s;");
		ui(() -> {
			// Counting shells shows that a script whose result is not a Shell opens no window.
			int shells = display.getShells().length;
			ZetaInterpreter.instance().interpret(number);
			assertTrue(log().endsWith(Text.DELIMITER + "3" + Text.DELIMITER));
			assertEquals(shells, display.getShells().length);
			assertFalse(session.modules.contains(number));
			ZetaInterpreter.instance().interpret(shell);
			assertTrue(open("Gr\u00fc\u00dfe").isVisible() && session.modules.contains(shell));
		});
	}

	@Test
	public void closingModuleRemovesItFromSession() throws Throwable {
		ui(() -> {
			Shell shell = new Shell();
			Zeta.openWidget(new ZetaModule("closing.bsh", shell));
			assertTrue(session.modules.contains("closing.bsh"));
			shell.close();
			assertFalse(session.modules.contains("closing.bsh"));
		});
	}

	@Test
	public void xmlLoadOpensDecodedShellWhoseScriptRuns() throws Throwable {
		// The root tag becomes the class name Nosuch, which is found under neither widgets nor
		// layout, so the error must reach the log and leave the session unchanged.
		String unknown = script(".xml", "<nosuch/>");
		ui(() -> {
			ZetaInterpreter.instance().interpret(EXAMPLES + "hello.xml");
			assertTrue(session.modules.contains(EXAMPLES + "hello.xml"));
			// The second child of the decoded shell is selected, and its embedded script writes
			// the greeting to the log.
			open("Hello XML").getChildren()[1].notifyListeners(SWT.Selection, new Event());
			assertTrue(log().endsWith("Hello from hello.xml" + Text.DELIMITER));
			ZetaInterpreter.instance().interpret(unknown);
			assertTrue(log().contains("ClassNotFoundException: org.eclipse.swt.layout.Nosuch"));
			assertFalse(session.modules.contains(unknown));
		});
	}

	@Test
	public void trayClickTogglesModulesButNotConsole() throws Throwable {
		ui(() -> {
			tray().notifyListeners(SWT.Selection, new Event());
			assertFalse(open("Hello").isVisible());
			assertFalse(console.isVisible());
			tray().notifyListeners(SWT.Selection, new Event());
			assertTrue(open("Hello").isVisible());
			assertFalse(console.isVisible());
		});
	}

	/**
	 * Another JVM, since Exit ends it: its module sets a value and presses Exit, twice, so the
	 * second start restores what the first saved.
	 */
	@Test
	public void exitSavesSessionThatNextStartRestores() throws Exception {
		// The script stores a value, then queues a selection of item 2 (Exit) so that it runs once
		// the event loop resumes. setAccessibility(true) lets BeanShell read the private trayMenu
		// field. Ending with a new Shell makes the file a module, so it is saved.
		String module = script(".bsh", "ZetaSessionManager.instance().set(\"greeting\", \"hi\");"
				+ "setAccessibility(true); exit = Zeta.trayMenu.getItem(2);"
				+ "Display.getCurrent().asyncExec(new Runnable() { public void run() { exit.notifyListeners(SWT.Selection, new Event()); } });"
				+ "new Shell();");
		writeSession(module);
		// The first run starts from the written session and the second from what the first saved
		// on Exit, so both must find the same module and value.
		for (int run = 0; run < 2; run++) {
			Process zeta = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "branoren.zeta.Zeta").inheritIO().start();
			boolean exited = zeta.waitFor(60, TimeUnit.SECONDS);
			// Ends a process still running after 60 seconds, which exited then reports as a
			// failure.
			zeta.destroyForcibly();
			assertTrue(exited);
			assertEquals(0, zeta.exitValue());
			Properties saved = new Properties();
			saved.load(new FileInputStream(Zeta.SESSION_PATH));
			assertEquals(module + "\t", saved.getProperty("modules"));
			assertEquals("hi", saved.getProperty("greeting"));
		}
	}

	interface UiStep {
		void run() throws Exception;
	}

	/** Runs on the UI thread; a failure is thrown here, so that the event loop goes on. */
	private static void ui(UiStep step) throws Throwable {
		// A one-element array lets the lambda hand its failure back out, since a captured local
		// must be effectively final.
		Throwable[] failure = new Throwable[1];
		display.syncExec(() -> {
			try {
				step.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	private static void writeSession(String modules) throws Exception {
		Properties p = new Properties();
		p.setProperty("modules", modules);
		p.store(new FileOutputStream(Zeta.SESSION_PATH), null);
	}

	private static String script(String suffix, String text) throws Exception {
		File f = File.createTempFile("zeta", suffix);
		f.deleteOnExit();
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	private static Object field(String name) throws Exception {
		Field f = Zeta.class.getDeclaredField(name);
		// Needed to read Zeta's private static fields; get takes null because they are static.
		f.setAccessible(true);
		return f.get(null);
	}

	private static Shell open(String title) {
		for (Shell s : display.getShells()) {
			if (title.equals(s.getText())) {
				return s;
			}
		}
		throw new AssertionError("no shell " + title);
	}

	private static TrayItem tray() {
		// Takes Zeta's tray item to be the first one in the system tray.
		return display.getSystemTray().getItem(0);
	}

	private static String log() {
		// Relies on the console's child order: prompt at 0, log at 1.
		return ((Text)console.getChildren()[1]).getText();
	}

	private static void enter(String line) {
		Text prompt = (Text)console.getChildren()[0];
		prompt.setText(line);
		Event enter = new Event();
		// A KeyDown carrying CR is what submits the prompt's text.
		enter.keyCode = SWT.CR;
		prompt.notifyListeners(SWT.KeyDown, enter);
	}
}
