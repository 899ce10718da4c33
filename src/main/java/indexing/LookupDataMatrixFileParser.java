/*
 * Parses the line-based lookup matrix text that LookupDataMatrixFileWriter produces into a
 * LookupDataMatrix. The whole file is memory-mapped, decoded as ISO-8859-15 and split on newlines.
 * A MatrixHeader line sets the file type, sample names and file wrappers in this parser's fields.
 * Each SliceHeader line starts the next slice or reuses the slice at that position in the matrix.
 * Every other line is one window appended to the current slice, so a data line needs a
 * MatrixHeader and a SliceHeader before it. Most format errors end the process.
 */
package indexing;

import bedGraph.BedGraphLookupFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import wig.WigLookupFeature;

//reads fixedStep wig and bedGraph lookup matrices
public class LookupDataMatrixFileParser{
	
	/**
	 * Shared by every instance; the whole mapped file is decoded in one call.
	 */
	private static Charset charset = Charset.forName("ISO-8859-15");
	private static CharsetDecoder decoder = charset.newDecoder();
	
	/**
	 * These three fields are set by handleHeader and read on each data line, so they reflect the
	 * last header seen.
	 */
	private List<FileWrapper> fFileWrappers;
	private List<String> fSampleNames;
	private String fFileType;
	
	
	
	public LookupDataMatrixFileParser(){
		
	}
	
	public LookupDataMatrix readNewMatrix(File fName, File dataDir){
		LookupDataMatrix m = new LookupDataMatrix();
		m = addToMatrix(fName, dataDir, m);
		return m;
		
	}
	
	/**
	 * Slices are matched by position: the nth SliceHeader in this file goes to slice n of m. When
	 * m already holds slices, this file's windows are appended to those slices after the existing
	 * ones. Within a slice, a data line's position picks its sample and file wrapper.
	 */
	public LookupDataMatrix addToMatrix(File fName, File dataDir, LookupDataMatrix m){
		
		try(FileInputStream fis = new FileInputStream(fName)){

			FileChannel iFc = fis.getChannel(); //make an input filechanel
			MappedByteBuffer bb = iFc.map(FileChannel.MapMode.READ_ONLY, 0, iFc.size());//allocate buffer from fc
			CharBuffer iCb = decoder.decode(bb);//decode bytebuffer into charbuffer
			Scanner s = new Scanner(iCb).useDelimiter("\n");

			// Starting at -1 makes the first SliceHeader slice 0.
			int sliceCounter = -1;//incremented at each slice header
			int sampleCounter = 0;
			int sampleIndex = m.getNumSamples();
			LookupDataSlice currSlice = null;
			while(s.hasNext()){
				String line = s.next();
				if(line.startsWith("MatrixHeader")){
					handleHeader(dataDir, m, line);
				}else if(line.startsWith("SliceHeader")){
					sliceCounter++;
					currSlice = handleSliceHeader(m, line, sliceCounter);
					// Each slice lists its windows in the header's sample order, so the count
					// restarts per slice.
					sampleCounter = 0;//reset the counter

				}else{

					handleSliceData(m, currSlice,line, sliceCounter, sampleCounter,sampleIndex);

					sampleCounter++;
				}//else
			}//while
			//close the input files
			iFc.close();
		}catch(FileNotFoundException x){
			System.err.println("WigMatrixParser: Error: " + x);
			System.exit(1);
		}catch(IOException x){
			System.err.println("WigMatrixWriter: Error: " + x);
			System.exit(1);
		}	
		return m;
	}

	/**
	 * Example: "MatrixHeader//fixedStep//s1:s2,a.wig:b.wig" gives the type fixedStep, samples s1
	 * and s2, and wrappers for dataDir/a.wig and dataDir/b.wig. The names section must split into
	 * exactly two parts on ",", and entries within each part are separated by ":".
	 */
	private void handleHeader(File dataDir, LookupDataMatrix m, String line) {
		String[] header = line.split("//");
		if(header.length != 3){
			System.err.println("WigMatrixFileParser: Header has unexpected format (1):\n" +
					header.length + "\n" + line);
			System.exit(1);
		}

		fFileType = header[1];

		String[] names = header[2].split(",");
		if(names.length !=2){
			System.err.println("WigMatrixFileParser: Header has unexpected format (2):\n" +
					names.length + "\n" + header[1]);
			System.exit(1);
		}

		String[] sNames = names[0].split(":");
		fSampleNames = new ArrayList<String>(sNames.length);
		for (int i = 0; i < sNames.length; i++){
			fSampleNames.add(sNames[i]);
		}


		String[] fNames = names[1].split(":");
		fFileWrappers = new ArrayList<FileWrapper>(fNames.length);
		for (int i = 0; i < fNames.length; i++){
			fFileWrappers.add(new FileWrapper(new File(dataDir,fNames[i])));
		}
		
		
	}

	/**
	 * Accepts "SliceHeader//chr,start,end" (strand 0) or "SliceHeader//chr,strand,start,end".
	 * Format problems here are only printed, not fatal. If the matrix already has a slice at this
	 * index, that slice is returned and the newly parsed one is discarded; differing coordinates
	 * are only reported.
	 */
	private LookupDataSlice handleSliceHeader(LookupDataMatrix m, String line,
			int sliceCounter) {
		
		String[] sliceText = line.split("//");
		if(sliceText.length != 2){
			System.err.println("WigMatrixFileParser: Unexpected slice header format (1):\n" +
					sliceText.length + "\n" + line);

		}
		String[] sliceInfo = sliceText[1].split(",");
		String chr = null;
		int strand = 0;
		int start = -1;
		int end = -1;
		if(sliceInfo.length == 3){
			chr = sliceInfo[0];
			strand = 0;
			start = Integer.parseInt(sliceInfo[1]);
			end = Integer.parseInt(sliceInfo[2]);
		}else if (sliceInfo.length == 4){
			chr = sliceInfo[0];
			strand = Integer.parseInt(sliceInfo[1]);
			start = Integer.parseInt(sliceInfo[2]);
			end = Integer.parseInt(sliceInfo[3]);
		}else{
			System.err.println(getClass() + ": " +
					"Unexpected slice header format (2):\n" +
					sliceInfo.length + "\n" + line);
		}
		LookupDataSlice slice = new LookupDataSlice(chr,
				Integer.valueOf(strand), start, end);
		
		if(sliceCounter < m.getNumSlices()){
			LookupDataSlice oSlice = m.getSlice(sliceCounter);
			if(!slice.getCoordinate().equals(oSlice.getCoordinate())){
				System.err.println(getClass() + ":" +
						"Different slice coordinates for " + sliceCounter +
						"\n(" + slice.getCoordinate() + " " + oSlice.getCoordinate());
			}
			slice = oSlice;
		}
		
		
		return slice;
	}

	/**
	 * Expects six comma fields: file index, chr, strand, start, step, features. The sample comes
	 * from sampleCounter, not from the first field. The window must share the slice's start and
	 * chr, and it takes its end from the slice.
	 */
	private void handleSliceData(LookupDataMatrix m, LookupDataSlice slice,String line,
			int sliceCounter, int sampleCounter, int sampleIndex) {
		
		String[] winInfo = line.split(",");
		if(winInfo.length != 6){
			System.err.println(getClass() + ": " +
					"Unexpected window format:\n" +winInfo.length + "\n" + line);
			System.exit(1);
		}
		//process the window header
		String wChr = winInfo[1];
		int wStrand = Integer.parseInt(winInfo[2]);
		int wStart = Integer.parseInt(winInfo[3]);
		int wStep = Integer.parseInt(winInfo[4]);
		if(wStart != slice.getStart()){
			System.err.println(getClass() + ": " +
					"Inconsistent slice and window starts: " +
					wStart + " " + slice.getStart());
			System.exit(1);
		}
		if(wChr.compareTo(slice.getChr()) !=0){
			System.err.println(getClass() + ": " +
					"Inconsistent slice and window chr: " +
					wChr + " " + slice.getChr());
			System.exit(1);
		}
		LookupDataWindow w = new LookupDataWindow(wChr, wStrand,
				wStart, slice.getEnd());
		w.setLookups(new ArrayList<LookupFeature>());
		
		
		//process feature(s)
		String[] features = winInfo[5].split(":");
		for (int i = 0; i < features.length; i++){
			String[] fInfo = features[i].split("-");
			if(fInfo.length != 4){
				System.err.println(getClass() + ": " +
						"Unexpected feature format:\n" + fInfo.length + "\n" + line);
				System.exit(1);
				
			}
			int fStart = Integer.parseInt(fInfo[0]);
			int fValCount = Integer.parseInt(fInfo[3]);
			
			//check start offset
			Long fStartOffset = null;
			if(!fInfo[1].equals("none")){
				fStartOffset = Long.parseLong(fInfo[1]);
			}
			//check end offset
			Long fEndOffset = null;
			if(!fInfo[2].equals("none")){
				fEndOffset = Long.parseLong(fInfo[2]);
			}
			//get file and sample
			FileWrapper fileWrapper = fFileWrappers.get(sampleCounter);
			String sampleName = fSampleNames.get(sampleCounter);
			LookupFeature f = null;
			//get the lookup feature - needs to be enhanced for other types
			if(fFileType.equals("fixedStep")){
				// For fixedStep each value spans one step. Start 100 with 5 values and step 10
				// gives end 100 + 50 - 1 = 149.
				int fEnd = fStart + (fValCount * wStep)-1;

				f = new WigLookupFeature(sampleName, wChr, 
						fStart, fEnd, wStep, fileWrapper, fStartOffset,
						fEndOffset);
				w.addLookup(f);
			}else if(fFileType.equals("bedGraph")){
				// For bedGraph one value counts as one position. Start 100 with 5 values gives end
				// 104.
				int fEnd = fStart + (fValCount)-1;
				
				// Without a start offset the end offset must also be absent; otherwise the JVM
				// exits with status 0.
				if(fStartOffset == null){
					
					if(fEndOffset != null){
						System.out.println("Expected startoffset, endoffset, and valindex to all be null");
						System.exit(0);
					}
					
					f = new BedGraphLookupFeature(sampleName, wChr, fStart, fEnd,
							fileWrapper);
				}else{
				    f = new BedGraphLookupFeature(sampleName, wChr, fStart, fEnd,
						fileWrapper, fStartOffset, fEndOffset);
				}
				w.addLookup(f);
			}else{
				System.out.println("Error: No implementation to handle file type: " + fFileType);
				System.exit(0);
			}
			
		}
		
		//add the window to the slice
		slice.addWindow(w);
		sampleCounter++;
		// The first data line of a new slice appends it at index == count; later calls overwrite
		// that index with the same object.
		m.setSlice(sliceCounter, slice);
	}
	
	
	
	
	
	
	

	
}
