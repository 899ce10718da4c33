package parser;

import indexing.FileWrapper;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the sample name from the name attribute of a track header line.
 */
public abstract class IterableUCSCTrackFileParser extends IterableDataFileParser {
	// Matchers for values to parse out
	public static Pattern trackHeader = Pattern.compile("track[^\\n]*\\n");
	public static Pattern sampleName_noWhiteSpace = Pattern.compile("name=(\\w+)");
	public static Pattern sampleName_whiteSpace = Pattern.compile("name=\"([^\"]+)\"");
	public Matcher th, sn_nws, sn_ws;

	/**
	 * Constructs a new DataFileParser for the specified File 
	 */
	public IterableUCSCTrackFileParser(File file) {
		super(file);
	}
	
	/**
	 * Constructs a new DataFileParser for the specified FileWrapper 
	 */
	public IterableUCSCTrackFileParser(FileWrapper file) {
		super(file);
	}
	
	/**
	 * Gets the sample name for this DataFileParser
	 */
	@Override
	public String getSampleName() {
		if (fSampleName == null) {
			if (fCurrentBuffer == null) {
				// Only the first 2500 bytes are mapped when no buffer exists yet, so the track
				// line must lie within them. initialize also creates the matchers used below.
				initialize(2500);
			}
			if (th.find(0)) {
				int headerStart = th.start();
				int headerEnd = th.end();
				
				// \w+ cannot match a quote, so a quoted name="..." fails here and falls through to
				// the quoted pattern.
				if (sn_nws.region(headerStart, headerEnd).find()) {
					// Check to see if we potentially captured part of the next field
					int sampleEnd = sn_nws.end();
					if (sampleEnd <= headerEnd) {
						fSampleName = sn_nws.group(1);
						
					} else { // This means we probably actually skipped over some fields
						logger.severe(IterableUCSCTrackFileParser.class.getName() + "Error: no 'name' attribute found in track line");
					}
					
				} else if (sn_ws.find(headerStart)) {
					
					// Check to see if we potentially captured part of the next field
					int sampleEnd = sn_ws.end();
					if (sampleEnd <= headerEnd) {
						fSampleName = sn_ws.group(1);
						
					} else { // This means we probably actually skipped over some fields
						logger.severe(IterableUCSCTrackFileParser.class.getName() + "Error: no 'name' attribute found in track line");
					}
					
				} else {
					logger.severe(IterableUCSCTrackFileParser.class.getName() + "Error: no 'name' attribute found");
				}
				
			} else {
				logger.severe(IterableUCSCTrackFileParser.class.getName() + "Error: no 'track' line found");
			}
		}
		// Stays null when no name was found, so the lookup is retried on the next call.
		return fSampleName;
	}
}
