package kMeansClustering;

import cluster.DataMatrixCluster;

import gData.DataMatrix;
import gData.DataSlice;
import gData.DataWindow;

import java.util.List;
import java.util.Vector;

import jsc.correlation.SpearmanCorrelation;
import jsc.datastructures.PairedData;

/**
 * The KMeansClustering class is a specific clustering methodology implemented
 * by the KMeansClusterGenerator class. 
 * 
 *
 */

public class KMeansClustering {

	/**
	 * Runs a K-means clustering algorithm
	 * 
	 * @param dataMatrix		Input dataMatrix to be clustered
	 * @param iClusters			Initial clusters prepared 
	 * @return					K-means clusters		
	 */
	public List<DataMatrixCluster> cluster(DataMatrix dataMatrix,
			List<DataMatrixCluster> iClusters){

		//begin clustering
		List<DataMatrixCluster> nClusters = null;
		float reassigned = 1.0f;
		int cycles = 0;
		// Stops after 40 cycles, or once fewer than 5% of members changed cluster in a cycle. For
		// example, 4 moves out of 100 members gives 0.04 and ends the loop. Starting at 1.0 forces
		// at least one cycle.
		while(cycles < 40 && !(reassigned < 0.05F)){
			System.out.println("cluster cycle " + cycles);
			int reCount = 0;
			int totalMembers = 0;

			//must create new clusters if necessary
			nClusters = new Vector<DataMatrixCluster>(iClusters.size());
			for(int cIndex = 0; cIndex < iClusters.size(); cIndex++){
				nClusters.add(new DataMatrixCluster());
			}

			//for each member, find the closest cluster
			for(int cIndex = 0; cIndex < iClusters.size(); cIndex++){
				List<Integer> mPointers = iClusters.get(cIndex).getMemberPointers();
				for(int mIndex = 0; mIndex < mPointers.size(); mIndex++){
					totalMembers++;

					int mPointer = mPointers.get(mIndex);					
					DataSlice ds = dataMatrix.getDataSlice(mPointer);

					int i = findClosestCluster(iClusters, ds);

					//assign member to closest cluster
					nClusters.get(i).addMemberPointer(mPointer);

					// Comparing with cIndex works because nClusters has the same size and order as
					// iClusters until empty clusters are removed below.
					if(i != cIndex){
						//indicates this member had to be reassigned from a previous cluster
						reCount += 1;	
					}
				}	
			}

			//recompute cluster means
			for(int cIndex = 0; cIndex < nClusters.size(); cIndex++){
				nClusters.get(cIndex).computeMeanSlice(dataMatrix);
			}

			//determine if clusters are stable
			reassigned = reCount/(float)totalMembers;

			//drop clusters that ended up without members
			nClusters.removeIf(newCluster -> newCluster.getMemberPointers().size() == 0);

			cycles++;

			iClusters = nClusters;	
		}

		return nClusters;
	}


	/**
	 * Finds the closest cluster to the dataSlice.
	 * 
	 * @param iClusters			a list of existing clusters
	 * @param ds				the datasample to be placed into the 
	 * 							closest cluster
	 * @return					the index of the closest cluster
	 */
	private int findClosestCluster(List<DataMatrixCluster> iClusters, DataSlice ds){

		// -1 marks "no distance yet", since real distances are never negative. Only a strictly
		// smaller distance replaces the best, so ties keep the lower cluster index.
		double minDis = -1;
		int closestCluster = -1;
		//find closest cluster to member
		for(int cIndex = 0; cIndex < iClusters.size(); cIndex++){
			//distance between cluster mean vector and member vector
			DataSlice cluster1 = iClusters.get(cIndex).getValues();
			// Uses the per-sample summed distance, not the single Euclidean distance over all
			// bins.
			double dis = computeSampleDistance(cluster1, ds);
			if(minDis == -1){
				//first time through loop
				closestCluster = cIndex;
				minDis = dis;

			} else if(dis < minDis){
				//member of this cluster is closer to previous
				closestCluster = cIndex;
				minDis = dis;
			}	
		}

		// Reached only when the cluster list is empty; the whole JVM is terminated rather than an
		// exception thrown.
		if(closestCluster == -1){
			System.err.println("Clustering(kMeans):findClosestCluster() Error\nClosest cluster not found");
			System.exit(1);
		}		

		return closestCluster;
	}

	/**
	 * Computes the Spearman rank correlation between the cluster means
	 * of quantized values.
	 * 
	 * @param mValues		cluster mean vector
	 * @param ds			member vector
	 * @return				the computed spearman correlation measure
	 */
	private double computeSpearmanCorr(DataSlice mValues, DataSlice ds) {
		int numElements = mValues.getNumSamples()*mValues.getDataWindow(0).getValues().size();
		double meanValues[] = new double[numElements];
		double sampleValues[] = new double[numElements];		

		for(int sIndex = 0; sIndex < mValues.getNumSamples(); sIndex++){
			DataWindow mean_dw = mValues.getDataWindow(sIndex);
			List<Float> meanBinValues = mean_dw.getValues();
			DataWindow dw = ds.getDataWindow(sIndex);
			List<Float> sampleBinValues = dw.getValues();

			for(int cIndex = 0; cIndex < sampleBinValues.size(); cIndex++){
				meanValues[sIndex*sampleBinValues.size() + cIndex] = meanBinValues.get(cIndex);
				sampleValues[sIndex*sampleBinValues.size() + cIndex] = sampleBinValues.get(cIndex);
			}

		}

		PairedData data = new PairedData(meanValues, sampleValues);

		SpearmanCorrelation c = new SpearmanCorrelation(data);

		return c.getTestStatistic();
	}


	/**
	 * Computes the Euclidean distance between the cluster means
	 * and member vector.
	 * <br>
	 * The Euclidean distance = sqrt(SUM[(xi-yi)^2]>.
	 * 
	 * @param mValues		cluster mean vector
	 * @param ds			member vector
	 * @return				the computed Euclidean distance
	 */
	private double computeDistance(DataSlice mValues, DataSlice ds) {
		if(mValues.getNumSamples() != ds.getNumSamples()){
			System.err.println("Clustering(kMeans):computeDistance() Error\nCluster" 
					+ " mean values has different number of samples than cluster member");
			System.exit(1);
		}
		double dis = 0;

		for(int sIndex = 0; sIndex < mValues.getNumSamples(); sIndex++){
			DataWindow mean_dw = mValues.getDataWindow(sIndex);
			List<Float> meanBinValues = mean_dw.getValues();
			DataWindow dw = ds.getDataWindow(sIndex);
			List<Float> binValues = dw.getValues();

			if(meanBinValues.size() != binValues.size()){
				System.err.println("Clustering(kMeans):computeDistance() Error\nCluster" 
						+ " mean values for sample " + sIndex + " has different number of" 
						+ " bins than cluster member");
				System.exit(1);
			}

			double rowDis = 0;
			for(int bIndex = 0; bIndex < meanBinValues.size(); bIndex++){
				double v1 = meanBinValues.get(bIndex);
				double v2 = binValues.get(bIndex);
				double thisDis = Math.pow((v1 - v2),2); //square difference between bins

				dis += thisDis;
				rowDis += thisDis;
			}
		}

		dis = Math.sqrt(dis);

		return dis;
	}

	/**
	 * Computes the sum over all samples of the Euclidean distances
	 * between the cluster means and member vector.
	 * <br>
	 * Per sample, the Euclidean distance = sqrt(SUM[(xi-yi)^2]>.
	 * 
	 * @param mValues		cluster mean vector
	 * @param ds			member vector
	 * @return				the summed per-sample Euclidean distance
	 */
	private double computeSampleDistance(DataSlice mValues, DataSlice ds) {
		// Mismatched sample or bin counts end the JVM with status 1 instead of throwing, so
		// callers cannot recover.
		if(mValues.getNumSamples() != ds.getNumSamples()){
			System.err.println("Clustering(kMeans):computeDistance() Error\nCluster" 
					+ " mean values has different number of samples than cluster member:" 
					+ mValues.getNumSamples() + " " + ds.getNumSamples());
			System.exit(1);
		}
		double dis = 0;
		double sampleDis = 0;

		for(int sIndex = 0; sIndex < mValues.getNumSamples(); sIndex++){
			DataWindow mean_dw = mValues.getDataWindow(sIndex);
			List<Float> meanBinValues = mean_dw.getValues();
			DataWindow dw = ds.getDataWindow(sIndex);
			List<Float> binValues;
			// A sample with no window in the member counts as all-zero bins, so the mean's own
			// magnitude becomes the distance. For example, mean bins [3, 4] add sqrt(9 + 16) = 5.
			if(dw==null){
				//no window for this sample in the member, treat its bins as zero
				int n = meanBinValues.size();
				binValues = new Vector<Float>(n);
				for(int i = 0; i < n; i++){
					binValues.add(0.0f);
				}
			}else{
				binValues = dw.getValues();
			}			

			if(meanBinValues.size() != binValues.size()){
				System.err.println("Clustering(kMeans):computeDistance() Error\nCluster" 
						+ " mean values for sample " + sIndex + " has different number of" 
						+ " bins than cluster member: " + meanBinValues.size() + " " + 
						binValues.size());
				System.exit(1);
			}

			// Each sample's bins get their own square root and the roots are summed. Per-sample
			// distances 3 and 4 give 7, whereas one Euclidean distance over all bins would give 5.
			double rowDis = 0;
			for(int bIndex = 0; bIndex < meanBinValues.size(); bIndex++){
				double v1 = meanBinValues.get(bIndex);
				double v2 = binValues.get(bIndex);
				double thisDis = Math.pow((v1 - v2),2); //square difference between bins

				dis += thisDis;
				rowDis += thisDis;
			}

			//add on the distance for a single sample
			sampleDis += Math.sqrt(rowDis);
		}

		dis = Math.sqrt(dis);

		//because the distance was calculated in bin space and we are basing clusters according
		//to sample (or track) space, return sample distance
		return sampleDis;
	}

	/**
	 * Computes the Manhattan distance between the cluster means
	 * and member vector.
	 * <br>
	 * The Manhattan distance = SUM[ABS(xi-yi)].
	 * 
	 * @param mValues		cluster mean vector
	 * @param ds			member vector
	 * @return				the computed Manhattan distance
	 */
	private double computeManhattanDistance(DataSlice mValues, DataSlice ds) {
		if(mValues.getNumSamples() != ds.getNumSamples()){
			System.err.println("Clustering(kMeans):computeDistance() Error\nCluster" 
					+ " mean values has different number of samples than cluster member");
			System.exit(1);
		}
		double dis = 0;

		for(int sIndex = 0; sIndex < mValues.getNumSamples(); sIndex++){
			DataWindow mean_dw = mValues.getDataWindow(sIndex);
			List<Float> meanBinValues = mean_dw.getValues();
			DataWindow dw = ds.getDataWindow(sIndex);
			List<Float> binValues = dw.getValues();

			if(meanBinValues.size() != binValues.size()){
				System.err.println("Clustering(kMeans):computeDistance() Error\nCluster" 
						+ " mean values for sample " + sIndex + " has different number of" 
						+ " bins than cluster member");
				System.exit(1);
			}
			for(int bIndex = 0; bIndex < meanBinValues.size(); bIndex++){
				double v1 = meanBinValues.get(bIndex);
				double v2 = binValues.get(bIndex);
				double thisDis = Math.abs(v1 - v2); //absolute difference between bins

				dis += thisDis;
			}
		}

		dis = Math.sqrt(dis);

		return dis;
	}
}
