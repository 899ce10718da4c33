/*
 * Holds one region's chromosome, strand and span, plus one window per sample, where a window's
 * index in the list is its sample index.
 */
package gData;

import java.util.ArrayList;
import java.util.List;

/**
 * The data windows of all samples over one region.
 */
public class DataSlice implements Cloneable {
	private String fChr;
	private Integer fStrand;
	private Integer fStart;
	private Integer fEnd;
	private List<DataWindow> fWindows = new ArrayList<DataWindow>();

	public DataSlice(String chr, Integer strand, Integer start, Integer end) {
		fChr = chr;
		fStrand = strand;
		fStart = start;
		fEnd = end;
	}

	public void addDataWindow(DataWindow w) {
		fWindows.add(w);
	}

	/**
	 * Throws IndexOutOfBoundsException for a sample index that has not been added yet.
	 */
	public DataWindow getDataWindow(int sampleIndex) {
		return fWindows.get(sampleIndex);
	}

	public int getNumSamples() {
		return fWindows.size();
	}

	@Override
	public DataSlice clone() {
		// This is a deep copy: each window is cloned, so edits to the copy's windows stay there.
		DataSlice s = new DataSlice(fChr, fStrand, fStart, fEnd);
		for (DataWindow w : fWindows) {
			s.addDataWindow(w.clone());
		}
		return s;
	}
}
