package indexing;

import annotations.gComponent;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Builds the lookup index of one data file over the regions, and writes it.
 * The regions are expected to be widened by the upstream and downstream windows already.
 */
public class Indexer {
	protected File fDataFile;
	protected List<gComponent> fRegions;
	protected RegionLookupDataMatrix fMatrix;

	public Indexer(File dataFile, List<gComponent> regions, int upstreamWin, int downstreamWin) {
		fDataFile = dataFile;
		fRegions = regions;
	}

	public void buildIndex() throws IOException {
		fMatrix = new RegionLookupDataMatrix();
		fMatrix.computeLookupDataMatrix(fRegions, new LookupFile(fDataFile));
	}

	public void writeIndex(File indexFile) {
		new LookupDataMatrixFileWriter().writeMatrix(fMatrix, indexFile.getAbsolutePath());
	}

	public RegionLookupDataMatrix getIndexMatrix() {
		return fMatrix;
	}
}
