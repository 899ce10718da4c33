/*
 * Runs preprocessing and clustering on workspaces written by the Workspace helper, then reads the
 * results back through Parameters. The tests check that k-means separates rising from falling
 * regions and that stored cluster means equal means recomputed from the members. They also check
 * that region names resolve to their cluster and member and that minus-strand regions are read
 * from their end. Finally, they check that k=1 is refused and that the same directory clusters
 * once the properties file says k=2.
 */
package kMeansClustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cluster.DataMatrixCluster;

import gData.DataWindow;

import indexing.LookupDataMatrix;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import launch.Launcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import parameters.Parameters;
import preProcessing.PreProcessing;
import preProcessing.Workspace;

public class KMeansClusterGeneratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void clustersSeparateTheShapesAndAreReadBack() throws Exception {
		File dir = Workspace.wigs(tmp.getRoot()).analysis("dataFiles=s1.wig,s2.wig\ncolLabel=blue,orange\nbinSize=100\nk=2\n");
		new PreProcessing(dir).run();
		// Clustering through Launcher with -c -a follows preprocessing of the same directory. The
		// checked output path carries the settings binSize=100 and k=2.
		Launcher.main(new String[] {"-c", "-a", dir.getPath()});
		assertTrue(new File(dir, "clusters/r.d.b100.k2.norm-none.stats-regional.clusters/cluster_1.txt").isFile());

		Parameters p = new Parameters();
		p.setProperties(dir);
		List<DataMatrixCluster> clusters = p.getClusters();
		assertEquals(2, clusters.size());
		List<Integer> all = new ArrayList<Integer>();
		for (DataMatrixCluster c : clusters) {
			all.addAll(c.getMemberPointers());
			// rising and falling regions never share a cluster (gene5, without data, may join either)
			int parity = -1;
			for (int m : c.getMemberPointers()) {
				if (m == 5)
					continue;
				// parity keeps the remainder of the first member with data, and every later member
				// must match it, so even and odd pointers never share a cluster.
				assertTrue(parity == -1 || parity == m % 2);
				parity = m % 2;
			}
			// the mean read back is the mean of the members' data
			DataMatrixCluster computed = c.clone();
			computed.computeMeanSlice(p.getLookupMatrix(), 0f, 100, true, "none", null);
			for (int s = 0; s < 2; s++)
				assertEquals(computed.getValues().getDataWindow(s).getValues(), c.getValues().getDataWindow(s).getValues());
		}
		Collections.sort(all);
		// Together, the clusters hold each of the six regions exactly once.
		assertEquals(List.of(0, 1, 2, 3, 4, 5), all);

		// the region names lead to their cluster and member
		assertEquals(List.of("gene0", "gene1", "gene2", "gene3", "gene4", "gene5"), p.getPossibleNames("Gen"));
		// getIndexInCluster gives the position in the member list, so reading that position from
		// the cluster's pointers must return region 4.
		int c = p.getClusterIndex("gene4");
		assertEquals(4, (int) clusters.get(c).getMemberPointers().get(p.getIndexInCluster("gene4")));
	}

	@Test
	public void minusStrandRegionsReadFromTheirEnd() throws Exception {
		// all regions on the minus strand: gene0, gene2 and gene4 rise along the genome
		File dir = new Workspace(tmp.getRoot(), "d1").regions(Workspace.gff().replace("\t+\t", "\t-\t"))
				.data("s1.wig", Workspace.wig("s1", 0)).analysis("dataFiles=s1.wig\ncolLabel=blue\nbinSize=100\nk=2\n");
		new PreProcessing(dir).run();
		Launcher.main(new String[] {"-c", "-a", dir.getPath()});
		Parameters p = new Parameters();
		p.setProperties(dir);
		List<Float> falling = new ArrayList<Float>();
		// Ten 100 bp bins read from the region's end fall from 9.5 to 0.5.
		for (int b = 0; b < 10; b++)
			falling.add(9.5f - b);
		LookupDataMatrix m = p.getLookupMatrix();
		assertEquals(falling, m.computeDataValues(0f, 100, true).getDataSlice(0).getDataWindow(0).getValues());
		// per 10 bp step: a copy, max normalisation and thresholds keep the order
		DataWindow w = m.computeDataValues(0f).getDataSlice(0).getDataWindow(0);
		assertEquals(9.5f, w.getValues().get(0), 0);
		assertEquals(w.getValues(), w.clone().getValues());
		List<Float> norm = m.computeDataValues(0f, "max", p.getStats()).getDataSlice(0).getDataWindow(0).getValues();
		// Max normalisation divides by the largest value, 9.5, so the first step becomes 1 and the
		// last 0.5/9.5.
		assertEquals(List.of(1f, 0.5f / 9.5f), List.of(norm.get(0), norm.get(99)));
		List<Float> t = m.computeDataValues(0f, new Vector<Float>(List.of(5f))).getDataSlice(0).getDataWindow(0).getValues();
		// With a threshold of 5, the first step (9.5) maps to 0 and the last (0.5) to -1.
		assertEquals(List.of(0f, -1f), List.of(t.get(0), t.get(99)));
		// the cluster of gene0 (with gene5, without data, maybe) falls as well
		for (DataMatrixCluster c : p.getClusters())
			if (c.getMemberPointers().contains(0))
				assertTrue(c.getValues().getDataWindow(0).getValues().get(0) > c.getValues().getDataWindow(0).getValues().get(9));
	}

	@Test
	public void mainRefusesASingleCluster() throws Exception {
		// Uses numBins instead of binSize, and k=1, which main rejects with an
		// IllegalArgumentException.
		File dir = Workspace.wigs(tmp.getRoot()).analysis("dataFiles=s1.wig\ncolLabel=blue\nnumBins=10\nk=1\n");
		new PreProcessing(dir).run();
		try {
			KMeansClusterGenerator.main(new String[] {dir.getPath()});
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("k value must be greater than 1", e.getMessage());
		}
		// After k is raised to 2 in the properties file, the same preprocessed directory clusters
		// without a new preprocessing run.
		Files.writeString(new File(dir, "properties.txt").toPath(),
				Files.readString(new File(dir, "properties.txt").toPath()).replace("k=1", "k=2"));
		KMeansClusterGenerator.main(new String[] {dir.getPath()});
		assertTrue(new File(dir, "clusters/r.d.nb10.k2.norm-none.stats-regional.clusters/cluster_1.txt").isFile());
	}
}
