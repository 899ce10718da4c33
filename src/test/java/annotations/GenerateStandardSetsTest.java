/*
 * Tests the standard-set generators against a genome database reset with hand-made rows. It covers
 * main writing TSS regions, the output folder set by a system property, each generator's file
 * under a fixed desktop folder, probe ids replaced by genomic positions, the transcript-overlap
 * filter, and open statements after queries. Expected lines are compared as text, so order and
 * formatting matter.
 */
package annotations;

import static dbData.GenomeDb.refGene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mysql.cj.jdbc.JdbcConnection;

import dbData.DataQuery;
import dbData.GenomeDb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

public class GenerateStandardSetsTest
{
	/**
	 * Default folder the generators write into; the helpers below read expected files relative to
	 * it.
	 */
	private static final String DESKTOP= "/Users/someuser/Desktop/";

	@Test
	public void mainWritesTSSWithoutNeighbours () throws Exception
	{
		GenomeDb.reset ("hg18",
				refGene ("NM_A", "+", 100000, 150000, "", "", "GeneA"),
				refGene ("NM_B", "+", 200000, 210000, "", "", "GeneB"),
				refGene ("NM_C", "-", 195000, 205500, "", "", "GeneC"),
				"INSERT INTO refLink (name,product,mrnaAcc) VALUES ('GeneA','gene A protein','NM_A')");
		Path out= fresh (DESKTOP+"hg18/tss_hg18_3000_n1000.gff");

		GenerateStandardSets.main (new String[0]);
		List <gComponent> tss= new GFFParser ().readFile (out.toFile ());
		assertEquals (1, tss.size ());
		// NM_A's TSS 100000 gives 100000-3000 = 97000 to 100000+3000-1 = 102999; NM_B's TSS 200000
		// and NM_C's minus-strand TSS 205500 are only 5500 apart, and neither is written.
		assertEquals (Arrays.asList ("1", 97000, 102999), Arrays.asList (tss.get (0).getSeqName (), tss.get (0).getStart (), tss.get (0).getEnd ()));
		assertEquals (Map.of ("ID", "NM_A", "Name", "GeneA", "Name_long", "gene A protein"), tss.get (0).getAttributes ());
	}

	@Test
	public void mainWritesUnderTheChosenFolder () throws Exception
	{
		GenomeDb.reset ("hg18", refGene ("NM_A", "+", 100000, 150000, "", "", "GeneA"));
		Path dir= Files.createTempDirectory ("sets");
		Files.createDirectories (dir.resolve ("hg18"));
		// Database and folder settings go to a child JVM as system properties, so this JVM, where
		// other tests use the default folder, is left unchanged.
		Process p= new ProcessBuilder (System.getProperty ("java.home")+"/bin/java", "-Dspark.db.host=127.0.0.1", "-Dspark.db.user=spark",
				"-Dspark.db.password=spark", "-Dspark.standardSets.dir="+dir, "-cp", System.getProperty ("java.class.path"),
				"annotations.GenerateStandardSets").inheritIO ().start ();
		assertEquals (0, p.waitFor ());
		assertEquals (1, new GFFParser ().readFile (dir.resolve ("hg18/tss_hg18_3000_n1000.gff").toFile ()).size ());
	}

	@Test
	public void generatorsWriteFilesFromRows () throws Exception
	{
		GenomeDb.reset ("hg18",
				refGene ("NM_A", "+", 100000, 150000, "100000,120000,140000,", "100500,120200,150000,", "GeneA"),
				refGene ("NM_M21", "+", 300000, 300100, "300000,", "300100,", "Mir21"),
				refGene ("NM_M22", "+", 98500, 98600, "98500,", "98600,", "Mir22"),
				"INSERT INTO refLink (name,product,mrnaAcc) VALUES ('GeneA','gene A protein','NM_A')",
				"INSERT INTO cpgIslandExt (chrom,chromStart,chromEnd,name,length) VALUES ('chr1',99100,99800,'CpG: 70',700),"
						+"('chr1',120000,120500,'CpG: 50',500),('chr1',149750,150100,'CpG: 35',350)",
				"INSERT INTO chromInfo (chrom,size) VALUES ('chr19',10000),('chr1',600000)",
				"INSERT INTO wgRna (chrom,chromStart,chromEnd,name,strand,type) VALUES ('chr1',99200,99300,'mir-1','+','miRNA'),"
						+"('chr1',130000,130100,'mir-3','+','miRNA'),('chr1',700000,700100,'mir-2','-','miRNA'),('chr1',8000,8100,'snoX','+','CDBox')",
				"INSERT INTO chr1_rmskRM327 (genoName,genoStart,genoEnd,strand,repName,repFamily) VALUES "
						+"('chr1',1000,7000,'+','L1Md_A','L1'),('chr1',9000,15000,'-','IAPEz','ERVK')");
		// The folder is created before listing, since listFiles returns null for a missing
		// directory, and is emptied so every file read below comes from this run.
		new File (DESKTOP+"hg18").mkdirs ();
		for (File f : new File (DESKTOP+"hg18").listFiles ()) f.delete ();
		GenerateStandardSets g= new GenerateStandardSets ();
		g.getCGI_perTing ("hg18");
		g.getGenomeIntervals ("hg18", 3000);
		g.getMiRNAcategories ("hg18", "refGene", 2000);
		g.getTranscriptUnits ("hg18", "refGene");
		g.getRefseqTranscripts ("hg18");
		g.getTSSPositionsAsBedGraph ("hg18");
		g.getMiRNAs ("hg18");
		g.getMiRNAs_nonGenic ("hg18");
		g.getMiRNAs_CGI ("hg18");
		g.getSpliceSites ("hg18", 100);
		g.getRepeats ("hg18");

		// Each CGI region is 6000 wide around the island middle: (99100+99800)/2 = 99450, minus
		// and plus 3000, gives 96450-102450. The islands near NM_A's start, inside it and at its
		// end 150000 land in the promoter, intragenic and terminal files.
		assertEquals (gff ("CGI\t96450\t102450\t.\t+\t.\tCpG: 70"), lines ("LabDefnCGI_noFlank_hg18_promoter.gff"));
		assertEquals (gff ("CGI\t117250\t123250\t.\t+\t.\tCpG: 50"), lines ("LabDefnCGI_noFlank_hg18_intragenic.gff"));
		assertEquals (gff ("CGI\t146925\t152925\t.\t+\t.\tCpG: 35"), lines ("LabDefnCGI_noFlank_hg18_terminal.gff"));
		// chr19, 10000 long, gives three full 3000 intervals; its last 1000 and chr1 get none.
		assertEquals (Arrays.asList ("chr19\tucsc\tinterval\t0\t3000\t.\t+\t.\t.", "chr19\tucsc\tinterval\t3000\t6000\t.\t+\t.\t.",
				"chr19\tucsc\tinterval\t6000\t9000\t.\t+\t.\t."), lines ("hg18/interval_3000.gff"));
		// Mir21 300000-300100 is widened by 3000 on each side to 297000-303100; Mir22 ends 1400
		// before NM_A's start and goes to the upstream file as 95500-101600.
		assertEquals (gff ("Refseq\t297000\t303100\t.\t+\t.\tid NM_M21;name Mir21"), lines ("hg18/intergenic_mirRNAhg18.gff"));
		assertEquals (gff ("Refseq\t95500\t101600\t.\t+\t.\tid NM_M22;name Mir22"), lines ("hg18/upstream_mirRNAhg18.gff"));
		List <gComponent> units= new GFFParser ().readFile (new File (DESKTOP+"hg18/tUnits_hg18.gff"));
		assertEquals (Map.of ("ID", "NM_A", "Name", "GeneA", "Name_long", "gene A protein"), units.get (0).getAttributes ());
		// Lines are ordered by start, not by insertion order, so NM_M22 at 98500 comes first.
		assertEquals (gff ("Refseq\t98500\t98600\t.\t+\t.\tid NM_M22", "Refseq\t100000\t150000\t.\t+\t.\tid NM_A",
				"Refseq\t300000\t300100\t.\t+\t.\tid NM_M21"), lines ("hg18/refseq_hg18.gff"));
		List <String> bedGraph= lines ("hg18/tss_hg18.bedGraph");
		assertEquals ("track type=bedGraph name=\"tss\"", bedGraph.get (0));
		assertEquals (4, bedGraph.size ());
		assertTrue (bedGraph.get (1).startsWith ("chr1\t98500\t"));
		// The snoX row of type CDBox is left out; mir-2 is kept even though it lies beyond chr1's
		// size of 600000.
		assertEquals (gff ("miRNA\t99200\t99300\t.\t+\t.\tid mir-1", "miRNA\t130000\t130100\t.\t+\t.\tid mir-3",
				"miRNA\t700000\t700100\t.\t-\t.\tid mir-2"), lines ("hg18/miRNA_hg18.gff"));
		// mir-3 at 130000 lies inside NM_A, 100000-150000, so it is dropped.
		assertEquals (gff ("miRNA\t99200\t99300\t.\t+\t.\tid mir-1", "miRNA\t700000\t700100\t.\t-\t.\tid mir-2"),
				lines ("hg18/miRNA_noRefseqOverlaphg18.gff"));
		// Only mir-1, 99200-99300, lies within the island 99100-99800.
		assertEquals (gff ("miRNA\t99200\t99300\t.\t+\t.\tid mir-1"), lines ("hg18/miRNA_overlapCGIhg18.gff"));
		// Of NM_A's three exons only the inner one, 120000-120200, is written; the single-exon
		// microRNA genes add none.
		assertEquals (gff ("exon\t120000\t120200\t.\t+\t.\t."), lines ("hg18/hg18_exons.gff"));
		// With width 100 the 3' site is the inner exon's start 120000 minus and plus 100, and the
		// 5' site is its end 120200 likewise.
		assertEquals (gff ("3ss\t119900\t120100\t.\t+\t.\t."), lines ("hg18/hg18_threePrime.gff"));
		assertEquals (gff ("5ss\t120100\t120300\t.\t+\t.\t."), lines ("hg18/hg18_fivePrime.gff"));
		// Repeats are split into one file per chromosome and family, with the family in the
		// feature type and the repeat name as id.
		assertEquals (gff ("chr1_L1\t1000\t7000\t.\t+\t.\tid L1Md_A"), lines ("hg18/hg18_chr1_L1.gff"));
		assertEquals (gff ("chr1_ERVK\t9000\t15000\t.\t-\t.\tid IAPEz"), lines ("hg18/hg18_chr1_ERVK.gff"));
	}

	@Test
	public void affyProbesReplaceIds () throws Exception
	{
		GenomeDb.reset ("mm9", "INSERT INTO affyMOE430 (strand,qName,tName,tStart,tEnd) VALUES "
				+"('-','A:1415670_at','chr4',129257320,129258890),('+','B:1415671_at','chr11',3000,4000)");
		String dir= "/Users/someuser/Documents/Institute/localData/PatternBrowser/labdata/";
		// Each probe id matches the part of qName after the colon; the chr2 probe has no row and
		// is dropped, and strand and positions come from the table.
		Files.write (fresh (dir+"Meis1regulated.gff"), Arrays.asList ("chr4\tlab\tprobe\t1\t2\t.\t+\t.\t1415670_at",
				"chr11\tlab\tprobe\t1\t2\t.\t+\t.\t1415671_at", "chr2\tlab\tprobe\t1\t2\t.\t+\t.\t1400000_at"));
		Path out= fresh (dir+"Meis1regulated_revised.gff");

		new GenerateStandardSets ().setForTobias ();
		// The expected lines list chr11 before chr4, the reverse of the input order.
		assertEquals (Arrays.asList ("chr11\taffy\tMOE430\t3000\t4000\t.\t+\t.\tid 1415671_at",
				"chr4\taffy\tMOE430\t129257320\t129258890\t.\t-\t.\tid 1415670_at"), Files.readAllLines (out));
	}

	@Test
	public void regionsOverlappingNoTranscriptKeepOnlyTheFreeOnes () throws Exception
	{
		GenomeDb.reset ("hg18", refGene ("NM_A", "+", 100000, 150000, "", "", "GeneA"));
		DataQuery q= new DataQuery ();
		gComponent free= new gComponent ("1", "t", "peak", 90000, 95000, 0);
		Vector <gComponent> regions= new Vector <gComponent> (Arrays.asList (free, new gComponent ("1", "t", "peak", 120000, 121000, 0)));
		// Only the region 90000-95000 misses NM_A's 100000-150000; 120000-121000 lies inside it.
		assertEquals (Arrays.asList (free), q.noTranscriptOverlap (q.openConnection ("hg18"), regions));
	}

	@Test
	public void queriesLeaveNoStatementOpen () throws Exception
	{
		GenomeDb.reset ("hg18",
				refGene ("NM_A", "+", 100000, 150000, "", "", "GeneA"),
				"INSERT INTO refLink (name,product,mrnaAcc) VALUES ('GeneA','gene A protein','NM_A')",
				"INSERT INTO cpgIslandExt (chrom,chromStart,chromEnd,name,length) VALUES ('chr1',99100,99800,'CpG: 70',700)",
				"INSERT INTO knownGene (name,chrom,strand,txStart,txEnd) VALUES ('uc1','chr1','+',100000,150000)",
				"INSERT INTO knownToRefSeq (name,value) VALUES ('uc1','NM_A')");
		DataQuery q= new DataQuery ();
		// Unwrapped to the driver's connection to read its count of open statements.
		JdbcConnection conn= q.openConnection ("hg18").unwrap (JdbcConnection.class);
		assertEquals (1, q.getTSS (conn, 3000).size ());
		assertEquals (1, q.getCGIslicesPerTingDefn (conn, 3000).get ("promoter").size ());
		// The knownGene row is linked to NM_A through knownToRefSeq.
		assertEquals ("NM_A", q.getTranscriptUnits (conn, "knownGene").get (0).getAttributes ().get ("Refseq_id"));
		// Zero after all three queries shows each of them closed its statements.
		assertEquals (0, conn.getActiveStatementCount ());
	}

	private static Path fresh (String fn) throws Exception
	{
		// Creating the parent lets the writer open the path; deleting the old file keeps a stale
		// result from passing the assertions.
		Path p= Paths.get (fn);
		Files.createDirectories (p.getParent ());
		Files.deleteIfExists (p);
		return p;
	}

	private static List <String> lines (String fn) throws Exception
	{
		return Files.readAllLines (Paths.get (DESKTOP+fn));
	}

	private static List <String> gff (String... rest)
	{
		String[] l= new String[rest.length];
		// Every expected line from these generators is on chr1 with source ucsc, so callers pass
		// only the rest.
		for (int i= 0; i < rest.length; i++) l[i]= "chr1\tucsc\t"+rest[i];
		return Arrays.asList (l);
	}
}
