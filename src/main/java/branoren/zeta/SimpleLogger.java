package branoren.zeta;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.swt.widgets.Text;

/**
 * The console's log: every line goes to the end of its multi-line Text.
 */
public class SimpleLogger {
	private Text	text;

	public SimpleLogger(Text t) {
		text = t;
	}

	public void println(String line) {
		text.append(line + Text.DELIMITER);
	}

	public void printStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		text.append(sw.toString());
	}
}
