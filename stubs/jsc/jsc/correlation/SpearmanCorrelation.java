/*
 * Stand-in for JSC's jsc.correlation.SpearmanCorrelation (JSC is served by no
 * package registry): Spearman's rank correlation of paired data, ties ranked by
 * their average rank.
 */
package jsc.correlation;

import java.util.Arrays;

import jsc.datastructures.PairedData;

public class SpearmanCorrelation {

	private final double r;

	public SpearmanCorrelation(PairedData data) {
		double[] rx = ranks(data.getX());
		double[] ry = ranks(data.getY());
		int n = rx.length;
		double mean = (n + 1) / 2.0;
		double sxy = 0, sxx = 0, syy = 0;
		for (int i = 0; i < n; i++) {
			sxy += (rx[i] - mean) * (ry[i] - mean);
			sxx += (rx[i] - mean) * (rx[i] - mean);
			syy += (ry[i] - mean) * (ry[i] - mean);
		}
		r = sxy / Math.sqrt(sxx * syy);
	}

	/** The rank correlation coefficient */
	public double getTestStatistic() {
		return r;
	}

	private static double[] ranks(double[] v) {
		Integer[] order = new Integer[v.length];
		for (int i = 0; i < v.length; i++)
			order[i] = i;
		Arrays.sort(order, (a, b) -> Double.compare(v[a], v[b]));
		double[] rank = new double[v.length];
		for (int i = 0; i < v.length;) {
			int j = i;
			while (j + 1 < v.length && v[order[j + 1]] == v[order[i]])
				j++;
			for (int k = i; k <= j; k++)
				rank[order[k]] = (i + j) / 2.0 + 1;
			i = j + 1;
		}
		return rank;
	}
}
