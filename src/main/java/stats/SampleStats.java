/*
 * Collects values above the pad value through addData; calculateStats then works out the count,
 * mean, median, population standard deviation and maximum.
 */
package stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Statistics of one sample's values; values not above the pad value are not data.
 */
public class SampleStats implements Cloneable {
	protected String fSampleName;
	protected float fPadValue;
	protected List<Float> fData = new ArrayList<Float>();
	protected int fCount;
	protected double fMean;
	protected double fMedian;
	protected double fStdDev;
	protected float fMax;

	public SampleStats(String sampleName, float padValue) {
		fSampleName = sampleName;
		fPadValue = padValue;
	}

	public void addData(List<Float> values) {
		for (Float v : values) {
			// The test is strictly above, so a value equal to the pad value, such as 0 with a pad
			// of 0, is dropped.
			if (v > fPadValue) {
				fData.add(v);
			}
		}
	}

	public void calculateStats() {
		fCount = fData.size();
		// With no data, the other stats keep their former values, which are 0 on a fresh object.
		if (fCount == 0) {
			return;
		}
		List<Float> sorted = new ArrayList<Float>(fData);
		Collections.sort(sorted);
		double sum = 0;
		for (float v : sorted) {
			sum += v;
		}
		fMean = sum / fCount;
		double sq = 0;
		for (float v : sorted) {
			sq += (v - fMean) * (v - fMean);
		}
		// Divides by the count, not the count minus 1; for the values 1 and 3, the mean is 2 and
		// the deviation is 1.
		fStdDev = Math.sqrt(sq / fCount);
		// For an even count the two middle values are averaged: for 1, 3, 5, 7 the median is (3 +
		// 5) / 2 = 4.
		fMedian = (fCount % 2 == 1) ? sorted.get(fCount / 2)
				: (sorted.get(fCount / 2 - 1) + sorted.get(fCount / 2)) / 2.0;
		fMax = sorted.get(fCount - 1);
	}

	public double getMedian() { return fMedian; }
	public double getStdDev() { return fStdDev; }
	public float getMax() { return fMax; }

	@Override
	public SampleStats clone() {
		SampleStats s = new SampleStats(fSampleName, fPadValue);
		s.fData = new ArrayList<Float>(fData);
		s.fCount = fCount;
		s.fMean = fMean;
		s.fMedian = fMedian;
		s.fStdDev = fStdDev;
		s.fMax = fMax;
		return s;
	}
}
