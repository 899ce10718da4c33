/*
 * Abstract base for one stored feature of a sample: its location, step, type and a pair of offsets
 * held as Long. getValues checks that both offsets are set, asks the subclass's computeValues for
 * exactly getValCount values, and stops the process if the count differs.
 */
package indexing;

import java.util.List;
import java.util.logging.Logger;

public abstract class LookupFeature implements Comparable<LookupFeature> {
	protected static Logger logger = Logger.getLogger(LookupFeature.class.getName());
	
	protected FileWrapper fFileWrapper;
	protected String fSampleName;
	protected String fType;
	protected String fChr;
	protected int fStart;
	protected int fEnd;
	protected int fStrand;
	protected int fStep;
	/**
	 * Both offsets must be non-null for getValues to compute anything; otherwise it returns null,
	 * which LookupDataWindow skips.
	 */
	protected Long fStartOffset;
	protected Long fEndOffset;

	
	public abstract  String getType();
	
	
	
	public String getSampleName() { return fSampleName; }
	public void setSampleName(String sampleName) { fSampleName = sampleName; }
	

	public abstract LookupFeature clone();
	

	
	public String getChr() { return fChr; }
	public void setChr( String chr) { fChr = chr; }
	
	public int getStart() { return fStart; }
	public void setStart(int start) { fStart = start; }
	
	public int getEnd() { return fEnd; }
	public void setEnd(int end) { fEnd = end; }
	
	public int getStep() { return fStep; }
	public void setStep(int step) { fStep = step; }
	
	public int getStrand() { return fStrand; }
	public void setStrand(int strand) { fStrand = strand;}
	
	public FileWrapper getFileWrapper() { return fFileWrapper; }
	public void setFileWrapper( FileWrapper w ) { fFileWrapper = w;	}
	
	public Long getStartOffset() { return fStartOffset; }
	public void setStartOffset(Long startOffset) { fStartOffset = startOffset; }
	
	public Long getEndOffset() { return fEndOffset; }
	public void setEndOffset(Long endOffset) { fEndOffset = endOffset;	}
	
	
	// compute the number of data values for this LookupFeature
    public int getValCount() {
    	// Same integer division as the window: start 1, end 50, step 10 gives 5 values.
    	return( (fEnd - fStart + 1) / fStep );
    }
       
    
   
    public  List<Float> getValues() {
    	List<Float> values = null;
    	
    	int expectedSize =  this.getValCount();
    	if ( (fStartOffset != null) && (fEndOffset != null) ) {
	    	// get the Values
    		values = this.computeValues(expectedSize);
    		// A size mismatch prints the feature's coordinates and exits with status 1, so callers
    		// never receive a list of the wrong length.
    		if ( values.size() != expectedSize ) {
    			System.err.println("LookupFeature getValues() error:\n" +
    						  "expected "+expectedSize +" values; found "+values.size() +" " +
    						  "for feature "+ this.getChr() +" "+ this.getStart() +" "+this.getEnd());
    			System.exit(1);
    		}
    	}
    	
    	return(values);
    }
    
    public abstract List<Float> computeValues(int expectedSize);
 
    
    /**
     * Reads the other feature's fields directly and orders by chromosome, then start, ignoring
     * end, strand and step.
     */
    public int compareTo( LookupFeature other) {
		if ( this.fChr.compareTo(other.fChr) == 0 ) {
			if ( this.fStart > other.fStart) {
				return 1;
			} else if ( this.fStart == other.fStart ) {
				return 0;
			}
			return -1;
			
		}
		return this.fChr.compareTo(other.fChr);
	}
    
}
