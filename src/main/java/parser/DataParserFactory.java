package parser;

import bedGraph.IterableBedGraphParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import wig.IterableWigParser;

/**
 * This class provides a factory method for building DataFileParsers
 */
public class DataParserFactory {
	protected static int Wig = 0;
	protected static int BedGraph = 1;
	
	/** The character set to expect input in */
	protected static Charset charset = Charset.forName("ISO-8859-15");
	/** The decoder for the character set */
	protected static CharsetDecoder decoder = charset.newDecoder();

	
	/**
	 * This method returns an DataFileParser 
	 * @throws IOException if unknown file type is encountered.
	 */
	public static IterableDataFileParser getDataFileParser(File file) throws IOException {
		int fileType = determineFileType(file);
		if (fileType == Wig) {
			return new IterableWigParser(file);
			
		} else if (fileType == BedGraph) {
			return new IterableBedGraphParser(file);
			
		} else {
			throw new IOException(DataParserFactory.class.getName() + "Error: File " + file.getName() + " has an unknown data file type");
		}
		
	}
	
	/**
	 * This method reads a limited number of bytes at the top of the file in order to determine the 
	 * data file type
	 */
	protected static int determineFileType(File file) throws IOException {
		try (FileInputStream fis = new FileInputStream(file);
				FileChannel iFc = fis.getChannel()) {
			
			// Figure out how much to read
			long fileSize = iFc.size();
			
			// Read at most 10000 bytes
			int requestSize = 10000;
			// Files shorter than 10000 bytes map only their real length, so the read-only mapping
			// stays inside the file.
			if (fileSize < requestSize) {
				requestSize = (int) fileSize;
			}
			MappedByteBuffer bb = iFc.map(FileChannel.MapMode.READ_ONLY, 0, requestSize);
			// The decoder is one static instance shared by every call, and a CharsetDecoder must
			// not be used from two threads at once.
			CharBuffer buffer = decoder.decode(bb);
			
			// Wig is tested first, so a header that satisfies both checks is treated as Wig.
			if (IterableWigParser.checkFileType(buffer)) {
				return Wig;
		
			} else if (IterableBedGraphParser.checkFileType(buffer)) {
				return BedGraph;
			} else {
				// -1 matches neither type constant, so getDataFileParser throws for this file.
				return -1;
			}
		}
	}
}
