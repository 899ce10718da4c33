package annotations;

import bedGraph.BedGraphWriter;

import dbData.DataQuery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Collection of functions to retrieve and process genomic annotations. Generally, the
 * coordinates represent bedTool-like intervals, so the chromStart will be 0-based and the
 * chromEnd will be 1-based.
 *
 */
public class GenerateStandardSets
{
	/**
	 * A '/' is always appended, so every output name below is joined straight onto this directory.
	 */
	private static String PATH= System.getProperty ("spark.standardSets.dir", "/Users/someuser/Desktop")+"/";
	
	
	/**
	 * Helper function to obtain CGIs as defined by an external lab definition; does not include
	 * copies that are in other genes. Left out some 'weird' regions, like overlapping genes of
	 * different strand.
	 * @param org
	 */
	public void getCGI_perTing (String org)
	{
		DataQuery q= new DataQuery ();
		Integer regionSize= Integer.valueOf (3000);
		// Each of the keys "promoter", "intragenic" and "terminal" goes to its own file. A key
		// absent from the map produces no file.
		HashMap <String, Vector <gComponent>> map= q.getCGIslicesPerTingDefn (q.openConnection (org), regionSize);
		
		// saving:
		String fileRoot= PATH+"LabDefnCGI_noFlank_"+org;
		GFFWriter writer= new GFFWriter ();
		String fName= null;
		Vector <gComponent> regions= null;
		
        if (map.get ("promoter") != null) {
        	fName= fileRoot+"_promoter.gff";
        	regions= map.get ("promoter");
        	writer.write (fName, regions);
        }
        if (map.get ("intragenic") != null) {
        	fName= fileRoot+"_intragenic.gff";
        	regions= map.get ("intragenic");
        	writer.write (fName, regions);
        }
        if (map.get ("terminal") != null) {
        	fName= fileRoot+"_terminal.gff";
        	regions= map.get ("terminal");
        	writer.write (fName, regions);
        }
	}
	
	
	// get equally sized intervals across the genome (currently chr19 only)
	public void getGenomeIntervals (String org, int interval)
	{
		DataQuery q= new DataQuery ();
		Vector <String> chrSizes= q.getChromSizes (q.openConnection (org));

		String fn= PATH+org+"/"+"interval_"+interval+".gff";
		try (FileOutputStream fos= new FileOutputStream (new File (fn))) {
			FileChannel oFc= fos.getChannel ();
			
			GFFWriter writer= new GFFWriter ();
			for (String chrSize : chrSizes) {
				// Each entry must look like name_size: parts[1] is parsed as an int, and an entry
				// without '_' fails here.
				String[] parts= chrSize.split ("_");
				String chr= parts[0].replace ("chr", "");
				// Only chromosome 19 is written. The "chr" prefix is removed before the
				// comparison.
				if (!chr.equals ("19")) continue;
				int size= Integer.parseInt (parts[1]);
				// only produce full intervals that end before the chromosome end:
				for (int i=0; i+interval < size; i+=interval) {
					gComponent c= new gComponent (chr, "ucsc", "interval", Integer.valueOf (i), Integer.valueOf (i+interval), Integer.valueOf (0));
					writer.writeLine (c, oFc);
				}
			}
			oFc.close ();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Both failures are rethrown unchecked so callers need no throws clause. The stack
			// trace is still printed first.
			throw new UncheckedIOException (e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException (e);
		}
	}
	
	
	public void getMiRNAcategories (String org, String tTable, int neighborWindow)
	{
		DataQuery q= new DataQuery ();
		GFFWriter writer= new GFFWriter ();
		// Every query below opens its own connection. A null result for a category simply skips
		// that category's file.
		Vector <gComponent> tUnits= q.getTranscriptUnits (q.openConnection (org), tTable);
		
		// intragenic:
		Vector <gComponent> intragenic= q.getMiRNAGenes (q.openConnection (org), tUnits, "intragenic", neighborWindow);
		// The org is appended with no separator, so hg18 gives "intragenic_mirRNAhg18.gff".
		String fileRoot= PATH+org+"/"+"intragenic_mirRNA"+org;
		if (intragenic != null) {
			String fName= fileRoot+".gff";
			writer.write (fName, intragenic);
		}
		// flankSize is applied only from here on, so the intragenic file holds unwidened
		// coordinates.
		int flankSize= 3000;
		
		// intergenic upstream of gene:
		Vector <gComponent> upstream= q.getMiRNAGenes (q.openConnection (org), tUnits, "upstream", neighborWindow);
		if (upstream != null) {
			// Each miRNA is widened by flankSize on both sides, keeping its seqname, source,
			// feature, strand and attributes. For example, 5000–5100 becomes 2000–8100.
			Vector <gComponent> upstream_regions= new Vector <gComponent> (upstream.size());
			for (gComponent c : upstream) {
				upstream_regions.add (new gComponent (c.getSeqName(), 
						c.getSource(), c.getFeature(), 
						Integer.valueOf (c.getStart () - flankSize), 
						Integer.valueOf (c.getEnd () + flankSize), 
						c.getStrand(), c.getAttributes()));
			}
			fileRoot= PATH+org+"/"+"upstream_mirRNA"+org;
			String fName= fileRoot+".gff";
			writer.write (fName, upstream_regions);
		}
		
		// intergenic downstream of gene:
		Vector <gComponent> downstream= q.getMiRNAGenes (q.openConnection (org), tUnits, "downstream", neighborWindow);
		if (downstream != null) {
			Vector <gComponent> downstream_regions= new Vector <gComponent> (downstream.size());
			for (gComponent c : downstream) {
				downstream_regions.add (new gComponent (c.getSeqName(), 
						c.getSource(), c.getFeature(), 
						Integer.valueOf (c.getStart () - flankSize), 
						Integer.valueOf (c.getEnd () + flankSize), 
						c.getStrand(), c.getAttributes()));
			}
			fileRoot= PATH+org+"/"+"downstream_mirRNA"+org;
			String fName= fileRoot+".gff";
			writer.write (fName, downstream_regions);
		}
		// intergenic in-between genes:
		Vector <gComponent> inbetween= q.getMiRNAGenes (q.openConnection (org), tUnits, "inbetween", neighborWindow);
		if (inbetween != null) {
			Vector <gComponent> inbetween_regions= new Vector <gComponent> (inbetween.size());
			for (gComponent c : inbetween) {
				inbetween_regions.add (new gComponent (c.getSeqName(), 
						c.getSource(), 
						c.getFeature(), 
						Integer.valueOf (c.getStart () - flankSize), 
						Integer.valueOf (c.getEnd () + flankSize), 
						c.getStrand(), c.getAttributes()));
			}
			fileRoot= PATH+org+"/"+"inbetween_mirRNA"+org;
			String fName= fileRoot+".gff";
			writer.write (fName, inbetween_regions);
		}
		// intergenic not in flanks or neighborWindow:
		Vector <gComponent> intergenic= q.getMiRNAGenes (q.openConnection (org), tUnits, "intergenic", neighborWindow);
		if (intergenic != null) {
			Vector <gComponent> intergenic_regions= new Vector <gComponent> (intergenic.size());
			for (gComponent c : intergenic) {
				intergenic_regions.add (new gComponent (c.getSeqName(), 
						c.getSource(), 
						c.getFeature(), 
						Integer.valueOf (c.getStart () - flankSize), 
						Integer.valueOf (c.getEnd () + flankSize), 
						c.getStrand(), c.getAttributes()));
			}
			fileRoot= PATH+org+"/"+"intergenic_mirRNA"+org;
			String fName= fileRoot+".gff";
			writer.write (fName, intergenic_regions);
		}
		// intragenic on the opposite strand:
		Vector <gComponent> intragenic_opStrand= q.getMiRNAGenes (q.openConnection (org), tUnits, "intragenic_opStrand", neighborWindow);
		if (intragenic_opStrand != null) {
			Vector <gComponent> intragenic_opStrand_regions= new Vector <gComponent> (intragenic_opStrand.size());
			for (gComponent c : intragenic_opStrand) {
				intragenic_opStrand_regions.add (new gComponent (c.getSeqName(), 
						c.getSource(), 
						c.getFeature(), 
						Integer.valueOf (c.getStart () - flankSize), 
						Integer.valueOf (c.getEnd () + flankSize), 
						c.getStrand(), c.getAttributes()));
			}
			fileRoot= PATH+org+"/"+"intragenic_opStrand_mirRNA"+org;
			String fName= fileRoot+".gff";
			writer.write (fName, intragenic_opStrand_regions);
		}
	}
	
	
	/**
	 * Collapse annotations to single transcription unit. Don't split by splicing
	 * - this might require looking at chain positions also. Need to resolve weird
	 * cases where longer refseq transcript of opposite strand contains transcript
	 * unit in the wrong place.
	 * @param org
	 * @param table - name of refseq table
	 */
	public void getTranscriptUnits (String org, String table)
	{
		DataQuery q= new DataQuery ();
		Vector <gComponent> tUnits= q.getTranscriptUnits (q.openConnection (org), table);
			// saving:
        String fileRoot= PATH+org+"/"+"tUnits_"+org;
        GFFWriter writer= new GFFWriter ();
        if (tUnits != null) {
        	String fName= fileRoot+".gff";
        	writer.write (fName, tUnits);
        }
	}
	
	
	public void getRefseqTranscripts (String org)
	{
		DataQuery q= new DataQuery ();
		Vector <gComponent> refseqs= q.getRefseqTranscripts (q.openConnection (org));
			// saving:
        String fileRoot= PATH+org+"/"+"refseq_"+org;
        GFFWriter writer= new GFFWriter ();
        if (refseqs != null) {
        	String fName= fileRoot+".gff";
        	writer.write (fName, refseqs);
        }
	}
	
	public void getTSSNoNeighbors (String org, int regionSize, int neighborWindow)
	{
		DataQuery q= new DataQuery ();
		Vector <gComponent> refseqs= q.getTSSNoNeighbors (q.openConnection (org), regionSize, neighborWindow);
			// saving:
        String fileRoot= PATH+org+"/"+"tss_"+org+"_"+regionSize+"_n"+neighborWindow;
        GFFWriter writer= new GFFWriter ();
        if (refseqs != null) {
        	String fName= fileRoot+".gff";
        	writer.write (fName, refseqs);
        }
	}
	
	
	/**
	 * A collection of refseq tss; possible there are non-unique so need to double check.
	 * From UCSC, position is zero-based so will make zero-bases in bedGraph format.
	 * @param org
	 */
	public void getTSSPositionsAsBedGraph (String org)
	{
		DataQuery q= new DataQuery ();
		Vector <gComponent> tss= q.getTSS (q.openConnection (org), 0);
		// saving:
        String fileRoot= PATH+org+"/"+"tss_"+org;
        BedGraphWriter writer= new BedGraphWriter ();
        if (tss != null) {
        	String fName= fileRoot+".bedGraph";
        	writer.writeConstantValue (fName, "tss", tss, 1);
        }
	}
	

	/**
	 * A collection of miRNAs, saved as GFF.
	 * @param org
	 */
	public void getMiRNAs (String org)
	{
		DataQuery q= new DataQuery ();
		Vector <gComponent> miRNAs= q.getMiRNA (q.openConnection (org));
		
		// saving:
        String fileRoot= PATH+org+"/"+"miRNA_"+org;
        GFFWriter writer= new GFFWriter ();
        if (miRNAs != null) {
        	String fName= fileRoot+".gff";
        	writer.write (fName, miRNAs);
        }
	}
	
	
	/**
	 * A collection of miRNAs not overlapping refseq genes, saved as GFF.
	 * @param org
	 */
	public void getMiRNAs_nonGenic (String org)
	{
		DataQuery q= new DataQuery ();
		Vector <gComponent> miRNAs= q.getMiRNA_nonGenic (q.openConnection (org));
		
		// saving:
        String fileRoot= PATH+org+"/"+"miRNA_noRefseqOverlap"+org;
        GFFWriter writer= new GFFWriter ();
        if (miRNAs != null) {
        	String fName= fileRoot+".gff";
        	writer.write (fName, miRNAs);
        }
	}
	
	
	/**
	 * A collection of miRNAs overlapping CGIs, saved as GFF.
	 * @param org
	 */
	public void getMiRNAs_CGI (String org)
	{
		DataQuery q= new DataQuery ();
		Vector <gComponent> miRNAs= q.getMiRNA_CGI (q.openConnection (org));
		
		// saving:
        String fileRoot= PATH+org+"/"+"miRNA_overlapCGI"+org;
        GFFWriter writer= new GFFWriter ();
        if (miRNAs != null) {
        	String fName= fileRoot+".gff";
        	writer.write (fName, miRNAs);
        }
	}
	
	
	/**
	 * Splice sites are simply the ends of exons - so 0 is actually 3' splice site and
	 * 1 is actually 5' splice site - this is just a slight technicality - in practice it is
	 * too hard to tell whether the libraries are truly constructed in a stranded way, and
	 * whether the alignments are stranded.
	 * @param org
	 */
	public void getSpliceSites (String org, int regionSize)
	{
		DataQuery q= new DataQuery ();
		Vector <gComponent> exons= q.getExons (q.openConnection (org), regionSize);
		
		// need to separate by strand for conversion, then does not matter from here
        GFFWriter writer= new GFFWriter ();
        if (exons != null) {

        	// 1st exons clusters
        	String fileRoot= PATH+org+"/"+org+"_exons";
        	String fName= fileRoot+".gff";
        	// The exon file is written before strands are checked. An unexpected strand aborts
        	// after this file exists but before the splice-site files are written.
        	writer.write (fName, exons);

        	// now extract a slice of regionSize on each side of both ends of the exons
    		Vector <gComponent> fivePrime= new Vector <gComponent> (exons.size());
    		Vector <gComponent> threePrime= new Vector <gComponent> (exons.size());
    		for (gComponent e : exons) {
    			// Each exon end gets a window of regionSize on both sides. For example, a strand-0
    			// exon 1000–1200 with regionSize 50 gives a 3ss at 950–1050 and a 5ss at
    			// 1150–1250. On strand 1 the labels are swapped.
    			int start= 0;
    			int end= 0;
    			int strand= e.getStrand();
    			if (strand == 0) {
    				// exon on positive strand - so start is 3p, end is 5p
    				start= e.getStart() - regionSize;
    				end= e.getStart() + regionSize;
    				threePrime.add (new gComponent (e.getSeqName(), "ucsc", "3ss",
    						Integer.valueOf (start), Integer.valueOf (end), Integer.valueOf (strand)));
    				
    				start= e.getEnd() - regionSize;
    				end= e.getEnd() + regionSize;
    				fivePrime.add (new gComponent (e.getSeqName(), "ucsc", "5ss",
    						Integer.valueOf (start), Integer.valueOf (end), Integer.valueOf (strand)));
    				
    			} else if (strand == 1) {
    				// exon on negative strand - so start is 5p, end is 3p
    				start= e.getStart() - regionSize;
    				end= e.getStart() + regionSize;
    				fivePrime.add (new gComponent (e.getSeqName(), "ucsc", "5ss",
    						Integer.valueOf (start), Integer.valueOf (end), Integer.valueOf (strand)));
    				
    				start= e.getEnd() - regionSize;
    				end= e.getEnd() + regionSize;
    				threePrime.add (new gComponent (e.getSeqName(), "ucsc", "3ss",
    						Integer.valueOf (start), Integer.valueOf (end), Integer.valueOf (strand)));
    				
    			} else {
    				System.err.println ("Expect a strand of either 0 or 1: "+strand);
    				// Any strand other than 0 or 1 ends the whole JVM with status 1.
    				System.exit (1);
    			}
    		}
    		// saving the respective strand positions separately
        	fileRoot= PATH+org+"/"+org+"_threePrime";
    		fName= fileRoot+".gff";
            writer.write (fName, threePrime);
            
        	fileRoot= PATH+org+"/"+org+"_fivePrime";
    		fName= fileRoot+".gff";
            writer.write (fName, fivePrime);
        }
	}
	
	
	/**
	 * Get a few test repeats families, from chr1 in ucsc only.
	 * @param org
	 */
	public void getRepeats (String org)
	{
		DataQuery q= new DataQuery ();
		// saving:
		GFFWriter writer= new GFFWriter ();
        
        Vector <gComponent> chr1_L1= q.get_chr1_L1_repeats (q.openConnection (org));
        if (chr1_L1 != null) {
        	String fileRoot= PATH+org+"/"+org+"_chr1_L1";
        	String fName= fileRoot+".gff";
        	writer.write (fName, chr1_L1);
        }
        
        Vector <gComponent> chr1_ERVK= q.get_chr1_ERVK_repeats (q.openConnection (org));
        if (chr1_ERVK != null) {
        	String fileRoot= PATH+org+"/"+org+"_chr1_ERVK";
        	String fName= fileRoot+".gff";
        	writer.write (fName, chr1_ERVK);
        }
	}
	
	
	/**
	 * Replace a list of affy probe ids with the probe coordinates.
	 */
	public void setForTobias ()
	{
		GFFParser p= new GFFParser ();
		DataQuery q= new DataQuery ();
		
		// input gff has affy ids in the 'group' tag:
		List <gComponent> in_regions= null;
		try {
			in_regions= p.readFile (new File ("/Users/someuser/Documents/Institute/localData/PatternBrowser/labdata/Meis1regulated.gff"));
		} catch (IOException ex) {
			System.err.println (ex.getMessage());
			return;
		}
		
		// get coordinates for the noted probes:
		List <gComponent> out_regions= new ArrayList <gComponent> (in_regions.size());
		for (gComponent g : in_regions) {
			// The probe id must be the whole attribute column, because only then does GFFParser
			// store it under "group". A fresh connection is opened for each input region.
			gComponent probe= q.getAffyProbe (q.openConnection ("mm9"), g.getAttributes().get ("group"));
			// Ids with no probe are dropped, so the output can be shorter than the input.
			if (probe != null) out_regions.add (probe);
		}
		// The result is re-sorted because the probe coordinates need not follow the input order.
		Collections.sort (out_regions);
		
		// save:
		GFFWriter w= new GFFWriter ();
		String out_fn= "/Users/someuser/Documents/Institute/localData/PatternBrowser/labdata/Meis1regulated_revised.gff";
		w.write (out_fn, out_regions);
	}
	
	
	public static void main(String[] args)
	{
		GenerateStandardSets g= new GenerateStandardSets ();
		// Only the TSS set is produced here: hg18, regionSize 3000, neighborWindow 1000.
		g.getTSSNoNeighbors ("hg18", 3000, 1000);
		System.out.println ("done!\n");
	}
}
