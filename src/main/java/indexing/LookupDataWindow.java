/*
 * Holds one sample's LookupFeatures inside a window and bins their values onto a fixed grid. Each
 * added feature is checked against the last one, so all share step, type, sample name and file
 * wrapper, and the metadata getters read these from the first feature. computeDataValues(float)
 * places each feature's values into DataWindow bins of that shared step, and the longer overloads
 * hand the result on to DataWindow for further processing.
 */
package indexing;

import gData.DataWindow;

import java.util.List;
import java.util.Vector;

import stats.SampleStats;

public class LookupDataWindow implements Comparable<LookupDataWindow> {
	private String fChr;
	private int fStrand;
	private int fStart;
 	private int fEnd;
 	/**
 	 * With an empty list, the metadata getters return null.
 	 */
 	private List<LookupFeature> fLookups;
 	
 	
 	private void Init(String chr, int start, int end) {
 		fChr = chr;
 		fStart = start;
 		fEnd = end;
 		
 		fLookups = new Vector<LookupFeature>();
 		
 		return;
 	}
 	
 	public LookupDataWindow ( String chr, int start, int end) {
 		this.Init(chr, start, end);
 		this.setStrand(0);
 		
 		return;
 	}
 	
 	public LookupDataWindow ( String chr, Integer strand, int start, int end) {
 		this.Init(chr, start, end);
 		this.setStrand(strand);
 		
 		return;
 	}
 	
 	
 	/**
 	 * Deep copy; each feature is copied through its own clone and re-added through setLookups,
 	 * which runs the consistency check again.
 	 */
 	public LookupDataWindow  clone() {
            String nChr = null;
            if (this.getChr() != null) { nChr = new String(this.getChr()); }
            LookupDataWindow nW = new LookupDataWindow( nChr, this.fStrand, this.fStart, this.fEnd );

            List<LookupFeature> lookups = this.getLookups();
            List<LookupFeature> nLookups = new Vector<LookupFeature>(lookups.size()); 
            for (LookupFeature l:lookups) {
                nLookups.add(l.clone());
            }
            nW.setLookups(nLookups);

            return( nW );	
	};
	
 	
	
	public String getChr() { return fChr; }
	public void setChr(String chr) { fChr = chr; }
	
	public int getStrand() { return fStrand; }
	public void setStrand(int strand) { fStrand = strand;}
	
	public int getStart() { return fStart; }
	public void setStart(int start) { fStart = start; }
	
	public int getEnd() { return fEnd; }
	public void setEnd(int end) { fEnd = end; }
	
	
	public List<LookupFeature> getLookups() { return fLookups; }
	public void setLookups(List<LookupFeature> lookups) { 
		// Rebuilt through addLookup, so every incoming feature is checked, each against the one
		// added just before it.
		fLookups = new Vector<LookupFeature>(lookups.size()); 
		
		for (LookupFeature f:lookups) {
			addLookup(f);
		}
	}
	public void addLookup(LookupFeature f) { 
		this.checkConsistency(f);
		fLookups.add(f);
		
		return;
	}
	/**
	 * Compares only with the last stored feature; since every stored feature passed the same test,
	 * matching the last means matching all. Any mismatch in step, type, sample name or file
	 * wrapper prints both values and exits with status 1; an empty list accepts any feature.
	 */
	public void checkConsistency( LookupFeature f) {
		int numLookups = this.getNumLookups();
		
		if ( numLookups == 0 ) { 
			// do nothing
		} else {
			LookupFeature nF = this.getLookup(numLookups -1);
			if ( f.getStep() != nF.getStep() ) {
				System.err.println(this.getClass() +" Error:\n" +
								   "new LookupFeature being added has a step size of "+
										f.getStep() +", but LookupFile has a step of "+ nF.getStep());
				System.exit(1);
			}
			if ( !f.getType().equals(nF.getType())) {
				System.err.println(this.getClass() +" Error:\n" +
								   "new LookupFeature being added is of type "+
										f.getType() +", but LookupFile is of type "+ nF.getType());
				System.exit(1);
			}	
			if ( !f.getSampleName().equals(nF.getSampleName())) {
				System.err.println(this.getClass() +" Error:\n" +
								   "new LookupFeature being added has sample name "+
										f.getSampleName() +", but LookupFile has sample name "+ nF.getSampleName());
				System.exit(1);
			}
			if ( !f.getFileWrapper().equals(nF.getFileWrapper()) ) {
				System.err.println(this.getClass() +" Error:\n" +
								   "new LookupFeature being added has file name "+
										f.getFileWrapper().getFileName() +", but LookupFile has file name "+ nF.getFileWrapper().getFileName());
				System.exit(1);
			}
		}
		
		return;
	}
	
	public FileWrapper getFileWrapper() {
		if ( this.getNumLookups() == 0) { return(null); }
		return( fLookups.get(0).getFileWrapper() );

	}
	
	public String getSampleName( ) {
		if ( this.getNumLookups() == 0 ) { return(null); }
		return ( fLookups.get(0).getSampleName() );
	}
	
	public String getType() {
		if ( this.getNumLookups() == 0 ) { return(null); }
		return ( fLookups.get(0).getType() );
	}
	
	
	public Integer getStep() {
		if ( this.getNumLookups() == 0 ) { return(null); }
		return ( fLookups.get(0).getStep() );
	}
	
	
	public int getNumLookups() { return fLookups.size(); };
	public LookupFeature getLookup( int i ) { return fLookups.get(i); }
	/**
	 * Replaces in place, but the check is made against the last feature, not against the one at
	 * index i.
	 */
	public void setLookup( int i, LookupFeature f ) {
		this.checkConsistency(f);
		fLookups.set(i, f);	
		
		return;
	}
	
	
	// compute the number of data values for this LookupFile
   public int getValCount() {
	   // Integer division drops a partial bin: start 1, end 100, step 10 gives 100/10 = 10 values,
	   // and end 105 also gives 105/10 = 10.
	   return( (fEnd - fStart + 1) / this.getStep() );
   }

   
  
   public DataWindow computeDataValues(float padValue) {
	   int 	binSize = this.getStep();
	   int 	binNum = this.getValCount();
	   
	   // initialize return DataWindow
	   DataWindow dw =  new DataWindow( this.getFileWrapper(), 
                                            this.getSampleName(),
                                            fChr, 
                                            fStrand, 
                                            fStart, 
                                            fEnd, 
                                            binSize, 
                                            binNum, 
                                            padValue);
	   

	   
	   // insert each set of values; each LookupFeature will return a set of values corresponding to its coordinates
	   LookupFeature lookup;
	   List<Float> lookupValues;
	   for ( int i = 0 ; i < fLookups.size() ; i++) {
		   lookup = fLookups.get(i);
		   lookupValues = lookup.getValues();
		   
		   if ( lookupValues == null || lookupValues.size() == 0 ) { continue; }
		   
		   // Position of the feature relative to the window start; a feature starting before the
		   // window stops the process with status 0.
		   int lPos = lookup.getStart() - fStart;
		   if ( lPos < 0) {
			   System.err.println(this.getClass() +" error:\n" +
								  "Do not expect lookup to start before the window: "+ fStart +" (window)" +
								  " "+lookup.getStart() +" (lookup)");
			   System.exit(0);
		   }
		   
		   // A feature that starts mid-bin is snapped back to the bin holding its start; offset is
		   // how far into that bin it begins, and remainder is how much of the bin its first value
		   // covers. Example: step 10 and lPos 23 give offset 3, firstBinPos 20 and remainder 7.
		   int offset = lPos % binSize;
		   int firstBinPos = lPos - offset;
		   // Bins start at 0, binSize, up to (binNum-1)*binSize, so binNum*binSize marks the end
		   // of the grid.
		   int lastBinPos = binNum * binSize; // 0-based half open
		   float remainder = binSize - offset;
		   float prevValue = padValue;
		   float value = padValue;
		   float binValue;
		   int bDataPoints;
		   int binPos = firstBinPos;
		   
		   binValue = 0;
		   bDataPoints = 0;
		   
		   // each bin averages the tail of the previous value and the head of the current one
		   for ( int  j = 0 ; j < lookupValues.size() ; j++) {
			   value = lookupValues.get(j);
			   
			   binValue = 0;
			   bDataPoints = 0;
			   // Values not above padValue count as missing and add neither weight nor value to
			   // the bin.
			   if ( prevValue > padValue) { // more likely that prevValue is padValue, then skip this step
				   binValue += offset * prevValue;
				   bDataPoints += offset;
			   }
			   if ( value > padValue ) {  // if a padValue, skip this step
				   binValue += remainder * value;
				   bDataPoints += remainder;
			   }

			   // Continuing the example with values 2 then 4: bin 20 gets 7*2/7 = 2 and bin 30
			   // gets (3*2 + 7*4)/10 = 3.4. The test is on the weighted sum, so a bin whose sum
			   // does not exceed padValue is left as the DataWindow's padding.
			   if (binValue > padValue ) {
				   binValue /= bDataPoints;
				   dw.addValue(binPos, binValue);
			   }
			   
			   // Ends the walk when binPos reaches the grid end; any later values of this feature
			   // are not binned.
			   if ( binPos == lastBinPos) {
				   break;
			   }
			   
			   prevValue = value;
			   binPos += binSize;
		   }
		   // When the feature is offset, its last value still covers the first offset positions of
		   // the next bin, and that bin gets the value alone; in the example, bin 40 gets 4.
		   if ( (binPos < lastBinPos) && (offset != 0) && (value > padValue) ) {
			   binValue = value;
			   dw.addValue(binPos, binValue);
		   }
	   	}
	   
	   
	   return( dw );
   }

   
   
   
   /**
    * Overloads default to n null, absLen true, normType "none", no stats and no thresholds.
    */
   public DataWindow computeDataValues(float padValue, Integer n, boolean absLen ) {  return(this.computeDataValues(padValue,n,absLen,"none", null, null)); }
   public DataWindow computeDataValues(float padValue, String normType, SampleStats stats) {  return(this.computeDataValues(padValue,null,true,normType,stats,null)); }
   public DataWindow computeDataValues(float padValue, Vector<Float> thresholds) {  return(this.computeDataValues(padValue,null,true,"none",null,thresholds)); }
   public DataWindow computeDataValues(float padValue, Integer n, boolean absLen, String normType, SampleStats stats) { return( this.computeDataValues(padValue, n, absLen, normType, stats,null)); }
   public DataWindow computeDataValues(float padValue, Integer n, boolean absLen, String normType, SampleStats stats, Vector<Float> thresholds) {
	   // The raw binned window is built first; DataWindow.computeDataValues then applies n,
	   // absLen, normType, stats and thresholds to that result.
	   DataWindow dw = this.computeDataValues(padValue);
	   dw = dw.computeDataValues(n, absLen, normType, stats, thresholds);
	   
	   return(dw);
   }
	/**
	 * Same ordering as the slice: chromosome, then start, with strand and end not taken into
	 * account.
	 */
	public int compareTo( LookupDataWindow other) {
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
