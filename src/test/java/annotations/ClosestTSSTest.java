/*
 * Tests ClosestTSS, which writes, for each GFF region, the refGene transcript whose TSS lies
 * nearest, against a genome database reset before each test. It also checks where the lines go, by
 * default or through a system property, and that a failing query surfaces as an exception.
 */
package annotations;

import static dbData.GenomeDb.refGene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dbData.DataQuery;
import dbData.GenomeDb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

public class ClosestTSSTest
{
	@Test
	public void writesNearestTSSOfEachRegion () throws Exception
	{
		// NM_A starts at 100000 and NM_B at 101500, so the first region, 100500-100700, is 500
		// from NM_A and 800 from NM_B. NM_C is on the minus strand, so its TSS is its end 203000,
		// 800 past the second region.
		GenomeDb.reset ("hg18",
				refGene ("NM_A", "+", 100000, 150000, "", "", "GeneA"),
				refGene ("NM_B", "+", 101500, 103000, "", "", "GeneB"),
				refGene ("NM_C", "-", 200000, 203000, "", "", "GeneC"));
		File in= File.createTempFile ("regions", ".gff");
		Files.write (in.toPath (), Arrays.asList ("chr1\tt\tpeak\t100500\t100700\t.\t+\t.\t.",
				"chr1\tt\tpeak\t202000\t202200\t.\t+\t.\t.", "chr2\tt\tpeak\t100500\t100700\t.\t+\t.\t."));
		Path out= Paths.get ("/Users/someuser/Desktop/test.gff");
		Files.createDirectories (out.getParent ());
		// Deleting the default output first makes the lines read below come from this run only;
		// the chr2 region has no gene and adds no line.
		Files.deleteIfExists (out);

		new ClosestTSS (in).findClosest ();
		assertEquals (Arrays.asList ("chr1\tucsc\tRefseq\t100000\t150000\t.\t+\t.\tid NM_A",
				"chr1\tucsc\tRefseq\t200000\t203000\t.\t-\t.\tid NM_C"), Files.readAllLines (out));
	}

	@Test
	public void writesToTheChosenOutput () throws Exception
	{
		GenomeDb.reset ("hg18", refGene ("NM_A", "+", 100000, 150000, "", "", "GeneA"));
		File in= File.createTempFile ("regions", ".gff");
		Files.write (in.toPath (), Arrays.asList ("chr1\tt\tpeak\t100500\t100700\t.\t+\t.\t."));
		Path out= Files.createTempDirectory ("closest").resolve ("tss.gff");
		System.setProperty ("spark.closestTSS.output", out.toString ());
		try {
			new ClosestTSS (in).findClosest ();
		} finally {
			// Cleared in finally so that even a failing run leaves later tests writing to the
			// default output.
			System.clearProperty ("spark.closestTSS.output");
		}
		assertEquals (Arrays.asList ("chr1\tucsc\tRefseq\t100000\t150000\t.\t+\t.\tid NM_A"), Files.readAllLines (out));
	}

	@Test
	public void failedQueryReachesTheCaller () throws Exception
	{
		GenomeDb.reset ("hg18");
		DataQuery q= new DataQuery ();
		Connection conn= q.openConnection ("hg18");
		// A closed connection makes the query fail; the test expects the SQLException as the cause
		// of an unchecked exception, not swallowed.
		conn.close ();
		RuntimeException e= assertThrows (RuntimeException.class, () -> q.getClosestTSS (conn, "1", 100600, 2000));
		assertTrue (String.valueOf (e), e.getCause () instanceof SQLException);
	}
}
