/*
 * Stand-in for CookXML's CookSwt, which no registry here serves, written from Zeta's calls alone.
 * xmlDecode builds the SWT objects that an XML file's elements name: a tag that the shared tag
 * library lacks names a class of org.eclipse.swt.widgets or org.eclipse.swt.layout ("shell",
 * "gridLayout"); a widget is made inside its parent element's object, a layout set on it and any
 * other object set as its layout data. Each attribute goes to the object's setter or public field
 * of that name, "style" to the constructor; an int takes a number or SWT constants such as
 * "SWT.PUSH | SWT.BORDER", and a setter of several ints a comma-separated list ("300,200").
 */
package cookxml.cookswt;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CookSwt {
	/**
	 * Makes the object of one element; parent is the enclosing element's object, the Display for
	 * the root.
	 */
	public interface Tag {
		Object create(Element element, Object parent) throws Exception;
	}

	private static final Map<String, Tag>	swtTagLibrary = new HashMap<String, Tag>();

	public static Map<String, Tag> getSwtTagLibrary() {
		return swtTagLibrary;
	}

	public Object xmlDecode(String path) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
		return decode(root, Display.getCurrent());
	}

	private Object decode(Element element, Object parent) throws Exception {
		Tag tag = swtTagLibrary.get(element.getTagName());
		Object obj = (tag != null) ? tag.create(element, parent) : create(element, parent);
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				decode((Element)n, obj);
			}
		}
		return obj;
	}

	private Object create(Element element, Object parent) throws Exception {
		String name = capitalize(element.getTagName());
		Class<?> c;
		try {
			c = Class.forName("org.eclipse.swt.widgets." + name);
		} catch (ClassNotFoundException e) {
			c = Class.forName("org.eclipse.swt.layout." + name);
		}
		int style = element.hasAttribute("style") ? toInt(element.getAttribute("style")) : SWT.NONE;
		Object obj = null;
		for (Constructor<?> k : c.getConstructors()) {
			Class<?>[] types = k.getParameterTypes();
			if (obj == null && types.length == 2 && types[0].isInstance(parent) && types[1] == int.class) {
				obj = k.newInstance(parent, style);
			}
		}
		if (obj == null) {
			obj = c.getConstructor().newInstance();
			if (obj instanceof Layout) {
				((Composite)parent).setLayout((Layout)obj);
			} else {
				((Control)parent).setLayoutData(obj);
			}
		}
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			if (!a.getNodeName().equals("style")) {
				set(obj, a.getNodeName(), a.getNodeValue());
			}
		}
		return obj;
	}

	private static void set(Object obj, String name, String value) throws Exception {
		String[] parts = value.split(",");
		String setter = "set" + capitalize(name);
		for (Method m : obj.getClass().getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (m.getName().equals(setter) && (types.length == 1 || types.length == parts.length)) {
				Object[] args = new Object[types.length];
				try {
					for (int i = 0; i < args.length; i++) {
						args[i] = convert(types[i], (args.length == 1) ? value : parts[i]);
					}
				} catch (Exception e) {
					continue;
				}
				m.invoke(obj, args);
				return;
			}
		}
		Field f = obj.getClass().getField(name);
		f.set(obj, convert(f.getType(), value));
	}

	private static Object convert(Class<?> type, String value) throws Exception {
		if (type == String.class) {
			return value;
		} else if (type == boolean.class) {
			return Boolean.valueOf(value.trim());
		} else if (type == int.class) {
			return toInt(value);
		}
		throw new IllegalArgumentException(type + " from \"" + value + "\"");
	}

	/** A number, or SWT constants joined by '|'. */
	private static int toInt(String value) throws Exception {
		int bits = 0;
		for (String s : value.split("\\|")) {
			s = s.trim().replaceFirst("^SWT\\.", "");
			bits |= s.matches("-?\\d+") ? Integer.parseInt(s) : SWT.class.getField(s).getInt(null);
		}
		return bits;
	}

	private static String capitalize(String s) {
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
