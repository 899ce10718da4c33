/*
 * Builds the Swing main window and passes menu actions to the open PatternBrowserGUI. run creates
 * the window on the event dispatch thread and waits for it. After that, the menu items call
 * chooseAnalysis, chooseSaveAs and chooseOverlay, which open file or name dialogs. Opening and
 * saving both go through open, which loads the directory and uses show to swap the browser into
 * the frame. fBrowser is null until an analysis is open, and the overlay and save actions log an
 * error and return until then.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The main window of GUI mode: a File menu to open an analysis directory that
 * preprocessing (-p) and clustering (-c) filled, to overlay data on it and to
 * save it as a new analysis; the open analysis is shown by a PatternBrowserGUI.
 */
public class GUI implements Runnable {

	private static Logger logger = Logger.getLogger(GUI.class.getName());

	protected JFrame fFrame;
	/**
	 * Null until open succeeds; each later successful open replaces it.
	 */
	protected PatternBrowserGUI fBrowser;

	/** Shows the main window and returns */
	public void run() {
		try {
			// Swing components must be built on the event dispatch thread. invokeAndWait also
			// makes run return only once the window exists.
			SwingUtilities.invokeAndWait(this::createWindow);
		} catch (InterruptedException | InvocationTargetException e) {
			logger.severe(getClass() + ": " + e.getMessage());
		}
	}

	protected void createWindow() {
		fFrame = new JFrame("Spark");
		// Closing the window ends the whole program.
		fFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JMenu file = new JMenu("File");
		addItem(file, "Open analysis...", this::chooseAnalysis);
		addItem(file, "Save as...", this::chooseSaveAs);
		addItem(file, "Overlay data...", this::chooseOverlay);
		JMenuBar bar = new JMenuBar();
		bar.add(file);
		fFrame.setJMenuBar(bar);
		fFrame.add(new JLabel("File > Open analysis... to browse an analysis", SwingConstants.CENTER));
		fFrame.setSize(new Dimension(900, 650));
		fFrame.setLocationRelativeTo(null);
		fFrame.setVisible(true);
	}

	protected void addItem(JMenu menu, String label, Runnable action) {
		JMenuItem item = new JMenuItem(label);
		// The action runs on the event dispatch thread, so the window does not respond while its
		// dialogs and loading run.
		item.addActionListener(e -> action.run());
		menu.add(item);
	}

	/** Loads the analysis dir and shows it in the window; errors go to the logger */
	public void open(File analysisDir) {
		try {
			// A failed load leaves the previous browser shown, because show is reached only on
			// success.
			show(PatternBrowserGUI.load(analysisDir));
		} catch (IOException | RuntimeException e) {
			logger.severe("Cannot open analysis '" + analysisDir + "': " + e.getMessage());
		}
	}

	protected void show(PatternBrowserGUI browser) {
		fBrowser = browser;
		// Removes the placeholder label or the former browser, so only one browser is ever in the
		// frame.
		fFrame.getContentPane().removeAll();
		fFrame.add(browser, BorderLayout.CENTER);
		fFrame.setTitle("Spark - " + browser.getDisplayData().getParam().getAnalysisDir().getName());
		fFrame.revalidate();
		fFrame.repaint();
	}

	protected void chooseAnalysis() {
		// With no analysis open, the argument is null and the chooser starts in its default
		// directory; otherwise it starts in the folder holding the current analysis.
		JFileChooser chooser = new JFileChooser(fBrowser == null ? null
				: fBrowser.getDisplayData().getParam().getAnalysisDir().getParentFile());
		chooser.setDialogTitle("Open analysis directory");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(fFrame) == JFileChooser.APPROVE_OPTION) {
			open(chooser.getSelectedFile());
		}
	}

	protected void chooseOverlay() {
		if (fBrowser == null) {
			logger.severe("Open an analysis before overlaying data");
			return;
		}
		JFileChooser chooser = new JFileChooser(fBrowser.getDisplayData().getParam().getDataDir());
		chooser.setDialogTitle("Overlay data files");
		chooser.setMultiSelectionEnabled(true);
		if (chooser.showOpenDialog(fFrame) == JFileChooser.APPROVE_OPTION) {
			fBrowser.overlay(chooser.getSelectedFiles());
		}
	}

	protected void chooseSaveAs() {
		if (fBrowser == null) {
			logger.severe("Open an analysis before saving it");
			return;
		}
		String name = JOptionPane.showInputDialog(fFrame, "Name of the new analysis:");
		// Cancel gives null, and a blank name is ignored too, so nothing is saved.
		if (name == null || name.trim().isEmpty()) {
			return;
		}
		// The new analysis goes next to the current one under the trimmed name; for example, "
		// run2 " gives the sibling directory run2.
		File newDir = new File(fBrowser.getDisplayData().getParam().getAnalysisDir().getParentFile(), name.trim());
		try {
			fBrowser.saveAs(newDir);
			// The analysis is reopened from disk, so the window shows the saved copy and later
			// saves start from it.
			open(newDir);
		} catch (IOException | RuntimeException e) {
			logger.severe("Cannot save analysis as '" + newDir + "': " + e.getMessage());
		}
	}
}
