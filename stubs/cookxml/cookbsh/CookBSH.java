/*
 * Stand-in for CookXML's CookBSH, which no registry here serves, written from Zeta's calls alone:
 * adds the tag "bsh", whose text BeanShell evaluates with the enclosing element's object (the
 * widget at hand) as the variable "widget". It makes no object of its own.
 */
package cookxml.cookbsh;

import java.util.Map;

import bsh.Interpreter;
import cookxml.cookswt.CookSwt;

public class CookBSH {
	public static void setupTagLibrary(Map<String, CookSwt.Tag> library) {
		library.put("bsh", (element, parent) -> {
			Interpreter bsh = new Interpreter();
			bsh.set("widget", parent);
			bsh.eval(element.getTextContent());
			return null;
		});
	}
}
