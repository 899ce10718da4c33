/*
 * Keeps a cluster as indices into a list of regions, plus a slice holding, per sample, the mean of
 * its members' windows. computeMeanSlice fetches each member's slice from a DataMatrix, or
 * computes it from a LookupDataMatrix, and meanSlice averages the slices bin by bin. compareTo
 * puts larger clusters first.
 */
package cluster;

import gData.DataMatrix;
import gData.DataSlice;
import gData.DataWindow;

import indexing.LookupDataMatrix;

import java.util.ArrayList;
import java.util.List;

import stats.SampleStats;

/**
 * A cluster: pointers to its member regions (slices of a data matrix) and the mean of
 * their values per sample. Clusters sort by size, the largest first.
 */
public class DataMatrixCluster implements Comparable<DataMatrixCluster>, Cloneable {
	/**
	 * Indices of the member regions, used with both the data matrix and the region list;
	 * duplicates are not checked.
	 */
	protected List<Integer> fMemberPointers;
	/**
	 * Null until computeMeanSlice or setValues is called.
	 */
	protected DataSlice fValues;

	public DataMatrixCluster() {
		fMemberPointers = new ArrayList<Integer>();
	}

	public DataMatrixCluster(int size) {
		fMemberPointers = new ArrayList<Integer>(size);
	}

	public void addMemberPointer(int pointer) {
		fMemberPointers.add(pointer);
	}

	public List<Integer> getMemberPointers() {
		return fMemberPointers;
	}

	/**
	 * Keeps the list passed in, not a copy, so later changes to that list show up here.
	 */
	public void setMemberPointers(List<Integer> pointers) {
		fMemberPointers = pointers;
	}

	public DataSlice getValues() {
		return fValues;
	}

	public void setValues(DataSlice values) {
		fValues = values;
	}

	public void computeMeanSlice(DataMatrix matrix) {
		List<DataSlice> slices = new ArrayList<DataSlice>(fMemberPointers.size());
		for (int p : fMemberPointers) {
			slices.add(matrix.getDataSlice(p));
		}
		// A cluster without members gets null values.
		fValues = meanSlice(slices);
	}

	public void computeMeanSlice(LookupDataMatrix matrix, float padValue, int n, boolean absLength,
			String normType, List<SampleStats> stats) {
		List<DataSlice> slices = new ArrayList<DataSlice>(fMemberPointers.size());
		for (int p : fMemberPointers) {
			slices.add(matrix.computeDataSliceValues(p, padValue, n, absLength, normType, stats, null));
		}
		fValues = meanSlice(slices);
	}

	/** The bin by bin mean of each sample's windows; null without members */
	protected static DataSlice meanSlice(List<DataSlice> slices) {
		if (slices.isEmpty()) {
			return null;
		}
		DataSlice first = slices.get(0);
		DataSlice mean = new DataSlice(null, 0, 0, 0);
		for (int s = 0; s < first.getNumSamples(); s++) {
			DataWindow w = first.getDataWindow(s);
			// Bin count and bin size come from the first slice. Every other slice needs at least
			// as many bins per sample, or get(b) throws.
			float[] sums = new float[w.getBinNum()];
			for (DataSlice slice : slices) {
				List<Float> values = slice.getDataWindow(s).getValues();
				for (int b = 0; b < sums.length; b++) {
					sums[b] += values.get(b);
				}
			}
			List<Float> means = new ArrayList<Float>(sums.length);
			for (float sum : sums) {
				// The sum is divided by the member count; for example, bins of 2.0 and 4.0 over
				// two members give 3.0.
				means.add(sum / slices.size());
			}
			DataWindow mw = new DataWindow(w.getFileWrapper(), w.getSampleName(), null, 0, 0,
					w.getBinNum() * w.getBinSize() - 1, w.getBinSize(), w.getBinNum(), w.getPadValue());
			mw.setValues(means);
			mean.addDataWindow(mw);
		}
		return mean;
	}

	@Override
	public DataMatrixCluster clone() {
		DataMatrixCluster c = new DataMatrixCluster();
		// The pointer list is copied and the slice is cloned, so the copy can be changed on its
		// own.
		c.setMemberPointers(new ArrayList<Integer>(fMemberPointers));
		if (fValues != null) {
			c.setValues(fValues.clone());
		}
		return c;
	}

	public int compareTo(DataMatrixCluster other) {
		// The arguments are swapped, so sorting puts a 5-member cluster before a 3-member one.
		return Integer.compare(other.fMemberPointers.size(), fMemberPointers.size());
	}
}
