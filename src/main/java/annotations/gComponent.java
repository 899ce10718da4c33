/*
 * Holds one genomic feature as plain fields and lets features be copied, sorted and compared. Each
 * constructor ends up in the nine-argument one. That one swaps a null attribute map for an empty
 * HashMap, so fAttributes is never null after construction. Sorting uses chromosome name, then
 * start. Equality also checks end and strand, so two features can compare as 0 and still not be
 * equal.
 */
package annotations;

import java.util.HashMap;
import java.util.Map;

/**
 * A genomic feature as a GFF line holds it: sequence (chromosome) name, source,
 * feature, start, end, strand (0 = '+', 1 = '-'), score, frame and attributes.
 * Features sort by chromosome name, as a String, then by start.
 */
public class gComponent implements Comparable<gComponent>, Cloneable
{
	protected String fSeqName;
	protected String fSource;
	protected String fFeature;
	protected Integer fStart;
	protected Integer fEnd;
	protected Integer fStrand;
	protected Float fScore;
	protected Integer fFrame;
	protected Map<String, String> fAttributes;

	public gComponent (String seqName, String source, String feature, Integer start, Integer end, Integer strand)
	{
		this (seqName, source, feature, start, end, strand, null, null, new HashMap<String, String> ());
	}

	/** The attribute text is kept as it is, under the key "group", as GFFParser keeps it. */
	public gComponent (String seqName, String source, String feature, Integer start, Integer end, Integer strand, String attributeText)
	{
		this (seqName, source, feature, start, end, strand);
		// This runs after the delegated constructor has made a fresh empty map, so the map holds
		// only this one entry.
		fAttributes.put ("group", attributeText);
	}

	public gComponent (String seqName, String source, String feature, Integer start, Integer end, Integer strand, Map<String, String> attributes)
	{
		this (seqName, source, feature, start, end, strand, null, null, attributes);
	}

	public gComponent (String seqName, String source, String feature, Integer start, Integer end, Integer strand, Float score, Integer frame)
	{
		this (seqName, source, feature, start, end, strand, score, frame, new HashMap<String, String> ());
	}

	public gComponent (String seqName, String source, String feature, Integer start, Integer end, Integer strand, Float score, Integer frame, Map<String, String> attributes)
	{
		fSeqName= seqName;
		fSource= source;
		fFeature= feature;
		fStart= start;
		fEnd= end;
		fStrand= strand;
		fScore= score;
		fFrame= frame;
		// Because of this replacement, getAttributes and clone can use the map without a null
		// check.
		fAttributes= attributes == null ? new HashMap<String, String> () : attributes;
	}

	public String getSeqName () { return fSeqName; }
	public String getSource () { return fSource; }
	public String getFeature () { return fFeature; }
	public Integer getStart () { return fStart; }
	/**
	 * Changing the start moves the feature in compareTo order, so a sorted list that holds it may
	 * no longer be in order.
	 */
	public void setStart (Integer start) { fStart= start; }
	public Integer getEnd () { return fEnd; }
	public void setEnd (Integer end) { fEnd= end; }
	public Integer getStrand () { return fStrand; }
	public Float getScore () { return fScore; }
	public Integer getFrame () { return fFrame; }
	public Map<String, String> getAttributes () { return fAttributes; }

	@Override
	public gComponent clone ()
	{
		// The attribute map is copied, so edits to the clone's attributes do not reach this
		// feature. The boxed numbers and Strings are immutable and can be shared.
		return new gComponent (fSeqName, fSource, fFeature, fStart, fEnd, fStrand, fScore, fFrame,
				new HashMap<String, String> (fAttributes));
	}

	public int compareTo (gComponent other)
	{
		// This is String order, so "chr10" sorts before "chr2", because '1' comes before '2'.
		int c= fSeqName.compareTo (other.fSeqName);
		if (c != 0) return c;
		return fStart.compareTo (other.fStart);
	}

	@Override
	public boolean equals (Object o)
	{
		// Source, feature, score, frame and attributes are ignored, so features from different
		// sources with the same span and strand are equal.
		if (!(o instanceof gComponent)) return false;
		gComponent g= (gComponent) o;
		return fSeqName.equals (g.fSeqName) && fStart.equals (g.fStart) && fEnd.equals (g.fEnd)
				&& fStrand.equals (g.fStrand);
	}

	@Override
	public int hashCode ()
	{
		// The hash uses only name, start and end, all of which equals compares, so equal features
		// hash alike. The values are unboxed, so a null start or end throws NullPointerException.
		return fSeqName.hashCode () * 31 + fStart * 17 + fEnd;
	}
}
