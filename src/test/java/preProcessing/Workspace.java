package preProcessing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A Spark workspace in a folder: data/<dataDir>/ files and analysis/a1/ with its
 * regions and properties.
 */
public class Workspace {
	public final File dataDir;
	public final File analysisDir;

	public Workspace(File root, String dataDir) {
		this.dataDir = new File(root, "data/" + dataDir);
		// Every workspace on one root shares analysis/a1, so a later one overwrites its regions
		// and properties.
		this.analysisDir = new File(root, "analysis/a1");
		new File(analysisDir, "regions").mkdirs();
		this.dataDir.mkdirs();
	}

	public Workspace data(String name, String text) throws IOException {
		Files.writeString(new File(dataDir, name).toPath(), text);
		return this;
	}

	public Workspace regions(String gff) throws IOException {
		Files.writeString(new File(analysisDir, "regions/r.gff").toPath(), gff);
		return this;
	}

	public File analysis(String properties) throws IOException {
		Files.writeString(new File(analysisDir, "properties.txt").toPath(),
				"org=hg18\ndataDir=" + dataDir.getName() + "\nregions=r.gff\nregionLabel=r\ndataLabel=d\n" + properties);
		return analysisDir;
	}

	/** Six 1000 bp regions, gene0..gene5: the even ones rise, the odd ones fall, gene5 has no data */
	public static final int REGIONS = 6;

	public static String gff() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < REGIONS; i++)
			s.append("chr1\ttest\tregion\t" + (1 + i * 2000) + "\t" + (1000 + i * 2000) + "\t.\t+\t.\tName=\"gene" + i + "\"\n");
		return s.toString();
	}

	/** The value of region i at its j-th 10 bp step, sample offset added */
	public static float value(int i, int j, int offset) {
		// j / 10 is integer division, so ten steps share a value: j 0..9 gives 0.5 in even regions
		// and 9.5 in odd ones, and each 100 bp bin averages to that value.
		return (i % 2 == 0 ? j / 10 + 0.5f : 9.5f - j / 10) + offset;
	}

	public static String wig(String sample, int offset) {
		StringBuilder s = new StringBuilder("track type=wiggle_0 name=" + sample + "\n");
		// Only REGIONS - 1 blocks are written, so gene5 gets none.
		for (int i = 0; i < REGIONS - 1; i++) {
			s.append("fixedStep chrom=chr1 start=" + (1 + i * 2000) + " step=10 span=10\n");
			for (int j = 0; j < 100; j++)
				s.append(value(i, j, offset)).append("\n");
		}
		return s.toString();
	}

	/** A workspace of two fixedStep samples, s1 and s2 (s1 + 1), over the six regions */
	public static Workspace wigs(File root) throws IOException {
		return new Workspace(root, "d1").regions(gff()).data("s1.wig", wig("s1", 0)).data("s2.wig", wig("s2", 1));
	}
}
