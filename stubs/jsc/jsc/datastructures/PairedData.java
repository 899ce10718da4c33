/*
 * Stand-in for JSC's jsc.datastructures.PairedData (JSC is served by no package
 * registry): holds the paired samples that KMeansClustering correlates.
 */
package jsc.datastructures;

public class PairedData {

	private final double[] x;
	private final double[] y;

	public PairedData(double[] x, double[] y) {
		if (x.length != y.length)
			throw new IllegalArgumentException("Arrays not equal length");
		this.x = x;
		this.y = y;
	}

	public double[] getX() { return x; }
	public double[] getY() { return y; }
}
