/*
 * Maps a LookupFeature's type string to a numeric code and uses that code to choose how an overlap
 * feature is built.
 */
package indexing;

import java.io.IOException;

import wig.WigBufferIndexCalculator;

public class OverlapFeatureFactory {
	
	protected static int Wig = 0;
	protected static int BedGraph = 1;
	protected static WigBufferIndexCalculator IndexCalculator;
	
	

	public static LookupFeature  getOverlapFeature( LookupFeature f, String chr, int start, int end) throws IOException {
		int fileType = determineFeatureType(f);
				
		// Only the Wig code passes this test; bedGraph and unknown types (-1) both throw
		// IOException.
		if ( fileType == Wig ) {
			
		} else {
			throw new IOException( OverlapFeatureFactory.class.getName() + 
								   "Error: LookupFeature has an unknown type: " + f.getType() );
		}
		
		return(null);
	}
	
	
	// check the LookupFeature to figure out its type: Wig; BedGraph
	protected static int determineFeatureType( LookupFeature f ) {
		// check if is a Wig...
		if ( f.getType().equals( "fixedStep" ) ) {
			// "fixedStep" maps to Wig and "bedGraph" to BedGraph; any other type string yields -1.
			return( Wig );
		} else if ( f.getType().equals( "bedGraph" ) ) {
			return (BedGraph );
		}
		
		return(-1);		
	}
}
