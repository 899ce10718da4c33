/*
 * Round-trip tests: features written by GFFWriter are read back by GFFParser with their fields
 * intact. GFFParser's main is run in a child JVM and must count the regions of a file, or report a
 * missing argument.
 */
package annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GFFParserTest
{
	@Test
	public void writtenFeaturesAreReadBack () throws Exception
	{
		File f= File.createTempFile ("spark", ".gff");
		Map <String, String> att= new HashMap <String, String> ();
		att.put ("ID", "NM_1");
		att.put ("Name_long", "gene one protein");
		List <gComponent> in= new ArrayList <gComponent> ();
		// Strand 1 is written as "-" and must read back as 1; the two attributes are written as
		// key="value" pairs and must come back as the same map.
		in.add (new gComponent ("1", "ucsc", "TSS", 100, 200, 1, 2.5f, 0, att));
		// The attribute text must come back unchanged under the "group" key.
		in.add (new gComponent ("2", "ucsc", "Refseq", 50, 80, 0, "id NM_2;name Mir21"));
		// Its name already starts with "chr", so the writer keeps it and the parser strips it,
		// giving "X"; with no attributes the writer puts "." and the parser must yield an empty
		// map.
		in.add (new gComponent ("chrX", "affy", "MOE430", 5, 9, 0));
		new GFFWriter ().write (f.getPath (), in);

		List <gComponent> out= new GFFParser ().readFile (f);
		assertEquals (3, out.size ());
		gComponent a= out.get (0);
		assertEquals (Arrays.asList ("1", "ucsc", "TSS", 100, 200, 1, 2.5f, 0),
				Arrays.asList (a.getSeqName (), a.getSource (), a.getFeature (), a.getStart (), a.getEnd (), a.getStrand (), a.getScore (), a.getFrame ()));
		assertEquals (att, a.getAttributes ());
		assertEquals ("id NM_2;name Mir21", out.get (1).getAttributes ().get ("group"));
		assertEquals ("X", out.get (2).getSeqName ());
		assertTrue (out.get (2).getAttributes ().isEmpty ());
	}

	@Test
	public void mainCountsRegionsAndReportsMissingArgument () throws Exception
	{
		File f= File.createTempFile ("spark", ".gff");
		new GFFWriter ().write (f.getPath (), Arrays.asList (new gComponent ("1", "s", "f", 1, 5, 0), new gComponent ("1", "s", "f", 9, 12, 1)));
		assertEquals ("2 regions found", run (f.getPath ()).trim ());
		assertTrue (run ().contains ("Need to provide a single GFF file for parsing"));
	}

	// main exits the JVM, so run it in its own
	private static String run (String... args) throws Exception
	{
		List <String> cmd= new ArrayList <String> (Arrays.asList (System.getProperty ("java.home")+"/bin/java",
				"-cp", System.getProperty ("java.class.path"), "annotations.GFFParser"));
		cmd.addAll (Arrays.asList (args));
		// Merging stderr into the output lets the missing-argument message be found on either
		// stream; reading all output before waitFor keeps the child from blocking on a full pipe.
		Process p= new ProcessBuilder (cmd).redirectErrorStream (true).start ();
		String out= new String (p.getInputStream ().readAllBytes ());
		// Exit status 0 is expected even when the argument is missing.
		assertEquals (0, p.waitFor ());
		return out;
	}
}
