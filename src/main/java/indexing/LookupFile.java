/*
 * Reads all features of one data file into memory during construction, using whichever
 * IterableDataFileParser DataParserFactory returns. It keeps the file wrapper, sample name and
 * type that the parser reports.
 */
package indexing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import parser.DataParserFactory;
import parser.IterableDataFileParser;

/**
 * The features of one data file, read by the parser that DataParserFactory picks for it.
 */
public class LookupFile {
	protected FileWrapper fFileWrapper;
	protected String fSampleName;
	protected String fType;
	protected List<LookupFeature> fFeatures = new ArrayList<LookupFeature>();

	public LookupFile(File dataFile) throws IOException {
		IterableDataFileParser parser = DataParserFactory.getDataFileParser(dataFile);
		fFileWrapper = parser.getFileWrapper();
		fSampleName = parser.getSampleName();
		fType = parser.getFileType();
		// Reads to the end of the file, so the object is complete once the constructor returns.
		while (parser.hasNext()) {
			fFeatures.add(parser.next());
		}
	}

	public FileWrapper getFileWrapper() { return fFileWrapper; }
	public String getSampleName() { return fSampleName; }
	public String getType() { return fType; }
	/**
	 * The first feature's step stands for the whole file; with no features, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public int getStep() { return fFeatures.get(0).getStep(); }
	public int getNumFeatures() { return fFeatures.size(); }
	public LookupFeature getFeature(int i) { return fFeatures.get(i); }
	public List<LookupFeature> getFeatures() { return fFeatures; }
	/**
	 * Replaces the list itself rather than copying it, so the caller's list becomes this file's
	 * features.
	 */
	public void setFeatures(List<LookupFeature> features) { fFeatures = features; }
}
