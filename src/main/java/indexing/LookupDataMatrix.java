/*
 * Holds an ordered list of lookup slices, each covering one region with one window per sample, and
 * turns them into data matrices or per-sample statistics. Matrix-wide metadata (types, sample
 * names, file wrappers, steps, sample count) is read from the first slice, so those getters return
 * null or 0 on an empty matrix. The six-argument computeDataValues and computePositionStats do the
 * work and the shorter overloads fill in defaults. The getters and setSlice are synchronized, but
 * addSlice, setSlices, clearValues and the compute methods are not.
 */
package indexing;

import gData.DataMatrix;
import gData.DataSlice;
import gData.DataWindow;

import java.util.List;
import java.util.Vector;

import stats.SampleStats;

public class LookupDataMatrix{
	
	/**
	 * Indexed by slice; getWindow treats this index as the feature index and the index inside a
	 * slice as the sample index.
	 */
	protected List<LookupDataSlice> fSlices;

	public LookupDataMatrix(){
		fSlices = new Vector<LookupDataSlice>();
		
	}
	
	public LookupDataMatrix(int n){
		fSlices = new Vector<LookupDataSlice>(n);
		
	}
	
	public List<LookupDataSlice> getSlices(){
		return fSlices;
	}
	
	public void setSlices(List<LookupDataSlice> s){
		fSlices = s;
	}
	
	public void addSlice(LookupDataSlice s){
		checkConsistency(s);
		fSlices.add(s);
	}
	
	/**
	 * Compares the new slice only with the last one; slices added through addSlice therefore all
	 * match one another. setSlice and setSlices skip this check. A mismatch prints the two values
	 * and ends the JVM with status 1 instead of throwing, and an empty matrix accepts any slice.
	 */
	public void checkConsistency(LookupDataSlice s){
		int numSlices = getNumSlices();
		if(numSlices != 0){
			LookupDataSlice nS = getSlice(numSlices - 1);
			    //check that the types match
				if(!s.getTypesAsString().equals(nS.getTypesAsString())){
					System.err.println(getClass() + " Error:\n" +
							"new LookupDataSlice being added has types of " +
							s.getTypesAsString() + ", but LookupDataMatrix has types of " +
							nS.getTypesAsString());
				    System.exit(1);
			    }
			    //check that the sampleNames match
				if(!s.getSampleNamesAsString().equals(nS.getSampleNamesAsString())){
					System.err.println(getClass() + " Error:\n" +
							"new LookupDataSlice being added has sample names " +
							s.getSampleNamesAsString() + ", but LookupDataMatrix has sample names of " +
							nS.getSampleNamesAsString());
				    System.exit(1);
			    }
				//check that the file names match
				if(!s.getFileNamesAsString().equals(nS.getFileNamesAsString())){
					System.err.println(getClass() + " Error:\n" +
							"new LookupDataSlice being added has file names " +
							s.getFileNamesAsString() + ", but LookupDataMatrix has file names of " +
							nS.getFileNamesAsString());
				    System.exit(1);
				}
			
		}
	}
	
	/**
	 * Rebuilds through addSlice, so each cloned slice is checked again; how deep the copy goes
	 * depends on LookupDataSlice.clone.
	 */
	public LookupDataMatrix clone(){
		LookupDataMatrix nMatrix = new LookupDataMatrix();
		for(LookupDataSlice s : getSlices()){
			nMatrix.addSlice(s.clone());
		}
		return nMatrix;
	}
	
	public synchronized List<FileWrapper> getFileWrappers(){
		if(getNumSlices() == 0){return null;}
		return fSlices.get(0).getFileWrappers();
	}
	
	public synchronized List<String> getSampleNames(){
		if(getNumSlices() == 0){return null;}
		return fSlices.get(0).getSampleNames();
	}
	
	//returns the sample name at index i, or null if index is invalid
	public synchronized String getSampleName(int i){
		List<String> sampleNames = getSampleNames();
		// With three sample names, i = 3 returns null rather than throwing.
		if(sampleNames != null && i < sampleNames.size()){
		    return sampleNames.get(i); 
		}
		return null;
	}
	
	public synchronized List<String> getTypes(){
		if(getNumSlices() == 0){return null;}
		return fSlices.get(0).getTypes();
	}
	
	public synchronized List<Integer> getSteps(){
		if(getNumSlices() == 0){return null;}
		return fSlices.get(0).getSteps();
	}
	
	/**
	 * Swaps in a new empty list instead of clearing the old one, so a list obtained earlier from
	 * getSlices keeps its slices.
	 */
	public void clearValues(){
		fSlices = new Vector<LookupDataSlice>();
	}
	
	/**
	 * n only sets the initial capacity; the matrix is still empty afterwards.
	 */
	public void clearValues(int n){
		fSlices = new Vector<LookupDataSlice>(n);
	}
	
	public synchronized int getNumSlices(){
		return fSlices.size();
	}
	
	public synchronized int getNumSamples(){
		if(getNumSlices() == 0){return 0;}
		return fSlices.get(0).getNumSamples();
	}
	
	public synchronized LookupDataSlice getSlice(int i){
		return fSlices.get(i);
	}
	
	/**
	 * An index equal to the slice count appends, which lets the file parser grow the matrix one
	 * slice at a time. With 2 slices, i = 2 adds a third, i = 1 replaces the second, and i = 3
	 * ends the JVM.
	 */
	public synchronized void setSlice(int i, LookupDataSlice s){
		if(i > getNumSlices()){
			System.err.println(getClass() + " Error:\n" +
					"Matrix has " + getNumSlices() + " slices, cannot add one at index " + i);
			System.exit(1);
		}
		if(i == getNumSlices()){
			fSlices.add(s);
		}else{
		    fSlices.set(i, s);
		}
	}
	
	/**
	 * An out-of-range feature index on the Vector raises ArrayIndexOutOfBoundsException. It is
	 * caught, logged to standard output, and the method returns null.
	 */
	public synchronized LookupDataWindow getWindow(int sampleIndex, int featureIndex){
		LookupDataWindow w = null;
		try{
			LookupDataSlice ws = fSlices.get(featureIndex);
			try{
				w = ws.getWindow(sampleIndex);
			}catch (ArrayIndexOutOfBoundsException x){
				System.out.println("sample index " + sampleIndex + ": " + x);
			}
		}catch(ArrayIndexOutOfBoundsException x){
			System.out.println("feature index " + featureIndex + ": " + x);
		}
		
		return w;
	}

	
	/**
	 * Defaults are no n, absolute length true, normalization "none", and no stats or thresholds.
	 */
	public DataMatrix computeDataValues(float padValue){
		return computeDataValues(padValue, null, true, "none", null, null);
	}
	
	public DataMatrix computeDataValues(float padValue, Integer n, boolean absLen){
		return computeDataValues(padValue, n, absLen, "none", null, null);
	}
	
	public DataMatrix computeDataValues(float padValue, String normType, List<SampleStats> stats){
		return computeDataValues(padValue, null, true, normType, stats, null);
	}
	
	public DataMatrix computeDataValues(float padValue, Vector<Float> thresholds){
		return computeDataValues(padValue, null, true, "none", null, thresholds);
	}
	
	public DataMatrix computeDataValues(float padValue, Integer n, boolean absLen, 
			String normType, List<SampleStats> stats){
		return computeDataValues(padValue, n, absLen, normType, stats, null);
	}
	
	/**
	 * Null slices are dropped, so the result can have fewer slices than this matrix, and later
	 * slices then sit at shifted indices.
	 */
	public DataMatrix computeDataValues(float padValue, Integer n, boolean absLength,
			String normType, List<SampleStats> stats, Vector<Float> thresholds){
		
		DataMatrix matrix = new DataMatrix();
		
		for(int sliceIndex = 0; sliceIndex < fSlices.size(); sliceIndex++){
			DataSlice ds = computeDataSliceValues(sliceIndex, padValue, n, absLength, normType, stats, 
					thresholds);
			if(ds!= null){
				matrix.addDataSlice(ds);
			}
			
		}
		return matrix;
	}
	
	public DataSlice computeDataSliceValues(int sliceIndex, float padValue, Integer n,
			boolean absLength, String normType, List<SampleStats> stats, Vector<Float> thresholds){
		
		LookupDataSlice lDs = getSlice(sliceIndex);
		DataSlice ds = lDs.computeDataValues(padValue, n, absLength, normType,
				stats, thresholds);
		return ds;
	}
	
	public List<SampleStats> computePositionStats(float padValue){
		return computePositionStats(padValue, null, true, "none", null, null);
	}
	
	public List<SampleStats> computePositionStats(float padValue, int n, boolean absLength){
		return computePositionStats(padValue, n, absLength, "none", null, null);
	}
	
	public List<SampleStats> computePositionStats(float padValue, int n, boolean absLength,
			String normType, List<SampleStats> iStats){
		return computePositionStats(padValue, n, absLength, normType, iStats, null);
	}
	
	
	/**
	 * Loops sample-first. For each sample, it pools that sample's window values across every slice
	 * into one SampleStats and calls calculateStats once at the end. With no samples the result is
	 * an empty list. If iStats is given, its entry for the same sample is passed to each window as
	 * the normalization input, so iStats must have one entry per sample in the same order.
	 */
	public List<SampleStats> computePositionStats(float padValue, Integer n, boolean absLength,
			String normType, List<SampleStats> iStats, Vector<Float> thresholds){

		
		int numSamples = getNumSamples();
		List<SampleStats> fileStats = new Vector<SampleStats>(numSamples);


		//check that incoming stats have same number of samples as lookup matrix
		if(iStats != null && numSamples != iStats.size()){
			// This mismatch ends the JVM with status 0.
			System.err.println(getClass() + ":\n" +
					"stats for normalization has different number of samples than the lookup matrix");
			System.exit(0);
		}
		//compute stats of the values for each sample
		for(int sampleIndex = 0; sampleIndex < numSamples; sampleIndex++){
			SampleStats stats = new SampleStats(getSampleNames().get(sampleIndex),
					padValue);
			//iterate over windows for each sample, adding to the stats
			for(int sliceIndex = 0; sliceIndex < fSlices.size(); sliceIndex++){
				LookupDataWindow w = getWindow(sampleIndex, sliceIndex);
				SampleStats s = null;
				if(iStats != null){
					s = iStats.get(sampleIndex);
				}
				DataWindow dw = w.computeDataValues(padValue, n, absLength, normType,
						s, thresholds);
				// Windows with no computed data, or with no values, add nothing to the sample's
				// statistics.
				if(dw != null){
					List<Float> wValues = dw.getValues("sparse");
					if(wValues != null){
				        stats.addData(wValues);
					}
				}
				
			}
			stats.calculateStats();
			fileStats.add(stats);
		}
		
		return fileStats;
	}
	
	
	
	

}
