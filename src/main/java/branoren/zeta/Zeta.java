/*
 * Runs a tray application that hosts a BeanShell console and SWT windows built by scripts. The
 * constructor builds the single Display and console Shell, adds a tray icon with a popup menu,
 * then reruns each script path stored in the session. After that, main runs the event loop.
 * Scripts go through ZetaInterpreter, whose Shell results come back to openWidget, which opens
 * them and records their paths in ZetaSessionManager until they close. All state sits in static
 * fields that the constructor must fill before any static method runs.
 */
package branoren.zeta;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class Zeta {
	private static final String TITLE						= "Zeta!";
	private static final String ICON_PATH					= "resources/icon/icon.png";
	private static final String MODULES						= "Modules";
	private static final String LOAD						= "Load";
	private static final String CONSOLE						= "Console";
	private static final String EXIT						= "Exit";
	public static final String	SESSION_PATH 				= "config/session.properties";
	public static final String	CONFIG_KEYS_SEPARATOR		= "\t";
	public final static String	BSH_IMPORT_PATH				= "config/import.bsh";

	/**
	 * Both singletons are created when this class initializes, so import.bsh is sourced and the
	 * session file read before the constructor builds any widget.
	 */
	private static final ZetaInterpreter interpreter = ZetaInterpreter.instance();
	private static final ZetaSessionManager session	= ZetaSessionManager.instance();


	private static Display		display;
	private static Shell		shell;

	private static Image		icon;
	private static TrayItem		trayItem;
	private static Menu			trayMenu;
	public static SimpleLogger	logger;

	/**
	 * True after shellsShowHide has hidden the non-console shells; the next tray click reopens
	 * them.
	 */
	private static boolean		shellsHidden = false;

	private Zeta() {
		initUI();
		initTrayMenu();
		// Reopens each widget that was open at the last exit; each resulting Shell is added to
		// session.modules again, where addModule skips the duplicate path.
		loadScripts(session.modules.toArray(new String[0]));
	}

	private void initUI() {
		display = new Display();
        shell = new Shell( display );
        shell.setText(TITLE);

        icon = new Image(display, ICON_PATH);
        shell.setImage(icon);

        shell.setLayout(new GridLayout( 1, false ));

		Text promptText = new Text(shell, SWT.BORDER | SWT.SINGLE);
		promptText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Text text = new Text(shell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
        text.setLayoutData(new GridData(GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));
        logger = new SimpleLogger(text);

        promptText.addKeyListener(new PromptListener(promptText));

        shell.setSize( 500, 300 );

		// closing the console only hides it
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				shell.setVisible(false);
				// Cancelling the close keeps the console undisposed, so the loop in main keeps
				// running after the window is closed.
				event.doit = false;
			}
		});
	}

	private void initTrayMenu() {
        final Tray systemTray = display.getSystemTray();
        trayItem = new TrayItem(systemTray, SWT.NONE);
        trayItem.setToolTipText(TITLE);
        trayItem.setImage(icon);

		trayMenu = new Menu(shell, SWT.POP_UP);
		MenuListener listener = new MenuListener();
		trayItem.addListener(SWT.MenuDetect, listener);
		trayItem.addListener (SWT.Selection, listener);

		MenuItem consoleItem = new MenuItem(trayMenu, SWT.PUSH);
		consoleItem.setText(CONSOLE);
		consoleItem.addListener(SWT.Selection, listener);

		MenuItem loadItem = new MenuItem(trayMenu, SWT.PUSH);
		loadItem.setText(LOAD);
		loadItem.addListener(SWT.Selection, listener);

		MenuItem exitItem = new MenuItem(trayMenu, SWT.PUSH);
		exitItem.setText(EXIT);
		exitItem.addListener(SWT.Selection, listener);
	}

	/**
	 * Saves the session before hiding the tray icon and stopping the JVM, so modules still open at
	 * this point are reopened at the next start.
	 */
	public static final void exit() {
		session.save();
		trayItem.setVisible(false);
		System.exit(0);
	}

	/**
	 * Only Shell results are shown and recorded; any other object a script returns is dropped.
	 * Closing the shell removes its path, so the saved list holds just the windows open at exit.
	 */
	public static void openWidget(final ZetaModule module) {
		if (module.obj instanceof Shell) {
			Shell obj = (Shell)module.obj;

			obj.addListener(SWT.Close, new Listener() {
				 public void handleEvent(Event event) {
					 session.removeModule(module.fileName);
				 }
			});
			obj.open();
			session.addModule(module.fileName);
		}
	}

	public static void openScript() {
		FileDialog fd = new FileDialog(shell);
		fd.setFilterExtensions(new String[] {"*.bsh;*.xml"});
		String path = fd.open();
		if (path != null) {
			interpreter.interpret(path);
		}
	}

	public void loadScripts(String[] paths) {
		for (String path : paths) {
			interpreter.interpret(path);
		}
	}

	public static void consoleShowHide() {
		if (shell.isVisible()) {
			shell.setVisible(false);
		} else {
			shell.open();
		}
	}

	/**
	 * Toggles visibility of all shells except the console.
	 */
	public static void shellsShowHide() {
		Shell[] shells = display.getShells();
		for(int i = 0; i < shells.length; i++) {
			if (shells[i] != shell) {
				if (shellsHidden) {
					if (!shells[i].isDisposed()) {
						shells[i].open();
					}
				} else {
					shells[i].setVisible(false);
				}
			}
		}
		// The flag flips even when no other shell exists, so the next click reverses whatever this
		// one did.
		shellsHidden = !shellsHidden;
	}

	class MenuListener implements Listener {
		public void handleEvent(Event event) {
			if (event.widget instanceof MenuItem) {
				String itemText = ((MenuItem)event.widget).getText();
				if (itemText == CONSOLE) {
					consoleShowHide();
				} else if (itemText == LOAD) {
					openScript();
				} else if (itemText == EXIT) {
					exit();
				}
			} else if (event.widget instanceof TrayItem) {
				// A right-click on the tray icon raises MenuDetect and pops up the menu; a plain
				// click toggles the script windows.
				if (event.type == SWT.MenuDetect) {
					trayMenu.setVisible(true);
				} else if (event.type == SWT.Selection) {
					shellsShowHide();
				}
			}
    	}
	}

	class PromptListener implements KeyListener {
		Text prompt;
		public PromptListener(Text t) {
			prompt = t;
		}
		public void keyPressed(KeyEvent event) {
			// Only Enter with non-empty text acts: the line is echoed with a >>> prefix, evaluated
			// in the same BeanShell namespace as import.bsh and loaded scripts, and the prompt is
			// cleared.
			if (event.keyCode == SWT.CR) {
				String text = prompt.getText();
				if (!text.equals("")) {
                	logger.println(">>>" + text);
               		interpreter.bshInterpret(text);
                	prompt.setText("");
				}
            }
        }

		public void keyReleased(KeyEvent event) {
		}
	}

	public static void main( String[] args ) {
		System.setProperty("file.encoding", "utf8");
		new Zeta();

		// Runs until the console shell is disposed; since its Close handler cancels disposal,
		// exit() is the ordinary way out.
		while( !shell.isDisposed() ) {
			if( !display.readAndDispatch() ) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
