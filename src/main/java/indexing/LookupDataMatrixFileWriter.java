/*
 * Serializes a LookupDataMatrix into the line format LookupDataMatrixFileParser reads. It writes
 * one MatrixHeader line, then for each slice a SliceHeader line followed by one line per window.
 * Each piece is built as a String, encoded as ISO-8859-15 and written to the file channel.
 * writeMatrix stores the matrix in fWigMatrix, which getHeaderText and getWindowText read, so
 * those helpers need writeMatrix to have set it first. I/O errors end the JVM with status 1.
 */
package indexing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;

//writes a lookup matrix to a text file
public class LookupDataMatrixFileWriter{
	
	/**
	 * Set by writeMatrix and read by the text builders.
	 */
	private LookupDataMatrix fWigMatrix;
	
	private static Charset charset = Charset.forName("ISO-8859-15");
	private static CharsetEncoder encoder = charset.newEncoder();
	
	public LookupDataMatrixFileWriter(){
		
	}
	
	public void writeMatrix(LookupDataMatrix wigMatrix, String fName){
		fWigMatrix = wigMatrix;
		try(FileOutputStream fos = new FileOutputStream(new File(fName))){
			FileChannel oFc = fos.getChannel(); //make an output filechanel

			//add file information
			
			String header = getHeaderText();
			oFc.write(encoder.encode(CharBuffer.wrap(header)));

			for(int i = 0; i < fWigMatrix.getNumSlices(); i++){
				LookupDataSlice slice = fWigMatrix.getSlice(i);
				String sliceText = getSliceText(slice);
				oFc.write(encoder.encode(CharBuffer.wrap(sliceText)));
			}
			fos.close();

		}catch(FileNotFoundException x){
			System.err.println("WigMatrixWriter: Error: " + x);
			System.exit(1);
		}catch(IOException x){
			System.err.println("WigMatrixWriter: Error: " + x);
			System.exit(1);
		}
		
	}
	
	/**
	 * Types are joined by ",", sample names by ":", and file names by ":". For example, type
	 * fixedStep, samples s1 and s2, and files a and b give "MatrixHeader//fixedStep//s1:s2,a:b"
	 * plus a newline.
	 */
	public String getHeaderText(){
		//add types
		
		String header = "MatrixHeader//";
		List<String> fileTypes = fWigMatrix.getTypes();
		for(int i = 0; i < fileTypes.size(); i++){
			if(i == fileTypes.size() - 1){
				header = header + fileTypes.get(i) + "//";
			}else{
				header = header + fileTypes.get(i) + ",";
			}//else			
		}
		
		//add sample names
		List<String> sNames = fWigMatrix.getSampleNames();
		for (int i = 0; i < sNames.size(); i++){
			if(i  == sNames.size() - 1){
				header = header + sNames.get(i) + ",";
			}else{
				header = header + sNames.get(i) + ":";
			}
		}
		
		//add file names
		List<FileWrapper> fWrappers = fWigMatrix.getFileWrappers();
		for (int i = 0; i < fWrappers.size(); i++){
			String fName = fWrappers.get(i).getFileName();
			if(i == fWrappers.size() - 1){
				header = header + fName + "\n";
			}else{
				header = header + fName + ":";
			}
		}
		return header;
		
	}
	
	/**
	 * The header always writes the strand, using the four-field form. A null window is written as
	 * a literal "null" line.
	 */
	public String getSliceText(LookupDataSlice s){
		String sliceText = "SliceHeader//";
		sliceText = sliceText + s.getChr() + "," + s.getStrand() + ","
			+ s.getStart() + "," + s.getEnd() + "\n";
		
		List <LookupDataWindow> windows = s.getWindows();
		for (int i = 0; i < windows.size(); i++){
			LookupDataWindow w = windows.get(i);
			String winText;
			if(w == null){
				winText = "null\n";
			}
			else{
			    winText = getWindowText(windows.get(i));
			}
			sliceText = sliceText + winText;	
		}
		return sliceText;
		
	}
	
	//returns the text line describing a window and its lookup features
	public String getWindowText(LookupDataWindow w){
		int fileNameIndex = -1;
		for(int i = 0; i < fWigMatrix.getFileWrappers().size(); i++){
			if(w.getFileWrapper().equals(fWigMatrix.getFileWrappers().get(i))){
				fileNameIndex = i;
				break;
			}
		}
		if(fileNameIndex == -1){
			System.err.println("WigMatrixFileWriter: Error: No matching file name found for wig window");
			System.err.println(w.getFileWrapper().getFileName());
			System.exit(1);
		}
		
		String winText = fileNameIndex + "," + w.getChr() + "," + w.getStrand() + "," +
			w.getStart() + "," + w.getStep() + ",";
		List<LookupFeature> features = w.getLookups();
		for(int i = 0; i < features.size(); i++){
			String featureText = getFeatureText(features.get(i));
			if(i == features.size() - 1){
				winText = winText + featureText + "\n";
			}else{
				winText = winText + featureText + ":";
			}
		}
		return winText;
		
	}
	
	/**
	 * Produces "start-startOffset-endOffset-valCount". Offsets 2048 and 4096 on start 100 with 5
	 * values give "100-2048-4096-5". If both offsets are null they become "none-none", and exactly
	 * one null offset ends the JVM with status 0.
	 */
	public String getFeatureText(LookupFeature f){
		//start
		String featureText = f.getStart() + "-";
		//startOffset-endOffset
		Long sOffset = f.getStartOffset();
		Long eOffset = f.getEndOffset();
		if(sOffset == null && eOffset == null){
			featureText = featureText + "none-none";
		}else if((sOffset != null )&& (eOffset !=null)){
			featureText = featureText + sOffset + "-" + eOffset;
		}else{
			System.err.println(getClass() + " Error:\n" +
					"Unexpected case");
			System.exit(0);
		}
		//valCount
		featureText = featureText + "-" + f.getValCount();
		return featureText;
		
		
	}

}
