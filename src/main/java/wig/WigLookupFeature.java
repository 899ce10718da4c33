package wig;

import indexing.FileWrapper;
import indexing.LookupFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * The lookup of one fixedStep block of a wig file. Its offsets are those of the whole
 * block, header line included; its start and end may be clipped to a region.
 */
public class WigLookupFeature extends LookupFeature {

	public WigLookupFeature(String sampleName, String chr, int start, int end, int step, FileWrapper fileWrapper) {
		fSampleName = sampleName;
		fType = "fixedStep";
		fChr = chr;
		fStart = start;
		fEnd = end;
		fStep = step;
		fFileWrapper = fileWrapper;
	}

	public WigLookupFeature(String sampleName, String chr, int start, int end, int step, FileWrapper fileWrapper,
			Long startOffset, Long endOffset) {
		this(sampleName, chr, start, end, step, fileWrapper);
		fStartOffset = startOffset;
		fEndOffset = endOffset;
	}

	public String getType() {
		return fType;
	}

	public WigLookupFeature clone() {
		return new WigLookupFeature(fSampleName, fChr, fStart, fEnd, fStep, fFileWrapper, fStartOffset, fEndOffset);
	}

	/** The block's values from this feature's (possibly clipped) start on */
	public List<Float> computeValues(int expectedSize) {
		IterableWigParser parser = new IterableWigParser(fFileWrapper);
		// Parses the whole block. Its first value belongs to the coordinate in the block header.
		List<Float> values = parser.getFeatureValues(fStartOffset, fEndOffset, expectedSize);
		parser.fsh.find(0);
		// The index of fStart within the block: header start 1000, step 10 and fStart 1050 give 5.
		int first = (fStart - Integer.parseInt(parser.fsh.group(2))) / fStep;
		// Copied rather than returned as a view; it is shorter than expectedSize when the block
		// ends first.
		return new ArrayList<Float>(values.subList(first, Math.min(first + expectedSize, values.size())));
	}
}
