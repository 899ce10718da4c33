package logging;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Sets up Spark's log file, Spark.log in the user's home; in GUI mode severe
 * messages are also shown to the user in a dialog.
 */
public class LoggerInitialization {

	public static void setup(boolean useDialogs) throws IOException {
		Logger root = Logger.getLogger("");
		FileHandler file = new FileHandler("%h/Spark.log", true);
		file.setFormatter(new SimpleFormatter());
		root.addHandler(file);

		if (useDialogs) {
			Handler dialogs = new Handler() {
				public void publish(final LogRecord record) {
					if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
						SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
								record.getMessage(), "Spark", JOptionPane.ERROR_MESSAGE));
					}
				}
				public void flush() {
				}
				public void close() {
				}
			};
			root.addHandler(dialogs);
		}
	}
}
