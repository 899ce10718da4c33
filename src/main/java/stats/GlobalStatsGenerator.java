package stats;

import annotations.gComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import parameters.Parameters;

public class GlobalStatsGenerator extends StatsGenerator {
	
	public GlobalStatsGenerator(Parameters p) {
		super(p);
	}
	
	public List<gComponent> randomlySample() {
		List<gComponent> regions = null;
		// Returns null, not an empty list, when absolute-length mode is off.
		if (fParam.getAbsLength())
			regions = randomlySampleFixedBins();
		return regions;
	}
	
	/**
	 * Randomly picks 1% of the genome's fixed-size bins, using a fixed seed,
	 * and maps each sampled genome position to a chromosome-relative region;
	 * a position whose bin would run past its chromosome's end is drawn again.
	 * @return the sampled regions
	 */
	protected List<gComponent> randomlySampleFixedBins() {
		long gSize = fParam.getGenomeSize();
		int binSize = fParam.getBinSize();
		long binCount = gSize / binSize;
		// Integer division floors the count: 3,000,000 bins give 30,000 samples, and fewer than
		// 100 bins give none.
		int binSampleCount = (int)(binCount * 100 / 10000);
		List<gComponent> rRegions = new ArrayList<gComponent>(binSampleCount);
		// The fixed seed makes every run draw the same regions.
		Random generator = new Random(10);
		String[] cNames = fParam.getChrNames();
		Integer[] cSizes = fParam.getChrSizes();
		while (rRegions.size() < binSampleCount) {
			long gPos = Math.abs(generator.nextLong()) % (gSize - binSize);
			long cumulativeSize = 0;
			for (int i = 0; i < cSizes.length; i++) {
				cumulativeSize += cSizes[i];
				if (gPos < cumulativeSize) {
					long pos = gPos - (cumulativeSize - cSizes[i]);
					String chr = cNames[i];
					if (pos + binSize <= cSizes[i]) {
						// The end is inclusive, so pos 0 with bin size 1000 spans 0 to 999.
						rRegions.add(new gComponent(chr, "", "", (int)pos, (int)pos + binSize - 1, 0));
					}
					break;
				}
			}
		}
		return rRegions;
	}
}
