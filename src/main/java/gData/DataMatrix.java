/*
 * Keeps data slices in the order they were added; getDataSlice(i) returns the i-th, which cluster
 * member pointers rely on.
 */
package gData;

import java.util.ArrayList;
import java.util.List;

/**
 * Data slices, one per region.
 */
public class DataMatrix {
	private List<DataSlice> fSlices = new ArrayList<DataSlice>();

	public void addDataSlice(DataSlice s) {
		fSlices.add(s);
	}

	public DataSlice getDataSlice(int i) {
		return fSlices.get(i);
	}

	public int getNumSlices() {
		return fSlices.size();
	}
}
