package parameters;

import annotations.GFFParser;
import annotations.gComponent;

import cluster.ClusterFileParser;
import cluster.DataMatrixCluster;

import indexing.LookupDataMatrix;
import indexing.LookupDataMatrixFileParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import stats.RegionStatsParser;
import stats.SampleStats;

/**
 * This class represents parameters that can be used in various parts of the Spark program.
 */
public class ParameterAccessor {

  // Loggers
  private static Logger logger = Logger.getLogger(ParameterAccessor.class.getName());

  /* (Name) --> Letter 1 --> Letter 2 --> Letter 3 --> Letter 4 --> List<String> */
  protected Map<String,Map<String,Map<String,Map<String,List<String>>>>> nameHash;

  /* (Name) --> Cluster Index */
  protected Map<String,Integer> name2Cluster;

  /* (Name) --> Index in cluster*/
  protected Map<String,Integer> name2ClusterIndex;

  // Arrays that contain data. They are null unless they get called
  protected List<DataMatrixCluster> fClusters;
  /**
   * Each of these stays null until its populate method succeeds. The getters populate on first
   * use, so a failed load is tried again on the next call.
   */
  protected List<gComponent> fRegions;
  protected LookupDataMatrix fLookupMatrix;
  protected List<SampleStats> fStats;
  protected List<SampleStats> fNormStats;



  /**
   * Builds the maps from region names to their cluster index and to their
   * index within that cluster
   */
  protected void buildNameLookups(List<DataMatrixCluster> clusters, List<gComponent> regions) {
    // Names are lower-cased before they are stored, so lookups must use lower case. Regions
    // without a "Name" attribute are skipped. Member pointers index into regions and must be in
    // range. When a name occurs more than once, the last cluster and position visited win.
    name2Cluster = new HashMap<String,Integer>(regions.size());
    name2ClusterIndex = new HashMap<String,Integer>(regions.size());

    // i = cluster index
    for(int i = 0; i < clusters.size(); i++) {

      // Declare the cluster we're dealing with
      DataMatrixCluster c = clusters.get(i);
      
      // Retrieve the list of members from the cluster that are indices into
      // the Region List objects
      List<Integer> members = c.getMemberPointers();

      // For each member
      for(int j = 0; j < members.size(); j++) {

        // Get the member index
        int index = members.get(j);

        // If the region has a name parameter
        if(regions.get(index).getAttributes().containsKey("Name")) {

          // Retrieve the name
          String name = regions.get(index).getAttributes().get("Name").toLowerCase();
          // i = cluster
          name2Cluster.put(name, i);

          // j = index in cluster
          name2ClusterIndex.put(name, j);
        }
      }
    }
  }



  /**
   * Builds a map of a map of a map of a map of list of names. The map represents
   * a tree where the keys of the innermost hashmap represents letters of 
   * existing names in the data
   */
  protected void buildNameHash(List<gComponent> regions) {

    // This map breaks each word into it's components in the form a tree
    nameHash = new HashMap<String,Map<String,Map<String,Map<String,List<String>>>>>(26);

    // The tree is rebuilt from scratch on every call. Each named region is filed under cumulative
    // prefixes of its lower-cased name, e.g. "abcdef" under "a", "ab", "abc", "abcd". Shorter
    // names are padded with spaces, so "ab" lands under "ab " and then "ab  ".
    for(gComponent region : regions) {

      // If there is a "Name" field in the region
      if(region.getAttributes().containsKey("Name")) {
        String name = region.getAttributes().get("Name").toLowerCase();

        // Determine the first four letter, a shorter name padded with blanks to four
        String[] letters = (" " + name + "   ").split(""); // letters from index 1, as Java 7 split it

        // Set up the letter groupings
        String c1 = " ";
        String c2 = " ";
        String c3 = " ";
        String c4 = " ";            

        // Only the first four characters shape the tree; longer names share the leaf of their
        // four-letter prefix.
        for(int i = 1; i < letters.length; i++) {
          if(i == 1) {

            // Get the first letter
            c1 = letters[i];

            // Add it to the name hash if it doesn't currently exist
            if(!nameHash.containsKey(c1)) {
              nameHash.put(c1, new HashMap<String,Map<String,Map<String,List<String>>>>(26));
            }
          } else if(i == 2) {

            // Get the second letter, combine it with the first
            c2 = c1 + letters[i];
            if(!nameHash.get(c1).containsKey(c2)) {
              nameHash.get(c1).put(c2, new HashMap<String,Map<String,List<String>>>(26));
            }
          } else if(i == 3) {

            // Get the third letter, combine it with the second
            c3 = c2 + letters[i];
            if(!nameHash.get(c1).get(c2).containsKey(c3)) {
              nameHash.get(c1).get(c2).put(c3, new HashMap<String,List<String>>(26));
            }
          } else if(i == 4) {

            // Get the fourth letter, combine it with the third
            c4 = c3 + letters[i];
            if(!nameHash.get(c1).get(c2).get(c3).containsKey(c4)) {
               nameHash.get(c1).get(c2).get(c3).put(c4,new ArrayList<String>());
            }

            // Add the new name to the list
            if(!nameHash.get(c1).get(c2).get(c3).get(c4).contains(name)) {

              nameHash.get(c1).get(c2).get(c3).get(c4).add(name);
            }
          } else {
            
            // If our string is longer than 4 letters, break
            break;
          }  
        }
      } else {
        continue;
      }
    }
  }


  /**
   * Gets a list of clusters
   *
   * @param param
   * @return clusters
   */
  public List<DataMatrixCluster> getClusters(Parameters param) {
    // If parsing fails, the error is logged and null is returned. fClusters stays null, so the
    // next call tries again.
    if(fClusters == null) {
      try{
        populateClusters(param);
      } catch(IOException ex) {
        logger.severe(getClass() + ": " + ex.getMessage());
      }
    }
    return fClusters;
  }


  /**
   * Get a cluster index from a gene name
   *
   * @param name
   * @return clusterIndex
   */
  public int getClusterIndex(String name) {
    // Returns -1 when the lookups have not been built or the name is unknown. Keys are lower case,
    // and the name is not lower-cased here.
    if(name2Cluster != null && name2Cluster.containsKey(name)) {
      return name2Cluster.get(name);
    } else {
      return -1;
    }
  }


  /**
   * Gets the map from names to cluster indices
   */
  public Map<String, Integer> getClusterHash() {
    return name2Cluster;
  }


  /**
   * Gets the map from names to indices within their clusters
   */
  public Map<String, Integer> getClusterIndexHash() {
    return name2ClusterIndex;
  }


  /**
   * Get a seq position in a cluster from a gene name
   *
   * @param name
   * @return seqInClusterIndex
   */
  public int getIndexInCluster(String name) {
    // Same rules as getClusterIndex: -1 when absent, and keys are lower case.
    if(name2ClusterIndex != null && name2ClusterIndex.containsKey(name)) {
      return name2ClusterIndex.get(name);
    } else {
      return -1;
    }
  }
  

  /**
   * Gets the lookup matrix
   *
   * @param param
   * @return lookupMatrix
   */
  public LookupDataMatrix getLookupMatrix(Parameters param) {
    // Unlike the cluster and region getters, nothing is caught here.
    if(fLookupMatrix == null) {
      populateLookupMatrix(param);
    }
    return fLookupMatrix;
  }



  /**
   * Get the member pointers for a cluster
   *
   * @param param
   * @param i
   * @return memberPointers
   */
  public List<Integer> getMemberPointers(Parameters param, int i) {
    // i must be a valid cluster index; the second getClusters call returns the cached list.
    if(getClusters(param) != null) {
      DataMatrixCluster cluster = getClusters(param).get(i);
      return cluster.getMemberPointers();
    } else {
      return null;
    }
  }


  public Map<String,Map<String,Map<String,Map<String,List<String>>>>> getNameHash() {
    return nameHash;
  }


  /**
   * Gets the normalization stats data list.
   *
   * @return normStats
   */
  public List<SampleStats> getNormStats(Parameters param) {
    if(fNormStats == null) {
      populateNormStats(param);
    }
    return fNormStats;
  }
  

  /**
   * Gets the number of clusters
   *
   * @param Param parameters class object
   * @return numClusters
   */
  public int getNumClusters(Parameters param) {
    if(getClusters(param) != null) {
      return getClusters(param).size();
    } else {
      return 0;
    }
  }

 
  /**
   * Gets the number of samples
   *
   * @param Param parameters class object
   * @return numSamples
   */
  public int getNumSamples(Parameters param) {
    if(getLookupMatrix(param) != null) {
      return getLookupMatrix(param).getNumSamples();
    } else {
      return 0;
    }
  }


  
  /**
  * Looks up the names that start with the letters of the query.
  *
  * @return List of possible names that match the query name returned in alphabetical order.
  */
  public List<String> getPossibleNames(String query) {

    // If the query is null return nothing
    if(query == null || query == "") {
      // Null and empty queries give null, as do queries whose prefix is not in the tree. A known
      // prefix gives every name filed below it.
      return null;
    }

    List<String> p = new ArrayList<String>();

    // Convert the name to lower case so it gets found
    query = query.toLowerCase();

    // Determine the first four letter
    String[] letters = (" " + query).split(""); // letters from index 1, as Java 7 split it

    // Set up the letter groupings
    String c1 = "";
    String c2 = "";
    String c3 = "";
    String c4 = "";

    // If there is at least one letter
    if(letters.length > 1) {

      // Set c1
      c1 = letters[1];

      // If there are no genes that have a starting letter
      if(nameHash == null || !nameHash.containsKey(c1)) {
        // This also returns null when the name tree has not been built yet.
        return null;
      } else if(letters.length == 2) {

        // Add all possible names to the list
        for(String c_2 : nameHash.get(c1).keySet()) {
          for(String c_3 : nameHash.get(c1).get(c_2).keySet()) {
           for(String c_4 : nameHash.get(c1).get(c_2).get(c_3).keySet()) {
            p.addAll(nameHash.get(c1).get(c_2).get(c_3).get(c_4));
           }
          }
        }
      } 
      // If there is a second letter, try to identify it
      if(letters.length > 2) {

        // Each further letter narrows the search by one level. Characters past the fourth are
        // ignored, so "abcdx" returns every name filed under "abcd".
        c2 = c1 + letters[2];
        if(nameHash == null || !nameHash.get(c1).containsKey(c2)) {
          return null;
        } else if(letters.length == 3) {
          // Add all possible names to the list
          for(String c_3 : nameHash.get(c1).get(c2).keySet()) {
           for(String c_4 : nameHash.get(c1).get(c2).get(c_3).keySet()) {
            p.addAll(nameHash.get(c1).get(c2).get(c_3).get(c_4));
           }
          }
        }
      }
 
      // If there is a third letter, try to identify it
      if(letters.length > 3) {
        
        c3 = c2 + letters[3];
        if(nameHash == null || !nameHash.get(c1).get(c2).containsKey(c3)) {
          return null;
        } else if(letters.length == 4) {

          // Add all possible names to the list
          for(String c_4 : nameHash.get(c1).get(c2).get(c3).keySet()) {
            p.addAll(nameHash.get(c1).get(c2).get(c3).get(c_4));
          }
        }
      }

      // If there is a fourth letter, try to identify it
      if(letters.length > 4) {

        c4 = c3 + letters[4];
        if(nameHash == null || !nameHash.get(c1).get(c2).get(c3).containsKey(c4)) {
          return null;
        } else {
          // p becomes the stored leaf list itself, so the sort below reorders it inside nameHash,
          // and the caller receives that same list.
          p = nameHash.get(c1).get(c2).get(c3).get(c4);
        }
      }


      //  Sort the names by alphabetical order, capitalized automatically sorted first
      Collections.sort(p);
      return p;

    // If there is no letter
    } else {
      return p;
    }

  }


  

  /**
   * Gets a list of features (defined by start and end coordinates)
   *
   * @param param parameter encapsulator
   * @return List of features
   */
  public List<gComponent> getRegions(Parameters param) {
    if(fRegions == null) {
      try {
        populateRegions(param);
      } catch(IOException ex) {
        logger.severe(getClass() + ": " + ex.getMessage());
      }
    }
    return fRegions;
  }


  /**
   * Returns all possible sample names
   *
   * @return List of sample names
   */
  public List<String> getSampleNames(Parameters param) {
    if(getLookupMatrix(param) != null) {
      return getLookupMatrix(param).getSampleNames();
    } else {
      return null;
    }
  }




  /**
   * Gets the stats data list.
   *
   * @return stats
   */
  public List<SampleStats> getStats(Parameters param) {
    if(fStats == null) {
      populateStats(param);
    }
    return fStats;
  }




  //------------------------------- Populating arrays methods ---------------------------------



  /**
   * Populates all arrays
   *
   * @param param parameter encapsulator
   */
  public void populate(Parameters param) throws IOException {
    // Name lookups are built last because they read both clusters and regions.
    populateLookupMatrix(param);
    populateClusters(param);
    populateStats(param);
    populateNormStats(param);
    populateRegions(param);

    // Set the name lookups
    buildNameLookups(param.getClusters(), param.getRegions());
  }


  /**
   * Populates the LookUpDataMatrix token
   * 
   * @param param parameter encapsulator
   */
  public void populateLookupMatrix(Parameters param) {
    File[] indexFiles = param.getIndexFiles();
    File dataDir = param.getDataDir();
    LookupDataMatrixFileParser parser = new LookupDataMatrixFileParser();
    // The first index file creates the matrix and the rest are added to it; at least one index
    // file is required.
    LookupDataMatrix lMatrix = parser.readNewMatrix(indexFiles[0], dataDir);
    for(int i = 1; i < indexFiles.length; i++) {
      lMatrix = parser.addToMatrix(indexFiles[i], dataDir, lMatrix);
    }
    setLookupMatrix(lMatrix);
  }


  /**
   * Populates the clusters
   *
   * @param param
   */
  public void populateClusters(Parameters param) throws IOException {
    File cDir = param.getClusterDir();

    ClusterFileParser cParser = new ClusterFileParser();
    List<DataMatrixCluster> clusters = cParser.parseClusters(cDir);
    // Sorting uses the clusters' natural order, and the cluster indices in name2Cluster follow
    // this sorted order.
    Collections.sort(clusters);
    setClusters(clusters);
  }


  /**
   * Populates the stats from the stats file
   * 
   * @param param parameter encapsulator
   */
  public void populateStats(Parameters param) {
    File[] statsFiles = param.getStatsFiles();
    // With no stats files, fStats stays null and getStats calls this again each time. The stats
    // keep the order of the files.
    if(statsFiles != null) {      
      List<SampleStats> stats = new ArrayList<SampleStats>(statsFiles.length);
      RegionStatsParser sParser = new RegionStatsParser();
      for(File sFile : statsFiles) {
        stats.add(sParser.readStats(sFile.getAbsolutePath()));
      }
      setStats(stats);
    }
  }


  /**
   * Populates the normalization stats from the norm stats files
   * 
   * @param param parameter encapsulator
   */
  public void populateNormStats(Parameters param) {
    File[] normStatsFiles = param.getNormStatsFiles();

    // With no norm stats files, fNormStats stays null and getNormStats calls this again each time.
    if(normStatsFiles != null) {      
      List<SampleStats> nStats = new ArrayList<SampleStats>(normStatsFiles.length);
      RegionStatsParser sParser = new RegionStatsParser();
      for(File sFile : normStatsFiles) {
        nStats.add(sParser.readStats(sFile.getAbsolutePath()));
      }
      setNormStats(nStats);
    }
  }


  /**
   * Populates the regions token
   * 
   * @param param parameter encapsulator
   */
  public void populateRegions(Parameters param) throws IOException {
    File regionFile = param.getRegionFile();
    int usWin = param.getUpstreamWin();
    int dsWin = param.getDownstreamWin();

    System.out.print("processing regions file\n");
    List<gComponent> regions = new ArrayList<gComponent>();
   
    // Determine the file extension
    String[] parts = regionFile.getName().split("\\.");
    // The extension is the text after the last dot; a name without a dot yields the whole name.
    String ext = parts[parts.length-1];

    // Only gff files are supported
    if(ext.equalsIgnoreCase("gff")) {
      GFFParser parser = new GFFParser();
      regions = parser.readFile(regionFile);
    } else {
      System.err.println("Indexer Error:\n" +
          "Cannot parse regions file: " + regionFile +
          "Unknown file extension: " + ext + "\n");
      // Any extension other than gff, in any letter case, ends the program with status 1.
      System.exit(1);
    }  

    // Adjust regions for upstream and downstream
    if(usWin > 0 || dsWin > 0) {
      for(int i = 0; i < regions.size(); i++) {
        gComponent region = regions.get(i);
        region.setStart(region.getStart() - usWin);
        region.setEnd(region.getEnd() + dsWin);
        regions.set(i, region);
      }
    }

    // Set the regions
    setRegions(regions);

    // Build hash of names
    buildNameHash(getRegions(param));
  }



  //------------------------------- Set values for arrays --------------------------------
 

  /**
   * Sets the clusterHash
   */
  public void setClusterHash(Map<String,Integer> hash) {
    name2Cluster = hash;
  }


  /**
   * Sets the clusterIndexHash
   */
  public void setClusterIndexHash(Map<String,Integer> hash) {
    name2ClusterIndex = hash;
  }
  

  /**
   * Sets the cluster data list.
   *
   * @param clusters The clusters to set.
   */
  public void setClusters(List<DataMatrixCluster> clusters) {
    this.fClusters = clusters;
  }


  /**
   * Sets the LookupDataMatrix Token
   *
   * @param lookupMatrix The LookupDataMatrix to set.
   */
  public void setLookupMatrix(LookupDataMatrix lookupMatrix) {
    this.fLookupMatrix = lookupMatrix;
  }


  /**
   * Sets the normalization stats data list.
   *
   * @param nStats The data list to set.
   */
  public void setNormStats(List<SampleStats> nStats) {
    this.fNormStats = nStats;
  }


  /**
   * Sets the region data list.
   *
   * @param regions The regions to set.
   */
  public void setRegions(List<gComponent> regions) {
    this.fRegions = regions;
  }


  /**
   * Sets the stats data list.
   *
   * @param stats The data list to set.
   */
  public void setStats(List<SampleStats> stats) {
    this.fStats = stats;
  }


  //--------------------- Update parameters ----------------------------------//


  /**
   * Updates the cluster data in the parameters class with new cluster data
   *
   * @param clusters List of new clusters
   */
  public void updateClusters(Parameters param, List<DataMatrixCluster> clusters) {
    // The cluster count follows the new list. Name lookups are rebuilt because cluster indices may
    // have changed.
    param.setKvalue(clusters.size());
    param.setClusters(clusters);

    // Set the name lookups
    buildNameLookups(clusters, param.getRegions());
  }



  /**
   * Updates the cluster data in the parameters class with new cluster data from a 
   * subset of clusters. Allows size to be different.
   *
   * @param param Parameters being updated
   * @param subClusters List of clusters to be updated. Ordered from top to bottom
   * @param cIndex index of the cluster, relative to all clusters, where the
   * subClusters are inserted
   * @param newK Total number of k in the newCluster
   */
  public void updateClusters(Parameters param, List<DataMatrixCluster> subClusters, int cIndex, int newK) {
    
    // Update the number of clusters
    param.setKvalue(newK);

    // Create a list to store the subClusters
    List<DataMatrixCluster> newClusters = new ArrayList<DataMatrixCluster>(newK);

    // The cluster at cIndex is replaced by one clone of it per subcluster, each carrying that
    // subcluster's values and members; the others are cloned in place. For example, 5 clusters
    // with cIndex 2 and 3 subclusters give 7, and old clusters 3 and 4 move to 5 and 6. newK is
    // set as given and is not checked against the result. If cIndex is out of range, nothing is
    // replaced.
    List<DataMatrixCluster> prevClusters = param.getClusters();

    // Iterate over original clusters, and insert new genes where old genes
    // used to reside
    for(int i = 0; i < prevClusters.size(); i++) {

      // When you find the index, put the new clusters at that position
      if(i == cIndex) {
        for(int j = 0; j < subClusters.size(); j++) {
          DataMatrixCluster newCluster = prevClusters.get(i).clone();
          DataMatrixCluster subCluster = subClusters.get(j);
          newCluster.setValues(subCluster.getValues().clone());
          newCluster.setMemberPointers(subCluster.getMemberPointers());

          // Add cluster to the list
          newClusters.add(newCluster);
        }
      
      // Otherwise, copy the old cluster
     } else {
      
        // Get a cluster to be moved to the new cluster
        DataMatrixCluster newCluster = prevClusters.get(i).clone();
        newClusters.add(newCluster);
      }
    }
    
    // Replace old cluster with new clusters
    param.setClusters(newClusters);

    // Set the name lookups
    buildNameLookups(param.getClusters(), param.getRegions());
  }


  /**
   * Updates the region data in the parameters class with new region data
   *
   * @param param Parameters being updated
   * @param regions List of new regions
   */
  public void updateRegions(Parameters param, List<gComponent> regions) {
    
    // Update regions
    param.setRegions(regions);
    
    // Update the name hash
    buildNameHash(regions);
  } 
}
