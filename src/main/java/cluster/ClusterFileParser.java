/*
 * Rebuilds DataMatrixCluster objects from the cluster_<i>.txt files of a directory. It counts up
 * from 0 and stops at the first missing index, so a gap hides all later clusters. Each "mean" line
 * becomes one DataWindow of the cluster's mean slice, in file order. Each "member" line adds its
 * pointer, and other lines are skipped.
 */
package cluster;

import gData.DataSlice;
import gData.DataWindow;

import indexing.FileWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the clusters that ClusterFileWriter wrote, in the order of their index.
 */
public class ClusterFileParser {

	public List<DataMatrixCluster> parseClusters(File clusterDir) throws IOException {
		List<DataMatrixCluster> clusters = new ArrayList<DataMatrixCluster>();
		for (int i = 0; new File(clusterDir, "cluster_" + i + ".txt").isFile(); i++) {
			DataMatrixCluster c = new DataMatrixCluster();
			DataSlice mean = new DataSlice(null, 0, 0, 0);
			try (BufferedReader in = new BufferedReader(new FileReader(new File(clusterDir, "cluster_" + i + ".txt")))) {
				String line;
				while ((line = in.readLine()) != null) {
					String[] f = line.split("\t");
					if (f[0].equals("mean")) {
						String[] v = f[4].split(",");
						List<Float> values = new ArrayList<Float>(v.length);
						for (String s : v) {
							values.add(Float.valueOf(s));
						}
						int binSize = Integer.parseInt(f[3]);
						// The window spans bins times bin size bases from 0; for example, 50
						// values with a bin size of 20 give an end of 999.
						DataWindow w = new DataWindow(new FileWrapper(f[2]), f[1], null, 0, 0,
								values.size() * binSize - 1, binSize, values.size());
						w.setValues(values);
						mean.addDataWindow(w);
					} else if (f[0].equals("member")) {
						// Only the pointer is read; chr, start, end, strand and name on the line
						// are left to the regions list.
						c.addMemberPointer(Integer.parseInt(f[1]));
					}
				}
			}
			c.setValues(mean);
			clusters.add(c);
		}
		return clusters;
	}
}
