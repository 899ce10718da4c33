/*
 * Splits fixedStep wiggle text into one lookup feature per section, where a section runs from a
 * fixedStep header to the next header or, in the last buffer, to the buffer's end. next() reads
 * the chromosome, start and step from the header. It counts the value lines up to the following
 * header to derive the end coordinate, and stores the section's offsets as global positions (local
 * cursor plus global buffer start), so getFeatureValues can later reread just that range. hasNext,
 * next and the value-cursor methods share fLocalFeatureBufferStart and the matchers, which stay
 * bound to the buffer they were created on.
 */
package wig;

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

public class IterableWigParser extends IterableUCSCTrackFileParser {
	//example: fixedStep chrom=chr22 start=16285291 step=10 span=1
	public static Pattern fixedStepHeader=Pattern.compile("fixedStep\\s+chrom=chr(\\w+)\\s+start=(\\d+)\\s+step=(\\d+)\\s+(span=(\\d+))?");
	/**
	 * A value is a newline followed by digits, an optional point and at most one digit after it;
	 * group 1 holds the number without the newline.
	 */
	public static Pattern fixedStepValue=Pattern.compile("\n(\\d+\\.?\\d?)");

	protected int fStep;
	public Matcher fsh;
	public Matcher fsv;
	
	public IterableWigParser(File reference) {
		super(reference);
	}

	
	public IterableWigParser(FileWrapper reference) {
		super(reference);
	}


	public static boolean checkFileType(CharBuffer buffer) {
		Matcher fixedStepHeaderMatcher=fixedStepHeader.matcher(buffer);

		if(fixedStepHeaderMatcher.find(0)){
			return true;
		}
		return false;
	}
	
	/**
	 * The first match must start before the section end, while later matches may start at it. The
	 * scan stops at the first match past the end.
	 */
	protected int enumerateValues(){
		int numValues=0;
		
		if(fLocalFeatureBufferEnd<fLocalFeatureBufferStart){
			logger.severe(IterableWigParser.class.getName()+" error: buffer end smaller buffer start: "+
					fLocalFeatureBufferEnd+" "+fLocalFeatureBufferStart);
			return numValues;
		}
		if(fsv.find(fLocalFeatureBufferStart)){
			if(fsv.start()<fLocalFeatureBufferEnd){
				++numValues;
			}
			while(fsv.find()){
				if(fsv.start()<=fLocalFeatureBufferEnd){
					++numValues;
				}else{
					break;
				}
			}
		}
		
		return numValues;
	}

	/**
	 * Reloads only the given range as the buffer and rebinds the matchers, then parses every value
	 * match in it from position zero; expectedSize only presizes the list.
	 */
	public List<Float> getFeatureValues(long bufferStart, long bufferEnd, int expectedSize){

		List<Float> values=new ArrayList<Float>(expectedSize);
		initializeSingleFeatureBuffer(bufferStart, bufferEnd);
		initializeMatchers();
		int localBufferStart=0;
		while(fsv.find(localBufferStart)){
			values.add(Float.parseFloat(fsv.group(1)));
			localBufferStart=fsv.end();
		}						
		return values;
	}

	public String getFileType(){
		if(fFileType==null){
			if(fCurrentBuffer==null){
				initialize(2500);
			}

			if(checkFileType(fCurrentBuffer)){
				fFileType="fixedStep";
			}else{
				logger.severe(IterableWigParser.class.getName()+
						"Error: unknown file type");
			}
		}
		return fFileType;
	}

	/**
	 * The step comes from the first header in the buffer and is cached; zero means not yet read,
	 * so the header is searched again on each call until one is found.
	 */
	public int getStep(){
		if(fStep==0){
			if(fCurrentBuffer==null){
				initialize(2500);
			}
			if(fsh.find(0)){
				fStep=Integer.parseInt(fsh.group(3));
			}
		}
		return fStep;
	}

	public boolean hasNext() {
		if(fCurrentBuffer==null){
			initialize();
		}

		boolean hasNext=false;
		// A header at the cursor counts as available if another header follows it in this buffer,
		// or if this is the last buffer. Otherwise the buffer is refilled from the cursor's global
		// offset and the check repeats.
		if(fsh.find(fLocalFeatureBufferStart)){
			int end=fsh.end();
			if(fsh.find(end)){	//case 1: another track header after this one
				hasNext=true;
			}else if(!fsh.find(end) && isLastBuffer){	//case 2: none after, but this is last track
				hasNext=true;	
			}
			
		}
		
		if(!hasNext && !isLastBuffer){
			updateBuffer(fGlobalBufferStart+fLocalFeatureBufferStart);
			return hasNext(); 
		}else{
			return hasNext;
		}

	}
	
	
	public void remove() {
	}

	protected void initializeMatchers(){
		th=trackHeader.matcher(fCurrentBuffer);
		sn_nws=sampleName_noWhiteSpace.matcher(fCurrentBuffer);
		sn_ws=sampleName_whiteSpace.matcher(fCurrentBuffer);
		fsh=fixedStepHeader.matcher(fCurrentBuffer);
		fsv=fixedStepValue.matcher(fCurrentBuffer);
	}

	
	public LookupFeature next() {
		if(fCurrentBuffer==null){
			initialize();
		}
		LookupFeature f = null;
		String chr=null;		
		int featureStartCoord;
		int featureEndCoord;
		int featureStep;
		int headerMatchEnd;

		if(fsh.find(fLocalFeatureBufferStart)){	
			// Moving the cursor to the header start makes the feature's offsets include the header
			// line.
			fLocalFeatureBufferStart=fsh.start();
			headerMatchEnd=fsh.end();
			chr=fsh.group(1);
			featureStartCoord=Integer.parseInt(fsh.group(2));

			featureStep=Integer.parseInt(fsh.group(3));
			

			if(fsh.find(headerMatchEnd)){	//header found; keep the position
				fLocalFeatureBufferEnd=fsh.start();

				// For example, start 100, step 10 and three value lines give an end of
				// 100+30-1=129.
				featureEndCoord=featureStartCoord+(featureStep*enumerateValues())-1;

				long sOffset=fLocalFeatureBufferStart+fGlobalBufferStart;
				long eOffset=fLocalFeatureBufferEnd+fGlobalBufferStart;

				f=new WigLookupFeature(getSampleName(), chr, featureStartCoord, featureEndCoord,
						featureStep, fFileWrapper, sOffset, eOffset);	
				
				// Leaving the cursor on the next header lets the following call find it.
				fLocalFeatureBufferStart=fLocalFeatureBufferEnd;
				if(fLocalFeatureBufferStart>fCurrentBufferSize){
					System.out.println("local is larger");
				}
				
				return f;
				
			}else{
				if(isLastBuffer){
					fLocalFeatureBufferEnd=fCurrentBuffer.length();
				}else{
					// Without a following header, the section may be cut off by this buffer, so
					// hasNext must refill first.
					throw new NoSuchElementException();
				}
			}
		

			featureEndCoord=featureStartCoord+(featureStep*enumerateValues())-1;

			long sOffset=fLocalFeatureBufferStart+fGlobalBufferStart;
			long eOffset=fLocalFeatureBufferEnd+fGlobalBufferStart;

			f=new WigLookupFeature(getSampleName(), chr, featureStartCoord, featureEndCoord,
					featureStep, fFileWrapper, sOffset, eOffset);			

			fLocalFeatureBufferStart=fLocalFeatureBufferEnd;
			if(fLocalFeatureBufferStart>fCurrentBufferSize){
				System.out.println("local is larger");
			}
		}else{
			throw new NoSuchElementException();
		}

		return f;
	}

	/**
	 * Returns where the next value match begins, its newline included, and moves the cursor past
	 * the match; returns null when no value remains.
	 */
	public Integer nextFeatureValueBufferStart(){
		if(fsv.find(fLocalFeatureBufferStart)){	
			fLocalFeatureBufferStart=fsv.end();
			
			if(fLocalFeatureBufferStart>fCurrentBufferSize){
				System.out.println("local is larger");
			}
			return fsv.start();
		}else{
			return null;
		}

	}
	
	/**
	 * Same as the start variant, but returns the match end, and yields null if the cursor lies
	 * outside the buffer.
	 */
	public Integer nextFeatureValueBufferEnd(){
		
		try{
			if(fsv.find(fLocalFeatureBufferStart)){	
				fLocalFeatureBufferStart=fsv.end();
				
				if(fLocalFeatureBufferStart>fCurrentBufferSize){
					System.out.println("local is larger");
				}
				return fsv.end();
			}else{
				return null;
			}
		}catch(IndexOutOfBoundsException e){
			System.out.println("out of range");
			return null;
		}
	}
	
	
}
