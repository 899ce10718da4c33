package bedGraph;

import annotations.gComponent;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Write features as a bedGraph track; coordinates are written as they are held.
 *
 */
public class BedGraphWriter
{
	/**
	 * Write each feature with the same value, under a track line of the given name.
	 */
	public void writeConstantValue (String fileName, String trackName, Vector <gComponent> features, int value)
	{
		try {
			// If the FileWriter cannot be opened, nothing has been written and the handler reports
			// it.
			PrintWriter out= new PrintWriter (new FileWriter (fileName));
			out.print ("track type=bedGraph name=\""+trackName+"\"\n");
			for (gComponent c : features) {
				// Adds the "chr" prefix the same way GFFWriter does.
				String chr= c.getSeqName ().startsWith ("chr") ? c.getSeqName () : "chr"+c.getSeqName ();
				out.print (chr+"\t"+c.getStart ()+"\t"+c.getEnd ()+"\t"+value+"\n");
			}
			out.close ();
			// PrintWriter hides its IOExceptions, so checkError after close is the only sign that
			// a write failed.
			if (out.checkError ()) throw new IOException ("write failed");
		} catch (IOException ex) {
			System.err.println ("BedGraphWriter Error: could not write "+fileName+"\n"+ex.getMessage());
			throw new UncheckedIOException (ex);
		}
	}
}
