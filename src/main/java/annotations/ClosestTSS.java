package annotations;

import dbData.DataQuery;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Find the nearest TSS for a list of regions.
 *
 */
public class ClosestTSS
{
	protected List <gComponent> fRegions;
	
	/**
	 * Parse the supplied file to obtain the regions.
	 * @param fn The GFF format file where names are sorted by increasing chromosome and start
	 * position.
	 */
	public ClosestTSS (File fn)
	{
		try
		{
			GFFParser parser= new GFFParser();
			fRegions= parser.readFile (fn);
			System.out.println (fRegions.size());
		} catch (IOException e)
		{
			System.err.println ("Problem parsing input GFF file: "+fn.getName()+"\n"+e.getMessage());
			System.exit (1);
		}
	}
	
	public void findClosest ()
	{
		DataQuery q= new DataQuery ();
		
		// call database for each region:
		List <gComponent> genes= new ArrayList <gComponent>();
		// The connection closes when this block ends. An SQLException stops the loop, and the
		// genes found up to then are still counted and written.
		try (Connection conn= q.openConnection ("hg18")) {
			for (gComponent r : fRegions) {
				// Half the region length, rounded down, so the query point is the region midpoint.
				// For example, start 100 and end 109 give len 5 and query position 105.
				int len= (r.getEnd()-r.getStart()+1)/2;
				gComponent gene= q.getClosestTSS (conn, r.getSeqName(), r.getStart()+len, 2000);
				if (gene != null) genes.add (gene);
			}
		} catch (SQLException e) {
			System.err.println (e.getMessage());
		}
		
		// The guard avoids dividing by zero on an empty input. Integer division truncates, so 2
		// hits out of 3 regions print 66.
		int percent= fRegions.isEmpty() ? 0 : genes.size()*100/fRegions.size();
		System.out.println (genes.size()+" with TSSs"+" ("+percent+")");
		
		// save:
		String output= System.getProperty ("spark.closestTSS.output", "/Users/someuser/Desktop/test.gff");
		GFFWriter writer= new GFFWriter ();
		writer.write (output, genes);
	}
	
	
	public static void main(String[] args)
	{
		// Any other number of arguments does nothing.
		if (args.length == 1) {
			String fn= args[0];
			ClosestTSS c= new ClosestTSS (new File (fn));
			c.findClosest ();
		}
	}
}
