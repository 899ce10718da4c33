package preProcessing;

import annotations.gComponent;

import gui.GUI;

import indexing.Indexer;
import indexing.RegionLookupDataMatrix;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import parameters.Parameters;

import stats.GlobalStatsGenerator;
import stats.RegionStatsWriter;
import stats.SampleStats;
import stats.StatsGenerator;

/**
 * For each data file, builds and writes its region index, computes stats, and writes the stats
 * files.
 */
public class PreProcessing {
	/** The Logger for this class */
	private static Logger logger = Logger.getLogger(GUI.class.getName());
	
	/** The Parameters for this experiment */
	protected Parameters fParam;
	
	/** The stats of each sample */
	protected List<SampleStats> fStats = new Vector<SampleStats>();
	/** The normalized stats of each sample */
	protected List<SampleStats> fNormStats = new Vector<SampleStats>();
	
	
	/**
	 * Instantiates a new preprocessing instance for the specified analysis
	 * @throws IOException 
	 * @throws IllegalArgumentException 
	 */
	public PreProcessing(Properties props, File analysisDir) throws IOException, IllegalArgumentException {
		// Create the parameters object
		fParam = new Parameters();
		fParam.setProperties(props, analysisDir, false);
	}
		
	/**
	 * Instantiates a new preprocessing instance for the specified analysis
	 * @throws IOException 
	 */
	public PreProcessing(File analysisDir) throws IOException {
		// Create the parameters object
		fParam = new Parameters();
		fParam.setProperties(analysisDir, false);
	}
		
	/**
	 * Instantiates a new preprocessing instance for the specified analysis
	 * @param p
	 */
	public PreProcessing(Parameters p) {
		fParam = p;
	}
		
	public List<SampleStats> getStats() {
		return fStats;
	}
	
	public List<SampleStats> getNormStats() {
		return fNormStats;
	}
	
	/**
	 * Builds the index files
	 */
	protected void buildIndices() throws IOException, IllegalArgumentException {
		// Get the parsedDataFiles
		File[] dataFiles = fParam.getDataFiles();
		File[] indexFiles = fParam.getIndexFiles();
		
		// Create the gComponents for the regions being looked at
		List<gComponent> regions = fParam.getRegions();
		System.out.println("region count: " + regions.size());
		
		List<gComponent> bkgdRegions = null;
		
		// Sample the global  background
		StatsGenerator g = null;
		// With "global", background regions are sampled once and reused for every sample.
		if (fParam.getStatsType().equals("global")) {
			if (!fParam.getAbsLength()) {
				throw new IllegalArgumentException("Can only use the 'global' stats option when a fixed bin size is specified (not a number of bins)");
			}
			
			// Initialize the stats generator
			g = new GlobalStatsGenerator(fParam);
			
			// Globally sample background regions
			bkgdRegions = ((GlobalStatsGenerator) g).randomlySample();
			
		} else {

			// Initialize the StatsGenerator
			g = new StatsGenerator(fParam);
		}
		
		// Iterate over data files
		for (int j = 0; j < dataFiles.length; j ++) {
			File df = dataFiles[j];
			try {
				System.out.println("processing sample " + j);
			
				// Go through the files individually and build an index dictionary
				Indexer indexer = new Indexer(df, 
						regions, 
						fParam.getUpstreamWin(),
						fParam.getDownstreamWin());
				indexer.buildIndex();
				// Index and stats file arrays are paired with dataFiles by position and must be at
				// least as long.
				indexer.writeIndex(indexFiles[j]);
				RegionLookupDataMatrix rMatrix = indexer.getIndexMatrix();
				
				// compute various stats
				if (fParam.getStatsType().equals("regional")) {
					// Compute the stats and write them to the appropriate files
					g.computeStats(rMatrix);
					
				} else if (fParam.getStatsType().equals("global")) {
					// Build index matrix for background regions
					Indexer bkgdIndexer = new Indexer(df, 
							bkgdRegions, 
							fParam.getUpstreamWin(),
							fParam.getDownstreamWin());
					// The background index is used only for stats and is never written to disk.
					bkgdIndexer.buildIndex();
					
					RegionLookupDataMatrix bkgdMatrix = bkgdIndexer.getIndexMatrix();
					
					// compute various stats
					g.computeStats(bkgdMatrix);
				}
				
			} catch (IOException e) {
				logger.severe(e.getMessage());
				// Rethrowing stops the remaining samples. Files for earlier samples are already
				// written.
				throw e;
			}
			
			// Once the data file has been processed, write the stats file
			// get the stats
			List<SampleStats> stats = g.getStats();
			List<SampleStats> normStats = g.getNormStats();
			File statsFile = fParam.getStatsFiles()[j];
			File normStatsFile = null;
			// A normalized stats file is written only when the normalization type is not "none".
			// normStats is still collected below.
			if (!fParam.getNormType().equals("none")) {
				normStatsFile = fParam.getNormStatsFiles()[j];
			}
			
			// Now write them to file
			RegionStatsWriter sWriter = new RegionStatsWriter(stats);
			sWriter.writeStats(statsFile.getAbsolutePath());
			if (normStatsFile != null) {
				sWriter = new RegionStatsWriter(normStats);
				sWriter.writeStats(normStatsFile.getAbsolutePath());
			}
			// Only element 0 of each list is kept per sample. An empty list throws
			// IndexOutOfBoundsException.
			fStats.add(stats.get(0));
			fNormStats.add(normStats.get(0));
		}
		
	}
	
	/**
	 * Runs the preprocessing
	 * @throws IllegalArgumentException 
	 */
	public void run() throws IOException, IllegalArgumentException {
		
	    buildIndices();
	    System.out.println("complete");
	}
	
}
