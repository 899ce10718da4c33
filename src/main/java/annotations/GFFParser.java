package annotations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Create a collection of bound regions.
 *
 */
public class GFFParser
{
	private static Charset charset= Charset.forName( "ISO-8859-15" );
    /**
     * The decoder is static and shared by every parser. CharsetDecoder keeps state, so readFile
     * must not run on two threads at once.
     */
    private static CharsetDecoder decoder= charset.newDecoder();
    
	public CharBuffer iCb;
	
	/* attributes are then separated by ';' */
	protected static Pattern gffPattern= Pattern.compile ("^(.+)\\t(.+)\\t(.+)\\t(.+)\\t(.+)\\t([-+]?\\d*\\.?\\d*(?:[eE][-+]?\\d+)?)\\t([+-.])\\t([012.])\\t(.*)$", Pattern.MULTILINE);
	/**
	 * Only key="value" or key "value" pairs with double-quoted values match. Unquoted values are
	 * not picked up as pairs.
	 */
	protected static Pattern attPattern= Pattern.compile ("(\\w+)[= ](\"[^\"]*\")");
	protected Matcher gffMatcher, attMatcher;
	

	/**
	 * Parse the given file.
	 * @return the parsed features, sorted
	 * @throws IOException 
	 * @see {@link gComponent}
	 */
	public List <gComponent> readFile (File fn) throws IOException
	{
		// The multiline pattern matches each line on its own. A line that does not split into nine
		// tab-separated fields is skipped without any error.
		List <gComponent> features= new ArrayList <gComponent> ();
		
		// to map the buffer:
		try (FileInputStream fis= new FileInputStream (fn)) {
			FileChannel iFc= fis.getChannel ();
			// The whole file is mapped and decoded in one piece. FileChannel.map refuses sizes
			// above Integer.MAX_VALUE, so larger files fail with an IOException.
			MappedByteBuffer bb= iFc.map (FileChannel.MapMode.READ_ONLY, 0, iFc.size());
			iCb= decoder.decode (bb);
		}
		
		// create a matcher:
		gffMatcher= gffPattern.matcher( iCb );
		
		// now read in lines:
		while (gffMatcher.find()) {
			
			// 1 chromosome
			String chr= gffMatcher.group (1).replace ("chr", "");
			// 2 source
			String source= gffMatcher.group (2);
			// 3 feature
			String feature= gffMatcher.group (3);
			// 4 start
			Integer start= Integer.valueOf (gffMatcher.group (4));
			// 5 end
			Integer end= Integer.valueOf (gffMatcher.group (5));
			// 6 score
			Float score= null;
			if (!gffMatcher.group (6).equals (".")) score= Float.valueOf (gffMatcher.group (6));
			// 7 strand
			String strand_string= gffMatcher.group (7);
			int strand= 0;
			// Strand is stored as 1 for '-' and as 0 for both '+' and '.'.
			if (strand_string.equals ("-")) strand= 1;
			// 8 frame, if relevant
			Integer frame= null;
			if (!gffMatcher.group (8).equals (".")) frame= Integer.valueOf (gffMatcher.group (8));
			// 9 attributes
			String attributeText= gffMatcher.group (9);
			Map <String, String> attributes= null;
			attMatcher= attPattern.matcher (attributeText);
			// indicate whether have pairs on this line; failing can occur if simple group or no grouping:
			boolean foundAttributePairs= false;
			while (attMatcher.find()) {
				if (attributes == null) attributes= new HashMap <String, String> ();
				// Quotes are stripped from the value. If a key repeats on a line, its last value
				// wins.
				attributes.put (attMatcher.group (1), attMatcher.group (2).replace ("\"", ""));
				foundAttributePairs= true;
			}
			// no pairs: keep the whole text as group, unless it is simply '.' for no attributes
			if (!foundAttributePairs && !attributeText.equals (".")) {
				// With no quoted pairs, the whole attribute column is kept under "group", for
				// example a bare probe id. A plain '.' leaves attributes null and selects the
				// constructor without attributes.
				attributes= new HashMap <String, String> ();
				attributes.put ("group", attributeText);
			}
				
			// creating component:
			gComponent c= null;
			if (attributes == null) { 
				c= new gComponent (chr, source, feature, start, end, strand, score, frame);
				features.add (c);
			}
			else {
				c= new gComponent (chr, source, feature, start, end, strand, score, frame, attributes);
				features.add (c);
			}
		}
		// The order comes from gComponent's own compareTo.
		Collections.sort (features);
		return features;
	}
	
	
	public static void main(String[] args)
	{
		if (args.length == 1) {
			String fn= args[0];
 			GFFParser p= new GFFParser ();
			try {
				List <gComponent> regions= p.readFile (new File (fn));
				System.out.println (regions.size()+" "+"regions found");
			} catch (IOException ex) {
				System.err.println (ex.getMessage());
				System.exit (1);
			}
		} else {
			System.err.println ("GFFParser Error:\nNeed to provide a single GFF file for parsing\n");
			System.exit (0);
		} 
	}

}
