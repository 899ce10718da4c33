package kMeansClustering;

import cluster.ClusterFileWriter;
import cluster.DataMatrixCluster;

import gData.DataMatrix;

import gui.GUI;

import indexing.LookupDataMatrix;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Logger;

import parameters.Parameters;

import stats.SampleStats;

/**
 * The KMeansClusterGenerator executes a K-means clustering analysis
 * determined by the analysis properties. 
 * 
 *
 */
public class KMeansClusterGenerator {

	private static Logger logger = Logger.getLogger(gui.GUI.class.getName());

	/* Analysis parameters */
	protected File fAnalysisDir;
	protected Parameters fParam;	

	protected LookupDataMatrix lMatrix;
	protected DataMatrix dMatrix;
	protected List<DataMatrixCluster> clusters;

	protected Runtime r;

	/**
	 * Creates a new KMeansClusterGenerator
	 * 
	 */
	public KMeansClusterGenerator(){
	}

	/**
	 * Creates a new KMeansClusterGenerator reading in necessary properties
	 * from the properties file provided
	 * 
	 * @param analysisDir			pathway to the analysis directory
	 * @throws IOException 			silent
	 */
	public KMeansClusterGenerator(File analysisDir) throws IOException{
		r = Runtime.getRuntime();

		System.out.println("initiating clustering");

		fAnalysisDir = analysisDir;
		fParam = new Parameters();
		fParam.setProperties(fAnalysisDir, false);
	}
	/**
	 * Gets a list of the resultant clusters
	 * 
	 * @return		list of data strip clusters
	 */
	protected List<DataMatrixCluster> getClusters(){
		// This is null until generateClusters has completed.
		return clusters;
	}

	/**
	 * Creates the lookupMatrix and populates a data matrix using
	 * either relative or absolute representation.
	 * 
	 * @throws IllegalArgumentException	Parameters not yet set
	 */	
	protected void populateMatrix() throws IllegalArgumentException{
		if(fParam == null) throw new IllegalArgumentException("Parameters not yet specified");
		// lMatrix must be set before populateDataMatrix runs, because that method reads it.
		lMatrix = fParam.getLookupMatrix();
		//properties also allow for specification of the bin size (i.e. absolute) or
		//number of bins per region (i.e. relative) to populate the data matrix
		dMatrix = populateDataMatrix();
	}


	/**
	 * Populates the dataMatrix using either relative or absolute representation.
	 * 
	 * @return						the populated data matrix
	 * @throws IllegalArgumentException Parameters not yet set
	 */	
	protected DataMatrix populateDataMatrix() throws IllegalArgumentException{
		if(fParam == null) throw new IllegalArgumentException("Parameters not yet specified");
		List<SampleStats> stats =fParam.getStats();
		if(fParam.getAbsLength()){
			//computing the data groups requires the bin size in base pair units
			return lMatrix.computeDataValues(fParam.getPadValue(),
					Integer.valueOf(fParam.getBinSize()), fParam.getAbsLength(), fParam.getNormType(), stats);
		}else{
			//computing the data groups requires the number of bins to divide the genomic intervals into
			return lMatrix.computeDataValues(fParam.getPadValue(), 
					Integer.valueOf(fParam.getNumBins()), fParam.getAbsLength(), fParam.getNormType(), stats);
		}		
	}


	/**
	 * Determines the number of clusters to be made and performs the actual 
	 * clustering method to populate clusters.
	 * 
	 * @throws IllegalArgumentException
	 */
	protected void generateClusters() throws IllegalArgumentException{
		// Needs populateMatrix to have run first; otherwise dMatrix is still null and the overload
		// below rejects it.
		generateClusters(dMatrix, fParam.getKvalue());
	}

	/**
	 * Determines the number of clusters to be made and performs the actual 
	 * clustering method to populate clusters.
	 * 
	 * @throws IllegalArgumentException
	 */
	protected void generateClusters(DataMatrix dMatrix, int k) throws IllegalArgumentException{
		if(dMatrix == null) throw new IllegalArgumentException("DataMatrix cannot be null");
		// With fewer slices than k, every cluster gets zero base members and only the first few
		// get a remainder member, leaving the rest empty.
		if(k < 2) throw new IllegalArgumentException("k value must be greater than 1");

		//get the initial clusters
		List<DataMatrixCluster> iClusters = 
				createInitialClusters(dMatrix, k);

		//perform the actual clustering
		KMeansClustering clustering = new KMeansClustering();
		clusters = clustering.cluster(dMatrix, iClusters);

	}

	/**
	 * Creates clusters in which all elements in the data matrix are randomly assigned
	 * to a specific cluster.
	 * 
	 * @param dataMatrix		the dataMatrix
	 * @param k					the number of clusters to make
	 * @return					an initialized list of clusters
	 */
	protected List<DataMatrixCluster> createInitialClusters(
			DataMatrix dataMatrix, int k){

		List<DataMatrixCluster> iClusters = new Vector<DataMatrixCluster>(k);

		Random ranNumGen = new Random();
		// The fixed seed makes the starting assignment repeatable, so the same matrix and k always
		// give the same initial clusters and the same final result.
		ranNumGen.setSeed(15);

		int totalMembers = dataMatrix.getNumSlices();
		Vector<Integer> memberIndices = new Vector<Integer>(totalMembers);

		//prepare a vector with indices of all members
		for(int index = 0; index < totalMembers; index++){
			memberIndices.add(index);
		}

		// Example: 10 slices and k = 3 give 3 members per cluster with a remainder of 1, so the
		// cluster sizes come out as 4, 3 and 3.
		int clusterMembers = totalMembers/k;
		int remainder = totalMembers - clusterMembers*k;

		//create each cluster and fill with members
		for(int i = 0; i < k; i++){
			DataMatrixCluster c = new DataMatrixCluster(clusterMembers);

			//add each member to cluster
			for(int  mCount = 0; mCount < clusterMembers; mCount++){
				int ranNum = ranNumGen.nextInt(memberIndices.size());
				int ranIndex = memberIndices.get(ranNum);
				// This removes by position, not by value, so a drawn index can never be assigned
				// to a second cluster.
				memberIndices.remove(ranNum);

				c.addMemberPointer(ranIndex);
			}

			//add a remainder member if necessary
			if(remainder != 0 ){
				// Each of the first "remainder" clusters takes one extra member, so every slice
				// index is used exactly once and cluster sizes differ by at most one.
				int ranNum = ranNumGen.nextInt(memberIndices.size());
				int ranIndex = memberIndices.get(ranNum);
				memberIndices.remove(ranNum);
				c.addMemberPointer(ranIndex);
				remainder--;
			}

			//compute the mean slice for the cluster
			c.computeMeanSlice(dataMatrix);

			iClusters.add(c);
		}

		return iClusters;
	}

	/**
	 * Writes the cluster output files.
	 * 
	 * @throws IOException
	 */
	protected void writeClusterOutput() throws IOException{
		System.out.println("writing output");

		ClusterFileWriter writer = new ClusterFileWriter();
		// Relies on both lMatrix and clusters, so it only works after populateMatrix and
		// generateClusters.
		writer.writeClusters(clusters, lMatrix, fParam.getRegions(), fParam.getClusterDir());
	}

	/**
	 * Performs the entire process to run the clustering 
	 * 
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public void run() throws IOException, IllegalArgumentException{
		//populate the lookupMatrix and the actual data matrix
		populateMatrix();

		//run the clustering algorithm
		generateClusters();

		//write the output files
		writeClusterOutput();

		System.out.println("complete");
	}

	/**
	 * Main class necessary to run kMeansClustering 
	 * 
	 * @param args	pathway to the analysis directory
	 */
	public static void main(String args[]){			
		String analysisDir = "";		
		if(args.length == 1){
			analysisDir = args[0];
		}else{
			//not provided with a properties file
			System.err.println("KMeansClusterGenerator Error:\nNeed to provide a single properties file and optional path to the workspace\n");
			System.exit(0);				
		}
		// Only IOException is logged here; an IllegalArgumentException from run leaves main
		// uncaught.
		try {
			KMeansClusterGenerator g = new KMeansClusterGenerator(new File(analysisDir));
			g.run();
		} catch (IOException e) {
			logger.severe(e.getMessage());
		}			
	}

}
