/*
 * Wraps one shared BeanShell interpreter that first sources import.bsh, then runs .bsh files,
 * CookSwt XML files and console lines in the same namespace. Results of file scripts go to
 * Zeta.openWidget, while results of console lines are only printed.
 */
package branoren.zeta;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import bsh.Interpreter;

import cookxml.cookbsh.CookBSH;
import cookxml.cookswt.CookSwt;

public class ZetaInterpreter {
	private final static ZetaInterpreter controller	= new ZetaInterpreter();
	private Interpreter						bsh		= new Interpreter();
	private CookSwt							cookSwt;

	public static ZetaInterpreter instance() {
		return controller;
	}

	private ZetaInterpreter() {
		try {
			// Failures here go to standard error, because the console logger does not exist yet
			// when Zeta initializes this singleton.
			source(Zeta.BSH_IMPORT_PATH);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * As bsh.source, but read as UTF-8 whatever the platform's default charset.
	 */
	private Object source(final String path) throws Exception {
		try (Reader in = new InputStreamReader(new FileInputStream(bsh.pathToFile(path)), StandardCharsets.UTF_8)) {
			return bsh.eval(in, bsh.getNameSpace(), path);
		}
	}

	/**
	 * Runs a .bsh or .xml script and opens the resulting widget, if any.
	 */
	public void interpret(final String path) {
		Object obj = null;
		// Example: a.xml goes to CookSwt, while a.txt matches neither branch, leaving obj null so
		// no widget opens.
		if (path.endsWith("bsh")) {
			obj = interpretFromBSH(path);
		} else if (path.endsWith("xml")) {
			obj = interpretFromXML(path);
		}
		if (obj != null) {
			Zeta.openWidget(new ZetaModule(path, obj));
		}
	}

	private Object interpretFromBSH(final String path) {
		Object result = null;
		try {
			result = source(path);
			if (result != null) {
				Zeta.logger.println(result.toString());
			}
		} catch (Exception e) {
			Zeta.logger.printStackTrace(e);
		}
		return result;
	}

	private Object interpretFromXML(final String path) {
		// The CookSwt decoder and its BeanShell tag setup are created once, on the first XML
		// script.
		if ( cookSwt == null ) {
			cookSwt = new CookSwt();
			CookBSH.setupTagLibrary(CookSwt.getSwtTagLibrary());
		}
		Object result = null;
		try {
			result = cookSwt.xmlDecode(path);
		} catch (Exception e) {
			Zeta.logger.printStackTrace(e);
		}
		return result;
	}

	public void bshInterpret(final String str) {
		try {
			Object result = bsh.eval(str);
			if (result != null) {
				Zeta.logger.println(result.toString());
			}
		} catch (Exception e) {
			Zeta.logger.printStackTrace(e);
		}
	}
}
