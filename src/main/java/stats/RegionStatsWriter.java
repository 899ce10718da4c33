/*
 * Writes one header line, then one tab-separated line per sample in list order; RegionStatsParser
 * skips the header by its leading #.
 */
package stats;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Logger;

/**
 * Writes the stats of each sample, one line each, as RegionStatsParser reads them.
 */
public class RegionStatsWriter {
	private static Logger logger = Logger.getLogger(RegionStatsWriter.class.getName());

	protected List<SampleStats> fStats;

	public RegionStatsWriter(List<SampleStats> stats) {
		fStats = stats;
	}

	public void writeStats(String path) {
		try (PrintWriter out = new PrintWriter(new FileWriter(path))) {
			out.println("#sampleName\tpadValue\tcount\tmean\tmedian\tstdDev\tmax");
			for (SampleStats s : fStats) {
				out.println(s.fSampleName + "\t" + s.fPadValue + "\t" + s.fCount + "\t" + s.fMean + "\t"
						+ s.fMedian + "\t" + s.fStdDev + "\t" + s.fMax);
			}
		} catch (IOException e) {
			// A write error is logged, not thrown, so callers cannot tell that the file is missing
			// or partial.
			logger.severe(getClass() + ": " + e.getMessage());
		}
	}
}
