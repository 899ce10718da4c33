/*
 * Clusters one sub-matrix of the display data with k-means inside a Runnable, then passes the
 * resulting clusters back to the GUI. getClusters returns null until run has finished.
 */
package kMeansClustering;

import cluster.DataMatrixCluster;

import gData.DataMatrix;

import gui.PatternBrowserGUI;

import java.util.List;

import parameters.DisplayData;

public class kMeansClusteringRun implements Runnable {
	
	protected PatternBrowserGUI gui;
	protected DisplayData dData;
	protected int cIndex;
	protected int k;
	
	protected DataMatrix dMatrix;
	protected List<DataMatrix> oMatrices;
	protected List<DataMatrixCluster> clusters;
	
	public kMeansClusteringRun(PatternBrowserGUI gui, DisplayData dData, int cIndex, int k){
		this.gui = gui;
		this.dData = dData;
		this.cIndex = cIndex;
		this.k = k;
	}
	
	public List<DataMatrixCluster> getClusters(){
		return clusters;
	}
	
	public void run(){
		dMatrix = dData.getSubMatrix(cIndex);
		KMeansClusterGenerator generator = new KMeansClusterGenerator();
		// Throws IllegalArgumentException if the sub-matrix is null or k is below 2, which skips
		// the GUI callback.
		generator.generateClusters(dMatrix, k);
		clusters = generator.getClusters();
		gui.registerCompletedClustering(clusters);
	}
}
