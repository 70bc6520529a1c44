package com.ibm.cubeservices.mdx.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Overview of CubeServerConstants:
 * <p>
 * This class provides a collection of constant values that are used by
 * CubeViews and Multidimensional XMLA Services.
 * <p>
 */
public final class CubeServerConstants {

    // ================================
    // Cube states
    // ================================
    /**
     * Cube/CubeDef has been disabled.
     * This state only applies only if the cube is a ML cube.
     * Cubes/CubeDefs are automatically disabled if they cannot be started (ie, not in CS_RUNNING)
     * state).  If a cube/cubedef is in this state, it cannot be started.
     */
    public static final int CUBE_STATE_DISABLED = 0;
    /**
     * Cube/CubeDef is stopped.  All resources associated with the cube/cubedef are freed or
     * disabled.  Users can only view meta-data and manage the cube.
     */
    public static final int CUBE_STATE_STOPPED = 1;
    /**
     * Cube/CubeDef is starting.  During this state, all resources associated with the cube/cubedef
     * are being allocated or created.  Open DataCube queries are allowed, but cube cannot be STOPPED.
     */
    public static final int CUBE_STATE_STARTING = 2;
    /**
     * Cube/CubeDef is started and ready to execute queries.
     */
    public static final int CUBE_STATE_RUNNING = 3;
    /**
     * Cube/CubeDef is in an inconsistent state and cannot provide its usual functionality.
     * This should happen in Star cubes where the user has modified a table and added or deleted
     * columns, possibly invalidating the structure of a cube.  Cube must be brought to STOPPED state.
     */
    public static final int CUBE_STATE_STALE_HANDLE = 4;
    /**
     * Cube/CubeDef is stopping.  All resources associated with the cube/cubedef are being unallocated
     * or deleted.  Users cannot query the cube or modify it in any way.
     */
    public static final int CUBE_STATE_STOPPING = 5;

    // =====================================
    //   RepositoryCommon values
    // =====================================
    public static final int REPOSITORY_TYPE_FILE = 0;
    /**
     * Repository type codes; the values must stay stable because they select how the repository is
     * stored.
     */
    public static final int REPOSITORY_TYPE_DATABASE = 1;



    // ================================
    //   XMLA states
    // ================================
    public static final int XMLA_STATE_STOPPED = 0;
    public static final int XMLA_STATE_STARTED = 1;

    // ================================
    //   MetaData tree operation enum
    // ================================
    /**
     * Look up children values for the specified md object. (valid for metadata substitution)
     */
    public static final int MDTREEOP_CHILDREN = 0x1;
    /**
     * Look up sibling values for the specified md object. (valid for metadata substitution)
     */
    public static final int MDTREEOP_SIBLINGS = 0x2;

    /**
     * Look up parent value for the specified md object. (valid for metadata substitution)
     */
    public static final int MDTREEOP_PARENT = 0x4;
    /**
     * Look up self value for the specified md object. (valid for metadata substitution)
     */
    public static final int MDTREEOP_SELF = 0x8;
    /**
     * Look up descendants for the specified md object. (valid for metadata substitution)
     */
    public static final int MDTREEOP_DESCENDANTS = 0x10;
    /**
     * Look up ancestors for the specified md object. (valid for metadata substitution)
     */
    public static final int MDTREEOP_ANCESTORS = 0x20;
    /**
     * Look up leaf descendants for the specified md object. (valid for metadata substitution)
     */
    public static final int MDTREEOP_LEAF_DESCENDANTS = 0x200;
    /**
     * Used for MDXAdapter only.
     * Gets all leaf member of a particular level for the specified md object.
     */
    public static final int MDTREEOP_LEVEL_MEMBERS = 0x40;
    /**
     * Used for MDXAdapter only.
     * Get all leaf member that is a descendant of a hierarchy for the specified md object.
     */
    public static final int MDTREEOP_HIERARCHY_MEMBERS = 0x80;
    /**
     * Used for MDXAdapter only.
     * Get the children of the pseudo member "All" for the specified md object.
     */
    public static final int MDTREEOP_HIERARCHY_ALLMEMBER_CHILDREN = 0x100;



    // ========================================
    //   Cube Level Types
    //   NOTE:  Case specific as used by cube server and converters.
    // ========================================
    public static final int LEVEL_UNKNOWN = 0x0;
    /**
     * These are small sequential codes for the cube server. They are a separate numbering from the
     * bit-encoded MDLEVEL_TYPE values below.
     */
    public static final int LEVEL_REGULAR = 0x1;
    public static final int LEVEL_TIME = 0x2;
    public static final int LEVEL_TIME_UNDEFINED = 0x3;
    public static final int LEVEL_TIME_YEARS = 0x4;
    public static final int LEVEL_TIME_HALF_YEARS = 0x5;
    public static final int LEVEL_TIME_QUARTERS = 0x6;
    public static final int LEVEL_TIME_MONTHS = 0x7;
    public static final int LEVEL_TIME_WEEKS = 0x8;
    public static final int LEVEL_TIME_DAYS = 0x9;
    public static final int LEVEL_TIME_HOURS = 0xa;
    public static final int LEVEL_TIME_MINUTES = 0xb;
    public static final int LEVEL_TIME_SECONDS = 0xc;


    // ============================================================
    // Level Types
    // ============================================================

    /**
     * Unknown            0x0000 (0)
     * Regular            0x0000 (0)
     * All               1 0x0001 (1)     0x0000 0001 (1)
     * Time            1 0x0004 (4)     0x0000 0100 (4)
     * TimeUndefined   1 0x1004 (4100)  0x0001 0000 0000 0100
     * TimeYears       1 0x0014 (20)    0x0000 0000 0001 0100
     * TimeHalfYears   1 0x0024 (36)    0x0000 0000 0010 0100
     * TimeQuarters    1 0x0044 (68)    0x0000 0000 0100 0100
     * TimeMonths      1 0x0084 (132)   0x0000 0000 1000 0100
     * TimeWeeks       1 0x0104 (260)   0x0000 0001 0000 0100
     * TimeDays        1 0x0204 (516)   0x0000 0010 0000 0100
     * TimeHours       1 0x0304 (772)   0x0000 0011 0000 0100
     * TimeMinutes     1 0x0404 (1028)  0x0000 0100 0000 0100
     * TimeSeconds     1 0x0804 (2052)  0x0000 1000 0000 0100
     */
    public static final int MDLEVEL_TYPE_UNKNOWN = 0x0000;
    /**
     * UNKNOWN and REGULAR share 0, so the two cannot be told apart by value.
     */
    public static final int MDLEVEL_TYPE_REGULAR = 0x0000;
    public static final int MDLEVEL_TYPE_ALL = 0x0001;
    public static final int MDLEVEL_TYPE_CALCULATED = 0x0002;
    /**
     * Every time level has bit 0x0004 set, so (type & MDLEVEL_TYPE_TIME) != 0 identifies any time
     * level.
     */
    public static final int MDLEVEL_TYPE_TIME = 0x0004;
    public static final int MDLEVEL_TYPE_TIME_YEARS = 0x0014;
    public static final int MDLEVEL_TYPE_TIME_HALF_YEARS = 0x0024;
    public static final int MDLEVEL_TYPE_TIME_QUARTERS = 0x0044;
    public static final int MDLEVEL_TYPE_TIME_MONTHS = 0x0084;
    public static final int MDLEVEL_TYPE_TIME_WEEKS = 0x0104;
    public static final int MDLEVEL_TYPE_TIME_DAYS = 0x0204;
    /**
     * HOURS is DAYS|WEEKS in bits (0x0304), so a single-bit test on the upper bits cannot tell
     * hours from days or weeks; compare the whole value.
     */
    public static final int MDLEVEL_TYPE_TIME_HOURS = 0x0304;
    public static final int MDLEVEL_TYPE_TIME_MINUTES = 0x0404;
    public static final int MDLEVEL_TYPE_TIME_SECONDS = 0x0804;
    public static final int MDLEVEL_TYPE_TIME_UNDEFINED = 0x1004;

    // ============================================================
    // Measure Aggr, values must match From Enum MDMEASURE_AGGR_RULES
    // ============================================================
    public static final int AGGR_UNKNOWN = -1;
    /**
     * This numbering starts at SUM = 0 and differs from the MDMEASURE_AGGR codes further down,
     * which start at SUM = 1. Convert between them explicitly.
     */
    public static final int AGGR_SUM = 0;
    public static final int AGGR_MIN = 1;
    public static final int AGGR_MAX = 2;
    public static final int AGGR_COUNT = 3;
    public static final int AGGR_AVG = 4;
    public static final int AGGR_VAR = 5;
    public static final int AGGR_STD = 6;


    // ============================================================
    // Dimension Type Values.
    //    Note: these values match the enumerated values in the enumeration MDDIMENSION_TYPE in the XMLA
    // ============================================================
    public static final int DIMENSION_TYPE_REGULAR = 0;
    /**
     * These values match the enumeration named above, so they must not be renumbered.
     */
    public static final int DIMENSION_TYPE_TIME = 1;
    public static final int DIMENSION_TYPE_MEASURES = 2;

    // ============================================================
    // HierarchyStructureType (HIERARCHY_CATALOG.HIERARCHY_TYPE)
    // ============================================================

    public static final int HIERARCHYTYPE_BALANCED = 0x0001;
    /**
     * Structure and deployment flags use separate bits (0x000F and 0x00F0), so one of each can be
     * combined in a single int.
     */
    public static final int HIERARCHYTYPE_RAGGED = 0x0002;
    public static final int HIERARCHYTYPE_UNBALANCED = 0x0004;

    // ============================================================
    // HierarchyRealModelingType (HIERARCHY_CATALOG.HIERARCHY_DEPLOYMENT)
    // ============================================================

    public static final int HIERARCHYDEPLOYMENT_STANDARD = 0x0010;
    public static final int HIERARCHYDEPLOYMENT_RECURSIVE = 0x0020;


    // ============================================================
    // Special Cube Member Types
    //    Note: these values match the enumerated values in the enumeration MDMEMBER_TYPE in the XMLA
    // ============================================================
    public static final int MDMEMBER_TYPE_REGULAR = 1;
    /**
     * MDMEMBER_TYPE_UNKNOWN is 0, while known member types start at 1.
     */
    public static final int MDMEMBER_TYPE_ALL = 2;
    public static final int MDMEMBER_TYPE_MEASURE = 3;
    public static final int MDMEMBER_TYPE_FORMULA = 4;
    public static final int MDMEMBER_TYPE_UNKNOWN = 0;


    // ============================================================
    // Measure aggregation types
    //    Note: these values match the enumerated values in the enumeration MDMEASURE_AGGREGATOR in the XMLA
    // ============================================================
    public static final int MDMEASURE_AGGR_UNKNOWN = 0;
    /**
     * These match the enumeration named above. CALCULATED is 127, so a range check of 1 to 7 does
     * not cover every valid code.
     */
    public static final int MDMEASURE_AGGR_SUM = 1;
    public static final int MDMEASURE_AGGR_COUNT = 2;
    public static final int MDMEASURE_AGGR_MIN = 3;
    public static final int MDMEASURE_AGGR_MAX = 4;
    public static final int MDMEASURE_AGGR_AVG = 5;
    public static final int MDMEASURE_AGGR_VAR = 6;
    public static final int MDMEASURE_AGGR_STD = 7;
    public static final int MDMEASURE_AGGR_CALCULATED = 127;


    // ============================================================
    // Multidimensional metadata structure values:  These values are used in the                 
    // hierarchy_catalog table STRUCTURE column.  These values are defined                       
    // by the OLE DB specification.                                                              
    // ============================================================                              
    /**
     * Each child of a parent member appears on the same level as all children
     * of that parent, and different from the parent level. Default. Usually where all members in a level have the same meaning (such as representing quarters).
     */
    public static final short MD_STRUCTURE_FULLYBALANCED = 0x0000;
    /**
     * Same as fully balanced, except that at least one parent has the parentSameAsPrevious attribute set to True.
     */
    public static final short MD_STRUCTURE_RAGGEDBALANCED = 0x0001;
    /**
     * One or more members of the level do not have the expected parent-child relationship.
     * That is, not every Parent/Child relationship in the hierarchy spans exactly one generation of the hierarchy
     */
    public static final short MD_STRUCTURE_UNBALANCED = 0x0002;
    /**
     * The parent/child structure has some loops.
     * This means you have one or more ancestors that are descendants of the same levels.
     * This is the default (a network in relational database terminology). Same as MD_STRUCTURE_UNBALANCED when deploying on real relational database.
     */
    public static final short MD_STRUCTURE_NETWORK = 0x0003;


    // ========================================
    // Time Hierarchy Types
    // ========================================
    /**
     * This is exactly the same as MD_DIMTYPE_OTHER.
     * This is for time dimension that does not make sense to cube server.
     */
    public static final short MD_DIMTYPE_UNKNOWN = 0x0000;
    /**
     * Time dimension. Default. Only for time dimensions where each leaf level member represents a time period (such as a specific day).
     */
    public static final short MD_DIMTYPE_TIME = 0x0001;
    /**
     * Measure dimension. only one hierarchy with one level.
     */
    public static final short MD_DIMTYPE_MEASURE = 0x0002;
    /**
     * This is exactly the same as MD_DIMTYPE_UNKNOWN.
     * This is for regular dimension that does not make sense to cube server.
     */
    public static final short MD_DIMTYPE_OTHER = 0x0003;

    // ========================================
    // CubeScope Constants
    // ========================================
    public static final int UNKNOWN_SCOPE = 0x0000;
    /**
     * Scopes are single bits, so they can be ORed into a mask.
     */
    public static final int QUERY_SCOPE = 0x0001;
    public static final int SESSION_SCOPE = 0x0002;
    public static final int GLOBAL_SCOPE = 0x0004;


    // =========================================================
    //  Custom/optional Member Properties
    // =========================================================
    public static final String MEMBER_PROPERTY_PARENT_UNIQUE_NAME = "PARENT_UNIQUE_NAME";
    public static final String MEMBER_PROPERTY_PARENT_LEVEL = "PARENT_LEVEL";
    public static final String MEMBER_PROPERTY_PARENT_COUNT = "PARENT_COUNT";
    public static final String MEMBER_PROPERTY_CHILDREN_CARDINALITY = "CHILDREN_CARDINALITY";
    public static final String MEMBER_PROPERTY_AGGREGATION_FUNCTION_NULL = "AGGREGATION_FUNCTION_NULL";

    /**
     * Each entry's position must equal the matching MBR_PROP_* index below; inserting or
     * reordering entries shifts every following index.
     */
    public static final String MEMBER_PROPERTIES[] = {
            "CUBE_NAME",
            "DIMENSION_UNIQUE_NAME",
            "HIERARCHY_UNIQUE_NAME",
            "LEVEL_UNIQUE_NAME",
            "LEVEL_NUMBER",
            "MEMBER_UNIQUE_NAME",
            "MEMBER_NAME",
            "MEMBER_TYPE",
            "MEMBER_GUID",
            "MEMBER_CAPTION",
            "MEMBER_ORDINAL",
            CubeServerConstants.MEMBER_PROPERTY_CHILDREN_CARDINALITY,
            CubeServerConstants.MEMBER_PROPERTY_PARENT_LEVEL,
            CubeServerConstants.MEMBER_PROPERTY_PARENT_UNIQUE_NAME,
            CubeServerConstants.MEMBER_PROPERTY_PARENT_COUNT,
            "DESCRIPTION",
            "CAPTION",
            "MEMBER_KEY",
            "KEY"
    };

    /**
     * The indices run from 0 to 18, one per MEMBER_PROPERTIES entry, in the same order.
     */
    public static final int MBR_PROP_CUBE_NAME = 0;
    public static final int MBR_PROP_DIMENSION_UNIQUE_NAME = 1;
    public static final int MBR_PROP_HIERARCHY_UNIQUE_NAME = 2;
    public static final int MBR_PROP_LEVEL_UNIQUE_NAME = 3;
    public static final int MBR_PROP_LEVEL_NUMBER = 4;
    public static final int MBR_PROP_MEMBER_UNIQUE_NAME = 5;
    public static final int MBR_PROP_MEMBER_NAME = 6;
    public static final int MBR_PROP_MEMBER_TYPE = 7;
    public static final int MBR_PROP_MEMBER_GUID = 8;
    public static final int MBR_PROP_MEMBER_CAPTION = 9;
    public static final int MBR_PROP_MEMBER_ORDINAL = 10;
    public static final int MBR_PROP_CHILDREN_CARDINALITY = 11;
    public static final int MBR_PROP_PARENT_LEVEL = 12;
    public static final int MBR_PROP_PARENT_UNIQUE_NAME = 13;
    public static final int MBR_PROP_PARENT_COUNT = 14;
    public static final int MBR_PROP_DESCRIPTION = 15;
    public static final int MBR_PROP_CAPTION = 16;
    public static final int MBR_PROP_MEMBER_KEY = 17;
    public static final int MBR_PROP_KEY = 18;


    // ========================================
    // Microsoft DBTYPE Constants
    // ========================================
    public static final int DBTYPE_EMPTY = 0;
    /**
     * DBTYPE_ARRAY, DBTYPE_BYREF and DBTYPE_VECTOR are modifier bits that are ORed onto a base
     * type, not standalone types.
     */
    public static final int DBTYPE_NULL = 1; // no value
    public static final int DBTYPE_I2 = 2; // 2 byte signed integer
    public static final int DBTYPE_I4 = 3; // 4 byte signed integer
    public static final int DBTYPE_R4 = 4; // 4 byte real
    public static final int DBTYPE_R8 = 5; // 8 byte real
    public static final int DBTYPE_CY = 6; // currency value
    public static final int DBTYPE_DATE = 7; // Date
    public static final int DBTYPE_BSTR = 8; // Automation string
    public static final int DBTYPE_IDISPATCH = 9; // IDispatch pointer
    public static final int DBTYPE_ERROR = 10; // 32 bit error code
    public static final int DBTYPE_BOOL = 11; // variant Boolean (variant True is -1)
    public static final int DBTYPE_VARIANT = 12; // variant
    public static final int DBTYPE_IUNKNOWN = 13; // IUnknown pointer
    public static final int DBTYPE_DECIMAL = 14; // 16 byte fixed point with 28 digits right of the decimal point
    public static final int DBTYPE_UI1 = 17; // unsigned 1 byte integer
    public static final int DBTYPE_ARRAY = 0x2000; // Array
    public static final int DBTYPE_BYREF = 0x4000; // Pointer to array
    public static final int DBTYPE_I1 = 16; // 1 byte signed integer
    public static final int DBTYPE_UI2 = 18; // unsigned 2 byte integer
    public static final int DBTYPE_UI4 = 19; // unsigned 4 byte integer
    public static final int DBTYPE_I8 = 20; // 8 byte signed integer
    public static final int DBTYPE_UI8 = 21; // 8 byte integer
    public static final int DBTYPE_GUID = 72; // 16 byte globally unique id
    public static final int DBTYPE_VECTOR = 0x1000; // Vector
    public static final int DBTYPE_RESERVED = 0x8000; // Reserved
    public static final int DBTYPE_BYTES = 0x80; // Bytes
    public static final int DBTYPE_STR = 0x81; // String
    public static final int DBTYPE_WSTR = 0x82; // Wide string
    public static final int DBTYPE_NUMERIC = 0x83; // Numeric
    public static final int DBTYPE_UDT = 0x84; // User defined type.
    public static final int DBTYPE_DBDATE = 0x85; // Database DATE
    public static final int DBTYPE_DBTIME = 0x86; // Database TIME
    public static final int DBTYPE_DBTIMESTAMP = 0x87; // Database TIMESTAMP

    // ========================================
    // other client side strings
    // ========================================
    public static final String appName = "5724-E34 IBM InfoSphere Warehouse";
    public static final String appVersion = "9.7.2.0";
    public static final String compName = "5724DWECS Cubing Services";
    public static final String compVersion = "2.0.3";
    /**
     * This is resolved when the class is initialised, so loading these constants also runs
     * ExternConst.getBuildNumber().
     */
    public static final String buildNumber = ExternConst.getBuildNumber();
    public static final String copyright = "\u00a9 Copyright IBM Corp. 1993-2007, 2009. All rights reserved.";
    public static final String productName = "IBM InfoSphere Warehouse Cubing Services";
    public static final String XMLA_PROVIDER_NAME = "IBM InfoSphere Warehouse XML For Analysis Provider";
    public static final String CUBING_SERVER_NAME = "IBM InfoSphere Warehouse Cubing Services Server";

    // Response.setCharacterEncoding(UTF_8)
    public static final String XML_HTTP_RESPONSE_ENCODING = "UTF-8";
    /**
     * Initial buffer size only; the buffer still grows for larger responses.
     */
    public static final int XMLA_RESPONSE_BUFFER_INITIAL_CAPACITY = 512;


    // *********************************
    // * Support program environment variables.
    // *********************************
    public final static String PROP_DBWSUPPORT_ROOT = "dbwsupport_root";

    public final static String PROP_DBWSUPPORT_HOME = "dbwsupport_home";

    public final static String SUPPORT_PROP_CUBESERVER_HOME = "CubingServices";

    public final static String SUPPORT_DIR = "Support";

    public final static String SUPPORT_INFO_FILE = "product_info.txt";


    // ----------------------------------------------------------
    // Collect product information
    // ----------------------------------------------------------
    public static void main(String[] argv) {

        // --------------------------------------------
        // Retrieve system replacement values
        // --------------------------------------------

        String rootDir = System.getProperty(PROP_DBWSUPPORT_ROOT);

        // Each failure below exits with its own status code, from 1 to 11, so a calling script can
        // tell where collection stopped. Success exits with 0.
        System.out.println("CubeServer product info is being collected.");

        // The root property is required; without it there is no default location to write to.
        if (rootDir == null) {
            System.out.println("Configuration root directory not specified.");
            System.exit(1);
        }


        // The default home is <root>/CubingServices, unless a non-empty home property replaces it.
        String homeDir = rootDir + File.separator + SUPPORT_PROP_CUBESERVER_HOME;

        String dbwHome = System.getProperty(PROP_DBWSUPPORT_HOME);
        if ((dbwHome != null) && (dbwHome.length() > 0)) {
            homeDir = dbwHome;
        }

        File homeFile = new File(homeDir);


        try {
            // Resolving the canonical file removes "." and ".." and links, so the support
            // directory is built from the resolved path.
            homeFile = homeFile.getCanonicalFile();
        } catch (IOException ioex) {
            System.out.println("Home directory access error.");
            System.exit(2);
        }

        try {
            homeDir = homeFile.getAbsolutePath();
        } catch (SecurityException secex) {
            System.out.println("Cannot access home directory.");
            System.exit(3);
        }


        // --------------------------------------------
        // Set up output file
        // --------------------------------------------

        // Get/create support directory

        String supDir = homeDir + File.separator + SUPPORT_DIR;

        File supDirFile = new File(supDir);

        try {
            // An existing non-directory at this path is treated as an error rather than
            // overwritten. mkdir creates only the last level, so the home directory must already
            // exist.
            if (!supDirFile.exists()) {
                if (!supDirFile.mkdir()) {
                    supDir = null;
                }
            } else if (!supDirFile.isDirectory()) {
                supDir = null;
            }
        } catch (SecurityException secex) {
            System.out.println("Support directory is not accessible.");
            System.exit(4);
        }

        if (supDir == null) {
            System.out.println("Support directory error.");
            System.exit(5);
        }


        // Get support file name

        String supFile = supDir + File.separator + SUPPORT_INFO_FILE;

        File supFileFile = new File(supFile);

        try {
            // Any earlier file is removed first so that createNewFile succeeds and the output
            // starts empty. A false return from createNewFile means it still could not be created.
            supFileFile.delete();

            if (!supFileFile.createNewFile()) {
                System.out.println("Support file create error.");
                System.exit(6);
            }
        } catch (IOException ioex) {
            System.out.println("Support file create I/O error.");
            System.exit(7);
        } catch (SecurityException secex) {
            System.out.println("Support file access error.");
            System.exit(8);
        }

        PrintWriter out = null;

        try {
            // Opening the writer truncates the file again. On failure the program exits, so out is
            // never used while null.
            out = new PrintWriter(supFile);
        } catch (FileNotFoundException ioex) {
            System.out.println("Support file open I/O error.");
            System.exit(9);
        } catch (SecurityException secex) {
            System.out.println("Support file open access error.");
            System.exit(10);
        }


        // --------------------------------------------
        // Write out product information
        // --------------------------------------------

        String NL = System.getProperty("line.separator");

        // The output starts with a line break and a ">product information" header, followed by
        // name = value lines.
        out.println(NL + ">product information");

        out.println(" application = " + appName);
        out.println(" component = " + compName);
        out.println(" version = " + compVersion);
        out.println(" build = " + buildNumber);


        try {
            // PrintWriter reports write errors through checkError and not by throwing, so this
            // catch does not detect failed writes.
            out.close();
        } catch (Exception ioex) {
            System.out.println("Support file close error.");
            System.exit(11);
        }


        // --------------------------------------------
        // Supply normal completion message
        // --------------------------------------------

        System.out.println("CubeServer product info has been collected.");

        // The explicit exit returns status 0 to the caller, matching the numbered failure exits
        // above.
        System.exit(0);
    } // endMethod main(String[])


} // endClass CubeServerConstants
