package annotations;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * Write features as GFF lines that {@link GFFParser} reads back.
 *
 */
public class GFFWriter
{
	/**
	 * ISO-8859-15 writes one byte per character; characters it cannot encode are written as the
	 * charset's replacement byte.
	 */
	private static Charset charset= Charset.forName ("ISO-8859-15");
	
	
	/**
	 * Write the features to the named file, one GFF line each.
	 */
	public void write (String fileName, List <gComponent> features)
	{
		// The stream closes even when a write fails; the failure is printed and rethrown
		// unchecked, so callers get no partial success.
		try (FileOutputStream fos= new FileOutputStream (fileName)) {
			FileChannel oFc= fos.getChannel ();
			for (gComponent c : features) writeLine (c, oFc);
			oFc.close ();
		} catch (IOException ex) {
			System.err.println ("GFFWriter Error: could not write "+fileName+"\n"+ex.getMessage());
			throw new UncheckedIOException (ex);
		}
	}
	
	
	/**
	 * One tab-separated GFF line per feature. A missing "chr" prefix is added, so "1" is written
	 * as "chr1".
	 */
	public void writeLine (gComponent c, FileChannel oFc) throws IOException
	{
		// the parser drops "chr", some callers keep it
		String chr= c.getSeqName ().startsWith ("chr") ? c.getSeqName () : "chr"+c.getSeqName ();
		// Null score or frame is written as "."; strand 1 becomes "-" and every other value "+".
		String line= chr+"\t"+c.getSource ()+"\t"+c.getFeature ()+"\t"+c.getStart ()+"\t"+c.getEnd ()+"\t"
				+(c.getScore () == null ? "." : c.getScore ().toString ())+"\t"
				+(c.getStrand () == 1 ? "-" : "+")+"\t"
				+(c.getFrame () == null ? "." : c.getFrame ().toString ())+"\t"
				+attributeText (c.getAttributes ())+"\n";
		oFc.write (ByteBuffer.wrap (line.getBytes (charset)));
	}
	
	
	// a lone "group" entry is raw text; otherwise key="value" pairs
	private String attributeText (Map <String, String> attributes)
	{
		// An empty map is written as ".", which reads back as no attributes.
		if (attributes.isEmpty ()) return ".";
		// The group text is written as it stands, so "id NM_2;name Mir21" round-trips unchanged.
		if (attributes.size () == 1 && attributes.containsKey ("group")) return attributes.get ("group");
		StringBuilder sb= new StringBuilder ();
		for (Map.Entry <String, String> e : attributes.entrySet ()) {
			if (sb.length () > 0) sb.append ("; ");
			sb.append (e.getKey ()+"=\""+e.getValue ()+"\"");
		}
		return sb.toString ();
	}
}
