/*
 * Clips a feature's coordinates to a requested chromosome range and keeps the clipped bounds, plus
 * buffer bounds, for subclasses that implement getOverlap.
 */
package indexing;

import java.io.IOException;

public abstract class Overlap {
	
	protected int oStart;
	protected int oEnd;
	protected long bStart;
	protected long bEnd;
	
	
	public abstract  LookupFeature getOverlap( LookupFeature f, String chr, int start, int end) throws IOException;
	
	
	/**
	 * A feature on another chromosome raises IllegalArgumentException; otherwise oStart and oEnd
	 * become the feature's span clipped to start through end, so feature 50–150 against 100–200
	 * gives 100–150.
	 */
	public void computeOverlapCoord(LookupFeature f, String chr, int start, int end) throws IllegalArgumentException {
		if ( !f.getChr().equals(chr) ) { 
			throw new IllegalArgumentException(Overlap.class.getName() +" Error: " +
											   "feature is not on the specified chromosome: "+chr +" "+ f.getChr());
		}
		
		int fStart = f.getStart();
		int fEnd = f.getEnd();
		int absCount = (fEnd - fStart + 1);
		oStart = fStart;
		oEnd = fEnd;
		if ( fStart < start) {
			int absDiff = start - fStart;
			absCount -= absDiff;
			oStart = start;
		}
		if ( fEnd > end ) {
			int absDiff = fEnd - end;
			absCount -= absDiff;
			oEnd = end;
		}
	}
	
	
	public long getOverlapBufferStart() { return bStart; }
	public int getOverlapCoordStart() { return oStart; }
	public long getOverlapBufferEnd() { return bEnd; }
	public int getOverlapCoordEnd() { return oEnd; }
		
	public void setOverlapCoordStart( int s ) { oStart = s; }
	public void setOverlapCoordEnd( int e) { oEnd = e; }
}
