/*
 * Pairs a script path with the object its script produced.
 */
package branoren.zeta;

public class ZetaModule {
	public final String		fileName;
	public Object 			obj;
	
	public ZetaModule(String fn, Object o) {
		fileName = fn;
		obj = o;
	}
}
