package gui;

import annotations.gComponent;

import cluster.ClusterFileWriter;
import cluster.DataMatrixCluster;

import gData.DataSlice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import kMeansClustering.kMeansClusteringRun;

import overlay.OverlayRun;

import parameters.DisplayData;
import parameters.Parameters;

/**
 * Browses the clusters of an analysis: each cluster with its index, member count and
 * the mean values of each sample drawn in the sample's colour; the members of the
 * selected cluster; finding a region by name; sub-clustering a cluster and overlaying
 * data files, both run off the event thread; saving the browsed clusters as a new analysis.
 */
public class PatternBrowserGUI extends JPanel {

	private static Logger logger = Logger.getLogger(PatternBrowserGUI.class.getName());

	/**
	 * The pixel size of one sample's plot inside a cluster cell.
	 */
	protected static final int PLOT_W = 140, PLOT_H = 50;

	protected DisplayData fData;
	protected DefaultListModel<Integer> fClusterModel = new DefaultListModel<Integer>();
	protected JList<Integer> fClusterList = new JList<Integer>(fClusterModel);
	protected DefaultListModel<String> fMemberModel = new DefaultListModel<String>();
	protected JList<String> fMemberList = new JList<String>(fMemberModel);
	protected JTextField fFindField = new JTextField(12);
	protected DefaultListModel<String> fNameModel = new DefaultListModel<String>();
	protected JList<String> fNameList = new JList<String>(fNameModel);
	protected JButton fSubButton = new JButton("Sub-cluster...");
	protected JLabel fStatus = new JLabel();
	protected float[] fMax; // largest mean value of each sample, to scale the plots
	/**
	 * Each job thread has its own value, so several sub-clusterings can run at once without
	 * sharing a parent.
	 */
	protected ThreadLocal<List<Integer>> fSubParent = new ThreadLocal<List<Integer>>(); // in a sub-clustering job: the members of the cluster it splits

	/** Loads an analysis directory filled by preprocessing and clustering */
	public static PatternBrowserGUI load(File analysisDir) throws IOException {
		Parameters p = new Parameters();
		p.setProperties(analysisDir);
		return new PatternBrowserGUI(new DisplayData(p));
	}

	public PatternBrowserGUI(DisplayData dData) {
		super(new BorderLayout());
		fData = dData;
		fClusterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fClusterList.setCellRenderer(new ClusterRenderer());
		fClusterList.addListSelectionListener(e -> showMembers());
		fNameList.setVisibleRowCount(4);
		// A fixed prototype keeps the list width from changing with each completion.
		fNameList.setPrototypeCellValue("xxxxxxxxxxxxxxxx");
		fNameList.addListSelectionListener(e -> {
			// Skips adjusting events and the null selection that occurs when complete() clears the
			// model.
			if (!e.getValueIsAdjusting() && fNameList.getSelectedValue() != null) {
				find(fNameList.getSelectedValue());
			}
		});
		fFindField.addActionListener(e -> find(fFindField.getText()));
		fFindField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { complete(fFindField.getText()); }
			public void removeUpdate(DocumentEvent e) { complete(fFindField.getText()); }
			// Attribute changes only; typed text arrives through insertUpdate and removeUpdate.
			public void changedUpdate(DocumentEvent e) { }
		});
		fSubButton.addActionListener(e -> askSubCluster());
		JButton findButton = new JButton("Find");
		findButton.addActionListener(e -> find(fFindField.getText()));

		JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tools.add(fSubButton);
		tools.add(new JLabel("  Region name:"));
		tools.add(fFindField);
		tools.add(findButton);
		tools.add(new JScrollPane(fNameList));
		JScrollPane members = new JScrollPane(fMemberList);
		members.setBorder(BorderFactory.createTitledBorder("Members"));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(fClusterList), members);
		split.setResizeWeight(0.75);
		add(tools, BorderLayout.NORTH);
		add(split, BorderLayout.CENTER);
		fStatus.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		add(fStatus, BorderLayout.SOUTH);
		// Fills fMax and the cluster model before anything is rendered; the renderer reads fMax.
		refresh();
	}

	public DisplayData getDisplayData() {
		return fData;
	}

	/** Redraws the clusters of the displayed data, keeping the selection if it still exists */
	protected void refresh() {
		Parameters p = fData.getParam();
		// Read first, because clearing the model drops the selection.
		int selected = fClusterList.getSelectedIndex();
		// Rebuilt from zero on each refresh. A sample with no positive mean keeps 0, which the
		// renderer handles. Samples beyond the column labels are ignored.
		fMax = new float[p.getColLabels().length];
		for (DataMatrixCluster c : p.getClusters()) {
			for (int s = 0; s < c.getValues().getNumSamples() && s < fMax.length; s++) {
				for (float v : c.getValues().getDataWindow(s).getValues()) {
					fMax[s] = Math.max(fMax[s], v);
				}
			}
		}
		fClusterModel.clear();
		for (int i = 0; i < p.getNumClusters(); i++) {
			fClusterModel.addElement(i);
		}
		// The old index is kept only while it is still in range; -1 leaves nothing selected.
		// showMembers is called directly because no selection event may fire.
		fClusterList.setSelectedIndex(selected < fClusterModel.size() ? selected : -1);
		showMembers();
		status(p.getAnalysisDir().getName() + ": " + p.getNumClusters() + " clusters, samples "
				+ p.getSampleNames());
	}

	protected void status(String s) {
		fStatus.setText(s);
	}

	protected void showMembers() {
		fMemberModel.clear();
		int c = fClusterList.getSelectedIndex();
		if (c < 0) {
			return;
		}
		List<gComponent> regions = fData.getParam().getRegions();
		// Member pointers are indices into getRegions().
		for (int p : fData.getParam().getMemberPointers(c)) {
			gComponent r = regions.get(p);
			String name = r.getAttributes().get("Name");
			// A region without a "Name" attribute is shown as seq:start-end, e.g. "1:100-200".
			fMemberModel.addElement(name != null ? name : r.getSeqName() + ":" + r.getStart() + "-" + r.getEnd());
		}
	}

	/** Runs a job off the event thread; its errors go to the logger */
	protected Thread startJob(Runnable job, String what) {
		status(what);
		// Only RuntimeExceptions are caught and logged. The returned thread lets a caller join the
		// job.
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (RuntimeException e) {
				logger.severe(what + " failed: " + e.getMessage());
			}
		});
		t.start();
		return t;
	}

	protected void askSubCluster() {
		int c = fClusterList.getSelectedIndex();
		if (c < 0) {
			logger.severe("Select the cluster to sub-cluster");
			return;
		}
		// Defaults to "2"; null means the dialog was cancelled.
		String k = JOptionPane.showInputDialog(this, "Number of sub-clusters (k) for cluster " + c + ":", "2");
		if (k != null) {
			try {
				subCluster(c, Integer.parseInt(k.trim()));
			} catch (NumberFormatException e) {
				logger.severe("Not a number: '" + k + "'");
			}
		}
	}

	/** Splits cluster cIndex into k clusters off the event thread; returns the thread */
	public Thread subCluster(int cIndex, int k) {
		// Taken now, on the calling thread. The member list, not the index, identifies the cluster
		// once the job ends.
		List<Integer> parent = fData.getParam().getMemberPointers(cIndex);
		Runnable run = new kMeansClusteringRun(this, fData, cIndex, k);
		return startJob(() -> {
			// Set on the job thread, because the run calls registerCompletedClustering on that
			// same thread.
			fSubParent.set(parent);
			run.run();
		}, "Sub-clustering cluster " + cIndex + "...");
	}

	/** Called by kMeansClusteringRun: puts the sub-clusters in place of the cluster they split */
	public void registerCompletedClustering(List<DataMatrixCluster> subClusters) {
		// Valid only on a sub-clustering job thread, where subCluster set it.
		final List<Integer> parent = fSubParent.get();
		final List<DataMatrixCluster> mapped = new ArrayList<DataMatrixCluster>(subClusters.size());
		for (DataMatrixCluster sub : subClusters) {
			// Each sub-cluster is cloned and its pointers rewritten. Sub pointers index the parent
			// list: with parent [7,12,30], sub pointer 1 becomes region 12.
			DataMatrixCluster c = sub.clone();
			List<Integer> pointers = new ArrayList<Integer>(sub.getMemberPointers().size());
			for (int i : sub.getMemberPointers()) {
				pointers.add(parent.get(i));
			}
			c.setMemberPointers(pointers);
			mapped.add(c);
		}
		// The model changes on the event thread only.
		SwingUtilities.invokeLater(() -> {
			Parameters p = fData.getParam();
			int cIndex = 0; // where the split cluster is now: sub-clusterings that ended meanwhile may have moved it
			// Finds the split cluster by equal member lists. If it no longer exists, the result is
			// dropped.
			while (cIndex < p.getNumClusters() && !p.getMemberPointers(cIndex).equals(parent)) {
				cIndex++;
			}
			if (cIndex < p.getNumClusters()) {
				// The new count is the old count minus the split one plus the sub-clusters: 5
				// clusters, one split into 3, gives 7.
				p.updateClusters(mapped, cIndex, p.getNumClusters() - 1 + mapped.size());
			}
			// Indices have shifted, so the old selection would point at a different cluster.
			fClusterList.clearSelection();
			refresh();
		});
	}

	/** Overlays data files of the analysis's data dir off the event thread; returns the thread */
	public Thread overlay(File[] files) {
		return startJob(new OverlayRun(this, fData, files), "Overlaying " + files.length + " data files...");
	}

	/** Called by OverlayRun: shows the clusters with the new samples beside the old */
	public void registerOverlaidData(Parameters newParam) {
		SwingUtilities.invokeLater(() -> {
			// Replaced on the event thread, so the lists and renderer always read a single
			// DisplayData.
			fData = new DisplayData(newParam);
			refresh();
		});
	}

	/** Shows the names that start with the given text */
	protected void complete(String prefix) {
		fNameModel.clear();
		// possibleNames expects the prefix trimmed and lowercased.
		for (String n : possibleNames(prefix.trim().toLowerCase())) {
			fNameModel.addElement(n);
		}
	}

	protected List<String> possibleNames(String prefix) {
		List<String> names = new ArrayList<String>();
		// An empty prefix yields no names without asking Parameters; null from getPossibleNames
		// counts as none.
		List<String> possible = prefix.isEmpty() ? null : fData.getParam().getPossibleNames(prefix);
		if (possible != null) {
			for (String n : possible) {
				if (n.startsWith(prefix)) {
					names.add(n);
				}
			}
		}
		return names;
	}

	/**
	 * Selects the cluster and member of the region with the given name, or of the only
	 * name it completes to; returns false (showing the possible names) otherwise
	 */
	public boolean find(String name) {
		String n = name.trim().toLowerCase();
		Parameters p = fData.getParam();
		// Tries the exact name first. Otherwise the name must complete to exactly one candidate;
		// zero or several only update the status.
		if (p.getClusterIndex(n) < 0) {
			List<String> names = possibleNames(n);
			if (names.size() != 1) {
				status(names.isEmpty() ? "No region named '" + name + "'" : names.size() + " names start with '" + name + "'");
				return false;
			}
			n = names.get(0);
		}
		int c = p.getClusterIndex(n);
		// Selecting the cluster refills the member list through its listener, which must happen
		// before member m is selected.
		fClusterList.setSelectedIndex(c);
		fClusterList.ensureIndexIsVisible(c);
		int m = p.getIndexInCluster(n);
		fMemberList.setSelectedIndex(m);
		fMemberList.ensureIndexIsVisible(m);
		status("'" + n + "' is member " + m + " of cluster " + c);
		return true;
	}

	/** Writes the browsed clusters to a new analysis dir beside the current one, or in place under its own name; its clusters dir is written anew */
	public void saveAs(File newDir) throws IOException {
		Parameters p = fData.getParam();
		// Canonical paths make "dir" and "./dir" compare equal. When saving in place, nothing is
		// copied.
		if (!newDir.getCanonicalFile().equals(p.getAnalysisDir().getCanonicalFile()))
			p.copyAnalysisDir(newDir, Arrays.asList("clusters"));
		// Must be switched before writeToFile, so the parameters land in newDir.
		p.setAnalysisDir(newDir);
		p.writeToFile();
		Parameters np = new Parameters();
		np.setProperties(newDir, false); // its cluster dir name has the current k
		new ClusterFileWriter().writeClusters(p.getClusters(), p.getLookupMatrix(), p.getRegions(), np.getClusterDir());
	}

	protected static Color color(String label) {
		// Unknown labels are drawn gray.
		switch (label) {
			case "blue": return Color.BLUE;
			case "orange": return new Color(255, 165, 0);
			case "green": return new Color(0, 160, 0);
			default: return Color.GRAY;
		}
	}

	/** Paints a cluster: its index, member count and a line plot per sample in its colour */
	protected class ClusterRenderer extends JPanel implements ListCellRenderer<Integer> {
		protected int fIndex;
		protected boolean fSelected;

		public Component getListCellRendererComponent(JList<? extends Integer> list, Integer value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// One renderer paints every cell; these fields are set per cell just before it is
			// painted.
			fIndex = value;
			fSelected = isSelected;
			int n = fData.getParam().getColLabels().length;
			// 110 px for the text, then 150 px per sample: 2 samples give 410 x 60.
			setPreferredSize(new Dimension(110 + n * (PLOT_W + 10), PLOT_H + 10));
			return this;
		}

		@Override
		protected void paintComponent(Graphics g) {
			Parameters p = fData.getParam();
			g.setColor(fSelected ? new Color(200, 215, 240) : Color.WHITE);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.BLACK);
			g.drawString("Cluster " + fIndex, 5, 22);
			g.drawString(p.getMemberPointers(fIndex).size() + " members", 5, 40);
			DataSlice mean = p.getClusters().get(fIndex).getValues();
			for (int s = 0; s < mean.getNumSamples() && s < fMax.length; s++) {
				// Matches the width computed above; the second sample starts at x0 = 260.
				int x0 = 110 + s * (PLOT_W + 10), y0 = 5;
				g.setColor(Color.LIGHT_GRAY);
				g.drawRect(x0, y0, PLOT_W, PLOT_H);
				g.setColor(color(p.getColLabels(s)));
				List<Float> v = mean.getDataWindow(s).getValues();
				// Maps the sample maximum to 46 px, e.g. fMax 23 gives 2 px per unit. A maximum of
				// 0 or below uses 1, so the scale stays finite.
				float scale = (PLOT_H - 4) / (fMax[s] > 0 ? fMax[s] : 1);
				// Fewer than two values draw nothing, and v.size()-1 is never zero inside the
				// loop.
				for (int b = 1; b < v.size(); b++) {
					// Point b sits at b*140/(n-1) px; y counts up from 2 px above the bottom edge.
					g.drawLine(x0 + (b - 1) * PLOT_W / (v.size() - 1), y0 + PLOT_H - 2 - (int) (v.get(b - 1) * scale),
							x0 + b * PLOT_W / (v.size() - 1), y0 + PLOT_H - 2 - (int) (v.get(b) * scale));
				}
			}
		}
	}
}
