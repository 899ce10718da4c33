package stats;

import indexing.RegionLookupDataMatrix;

import java.util.List;

import parameters.Parameters;

/**
 * Computes the stats of each sample of a lookup matrix, binned as the analysis bins its
 * data, and the stats of the values normalized with them.
 */
public class StatsGenerator {
	protected Parameters fParam;
	protected List<SampleStats> fStats;
	protected List<SampleStats> fNormStats;

	public StatsGenerator(Parameters p) {
		fParam = p;
	}

	public void computeStats(RegionLookupDataMatrix matrix) {
		int n = fParam.getAbsLength() ? fParam.getBinSize() : fParam.getNumBins();
		fStats = matrix.computePositionStats(fParam.getPadValue(), n, fParam.getAbsLength());
		fNormStats = matrix.computePositionStats(fParam.getPadValue(), n, fParam.getAbsLength(),
				fParam.getNormType(), fStats);
	}

	public List<SampleStats> getStats() {
		return fStats;
	}

	public List<SampleStats> getNormStats() {
		return fNormStats;
	}
}
