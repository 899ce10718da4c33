package indexing;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import wig.WigLookupFeature;

public class RefLookupDataMatrix extends LookupDataMatrix {
    // Name of the reference wig file around whose features the slices are centered
    private String fRefFileName;
    Runtime r = Runtime.getRuntime();
    
    public RefLookupDataMatrix(String refFileName) {
        super();
        fRefFileName = null;
        setRefFileName(refFileName);
    }
    public String getRefFileName () { return fRefFileName; }
    public void setRefFileName (String refFileName) { this.fRefFileName = refFileName; }
    
    // Given a list of wig files, compute the peak centered matrix
    public void computeWigMatrix(List<LookupFile> wigs, int regionSize) {
        /* Given a list of wigs to be searched for overlaps in regions centered around
         * features in a reference, construct each row (slice) of the row-based sparse
         * matrix.
         */
        System.out.println("free memory before slice retrieval: "+r.freeMemory());
      
        this.getPeakCenteredSlices(wigs, regionSize);
        
        System.out.println("free memory after: "+r.freeMemory());

    }
    
    // Reference Wig
    // Construct row-based sparse matrix for peak centered windows
    public void getPeakCenteredSlices(List<LookupFile> wigs, int regionSize) {
        int start = -1 , end = -1;

        for (int i = 0; i < wigs.size(); i++) {
            LookupFile wig = wigs.get(i);         
            
            // (1) save middle WigFeatures as the reference slices
            if ( wig.getFileWrapper().getFileName().equals(this.fRefFileName) ) {
                // Each matching reference wig replaces the slice list, so row j always holds
                // reference feature j. If no wig matches fRefFileName,
                // findOverlapsWithRefWigWindows later stops the process.
                this.setSlices( new Vector<LookupDataSlice>(wig.getNumFeatures()));

                // go through each feature in ref wig to initialize each row makeup
                for (int j = 0; j < wig.getNumFeatures(); j++) {
                    // The window is centred on the middle value of the reference feature, using
                    // integer division. Example: start 1000, 5 values, step 10 and regionSize 100
                    // give centre 1000 + 2*10 = 1020, so the window is 970 to 1070.
                    LookupFeature f = wig.getFeature(j);
                    // center annotation for picking annotations to include in curr slice.
                    start = f.getStart() + f.getValCount()/2*f.getStep() - regionSize/2;
                    end = start + regionSize;
                    LookupDataWindow ww = new LookupDataWindow(f.getChr(), start, end);   

                    // add wig window to the first element,
                    // recording wig window for the reference wig
                    List<LookupFeature> lookups = this.getRegionLookups(wig, j, f.getChr(), start, end);
                    ww.setLookups(lookups);
                    LookupDataSlice ws = new LookupDataSlice(f.getChr(), start, end);
                    // Window 0 of every slice is the reference. Each other wig then appends
                    // exactly one window, or null, in list order.
                    ws.setWindows(new Vector<LookupDataWindow>(wigs.size()));
                    ws.addWindow(ww);

                    // add window slice to the slices
                    this.addSlice(ws);
                }                                            

            } // end reference wig

        } // end out loop

        // find the overlaps with the reference wig.
        for (int i = 0; i < wigs.size(); i++) {
            LookupFile wig = wigs.get(i);
            // This loop must run after the one above, because every slice must exist first. The
            // reference wig is skipped so its window is not appended a second time.
            if (!wig.getFileWrapper().getFileName().equals(this.fRefFileName)) {                
                System.out.println("WigOverlaps:getPeakCenteredSlices: Looking for overlaps to " + wig.getSampleName() );               
                this.findOverlapsWithRefWigWindows(wig, i);
            }
        }

    }

    /* Given a sorted list of wig files, find overlaps between the slices/windows
     * in the slices matrix. Since all wig files are sorted, can look for overlaps
     * in a single linear scan.
     */
    public void findOverlapsWithRefWigWindows(LookupFile wig, int sampleIndex) {
        // System.exit ends the whole JVM here and at every other check in this class; nothing is
        // thrown to the caller.
        if (this.fSlices == null || this.fSlices.size() ==0) {
            System.out.println("WigOverlaps:findOverlapsWithRefWigWindows(): must first populate ref in fMatrix");
            System.exit(1);
        }

        // scan for overlaps
        int sIndex = 0, overlaps = 0; // index of a sample.
        boolean overlap = false;
        int valAssigned = 0;
        // sIndex is never reset between rows. This relies on both the slices and the sample
        // features being sorted by chromosome (String.compareTo order) and then by start.
        for (int rIndex = 0; rIndex < this.getNumSlices(); rIndex++) {

            overlap = false;

            LookupDataWindow rWigWindow = this.getWindow(0, rIndex);
            String rChr = rWigWindow.getChr();
            int rStart = rWigWindow.getStart();
            int rEnd = rWigWindow.getEnd();

            while ( sIndex < wig.getFeatures().size() ) {
                LookupFeature sFeature = wig.getFeature(sIndex);
                String sChr = sFeature.getChr();
                int sStart = sFeature.getStart();
                int sEnd = sFeature.getEnd();

                // check whether we need to continue, resume, or break
                if (rChr.compareTo(sChr) < 0) {
                    // The sample has moved past this chromosome. sIndex is kept so later windows
                    // resume from the same feature.
                    break;
                } else if (rChr.compareTo(sChr) > 0) {
                    // The sample feature's chromosome sorts before the window's, so it can never
                    // match a later window either.
                    sIndex++;
                    continue; // look at the next element
                } else if ( rEnd <= sStart ) { // end-point of reference is not past start-point of file region
                    // Intervals are treated as half-open: touching ends do not count as an
                    // overlap.
                    break;
                } else if (rStart >= sEnd) {
                    sIndex++;
                    continue; // file region lies before the reference window
                } else { // rChr == sChr && rStart < sEnd
                    // found at least an overlap! what is the overlap?
                    overlaps++;

                    // 1. Create LookupFeature for the current wig
                    List<LookupFeature> sLookups = this.getRegionLookups(wig, sIndex, rChr, rStart, rEnd);

                    // 2. get reference window to record the lookups
                    LookupDataSlice slice = this.getSlice(rIndex);                    

                    // 3. add WigWindow to the slice object
                    LookupDataWindow sWigWindow = new LookupDataWindow(rChr, rStart, rEnd);
                    sWigWindow.setLookups(sLookups);
                    slice.addWindow(sWigWindow);

                    // 4. set the slice at rIndex
                    this.setSlice(rIndex, slice);
                    overlap = true;
                    valAssigned++;
                    // sIndex is not advanced, so one sample feature can still match the next,
                    // possibly overlapping, reference window. Only the first hit is recorded per
                    // slice; its neighbours come from getRegionLookups.
                    break;
                }
            } 

            // need to record overlaps with some other value
            if (!overlap) {
                // A null window keeps every slice the same length, so window k refers to the same
                // wig in every row.
                this.recordNoOverlap(rIndex);
                valAssigned++;
            }
        } // end for rIndex

    } // end findOverlapsWithRefWigWindows()
    
    /* Add an empty overlap value to the reference slices object in order to keep
     * the row-lengths of the sparse matrix the same, and to keep track of which
     * rows are tracked.
     */ 
    public void recordNoOverlap(int rIndex) {
        LookupDataSlice slice = this.getSlice(rIndex);
        slice.addWindow(null);
        this.setSlice(rIndex, slice);        
        // The length is checked only on this path, not after an overlap is appended.
        if ( slice.getNumSamples() != this.getNumSamples() ) {
            System.out.println("samples: " + slice.getNumSamples() + " expected: " + this.getNumSamples());
            System.exit(1);
        }
    }
    
    /* Helper function for retrieving annotations from a sample wig that overlaps with the
     * reference wig region.
     */
    public List<LookupFeature> getRegionLookups(LookupFile wig, int fIndex, String rChr, int rStart, int rEnd) {
        List<LookupFeature> lookups = new Vector<LookupFeature>();
        
        // First get all values upstream, if any
        if (fIndex > 0) { 
            List<LookupFeature> uLookups = this.upstreamOverlap(wig, fIndex, rChr, rStart, rEnd);
            if (uLookups != null) {
                lookups.addAll(uLookups);
            }
        }
        
        // Get the overlapping (center) values from wig
        lookups.add(this.getOverlap(wig, fIndex, rChr, rStart, rEnd));
        
        // Get the values downstream, if any
        if (fIndex < wig.getNumFeatures() - 1) {
            List<LookupFeature> dLookups = this.downstreamOverlap(wig, fIndex, rChr, rStart, rEnd);
            if (dLookups != null) {
            	lookups.addAll(dLookups);
            }
        }

        // Upstream features are collected right to left, so sorting restores positional order.
        Collections.sort(lookups);
        
        return lookups;
    }
    
    // Clips the feature at fIndex to the reference region
    public LookupFeature getOverlap(LookupFile wig, int fIndex, String rChr, int rStart, int rEnd) {
        LookupFeature f = wig.getFeature(fIndex);
        int fStart = f.getStart();
        int fEnd = f.getEnd();
        
        String fChr = f.getChr();
        
        if (!fChr.equals(rChr)) {
        	System.out.println("Expect centered overlap to have same chr as feature");
        	System.exit(1);
        }
        
        // if fStart is way upstream from rStart and we keep fEnd at the same loc.,
        // then we're getting a bunch of values with no measurement
        int vCount = f.getValCount();
        // Example: start 100, step 10, 20 values, rStart 125. diff 25 drops 2 values (rounded
        // down), and lStart becomes 125, which is off the step grid.
        int lStart = fStart;
        if (fStart < rStart) {
        	int diff = rStart - fStart;
        	vCount -= diff / f.getStep();
        	lStart = rStart;
        }
        if (fEnd > rEnd) {
        	int diff = fEnd - rEnd;
        	// The end trim rounds up. A feature ending 49 past rEnd with step 10 loses (49+9)/10 =
        	// 5 values.
        	vCount -= (diff + f.getStep() - 1) / f.getStep();
        }
        
        LookupFeature lookup = null;
        // Only fixedStep features are handled; any other type ends the process.
        if (f.getType().equals("fixedStep")) {
            // The start and end offsets are copied from the source feature unchanged, whatever
            // clipping was applied.
            lookup = new WigLookupFeature(wig.getSampleName(), fChr, lStart, 
            		lStart + vCount*f.getStep() - 1, f.getStep(), wig.getFileWrapper(),
                    f.getStartOffset(), f.getEndOffset());
        } else {
            System.err.println("Error RefWigMatrix:getOverlap(): cannot handle wig type " + f.getType());
            System.exit(1);
        }
        return lookup;
    }
    
    /* Helper function for retrieval of features that overlap with reference slice
     */
    public List<LookupFeature> upstreamOverlap(LookupFile wig, int fIndex, 
                String rChr, int rStart, int rEnd) {
        List<LookupFeature> lookups = null;
        int lStart = -1;
        boolean overlap = true;
        // The scan begins at the feature just before fIndex. It stops at the first feature on
        // another chromosome or ending at or before rStart.
        fIndex--;
        while (overlap && fIndex > -1) {
        	LookupFeature f = wig.getFeature(fIndex);
        	String fChr = f.getChr();
        	if (!rChr.equals(fChr)) {
        		overlap = false;
        	} else {
        		int fStart = f.getStart();
        		int fEnd = f.getEnd();
            
        		LookupFeature lookup = null;
        		if (fEnd > rStart) {
                
                	/* The only cases possible is rStart < fEnd,
                	 * so we are looking at a feature with no values between it and the fStart
                	 */
                	
                	
                	if (rEnd < fEnd) {
                		// A preceding feature ending past rEnd ends the process.
                		System.out.println("upstreamOverlap: Unexpected case: " + rChr + " " + fEnd + " " + rEnd);
                		System.exit(1);
                	}
                	int vCount = 0;
                	if (fStart < rStart) {
                		// need to change lookupFeature's start to account for rStart
                		int diff = rStart - fStart;
                		// The values dropped before rStart are rounded down, as in getOverlap.
                		vCount = f.getValCount() - diff / f.getStep();
                		lStart = rStart;
                	} else {
                		/* current containing feature is contained within region,
                		 * so copy from its start to the end.
                		 */
                		vCount = f.getValCount();
                		lStart = fStart;
                	}
                
                	if (f.getType().equals("fixedStep")) {
                		lookup = new WigLookupFeature(wig.getSampleName(), fChr, lStart, 
                				lStart + vCount*f.getStep() - 1, f.getStep(), wig.getFileWrapper(),
                				f.getStartOffset(), f.getEndOffset());
                	} else {
                		System.err.println("Error RefWigMatrix:upstreamOverlap(): cannot handle wig type " + f.getType());
                		System.exit(1);
                	}

                	// add this feature to lookups
                	if (lookups == null) {
                		lookups = new Vector<LookupFeature>();
                	}
                	lookups.add(lookup);
                	
				} else { // fEnd <= rStart ==> no overlap, found the furthest away feature
            		overlap = false;
                }			
        	} // end same chromosome for something to be considered overlapping
        	fIndex--;
		} // end loop over features going right -> left
        
        // Null rather than an empty list when nothing upstream overlaps. getRegionLookups checks
        // for this.
        return lookups; // this could be null
    }
    
    /* Helper function for retrieval of features that overlap with reference slice
     */
    public List<LookupFeature> downstreamOverlap(LookupFile wig, int fIndex, 
                String rChr, int rStart, int rEnd) {
        List<LookupFeature> lookups = null;
        int lStart = -1;
        boolean overlap = true;
        fIndex++;
        while (overlap && fIndex < wig.getNumFeatures()) {
        	LookupFeature f = wig.getFeature(fIndex);
        	String fChr = f.getChr();
        	if (!rChr.equals(fChr)) {
        		overlap = false;
        	} else {
        		int fStart = f.getStart();
        		int fEnd = f.getEnd();
            
        		LookupFeature lookup = null;
        		if (fStart < rEnd) {
        			/* The only cases expected are fStart < rEnd, checked above,
        			 * and fStart >= rStart.
        			 */
        			if (fStart < rStart) {
        				// A following feature starting before rStart ends the process.
        				System.out.println("downstreamOverlap: Unexpected case: " + rChr + " " + fStart + " " + rStart);
        				System.exit(1);
        			}
        			lStart = fStart;
                	
        			int vCount = 0;
        			if (fEnd > rEnd) {
        				// Rounded down. Example: fStart 200, rEnd 255, step 10 give 56/10 = 5
        				// values, ending at 249.
        				vCount = (rEnd - fStart + 1) / f.getStep();
        			} else {
        				// for sure fEnd <= rEnd, can copy over entire feature
        				vCount = f.getValCount();
        			}
                
        			if (f.getType().equals("fixedStep")) {
        				lookup = new WigLookupFeature(wig.getSampleName(), fChr, lStart, 
        						lStart + vCount*f.getStep() - 1, f.getStep(), wig.getFileWrapper(),
        						f.getStartOffset(), f.getEndOffset());
        			} else {
        				System.err.println("Error RefWigMatrix:downstreamOverlap(): cannot handle wig type " + f.getType());
        				System.exit(1);
        			}

        			// add this feature to lookups
        			if (lookups == null) {
        				lookups = new Vector<LookupFeature>();
        			}
        			lookups.add(lookup);
				} else { // fStart >= rEnd ==> no overlap, found the furthest away feature
					overlap = false;
				}			
        	} // end same chromosome for something to be considered overlapping
        	fIndex++;
		} // end loop over features going left -> right
        
        // Null when no following feature starts before rEnd on the same chromosome.
        return lookups; // this could be null
    }
}
