package indexing;

import zendeBex.ZendeBexBufferIndexCalculator;

import java.io.IOException;

public class OverlapFeatureFactory {
	
	protected static int ZendeBex = 0;
	protected static int BedGraph = 1;
	protected static ZendeBexBufferIndexCalculator IndexCalculator;
	
	

	public static LookupFeature  getOverlapFeature( LookupFeature f, String chr, int start, int end) throws IOException {
		int fileType = determineFeatureType(f);
				
		if ( fileType == ZendeBex ) {
			
		} else {
			throw new IOException( OverlapFeatureFactory.class.getName() + 
								   "Error: LookupFeature has an unknown type: " + f.getType() );
		}
		
		return(null);
	}
	
	
	// check the LookupFeature to figure out its type: ZendeBex; BedGraph
	protected static int determineFeatureType( LookupFeature f ) {
		// check if is a ZendeBex...
		if ( f.getType().equals( "fixedStep" ) ) {
			return( ZendeBex );
		} else if ( f.getType().equals( "bedGraph" ) ) {
			return (BedGraph );
		}
		
		return(-1);		
	}
}
