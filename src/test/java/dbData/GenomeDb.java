package dbData;

import java.sql.Connection;
import java.sql.Statement;

/** Test access to the genome-db stand-in that stubs/genome-db/start.sh starts. */
public class GenomeDb
{
	private static final String[] TABLES= {"refGene", "refLink", "knownGene", "knownToRefSeq", "chromInfo",
			"cpgIslandExt", "wgRna", "chr1_rmskRM327", "affyMOE430"};

	/** Point DataQuery at the stand-in, empty the tables of db, then run the inserts. */
	public static void reset (String db, String... inserts) throws Exception
	{
		System.setProperty ("spark.db.host", "127.0.0.1");
		System.setProperty ("spark.db.user", "spark");
		System.setProperty ("spark.db.password", "spark");
		try (Connection conn= new DataQuery ().openConnection (db); Statement st= conn.createStatement ()) {
			// Every listed table is emptied, not only those the inserts touch, so no test sees
			// rows left by an earlier one.
			for (String t : TABLES) st.execute ("TRUNCATE TABLE "+t);
			for (String s : inserts) st.execute (s);
		}
	}

	/** A refGene row whose CDS spans the transcript. */
	public static String refGene (String name, String strand, int txStart, int txEnd, String exonStarts, String exonEnds, String name2)
	{
		// cdsStart and cdsEnd repeat txStart and txEnd; bin is always 0 and chrom always chr1.
		return "INSERT INTO refGene (bin,name,chrom,strand,txStart,txEnd,cdsStart,cdsEnd,exonStarts,exonEnds,name2) VALUES (0,'"
				+name+"','chr1','"+strand+"',"+txStart+","+txEnd+","+txStart+","+txEnd+",'"+exonStarts+"','"+exonEnds+"','"+name2+"')";
	}
}
