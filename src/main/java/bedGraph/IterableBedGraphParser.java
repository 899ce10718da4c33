/*
 * Walks a bedGraph file through the buffers of the parent parser and turns each matching data line
 * into a BedGraphLookupFeature that records the line's byte offsets in the file. hasNext looks for
 * the next line from fLocalFeatureBufferStart and loads the following buffer when a match may be
 * cut off at the buffer end. next then moves that position past the match. Later, getFeatureValues
 * rereads one feature's byte range and expands it into one value per base.
 */
package bedGraph;

import indexing.FileWrapper;
import indexing.LookupFeature;

import java.io.File;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import parser.IterableUCSCTrackFileParser;

/**
 * Reads a bedGraph file line by line: each line is one feature, its 0-based start
 * turned into a 1-based one.
 */
public class IterableBedGraphParser extends IterableUCSCTrackFileParser {
	//example: chr19	59302000	59302300	-1.0
	public static Pattern bedGraphLine = Pattern.compile("^chr(\\w+)[ \\t]+(\\d+)[ \\t]+(\\d+)[ \\t]+(\\S+)[ \\t]*\\r?$", Pattern.MULTILINE);

	/**
	 * This matcher is bound to fCurrentBuffer by initializeMatchers. BedGraphLookupFeature rereads
	 * it after calling getFeatureValues.
	 */
	public Matcher bgl;

	public IterableBedGraphParser(File reference) {
		super(reference);
	}

	public IterableBedGraphParser(FileWrapper reference) {
		super(reference);
	}

	public static boolean checkFileType(CharBuffer buffer) {
		return bedGraphLine.matcher(buffer).find(0);
	}

	protected void initializeMatchers() {
		th = trackHeader.matcher(fCurrentBuffer);
		sn_nws = sampleName_noWhiteSpace.matcher(fCurrentBuffer);
		sn_ws = sampleName_whiteSpace.matcher(fCurrentBuffer);
		bgl = bedGraphLine.matcher(fCurrentBuffer);
	}

	/** One value per base from the start of the first line in the buffer, 0 where no line covers it */
	public List<Float> getFeatureValues(long bufferStart, long bufferEnd, int expectedSize) {
		List<Float> values = new ArrayList<Float>(expectedSize);
		initializeSingleFeatureBuffer(bufferStart, bufferEnd);
		initializeMatchers();
		// -1 marks that no line has been read yet, so the list begins at the first line's own
		// start instead of being padded from 0.
		int pos = -1;
		while (bgl.find()) {
			int start = Integer.parseInt(bgl.group(2));
			int end = Integer.parseInt(bgl.group(3));
			float value = Float.parseFloat(bgl.group(4));
			// Gaps between lines are filled with 0. For "chr1 0 10 2.0" followed by "chr1 15 20
			// 3.0", the list gets ten 2.0, five 0 and five 3.0: twenty values from base 0. A line
			// starting before pos adds no zeros.
			for (pos = (pos < 0 ? start : pos); pos < start; pos++) {
				values.add(0f);
			}
			for (; pos < end; pos++) {
				values.add(value);
			}
		}
		return values;
	}

	public String getFileType() {
		fFileType = "bedGraph";
		return fFileType;
	}

	public boolean hasNext() {
		if (fCurrentBuffer == null) {
			initialize();
		}
		// Outside the last buffer, a match that ends exactly at the buffer end may be a line cut
		// short, so it is not accepted and the buffer is reloaded.
		if (bgl.find(fLocalFeatureBufferStart) && (isLastBuffer || bgl.end() < fCurrentBuffer.length())) {
			return true;
		}
		if (isLastBuffer) {
			return false;
		}
		// The buffer is reloaded from the absolute file position of the search point, and the
		// search is tried again.
		updateBuffer(fGlobalBufferStart + fLocalFeatureBufferStart);
		return hasNext();
	}

	public LookupFeature next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// hasNext left bgl on the found match; moving past it makes the following call find the
		// next line.
		fLocalFeatureBufferStart = bgl.end();
		// The bedGraph start is 0-based, so adding 1 gives the 1-based first base while the end
		// stays as it is: 59302000 to 59302300 becomes 59302001 to 59302300. The offsets are
		// absolute, the buffer start plus the match position.
		return new BedGraphLookupFeature(getSampleName(), bgl.group(1),
				Integer.parseInt(bgl.group(2)) + 1, Integer.parseInt(bgl.group(3)), fFileWrapper,
				fGlobalBufferStart + bgl.start(), fGlobalBufferStart + bgl.end());
	}

	public void remove() {
	}
}
