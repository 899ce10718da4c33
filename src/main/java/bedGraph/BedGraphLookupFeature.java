package bedGraph;

import indexing.FileWrapper;
import indexing.LookupFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * The lookup of bedGraph lines, one value per base (step 1); its offsets are those of
 * the lines, its start and end may be clipped to a region.
 */
public class BedGraphLookupFeature extends LookupFeature {

	public BedGraphLookupFeature(String sampleName, String chr, int start, int end, FileWrapper fileWrapper) {
		fSampleName = sampleName;
		fType = "bedGraph";
		fChr = chr;
		fStart = start;
		fEnd = end;
		fStep = 1;
		fFileWrapper = fileWrapper;
	}

	public BedGraphLookupFeature(String sampleName, String chr, int start, int end, FileWrapper fileWrapper,
			Long startOffset, Long endOffset) {
		this(sampleName, chr, start, end, fileWrapper);
		fStartOffset = startOffset;
		fEndOffset = endOffset;
	}

	public String getType() {
		return fType;
	}

	public BedGraphLookupFeature clone() {
		return new BedGraphLookupFeature(fSampleName, fChr, fStart, fEnd, fFileWrapper, fStartOffset, fEndOffset);
	}

	/** The values of the bases from this feature's (possibly clipped) start on */
	public List<Float> computeValues(int expectedSize) {
		IterableBedGraphParser parser = new IterableBedGraphParser(fFileWrapper);
		List<Float> values = parser.getFeatureValues(fStartOffset, fEndOffset, expectedSize);
		parser.bgl.find(0);
		int first = fStart - (Integer.parseInt(parser.bgl.group(2)) + 1);
		return new ArrayList<Float>(values.subList(first, Math.min(first + expectedSize, values.size())));
	}
}
