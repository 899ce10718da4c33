package overlay;

import cluster.DataMatrixCluster;

import gui.PatternBrowserGUI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import parameters.DisplayData;
import parameters.Parameters;

import preProcessing.PreProcessing;

/**
 * Adds data files to the parameters shown in the GUI. Only the new files are preprocessed, then a
 * clone of the parameters, with old and new files merged and cluster means recomputed, is
 * registered.
 */
public class OverlayRun implements Runnable {

  // Loggers
  private static Logger logger = Logger.getLogger(OverlayRun.class.getName());

  protected PatternBrowserGUI gui;
  protected DisplayData dData;
  protected File[] dFiles;
    

  public OverlayRun(PatternBrowserGUI gui, DisplayData dData, File[] dFiles) {
    this.gui = gui;
    this.dData = dData;
    this.dFiles = dFiles;
  }  


  public void run() {
    
    // Create properties required for creating a new Parameters object

    Parameters param = dData.getParam();

    // Clone properties so all original properties are present
    Properties newProps = (Properties) param.getProps().clone();
   
    // Provide them with the data file names and colLabels
    // On the way, create the strings to be used
    String fns = "";
    String colLabel = "";
    // One column label is taken per file, so labels line up with file names by position.
    for(int i = 0 ; i < dFiles.length; i++) {
      if(i != dFiles.length - 1) {
        fns += dFiles[i].getName() + ",";
        colLabel += param.getNextColLabel() + ",";
      } else {
        fns += dFiles[i].getName();
        colLabel += param.getNextColLabel();
      }
    }
    newProps.setProperty("dataFiles", fns);
    newProps.setProperty("colLabel", colLabel);

    // Preprocess the new data files and build a parameter object for them
    PreProcessing pp = null;
    Parameters newParam = null;
    try {

      // At this point newProps lists only the new files, so only those are preprocessed.
      pp = new PreProcessing(newProps, param.getAnalysisDir());
      pp.run();

      // Update new properties to include old properties
      fns = param.getProps().getProperty("dataFiles");
      // Old entries go first and new ones are appended, e.g. "a,b" and "c" give "a,b,c".
      fns = fns + "," + newProps.getProperty("dataFiles");
      newProps.setProperty("dataFiles", fns);

      // Update new properties to include old properties
      colLabel = param.getProps().getProperty("colLabel");
      colLabel = colLabel + "," + newProps.getProperty("colLabel");
      newProps.setProperty("colLabel", colLabel);

      newParam = param.clone();
      newParam.updateProperties(newProps);
      newParam.refreshData();
      
    } catch(IOException ex) {
      logger.severe(getClass() + ":" + ex.getMessage());
      newParam = null;
    } catch(IllegalArgumentException ex) {
      logger.severe(getClass() + ": " + ex.getMessage());
      newParam = null;
    }

    // On either failure the error is only logged and nothing reaches the GUI.
    if(newParam == null) {
      return;
    }
    
    System.out.println("computing new cluster means");
    
    List<DataMatrixCluster> newClusters = new ArrayList<DataMatrixCluster>(newParam.getNumClusters());
    for(DataMatrixCluster c : param.getClusters()) {
      // The clusters come from the original param; each clone gets its mean slice recomputed from
      // newParam's data.
      DataMatrixCluster nC = c.clone();

      // If the new data has absolute length, continue using the old cluster length
      // Else if the new data is relative length, use the newlength
      if(newParam.getAbsLength()) {
        nC.computeMeanSlice(
           newParam.getLookupMatrix(), 
           newParam.getPadValue(), 
           newParam.getBinSize(), 
           newParam.getAbsLength(),
           newParam.getNormType(),
           newParam.getStats());
      } else {
        nC.computeMeanSlice(
           newParam.getLookupMatrix(), 
           newParam.getPadValue(), 
           newParam.getNumBins(), 
           newParam.getAbsLength(),
           newParam.getNormType(),
           newParam.getStats());
      }
      
      newClusters.add(nC);
    }
    
    newParam.setClusters(newClusters);
    gui.registerOverlaidData(newParam);
    System.out.println("complete");
  }
}
