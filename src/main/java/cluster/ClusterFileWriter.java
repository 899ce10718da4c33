package cluster;

import annotations.gComponent;

import gData.DataWindow;

import indexing.LookupDataMatrix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Writes each cluster to a file of its own in the cluster dir, cluster_<index>.txt:
 * a "mean" line per sample (sample name, data file, bin size, mean values) and a
 * "member" line per member region (pointer, chr, start, end, strand, name).
 */
public class ClusterFileWriter {

	public void writeClusters(List<DataMatrixCluster> clusters, LookupDataMatrix lookupMatrix,
			List<gComponent> regions, File clusterDir) throws IOException {
		for (int i = 0; i < clusters.size(); i++) {
			DataMatrixCluster c = clusters.get(i);
			try (PrintWriter out = new PrintWriter(new FileWriter(new File(clusterDir, "cluster_" + i + ".txt")))) {
				for (int s = 0; s < c.getValues().getNumSamples(); s++) {
					DataWindow w = c.getValues().getDataWindow(s);
					StringBuilder values = new StringBuilder();
					for (Float v : w.getValues()) {
						values.append(values.length() == 0 ? "" : ",").append(v);
					}
					out.println("mean\t" + lookupMatrix.getSampleName(s) + "\t" + w.getFileWrapper().getFileName()
							+ "\t" + w.getBinSize() + "\t" + values);
				}
				for (int p : c.getMemberPointers()) {
					gComponent r = regions.get(p);
					String name = r.getAttributes().get("Name");
					out.println("member\t" + p + "\t" + r.getSeqName() + "\t" + r.getStart() + "\t" + r.getEnd()
							+ "\t" + r.getStrand() + "\t" + (name == null ? "." : name));
				}
			}
		}
	}
}
