/*
 * Writes small data and region files, runs PreProcessing directly or through Launcher, and reads
 * the results back through Parameters and the indexing classes. The tests check per-step values
 * and sample stats for wiggle and bedGraph data, binning by size or count with exp normalisation,
 * and global against regional stats. They also check how lookups are clipped to whole steps and
 * placed by strand. Finally, they check the errors for an unknown data file, a missing data
 * directory and a missing regions file.
 */
package preProcessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import annotations.gComponent;

import indexing.LookupDataMatrix;
import indexing.LookupDataWindow;
import indexing.LookupFeature;
import indexing.LookupFile;
import indexing.RefLookupDataMatrix;
import indexing.RegionLookupDataMatrix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import launch.Launcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import parameters.Parameters;
import stats.SampleStats;

public class PreProcessingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the unbinned values of one sample in one region, one per data step, for comparison
	 * with what was written.
	 */
	private static List<Float> values(LookupDataMatrix m, int sample, int region) {
		return m.getWindow(sample, region).computeDataValues(0f).getValues();
	}

	@Test
	public void wigIndexAndStatsAreReadBack() throws Exception {
		File dir = Workspace.wigs(tmp.getRoot()).analysis("dataFiles=s1.wig,s2.wig\ncolLabel=blue,orange\nbinSize=100\n");
		Launcher.main(new String[] {"-p", "-a", dir.getPath()});
		// Only the existence of the index and stats files is checked here; their contents are read
		// back below.
		assertTrue(new File(dir, "indices/s2.r.index").isFile());
		assertTrue(new File(dir, "stats/s1.r.b100.norm-none.stats-regional.stats").isFile());

		Parameters p = new Parameters();
		p.setProperties(dir);
		LookupDataMatrix m = p.getLookupMatrix();
		assertEquals(Workspace.REGIONS, m.getNumSlices());
		for (int s = 0; s < 2; s++) {
			for (int i = 0; i < Workspace.REGIONS; i++) {
				List<Float> v = values(m, s, i);
				assertEquals(100, v.size());
				for (int j = 0; j < 100; j++)
					assertEquals(i == 5 ? 0f : Workspace.value(i, j, s), v.get(j), 1e-5);
			}
		}
		// each region bins to 0.5 .. 9.5 (+1 in s2)
		assertEquals(5.0, p.getStats().get(0).getMedian(), 1e-4);
		// s2 lies 1 above s1, so its largest bin is 9.5+1=10.5.
		assertEquals(10.5f, p.getStats().get(1).getMax(), 1e-4);
		// The values 0.5 to 9.5 have a population standard deviation of sqrt(99/12), about 2.8723.
		assertEquals(2.8723, p.getStats().get(0).getStdDev(), 1e-3);
	}

	@Test
	public void colLabelOrDataFilesMayBeLeftOut() throws Exception {
		// Without colLabel, preprocessing still indexes both samples.
		File dir = Workspace.wigs(tmp.newFolder()).analysis("dataFiles=s1.wig,s2.wig\nbinSize=100\n");
		new PreProcessing(dir).run();
		assertTrue(new File(dir, "indices/s2.r.index").isFile());
		dir = Workspace.wigs(tmp.newFolder()).analysis("colLabel=blue,orange\nbinSize=100\n"); // all files of the data dir
		new PreProcessing(dir).run();
		assertTrue(new File(dir, "indices/s2.r.index").isFile());
	}

	@Test
	public void numBinsWithExpNormalisationWritesNormStats() throws Exception {
		File dir = Workspace.wigs(tmp.getRoot()).analysis("dataFiles=s1.wig,s2.wig\ncolLabel=blue,orange\nnumBins=5\nnormType=exp\n");
		new PreProcessing(dir).run();
		assertTrue(new File(dir, "normStats/s2.r.nb5.norm-exp.stats-regional.normStats").isFile());

		Parameters p = new Parameters();
		p.setProperties(dir);
		// five bins of 1, 3, 5, 7, 9: the median normalises to 0.5
		assertEquals(5.0, p.getStats().get(0).getMedian(), 1e-4);
		assertEquals(0.5, p.getNormStats().get(0).getMedian(), 1e-4);
		List<SampleStats> stats = p.getStats();
		// Asking for 5 bins with exp normalisation maps the middle bin, 5, to the normalised
		// median 0.5.
		assertEquals(0.5f, p.getLookupMatrix().computeDataValues(0f, 5, false, "exp", stats)
				.getDataSlice(0).getDataWindow(0).getValues().get(2), 1e-5);
	}

	@Test
	public void bedGraphValuesCoverTheirIntervals() throws Exception {
		Workspace ws = new Workspace(tmp.getRoot(), "bg")
				.regions("chr1\tt\tr\t1\t200\t.\t+\t.\tName=\"a\"\n"
						+ "chr1\tt\tr\t121\t320\t.\t+\t.\tName=\"c\"\n"
						+ "chr1\tt\tr\t1001\t1200\t.\t+\t.\tName=\"d\"\n")
				.data("b1.bedGraph", "track type=bedGraph name=\"bg one\"\n"
						+ "chr1\t0\t100\t2.5\nchr1\t100\t150\t4.0\nchr1\t300\t400\t1.5\nchr2\t50\t60\t7.0\n");
		File dir = ws.analysis("dataFiles=b1.bedGraph\ncolLabel=green\nnumBins=4\n");
		new PreProcessing(dir).run();

		Parameters p = new Parameters();
		p.setProperties(dir);
		assertEquals("bg one", p.getSampleNames().get(0));
		LookupDataMatrix m = p.getLookupMatrix();
		int[] starts = {1, 121, 1001};
		for (int r = 0; r < 3; r++) {
			List<Float> v = values(m, 0, r);
			assertEquals(200, v.size());
			for (int b = 0; b < 200; b++) {
				int pos = starts[r] + b;
				// bedGraph starts are 0-based and ends exclusive, so 0..100 covers bases 1..100
				// and 300..400 covers 301..400. Region d lies past all chr1 data and reads 0
				// throughout, and the chr2 line touches no region.
				float expected = pos <= 100 ? 2.5f : pos <= 150 ? 4.0f : (pos > 300 && pos <= 400) ? 1.5f : 0f;
				assertEquals("region " + r + " base " + pos, expected, v.get(b), 1e-6);
			}
		}
		// bins of 50: a gives 2.5 2.5 4 -, c gives 4 - - 1.5
		assertEquals(2.5, p.getStats().get(0).getMedian(), 1e-6);
	}

	/**
	 * Builds 200 blocks of 100 steps, one every 10 kb on chr1, where block b holds (b%7)+1 plus
	 * 0.0 to 0.9. The two regions cover only blocks 0 and 10, with values 1.x and 4.x, while the
	 * genome holds 1.x to 7.x.
	 */
	private static String backgroundWig() {
		StringBuilder s = new StringBuilder("track type=wiggle_0 name=g1\n");
		for (int b = 0; b < 200; b++) {
			s.append("fixedStep chrom=chr1 start=" + (1 + b * 10000) + " step=10 span=10\n");
			for (int j = 0; j < 100; j++)
				s.append((b % 7) + 1 + (j % 10) / 10f).append("\n");
		}
		return s.toString();
	}

	/**
	 * Runs preprocessing of the background data over two regions with the given extra settings and
	 * returns the first sample's stats.
	 */
	private SampleStats stats(String properties) throws IOException {
		Workspace ws = new Workspace(tmp.getRoot(), "g").data("g1.wig", backgroundWig())
				.regions("chr1\tt\tr\t1\t1000\t.\t+\t.\t.\nchr1\tt\tr\t100001\t101000\t.\t+\t.\t.\n");
		File dir = ws.analysis("dataFiles=g1.wig\ncolLabel=blue\n" + properties);
		new PreProcessing(dir).run();
		Parameters p = new Parameters();
		p.setProperties(dir);
		return p.getStats().get(0);
	}

	@Test
	public void globalStatsSampleTheGenome() throws Exception {
		SampleStats regional = stats("binSize=1000\n");
		SampleStats global = stats("binSize=1000\nstatsType=global\n");
		// Regional stats see only 1.x and 4.x, so their median differs from the genome-wide one. A
		// repeated global run must give the same median exactly.
		assertNotEquals(regional.getMedian(), global.getMedian(), 1e-3);
		assertEquals(global.getMedian(), stats("binSize=1000\nstatsType=global\n").getMedian(), 0);
		assertTrue(stats("binSize=100\nstatsType=global\n").getMax() > 0);
		try {
			// Global stats are accepted with binSize; with numBins, preprocessing throws.
			stats("numBins=4\nstatsType=global\n");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("Can only use the 'global' stats option"));
		}
	}

	/** A fixedStep block of n 10 bp steps whose values count on from first */
	private static String block(int start, int n, int first) {
		StringBuilder s = new StringBuilder("fixedStep chrom=chr1 start=" + start + " step=10 span=10\n");
		for (int j = 0; j < n; j++)
			s.append(first + j).append("\n");
		return s.toString();
	}

	/**
	 * Lists a window's lookups as space-separated start..end pairs.
	 */
	private static String lookups(LookupDataWindow w) {
		StringBuilder s = new StringBuilder();
		for (LookupFeature f : w.getLookups())
			s.append(" " + f.getStart() + ".." + f.getEnd());
		return s.toString().trim();
	}

	@Test
	public void lookupsAreClippedByWholeStepsAndKeepTheirStrandColumn() throws Exception {
		// the sample's value is its 10 bp step's number, counted from chr1:1
		Workspace ws = new Workspace(tmp.getRoot(), "d1")
				.data("ref.wig", "track type=wiggle_0 name=ref\n" + block(1001, 30, 0) + block(1301, 10, 0))
				.data("s.wig", "track type=wiggle_0 name=s\n" + block(1, 100, 0) + block(1001, 30, 100) + block(1301, 70, 130));
		LookupFile ref = new LookupFile(new File(ws.dataDir, "ref.wig"));
		LookupFile s = new LookupFile(new File(ws.dataDir, "s.wig"));
		RefLookupDataMatrix m = new RefLookupDataMatrix(ref.getFileWrapper().getFileName());
		// 600 is the window width around each reference feature: ref's blocks 1001..1300 and
		// 1301..1400 give the windows named below.
		m.computeWigMatrix(List.of(ref, s), 600);
		// windows 851..1451 and 1051..1651 around the reference features
		assertEquals("851..1000 1001..1300 1301..1450", lookups(m.getWindow(1, 0)));
		// The last step of s, 1451..1460, is cut because it does not lie wholly in the window, so
		// the last lookup ends at 1450. The first step, 851..860, is step 85 counted from chr1:1.
		assertEquals(85f, m.getWindow(1, 0).computeDataValues(0f).getValues().get(0), 0);
		// ref's own data stops at 1400, so its second window's lookups end there although the
		// window runs on to 1651.
		assertEquals("1051..1300 1301..1400", lookups(m.getWindow(0, 1)));

		// a minus-strand region, data asked for the plus strand: the second column
		RegionLookupDataMatrix r = new RegionLookupDataMatrix();
		// The -1 marks the region as minus strand. The region 101..300 lies inside the first block
		// of s, so its single lookup covers the whole region.
		r.findStrandCorrectedOverlapsWithRegions(new ArrayList<gComponent>(List.of(new gComponent("1", "t", "r", 101, 300, -1))), s, 1, 0, "s");
		assertEquals(2, r.getSlice(0).getNumSamples());
		assertEquals(null, r.getSlice(0).getWindow(0));
		assertEquals("101..300", lookups(r.getSlice(0).getWindow(1)));
	}

	@Test
	public void unreadableDataFileStopsTheRun() throws Exception {
		// notes.txt has no track line, so its type cannot be told. The run throws an IOException,
		// and no stats file is left for it.
		File dir = Workspace.wigs(tmp.getRoot()).data("notes.txt", "no track here\n")
				.analysis("dataFiles=s1.wig,notes.txt\ncolLabel=blue,orange\nbinSize=100\n");
		try {
			new PreProcessing(dir).run();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().endsWith("notes.txt has an unknown data file type"));
		}
		assertFalse(new File(dir, "stats/notes.r.b100.norm-none.stats-regional.stats").exists());
	}

	@Test
	public void wrongDataDirOrRegionsFileIsReported() throws Exception {
		Workspace ws = Workspace.wigs(tmp.getRoot());
		File dir = ws.analysis("dataFiles=s1.wig\ncolLabel=blue\nbinSize=100\n");
		File moved = new File(tmp.getRoot(), "moved");
		// Moving the data directory away makes the constructor itself fail. Moving it back lets
		// the second check reach the missing regions file.
		ws.dataDir.renameTo(moved);
		try {
			new PreProcessing(dir);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("No such data directory"));
		}
		moved.renameTo(ws.dataDir);
		new File(dir, "regions/r.gff").delete();
		try {
			new PreProcessing(dir);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("No such file"));
		}
	}
}
