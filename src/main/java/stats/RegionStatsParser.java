package stats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Reads the stats of the first sample of a file that RegionStatsWriter wrote;
 * null if there is no such file.
 */
public class RegionStatsParser {
	private static Logger logger = Logger.getLogger(RegionStatsParser.class.getName());

	public SampleStats readStats(String path) {
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\t");
				SampleStats s = new SampleStats(f[0], Float.parseFloat(f[1]));
				s.fCount = Integer.parseInt(f[2]);
				s.fMean = Double.parseDouble(f[3]);
				s.fMedian = Double.parseDouble(f[4]);
				s.fStdDev = Double.parseDouble(f[5]);
				s.fMax = Float.parseFloat(f[6]);
				return s;
			}
		} catch (IOException e) {
			logger.fine(getClass() + ": " + e.getMessage());
		}
		return null;
	}
}
