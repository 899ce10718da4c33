package gData;

import indexing.FileWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import stats.SampleStats;

/**
 * Represents a chromosomal region (chromosome, start, end), strand, and signal value.
 */
public class DataWindow implements Comparable<DataWindow>, Cloneable {
	private FileWrapper fFileWrapper;
	private String fSampleName;
	private String fChr;
	private int fStrand;
	private int fStart;
	private int fEnd;
	private float fPadValue;
	private Float fNormPadValue = null;
	private int fBinNum;
	private int fBinSize;
	
	private HashMap<Integer, Float> fValuesByPos;
	
	public void Init(FileWrapper fileWrapper,
					String sampleName,
					String chr,
					int start,
					int end,
					int binSize,
					int binNum) {
		this.fFileWrapper = fileWrapper;
		this.fSampleName = sampleName;
		this.fChr = chr;
		this.fStart = start;
		this.fEnd = end;
		this.fBinSize = binSize;
		this.fBinNum = binNum;
		// Init resets the values but not the cached normalized pad value.
		this.fValuesByPos = new HashMap<Integer, Float>();
	}
	
	public DataWindow(FileWrapper fileWrapper,
					String sampleName,
					String chr,
					int start,
					int end,
					int binSize,
					int binNum) {
		Init(fileWrapper, sampleName, chr, start, end, binSize, binNum);
		setStrand(0);
		setPadValue(0.0f);
	}
	public DataWindow(FileWrapper fileWrapper,
					String sampleName,
					String chr,
					int start,
					int end,
					int binSize,
					int binNum,
					float padValue) {
		Init(fileWrapper, sampleName, chr, start, end, binSize, binNum);
		setStrand(0);
		setPadValue(padValue);
	}
	
	public DataWindow(FileWrapper fileWrapper,
					String sampleName,
					String chr,
					int strand,
					int start,
					int end,
					int binSize,
					int binNum) {
		Init(fileWrapper, sampleName, chr, start, end, binSize, binNum);
		setStrand(strand);
		setPadValue(0.0f);
	}
	
	public DataWindow(FileWrapper fileWrapper,
					String sampleName,
					String chr,
					int strand,
					int start,
					int end,
					int binSize,
					int binNum,
					float padValue) {
		Init(fileWrapper, sampleName, chr, start, end, binSize, binNum);
		setStrand(strand);
		setPadValue(padValue);
	}
	
	public FileWrapper getFileWrapper() {
		return fFileWrapper;
	}
	
	public void setFileWrapper(FileWrapper sampleWrapper) {
		this.fFileWrapper = sampleWrapper;
	}
	
	public String getSampleName() {
		return fSampleName;
	}

	public void setSampleName(String sampleName) {
		this.fSampleName = sampleName;
	}

	public String getChr() {
		return fChr;
	}

	public void setChr(String chr) {
		this.fChr = chr;
	}

	public int getStrand() {
		return fStrand;
	}

	public void setStrand(int strand) {
		this.fStrand = strand;
	}

	public int getStart() {
		return fStart;
	}

	public void setStart(int start) {
		this.fStart = start;
	}
	

	public int getEnd() {
		return fEnd;
	}

	public void setEnd(int end) {
		this.fEnd = end;
	}
	
	public float getPadValue() {
		return fPadValue;
	}

	public void setPadValue(float padValue) {
		this.fPadValue = padValue;
	}
	
	public float getNormPadValue() {
		// This throws NullPointerException if normPadValue has not been called first.
		return fNormPadValue;
	}
	
	public void normPadValue(String normType, SampleStats stats) {
		// The value is computed once. Later calls with another normType or stats are ignored.
		if (fNormPadValue == null) {
			// Only "none" and "exp" are accepted here. "max" exits, even though normalizeValues
			// supports it.
			fNormPadValue = normalizeValue(normType, stats, fPadValue);
		}
	}

	public int getBinSize() {
		return fBinSize;
	}

	public int getBinNum() {
		return fBinNum;
	}
	
	/**
	 * Returns values for this window, using "verbose" storage mode, which requests that all values 
	 * including 0, be stored and returned.
	 */
	public List<Float> getValues() {
		return getValues("verbose");
	}
	
	/**
	 * Returns null in "sparse" mode when no values are stored.
	 */
	public List<Float> getValues(String mode) {
		List<Float> values = null;
		if (fValuesByPos.size() == 0) {
			if (mode.equals("verbose")) {
				values = new ArrayList<Float>(getBinNum());
				for (int j = 0; j < getBinNum(); j++) {
					values.add(0.0f);
				}
			} else if (mode.equals("sparse")) {
				// Only sparse mode can return null. Verbose mode gives binNum zeros for an empty
				// window.
				return null;
			} else {
				System.err.println(getClass() + " Error: Unexpected mode " + mode);
				System.exit(1);
			}
		} else {
			values = getValuesFromHash();
		}
		if (fStrand == 1) {
			Collections.reverse(values);
		}
		// Keys that reach past binNum bins make the list longer than binNum and end the program
		// here.
		if (values.size() != getBinNum()) {
			System.err.println("DataWindow getValues() error:\n" +
					"Expected " + getBinNum() + " values; found " +
					values.size());
			System.exit(1);
		}
		return values;
	}
	
	/**
	 * Stores the values at positions spaced by the bin size.
	 * @param values one value per bin, in the order getValues() returns them
	 */
	public void setValues(List<Float> values) {
		int expectedSize = getBinNum();
		if (values.size() != expectedSize) {
			System.err.println("DataWindow setValues() error:\n" +
					"expected " + expectedSize + " values; found " +
					values.size());
			System.exit(1);
		}
		this.fValuesByPos = new HashMap<Integer, Float>();
		int ntPos = 0;
		for (int i = 0; i < values.size(); i++) {
			// On strand 1 the list is stored reversed, so the reverse in getValues restores it. A
			// setValues followed by getValues returns the same order on either strand.
			addValue(ntPos, values.get(fStrand == 1 ? values.size() - 1 - i : i));
			ntPos += getBinSize();
		}
	}
	
	/**
	 * pos is an offset from the window start. getValuesFromHash reads it only when it is a
	 * multiple of the bin size.
	 */
	public void addValue(int pos, float value) {
		fValuesByPos.put(pos, value);
	}
	
	public float getValue(int i) {
		// The key is a nucleotide offset, not a bin index. A missing key throws
		// NullPointerException on unboxing.
		return fValuesByPos.get(i);
	}
	
	public void addValues(int index, List<Float> values) {
		for (int i = 0; i< values.size(); i++) {
			addValue(index + i, values.get(i));
		}
	}
	
	/**
	 * Compute binned values
	 * @param n The bin value
	 * @param absLen true if n is the bin length; false if n is the number of bins
	 * @return the resulting window
	 */	
	public DataWindow computeDataValues(Integer n, boolean absLen) {
		return computeDataValues(n, absLen, "none", null, null);
	}
	
	public DataWindow computeDataValues(String normType, SampleStats stats) {
		return computeDataValues(null, true, normType, stats, null);
	}
	
	public DataWindow computeDataValues(Vector<Float> thresholds) {
		return computeDataValues(null, true, "none", null, thresholds);
	}
	
	/**
	 * Compute binned values
	 * @param n The bin value
	 * @param absLen true if n is the bin length; false if n is the number of bins
	 * @param normType
	 * @param stats
	 * @return the resulting window
	 */	
	public DataWindow computeDataValues(Integer n, boolean absLen, String normType, SampleStats stats) {
		return computeDataValues(n, absLen, normType, stats, null);
	}
	

	
	
	/**
	 * Compute binned values
	 * @param n The bin value
	 * @param absLen true if n is the bin length; false if n is the number of bins
	 * @param normType
	 * @param stats
	 * @param thresholds
	 * @return the resulting window
	 */
	public DataWindow computeDataValues(Integer n, boolean absLen, String normType, SampleStats stats, List<Float> thresholds) {
		// defaults to non-binned values
		if (n == null) {
			// With no n, the current bin size is used, so binValues returns this window unchanged.
			n = getBinSize();
			absLen = true;
		}
		
		DataWindow bDw = binValues(n, absLen);
		if (bDw == null) {
			return null;
		}
		// The steps run bin, then normalize, then threshold, so thresholds compare against
		// normalized values. When stats is null, normalization is skipped whatever normType says.
		DataWindow nDw = bDw;
		if (stats != null) {
			nDw = bDw.normalizeValues(normType, stats);
		}
		DataWindow tDw = nDw;
		if (thresholds != null) {
			tDw = nDw.thresholdValues(thresholds);
		}
		return tDw;
	}

	/**
	 * @return an N-length vector of values that includes 0
	 */
	private Vector<Float> getValuesFromHash() {
		// Rebuilds one value per bin from offset keys 0, binSize, 2*binSize and so on, putting 0
		// in any bin with no key. Keys that are not on a bin boundary are skipped. With binSize 10
		// and keys {0, 30}, the result starts [v0, 0, 0, v30], then zeros are added up to binNum.
		Vector<Float> values = new Vector<Float>(getBinNum());
		List<Integer> positions = new ArrayList<Integer>(fValuesByPos.keySet());
		Collections.sort(positions);
		
		int pIndex = 0;
		int binCount = 0;
		for (int p : positions) {
			while (pIndex < p) {
				values.add(0f);
				pIndex += fBinSize;
				binCount++;
			}
			if (pIndex == p) {
				values.add(fValuesByPos.get(p));
				pIndex += fBinSize;
				binCount++;
			}
		}
		while (binCount < this.getBinNum()) {
			values.add(0f);
			binCount++;
		}		
		return values;
	}

	
	/**
	 * Bins the values either to a bin length (absLen) or to a number of bins;
	 * exits on an invalid bin length.
	 */
	private DataWindow binValues(int n, boolean absLen) {
		int newBinSize = -1;
		int newBinNum = -1;
		int valPerBin = -1;
		if (absLen) {
			if (n < fBinSize) {
				System.err.println(getClass() + " binValues() error\n" +
						"Cannot bin by " +  n + " nt as it is smaller than existing bin (" +
								fBinSize + " nt)");
				System.exit(1);
			} else if (n == fBinSize) {
				// already computed with this value
				return this;
			} else if (n % fBinSize != 0) {
				System.err.println(getClass() + " binValues() error\n" +
						"Can only bin by a multiple of existing bin, " +
						fBinSize + "; found " + n);
				System.exit(1);
			} else {
				// With fBinSize 10, fBinNum 100 and n 50, this gives valPerBin 5 and newBinNum 20.
				valPerBin = n / fBinSize;
				newBinSize = n;
				newBinNum = fBinNum / valPerBin;
			}
		} else {
			if (n > fBinNum) {
				// current values will be used; padded w/0s when appropriate by
				// getValuesFromHash
				valPerBin = 1;
				newBinSize = fBinSize;
				newBinNum = n;
			} else if (n == fBinNum) {
				// already computed with this value
				return this;
			} else {
				// Note: inexact if fBinNum is not a multiple of n
				valPerBin = fBinNum / n;
				newBinSize = valPerBin * fBinSize;
				newBinNum = n;
			}
		}
		if (valPerBin == -1) {
			System.err.println(getClass() + " binValues() error\n" +
					"Should not have valPerBin==-1");
			System.exit(1);
		}
		
		// Start and end are kept; only the bin size and bin count change.
		DataWindow bWindow = new DataWindow(
				fFileWrapper,
				fSampleName,
				fChr,
				fStrand,
				fStart, fEnd,
				newBinSize, newBinNum,
				fPadValue);
		List<Float> values = getValues();
		Vector<Float> bValues = new Vector<Float>(newBinNum);
		
		int bCount = 0; // number of values in current bin
		// Zeros and negatives add to neither the sum nor the count. A bin of [0, 2, 4] gives 3,
		// not 2, and a bin with no positive value gives 0.
		Float bAvg = 0.0f; // sum of positive values in current bin
		int dataPoints = 0;

		// This reads values in getValues order, so on strand 1 the groups start from the last
		// genomic bin.
		for(int i=0; i<values.size(); i++){
			float v = values.get(i);
			if (v > 0) {
				dataPoints++;
				bAvg += v;
			}
			bCount++;
			if (bCount == valPerBin) {
				if (dataPoints == 0) {
					bValues.add(0f);
				} else {
					bValues.add(bAvg/dataPoints);
				}
				dataPoints = 0;
				bAvg = 0f;
				bCount = 0;
			}
			// Stops once the target bin count is reached, so a leftover partial group is never
			// averaged in.
			if (bValues.size() == bWindow.getBinNum()) {
				// To account for non-even bin sizes
				break;
			}
		}

		while (bValues.size() < bWindow.getBinNum()) {
			// To account for non-even bin sizes
			bValues.add(0f);
		}
		if (bValues.size() != bWindow.getBinNum()) {
			System.err.println("DataWindow:computeBinValues Error\n" +
					"Unexpected number of window values for: " +
					fChr + " " + fStart + " " + fEnd + "\n" +
					"Expected " +  bWindow.getBinNum() + " " +
					"; found " + bValues.size());
			System.exit(1);
		}
		
		
		bWindow.setValues(bValues);
		return bWindow;
	}
	
	private DataWindow thresholdValues(List<Float> thresholds) {
		List<Float> values = getValues();
		List<Float> tValues = new ArrayList<Float>(values.size());

		DataWindow tWindow = new DataWindow(
				fFileWrapper,
				fSampleName,
				fChr,
				fStrand,
				fStart, fEnd,
				fBinSize, fBinNum,
				fPadValue);
		
		for (int i=0; i<values.size(); i++) {
			Float v = values.get(i);
			Float baseValue = -1.0f;
			/* The value becomes the index of the first threshold it does not
			 * exceed, minus one; values above all thresholds keep the last
			 * incremented base value.
			 */
			boolean added = false;
			for (Float t : thresholds) {
				// The first match wins. With thresholds [1, 5, 10], 0.5 maps to -1, 3 to 0, 10 to
				// 1 and 20 to 2.
				if (v <= t) {
					tValues.add(baseValue);
					added = true;
					break;
				}
				baseValue++;
			}
			if (!added) {
				tValues.add(baseValue);
			}
		}
		
		tWindow.setValues(tValues);
		if (values.size() != tValues.size()) {
			System.err.println("DataWindow:thresholdValues Error\n" +
					"Unexpected number of window values: " +
					tWindow.getChr() + " " + tWindow.getStart() + " " + tWindow.getEnd() + " "+
					tWindow.getValues().size());
			System.exit(1);
		}
		return tWindow;
	}
	
	private float normalizeValue(String normType, SampleStats stats, float v) {
		float nV = 0f;
		if (normType.equals("none")) {
			nV = v;
		} else if (normType.equals("exp")) {
			if (stats == null) {
				System.err.println(getClass() + ":\n" +
						"normalizeValues(): Must provide a RegionStats object");
				System.exit(1);
			} else {
				double median = stats.getMedian();
				double std = stats.getStdDev();					

				// A zero stays 0 instead of being mapped through the curve.
				if (v == 0) {
					nV = 0f;
				} else {
					// This is a logistic curve around the median. v equal to the median gives 0.5,
					// and v one standard deviation above gives about 0.73. With std 0, the result
					// is NaN at the median and 0 or 1 elsewhere.
					double exponent = -(v-median)/std;
					nV = (float) (1/(1+Math.exp(exponent)));
				}
			}	
		} else {
			System.out.println("normalizeValue not yet implemented for "
					+ "normType = " + normType);
			System.exit(1);
		}
		return nV;
	}
	
	private DataWindow normalizeValues(String normType, SampleStats stats) {
		// Returns this window itself, not a copy.
		if (normType.equals("none")) {
			return this;
		}
		
		List<Float> values = getValues();
		List<Float> nValues = new Vector<Float>(values.size());

		DataWindow nWindow = new DataWindow(
				fFileWrapper,
				fSampleName,
				fChr,
				fStrand,
				fStart, fEnd,
				fBinSize, fBinNum,
				fPadValue);
		
		if (normType.equals("max")) {
			if (stats != null) {
				for (int i=0; i<values.size(); i++) {
					float v = values.get(i);
					// Each value is divided by the sample maximum, so a maximum of 0 gives
					// Infinity or NaN.
					nValues.add(v/stats.getMax());
				}
			} else {
				System.err.println(getClass() + ":\n" +
						"Must provide a RegionStats object");
				System.exit(1);
			}
		} else if (normType.equals("exp")) {
			if (stats != null) {
				for (int i=0; i<values.size(); i++) {
					float v = values.get(i);
					float nV = normalizeValue(normType, stats, v);
					nValues.add(nV);
				}	
			} else {
				System.err.println(getClass() + ":\n" +
						"Must provide a RegionStats object");
				System.exit(1);
			}
			
		} else {
			System.err.println(getClass() + ":\n" +
					"No implementation yet to normalize "
					+ "values using normType " + normType);
			System.exit(1);
		}
		
		nWindow.setValues(nValues);
		if (values.size() != nValues.size()) {
			System.err.println("DataWindow:normalizeValues Error\n" +
					"Unexpected number of window values: " +
					nWindow.getChr() + " " + nWindow.getStart() + " " + nWindow.getEnd() + " "+
					nWindow.getValues().size());
			System.exit(1);
		}
		return nWindow;
	}

	public int compareTo(DataWindow other){
		// Windows are ordered by chromosome name and then by start only. Names compare as strings,
		// so "chr10" sorts before "chr2". Windows with the same chromosome and start compare equal
		// even if their end, strand or sample differ, so a TreeSet keeps only one of them.
		if(this.fChr.compareTo(other.fChr)==0){
			if(fStart>other.fStart){
				return 1;
			}else if(this.fStart==other.fStart){
				return 0;
			}else{
				return -1;
			}
		}else{
			return this.fChr.compareTo(other.fChr);
		}
	}
	
	
	public DataWindow clone() {
		FileWrapper nFileWrapper = null;
		if (this.getFileWrapper() != null) {
			// Only the file name is carried over to the new FileWrapper.
			nFileWrapper = new FileWrapper(this.getFileWrapper().getFileName());
		}
		String nSampleName = null;
		if (this.getSampleName() != null) {
			nSampleName = new String(this.getSampleName());
		}
		String nChr = null;
		if (this.getChr() != null) {
			nChr = new String(this.getChr());
		}
		DataWindow cDw = new DataWindow(
				nFileWrapper,
				nSampleName,
				nChr,
				this.getStrand(),
				this.getStart(),
				this.getEnd(),
				this.getBinSize(),
				this.getBinNum(),
				this.getPadValue());
		// Going through getValues stores every bin explicitly, zeros included. The cached
		// normalized pad value is not copied.
		Vector<Float> values = new Vector<Float>(this.getValues());
		cDw.setValues(values);
		return cDw;
	}
}
