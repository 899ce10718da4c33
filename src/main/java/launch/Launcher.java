/*
 * Selects a run mode from the command-line arguments and starts it. With no arguments the GUI
 * runs, a lone -h or --help prints usage, and more than two arguments are parsed into a mode flag
 * and an analysis directory; any other count prints usage and exits. Logging is configured before
 * any mode starts, so each mode's log calls use that setup. Preprocessing and clustering each get
 * the analysis directory as a File and are run. An IOException or IllegalArgumentException from
 * either is logged and ends the process with status 1.
 */
package launch;

import gui.GUI;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import kMeansClustering.KMeansClusterGenerator;

import logging.LoggerInitialization;

import preProcessing.PreProcessing;

public class Launcher {

    // Loggers
    private static Logger logger = Logger.getLogger(Launcher.class.getName());

    public static void main(String[] args) {

        //-------------- Processing arguments ----------------
        String version = "v1.0";
        String name = "Spark";
        String eName = name + "-" + version + ".jar";
        String helpString = "\n" + name + " " + version + "\n\n" +
                "Usage:\n";
        helpString += "java -jar " + eName + " -p -a directoryPath (Proprocessing mode)\n";
        helpString += "java -jar " + eName + " -c -a directoryPath (Clustering mode)\n";
        helpString += "java -jar " + eName + " (GUI mode)\n";
        helpString += "\nOptions:\n";
        helpString += "-h [--help]\n";
        helpString += "-p [--preprocessing] - Uses preprocessing mode\n";
        helpString += "-c [--clustering]    - Uses clustering mode\n";
        helpString += "-a [--analysisDir]   - Specifies the analysis directory to use\n";
        helpString += "If no options are specified, the GUI is launched. ";
        helpString += "Only one of -p or -c should be specified.\n";
        
        // True only when no arguments are given; logger setup receives it, so GUI runs and
        // command-line runs configure logging differently.
        boolean useDialogs = args.length == 0; // GUI mode
        // -----------------------------------------------

      // Configure the Log output file
      try {
        // A failed log setup is rethrown unchecked, so no mode starts without logging configured.
        LoggerInitialization.setup(useDialogs);
      } catch(IOException e) {
        e.printStackTrace();
        throw new RuntimeException("Problem creating the log files");
      }    

        // If no arguments are specified --> GUI mode
        if(args.length == 0) {

            logger.fine("GUI mode");
            GUI g = new GUI();
            g.run();
        } else if(args.length == 1 && (args[0].equals("-h") || args[0].equals("--help"))) {
         
            // If you ask for help 
            System.out.println(helpString);
            System.exit(0);

        } else if(args.length > 2) {

            // Processing arguments
            String aDir = "";
            // Only counts above two reach this branch, so "-p -a" alone (two arguments) falls
            // through to the unexpected-arguments branch. If neither -p nor -c is given, the
            // arguments are still parsed but no mode runs and main returns.
            boolean p = false;
            boolean c = false;
            for(int i = 0; i < args.length; i++) {

                String arg = args[i];
                if(arg.equals("-a") || arg.equals("--analysisDir")) {
                    // If you are the last one without value
                    if(i == args.length - 1) {
                        // An -a with no following value cannot be satisfied, so usage is printed
                        // and the process exits with status 0.
                        System.out.println(helpString);
                        System.exit(0);
                    }
                    // The value after -a is consumed and i is advanced past it so it is not parsed
                    // as an option; for "-p -a data", i moves from 1 to 2 and the loop ends. A
                    // later -a overwrites an earlier one.
                    aDir = args[i+1];
                    i++;
                } else if(arg.equals("-p") || arg.equals("--preprocessing")) {
                    p = true;
                } else if(arg.equals("-c") || arg.equals("--clustering")) {
                    c = true;
                } else {
                    logger.severe("Unexpected arg: '" + arg + "'\n");
                    System.out.println(helpString);
                    System.exit(0);
                }
            }
            // Checked after the whole loop, so the positions of -p and -c in the arguments do not
            // matter.
            if(p && c) {
                logger.severe("Can only specify one of '-p' or '-c' options\n");
                System.out.println(helpString);
                System.exit(0);
            } 

            // Preprocessing Mode
            if(p) {
                logger.fine("Preprocessing mode");
                try {
                    PreProcessing pp = new PreProcessing(new File(aDir));
                    pp.run();

                } catch(IOException e) {
                    logger.severe(e.getMessage());
                    System.exit(1);
                } catch(IllegalArgumentException e) {
                    logger.severe(e.getMessage());
                    System.exit(1);
                }

            } else if (c) {
                logger.fine("K-means clustering mode");
                try {
                    KMeansClusterGenerator cg = new KMeansClusterGenerator(new File(aDir));
                    cg.run();

                } catch(IOException e) {
                    logger.severe(e.getMessage());
                    System.exit(1);
                } catch(IllegalArgumentException e) {
                    logger.severe(e.getMessage());
                    System.exit(1);
                }
            }


        } else {
            
            // Reached with exactly one argument that is not a help flag, or with exactly two
            // arguments.
            System.out.println(helpString);
            String eString = "Unexpected arguments:\n";
            for(String arg : args) {
                eString += "'" + arg + "'\n";
            }
            logger.severe(Launcher.class.getName() + ": " + eString);
            System.exit(0);
            
        }
    }
}
