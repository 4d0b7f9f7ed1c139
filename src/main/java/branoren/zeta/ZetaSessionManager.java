/*
 * Keeps the list of open script paths in a properties file, loaded once when the singleton is
 * built and written by save at exit.
 */
package branoren.zeta;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ZetaSessionManager {
	private final static ZetaSessionManager manager = new ZetaSessionManager();
	private Properties	properties = new Properties();
	public boolean	isXML = false;

	public List<String>	modules;

	public static ZetaSessionManager instance() {
		return manager;
	}

	private ZetaSessionManager() {
		load();
		// A missing or unreadable session file leaves properties empty, so modules starts empty.
		modules = new ArrayList<String>();
		String strModules = get("modules");
		if (strModules != null) {
			modules.addAll(Arrays.asList(strModules.split(Zeta.CONFIG_KEYS_SEPARATOR)));
		}
	}

	public void addModule(final String fileName) {
		for (String s : modules) {
			if (s.equals(fileName)) {
				return;
			}
		}
		modules.add(fileName);
	}

	public void removeModule(final String fileName) {
		// If the path occurs more than once, the last occurrence is removed.
		int index = -1, i = 0;
		for (String s : modules) {
			if (s.equals(fileName)) {
				index = i;
			}
			i++;
		}
		if (index != -1) {
			modules.remove(index);
		}
	}

	private void load() {
		try {
			properties = new Properties();
			FileInputStream fis = new FileInputStream(Zeta.SESSION_PATH);
			// isXML is still false when the constructor calls load, so the file is read in plain
			// properties format.
			if (isXML) {
				properties.loadFromXML(fis);
			} else {
				properties.load(fis);
			}
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void save() {
		// Each path gets a trailing tab, so [a.bsh, b.xml] becomes a.bsh, tab, b.xml, tab; split
		// on reload drops the trailing empty field.
		StringBuilder sbModules = new StringBuilder();
		for (String s : modules) {
			sbModules.append(s);
			sbModules.append(Zeta.CONFIG_KEYS_SEPARATOR);
		}
		this.set("modules", sbModules.toString());

		try {
			FileOutputStream fos = new FileOutputStream(Zeta.SESSION_PATH);
			if (isXML) {
				properties.storeToXML(fos, null);
			} else {
				properties.store(fos, null);
			}
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void set(String key, String val) {
		properties.setProperty(key, val);
	}

	public String get(String key) {
		return properties.getProperty(key);
	}
}
