package indexing;

import annotations.gComponent;

import bedGraph.BedGraphLookupFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wig.WigLookupFeature;

/**
 * Stores data, typically from one or more fixedStep wig or bedGraph files, in a matrix
 * consisting of columns = samples and rows = annotated region.
 * Each matrix entry or data slice contains a window
 * of data (wig lookup), if any, for the genomic region 
 * specified by the row. The data is retrieved by indexing
 * data lookup objects that provide efficient access to the 
 * files. 
 */
public class RegionLookupDataMatrix extends LookupDataMatrix {
    
    public RegionLookupDataMatrix() {
        super();
    }

    public RegionLookupDataMatrix(int numSamples) {
        super(numSamples);
    }

    /**
     * Single-file form of the list overload below.
     */
    public void computeLookupDataMatrix(List<gComponent> annots, LookupFile dataFile) {
        List<LookupFile> dataFiles = new ArrayList();
        dataFiles.add(dataFile);
        computeLookupDataMatrix(annots, dataFiles);
    }

    /**
     * Sorts annots in place, so the caller's list is reordered. Any failed check ends the process.
     * An empty dataFiles list passes the checks and only clears the slices.
     */
    public void computeLookupDataMatrix(List<gComponent> annots, List<LookupFile> dataFiles) {
        if (annots == null || annots.size() == 0) {
            System.err.println(this.getClass() + " Error: \n" +
                               "Must first populate the annotation vector");
            System.exit(1);
        }
        if (dataFiles == null) {
            System.err.println(this.getClass() + " Error: \n" +
                               "Must first populate the dataFiles vector");
            System.exit(1);
        }

        for (LookupFile f : dataFiles) {
            if (f.getNumFeatures() == 0) {
                System.err.println(this.getClass() + " Error:\n" +
                                   "data file " + f.getFileWrapper().getFileName() + " has no features");
                System.exit(1);
            }
        }

        // First clear the slices and allocate a new array
        clearValues(annots.size());
        
        // Sort the annotations
        Collections.sort(annots);

        // Compute the lookups for each file
        for (int i = 0; i < dataFiles.size(); i++) {
            LookupFile dataFile = dataFiles.get(i);
            
            // Sort the data file features
            List<LookupFeature> features = dataFile.getFeatures();
            // Features are sorted and written back because the forward-only merge in
            // findOverlapsWithRegions needs both lists in the same chromosome-then-position order.
            Collections.sort(features);
            dataFile.setFeatures(features);

            // Compute the overlaps
            findOverlapsWithRegions(annots, dataFile);
        }
    }

    /**
     * Compute and aggregate the lookups for the provided sample wig
     * file within each annotated region.
     *
     * @param annots a <code>List</code> of annotated regions
     * @param sampleWig a <code>LookupFile</code> for one sample
     */
    public void findOverlapsWithRegions(List<gComponent> annots, LookupFile sampleWig) {
        // sIndex never resets between regions. Features skipped for one region are never
        // revisited, which holds only if annots are ordered by start within each chromosome.
        int rIndex = 0; // index for the annotation region
        int sIndex = 0; // index for the file features
        int overlaps = 0;
        boolean overlap = false;
        int valAssigned = 0;
        
        for (int j = 0; j < annots.size(); j++) {
            overlap = false;
            gComponent c = annots.get(j);
            String rChr = c.getSeqName();
            int rStrand = c.getStrand();
            int rStart = c.getStart();
            int rEnd = c.getEnd();

            // Regions shorter than the file step get no row and do not advance rIndex. Slice rows
            // therefore count only the kept regions and can differ from j.
            if (sampleWig.getStep() <= (rEnd - rStart)) {
                
                LookupDataSlice slice;
                
                // slices is initially empty but after the first file has been processed
                // use the originally added slices.  Assume annots are the same order
                if(fSlices.size() < annots.size()){
                // While fSlices holds fewer entries than annots, this region gets a new slice.
                // Once that is no longer true, the slice already at rIndex gets this file's window
                // appended.
                slice = new LookupDataSlice(rChr, rStrand, rStart, rEnd);
                } else {
                slice = getSlice(rIndex);
                }
                
                
                
                while(sIndex < sampleWig.getFeatures().size()) {
                    LookupFeature sFeature = sampleWig.getFeature(sIndex);
                    String sChr = sFeature.getChr();
                    int sStart = sFeature.getStart();
                    int sEnd = sFeature.getEnd();
                    
                    // Chromosome names compare as plain strings, so the feature sort must use the
                    // same ordering. Otherwise whole chromosomes are skipped.
                    if (rChr.compareTo(sChr) < 0) {
                        break;
                    } else if (rChr.compareTo(sChr) > 0) {
                        sIndex++;
                        continue;
                    }
                    
                    // A region ending exactly at sStart, or starting exactly at sEnd, does not
                    // overlap.
                    if (rEnd <= sStart) {
                        break;
                    } else if (rStart >= sEnd) {
                        sIndex++;
                        continue;
                    }
                    overlaps++;
                    
                    // Only the first overlapping feature is located here. getRegionLookups gathers
                    // the neighbouring features that also overlap.
                    List<LookupFeature> sLookups = getRegionLookups(sampleWig,
                                                                    sIndex,
                                                                    rChr,
                                                                    rStart,
                                                                    rEnd);

                    // Make a WigWindow for the sample around the region
                    LookupDataWindow sWigWindow = new LookupDataWindow(rChr,
                                                                      rStrand,
                                                                      rStart,
                                                                      rEnd);
                    sWigWindow.setLookups(sLookups);
                    slice.addWindow(sWigWindow);
                    setSlice(rIndex, slice);
                    // sIndex is not advanced, so the next region can start from this same feature.
                    overlap = true;
                    valAssigned++;
                    // Move to the next annotated region if an overlap was found
                    break;
                }
                
                // if no overlap with the data was found, record it
                if (!overlap) {
                	// Adding an empty window keeps the row aligned, with one window per processed
                	// file.
                	recordNoOverlap(slice, rIndex, sampleWig);
                    valAssigned++;
                }
                rIndex++;
            } else {
                System.out.println("sample step smaller than annotated feature " + 
                                   rChr + " " + rStart + " " + rEnd);
            }
            
        }
    }
    
    

    /**
     * Adds an "empty" window to the column corresponding to the sample file.
     * Ensures all rows contain data to maintain consistency.
     */
    public void recordNoOverlap(LookupDataSlice slice, int rIndex, LookupFile dataFile) {
        
        // The window and its single lookup span the whole slice, and the lookup carries no file
        // offsets.
        LookupDataWindow w = new LookupDataWindow(slice.getChr(),
                                                 slice.getStrand(),
                                                 slice.getStart(),
                                                 slice.getEnd());
        // Create an "empty" data object consistent with a WigLookupFeature
        if (dataFile.getType().equals("fixedStep")) {
            LookupFeature lookup = new WigLookupFeature(dataFile.getSampleName(),
                                                                 slice.getChr(),
                                                                 slice.getStart(),
                                                                 slice.getEnd(),
                                                                 dataFile.getStep(),
                                                                 dataFile.getFileWrapper());
            w.addLookup(lookup);
        } else if (dataFile.getType().equals("bedGraph")) {
            LookupFeature lookup = new BedGraphLookupFeature(dataFile.getSampleName(),
                                                             slice.getChr(),
                                                             slice.getStart(),
                                                             slice.getEnd(),
                                                             dataFile.getFileWrapper());
            w.addLookup(lookup);
        } else {
            // Only "fixedStep" and "bedGraph" are handled. Any other type ends the process.
            System.err.println("Error RegionLookupDataMatrix:getOverlap(): cannot handle wig type " + dataFile.getType());
            System.exit(1);
        }
        slice.addWindow(w);
        setSlice(rIndex, slice);
        // Runs only on the no-overlap path. Ends the process unless the slice lists exactly
        // getNumSamples() sample names.
        if (slice.getSampleNames().size() != getNumSamples()) {
            System.err.println("RegionLookupDataMatrix recordNoOverlap() error:\n" +
                               "samples: " + slice.getSampleNames().size() + " expected: " + getNumSamples());
            System.exit(1);
        }
    }

    /**
     * Generates a lookup object for each file-annotation overlap.  Each lookup
     * object is indexed by an absolute start position and number of sequential 
     * bins.
     */
    public List<LookupFeature> getRegionLookups(LookupFile wig, int fIndex,
                                                String rChr, int rStart, int rEnd) {
        // There might be more than one overlapping feature if the bins are small
        List<LookupFeature> lookups = new ArrayList();
        // Returns null rather than an empty list when nothing overlaps. The result is sorted, with
        // upstream, centre and downstream lookups merged.
        LookupFeature lookup;
        
        // The guard on fIndex keeps the backward walk from starting before the first feature.
        if (fIndex > 0) {
            List<LookupFeature> uLookups = upstreamOverlap(wig, fIndex, rChr, rStart, rEnd);
            if (uLookups != null) {
                lookups.addAll(uLookups);
            }
        }
        
        lookup = getOverlap(wig, fIndex, rChr, rStart, rEnd);
        if (lookup != null) {
            lookups.add(lookup);
        }
        
        // The guard on fIndex keeps the forward walk from starting past the last feature.
        if (fIndex < wig.getNumFeatures() - 1) {
            List<LookupFeature> dLookups = downstreamOverlap(wig, fIndex, rChr, rStart, rEnd);
            if (dLookups != null) {
                lookups.addAll(dLookups);
            }
        }
        
        if (lookups.size() > 0) {
            Collections.sort(lookups);
        } else {
            lookups = null;
        }
        return lookups;
    }

    public int[] computeLookupIndices(String fChr, int fStart, int fEnd, int fStep,
                                      String rChr, int rStart, int rEnd){
        // Returns {bin count, first bin start}. Example: feature 100..200 with step 10 and region
        // 125..175 gives lStart 125 and lEnd 175. vIndex is ceil(25/10) = 3, so bStart is 130.
        // vCount is (175-130)/10 = 4, so bEnd is 170.
        int[] indices = new int[2];

        // Ends the process if the feature and region are on different chromosomes.
        if (! fChr.equals(rChr)) {
            System.err.println("Expect centered overlap to have same chr as feature");
            System.err.println(fChr + " " + rChr);
            System.exit(1);
        }
        // Compute the # of bins for lookups overlapping the region
        int absCount = fEnd-fStart+1;
        int lStart = fStart;
        int lEnd = fEnd;
        if (fStart < rStart) {
            int absDiff = rStart - fStart;
            absCount -= absDiff;
            lStart = rStart;
        }

        if (fEnd > rEnd) {
            int absDiff = fEnd - rEnd;
            absCount -=  absDiff;
            lEnd = rEnd;
        }


        // find the first bin start position (bStart) that could occur within the region
        int vIndex = 0;
        // Rounding up places bStart on the first step boundary at or after lStart, so it is never
        // before rStart.
        vIndex = (int) (Math.ceil((double) (lStart - fStart) / fStep));
        //assume bin starts at the first step

        // bin overlap with region is the largest fit regular bins as possible 
        int vCount = 0;
        int bStart = fStart + vIndex * fStep;
        // Integer division truncates toward zero. If no step boundary falls inside the overlap,
        // lEnd - bStart is negative, the count becomes 0 and bEnd equals bStart. bEnd can then
        // exceed rEnd and trip the check below.
        vCount = (lEnd - bStart)/fStep;

        if (bStart < rStart) {
            System.err.println("RegionLookupDataMatrix computeLookupIndices() error:\n" +
                               "Did not expect bin start to be < region start: " + bStart + " " + rStart);
            System.exit(1);
        }
        // Check the end
        int bEnd = bStart + vCount * fStep;
        if (bEnd > rEnd) {
            System.err.println("RegionLookupDataMatrix computeLookupIndices() error:\n" +
                               "Did not expect bin end to be > region end: " + bEnd + " " + rEnd);
            System.exit(1);
        }

        indices[0] = vCount;
        indices[1] = bStart;
        return indices;
    }

    /**
     * Creates a <code>LookupFeature</code> consisting of an array of
     * consecutive bin indices starting from the feature start position
     * overlapping the provided region absolute start and end position.
     *
     * @param wig a <code>LookupFile</code> of the data
     * @param fIndex index of the wig lookup feature that may overlap the region
     * @param rChr the region chromosome 
     * @param rStart the lower absolute coordinate of the region
     * @param rEnd the higher absolute coordinate of the region
     * @return LookupFeature a data lookup for the region
     */
    public LookupFeature getOverlap(LookupFile wig, int fIndex,
                                String rChr, int rStart, int rEnd) {
        LookupFeature lookup = null;

        LookupFeature f = wig.getFeature(fIndex);
        String fChr = f.getChr();
        int fStart = f.getStart();
        int fEnd = f.getEnd();
        int fStep = f.getStep();

        int[] indices = computeLookupIndices(fChr, fStart, fEnd, fStep,
                                             rChr, rStart, rEnd);
        int binCount = indices[0];

        int bStart = indices[1];

        // The end is the inclusive end of the last bin, clipped to both the feature and the
        // region. With the numbers above, 130 + 4*10 + 10 - 1 = 179, which is clipped to min(200,
        // 175) = 175.
        if (f.getType().equals("fixedStep")) {
            lookup = new WigLookupFeature(wig.getSampleName(),
                                            fChr,
                                            bStart,
                                            Math.min(bStart + binCount * fStep + fStep - 1, Math.min(fEnd, rEnd)),
                                            fStep,
                                            wig.getFileWrapper(),
                                            f.getStartOffset(),
                                            f.getEndOffset());
        } else if (f.getType().equals("bedGraph")) {
            // The bedGraph end is bStart plus the whole bins and is not clipped to fEnd or rEnd.
            lookup = new BedGraphLookupFeature(wig.getSampleName(),
                                               fChr,
                                               bStart,
                                               bStart + binCount*fStep,
                                               wig.getFileWrapper(),
                                               f.getStartOffset(),
                                               f.getEndOffset());
        } else {
            System.err.println("Error RegionLookupDataMatrix:getOverlap(): cannot handle wig type " + f.getType());
            System.exit(1);
        }
        
        return lookup;

    }

    /**
     * Generates lookup features for preceding features that end beyond the
     * region start coordinate.
     */
    public List<LookupFeature> upstreamOverlap(LookupFile wig, int fIndex, String rChr,
                                               int rStart, int rEnd) {
        List<LookupFeature> lookups = null;
        
        boolean overlap = true;
        // Walks backward while features on the same chromosome still end after rStart. It stops at
        // the first feature that does not, or at a chromosome change.
        fIndex--;
        while(overlap && fIndex > -1) {
            LookupFeature f = wig.getFeature(fIndex);
            String fChr = f.getChr();
            if (rChr.equals(fChr)) {
                int fEnd = f.getEnd();
            
                // check for overlap
                if (fEnd > rStart) {
                    // A preceding feature reaching past rEnd ends the process.
                    if (rEnd < fEnd) {
                        System.err.println("upstreamOverlap: Unexpected case: " + rChr + " " + fEnd
                                           + " " + rEnd);
                        System.exit(1);
                    }
                    LookupFeature lookup = getOverlap(wig, fIndex, rChr, rStart, rEnd);
                    if (lookup != null) {
                        if (lookups == null) {
                            lookups = new ArrayList();
                        }
                        lookups.add(lookup);
                    } else {
                        overlap = false;
                    }
                } else {
                    overlap = false;
                }
            } else {
                overlap = false;
            }
            fIndex--;
        }
        return lookups;
    }


    public List<LookupFeature> downstreamOverlap(LookupFile wig, int fIndex, String rChr,
                                             int rStart, int rEnd) {
        List<LookupFeature> lookups = null;

        boolean overlap = true;
        // Walks forward while features on the same chromosome start before rEnd.
        fIndex++;
        while (overlap && fIndex < wig.getNumFeatures()){
            LookupFeature f = wig.getFeature(fIndex);
            String fChr = f.getChr();
            if (rChr.equals(fChr)) {
                int fStart = f.getStart();
                if (fStart < rEnd) {
                    // A later feature starting before rStart ends the process.
                    if (fStart < rStart) {
                        System.err.println("downstreamOverlap: Unexpected case: " + rChr + " " + fStart
                                           + " " + rStart);
                        System.exit(1);
                    }
                    LookupFeature lookup = getOverlap(wig, fIndex, rChr, rStart, rEnd);
                    if (lookup != null) {
                        if (lookups == null) {
                            lookups = new ArrayList();
                        }
                        lookups.add(lookup);
                    } else {
                        overlap = false;
                    }
                } else {
                    overlap = false;
                }
            } else {
                overlap = false;
            }
            fIndex++;
        }
        return lookups;
    }
    
    
    
    
   
    /**
     * Each sample fills two columns: same strand as the argument first, opposite strand second.
     * sIndex here is the sample's first column, not a feature index. Unlike
     * findOverlapsWithRegions, every region gets a row, so rIndex always equals j.
     */
    public void findStrandCorrectedOverlapsWithRegions(ArrayList<gComponent> annots, LookupFile sampleWig, Integer strand, int sIndex, String sName) {
    	int rIndex = 0; // index for the annotation region
        int overlaps = 0;
        boolean overlap = false;
        int valAssigned = 0;
        
        
        for (int j = 0; j < annots.size(); j++) {
            overlap = false;
            gComponent c = annots.get(j);
            String rChr = c.getSeqName();
            int rStrand = c.getStrand();
            int rStart = c.getStart();
            int rEnd = c.getEnd();
            
            
            // slices is initially empty but after the first file has been processed
            // use the originally added slices.  Assume annots are the same order
            if(fSlices.size() < annots.size()){
            LookupDataSlice ws = new LookupDataSlice(rChr, rStrand, rStart, rEnd);
            addSlice(ws);
            }
            
            // The feature scan restarts at 0 for every region, so annots need only be grouped by
            // chromosome order, not by start.
            int fIndex = 0;
            while(fIndex < sampleWig.getFeatures().size()){
            	LookupFeature sFeature = sampleWig.getFeature(fIndex);
                String fChr = sFeature.getChr();
                int fStart = sFeature.getStart();
                int fEnd = sFeature.getEnd();
                
                if (rChr.compareTo(fChr)< 0){ break;}
                else if (rChr.compareTo(fChr)>0){ 
                	fIndex++;
                	continue;
                }
                else if(rEnd <= fStart){break;}
                else if (rStart >= fEnd) { // no overlap
                    fIndex++;
                    continue;
                }
                
                overlaps++;
                
                
                
                LookupDataWindow sameStrandWin = null;
                List<LookupFeature> sLookups = getRegionLookups(sampleWig,
                        fIndex,
                        rChr,
                        rStart,
                        rEnd);

                System.out.println("findStrand - rEnd is "+rEnd);
                LookupDataWindow sWigWindow = new LookupDataWindow(rChr,
                             rStrand,
                             rStart,
                             rEnd);
                sWigWindow.setLookups(sLookups);
                
                int sampleIndex = sIndex;
                // Comparing int with Integer unboxes strand, so a null strand throws
                // NullPointerException.
                if(rStrand == strand) {
                	sameStrandWin = sWigWindow;
                } else {
                	sampleIndex++;
                }
                
                
                    
                LookupDataSlice slice = getSlice(rIndex);
                // Windows are added only while the slice has fewer than sIndex samples. This keeps
                // a repeated call for the same sample from adding columns twice.
                if (sIndex >= slice.getNumSamples()) {
                	slice.addWindow(sameStrandWin);
                	// Adds the window in the matching column and null in the other: [window, null]
                	// for the same strand, [null, window] for the opposite strand.
                	slice.addWindow(sameStrandWin == null ? sWigWindow : null);
                }
                setSlice(rIndex, slice);
                overlap = true;
                valAssigned++;
                // Move to the next annotated region if an overlap was found
                break;
            }
            // if no overlap with the data was found, record it
            if (!overlap) {
                // With no overlap, both strand columns get null windows so the row width stays the
                // same.
                LookupDataSlice slice = getSlice(rIndex);
                if (sIndex >= slice.getNumSamples()) {
                    slice.addWindow(null);
                    slice.addWindow(null);
                    setSlice(rIndex, slice);
                }
                valAssigned++;
            }
            rIndex++;
        }
    }
}
