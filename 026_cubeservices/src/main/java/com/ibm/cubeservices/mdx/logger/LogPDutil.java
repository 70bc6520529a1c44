/*
 * Collects Cubing Services diagnostic files into a zip archive whose full path is the single
 * command-line argument. main finds the product home from the dbwsupport_root or dbwsupport_home
 * system properties and checks the Support directory and its cssupport_config.txt. It then feeds
 * every line of that file to saveLogFiles, which works as a line-driven state machine that fills
 * static arrays with report names and their directories. A final call with a null line switches
 * saveLogFiles into its output phase: it lists the fixed support info files, then the existing
 * .txt, .xml and .html files for each report with their .1 rollovers, then the core files named in
 * server_info.txt, writes every name to log_file_list.txt and zips them. All state lives in static
 * fields, so every collection call must come before the one null-line call, and the process always
 * ends through System.exit.
 */
package com.ibm.cubeservices.mdx.logger;

import com.ibm.datatools.dwe.support.utils.FileZipper;
import com.ibm.datatools.dwe.support.utils.ZipperException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 * 
 * This class reads support file and saves only CubeServer log files.
 *
 */
public class LogPDutil
{
    public static final String PROP_DBWSUPPORT_ROOT = "dbwsupport_root";   // Configuration directory.
    public static final String PROP_DBWSUPPORT_HOME = "dbwsupport_home";   // Configuration product home directory (if non-standard).
    public static final String PROP_CUBESERVER_HOME = "CubingServices";       // Configuration product home directory (standard).
    public static final String SUPPORT_DIR = "Support";                    // Support directory name.
    public static final String SUPPORT_INFO_FILE = "product_info.txt";     // Support product info file name.
    public static final String SUPPORT_FILE = "cssupport_config.txt";         // CubeServer support file name.
    public static final String SUPPORT_INFO_SERVER_FILE = "server_info.txt";     // Server info file name.
    public static final String SUPPORT_INFO_PROCESS_FILE = "process_info.txt";   // Process info file name.
    public static final String SUPPORT_INFO_SECURITY_FILE = "security_info.txt";  // Security info file name.
    private static String serverName = null;                               // Name of CubeServer.
    private static String supFile = null;                                 // Support file full path name.
    private static String supFileList = null;                             // Support file list write full path name.
    private static String supSrvList = null;                              // Server support file full path name.
    private static String homeDir = null;                                  // Product home directory.
    private static String altHomeDir = null;                               // Alternate product home directory.
    private static String supDir = null;                                   // Support directory full path name.
    /**
     * Read once when the class loads; main exits with code 1 when this property is unset.
     */
    private static final String rootDir = System.getProperty(PROP_DBWSUPPORT_ROOT);
    public static final String SUPPORT_LOGLIST_FILE = "log_file_list.txt";      // Written list of collected files.
    /**
     * The '<' handler stores a name while fileListIdx is below this value, so up to MAX_FILES+1
     * (151) report names fit, at indexes 0 through 150, which matches the array sizes set in main.
     */
    private static final int MAX_FILES = 150;                               // Max. number of output log file names.
    /**
     * Index of the last stored report name; -1 means none, and each store pre-increments it.
     */
    private static int fileListIdx = -1;                                    // Index to save file names.
    /**
     * Set when a '+' line opens a section and reset to -1 when ';' closes it; with the end index
     * it bounds the slots that receive the section's directories.
     */
    private static int fileListStartIdx = -1;                               // First file index of the current section.
    private static int fileListEndIdx = -1;                                 // Last file index of the current section.
    /**
     * Index of the last filled slot in finalFileList, -1 while empty; every add pre-increments it.
     */
    private static int finalFileListIdx = -1;
    /**
     * fileList, fileListDir and fileListAltDir are parallel: slot i of each directory array
     * belongs to report name i and stays null when its section set no such directory.
     */
    private static String[] fileList;                                // Log file names.
    private static String[] fileListDir;                             // Log directory names.
    private static String[] fileListAltDir;                          // Alternate log directory names.
    /**
     * Every path to be archived, in the order it is written to the list file; sized 2*MAX_FILES+1
     * (301) so that the capped adds, which reach index 299 at most, leave slot 300 for the list
     * file itself.
     */
    private static String[] finalFileList;
    private static boolean logParms = false;                         // Inside a log section of the support file.
    private static final String NL = System.getProperty("line.separator");
    /**
     * Set by a '.' line inside a section, then consumed and cleared by the closing ';' line, so it
     * applies only to that section's reports.
     */
    private static String logDir = null;                             // Log directory name.

    /**
     * Main method. 
     * 
     */
    public static void main(String argv[])
    {
        // Validate command line arguments.

        if (argv.length != 1) {
            // Exactly one argument, the archive path, is accepted; any other count exits with 99.
            System.out.println("Usage: LogPDutil archive_full_path");
            System.exit(99);
        }

        // Validate and delete archive full path name.

        String archName = argv[0];

        // arch keeps the path as given; archName below becomes its canonical form and is what gets
        // printed and later passed to saveLogFiles for zipping.
        File arch = new File(archName);

        try {
            archName = arch.getCanonicalPath();
        } catch (IOException ioe) {
            System.out.println("Archive: " + archName + " invalid file format.");
            System.exit(92);
        } catch (SecurityException se) {
            System.out.println("Archive: " + archName + " file name format access error.");
            System.exit(91);
        }

        System.out.println("Cubing Services PD archive: " + archName);

        try {
            // An existing archive file is removed so the zip is created fresh; a directory at that
            // path stops the run with exit 98.
            if (arch.exists()) {
                if (arch.isFile()) {
                    arch.delete();
                } else {
                    System.out.println("Archive: " + archName + " is directory.");
                    System.exit(98);
                }
            }
        } catch (Exception e) {
            System.out.println("Archive error.");
            System.exit(97);
        }

        // Validate archive directory.

        String archDir = arch.getParent();
        // The parent comes from the path as given, so a bare file name such as out.zip has no
        // parent and exits with 96.
        if (archDir == null) {
            System.out.println("Archive directory not specified.");
            System.exit(96);
        }

        File archDirFD = new File(archDir);

        try {
            // The archive's parent directory must already exist; it is not created here (exit 94).
            if (!archDirFD.exists()) {
                System.out.println("Archive directory: " + archDir + " does not exist.");
                System.exit(94);
            }
        } catch (SecurityException e) {
            System.out.println("Archive directory: " + archDir + " is not accessible.");
            System.exit(93);
        }

        // Initialize.

        fileList = new String[MAX_FILES+1];
        fileListDir = new String[MAX_FILES+1];
        fileListAltDir = new String[MAX_FILES+1];
        finalFileList = new String[MAX_FILES*2+1];

        // Without dbwsupport_root there is no default home, so the run stops with exit 1 even when
        // dbwsupport_home is set.
        if (rootDir == null) {
            System.out.println("Configuration root directory not specified.");
            System.exit(1);
        }

        // A non-empty dbwsupport_home replaces the <root>/CubingServices default completely; an
        // empty value is ignored.
        homeDir = rootDir + File.separator + PROP_CUBESERVER_HOME;

        String dbwHome = System.getProperty(PROP_DBWSUPPORT_HOME);
        if (dbwHome != null && dbwHome.length() > 0) homeDir = dbwHome;

        File homeFD = new File(homeDir);

        try {
            // Canonicalizing resolves '..' segments and links, so the Support path and every
            // listed support file start from a normalized home.
            homeFD = homeFD.getCanonicalFile();
        } catch (IOException e1) {
            System.out.println("Home directory access error.");
            System.exit(2);
        }

        // Open CubeServer Support file for input.

        try {
            homeDir = homeFD.getAbsolutePath();
        } catch (SecurityException e) {
            System.out.println("Cannot access the directory.");
            System.exit(3);
        }

        // Both the Support directory and the support file inside it are required; a missing one
        // stops the run (exit 4 or 6).
        supDir = homeDir + File.separator + SUPPORT_DIR;

        File supDirFD = new File(supDir);

        try {
            if (!supDirFD.exists()) {
                System.out.println("Support directory does not exist.");
                System.exit(4);
            }            
        } catch (SecurityException e) {
            System.out.println("Support directory is not accessible.");
            System.exit(5);
        }

        supFile = supDir + File.separator + SUPPORT_FILE;

        File supFileFD = new File(supFile);

        try {
            if (!supFileFD.exists()) {
                System.out.println("Support file does not exist.");
                System.exit(6);
            }            
        } catch (SecurityException e) {
            System.out.println("Support file is not accessible.");
            System.exit(7);
        }

        // The list of collected files is written into the Support directory and is itself archived
        // as the last entry.
        supFileList = supDir + File.separator + SUPPORT_LOGLIST_FILE;

        File supFileListFD = new File(supFileList);

        try {
            if(supFileListFD.exists()) {
                // A list left by an earlier run is removed before the new one is written.
                supFileListFD.delete();
            }
        } catch (SecurityException e) {
            System.out.println("Support file list cannot be created or erased.");
            System.exit(8);
        }

        supSrvList = supDir + File.separator + SUPPORT_INFO_SERVER_FILE;

        File supSrvListFD = new File(supSrvList);

        try {
            if (!supSrvListFD.exists()) {
                // Server info is optional: a null supSrvList makes the output phase skip core file
                // collection, while the info file itself is still checked on its own when the file
                // list is built.
                supSrvList = null;
                System.out.println("Server support file not found.");
            }            
        } catch (Exception e) {
            supSrvList = null;
            System.out.println("Server support file access error.");
        }

        FileReader inputFileReader = null;

        try {
            inputFileReader = new FileReader(supFileFD);
        } catch (FileNotFoundException e1) {
            System.out.println("Support file does not exist.");
            System.exit(6);
        }

        FileWriter outputFileWriter = null;

        try {
            outputFileWriter = new FileWriter(supFileListFD);
        } catch (IOException e1) {
            System.out.println("Support file list cannot be created or erased.");
            System.exit(8);
        }

        BufferedReader inputStream = new BufferedReader(inputFileReader);

        PrintWriter outputStream = null;

        try {
            outputStream = new PrintWriter(outputFileWriter);
        } catch (SecurityException e) {
            System.out.println("Support file list create access error.");
            System.exit(9);
        }

        String inLine = null;

        System.out.println("CubeServer log files are being collected.");

        try {
            // Each support file line goes to saveLogFiles in order with a null archive; the
            // section state kept between calls depends on that order.
            while ((inLine = inputStream.readLine()) != null) {
                saveLogFiles(outputStream, inLine, null);
            }
        } catch (IOException e) {
            System.out.println("Support file list I/O error.");
            System.exit(10);
        }

        // The null line switches saveLogFiles to its output phase, which writes the list, closes
        // outputStream and builds the archive at archName; it must come after every line has been
        // read.
        saveLogFiles(outputStream, null, archName);

        System.out.println("CubeServer log files have been collected.");

        // Reached only after the archive was built; archive and list errors exit earlier inside
        // saveLogFiles with codes 95, 11 or 12.
        System.exit(0);

    }
    /**
     * Log collection method.
     * 
     */
    private static void saveLogFiles(PrintWriter prt, String line, String arch)
    {
        // Called once per support file line (arch == null),
        // then once with line == null to write the file list and create the archive.

        if (line == null) {
            // Output phase: prt must still be open, and arch holds the canonical archive path from
            // main.
            File fd = null;

            // Write file list tag.

            prt.println(NL + ">file_list");

            // Save file names -- extract path names for directory or alternate directory.

            String supInfoFile = supDir + File.separator + SUPPORT_INFO_FILE;
            // Each fixed support file is listed and queued only if it exists, in the order product
            // info, support config, server info, process info, security info; these adds are not
            // capped and fill at most slots 0 to 4.
            fd = new File(supInfoFile);
            try {
                if (!fd.exists()) supInfoFile = null;
            } catch (Exception e) {
                supInfoFile = null;
            }
            if (supInfoFile != null) {
                prt.println(" " + supInfoFile);
                finalFileList[++finalFileListIdx] = supInfoFile;
            }

            // main sets and checks supFile before any call, so the config file is always listed.
            if (supFile != null) {
                prt.println(" " + supFile);
                finalFileList[++finalFileListIdx] = supFile;
            }

            String supInfoServerFile = supDir + File.separator + SUPPORT_INFO_SERVER_FILE;
            fd = new File(supInfoServerFile);
            try {
                if (!fd.exists()) supInfoServerFile = null;
            } catch (Exception e) {
                supInfoServerFile = null;
            }
            if (supInfoServerFile != null) {
                prt.println(" " + supInfoServerFile);
                finalFileList[++finalFileListIdx] = supInfoServerFile;
            }

            String supInfoProcessFile = supDir + File.separator + SUPPORT_INFO_PROCESS_FILE;
            fd = new File(supInfoProcessFile);
            try {
                if (!fd.exists()) supInfoProcessFile = null;
            } catch (Exception e) {
                supInfoProcessFile = null;
            }
            if (supInfoProcessFile != null) {
                prt.println(" " + supInfoProcessFile);
                finalFileList[++finalFileListIdx] = supInfoProcessFile;
            }

            String supInfoSecurityFile = supDir + File.separator + SUPPORT_INFO_SECURITY_FILE;
            fd = new File(supInfoSecurityFile);
            try {
                if (!fd.exists()) supInfoSecurityFile = null;
            } catch (Exception e) {
                supInfoSecurityFile = null;
            }
            if (supInfoSecurityFile != null) {
                prt.println(" " + supInfoSecurityFile);
                finalFileList[++finalFileListIdx] = supInfoSecurityFile;
            }

            fd = null;

            // Resolves each stored report name to a base path, then lists whichever of base.txt,
            // base.xml and base.html exist, each followed by its .1 file when that exists too.
            for (int i = 0; i <= fileListIdx; i++) {

                String fileName = fileList[i];
                if (fileName != null) {
                    fd = new File(fileName);
                    // A relative name is joined with the section's '.' log directory first; the
                    // ';' alternate directory is tried only when there is none, and a name with
                    // neither is dropped.
                    if (!fd.isAbsolute()) {
                        System.out.println("File: " + fileList[i] + " is using relative path.");
                        if (fileListDir[i] != null) {
                            System.out.println("Directory: " + fileListDir[i] + " used for file: " + fileList[i] + ".");
                            fileName = fileListDir[i] + File.separator + fileList[i];
                        } else if (fileListAltDir[i] != null) {
                            System.out.println("Base directory: " + fileListAltDir[i] + " used for file: " + fileList[i] + ".");
                            fileName = fileListAltDir[i] + File.separator + fileList[i];
                            // If none of the three report files exist under the alternate
                            // directory, only the last path component is kept: with alternate /a
                            // and name reports/daily, /a/reports/daily.txt, .xml and .html are
                            // tried, then /a/daily is used and checked only by the existence tests
                            // below.
                            if (!findFN(fileName + ".txt") && !findFN(fileName + ".xml") && !findFN(fileName + ".html")) {
                                System.out.println("File: " + fileName + " not found.");
                                fileName = fileListAltDir[i] + File.separator + stripFN(fileList[i]);
                                System.out.println("Trying: " + fileName + ".");
                            } else {
                                System.out.println("File: " + fileName + " was found.");
                            }
                        } else {
                            fileName = null;
                        }
                    } else {
                        // Absolute names are used as they are, ignoring any directory set by the
                        // section.
                        System.out.println("Absolute path used for file: " + fileList[i] + ".");
                    }

                    // saveFileName keeps the base path because fileName is reused for each
                    // extension and set to null when a file is missing.
                    String saveFileName = fileName;

                    // Save only existing report text files.

                    if (saveFileName != null) {
                        // Example: base /logs/q1 checks /logs/q1.txt and, only if that exists,
                        // /logs/q1.txt.1.
                        fileName = saveFileName + ".txt";
                        fd = new File(fileName);
                        try {
                            if (!fd.exists()) fileName = null;
                        } catch (Exception e) {
                            fileName = null;
                        }
                    }

                    if (fileName != null) {
                        prt.println(" " + fileName);
                        // Each report base name can add up to six entries: .txt, .xml and .html,
                        // each with a ".1" rollover file. Entries are capped like the core file
                        // entries, keeping the last slot for the support file list entry.
                        if (finalFileListIdx < MAX_FILES*2-1) finalFileList[++finalFileListIdx] = fileName;
                        fileName = fileName + ".1";
                        fd = new File(fileName);
                        try {
                            if (!fd.exists()) fileName = null;
                        } catch (Exception e) {
                            fileName = null;
                        }
                        if (fileName != null) {
                            prt.println(" " + fileName);
                            if (finalFileListIdx < MAX_FILES*2-1) finalFileList[++finalFileListIdx] = fileName;
                        }
                    }

                    // Save only existing report XML files.

                    if (saveFileName != null) {
                        // Each extension block rebuilds fileName from saveFileName, so a missing
                        // .txt does not stop the .xml or .html checks.
                        fileName = saveFileName + ".xml";
                        fd = new File(fileName);
                        try {
                            if (!fd.exists()) fileName = null;
                        } catch (Exception e) {
                            fileName = null;
                        }
                    }

                    if (fileName != null) {
                        prt.println(" " + fileName);
                        if (finalFileListIdx < MAX_FILES*2-1) finalFileList[++finalFileListIdx] = fileName;
                        fileName = fileName + ".1";
                        fd = new File(fileName);
                        try {
                            if (!fd.exists()) fileName = null;
                        } catch (Exception e) {
                            fileName = null;
                        }
                        if (fileName != null) {
                            prt.println(" " + fileName);
                            if (finalFileListIdx < MAX_FILES*2-1) finalFileList[++finalFileListIdx] = fileName;
                        }
                    }

                    // Save only existing report HTML files.

                    if (saveFileName != null) {
                        fileName = saveFileName + ".html";
                        fd = new File(fileName);
                        try {
                            if (!fd.exists()) fileName = null;
                        } catch (Exception e) {
                            fileName = null;
                        }
                    }

                    if (fileName != null) {
                        prt.println(" " + fileName);
                        if (finalFileListIdx < MAX_FILES*2-1) finalFileList[++finalFileListIdx] = fileName;
                        fileName = fileName + ".1";
                        fd = new File(fileName);
                        try {
                            if (!fd.exists()) fileName = null;
                        } catch (Exception e) {
                            fileName = null;
                        }
                        if (fileName != null) {
                            prt.println(" " + fileName);
                            if (finalFileListIdx < MAX_FILES*2-1) finalFileList[++finalFileListIdx] = fileName;
                        }
                    }

                }
            }

            // Process server file list.

            if (supSrvList != null) {
                // Core file names come from server_info.txt lines starting with '<', the name
                // being the rest of the line; other lines are skipped.
                File supSrvListFD = new File(supSrvList);
                FileReader inputFileReader = null;
                try {
                    inputFileReader = new FileReader(supSrvListFD);
                } catch (FileNotFoundException e1) {
                    // If the file can no longer be opened, setting supSrvListFD to null skips core
                    // collection instead of ending the run.
                    supSrvListFD = null;
                    System.out.println("Server support file not found.");
                }

                BufferedReader inputStream = null;
                if (supSrvListFD != null) {
                    inputStream = new BufferedReader(inputFileReader);
                    String inLine = null;
                    System.out.println("Core files are being collected.");
                    try {
                        while ((inLine = inputStream.readLine()) != null) {
                            if (inLine.startsWith("<")) {
                                String fnm = inLine.substring(1);
                                prt.println(" " + fnm);
                                // Core files share the index-299 cap with report files; once it is
                                // reached, each further core file is reported and left out.
                                if (finalFileListIdx < MAX_FILES*2-1) {
                                    finalFileList[++finalFileListIdx] = fnm;
                                } else {
                                    System.out.println("Core file: " + fnm + " will not be collected (too many files).");
                                }
                            }
                        }
                    } catch (IOException e) {
                        System.out.println("Server support file read error.");
                        System.exit(12);
                    }
                    System.out.println("Core files have been collected.");
                }
            }

            // Write final output line.

            prt.println(" " + supFileList);
            // The list file's own path is added without a cap; it lands at index 300 at most, the
            // array's last slot.
            finalFileList[++finalFileListIdx] = supFileList;

            // Close support list file.

            try {
                // Closing flushes the list file before it is zipped, so the archive holds the
                // complete list.
                prt.close();
            } catch (Exception ex) {
                System.out.println("Support file list close error.");
                System.exit(11);
            }

            // Create archive.

            if (finalFileListIdx < 0) {
                System.out.println("No files saved.");
            }

            try {
                FileZipper zipper = new FileZipper(arch, true);
                List<String> fileList = new Vector<String>();
                // The queued paths are handed to FileZipper in the same order they were written to
                // the list file.
                for (int i = 0; i <= finalFileListIdx; i++) {
                    fileList.add(finalFileList[i]);
                }
                zipper.addFiles(fileList);
                zipper.close();
            } catch (ZipperException ze) {
                System.out.println("Archive error: " + ze.getExceptionMessage());
                // A failed archive is deleted so no partial zip stays at arch, then the run exits
                // with 95.
                File zipFile = new File(arch);
                try {
                    zipFile.delete();
                } catch (Exception ex) { /* Ignore exception. */ }
                System.exit(95);
            }

            return;
        }

        // Outside a log section, ignore lines until a section start tag "+" is found.

        if (!logParms) {
            // A '+' line opens a section: any earlier alternate directory is cleared, and the
            // section's reports will start at the next free slot.
            if (line.startsWith("+")) {
                logParms = true;
                altHomeDir = null;
                // When the report list is already full, the start index lies past the last stored
                // entry, so the ';' handler stamps no directories for this section.
                fileListStartIdx = fileListIdx + 1;
                fileListEndIdx = -1;
            }            
            return;
        }

        // If log directory variable line, save it.

        if (line.startsWith(".")) {
            // Directory lines have the form '.name = value'; the text after the first ' = '
            // becomes logDir, so '.LOGDIR = /var/cs' gives /var/cs, and a line without ' = ' is
            // ignored.
            int off = line.indexOf(" = ", 1);
            if (off > 0) logDir = line.substring(off+3);
            return;
        }

        // If report line, save it.

        if (line.startsWith("<")) {
            // Report lines use the same 'name = value' form; the value goes to the next index
            // while fileListIdx is below MAX_FILES, so reports past the 151st are dropped without
            // a message.
            if (fileListIdx < MAX_FILES) {
                int off = line.indexOf(" = ", 1);
                if (off > 0) fileList[++fileListIdx] = line.substring(off+3);
            }
            return;
        }

        // If end-of-section tag ";", end section.

        if (line.startsWith(";")) {
            // A ';' line closes the section; any text after ';' becomes the alternate base
            // directory, so ';/opt/cs' gives /opt/cs.
            if (line.length() > 1) {
                altHomeDir = line.substring(1);
            }
            fileListEndIdx = fileListIdx;
            if (logDir != null) {
                // The section's log and alternate directories are copied onto each report stored
                // since its '+' line; a section with no reports has its start above its end and
                // stamps nothing.
                for (int i=fileListStartIdx; i<=fileListEndIdx; i++) {
                    fileListDir[i] = logDir;
                }
            }
            // Clearing here keeps one section's directories from carrying into the next.
            logDir = null;
            if (altHomeDir != null) {
                for (int i=fileListStartIdx; i<=fileListEndIdx; i++) {
                    fileListAltDir[i] = altHomeDir;
                }
            }
            altHomeDir = null;
            fileListEndIdx = -1;
            fileListStartIdx = -1;
            logParms = false;
            return;
        }

        // If CubeServer title line, save CubeServer name.

        if (line.startsWith(">")) {
            // Title lines are seen only inside a section, since lines outside one return early;
            // the name is kept in serverName and printed, and lines with any other first character
            // fall through and are ignored.
            serverName = line.substring(1);
            System.out.println("Found CubeServer: " + serverName);
            return;
        }

    }
    /**
     * Check if file exists.
     * 
     */
    private static boolean findFN(String fn)
    {
        // Returns false for a null name or when the existence check throws; otherwise it returns
        // the result of File.exists().
        boolean found = false;
        if (fn == null) return found;
        File fd = new File(fn);
        try {
            if (!fd.exists()) found = false;
            else found = true;
        } catch (Exception e) {
            found = false;
        }
        return found;
    }
    /**
     * Strip file from path and return file name.
     * 
     */
    private static String stripFN(String fn)
    {
        // Returns the part after the last '/' or '\': 'logs/daily' gives 'daily'; an empty name,
        // one ending in a separator, or one with no separator comes back unchanged.
        if (fn.length() < 1) return fn;
        if (fn.substring(fn.length()-1).equals("/") || fn.substring(fn.length()-1).equals("\\")) return fn;
        int lastSep = -1;
        for (int i=0; i<fn.length(); i++) {
            // Scans the whole string so lastSep ends at the final separator of either kind.
            if (fn.substring(i, i+1).equals("/") || fn.substring(i, i+1).equals("\\")) lastSep = i;
        }
        if (lastSep == -1) return fn;
        // The pre-increment skips the separator itself.
        return fn.substring(++lastSep);
    }
}
