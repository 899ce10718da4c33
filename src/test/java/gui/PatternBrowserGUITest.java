/*
 * Builds a small analysis on disk before each test and then drives PatternBrowserGUI on it:
 * listing clusters, sub-clustering, overlaying a third sample, finding names, saving and opening
 * in a window. The setup writes eight named regions and three wiggle samples, then runs
 * PreProcessing and KMeansClusterGenerator with k=2 on the first two samples. Browser actions that
 * run on a worker return that Thread. await joins it and then flushes the event queue, so models
 * that workers update on the event thread are checked only after the update. Cluster memberships
 * are compared as sets of sets, so a new order of clusters or members does not fail a test.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import cluster.DataMatrixCluster;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import kMeansClustering.KMeansClusterGenerator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import parameters.Parameters;

import preProcessing.PreProcessing;

/**
 * Drives the pattern browser's actions through the real classes on a small analysis
 * that preprocessing and clustering filled: two groups of regions with opposite signal.
 */
public class PatternBrowserGUITest {

	/**
	 * Region i of the regions file is named NAMES[i], so member pointers map straight to names
	 * here. The find tests rely on six names sharing the prefix "gen" while only otherE and otherF
	 * start with "othe".
	 */
	static final String[] NAMES = {"geneA", "geneB", "geneC", "geneD", "genX1", "genX2", "otherE", "otherF"};

	@Rule
	public TemporaryFolder fTmp = new TemporaryFolder();
	/**
	 * fData is the data directory d1 that holds the wiggle files, and fAnalysis is the analysis
	 * directory a1. Both sit under per-test temporary folders, so each test starts from a freshly
	 * computed analysis.
	 */
	protected File fData, fAnalysis;

	@Before
	public void makeAnalysis() throws Exception {
		fData = fTmp.newFolder("data", "d1");
		fAnalysis = fTmp.newFolder("analysis", "a1");
		new File(fAnalysis, "regions").mkdir();
		writeRegions(NAMES);
		for (int s = 1; s <= 3; s++) {
			try (PrintWriter out = new PrintWriter(new FileWriter(new File(fData, "s" + s + ".wig")))) {
				out.println("track type=wiggle_0 name=s" + s + "\nfixedStep chrom=chr1 start=1 step=10 span=10");
				// Each 2000 bp period holds one region in its first 1000 bp and zeros in the rest.
				// In s1, even regions fall from 9 to 2 in 125 bp steps and odd ones rise from 1 to
				// 8, and s3 is the mirror image. In s2, regions 0 to 3 rise from 2 to 6 and
				// regions 4 to 7 fall from 7 to 3. For example, pos 2250 gives off 250 in odd
				// region 1, so s1 is 1+250/125=3 and s2 is 2+250/200=3.
				for (int pos = 0; pos < 16000; pos += 10) {
					int off = pos % 2000;
					boolean a = pos / 2000 % 2 == 0;
					boolean up = pos < 8000; // s2 splits each group in two
					float v = off >= 1000 ? 0 : s == 2 ? (up ? 2 + off / 200 : 7 - off / 200) : (a == (s == 1) ? 9 - off / 125 : 1 + off / 125);
					out.println(Math.round(v * 10) / 10f);
				}
			}
		}
		// Only s1 and s2 are clustered; s3 is kept back for the overlay tests. s1 sets even
		// regions against odd ones and s2 sets regions 0 to 3 against 4 to 7, which the
		// sub-cluster tests use to split each cluster in two.
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(fAnalysis, "properties.txt")))) {
			out.println("org=hg18\ndataDir=d1\ndataFiles=s1.wig,s2.wig\ndataLabel=d1\ncolLabel=blue,orange");
			out.println("regions=r.gff\nregionLabel=r\nbinSize=100\nk=2");
		}
		new PreProcessing(fAnalysis).run();
		new KMeansClusterGenerator(fAnalysis).run();
	}

	/** Writes the regions file: region i is named names[i], or has no name where that is null */
	void writeRegions(String... names) throws Exception {
		// Overwrites any earlier regions file, so a test can rename regions after the analysis was
		// built. Each region is 1000 bp starting at i*2000+1; for example, region 2 is
		// chr1:4001-5000.
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(fAnalysis, "regions/r.gff")))) {
			for (int i = 0; i < names.length; i++) {
				out.println("chr1\tsrc\tregion\t" + (i * 2000 + 1) + "\t" + (i * 2000 + 1000) + "\t.\t+\t.\t"
						+ (names[i] == null ? "." : "Name=\"" + names[i] + "\""));
			}
		}
	}

	/** Waits for what the workers posted to the event thread */
	static void flush() throws Exception {
		// invokeAndWait of an empty task returns only after every event queued before it has run,
		// because the event queue runs tasks in order.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * Fails if the action started no thread, then waits at most a minute before flushing. A thread
	 * still running after the timeout is not an error here, so only the assertions that follow
	 * catch it.
	 */
	static void await(Thread t) throws Exception {
		assertNotNull(t);
		t.join(60000);
		flush();
	}

	/**
	 * Duplicate memberships would collapse into one entry, but the set form makes comparisons
	 * independent of cluster and member order.
	 */
	static Set<Set<Integer>> memberSets(Parameters p) {
		Set<Set<Integer>> sets = new HashSet<Set<Integer>>();
		for (DataMatrixCluster c : p.getClusters()) {
			sets.add(new HashSet<Integer>(c.getMemberPointers()));
		}
		return sets;
	}

	@Test
	public void browse() throws Exception {
		PatternBrowserGUI b = PatternBrowserGUI.load(fAnalysis);
		Parameters p = b.getDisplayData().getParam();
		// k=2 gives two list entries, and cluster 0 holds four of the eight regions.
		assertEquals(2, b.fClusterModel.size());
		assertEquals(4, p.getMemberPointers(0).size());
		// Selecting a cluster refills the member model with its member names in pointer order.
		b.fClusterList.setSelectedIndex(1);
		List<String> names = new ArrayList<String>();
		for (int m : p.getMemberPointers(1)) {
			names.add(NAMES[m]);
		}
		assertEquals(names, java.util.Collections.list(b.fMemberModel.elements()));

		// each cluster row paints its plots in the samples' colours
		BufferedImage img = new BufferedImage(500, 60, BufferedImage.TYPE_INT_RGB);
		// Renders row 0 off-screen with the list's own renderer. The size must be set before
		// painting, or the component has no area to draw into.
		java.awt.Component row = b.fClusterList.getCellRenderer().getListCellRendererComponent(b.fClusterList, 0, 0, false, false);
		row.setSize(500, 60);
		row.paint(img.getGraphics());
		Set<Integer> colours = new HashSet<Integer>();
		for (int x = 0; x < 500; x++) {
			for (int y = 0; y < 60; y++) {
				// The mask drops the alpha byte, so colours compare as plain RGB.
				colours.add(img.getRGB(x, y) & 0xffffff);
			}
		}
		// The colLabel values blue and orange are expected as these two RGB values.
		assertTrue(colours.contains(0x0000ff));
		assertTrue(colours.contains(0xffa500));
	}

	@Test
	public void subCluster() throws Exception {
		PatternBrowserGUI b = PatternBrowserGUI.load(fAnalysis);
		Parameters p = b.getDisplayData().getParam();
		// Memberships are copied before the split because subCluster changes p in place, as the
		// later checks on the same p show.
		Set<Integer> parent = new HashSet<Integer>(p.getMemberPointers(0));
		Set<Integer> other = new HashSet<Integer>(p.getMemberPointers(1));
		// Splitting cluster 0 in two puts the halves at indices 0 and 1 and moves the other
		// cluster to index 2. It also raises k, the cluster count and the list size to three.
		await(b.subCluster(0, 2));
		assertEquals(3, p.getNumClusters());
		assertEquals(3, p.getKvalue());
		assertEquals(3, b.fClusterModel.size());
		Set<Integer> union = new HashSet<Integer>(p.getMemberPointers(0));
		union.addAll(p.getMemberPointers(1));
		assertEquals(parent, union);
		assertEquals(other, new HashSet<Integer>(p.getMemberPointers(2)));
	}

	@Test
	public void subClusterTwoClustersAtOnce() throws Exception {
		PatternBrowserGUI b = PatternBrowserGUI.load(fAnalysis);
		Parameters p = b.getDisplayData().getParam();
		Set<Integer> first = new HashSet<Integer>(p.getMemberPointers(0));
		Set<Integer> second = new HashSet<Integer>(p.getMemberPointers(1));
		// The first split starts without waiting, so both workers can run at the same time. The
		// final cluster order is therefore not fixed, and the checks go by content.
		Thread t = b.subCluster(1, 2);
		await(b.subCluster(0, 2));
		await(t);
		assertEquals(4, p.getNumClusters());
		List<Integer> all = new ArrayList<Integer>();
		int inFirst = 0;
		for (DataMatrixCluster c : p.getClusters()) {
			// Every resulting cluster must lie inside one original cluster, with two inside the
			// first. Each of the eight regions must appear exactly once, so no member is lost or
			// doubled by the concurrent updates.
			assertTrue(first.containsAll(c.getMemberPointers()) || second.containsAll(c.getMemberPointers()));
			inFirst += first.containsAll(c.getMemberPointers()) ? 1 : 0;
			all.addAll(c.getMemberPointers());
		}
		assertEquals(2, inFirst); // each split in two
		assertEquals(NAMES.length, new HashSet<Integer>(all).size());
		assertEquals(NAMES.length, all.size());
	}

	@Test
	public void overlay() throws Exception {
		PatternBrowserGUI b = PatternBrowserGUI.load(fAnalysis);
		Set<Set<Integer>> before = memberSets(b.getDisplayData().getParam());
		// Overlaying s3 adds a third sample to every cluster without reclustering. Memberships
		// stay the same, and the new column gets the label green and a third entry in fMax.
		await(b.overlay(new File[] {new File(fData, "s3.wig")}));
		Parameters p = b.getDisplayData().getParam();
		assertEquals(3, p.getColLabels().length);
		assertEquals("green", p.getColLabels(2));
		assertEquals(3, p.getClusters().get(0).getValues().getNumSamples());
		assertEquals(before, memberSets(p));
		assertEquals(3, b.fMax.length);
	}

	@Test
	public void overlayThatFailsLeavesTheAnalysisAsItWas() throws Exception {
		File props = new File(fAnalysis, "properties.txt"); // without colLabel the overlay finds no labels for the old samples and fails
		Files.writeString(props.toPath(), Files.readString(props.toPath()).replace("colLabel=blue,orange", ""));
		PatternBrowserGUI b = PatternBrowserGUI.load(fAnalysis);
		Parameters p = b.getDisplayData().getParam();
		await(b.overlay(new File[] {new File(fData, "s3.wig")}));
		// A failed overlay must leave the browser on the very same Parameters object.
		assertSame(p, b.getDisplayData().getParam());
	}

	@Test
	public void find() throws Exception {
		PatternBrowserGUI b = PatternBrowserGUI.load(fAnalysis);
		Parameters p = b.getDisplayData().getParam();
		// The lookup ignores case: it selects both the cluster holding geneC and the member
		// itself.
		assertTrue(b.find("GENEC"));
		assertEquals(p.getClusterIndex("genec"), b.fClusterList.getSelectedIndex());
		assertEquals("geneC", b.fMemberList.getSelectedValue());
		assertFalse(b.find("other")); // two names
		// Typing into the find field refills the completion model with the names that start with
		// the text, here otherE and otherF.
		b.fFindField.setText("othe");
		assertEquals(2, b.fNameModel.size());
		b.fNameList.setSelectedIndex(1); // picking a completion finds it
		assertEquals("otherF", b.fMemberList.getSelectedValue());
		assertTrue(b.find("genx2"));
		assertEquals("genX2", b.fMemberList.getSelectedValue());
		assertFalse(b.find("nothing"));
	}

	@Test
	public void findCompletesShortNamesAndNamesAfterAnUnnamedRegion() throws Exception {
		// The analysis was clustered with the old names. Rewriting the file before load gives
		// region 0 no name and region 1 a two-letter name, and the checks show names are read from
		// the file as it is at load.
		writeRegions(null, "ab", "geneC", "geneD", "genX1", "genX2", "otherE", "otherF");
		PatternBrowserGUI b = PatternBrowserGUI.load(fAnalysis);
		b.fFindField.setText("othe");
		assertEquals(2, b.fNameModel.size());
		assertTrue(b.find("a")); // the only name that starts with 'a'
		assertEquals("ab", b.fMemberList.getSelectedValue());
	}

	@Test
	public void saveAs() throws Exception {
		PatternBrowserGUI b = PatternBrowserGUI.load(fAnalysis);
		// The saved copy must hold the browsed state: three clusters after the split and three
		// samples after the overlay.
		await(b.subCluster(1, 2));
		await(b.overlay(new File[] {new File(fData, "s3.wig")}));
		Set<Set<Integer>> browsed = memberSets(b.getDisplayData().getParam());
		File a2 = new File(fAnalysis.getParentFile(), "a2");
		b.saveAs(a2);
		Parameters p = PatternBrowserGUI.load(a2).getDisplayData().getParam();
		assertEquals(3, p.getNumClusters());
		assertEquals(browsed, memberSets(p));
		assertEquals(3, p.getSampleNames().size());
		// a2 is the directory the first saveAs wrote, so this second save targets the same place.
		b.saveAs(a2); // under the open analysis's own name: in place, nothing copied onto itself
		assertEquals(browsed, memberSets(PatternBrowserGUI.load(a2).getDisplayData().getParam()));
	}

	@Test
	public void copyAnalysisDirCopiesTheClusterDirs() throws Exception {
		Parameters p = PatternBrowserGUI.load(fAnalysis).getDisplayData().getParam();
		File a3 = new File(fAnalysis.getParentFile(), "a3");
		// The target's clusters directory must receive a copy of the cluster directory holding the
		// same file names.
		p.copyAnalysisDir(a3);
		File copy = new File(a3, "clusters/" + p.getClusterDir().getName());
		assertEquals(new HashSet<String>(Arrays.asList(p.getClusterDir().list())), new HashSet<String>(Arrays.asList(copy.list())));
	}

	@Test
	public void window() throws Exception {
		// Needs a display, so the test is skipped on headless machines.
		assumeFalse(GraphicsEnvironment.isHeadless());
		GUI g = new GUI();
		g.run();
		assertTrue(g.fFrame.isVisible());
		// open runs on the event thread, as Swing requires. Afterwards the browser is the frame's
		// first content component and shows the two clusters.
		SwingUtilities.invokeAndWait(() -> g.open(fAnalysis));
		assertSame(g.fBrowser, g.fFrame.getContentPane().getComponent(0));
		assertEquals(2, g.fBrowser.fClusterModel.size());
		SwingUtilities.invokeAndWait(g.fFrame::dispose);
	}
}
