/*
 * Reads genome annotation tables from a MySQL database over JDBC and turns their rows into
 * gComponent intervals: transcription start windows, merged transcription units, CpG islands split
 * into promoter, intragenic and terminal sets, internal exons, 3' splice-site windows, miRNA genes
 * and repeats. The query methods take a caller-supplied Connection, usually from openConnection.
 * They run SQL through executeQuery or executePreparedQuery, walk the ResultSet and release it
 * with endQuery, which also closes the statement because each statement is marked
 * closeOnCompletion. Most methods store chromosome names without their chr prefix and add it back
 * when querying. Methods feed each other: getTranscriptUnits relies on groupTranscriptUnits and in
 * turn supplies getExons and getCGIslicesPerTingDefn. Unrecoverable data problems end the process
 * through System.exit rather than throwing.
 */
package dbData;

import annotations.gComponent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Holds no fields; all state lives in the Connection passed to each method and in the result sets
 * opened on it, and callers own closing that connection.
 */
public class DataQuery {

    public DataQuery() {}
    
    /**
     * Builds a MySQL JDBC URL from the system properties spark.db.host, spark.db.user and
     * spark.db.password, using built-in defaults when a property is unset, with db as the schema.
     * It returns null instead of throwing when the driver cannot be loaded or the connection
     * fails, after printing the details to standard error. The caller must close the returned
     * connection.
     */
    public Connection openConnection(String db) {
        Connection conn = null;

        try {
            // Loading the driver class registers it with DriverManager; any failure here,
            // including reflective instantiation errors, lands in the outer catch and leaves conn
            // null.
            Class.forName ("com.mysql.jdbc.Driver").newInstance ();
            
            try {
                conn = DriverManager.getConnection (
                        "jdbc:mysql://" +
                        System.getProperty ("spark.db.host", "genome-db.example") + "/"+db+"?" +
                        "user=" + System.getProperty ("spark.db.user", "DB_USER") + "&" +
                        "password=" + System.getProperty ("spark.db.password", "DB_PASSWORD"));
            } catch (SQLException ex) {
                System.err.println ("SQLException: " + ex.getMessage ());
                System.err.println ("SQLState: " + ex.getSQLState ());
                System.err.println ("VendorError: " + ex.getErrorCode ());
            }
        } catch (Exception ex) {
            System.err.println ("Problem registering the JDBC driver\n" +
                    ex);
        }
        return conn;
    }

    /**
     * Runs a fixed SQL string with a plain Statement. A SQLException is printed and rethrown
     * wrapped in a RuntimeException, so a failed query surfaces as an exception rather than a null
     * result. Callers must hand the ResultSet to endQuery to release it.
     */
    public ResultSet executeQuery(Connection conn, String query) {
        ResultSet rs = null;
        try {
            Statement stmt = conn.createStatement ();
            // closeOnCompletion makes the statement close itself once its result set is closed,
            // which is why endQuery needs only the ResultSet and no Statement reference is kept.
            stmt.closeOnCompletion();
            rs = stmt.executeQuery(query);
        }catch (SQLException ex) {
            System.out.println ("SQLException: " + ex.getMessage ());
            System.out.println ("SQLState: " + ex.getSQLState ());
            System.out.println ("VendorError: " + ex.getErrorCode ());
            throw new RuntimeException(ex);
        }
        return rs;
    }

    /**
     * Same contract as executeQuery, but binds params in order to the positional ? placeholders,
     * so chromosome names, strands and ids are passed as values instead of being pasted into the
     * SQL text.
     */
    private ResultSet executePreparedQuery(Connection conn, String query, Object... params) {
        ResultSet rs = null;
        try {
            PreparedStatement stmt = conn.prepareStatement(query);
            stmt.closeOnCompletion();
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1, hence i + 1; setObject lets strings and
                // numbers share one varargs list.
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
        }catch (SQLException ex) {
            System.out.println ("SQLException: " + ex.getMessage ());
            System.out.println ("SQLState: " + ex.getSQLState ());
            System.out.println ("VendorError: " + ex.getErrorCode ());
            throw new RuntimeException(ex);
        }
        return rs;
    }

    /**
     * Table names cannot be bound as parameters, so they are wrapped in MySQL backtick quoting
     * with every embedded backtick doubled; for example ref`Gene becomes `ref``Gene`, which keeps
     * the name a single identifier.
     */
    private String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Closing the result set also closes its statement because of closeOnCompletion; a close
     * failure is only printed, so callers carry on regardless.
     */
    public void endQuery(ResultSet rs){
        try{
            rs.close();
        }catch(SQLException sqlEx) {
            System.out.println ("SQLException: " + sqlEx.getMessage ())  ;
        }
    }
    
    /**
     * Finds the refGene gene whose 5' end lies closest to pos on chromosome chr, given without its
     * chr prefix. The 5' end is txStart for + rows and txEnd for - rows, and only ends strictly
     * inside pos - window and pos + window are fetched. Returns null when no row matches.
     */
    public gComponent getClosestTSS(Connection conn, String chr, int pos, int window) {

        // Example: pos 1000 and window 500 give bounds 500 and 1500; a start at exactly 500 or
        // 1500 is excluded by the strict comparisons in the query.
        int lowerBound = pos - window;
        int upperBound = pos + window;
        
        String query = "SELECT name,chrom,txStart,txEnd,strand FROM refGene ";
        query += "WHERE chrom = ? and ";
        query += "((txStart > ? and txStart < ? and strand = '+') or ";
        query += "(txEnd > ? and txEnd < ? and strand = '-'))";
        // The chromosome gets its chr prefix back here; the bound pair is passed twice because the
        // query tests txStart for + rows and txEnd for - rows separately.
        ResultSet rs = executePreparedQuery(conn, query, "chr" + chr,
                String.valueOf(lowerBound), String.valueOf(upperBound),
                String.valueOf(lowerBound), String.valueOf(upperBound));

        //store genes in map of distance from query position to TSS
        Map<Integer, gComponent> upstream = new HashMap();
        // Genes are bucketed by signed distance; two genes at the same distance overwrite each
        // other in their map.
        Map<Integer, gComponent> downstream = new HashMap();
        
        Integer smallestDiff = null;
        gComponent smallestDiffTSS = null;
        try {
            while (rs.next()) {
                int strand = convertStrand(rs.getString(5));
                int diff = 0;
                int start = rs.getInt(3);
                int end = rs.getInt(4);
                gComponent gene = new gComponent(chr,"ucsc","Refseq",start,end,strand,("id "+rs.getString(1)));
                        
                // Signed distance to the 5' end: strand 0 uses pos - start, strand 1 uses end -
                // pos. Example: pos 1000 and a + gene starting at 1200 give -200, which goes to
                // upstream with absolute distance 200.
                if(strand == 0)
                    diff = pos - start;
                else
                    diff = end - pos;
                
                // Zero counts as upstream, so a start exactly at pos lands in the upstream map.
                if(diff <= 0)
                   upstream.put(diff,gene);
                else
                   downstream.put(diff,gene); 
                // if no smallestDiff yet
                if(smallestDiff == null) {
                    smallestDiff = Math.abs(diff);
                    smallestDiffTSS = gene;
                }
                else {
                    // Strict less-than keeps the first gene read when two 5' ends are equally
                    // distant.
                    if(Math.abs(diff) < smallestDiff) {
                        smallestDiff = Math.abs(diff);
                        smallestDiffTSS = gene;
                    }
                }                
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Runs after the loop whether or not reading failed, so the statement is released on both
        // paths.
        endQuery(rs);
        return smallestDiffTSS;        
    }
    
    /**
     * Lists the distinct chromosomes of the given table with the chr text removed, skipping
     * haplotype and random contigs. The table name goes through quoteIdentifier. Other methods put
     * the chr prefix back on these names when they query per chromosome.
     */
    public Vector<String> getDistinctChrom(Connection conn, String table) {
        
        Vector<String> chroms = new Vector();
        String query = "SELECT DISTINCT chrom FROM " + quoteIdentifier(table);
        ResultSet rs = executeQuery(conn, query);
        if(rs == null)
            return null;
        
        try {
            while (rs.next()) {
                // replace removes every occurrence, so chr7 becomes 7 and chr7_random becomes
                // 7_random, which the next test drops.
                String chrom = rs.getString(1).replace("chr","");
                // don't want alternative chromosomes
                if(!chrom.contains("hap") && !chrom.contains("random")) {
                    chroms.add(chrom);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        endQuery(rs);
        return chroms;
    }
    
    /**
     * Returns one string per chromInfo row, chromosome and size joined by an underscore such as
     * chr2_5000, keeping the chr prefix and without filtering alternative contigs.
     */
    public Vector<String> getChromSizes(Connection conn) {
        
        String query = "SELECT chrom, size FROM chromInfo";
        ResultSet rs = executeQuery(conn, query);
         
        Vector<String> chrSizes = new Vector();
        try {
            while (rs.next()) {
                String info = rs.getString(1) + "_" + rs.getString(2);
                chrSizes.add(info);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        endQuery(rs);
        return chrSizes;
    }
    
    /**
     * Loads refGene transcripts per chromosome and strand, keeping only the first row for each
     * distinct chromosome, strand, start and end, so the names of later duplicates are lost. Each
     * batch is sorted before being appended, so the result is grouped by chromosome in
     * getDistinctChrom order, then + before -.
     */
    public Vector<gComponent> getRefseqTranscripts(Connection conn) {
            
        HashMap<String,Integer> map = new HashMap();
        Vector<gComponent> transcripts = new Vector();
        Vector<String> chroms = getDistinctChrom(conn,"refGene");
        if(chroms == null) {
            System.err.println("DataQuery:getRefseqTranscripts Error:\nNo chroms in table refGene");
            // A null chromosome list ends the whole process instead of returning to the caller.
            System.exit(0);
        }
            
        Vector<String> strands = new Vector();        
        strands.add("+");
        strands.add("-");
        
        for(String chr : chroms) {
            for(String strand : strands ) {

                String query = "SELECT name,chrom,txStart,txEnd FROM refGene ";
                query += "WHERE chrom = ? and strand = ?";
                ResultSet rs = executePreparedQuery(conn, query, "chr" + chr, strand);
                Vector<gComponent> refSeqs = new Vector();
                
                try {
                    while (rs.next()) {

                        // Dedup key example: chromosome 1, strand +, txStart 100 and txEnd 900
                        // give 1_+_100_900; the map spans every chromosome and strand.
                        String key = chr+"_"+ strand +"_"+ rs.getString(3) + "_" + rs.getString(4);
                        if(!map.containsKey(key)) {
                            refSeqs.add(new gComponent(chr, "ucsc", "Refseq", rs.getInt(3), rs.getInt(4), 
                                    convertStrand(strand), "id "+rs.getString(1)));
                            map.put(key,1);
                        }
                    }
                }catch (SQLException e) {
                    e.printStackTrace();
                }                
                // Sorting uses gComponent's natural ordering; overlap's early break depends on
                // each batch being sorted.
                Collections.sort(refSeqs);
                transcripts.addAll(refSeqs);
                endQuery(rs);
            }
        }
        System.out.println("\nunique refseq transcripts: "+ transcripts.size());
        return transcripts;
    }
    
    // requires a merged set of transcript units based from RefSeq data
    // refSeqs are sorted
    public Vector<gComponent> noTranscriptOverlap(Connection conn, Vector<gComponent> regions) {
                    
        // Returns the members of regions that overlap no refGene transcript on the same
        // chromosome, whatever the strand. It first gathers every region that overlaps some sorted
        // per-chromosome, per-strand transcript batch, then keeps each region equal to none of the
        // gathered ones. A region overlapping on both strands is gathered twice, which only
        // lengthens the final scan.
        Vector<String> chroms = getDistinctChrom(conn,"refGene");
        if(chroms == null) {
            System.err.println("DataQuery:getTranscriptUnits Error:\nNo chroms in table refGene");
            System.exit(0);
        }
             
        // identify set of transcripts overlapping single probe
        Vector<gComponent> overlap = new Vector();
        Vector<String> strands = new Vector();        
        strands.add("+");
        strands.add("-");
        
        for(String chr : chroms) {
            for(String strand : strands ) {

                String query = "SELECT name,chrom,txStart,txEnd FROM refGene ";
                query += "WHERE chrom = ? and strand = ?";
                ResultSet rs = executePreparedQuery(conn, query, "chr" + chr, strand);
                Vector<gComponent> refSeqs = new Vector();
                
                try {
                    while (rs.next()) {
                        // Rows are typed Transcript and are not deduplicated here, so identical
                        // transcripts simply repeat the overlap test.
                        refSeqs.add(new gComponent(chr, "ucsc", "Transcript", rs.getInt(3), rs.getInt(4), 
                                convertStrand(strand), "id "+rs.getString(1)));
                    }
                }catch (SQLException e) {
                    e.printStackTrace();
                }                
                System.out.println("\nprocessed chr"+chr+" "+strand+": "+refSeqs.size()+" refseqs found");
                Collections.sort(refSeqs);
                // second argument field must be sorted
                Vector<gComponent> overlapChrom = overlap(regions,refSeqs,"overlapFirstSet");
                overlap.addAll(overlapChrom);
                endQuery(rs);                
            }
        }
        
        Vector<gComponent> noOverlap = new Vector();
        // find subset of probes that don't have trancript overlap based on refSeqs defn
        for (gComponent g1 : regions) {

            boolean inOverlapSet = false;
            for (gComponent g2 : overlap) {
                // Membership uses gComponent.equals and scans the whole gathered list for each
                // region, so cost grows with both sizes.
                if (g1.equals(g2)) {
                    inOverlapSet = true;
                    break;
                }
            }
            if (!inOverlapSet) {
                noOverlap.add(g1);
            }
        }
        System.out.println("\ncases of no overlap: " + noOverlap.size());
        return noOverlap;
    }
    
    // compare two components and return one of the sets based on option
    public Vector<gComponent> overlap(Vector<gComponent> setOne, Vector<gComponent> setTwo, String option) {
        
        // option chooses the output: overlapFirstSet and uniqueToFirstSet give setOne elements
        // that do or do not touch some same-chromosome element of setTwo; overlapSecondSet and
        // uniqueToSecondSet add a setTwo element for each overlapping or non-overlapping
        // same-chromosome pair, so one element can appear several times. Any other option yields
        // an empty vector. Strand is never compared.
        Vector<gComponent> set = new Vector();

        for (int i = 0; i < setOne.size(); i++) {

            boolean foundOverlap = false;
            for (int j = 0; j < setTwo.size(); j++) {

                boolean overlap = true;
                if (setOne.get(i).getSeqName().equals(setTwo.get(j).getSeqName())) {

                    // Ends are inclusive: [100,200] and [200,300] overlap because neither start
                    // exceeds the other's end nor end falls below the other's start.
                    if (setOne.get(i).getStart() > setTwo.get(j).getEnd() || setOne.get(i).getEnd() < setTwo.get(j).getStart()) {
                        overlap = false;
                    }
                    if (overlap) {
                        foundOverlap = true;
                        if(option.equals("overlapSecondSet"))
                            set.add(setTwo.get(j));
                    } 
                    else {
                        if(option.equals("uniqueToSecondSet"))
                            set.add(setTwo.get(j));
                    }
                }
                // else case is optimization based on sorted input
                // once an overlap has been found there can't be any others if the chrom changes
                else if (foundOverlap) {
                    // Once element i has a match, hitting another chromosome in setTwo ends its
                    // scan, which is correct only when setTwo keeps each chromosome together;
                    // before a match, other chromosomes are just skipped.
                    break;
                }
            }
            if (foundOverlap) {
                if(option.equals("overlapFirstSet"))
                    set.add(setOne.get(i));
            } 
            else {
                if(option.equals("uniqueToFirstSet"))
                    set.add(setOne.get(i));
            }            
        }
        return set;        
    }
    
    
    // overlap :  N-------------N
    //                  M------------M
    // no overlap :  N---N
    //                             M---M 
    public Vector<gComponent> getTranscriptUnits(Connection conn, String table) {
        
        // Builds merged transcription units from refGene or knownGene. Per chromosome and strand
        // it reads transcripts and attaches ID, an optional Refseq_id or short Name, and a
        // Name_long description as attributes. It drops transcripts under 10,000 bases, sorts the
        // batch and merges overlaps with groupTranscriptUnits. Any other table name ends the
        // process at its first row.
        Vector<gComponent> tUnits = new Vector();
        Vector<String> chroms = getDistinctChrom(conn,table);
        if(chroms == null) {
            System.err.println("DataQuery:getTranscriptUnits Error:\nNo chroms in table refGene");
            System.exit(0);
        }
            
        Vector<String> strands = new Vector();        
        strands.add("+");
        strands.add("-");
        
        for(String chr : chroms) {
            for(String strand : strands ) {

                String query = "SELECT name,chrom,txStart,txEnd FROM "+quoteIdentifier(table) +" ";
                query += "WHERE chrom = ? and strand = ?";
                ResultSet rs = executePreparedQuery(conn, query, "chr" + chr, strand);
                Vector<gComponent> refSeqs = new Vector();
                
                try {
                    while (rs.next()) {

                        // Capacity 2 is only a sizing hint; up to four attributes may be stored.
                        Map<String, String> attributes = new HashMap(2);
                        attributes.put("ID",rs.getString(1));
                    
                        // get refseq id if possible
                        String refseqId = "";
                        // For refGene the row name already serves as the RefSeq id; for knownGene
                        // it is mapped through knownToRefSeq, taking the first value. An empty
                        // refseqId skips all description lookups.
                        if(table.equals("refGene"))
                            refseqId = rs.getString(1);
                        else if(table.equals("knownGene")) {
                            String nameQuery = "SELECT value from knownToRefSeq where name = ?";
                            // This nested query runs on the same connection while the outer result
                            // set is still open, and is closed before the outer loop advances.
                            ResultSet nSet = executePreparedQuery(conn, nameQuery, rs.getString(1));
                            if(nSet.next())
                                refseqId = nSet.getString(1);
                            endQuery(nSet);
                        }
                        else {
                            System.err.println("DataQuery:getTranscriptUnits(): Unknown table "+table);
                            System.exit(0);
                        }
                        // get descriptions
                        if(!refseqId.equals("")) {                            
                            if(!table.equals("refGene")) {
                                attributes.put("Refseq_id", refseqId);
                            }
                            else {
                                // The short gene symbol is name2 of the first refGene row carrying
                                // this accession.
                                String nQuery = "SELECT name2 from refGene WHERE name = ?";
                                ResultSet nrs = executePreparedQuery(conn, nQuery, refseqId);
                                try { if(nrs.next()) {
                                    String short_name = nrs.getString(1);
                                    attributes.put("Name",short_name);
                                }} catch(SQLException e){e.printStackTrace();}
                                endQuery(nrs);
                            }
                            // getGeneDescription returns an empty string when refLink has no
                            // product, so such genes get an empty Name_long.
                            String d = getGeneDescription(conn, refseqId);
                            if(d == null) {
                                System.err.println("Error: No gene description for gene "+ refseqId);
                                System.exit(0);
                            }                            
                            attributes.put("Name_long",d);
                        }
                        
                        // skip transcripts shorter than 10 kb
                        if((rs.getInt(4) - rs.getInt(3)) < 10000)
                            continue;
                        // Only transcripts of at least 10,000 bases reach here; the length test
                        // runs after the description lookups, so short transcripts still cost
                        // those queries.
                        refSeqs.add( new gComponent(chr, "ucsc", "Transcript", rs.getInt(3), 
                                                    rs.getInt(4), convertStrand(strand), attributes));
                    }
                }catch (SQLException e) {
                    e.printStackTrace();
                }                
                System.out.println("processed chr"+chr+" "+strand+": "+refSeqs.size()+" refseqs found");
                Collections.sort(refSeqs);
                // groupTranscriptUnits demands a single chromosome and strand per call, which this
                // per-batch loop provides; it also reorders the batch.
                Vector<gComponent> currentUnits = groupTranscriptUnits(refSeqs);
                tUnits.addAll(currentUnits);
                endQuery(rs);                
            }
        }
        // This final sort orders the combined list again, since merging appends merged units at
        // the end of each batch.
        Collections.sort(tUnits);
        System.out.println("\ntranscriptional units: "+ tUnits.size());
        return tUnits;
    }    
    
    /**
     * Maps + to 0 and - to 1, the integer strand codes used throughout this class; any other text,
     * including an empty string, ends the process with status 0, and null throws
     * NullPointerException.
     */
    public Integer convertStrand(String strand) {
        
        Integer s = null;
        if(strand.equals("+"))
            s = 0;
        else if(strand.equals("-"))
            s = 1;
        else {
            System.err.println("Error: expect strand to be either '+' or '-'");
            System.exit(0);
        }            
        return s;
    }
    
    /**
     * Inverse of convertStrand: 0 gives +, 1 gives -, anything else ends the process with status
     * 1; null throws when the Integer is unboxed.
     */
    public String convertIntToStrand(Integer strand) {
        
        String s = null;
        if(strand == 0)
            s = "+";
        else if(strand == 1)
            s = "-";
        else {
            System.err.println("Error: expect strand to be either 0 or 1");
            System.exit(1);
        }            
        return s;
    }    
    
    /**
     * Merges overlapping intervals of one chromosome and strand in place and returns the same
     * vector. Each overlapping pair, with inclusive ends, becomes a TranscriptUnit spanning both
     * that keeps only the earlier element's attributes. The method then recurses over the changed
     * list until a pass finds no overlap. Example: [100,500] and [400,900] become [100,900]. Mixed
     * chromosomes or strands end the process, and recursion depth grows with the number of merges.
     */
    public Vector<gComponent> groupTranscriptUnits(Vector<gComponent> tUnits) {
        
        for(int i = 0; i < tUnits.size() - 1; i++) {
            for(int j = i + 1; j < tUnits.size(); j++) {
                
                if(!tUnits.get(i).getSeqName().equals(tUnits.get(j).getSeqName())) {
                    System.err.println("Error: Expect chrom to be the same");
                    System.exit(0);
                }
                if(tUnits.get(i).getStrand() != tUnits.get(j).getStrand()) {
                    System.err.println("Error: Expect strands to be the same");
                    System.exit(0);
                }
                
                boolean overlap = true;
                if(tUnits.get(i).getStart() > tUnits.get(j).getEnd() || 
                        tUnits.get(i).getEnd() < tUnits.get(j).getStart()) {
                         overlap = false;
                }

                if(overlap) {
                    gComponent merge =  new gComponent(tUnits.get(i).getSeqName(), "ucsc", "TranscriptUnit",
                            Math.min(tUnits.get(i).getStart(), tUnits.get(j).getStart()),
                            Math.max(tUnits.get(i).getEnd(),tUnits.get(j).getEnd()),
                            tUnits.get(i).getStrand(), tUnits.get(i).getAttributes());
                            
                    // j is always greater than i, so removing j first leaves index i on the
                    // intended element; the merged unit is appended, so the list is no longer
                    // sorted afterwards.
                    tUnits.remove(j);
                    tUnits.remove(i);
                    tUnits.add(merge);
                    groupTranscriptUnits(tUnits);                   
                }                   
            }
        }
        return tUnits;
    }
    
    // classify CGIs as promoter, intragenic or terminal relative to transcription units
    // think about length of CpG ----------------- TODO
    public HashMap<String,Vector<gComponent>> getCGIslicesPerTingDefn(Connection conn, Integer regionSize) {
        
        // Classifies CpG islands with length above 300 against each refGene transcription unit; an
        // island must lie wholly inside a window reaching 1000 bases beyond the unit's 5' end and
        // 100 beyond its 3' end. Islands ending before 300 bases past the 5' end are promoter,
        // those more than 300 bases inside both ends are intragenic, and those starting within 300
        // bases of the 3' end are terminal. An island straddling a cut point joins no set, and one
        // near several units is added once per unit.
        HashMap<String, Vector<gComponent>> map = new HashMap();
        Vector<gComponent> promoterCGI = new Vector();
        Vector<gComponent> intragenicCGI = new Vector();   
        Vector<gComponent> terminalCGI = new Vector();
        
        // Uses refGene units, so the 10,000-base minimum applied in getTranscriptUnits limits
        // which genes are considered.
        Vector<gComponent> tUnits = getTranscriptUnits(conn,"refGene");
        // for each transcription unit get length and overlapping CGIs
        for(gComponent tUnit : tUnits) {
            
            // find all CGIs within promoter, intragenic, and terminal lengths
            // stated as cName,cStart,cEnd,cId
            int startBound;
            int endBound;
            // Strand 0 has its 5' end at start, so the 1000-base margin goes before start; strand
            // 1 mirrors this with the margin after end.
            if(tUnit.getStrand() == 0) {
                startBound = tUnit.getStart() - 1000;
                endBound = tUnit.getEnd() + 100;
            }
            else {
                startBound = tUnit.getStart() - 100;
                endBound = tUnit.getEnd() + 1000;                 
            }
            String query = "SELECT * FROM cpgIslandExt where ";
            query += "chrom = ? and ";
            // The bounds are integers computed here, so they are written into the SQL text while
            // the chromosome is bound as a parameter.
            query += "chromStart >= "+startBound+" and ";
            query += "chromEnd <= "+endBound +" and ";
            query += "length > 300";
         
            ResultSet rs = executePreparedQuery(conn,query,"chr" + tUnit.getSeqName());
            
            if (rs == null) {
                continue;
            }
            try {
            while (rs.next()) {
               
                gComponent cgi = null;
                // Columns are read by position from SELECT *: 1 chromosome, 2 start, 3 end, 4
                // name, and the fifth value halved and added to the start gives cPoint.
                int cgiStart = rs.getInt(2);
                int cgiEnd = rs.getInt(3);
                int cPoint = cgiStart + (rs.getInt(5)/2);    
                
                // determine if on 5' or 3' end
                if(tUnit.getStrand() == 0) {

                    // With regionSize set, the stored island becomes regionSize bases either side
                    // of cPoint, yet classification below still uses the real cgiStart and cgiEnd.
                    // The seqName comes straight from the row and keeps its chr prefix, unlike the
                    // transcription units.
                    if(regionSize != null) {
                        cgi = new gComponent(rs.getString(1),"ucsc","CGI", 
                                     cPoint - regionSize, cPoint + regionSize, 0, rs.getString(4));                    
                    } else 
                        cgi = new gComponent(rs.getString(1),"ucsc","CGI", cgiStart, cgiEnd, 0, rs.getString(4));

                    
                    // Example for strand 0: unit [5000,20000] gives startBound 4000 and endBound
                    // 20100, so promoter means cgiEnd < 5300, intragenic means cgiStart > 5300 and
                    // cgiEnd < 19700, and terminal means cgiStart > 19700.
                    if(cgiEnd < (startBound + 1300)) {
                            promoterCGI.add(cgi);
                    }
                    else if(cgiStart > (startBound + 1300) && cgiEnd < (endBound - 400)) {
                            intragenicCGI.add(cgi);                                
                    }
                    else if(cgiStart > (endBound - 400)) {
                            terminalCGI.add(cgi);
                    }
                }
                else if(tUnit.getStrand() == 1){
                    
                    if(regionSize != null) {
                        cgi = new gComponent(rs.getString(1),"ucsc","CGI", 
                                     cPoint - regionSize, cPoint + regionSize, 1, rs.getString(4));
                    
                    } else 
                        cgi = new gComponent(rs.getString(1),"ucsc","CGI", cgiStart, cgiEnd, 1, rs.getString(4));

                    
                    // For strand 1 the cut points startBound + 400 and endBound - 1300 again sit
                    // 300 bases inside start and end, but the 3' end is at start, so the low side
                    // is terminal and the high side promoter.
                    if(cgiEnd < (startBound + 400)) {
                            terminalCGI.add(cgi);
                    }
                    else if(cgiStart > (startBound + 400) && cgiEnd < (endBound - 1300)) {
                            intragenicCGI.add(cgi);                                
                    }
                    else if(cgiStart > (endBound - 1300)) {
                            promoterCGI.add(cgi);
                    }
                }
                else {
                    System.err.println("Error: expect strand to be 0 or 1");
                    System.exit(1);
                }                
            }
            } catch (SQLException e) {
                e.printStackTrace();
            }            
            endQuery(rs);
        }
        // All three keys are always present, holding empty vectors when nothing matched.
        map.put("promoter", promoterCGI);
        map.put("intragenic", intragenicCGI);
        map.put("terminal", terminalCGI);    
        return map;
    }
    
    /**
     * Returns TSS windows from getTSS that have no other window on the same chromosome within
     * nWindow bases on either side, whatever the strand. Scans run backwards and forwards from
     * each window and stop at the first neighbour out of range or on another chromosome, which is
     * sound only when the order keeps chromosomes together with positions ascending. Example with
     * nWindow 1000 and [5000,5999]: a preceding window ending at 4500 is in range because 4500 >=
     * 4000, so the window is dropped.
     */
    public Vector<gComponent> getTSSNoNeighbors(Connection conn, int regionSize, int nWindow) {
    
        Vector<gComponent> fRegions = new Vector();        
        // Sorted again here because both neighbour scans depend on order.
        Vector<gComponent> regions = getTSS(conn,regionSize);
        Collections.sort(regions);
        
        // assuming regions are sorted
        for(int count = 0; count < regions.size(); count++) {

            gComponent cRegion = regions.get(count);
            // start at next previous index, since regions sorted
            int dsCount = count - 1;
            boolean dsOverlap = true;
            int numDownStreamOverlaps = 0;
            while(dsOverlap && dsCount >= 0) {
                gComponent dsRegion = regions.get(dsCount);
                if(dsRegion.getSeqName().equals(cRegion.getSeqName())) {
                    if(dsRegion.getEnd() < (cRegion.getStart() - nWindow)) {
                        dsOverlap = false;
                    }
                    else {
                        numDownStreamOverlaps++;
                    }
                }
                else
                    dsOverlap = false;
                dsCount--;
            }
            // upstream region has to match downstream region of covered pos region
            if(numDownStreamOverlaps != 0 )
                continue;            
                
            // start at next index size returned from db, since regions sorted
            int usCount = count + 1;
            boolean usOverlap = true;
            int numUpStreamOverlaps = 0;
            while(usOverlap && usCount != regions.size()) {
                gComponent usRegion = regions.get(usCount);
                if(usRegion.getSeqName().equals(cRegion.getSeqName())) {
                    if(usRegion.getStart() > (cRegion.getEnd() + nWindow)) {
                        usOverlap = false;
                    }
                    else {
                        numUpStreamOverlaps++;
                    }
                }
                else
                    usOverlap = false;
                usCount++;
            }
            if(numUpStreamOverlaps != 0 )
                continue;
            // add valid regions to final set
            fRegions.add(cRegion);
        }
        System.out.println(regions.size()+" unique coordinate regions from DB");
        System.out.println(fRegions.size()+" regions after filtering for neighbors");
        return fRegions;
    }
    
    /**
     * Builds one TSS window per distinct 5' position in refGene: txStart for + rows and txEnd for
     * - rows. Each window starts regionSize bases before that position and ends regionSize - 1
     * after it, 2 * regionSize bases in all. Alternative contigs are skipped. Windows with the
     * same chromosome, strand and coordinates are kept once, with ID, Name and Name_long from the
     * first such row, and each new window costs one refLink description query.
     */
    public Vector<gComponent> getTSS(Connection conn, int regionSize) {
        
        Vector<gComponent> regions = new Vector();            
        HashMap<String,Integer> map = new HashMap();        
        String query = "SELECT DISTINCT chrom,strand,txStart,txEnd,name,name2 FROM refGene";
         
        ResultSet rs = executeQuery(conn,query);
        if(rs == null) 
            return null;        
        try {
            while (rs.next()) {

                // The chromosome loses its chr text and alternative contigs are skipped, the same
                // rule as getDistinctChrom.
                String chr = rs.getString(1).replace("chr","");
                // don't want alternative chromosomes
                if(chr.contains("hap") || chr.contains("random"))
                    continue;
                String strand_string = rs.getString(2);
                int txStart = rs.getInt(3);
                int txEnd = rs.getInt(4);
                int start = -1;
                String id = rs.getString(5);
                String short_name = rs.getString(6);
                
                if(strand_string.equals("+"))
                    start = txStart - (regionSize);                
                else if(strand_string.equals("-"))
                    start = txEnd - (regionSize);                
                else {
                    System.err.println("Error: Expect refGene to have a strand ("+strand_string+")");
                    System.exit(0);
                }
                int strand = convertStrand(strand_string);
                // Example: regionSize 500 and a + row with txStart 10000 give start 9500 and end
                // 10499; a - row with txEnd 10000 gives the same window.
                int end = start + (2 * regionSize -1 );                    
                
                String key = chr +"_"+ strand +"_"+ start+"_"+end;  
                // The dedup key uses the numeric strand, as in 1_0_9500_10499, so + and - windows
                // at equal coordinates stay separate.
                if(!map.containsKey(key)) {
                    
                    // get description if possible
                    String d = getGeneDescription(conn, id);
                    if(d == null) {
                        System.err.println("Error: No gene description for gene "+ id);
                        System.exit(0);
                    }
                                            
                    Map<String, String> attributes = new HashMap(2);
                    attributes.put("ID",id);
                    attributes.put("Name",short_name);
                    attributes.put("Name_long",d);
                    regions.add(new gComponent(chr, "ucsc", "TSS", start, end, 
                            strand, attributes));
                    map.put(key,1);
                }
            }
            System.out.println("retrived "+regions.size()+" unique TSSs");
            Collections.sort(regions);
        }catch (SQLException e) {
           e.printStackTrace();
        }        
        endQuery(rs);
        return regions;
    }
    
    // suitable for refGene
    protected String getGeneDescription(Connection conn, String id) {
        
        // Returns the first product text refLink holds for the mRNA accession id, or an empty
        // string when no row exists or reading fails; it does not return null.
        String name_query = "SELECT DISTINCT product FROM refLink where mrnaAcc = ?";
        ResultSet rs = executePreparedQuery(conn,name_query,id);
        String d = "";
        try {
            if(rs.next())
                d = rs.getString(1);
        } catch (SQLException e) {
            e.printStackTrace();
        }       
        endQuery(rs);
        return d;
    }

    /**
     * Collects internal coding exons for each transcription unit from getTranscriptUnits. It reads
     * every refGene row on the chromosome whose transcript covers the unit's start or end, and
     * skips the whole unit if any row lies on the other strand. An exon is kept if it lies within
     * the row's cStart and cEnd, is neither first nor last, and sits at least 500 bases from both
     * neighbouring exons. Candidates overlapping another candidate are dropped, and those of 90 to
     * 350 bases are returned; one exon can be returned for several units.
     */
    public Vector<gComponent> getExons(Connection conn, int regionSize) {

        Vector<gComponent> exons = new Vector();    
        Vector<gComponent> tUnits = getTranscriptUnits(conn, "refGene");
        int diffStrandCount = 0;
        int count = 0;        
        // use transcription unit information
        for(gComponent tUnit : tUnits) {
            
            boolean diffStrand = false;
            count = 0;
            HashMap<String, Integer> map = new HashMap();
            HashMap<String, Integer> filtered_map = new HashMap();
            
            int tUnit_strand = tUnit.getStrand();
            String chr = tUnit.getSeqName();
            // get all refseqs within trans unit
            String query = "SELECT * from refGene where chrom = ?";
            // Unit coordinates are integers, so they are written into the SQL text while the
            // chromosome is bound as a parameter.
            query += " and ((txStart <= "+tUnit.getStart()+" and txEnd >= "+tUnit.getStart()+") ";
            query += " or (txStart <= "+tUnit.getEnd()+" and txEnd >= "+tUnit.getEnd() +"))";       
                      
            ResultSet rs = executePreparedQuery(conn,query,"chr" + tUnit.getSeqName());
            // should atleast have the current refseq?
            if(rs == null) {
                System.err.println("Expect to find at least one Refseq");
                System.exit(0);
            }
            try {
                while (rs.next()) {
                    
                    count++;
                    String strand_string = rs.getString(4);
                    
                    int strand = convertStrand(strand_string);
                    if(tUnit_strand != strand) {
                        diffStrand = true;
                        break;
                    }
                    // Columns by position from SELECT *: 4 strand, 7 and 8 the cStart and cEnd
                    // limits, 10 and 11 the comma-separated exon starts and ends.
                    int cStart = Integer.parseInt(rs.getString(7));
                    int cEnd = Integer.parseInt(rs.getString(8));
                    
                    // String.split drops trailing empty strings, so a list like 100,300, yields
                    // two entries and starts and ends stay index-aligned.
                    String[] eStarts = rs.getString(10).split(",");
                    String[] eEnds = rs.getString(11).split(",");
                    // get all exons > first and < last
                    for(int i=0;i<eStarts.length;i++) {
                        
                        int eStart = Integer.parseInt(eStarts[i]);
                        if(eStart >= cStart) {
                            int eEnd = Integer.parseInt(eEnds[i]);
                            if(eEnd<=cEnd){
                                // 1. not 5'UTR - not first exon in either direction
                                // 2. filter based on length ---- needs more thought TODO
                                if(i!=0 && i !=eStarts.length-1) {
                                    // Reaching here means exon i has both neighbours, so i - 1 and
                                    // i + 1 are valid. Example: a previous exon ending at 1000,
                                    // this exon from 1600 to 1800 and the next starting at 2400
                                    // passes both 500-base gaps.
                                    int prevEnd = Integer.parseInt(eEnds[i-1]);
                                    if((eStart - prevEnd)>=500) {
                                        int nextStart = Integer.parseInt(eStarts[i+1]);
                                        if((nextStart - eEnd)>=500){
                                            // build map to store unique regions
                                            String key = chr+"_"+strand+"_"+eStart+"_"+eEnd;
                                            if(!map.containsKey(key)) {
                                                map.put(key,1);                                                
                                            }
                                        } // downstream exon outside range
                                    } // upstream exon outside range
                                } // exon is terminal one
                            } // exon outside transcript range
                        } // exon before transcript start
                    } // for all exons in refseq
                } // for all refseqs in table
                // make sure that there were no diff strands in table
                if(diffStrand) {
                    // A mixed-strand unit is counted and skipped before any of its exons are
                    // added; endQuery is called here because continue bypasses the call at the end
                    // of the loop.
                    diffStrandCount++;
                    endQuery(rs);
                    continue;
                }
                // filter for true overlaps
                for(String k1 : map.keySet()) {
                    
                    // Each candidate is compared with every other key; k1 == k2 compares
                    // references, which matches only the very same key object from the keySet.
                    // Overlap is inclusive, so two exons sharing an end base remove each other.
                    boolean overlap = false;
                    
                    String parts1[] = k1.split("_");
                    int s1 = Integer.parseInt(parts1[2]);
                    int e1 = Integer.parseInt(parts1[3]);
                    for(String k2 : map.keySet()) {
                        if(k1 == k2)
                            continue;
                        
                        String parts2[] = k2.split("_");
                        int s2 = Integer.parseInt(parts2[2]);
                        int e2 = Integer.parseInt(parts2[3]);
                        
                        if(s1 == s2 && e1 == e2){
                            continue;
                        }
                        // check for overlap
                        if(s1 <= e2 && e1 >= s2) {                                
                            overlap = true;
                            break;
                        }
                    }
                    if(overlap==false) {                                                          
                        // add exons that are within length range
                        if(((e1-s1) >= 90) && (e1-s1) <= 350) {
                            
                            // The length e1 - s1 must be between 90 and 350 inclusive;
                            // filtered_map stops a key being added twice within one unit but is
                            // rebuilt for each unit.
                            if(!filtered_map.containsKey(k1)) {                                
                                filtered_map.put(k1,1);
                                exons.add(new gComponent(chr,"ucsc","exon",s1,e1,tUnit_strand));
                            }
                        }
                    }
                }              
            }catch (SQLException e) {
                e.printStackTrace();
            }
            endQuery(rs);
        }
        System.out.println("diff strand cases: "+ diffStrandCount);
        System.out.println("filtered exons: "+ exons.size());
        return exons;            
    }
        
    /**
     * Builds a window of regionSize bases either side of every internal exon start on +
     * transcripts and every internal exon end on - transcripts. The first and last entries are
     * skipped, so transcripts with fewer than three exons add nothing. Windows span 2 * regionSize
     * + 1 bases inclusive and are deduplicated by chromosome, strand and coordinates, keeping the
     * first transcript's name.
     */
    public Vector<gComponent> getThreePrimeSpliceSites_all(Connection conn, int regionSize) {
        
        Vector<gComponent> regions = new Vector();    
        HashMap<String,Integer> map = new HashMap();
        String query = "SELECT * from refGene";
         
        ResultSet rs = executeQuery(conn,query);
        if(rs == null)
            return null;
        try {
            while (rs.next()) {
                
                String[] starts;
                String[] ends;
                // don't want alternative chromosomes
                String chr = rs.getString(3).replace("chr","");
                if(chr.contains("hap") || chr.contains("random"))
                    continue;
                
                // 3' splice site needed write now = 3' end of current exon
                String strand_string = rs.getString(4);
                
                String name = rs.getString(2);
                // first exon start = 3'ss of first exon, last exon end = 3'ss of last exon
                if(strand_string.equals("+")) {
                    // 3ss at exon start - e.g. 50-60,70,100 
                    starts = rs.getString(10).split(",");
                    if(starts.length < 3)
                        continue;
                    // Indices 1 to length - 2 skip the first and last exon. Example: starts
                    // 50,70,100 with regionSize 10 give a single window from 60 to 80 around 70.
                    for(int i=1;i<starts.length-1;i++){
                        int eStart = Integer.parseInt(starts[i]);
                        int strand = convertStrand(strand_string);
                        int start = eStart - regionSize;
                        int end = eStart + regionSize;

                        String key = chr +"_"+ strand +"_"+ start+"_"+end;
                        if(!map.containsKey(key)) {
                            
                            regions.add(new gComponent(chr, "ucsc", "3ss", 
                                start, end, strand,("id "+name)));
                            map.put(key,1);
                        }
                    }                    
                }
                else if(strand_string.equals("-")) {
                    
                    // 3ss at exon end ---- e.g. number of ends unpredictable - 251,278,241,290
                    ends = rs.getString(11).split(",");
                    if(ends.length < 3)
                        continue;
                    for(int i=1;i<ends.length-1;i++){
                        int eStart = Integer.parseInt(ends[i]);
                        int strand = convertStrand(strand_string);
                        int start = eStart - regionSize;
                        int end = eStart + regionSize;
                        String key = chr +"_"+ strand +"_"+ start+"_"+end;
                        if(!map.containsKey(key)) {
                            regions.add(new gComponent(chr, "ucsc", "3ss", 
                                start, end, strand,("id "+name)));
                            map.put(key,1);
                        }
                    }                    
                }
                else {
                    // A strand other than + or - ends the process.
                    System.err.println("Error: Expect refGene to have a strand ("+strand_string+")");
                    System.exit(0);
                }
            }
            System.out.println("retrived "+regions.size()+" unique 3p splice sites");
            Collections.sort(regions);
        }catch (SQLException e) {
            e.printStackTrace();
        }
        endQuery(rs);
        return regions;
    } 

    
    /**
     * Returns every cpgIslandExt island outside alternative contigs as a CGI with strand fixed at
     * 0 and attribute text id plus the island name; duplicates are removed only by SQL DISTINCT.
     */
    public Vector<gComponent> getCGI(Connection conn) {
        
        Vector<gComponent> regions = new Vector();            
        String query = "SELECT DISTINCT chrom,chromStart,chromEnd,name FROM cpgIslandExt";
         
        ResultSet rs = executeQuery(conn,query);
        if(rs == null)
            return null;
        try {
            while (rs.next()) {
                // don't want alternative chromosomes
                String chr = rs.getString(1).replace("chr","");
                if(chr.contains("hap") || chr.contains("random"))
                    continue;
                
                int start = rs.getInt(2);
                int end = rs.getInt(3);
                String name = rs.getString(4);
                
                regions.add(new gComponent(chr, "ucsc", "CGI", start, end, 0,("id "+name)));
            }
            System.out.println("retrived "+regions.size()+" unique CGIs");
            Collections.sort(regions);
        }catch (SQLException e) {
            e.printStackTrace();
        }
        endQuery(rs);
        return regions;
    }

    /**
     * Passes category to the windowed overload with window 0; upstream, downstream and intergenic
     * need a window and end the process here. With window 0, no distance can satisfy 0 < diff <
     * window, so the upstream and downstream flags stay false and inbetween returns nothing. Only
     * intragenic and intragenic_opStrand can produce results through this method.
     */
    public Vector<gComponent> getMiRNAGenes(Connection conn, Vector<gComponent> tUnits, String category) {
        
        Vector<gComponent> mGenes = null;
        if (category.equals("upstream")) {
            System.err.println("DataQuery: getMiRNAGenes(): Must specify a window size with 'upstream' category");
            System.exit(0);
        }
        else if (category.equals("downstream")) {
            System.err.println("DataQuery: getMiRNAGenes(): Must specify a window size with 'downstream' category");
            System.exit(0);
        }
        else if (category.equals("intergenic")) {
            System.err.println("DataQuery: getMiRNAGenes(): Must specify a window size with 'intergenic' category");
            System.exit(0);
        }
        else {
            mGenes = getMiRNAGenes(conn,tUnits,category,0);
        }        
        return mGenes;
    }
    
     // 1.intragenic (overlapping opposite strand) 2. ---------M------=====G=========
    // 2.intergenic  3 ------=====G=========-------------M---- //gap
    // 3.inbetween  3/4 ------M---G=========-------------M---- //overlap
    // 4.upstream -2000 <= M----- =========-------------G--- //overlap upstream
    // 5.downstream ----M-------=========-------------M---- gap upstream //overlap both
    public Vector<gComponent>getMiRNAGenes(Connection conn, Vector<gComponent> tUnits,
                                            String category, int window) {
         
        // mi genes (current MiRNA.mirbasemm9.bed) -> refseq table
        Collections.sort(tUnits);        
        // tUnits was just sorted in place, which reorders the caller's vector. Each miRNA refseq m
        // is compared with every unit of at least 500 bases on its chromosome. A same-strand
        // overlap records the unit for intragenic, an opposite-strand overlap records m for
        // intragenic_opStrand, and otherwise the gap to the unit's 5' or 3' end is measured. Flags
        // gather over all units, so m is inbetween when near one unit's 5' side and another's 3'
        // side; unknown categories yield an empty result.
        Vector<gComponent> mRefseqs = getMiRNARefseqs(conn);
        Collections.sort(mRefseqs);

        Map<String,gComponent> map = new HashMap();        
        // use number of tUnits to check for overlap with miRNA Tx
        for(int i=0;i<mRefseqs.size();i++) {
                
            boolean isOverlap = false;
            boolean isOpStrand = false;
            boolean isUpstream = false;
            boolean isDownstream = false;

            gComponent t = null;
            gComponent m = mRefseqs.get(i);
            for(int j = 0; j < tUnits.size(); j++) {
                
                boolean overlap = true;
                t = tUnits.get(j);
                // Units shorter than 500 bases are ignored for every category.
                if((t.getEnd() - t.getStart())>=500) {
         
                    if(m.getSeqName().equals(t.getSeqName())) {
                    
                        if(m.getStart() > t.getEnd() || m.getEnd() < t.getStart()) {
                            overlap = false;
                        }
                        if(overlap) {
                            if(t.getStrand() == m.getStrand()){
                                isOverlap = true;
                                if(category.equals("intragenic")) {
                                   
                                    // For intragenic the stored value is the unit t, keyed by its
                                    // coordinates, so several miRNAs inside one unit yield it
                                    // once.
                                    String key = t.getSeqName() +"_"+ t.getStart()+"_"+t.getEnd();
                                    if(!map.containsKey(key)) {
                                        map.put(key,t);                                        
                                    }                            
                               }
                            }
                            else {
                                isOpStrand = true;
                                if(category.equals("intragenic_opStrand")) {

                                    // For intragenic_opStrand the miRNA itself is stored, keyed by
                                    // its own coordinates.
                                    String key = m.getSeqName() +"_"+ m.getStart()+"_"+m.getEnd();
                                    if(!map.containsKey(key)) {
                                        map.put(key,m);                                        
                                    }                            
                               }
                            }
                        }
                        else {
                            
                            // compute upstream, downstream distances
                            int usdiff = t.getStart() - m.getEnd();
                            // usdiff is the gap from m to the unit's 5' end, t.start - m.end for
                            // strand 0 and m.start - t.end for strand 1; dsdiff measures past the
                            // 3' end. Example: strand 0 unit [10000,20000], m [9000,9500], window
                            // 1000 give usdiff 500, so m is upstream, and dsdiff -11000.
                            if(t.getStrand() == 1)
                                usdiff = m.getStart() - t.getEnd();                        
                            int dsdiff = m.getStart() - t.getEnd();
                            if(t.getStrand() == 1)
                                dsdiff = t.getStart() - m.getEnd();
                            
                            // upstream
                            if((t.getStrand() == 0 && usdiff > 0 && usdiff < window) ||
                               (t.getStrand() == 1 && usdiff > 0 && usdiff < window) )
                                isUpstream = true;                            
                            // downstream
                            else if((t.getStrand() == 0 && dsdiff > 0 && dsdiff < window) ||
                                    (t.getStrand() == 1 && dsdiff > 0 && dsdiff < window))
                                isDownstream = true;                            
                        }
                    } // not on same chr
                    else {
                        // move on to next miRhwa 
                        //(<,m) unless want to find out if over all it was |intergenic|overlap
                        // sorted transcripts only - don't check beyond current T unit
                        if(isOverlap && category.equals("intragenic")) {
                            // After a same-strand overlap, reaching a unit on another chromosome
                            // stops the intragenic scan for m, which relies on the sorted units
                            // keeping each chromosome together.
                            break;
                        }
                    }
                } // current transcript is shorter - could be EST
            } //next T unit    
            // Category tests run once per miRNA after every unit is seen; keys hold chromosome,
            // start and end without strand, so the first component stored for a coordinate wins.
            if(category.equals("intergenic") && !isOverlap && !isOpStrand &&
                    !isUpstream && !isDownstream){
                String key = m.getSeqName() +"_"+ m.getStart()+"_"+m.getEnd();
                if(!map.containsKey(key)) {
                    map.put(key,m);                                        
                }                            
                
            }
            else if (category.equals("upstream") && isUpstream && !isDownstream) {
                String key = m.getSeqName() +"_"+ m.getStart()+"_"+m.getEnd();
                if(!map.containsKey(key)) {
                    map.put(key,m);                                        
                }
            }
            else if(category.equals("downstream") && isDownstream && !isUpstream) {

                String key = m.getSeqName() +"_"+ m.getStart()+"_"+m.getEnd();
                if(!map.containsKey(key)) {
                    map.put(key,m);                                        
                }                                        
            }
            else if(category.equals("inbetween") && isUpstream && isDownstream) {
                
                String key = m.getSeqName() +"_"+ m.getStart()+"_"+m.getEnd();
                if(!map.containsKey(key)) {
                    map.put(key,m);                                        
                }
            }
        } // next miR gene
        // Values are copied out of the map and sorted, so the output order does not follow HashMap
        // iteration.
        Vector<gComponent> miRGenes = new Vector();
        for(String key : map.keySet()) {
            miRGenes.add(map.get(key));
        }
        Collections.sort(miRGenes);
        return miRGenes;
    }

    /**
     * Reads refGene rows whose name2 starts with Mir and keeps one transcript per raw chromosome,
     * strand code, start and end. Each kept row becomes a Refseq component with the chr-stripped
     * chromosome and attribute text id plus name;name plus name2. The list is sorted before
     * returning.
     */
    public Vector<gComponent> getMiRNARefseqs(Connection conn) {
        
        HashMap<String,Integer> map = new HashMap();
        Vector<gComponent> transcripts = new Vector();
        String query = "SELECT name,chrom,strand,txStart,txEnd,name2 FROM refGene ";
        // The pattern is written in double quotes, which MySQL reads as a string literal unless
        // ANSI_QUOTES mode is enabled.
        query += "WHERE name2 like \"Mir%\"";
        ResultSet rs = executeQuery(conn, query);
        
        try {
            while (rs.next()) {
                // Strand is decoded inline rather than through convertStrand; an unexpected value
                // prints the gene name with strand still -1 and ends the process.
                String strand_string = rs.getString(3);
                int strand = -1;
                if(strand_string.equals("+"))
                    strand = 0;
                else if(strand_string.equals("-"))
                    strand = 1;
                else {
                    System.out.println("Unexpected strand "+rs.getString(6)+" "+strand);
                    System.exit(0);
                }
                //Mir20b_Mir106b ???
                String key = rs.getString(2)+"_"+ strand +"_"+ rs.getString(4) + "_" + rs.getString(5);
                // The key uses the chromosome as stored, e.g. chr1_0_100_900, while the component
                // itself gets the stripped name.
                if(!map.containsKey(key)) {
                    transcripts.add(new gComponent(rs.getString(2).replace("chr",""), "ucsc", "Refseq", rs.getInt(4), rs.getInt(5), 
                            strand, "id "+rs.getString(1)+";name " + rs.getString(6)));
                            map.put(key,1);
                }
            }
        }catch (SQLException e) {
            e.printStackTrace();
        }                
        endQuery(rs);
        System.out.println("\nunique mirRNA refseq transcripts: "+ transcripts.size());
        Collections.sort(transcripts);
        return transcripts;
    }
    
    /**
     * Loads miRNA rows from wgRna outside alternative contigs, keeping one entry per chromosome,
     * strand code, start and end; strand text other than + or - ends the process via
     * convertStrand.
     */
    public Vector<gComponent> getMiRNA(Connection conn) {
        
        Vector<gComponent> regions = new Vector();            
        HashMap<String,Integer> map = new HashMap();
        String query = "SELECT DISTINCT chrom,chromStart,chromEnd,name,strand FROM wgRna where type = 'miRNA'";
        ResultSet rs = executeQuery(conn,query);
        if(rs == null)
            return null;
        try {
            while (rs.next()) {
                
                // don't want alternative chromosomes
                String chr = rs.getString(1).replace("chr","");
                if(chr.contains("hap") || chr.contains("random"))
                    continue;
                
                int cStart = rs.getInt(2);
                int cEnd = rs.getInt(3);
                String name = rs.getString(4);
                String strand_string = rs.getString(5);
                int strand = convertStrand(strand_string);
                
                String key = chr +"_"+ strand +"_"+ cStart+"_"+cEnd;                  
                if(!map.containsKey(key)) {
                    regions.add(new gComponent(chr, "ucsc", "miRNA", cStart, cEnd, strand,("id "+name)));
                    map.put(key,1);
                }
            }
            System.out.println("retrived "+regions.size()+" unique miRNA mappings");
            Collections.sort(regions);
        }catch (SQLException e) {
            e.printStackTrace();
        }
        endQuery(rs);
        return regions;
    }
    
    /**
     * Keeps the miRNAs from getMiRNA that overlap no RefSeq transcript on the same chromosome and
     * strand, ends inclusive. Each miRNA is checked against every transcript until its first hit,
     * so the ordering of refseqs does not change the result.
     */
    public Vector<gComponent> getMiRNA_nonGenic(Connection conn) {
        
        Vector<gComponent> regions = new Vector();            
        
        Vector<gComponent> miRNAs = getMiRNA(conn);
        Vector<gComponent> refseqs = getRefseqTranscripts(conn);
        Collections.sort(refseqs);
        
        for(gComponent mi : miRNAs) {
            
            boolean hasOverlap = false;
            for(gComponent refseq : refseqs){
               
               // Example: miRNA [500,600] and transcript [600,900] on one strand overlap because
               // 500 <= 900 and 600 >= 600.
               if( (mi.getSeqName().equals(refseq.getSeqName())) &&
                   (mi.getStrand().equals(refseq.getStrand())) &&
                   (mi.getStart() <= refseq.getEnd() && mi.getEnd() >= refseq.getStart()) ) {
                
                    hasOverlap = true;
                    break;
                }
            }
            if(!hasOverlap)
                regions.add(mi);
        }        
        System.out.println(regions.size()+" miRNAs not overlapping refseqs");
        return regions;
    }
    
    /**
     * Keeps miRNAs that overlap at least one CpG island on the same chromosome, ignoring strand
     * since getCGI gives every island strand 0; ends are inclusive and the scan stops at the first
     * hit.
     */
    public Vector<gComponent> getMiRNA_CGI(Connection conn) {
        
        Vector<gComponent> regions = new Vector();            
        
        Vector<gComponent> miRNAs = getMiRNA(conn);
        Vector<gComponent> CGIs = getCGI(conn);
        
        for(gComponent mi : miRNAs) {
            
            boolean hasOverlap = false;
            for(gComponent CGI : CGIs){
               
               if( (mi.getSeqName().equals(CGI.getSeqName())) &&
                   (mi.getStart() <= CGI.getEnd() && mi.getEnd() >= CGI.getStart()) ) {
                
                    hasOverlap = true;
                    break;
                }
            }
            if(hasOverlap)
                regions.add(mi);
        }        
        System.out.println(regions.size()+" miRNAs overlapping CpG islands");
        return regions;
    }
    
    /**
     * Returns each distinct row of chr1_rmskRM327 whose repFamily is L1 as a chr1_L1 component,
     * with the chr text removed from the chromosome and the repeat name as attribute text.
     */
    public Vector<gComponent> get_chr1_L1_repeats(Connection conn) {
        
        Vector<gComponent> regions = new Vector();            
                
        String query = "SELECT DISTINCT genoName,genoStart,genoEnd,strand,repName FROM chr1_rmskRM327 where repFamily = 'L1'";
        ResultSet rs = executeQuery(conn,query);
        if(rs == null)
            return null;
        try {
            while (rs.next()) {
                
                String chr = rs.getString(1).replace("chr","");
                int cStart = rs.getInt(2);
                int cEnd = rs.getInt(3);
                String strand_string = rs.getString(4);
                int strand = convertStrand(strand_string);
                String name = rs.getString(5);
                regions.add(new gComponent(chr, "ucsc", "chr1_L1", cStart, cEnd, strand,("id "+name)));
            }
            System.out.println("retrived "+regions.size()+" unique miRNA mappings");
            Collections.sort(regions);
        }catch (SQLException e) {
            e.printStackTrace();
        }
        endQuery(rs);
        System.out.println(regions.size()+" L1 repeats retrieved from chr1");
        return regions;
    }
    
    /**
     * Same as get_chr1_L1_repeats but selecting repFamily ERVK and typing components chr1_ERVK.
     */
    public Vector<gComponent> get_chr1_ERVK_repeats(Connection conn) {
        
        Vector<gComponent> regions = new Vector();            
                
        String query = "SELECT DISTINCT genoName,genoStart,genoEnd,strand,repName FROM chr1_rmskRM327 where repFamily = 'ERVK'";
        ResultSet rs = executeQuery(conn,query);
        if(rs == null)
            return null;
        try {
            while (rs.next()) {
                
                String chr = rs.getString(1).replace("chr","");
                int cStart = rs.getInt(2);
                int cEnd = rs.getInt(3);
                String strand_string = rs.getString(4);
                int strand = convertStrand(strand_string);
                String name = rs.getString(5);
                regions.add(new gComponent(chr, "ucsc", "chr1_ERVK", cStart, cEnd, strand,("id "+name)));
            }
            System.out.println("retrived "+regions.size()+" unique miRNA mappings");
            Collections.sort(regions);
        }catch (SQLException e) {
            e.printStackTrace();
        }
        endQuery(rs);
        System.out.println(regions.size()+" ERVK repeats retrieved from chr1");
        return regions;
    }
    
    
    /**
     * Looks up an affyMOE430 alignment for the probe, trying qName A: plus affyId first and B:
     * plus affyId only if that found nothing; only the first row of each query is used. The
     * chromosome comes from tName unchanged, so it keeps any chr prefix. Returns null when neither
     * lookup finds a row.
     */
    public gComponent getAffyProbe(Connection conn, String affyId) {
        
        gComponent c = null;
        String query = "SELECT strand,tName,tStart,tEnd FROM affyMOE430 where qName = ?";            
        ResultSet rs = executePreparedQuery(conn,query,"A:"+affyId);
        try {
            if(rs.next()) {
                c = new gComponent(rs.getString(2), "affy", "MOE430", rs.getInt(3), rs.getInt(4), 
                        convertStrand(rs.getString(1)), "id "+affyId);
            }
        }catch (SQLException e) {
            e.printStackTrace();
        }    
        endQuery(rs);
        
        // c is still null when the A: lookup returned no row or hit a read error, and either case
        // triggers the B: lookup.
        if(c == null) {
            query = "SELECT strand,tName,tStart,tEnd FROM affyMOE430 where qName = ?";            
            rs = executePreparedQuery(conn,query,"B:"+affyId);
            try {
                if(rs.next()) {
                    c = new gComponent(rs.getString(2), "affy", "MOE430", rs.getInt(3), rs.getInt(4), 
                            convertStrand(rs.getString(1)), "id "+affyId);
                }
            }catch (SQLException e) {
                e.printStackTrace();
            }    
            endQuery(rs);
        }
        return c;            
    }
}
