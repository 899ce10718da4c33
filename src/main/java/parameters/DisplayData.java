package parameters;

import gData.DataMatrix;

import indexing.LookupDataMatrix;

/**
 * The analysis shown in the pattern browser.
 */
public class DisplayData {
	protected Parameters fParam;

	public DisplayData(Parameters param) {
		fParam = param;
	}

	public Parameters getParam() {
		return fParam;
	}

	/** The data matrix of the members of cluster cIndex, in the order of its member pointers */
	public DataMatrix getSubMatrix(int cIndex) {
		LookupDataMatrix lMatrix = fParam.getLookupMatrix();
		int n = fParam.getAbsLength() ? fParam.getBinSize() : fParam.getNumBins();
		DataMatrix m = new DataMatrix();
		for (int p : fParam.getMemberPointers(cIndex)) {
			m.addDataSlice(lMatrix.computeDataSliceValues(p, fParam.getPadValue(), n, fParam.getAbsLength(),
					fParam.getNormType(), fParam.getStats(), null));
		}
		return m;
	}
}
