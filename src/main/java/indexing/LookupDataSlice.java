/*
 * Groups one LookupDataWindow per sample over a single chromosome, strand and start–end region,
 * and turns them into a DataSlice of binned values. computeDataValues calls each window's own
 * computeDataValues in list order, passing the SampleStats at the same index when stats are given,
 * and adds the resulting DataWindows to the slice in that order. The per-sample getters walk the
 * same list, so index i in any returned list refers to window i. Slices order by chromosome and
 * then start.
 */
package indexing;

import gData.DataSlice;
import gData.DataWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import stats.SampleStats;

public class LookupDataSlice implements Comparable<LookupDataSlice> {
	private String fChr;
	private int fStrand;
	private int fStart;
	private int fEnd;
	/**
	 * One window per sample: getNumSamples is this list's size, and insertion order defines the
	 * sample indexes.
	 */
	private List<LookupDataWindow> fWindows;
	
	
	private void Init( String chr, int start, int end) {
		fChr = chr;
		fStart = start;
		fEnd = end;
		fWindows = new Vector<LookupDataWindow>();
		
		return;
	}

	
	/**
	 * Strand defaults to 0 when not given.
	 */
	public LookupDataSlice( String chr, int start, int end) {
		this.Init(chr, start, end);
		this.setStrand(0);
		
		return;
	}
	
	public LookupDataSlice( String chr, Integer strand, int start, int end) {
		this.Init(chr, start, end);
		this.setStrand(strand);
		
		return;
	}
	

	/**
	 * Deep copy: the chromosome string and every window are copied, the windows through
	 * LookupDataWindow.clone, so changes to the copy's windows do not reach this slice.
	 */
	public LookupDataSlice clone() {
            String nChrom = null;
            if (this.fChr != null) { nChrom = new String(this.fChr);}
            LookupDataSlice nSlice = new  LookupDataSlice(nChrom, this.fStrand, this.fStart, this.fEnd);
            List<LookupDataWindow> nWindows = new ArrayList<LookupDataWindow>(this.fWindows.size());
            for (LookupDataWindow dw:fWindows) { nWindows.add(dw.clone());}
            nSlice.setWindows(nWindows);
            return(nSlice);
	}
	
	
	public String getChr() { return fChr; }
	public void setChr(String chr) { fChr = chr; }
	
	public int getStrand() { return fStrand; }
	public void setStrand(int strand) { fStrand = strand;}
	
	public int getStart() { return fStart; }
	public void setStart(int start) { fStart = start; }
	
	public int getEnd() { return fEnd; }
	public void setEnd(int end) { fEnd = end; }
	
	
	/**
	 * Returns the live internal list, so adding to it changes getNumSamples.
	 */
	public List<LookupDataWindow> getWindows() { return fWindows; }
	public void setWindows(List<LookupDataWindow> windows) { 
		// Copies into a fresh Vector, so later changes to the caller's list do not alter this
		// slice.
		fWindows = new Vector<LookupDataWindow>(windows.size()); 
		
		for (LookupDataWindow w:windows) {
			addWindow(w);
		}
	}
	public void addWindow(LookupDataWindow w) {
		fWindows.add(w);
		
		return;
	}
	
	
	public List<FileWrapper> getFileWrappers() {
		// With no windows this returns null rather than an empty list; the sibling getters below
		// do the same, while the AsString variants return an empty string instead.
		if (this.getNumSamples() == 0) { return(null); }
		
		List<FileWrapper> fileWrappers = new ArrayList<FileWrapper>(this.getNumSamples()); 
		for (LookupDataWindow w:this.getWindows()) {
			fileWrappers.add(w.getFileWrapper());
		}
		
		return(fileWrappers);		
	}
	

	public List<String> getSampleNames() {
		if (this.getNumSamples() == 0) { return(null); }
		
		List<String> sNames = new Vector<String>(this.getNumSamples());
		for (LookupDataWindow w:this.getWindows()) {
			sNames.add(w.getSampleName());
		}
		
		return(sNames);		
	}
	
	public List<String> getTypes() {
		if (this.getNumSamples() == 0) { return(null); }
		
		List<String> types = new Vector<String>(this.getNumSamples());
		for (LookupDataWindow w:this.getWindows()) {
			types.add(w.getType());
		}
		
		return(types);		
	}
	
	public List<Integer> getSteps() {
		if (this.getNumSamples() == 0) { return(null); }
		
		List<Integer> steps = new Vector<Integer>(this.getNumSamples());
		for (LookupDataWindow w:this.getWindows()) {
			steps.add(w.getStep());
		}
		
		return(steps);		
	}
	
	
	/**
	 * Space-separated chromosome, strand, start and end: chromosome "chr1", strand 0, start 100
	 * and end 200 give "chr1 0 100 200".
	 */
	public String getCoordinate() {
		String c = new StringBuilder().
					append(this.fChr).
					append(" ").
					append(this.fStrand).
					append(" ").
					append(this.fStart).
					append(" ").
					append(this.fEnd).
					toString();
		
		return(c);
	}
	
	public int getNumSamples() { return fWindows.size(); } 
	/**
	 * Vector.get throws ArrayIndexOutOfBoundsException for an index outside 0 to
	 * getNumSamples()-1.
	 */
	public LookupDataWindow getWindow( int sampleIndex) throws ArrayIndexOutOfBoundsException { 
		return fWindows.get(sampleIndex); 
	}
	
	/*
	 * Return the filenames concatenated into 1 string
	 */
	public String getFileNamesAsString() {
		// File names are joined with no separator, so "a.wig" and "b.wig" give "a.wigb.wig".
		String s = "";
		if (this.getNumSamples() == 0) { return(s); }
		for (FileWrapper fw:this.getFileWrappers()) {
			s += fw.getFileName();
		}
		
		return(s);
	}
	
	/*
	 * Return the sample names concatenated into 1 string
	 */
	public String getSampleNamesAsString() {
		String s = "";
		if (this.getNumSamples() == 0) { return(s); }
		for (String sn:this.getSampleNames()) {
			s += sn;
		}
		
		return(s);
	}
	
	/*
	 * Return the sample types concatenated into 1 string
	 */
	public String getTypesAsString() {
		String s = "";
		if (this.getNumSamples() == 0) { return(s); }
		for (String t:this.getTypes()) {
			s += t;
		}
		
		return(s);
	}
	
	/*
	 * Return the sample step sizes concatenated into 1 string
	 */
	public String getStepsAsString() {
		String s = "";
		if (this.getNumSamples() == 0) { return(s); }
		// Steps are joined the same way, so steps 10 and 25 give "1025".
		for (Integer step:this.getSteps()) {
			s += Integer.toString(step);
		}
		
		return(s);
	}
	
	/**
	 * Each shorter overload fills in the rest with defaults: n null, absLen true, normType "none",
	 * no stats and no thresholds.
	 */
	public DataSlice computeDataValues(float padValue) { return(this.computeDataValues(padValue,null,true,"none",null,null)); }
	public DataSlice computeDataValues(float padValue, Integer n, boolean absLen) { return(this.computeDataValues(padValue,n,absLen,"none",null,null)); }
	public DataSlice computeDataValues(float padValue, String normType, List<SampleStats> stats) {  return(this.computeDataValues(padValue,null,true,normType,stats,null)); }
	public DataSlice computeDataValues(float padValue, Vector<Float> thresholds) { return(this.computeDataValues(padValue,null,true,"none",null,thresholds));}
	public DataSlice computeDataValues(float padValue, Integer n, boolean absLen, String normType, List<SampleStats> stats) {  return(this.computeDataValues(padValue,n,absLen,normType,stats,null)); }
	public DataSlice computeDataValues(float padValue, Integer n, boolean absLen, String normType, List<SampleStats> stats, Vector<Float> thresholds) {
		DataSlice slice = new DataSlice( new String(fChr), new Integer(fStrand), new Integer(fStart), new Integer(fEnd)); 
		
		// Stats are paired with windows by index, so a count mismatch prints both counts and exits
		// the process with status 0.
		if ( (stats != null ) && ( this.getNumSamples() != stats.size() ) ) {
			System.err.println(this.getClass() +":\n" +
							   "stats for normalization has different number of samples than the LookupDataSlice: "+this.getNumSamples() +" "+stats.size()); 
			System.exit(0);
		}
		
		SampleStats s;
		// Window i gets stats entry i; when stats is null, each window gets a null SampleStats.
		for  (int  sampleIndex = 0 ; sampleIndex < this.getNumSamples() ; sampleIndex ++ ) {
			s = null;
			if ( stats != null ) { s = stats.get(sampleIndex);  }
			DataWindow  dw =  this.getWindow(sampleIndex).computeDataValues(padValue, n, absLen, normType, s, thresholds);
			
			// If any window yields null, the whole slice is dropped and null is returned, even
			// after earlier windows were added.
			if (dw == null) { return(null); }
			slice.addDataWindow(dw);
		}
		
		return slice;
	}
	
	
	/**
	 * Orders by chromosome string, then by start only; strand and end are ignored, so two slices
	 * on the same chromosome with equal starts compare as 0.
	 */
	public int compareTo( LookupDataSlice other) {
		if ( this.fChr.compareTo(other.getChr()) == 0 ) {
			if ( this.fStart > other.getStart()) {
				return 1;
			} else if ( this.fStart == other.getStart() ) {
				return 0;
			}
			return -1;
			
		}
		return this.fChr.compareTo(other.getChr());
	}
	

}
