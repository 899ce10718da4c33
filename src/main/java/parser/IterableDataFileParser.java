package parser;

import indexing.FileWrapper;
import indexing.LookupFeature;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Reads a file through a window of at most maxSize bytes mapped at fGlobalBufferStart. Subclasses
 * supply the matchers and walk features within the current window.
 */
public abstract class IterableDataFileParser implements Iterator<LookupFeature> {
	protected static Logger logger = Logger.getLogger(IterableDataFileParser.class.getName());

	/** The file wrapper for this DataFileParser */
	protected FileWrapper fFileWrapper;
	
	/** The sample name  - derived from the file */
	protected String fSampleName;
	
	/** The data type of the current file */
	protected String fFileType;
	
	/** The max size of buffer per requested region */
	protected static int maxSize = 100000000;
	
	/** The character set to expect input in */
	protected static Charset charset = Charset.forName("ISO-8859-15");
	/** The decoder for the character set */
	protected static CharsetDecoder decoder = charset.newDecoder();
	
	/** The size of the file being read */
	protected long fFileBufferSize;
	
	/** The size of the local buffer being read */
	protected int fCurrentBufferSize;
	/** The global start index of the local buffer in the file */
	protected long fGlobalBufferStart;
	/** The local start index of the current feature search */
	protected int fLocalFeatureBufferStart;
	/** The local end coordinate of the current feature */
	protected int fLocalFeatureBufferEnd;
	
	/** Bool indicating whether or not the current buffer reaches the end of the file */
	protected boolean isLastBuffer = false;
	
	/** The current buffer we are searching through */
	protected CharBuffer fCurrentBuffer;
	
	/**
	 * Constructs a new DataFileParser for the specified File 
	 */
	public IterableDataFileParser(File file) {
		fFileWrapper = new FileWrapper(file);
	}
	
	/**
	 * Constructs a new DataFileParser for the specified FileWrapper 
	 */
	public IterableDataFileParser(FileWrapper file) {
		fFileWrapper = file;
	}
		
	/**
	 * Closes the file channel being read
	 */
	protected void closeBuffer() throws IOException {
		// A failure to close is only logged. It is not rethrown despite the throws clause.
		try {
			fFileWrapper.getFileChannel().close();

		} catch (IOException e) {
			logger.severe(IterableDataFileParser.class.getName() + " error: " + e.getMessage());
		}
	}
	
	/**
	 * Initializes the reading of the file data
	 */
	protected void initialize() {
		initialize(maxSize);
	}
	
	/**
	 * Initializes the reading of the file data
	 */
	protected void initialize(int maxBufferSize) {
		initializeBuffer(maxBufferSize);
		initializeMatchers();
	}
	
	/**
	 * Initializes the buffers used for reading the file
	 * We load in maxSize at a time in case the file is too large
	 */
	protected void initializeBuffer(int maxBufferSize) {
		fLocalFeatureBufferStart = 0;
		fLocalFeatureBufferEnd = 0;
		isLastBuffer = false;
		
		try {
			// Figure out how much to read
			int requestSize = 0;
			fFileBufferSize = fFileWrapper.getFileChannel().size();
			// A file smaller than the window is mapped whole and marked as the last buffer. For
			// example, a request of 2500 on a 1000-byte file maps 1000 bytes. A file exactly
			// maxBufferSize long is not marked last here.
			if (fFileBufferSize < maxBufferSize) {
				requestSize = (int) fFileBufferSize;
				isLastBuffer = true;
				
			} else {
				requestSize = maxBufferSize;
			}
			
			// Bind a buffer to the file
	        MappedByteBuffer bb = fFileWrapper.getFileChannel().map(FileChannel.MapMode.READ_ONLY, 
	        		fGlobalBufferStart, 
	        		requestSize);
	        // ISO-8859-15 decodes one char per byte, so char indexes in fCurrentBuffer equal byte
	        // offsets from the mapped start.
	        fCurrentBuffer = decoder.decode(bb);
	        fCurrentBufferSize = requestSize;
			
		} catch (IOException e) {
			logger.severe(IterableDataFileParser.class.getName() + " error: " + e.getMessage());
			// Wrapped as unchecked so that callers reached through the Iterator methods need not
			// declare IOException.
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Initializes the buffers used for reading the file for a single specified feature location
	 */
	protected void initializeSingleFeatureBuffer(long bufferStart, long bufferEnd) {
		fLocalFeatureBufferStart = 0;
		// The end is relative to the mapped start. For example, bufferStart 5000 and bufferEnd
		// 5120 give a local end of 120. The cast assumes the span fits in an int.
		fLocalFeatureBufferEnd = (int) (bufferEnd - bufferStart);
		// The mapping covers only the requested span, so it is flagged as the last buffer.
		isLastBuffer = true;
		
		try {

	        // Bind a buffer to the file
	        MappedByteBuffer bb = fFileWrapper.getFileChannel().map(FileChannel.MapMode.READ_ONLY, 
	        		bufferStart, 
	        		bufferEnd - bufferStart);
			fCurrentBuffer = decoder.decode(bb);
			
		} catch (IOException e) {
			logger.severe(IterableDataFileParser.class.getName() + " error: " + e.getMessage());
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Runs after every new buffer is decoded and must bind the matchers to the current
	 * fCurrentBuffer.
	 */
	protected abstract void initializeMatchers();
	
	/**
	 * Gets the size of the buffer being searched
	 */
	public int getBufferSize() {
		return fCurrentBufferSize;
	}
	
	/**
	 * Gets the global start index of the buffer being search
	 */
	public long getGlobalBufferStart() {
		return fGlobalBufferStart;
	}
	
	/**
	 * Gets the feature values for the specified region of this file
	 * @param start the start of the region being searched
	 * @param end the end of the region being searched
	 * @param length the number of values being returned
	 */
	public abstract List<Float> getFeatureValues(long start, long end, int length);
	
	/**
	 * Gets the filename for this DataFileParser
	 */
	public String getFileName() {
		if (fFileWrapper != null) {
			return fFileWrapper.getFileName();
		}
		return null;
	}
	
	/**
	 * Gets the file type for this DataFileParser
	 */
	public abstract String getFileType();
	
	/**
	 * Gets the file for this DataFileParser
	 */
	public FileWrapper getFileWrapper() {
		return fFileWrapper;
	}
	
	/**
	 * Gets the sample name for this DataFileParser
	 */
	public abstract String getSampleName();
	
	/**
	 * Indicates whether or not the parser is parsing through the last buffer
	 */
	public boolean isLastBuffer() {
		return isLastBuffer;
	}
	
	/**
	 * Returns true if the iteration has more elements
	 */
	public abstract boolean hasNext();

	/**
	 * Gets the next element in the iteration
	 */
	public abstract LookupFeature next();

	public abstract void remove();
	
	/**
	 * Sets the local start index for searching for features
	 */
	public void setLocalFeatureBufferStart(int start) {
		fLocalFeatureBufferStart = start;
	}
	
	/**
	 * Updates the region to be buffered
	 * @param globalBufferStart the global start index of the new buffer in the file
	 */
	public void updateBuffer(long globalBufferStart) {
		fGlobalBufferStart = globalBufferStart;

		int requestSize = 0;
		// For example, a 250,000,000-byte file with a start of 200,000,000 maps the remaining
		// 50,000,000 bytes and marks the buffer last. A window that ends exactly at the file end
		// also takes the else branch and is marked last.
		if (fGlobalBufferStart + maxSize < fFileBufferSize) {
			requestSize = maxSize;
			
		} else {
			requestSize = (int) (fFileBufferSize - fGlobalBufferStart);
			isLastBuffer = true;
		}
			
        try {
			// Bind a buffer to the file
			MappedByteBuffer bb = fFileWrapper.getFileChannel().map(FileChannel.MapMode.READ_ONLY, 
					fGlobalBufferStart, 
					requestSize);
			fCurrentBuffer = decoder.decode(bb);
			fCurrentBufferSize = requestSize;

			// Reset the local indices
			fLocalFeatureBufferStart = 0;
			// The local indices are relative to the old window and would point into the wrong text
			// after remapping.
			fLocalFeatureBufferEnd = 0;
			
			// Reinitialize the matchers
			initializeMatchers();

		} catch (IOException e) {
			logger.severe(IterableDataFileParser.class.getName() + " error: " + e.getMessage());
			throw new UncheckedIOException(e);
		}
	}
}
