/*
 * Holds the settings of one analysis and works out where its inputs and outputs live, assuming a
 * workspace that contains an "analysis" folder with one directory per analysis and a "data"
 * folder. Setup runs in order: parseAnalysisDir fixes the workspace roots, the properties are
 * loaded or copied, and initialize validates them, fills defaults, resolves the data and region
 * files, and creates the index, stats and normStats output directories and names. Loaded objects
 * such as regions, clusters, the lookup matrix and the sample stats are held by a
 * ParameterAccessor, which is handed this object so it can read these paths and settings. Genome
 * sizes, chromosome tables and the color palette are static, so every instance shares them, and
 * each constructor reloads them.
 */
package parameters;

import annotations.gComponent;

import cluster.DataMatrixCluster;

import indexing.LookupDataMatrix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import stats.SampleStats;

public class Parameters {

	/**
	 * Shared by every instance; only used for severe errors while copying.
	 */
	private static Logger logger = Logger.getLogger(Parameters.class.getName());
	/**
	 * Total genome length per organism key, summed over all chromosome sizes in that organism's
	 * resource file.
	 */
	protected static Map<String,Long> gSizes;
	/**
	 * Chromosome sizes per organism, kept in file order and index-aligned with the names in
	 * cNames.
	 */
	protected static Map<String,Integer[]> cSizes;
	protected static Map<String,String[]> cNames;
	/**
	 * Palette of allowed color labels, rebuilt by every constructor through setConstants.
	 */
	protected static List<String> colNames;
	
	/**
	 * Null until setBinProperties runs; true when "binSize" is used and false when "numBins" is
	 * used, and unboxed when stats and cluster output names are built.
	 */
	protected Boolean fAbsLength;
	protected File fAnalysisDir;
	protected File fAnalysisRoot;
	protected String[] colLabels;
	protected File fClusterDir;
	protected File fDataDir;
	protected File[] fDataFiles;
	protected File fDataRoot;
	protected File[] fIndexFiles;
	/**
	 * Cursor into colNames for getNextColLabel; it starts at 0 and keeps its place between calls.
	 */
	protected int fNextColIndex;
	protected File[] fNormStatsFiles;
	protected ParameterAccessor fPa;
	protected Properties fProps;
	protected File fRegionFile;
	protected File[] fStatsFiles;
	protected List<String> uniqueColLabels;
	protected File fWorkspace;
	
	/**
	 * setConstants runs before the accessor exists and replaces the static tables that all
	 * instances read.
	 */
	public Parameters() {
		setConstants();
		fPa = new ParameterAccessor();
	}
	
	//sets the absolute file name for each file path appropriately
	//especially the data_files and region_file
	protected void buildFilePaths() throws IOException, IllegalArgumentException {
		
		//set the data_files absolute path correctly
		setDataFiles(fProps.getProperty("dataDir"),fProps.getProperty("dataFiles"));
		// Both paths resolve against roots set by parseAnalysisDir, so that must run first; the
		// data files hang off the workspace data root and the region file off the analysis
		// directory.
		setRegionsFile(fProps.getProperty("regions"));
	}
	
	//checks the passed properties and throws an exception if necessary, otherwise fixes properties
	protected void checkProperties() throws IllegalArgumentException {
				
		//make sure the org is a valid reference genome
		if (!Parameters.gSizes.containsKey(fProps.getProperty("org")))
			throw new IllegalArgumentException("Unknown property value for 'org': " + 
					"'" + fProps.getProperty("org") + "'");
		
		//must have a valid list of data files
		if (fProps.getProperty("dataDir") == null)
			throw new IllegalArgumentException("Must specify a value for the property 'dataDir'");
		// dataLabel is not used in any path here; it is only needed later to name the cluster
		// directory.
		if (fProps.getProperty("dataLabel") == null)
			throw new IllegalArgumentException("Must specify a value for the property 'dataLabel'");
		// colLabel is comma separated with one label per data file when dataFiles is given;
		// "blue,orange" with "a.bed,b.bed" passes, but the same labels with three files throws.
		if (fProps.getProperty("colLabel") != null) {
			colLabels = fProps.getProperty("colLabel").split(",");
			if (fProps.getProperty("dataFiles") != null && colLabels.length != fProps.getProperty("dataFiles").split(",").length)
				throw new IllegalArgumentException("Different number of dataFiles and colLabels:\n" + 
						colLabels.length + " " + fProps.getProperty("dataFiles").split(",").length);
			
			// Each label must be one of the palette names; duplicates are allowed here.
			for (String c : colLabels)
				if (!Parameters.colNames.contains(c))
					throw new IllegalArgumentException("Unknown property value for 'colLabel': " + 
							"'" + c + "'");
		} else
			colLabels = new String[0];
		// Keeps the first-seen order and drops repeats, so "blue,blue,green" gives [blue, green];
		// an absent colLabel gives an empty list.
		uniqueColLabels = new ArrayList<String>();
		for (String c : colLabels)
			if (!uniqueColLabels.contains(c))
				uniqueColLabels.add(c);
		// Defaults are written into fProps itself, so writeToFile later saves them with the rest.
		if (fProps.getProperty("normType") == null)
			//default is no normalization
			fProps.setProperty("normType", "none");
		
		if (fProps.getProperty("padValue") == null)
			fProps.setProperty("padValue", "0");
		
		//must have a valid gFeature file
		if (fProps.getProperty("regions") == null)
			throw new IllegalArgumentException("Must specify a value for the property 'regions'");
		// The windows check below this needs fAbsLength, so setBinProperties has to run before it.
		if (fProps.getProperty("regionLabel") == null)
			throw new IllegalArgumentException("Must specify a value for the property 'regionLabel'");
		
		//get statsType 
		if (fProps.getProperty("statsType") == null)
			//default is regional stats
			fProps.setProperty("statsType", "regional");
		
		//set absLength correctly
		setBinProperties(fProps.getProperty("numBins"), fProps.getProperty("binSize"));
		
		//with relative bin sizes, can't have upstream/downstream windows
		if ((fProps.getProperty("upstreamWin")!=null || fProps.getProperty("downstreamWin")!=null) &&
				(!this.fAbsLength && (getUpstreamWin() >0 ||
						getDownstreamWin() >0)))
			throw new IllegalArgumentException("Cannot use upstream and downstream window properties with\n" + 
					"relative bin sizes (i.e. the 'binSize' property should be used instead of 'numBins')");
	}
	
	//replicate this parameters object
	@Override
	public Parameters clone() {
		// The properties are copied key by key, but the lookup matrix, regions, stats and
		// normStats lists are passed on as the same objects; only the clusters are cloned one by
		// one.
		Parameters p = new Parameters(); //create a new param object
		
		//construct a proper properties object
		Properties props = new Properties();
		for (Object key : fProps.keySet())
			props.setProperty((String) key, (String) fProps.get(key));
		p.setProperties(props); //add these properties to param object
		
		// If the directory is not under an "analysis" folder, the error is logged and the copy is
		// returned without initialization.
		try {
			p.parseAnalysisDir(new File(fAnalysisDir.getAbsolutePath()));
			p.initialize(); //initialize properly
		} catch (IOException ex) {
			logger.severe(Parameters.class.getName() + ": " + ex.getMessage());
		}

		p.setLookupMatrix(this.getLookupMatrix());

		//get the regions, they will be updated with scores later
		p.updateRegions(this.getRegions());
		
		List<DataMatrixCluster> clusters =  this.getClusters();
		List<DataMatrixCluster> nClusters = new ArrayList<DataMatrixCluster>(clusters.size());
		for (DataMatrixCluster c : clusters)
			nClusters.add(c.clone());
		p.updateClusters(nClusters);
		
		p.setStats(this.getStats());
		p.setNormStats(this.getNormStats());
		
		return p;
	}
		
	//complete deep copy
	public Parameters clone_complete() {
		// Same steps as clone, but every loaded object is cloned: the lookup matrix, each region,
		// each cluster and each stats entry.
		Parameters p = new Parameters(); //create a new param object
		
		//construct a proper properties object
		Properties props = new Properties();
		for (Object key : fProps.keySet())
			props.setProperty((String) key, (String) fProps.get(key));
		p.setProperties(props); //add these properties to param object
		
		try {
			p.parseAnalysisDir(new File(fAnalysisDir.getAbsolutePath()));
			p.initialize(); //initialize properly
		} catch (IOException ex) {
			logger.severe(Parameters.class.getName() + ": " + ex.getMessage());
		}

		LookupDataMatrix matrix = this.getLookupMatrix().clone();
		p.setLookupMatrix(matrix);

		//get the regions, they will be updated with scores later
		List<gComponent> regions = this.getRegions();
		List<gComponent> nRegions = new ArrayList<gComponent>(regions.size());
		for (gComponent r : regions)
			nRegions.add(r.clone());
		p.updateRegions(nRegions);
		
		List<DataMatrixCluster> clusters =  this.getClusters();
		List<DataMatrixCluster> nClusters = new ArrayList<DataMatrixCluster>(clusters.size());
		for (DataMatrixCluster c : clusters)
			nClusters.add(c.clone());
		p.updateClusters(nClusters);
		
		List<SampleStats> stats = this.getStats();
		List<SampleStats> nStats = new ArrayList<SampleStats>(stats.size());
		for (SampleStats s : stats)
			nStats.add(s.clone());
		p.setStats(nStats);
		
		List<SampleStats> normStats = this.getNormStats();
		List<SampleStats> newNormStats = new ArrayList<SampleStats>(normStats.size());
		for (SampleStats s : normStats)
			newNormStats.add(s.clone());
		p.setNormStats(newNormStats);
		
		return p;
	}
	
	//copy the entire analysis dir to new location
	public void copyAnalysisDir(File newAnalysisDir) throws IOException {
		// A null skip list means no subdirectory is skipped.
		copyAnalysisDir(newAnalysisDir,null);
	}
	public void copyAnalysisDir(File newAnalysisDir, List<String> toSkip) throws IOException {
		//create parent if necessary
		if (!newAnalysisDir.isDirectory())
			newAnalysisDir.mkdir();
		
		// Only subdirectories of the analysis directory are copied; files lying directly in it are
		// passed over.
		for (File aFile : getAnalysisDir().listFiles()) {
			if (aFile.isDirectory()) {
				// Entries are matched by simple directory name, for example "clusters".
				if (toSkip!=null && toSkip.contains(aFile.getName()))
					continue;
				
				File subDir = new File(newAnalysisDir, aFile.getName());
				if (!subDir.isDirectory())
					subDir.mkdir();
				// Deeper levels are handled by copyFile's recursion on directories.
				for (File sFile : aFile.listFiles()) {
					File dFile = new File(subDir, sFile.getName());
					copyFile(sFile,dFile);
				}
			}
		}
	}
	
	//copies one file, or a directory with all it holds, to another location
	protected void copyFile(File sourceFile, File destFile) throws IOException {
	    // Directories are recreated with mkdir and filled by recursing into each child.
	    if (sourceFile.isDirectory()) {
	        destFile.mkdir();
	        for (File sFile : sourceFile.listFiles())
	            copyFile(sFile, new File(destFile, sFile.getName()));
	        return;
	    }
	    FileChannel source = null;
	    FileChannel destination = null;
	    try {
	        // Opening the destination stream creates the file or empties an existing one before
	        // the transfer.
	        source = new FileInputStream(sourceFile).getChannel();
	        destination = new FileOutputStream(destFile).getChannel();
	        // Copies the whole source, from position 0 for source.size() bytes, in one channel
	        // transfer.
	        destination.transferFrom(source, 0, source.size());
	    } finally {
	        // Both channels are closed in finally, so neither stays open if the transfer throws.
	        if (source != null)
	            source.close();
	        if (destination != null)
	            destination.close();
	    }
	}
	
	public Boolean getAbsLength(){
		return fAbsLength;
	}
	public File getAnalysisDir() {
		return fAnalysisDir;
	}
	/**
	 * Integer.parseInt throws NumberFormatException when "binSize" is missing, for example in
	 * numBins mode.
	 */
	public int getBinSize(){
		return Integer.parseInt(fProps.getProperty("binSize"));
	}
	public String[] getChrNames(){
		return Parameters.cNames.get(fProps.getProperty("org"));
	}
	public Integer[] getChrSizes(){
		return Parameters.cSizes.get(fProps.getProperty("org"));
	}
	/**
	 * The cluster directory is created on first request, because its name needs the "k" property,
	 * which may be set only after initialization.
	 */
	public File getClusterDir(){
		if (fClusterDir == null)
			this.initializeOutputFiles("clusters", "clusters");
		return fClusterDir;
	}
	public int getClusterIndex(String name){
		return fPa.getClusterIndex(name);
	}
	public List<DataMatrixCluster> getClusters(){
		return fPa.getClusters(this);
	}
	public String[] getColLabels(){
		return colLabels;
	}
	public String getColLabels(int i){
		return colLabels[i];
	}
	public File getDataDir(){
		return fDataDir;
	}
	public File[] getDataFiles(){
		return fDataFiles;
	}
	public String getDataLabel(){
		return fProps.getProperty("dataLabel");
	}
	/**
	 * A missing window counts as 0, which lets checkProperties accept relative bins with no window
	 * set.
	 */
	public int getDownstreamWin(){
		if (fProps.getProperty("downstreamWin")==null)
			return 0;
		return Integer.parseInt(fProps.getProperty("downstreamWin"));
	}
	public long getGenomeSize(){
		return Parameters.gSizes.get(fProps.getProperty("org"));
	}
	public File[] getIndexFiles(){
		return fIndexFiles;
	}
	public int getIndexInCluster(String name){
		return fPa.getIndexInCluster(name);
	}
	public int getKvalue(){
		return Integer.parseInt(fProps.getProperty("k"));
	}
	public LookupDataMatrix getLookupMatrix(){
		return fPa.getLookupMatrix(this);
	}
	
	/**
	 * Walks the palette in a circle from fNextColIndex and returns the first color not in
	 * colLabels, checking each palette entry at most once.
	 */
	public String getNextColLabel() {
		//check color names
		String colLabel = null;
		int count = 0;
		while (count < Parameters.colNames.size()) {
			// With colLabels [blue] and the cursor at 0: blue is taken, found to be used, and the
			// cursor moves to 1; then orange is taken, the cursor moves to 2, and orange is
			// returned.
			colLabel = Parameters.colNames.get(fNextColIndex);
			// Wraps the cursor from the last palette entry back to 0.
			if (fNextColIndex == Parameters.colNames.size()-1) {
				fNextColIndex = 0;
			} else {
				fNextColIndex++;
			}
			count++;
	
			boolean exists = false;
			for (String c : colLabels) {
				if (colLabel.equals(c)) {
					exists = true;
					break;
				}
			}
			// If every palette color is already in colLabels, the loop ends after checking them
			// all and the last color examined is returned.
			if (!exists)
				break;
		}
		
		return colLabel;
	}
	
	public List<SampleStats> getNormStats(){
		return fPa.getNormStats(this);
	}
	public File[] getNormStatsFiles(){
		return fNormStatsFiles;
	}
	public String getNormType(){
		return fProps.getProperty("normType");
	} 
	public int getNumBins(){
		return Integer.parseInt(fProps.getProperty("numBins"));
	}
	public int getNumClusters(){
		return fPa.getNumClusters(this);
	}
	public int getNumSamples(){
		return fPa.getNumSamples(this);
	}
	public String getOrg(){
		return fProps.getProperty("org");
	}
	/**
	 * checkProperties sets this to "0" when missing, so it parses after initialization.
	 */
	public float getPadValue(){
		return Float.parseFloat(fProps.getProperty("padValue"));
	}
	public List<String> getPossibleNames(String query){
		return fPa.getPossibleNames(query);
	}
	public Properties getProps(){
		return fProps;
	}
	public File getRegionFile() {
		return fRegionFile;
	}
	public String getRegionLabel() {
		return fProps.getProperty("regionLabel");
	}
	public List<gComponent> getRegions(){
		return fPa.getRegions(this);
	}
	public List<String> getSampleNames(){
		return fPa.getSampleNames(this);
	}
	public List<SampleStats> getStats(){
		return fPa.getStats(this);
	}
	public File[] getStatsFiles(){
		return fStatsFiles;
	}
	public String getStatsType(){
		return fProps.getProperty("statsType");
	}
	public List<String> getUniqueColLabels(){
		return uniqueColLabels;
	}
	public int getUpstreamWin(){
		if (fProps.getProperty("upstreamWin")==null)
			return 0;
		return Integer.parseInt(fProps.getProperty("upstreamWin"));
	}
	public File getWorkDir(){
		return fWorkspace;
	}
	
	public List<Integer> getMemberPointers(int i) {
		return fPa.getMemberPointers(this, i);
	}
	
	/**
	 * checkProperties must come first: it rejects missing dataDir and regions values before
	 * buildFilePaths uses them, and it sets fAbsLength, which the output names in
	 * initializeDirectories depend on.
	 */
	public void initialize() throws IOException {
		checkProperties();
		buildFilePaths();
		initializeDirectories();
	}
	
	//creates the work dir and the output directories for index, stats and normStats files
	protected void initializeDirectories() {
		initializeWorkDir();
		initializeOutputFiles("indices", "index");
		initializeOutputFiles("stats", "stats");
		initializeOutputFiles("normStats", "normStats");
	}
	
	//creates the dir for the given type of output, as well as the individual files within
	protected void initializeOutputFiles(String dir, String fileExt) {
		// The sub directory is made with a single mkdir, so fAnalysisDir must already exist.
		File subDir = new File(fAnalysisDir,dir);
		if (!subDir.isDirectory()) 
			subDir.mkdir();
		
		File[] oFiles = new File[fDataFiles.length];
		for (int i=0; i<fDataFiles.length; i++) {
			//keep base file name
			String fn = "";
			// The last dot part is dropped: "sample1.rep.bed" with regionLabel "genes" and
			// extension "stats" gives "sample1.rep.genes.stats"; a name with no dot gives just
			// "genes.stats".
			String[] parts = fDataFiles[i].getName().split("\\.");
			for (int j=0; j<parts.length-1; j++)
				fn += parts[j] + ".";	
			fn += fProps.getProperty("regionLabel") + "." + fileExt;
			oFiles[i] = new File(subDir, fn);
		}
		
		//adjust for nb and normStats, stats, or normalization
		String types = ".norm-" + fProps.getProperty("normType") + ".stats-" + 
				fProps.getProperty("statsType");
		// Index file names carry no bin or normalization suffix, so one index file per data file
		// serves every bin choice.
		if (dir.equals("indices"))
			fIndexFiles = oFiles;
		else if (dir.equals("stats") || dir.equals("normStats") || dir.equals("normalization")){
			for (int i=0; i<fDataFiles.length; i++) {
				String fn;
				// With binSize 50, normType "none" and statsType "regional",
				// "sample1.rep.genes.stats" becomes
				// "sample1.rep.genes.b50.norm-none.stats-regional.stats"; in numBins mode ".nb"
				// plus the bin count is used instead of ".b".
				if (fAbsLength) {
					fn = oFiles[i].getAbsolutePath().replace("." + fileExt, "") + ".b" + fProps.getProperty("binSize") + 
						types + "." + fileExt;
					oFiles[i] = new File(fn);
				} else {
					fn = oFiles[i].getAbsolutePath().replace("." + fileExt, "") + ".nb" + fProps.getProperty("numBins") + 
						types + "." + fileExt;
					oFiles[i] = new File(fn);
				}
			}
			// Other names that reach this branch get their paths built but stored in neither
			// field.
			if (dir.equals("stats"))
				fStatsFiles = oFiles;
			else if (dir.equals("normStats"))
				fNormStatsFiles = oFiles;
			
		} else if (dir.equals("clusters")) {
			//keep base file name
			String fn = fProps.getProperty("regionLabel") + "." + fProps.getProperty("dataLabel");
			if (fAbsLength)
				fn += ".b" + fProps.getProperty("binSize");
			else 
				fn += ".nb" + fProps.getProperty("numBins");
			
			// With regionLabel "genes", dataLabel "chip", numBins 10 and k 4, the directory is
			// "genes.chip.nb10.k4.norm-none.stats-regional.clusters".
			fn += ".k" + fProps.getProperty("k") + types + ".clusters";
			fClusterDir = new File(subDir, fn);
			if (!fClusterDir.isDirectory())
				fClusterDir.mkdir();
		} else {
			// Any other directory name prints an error and ends the whole process.
			System.err.println("Parameters initializeOutputFiles() error:\n" + 
					"Unexpected output directory type: " + dir);
			System.exit(0);
		}
	}

	//create the work directory, if necessary
	protected void initializeWorkDir() {
		// Uses a single mkdir, so the workspace's parent must already exist.
		File wDir = fWorkspace;
		if (!wDir.isDirectory())
			wDir.mkdir();
	}
	
	//parses the parameter analysisDir file paths to set workspace/analysisDirs if the standard structure is followed
	public void parseAnalysisDir(File analysisDir) throws IOException {

		//set the analysis dir name  
		this.fAnalysisDir = analysisDir;
		// The analysis directory itself is kept as given; the only check is on its parent's name.
		boolean aDirFound = false;
		
		//make sure it has the right name, second to last name in path
		fAnalysisRoot = analysisDir.getParentFile();
		// For "/work/analysis/run1" the parent is "/work/analysis", which passes; the workspace is
		// then "/work" and the data root "/work/data".
		if (fAnalysisRoot.getName().equals("analysis"))
			aDirFound = true;
		if (!aDirFound)
			throw new IOException("No 'analysis' dir found in '" + analysisDir + "'");
		fWorkspace = fAnalysisRoot.getParentFile();
		
		//set the data root
		fDataRoot = new File(fWorkspace, "data");
	}
	
	//absLength = true means absolute bin sizes are being used
	public void setAbsLength(boolean b){
		fAbsLength = b;
	}
	public void setAnalysisDir(File a){
		this.fAnalysisDir = a;
	}
	public void setClusters(List<DataMatrixCluster> clusters){
		this.fPa.setClusters(clusters);
	}
	/**
	 * Reloads the genome tables and palette on every call, replacing the static state that every
	 * instance shares.
	 */
	public void setConstants(){
		this.getGenomeSizes();
		Parameters.colNames = new ArrayList<String>(2);
		Parameters.colNames.add("blue");
		Parameters.colNames.add("orange");
		Parameters.colNames.add("green");
	}
	protected void getGenomeSizes(){
		Parameters.gSizes = new HashMap<String,Long>();
		Parameters.cNames = new HashMap<String,String[]>();
		Parameters.cSizes = new HashMap<String,Integer[]>();
		List<String> gFileNames = new ArrayList<String>(4);
		String root = "/data/";
		gFileNames.add(root + "hg18.chrom.sizes");
		gFileNames.add(root + "hg19.chrom.sizes");
		gFileNames.add(root + "mm8.chrom.sizes");
		gFileNames.add(root + "mm9.chrom.sizes");
		for (String s : gFileNames) {
			// "/data/hg19.chrom.sizes" split on "/" gives ["", "data", "hg19.chrom.sizes"]; index
			// 2 split on "." gives the key "hg19", which is what "org" must match.
			String gName = s.split("/")[2].split("\\.")[0];
			List<String> names = new ArrayList<String>();
			List<Integer> sizes = new ArrayList<Integer>();
			// Loaded as a classpath resource; each line must be a chromosome name, a tab, and an
			// integer size.
			InputStream is = this.getClass().getResourceAsStream(s);
			long totalSize = 0;
			try {
				String fString = this.convertStreamToString(is);
				for (String line : fString.split("\n")) {
					String[] parts = line.split("\t");
					names.add(parts[0]);
					Integer size = Integer.parseInt(parts[1]);
					sizes.add(size);
					// The total is a long because whole-genome lengths can exceed the int range
					// that each single chromosome size fits in.
					totalSize += size;
				}
				Parameters.gSizes.put(gName, totalSize);
				Parameters.cNames.put(gName, names.toArray(new String[names.size()]));
				Parameters.cSizes.put(gName, sizes.toArray(new Integer[sizes.size()]));
			} catch (IOException e) {
				System.err.println(e.getMessage());
			}
		}
	}
	
	//reads all data from stream to string
	public String convertStreamToString(InputStream is) throws IOException {
		// A null stream yields an empty string instead of an exception.
		if (is != null) { 
		    Writer writer = new StringWriter(); 
	
		    char[] buffer = new char[1024];
		    try {
		        // Decodes as UTF-8 and copies in 1024-character chunks until read returns -1.
		        Reader reader = new BufferedReader(
		                new InputStreamReader(is, "UTF-8"));
		        int n;
		        while ((n = reader.read(buffer)) != -1) {
		            writer.write(buffer, 0, n);
		        }
		    } finally {
		        // Only the given stream is closed; it is closed even if reading fails.
		        is.close();
		    }
		    return writer.toString();
		} else {        
		    return "";
		}
	}
	
	//defines the numBins and binSize property logic
	protected void setBinProperties(String numBins_s, String binSize_s) throws IllegalArgumentException {
		// Exactly one of the two must be positive; zero, a negative value or a missing value all
		// count as unset.
		int numBins = 0;
		int binSize = 0;
		
		if (numBins_s != null)
			numBins = Integer.parseInt(numBins_s);
		else
			numBins = 0;
		if (binSize_s != null)
			binSize = Integer.parseInt(binSize_s);
		else
			binSize = 0;
		
		if (numBins < 1 && binSize < 1)
			throw new IllegalArgumentException("Either \"numBins\" or \"binSize\" property must be set and have a value > 0");
		// Example: numBins "10" with no binSize sets relative bins (fAbsLength false), while
		// binSize "50" alone sets absolute bins; a non-numeric value throws NumberFormatException.
		if (numBins > 0 && binSize > 0)
			throw new IllegalArgumentException("Only one of \"numBins\" or \"binSize\" properties can be set with a value > 0");
		this.fAbsLength = true;
		if (numBins > 0)
			this.fAbsLength = false;
	}
	
	public void setDataDir(File d) {
		fDataDir = d;
	}
	public void setDataFiles(File[] dataFiles){
		fDataFiles = dataFiles;
	}
	
	//service method for setProperties
	protected void setDataFiles(String dataDir, String dataFiles) throws IOException, IllegalArgumentException {
		//get basic info
		fDataDir = new File(fDataRoot, dataDir);
		// The data directory is resolved under the workspace data root and must already exist.
		if (!fDataDir.isDirectory())
	    	throw new IOException("No such data directory: " + fDataDir);
		
		//check file list is formed correctly
	    if (dataFiles != null) {
	    	//parse and find data
	    	String[] fns = dataFiles.split(",");
	    	// Listed names are joined to the data directory without checking that those files
	    	// exist.
	    	fDataFiles = new File[fns.length];
	    	for (int i=0; i<fns.length; i++)
	    		fDataFiles[i] = new File(fDataDir, fns[i]);
	    } else 	//use all files in this directory
	    	fDataFiles = fDataDir.listFiles();
	    		    	
	    // listFiles returns null when the path is not a readable directory, which is the case
	    // reported here.
	    if (fDataFiles == null)
	    	throw new IllegalArgumentException("Value of property 'dataDir' is not a file nor a directory");
	}
	
	public void setKvalue(int k) {
		fProps.setProperty("k", Integer.toString(k));
	}
	
	public void setLookupMatrix(LookupDataMatrix lookupMatrix){
		fPa.setLookupMatrix(lookupMatrix);
	}
	public void setNormStats(List<SampleStats> nStats){
		fPa.setNormStats(nStats);
	}
	
	public void setNormStatsFiles(File[] normStatsFiles){
		fNormStatsFiles = normStatsFiles;
	}
	
	public void setProperties(Properties props){
		fProps = props;
	}
	public void setProperties(File analysisDir) throws IOException, IllegalArgumentException {
		setProperties(analysisDir, true);
	}
	/**
	 * The properties are read from "properties.txt" in the analysis directory; populate then asks
	 * the accessor to load the data after the paths are ready.
	 */
	public void setProperties(File analysisDir, boolean populate) throws IOException, IllegalArgumentException {
	
		//update the working directories
		parseAnalysisDir(analysisDir);
		
		//find original properties file
		File propFileName = new File(getAnalysisDir(),"properties.txt");
		FileInputStream in = new FileInputStream(propFileName);
		fProps = new Properties();
		fProps.load(in);
		in.close();
		
		initialize();
		
		if (populate)
			fPa.populate(this);
	}
	
	//copies the given properties and initializes the analysis directory with them
	public void setProperties(Properties props, File analysisDir) throws IOException, IllegalArgumentException {
		setProperties(props, analysisDir, true);
	}
	public void setProperties(Properties props, File analysisDir, boolean populate) throws IOException, IllegalArgumentException {
			
		//update the working directories
		parseAnalysisDir(analysisDir);
		// Copies the caller's properties, so later edits to either object do not affect the other.
		fProps = new Properties();
		for (Object key : props.keySet())
			fProps.setProperty((String) key, (String) props.get(key));
	
		initialize();

		if (populate)
			fPa.populate(this);
	}
	public void setRegions(List<gComponent> regions){
		this.fPa.setRegions(regions);
	}
	
	//find absolute path to region file
	protected void setRegionsFile(String regionsFile) throws IOException {
		// The region file must be an existing file inside the analysis directory's "regions"
		// folder.
		File rSubDir = new File(fAnalysisDir, "regions");
		File f = new File(rSubDir, regionsFile);
		if (f.isFile())
			fRegionFile = f;
		else
			throw new IOException("No such file: " + f);
	}
	
	public void setStats(List<SampleStats> stats){
		this.fPa.setStats(stats);
	}
	
	public void setStatsFiles(File[] statsFiles){
		fStatsFiles = statsFiles;
	}
	
	/**
	 * Reloads the lookup matrix and both stats lists through the accessor from the current files,
	 * replacing what is held in memory.
	 */
	public void refreshData(){
		//reset the in memory lookupmatrix from the current file
		fPa.populateLookupMatrix(this);
		
		//reload stats, normStats;
		fPa.populateStats(this);
		fPa.populateNormStats(this);
	}
	
	//initializes the output file structure if new options are being chosen in existing analysis
	public void reinitializeDirectories() {
		// Runs again because output names depend on bin, normalization and stats settings, which
		// may have changed.
		initializeDirectories();
	}
	
	public void updateClusters(List<DataMatrixCluster> clusters){
		this.fPa.updateClusters(this, clusters);
	}
	
	//used when splitting clusters into subclusters
	public void updateClusters(List<DataMatrixCluster> subClusters, int cIndex, int newK){
		fPa.updateClusters(this, subClusters, cIndex, newK);
	}
	
	//used read in a updated properties file
	public void updateProperties(Properties props) throws IOException, IllegalArgumentException {
		// Takes the given Properties object itself, without copying it.
		setProperties(props);
		buildFilePaths();
		// checkProperties recomputes fAbsLength, which the stats and normStats names below depend
		// on; the work directory and cluster directory are not recreated here.
		checkProperties();
		
		//recreate the files/directories associated with parameters
		initializeOutputFiles("indices", "index");
		initializeOutputFiles("stats", "stats");
		initializeOutputFiles("normStats", "normStats");
	}
	
	//used to change regions for which datamatrix is associated
	public void updateRegions(List<gComponent> regions){
		fPa.updateRegions(this, regions);
	}
	
	//outputs properties to file
	public void writeToFile() throws IOException {
		// save new properties
		File propFileName = new File(getAnalysisDir(),"properties.txt");
		// Overwrites "properties.txt" in the analysis directory; Properties.store also writes a
		// timestamp comment line.
		FileOutputStream out = new FileOutputStream(propFileName);
		try {
			fProps.store(out, "");
		} finally {
			out.close();
		}
	}
	
}
