/*
 * A command-line client that opens a connection through XMLADriver, prints a banner and a metadata
 * tree, and then, unless the action is metadata, runs MDX typed on standard input. The metadata
 * walk goes from cube to dimension, hierarchy and level, down to the first member of each level.
 * Each semicolon-ended command is executed on one statement. Multidimensional results print axes,
 * member properties, the slicer and every cell, and DDL results print a short summary. The con
 * field is shared by the metadata dump and the query loop, which closes it on a disconnect
 * command.
 */
package com.ibm.cubeservices.mdx.xmla.sample;

import com.ibm.cubeservices.mdx.api.DDLResult;
import com.ibm.cubeservices.mdx.api.ICatalog;
import com.ibm.cubeservices.mdx.api.ICube;
import com.ibm.cubeservices.mdx.api.IDDLResult;
import com.ibm.cubeservices.mdx.api.IDimension;
import com.ibm.cubeservices.mdx.api.IHierarchy;
import com.ibm.cubeservices.mdx.api.ILevel;
import com.ibm.cubeservices.mdx.api.IMDResultSet;
import com.ibm.cubeservices.mdx.api.IMember;
import com.ibm.cubeservices.mdx.api.IPropertyName;
import com.ibm.cubeservices.mdx.api.IResultSet;
import com.ibm.cubeservices.mdx.api.IStatement;
import com.ibm.cubeservices.mdx.api.ITuple;
import com.ibm.cubeservices.mdx.api.XMLADriver;
import com.ibm.cubeservices.mdx.common.CubeServerConstants;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.xmla.api.XMLAConnection;
import com.ibm.cubeservices.mdx.xmla.api.XMLAMDResultSet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * XMLA sample program demonstrates how to connect and execute queries to a cube
 */

public class XMLASample {

	private static final String UNKNOWN = "UNKNOWN";
	private static final String AND_NAME = " and name:";
	private static final String HAS_UNIQUE_NAME = "] has unique name:";
	private static final String CLOSE_TUPLE = ")";
	private static final String MEMBER_DELIMITER = ", ";
	private static final String WHITESPACE = " ";
	private static final String CLOSE_AXIS_TITLE = "}";
	private static final String MEMBER_TITLE = "(";
	private static final String CLOSE_START_AXIS_TITLE = "] = {";
	private static final String AXIS_TITLE = "Axis[";
	private static final String NEWLINE = "\n";
    /**
     * The result printers write through these streams. A failed statement's message goes to err.
     */
    PrintStream err = System.err;
    PrintStream out = System.out;
    private static final String DISCONNECTCMD = "disconnect";
    
	/**
	 * Set once in the constructor and used by printMetadata, by runQueries and by the disconnect
	 * command.
	 */
	private XMLAConnection con;

	/**
	 * Start here
	 * 
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
        // Both the data source and the action are required; with fewer arguments the process exits
        // with status 1 before connecting.
        if (args.length < 2)
        {
            System.err.println("Usage: XMLASample DataSourceName <queries | metadata>");
            System.exit(1);
        }
		new XMLASample(args[0], args[1]);
	}

	/**
	 * Constructor, sets up the DataSource, and then starts running queries
	 * 
	 * @param datasource
	 *            the datasource to connect to
	 * @param action
	 *            action (queries/metadata) to take
	 * @throws Exception
	 */
	public XMLASample(String datasource, String action) throws Exception {

		XMLADriver drv = new com.ibm.cubeservices.mdx.api.XMLADriver();
		// The cast fails with ClassCastException if the driver returns another connection type.
		con = (XMLAConnection) drv.getConnection(datasource);
        printServerInfo();
		// Only the exact string metadata gives the detailed tree. Any other action prints the cube
		// summary and then enters the query loop, so the constructor returns only when that loop
		// ends.
		if ( action.equals( "metadata" ))
		{
			printMetadata( con, true );
		}
		else
		{
			printMetadata( con, false );
			IStatement stmt = con.getStatement();
			runQueries(stmt);
		}

	}

    private void printServerInfo()
    {
		String versionStr = " V";
		System.out.println("5724-E34 IBM InfoSphere Warehouse" + versionStr + "9.7.2.0" + NEWLINE + 
		                   "5724DWECS Cubing Services" + versionStr + "2.0.3" + "." + CubeServerConstants.buildNumber);
		System.out.println("\u00a9 Copyright IBM Corp. 1993-2007, 2009. All rights reserved.");
		System.out.println();
    }

	
	private void printMetadata( XMLAConnection connection, boolean isDetailed ) throws Exception
	{
		ICatalog cat = con.getCatalog();
		
		// Cube names come from the catalog of the con field. A null list prints a message and
		// stops, while an empty array prints nothing.
		String [] cubes = cat.getCubes();
		// get all the metadata objects
		if (cubes == null) {
			System.out.println("No cubes running on the server.");
			return;
		} else {
			for (int i =0; i<cubes.length ; i++){
				ICube cube;
				try {
					cube = cat.getCube(cubes[i]);
				} catch (Exception e) {
					System.out.println("Exception fetching cube : " + cubes[i] + ": " + e);
					continue;
				}
				
				System.out.print("Cube[" + i + "] Name: " + cube.getName());
	
				// status 3 means the cube is running
				if (cube.getStatus(false) != 3) {
					System.out.println("[NOT RUNNING]");
	     		} else {
					// Dimensions are counted only for running cubes, and the per-dimension tree is
					// printed only in detailed mode.
					IDimension[] dimensions = cube.getDimensions();
					System.out.println(" => Number of Dimensions: " + dimensions.length);
					if ( isDetailed )
					{
						int index = 0;	     			
						for( IDimension dim : dimensions )
						{
							printDimension( dim, index );		     				
							index++;
						}
					}
				}
			}
		}
	}
	
	private void printDimension ( IDimension dim, int index ) throws MDXException
	{
	     System.out.println(" Dimension[" + index + HAS_UNIQUE_NAME + dim.getUniqueName() + AND_NAME + dim.getName() +
	                       " with default hierarchy:" + dim.getDefaultHierarchy().getName() );

	     IHierarchy[] hierarchies = dim.getHierarchies();
	     // Hierarchies are numbered from 0 in array order, separately for each dimension.
	     int hdx = 0;
	     for ( IHierarchy hier : hierarchies )
	     {
	    	 printHierarchy( hier, hdx );
	    	 hdx++;
	     }
	}
	
	private void printHierarchy ( IHierarchy hier, int index ) throws MDXException
	{
	     System.out.println("  Hiearchy[" + index + HAS_UNIQUE_NAME + hier.getUniqueName() + AND_NAME + hier.getName() +
	                                        " with hierarchy type:" + displayHierType( hier.getHierarchyType() ));

	     ILevel[] levels = hier.getLevels();
	     for ( ILevel level : levels )
	     {
	    	 printLevel( level );
	     }

	}
	
	private String displayHierType ( int type )
	{
		// Hierarchy type codes 0, 1 and 2 get labels; any other code prints UNKNOWN.
		if ( type == 0 )
			return "BALANCED";
		else if ( type == 1 )
			return "RAGGED";
		else if ( type == 2 )
			return "UNBALANCED";
		else
			return UNKNOWN;		
	}

	private void printLevel ( ILevel level ) throws MDXException
	{
	     System.out.println("   Level[" + level.getLevelNumber() + HAS_UNIQUE_NAME + level.getUniqueName() + AND_NAME  + level.getName() +
	    		             " with level number:" + level.getLevelNumber() + " with member cardinality:" + level.getCardinality());

	     // just print out the first member
	     IMember[] members = level.getMembers( true );
         // Only the first member is printed, but the full array length is passed so the line shows
         // the member count. A null or empty array prints no member line.
         if (members != null && members.length > 0)
         {
             printMember ( members[0], members.length );
         }
	}
	
	private void printMember ( IMember member, int numOfMembers ) throws MDXException
	{
         // just print the first member
         System.out.println("    Member[" + 0 + "] of " + numOfMembers + " has uniqueName: " + member.getUniqueName() + AND_NAME + member.getName() +
        		             " with member ordinal:" + member.getOrdinal() + " with member type:" + getMemberTypeStr( member.getType() ) + 
        		             " with child count:" + member.getChildrenCount() );             
	}
	
	private String getMemberTypeStr( int type )
	{
		// Member type codes 1 to 4 get labels; any other value, including 0, prints UNKNOWN.
		if ( type == 1 )
			return "REGULAR";
		else if ( type == 2 )
			return "ALL";
		else if ( type == 3 )
			return "MEASURE";
		else if ( type == 4 )
			return "FORMULA";
		else
			return UNKNOWN;
		
	}


	/**
	 * Reads commands from standard input and executes them
	 * @param stmt
	 *            the statement to use for the query
	 */
	private void runQueries(IStatement stmt) throws Exception
	{
        BufferedReader stdin = new BufferedReader(new InputStreamReader(
                System.in));

        // Repeat until user enter blank line to exit
        String cmd;
        // readCommand returns an empty string when input ends with nothing pending or when the
        // statement is a lone semicolon, and that ends the loop.
        while ((cmd = readCommand(stdin)) != null && cmd.length() >= 1) {
            try {
                // readCommand turns exit, quit and disconnect into this command, so each of them
                // closes the connection and leaves the loop.
                if (cmd.equals(DISCONNECTCMD))
                    {
                        con.close();
                break;
                    }
                // An MDXException only prints its message, and the loop asks for the next command.
                // Other exceptions propagate out of runQueries.
                IResultSet rs = stmt.execute(cmd);
                if (rs != null) {
                    if (rs.isMDResultSet())
                        {
                    printResultSet((IMDResultSet)rs);
                rs.close();
                        }
                    // The two result kinds are tested independently, and this branch casts to the
                    // concrete DDLResult class.
                    if (rs.isDDLResult()) {
                        printResultSet((DDLResult)rs);
                        rs.close();
                    }
                }
            } catch (MDXException e) {
                err.println("Exception: " + e.getMessage());
            }
        }
        stdin.close();
	}

    /**
     * Process a DDL result.  Currently this is a very simple text dump only.
     * @param rs IDDLResult
     */
    private void printResultSet(IDDLResult rs) {
        out.println("=== DDL command ===");
        out.println("Statement type: " + rs.getDDLType());
        out.println("Cube Name: " + rs.getCubeName());
        // The member and set names are optional and are printed only when present.
        if (rs.getMemberName() != null)
            out.println("Member Name: " + rs.getMemberName());
        if (rs.getSetName() != null)
            out.println("Set Name: " + rs.getSetName());
        out.println("");
    }

	/**
	 * Process and print a result set.  Currently this is a very simple text dump only.
	 * @param rs IMDResultSet
	 */
	private void printResultSet(IMDResultSet rs) throws MDXException
	{
		// get columns and rows from result
		ITuple[][] tuples = rs.getAxes();
		// When getAxes returns null, both the axis section and the property section are skipped.
		if (tuples != null) {
			out.println("===Axis Info===");
			printAxisTuples(tuples);
		}
         out.println("");

		// print out property values
		if (tuples != null)
		{
			for (int i = 0; i < tuples.length; i++)
			{
				// Property names are looked up per axis index through the XMLA result set, so rs
				// must come from an XMLA connection for this cast to succeed.
				printAxisMemberProperties(i, tuples[i], ((XMLAMDResultSet)rs).getXMLAPropertyNames(i));
			}
		}

		// get the slicer axis
		ITuple slicer = rs.getSlicer();
		if (slicer != null) {
			printSlicer( slicer );
		}
		

		// get data
		int numCells = rs.getMaxOrdinal();
		// The bound is inclusive: with a max ordinal of 5 the loop prints six lines, Cell[0]
		// through Cell[5].
		for (int i = 0; i <= numCells; i++) {
	    	 out.println("Cell[" + i + "]: " + rs.getCellValue(i));
		}
		out.println("");
	}

	private void printAxisTuples(ITuple[][] tuples) throws MDXException
	{
		// Each axis prints on one line as Axis[i] = {(a, b), (c)}. Names are comma-separated
		// inside a tuple, and only tuples before the last get a trailing delimiter.
		for (int i=0; i < tuples.length; i++) {
			out.print(AXIS_TITLE + i + CLOSE_START_AXIS_TITLE);

			// an axis may have no tuples
			if (tuples[i] != null) {
				for (int j= 0; j < tuples[i].length; j++) {

					// Axis tuples show member names, while the slicer shows unique names.
					IMember[] members = tuples[i][j].getMembers();

					out.print(MEMBER_TITLE);
					
					// regular members
					for (int k=0; k < members.length; k++) {
				 		out.print(members[k].getName());
				 		if (k < members.length - 1) out.print(MEMBER_DELIMITER);
			 		}

					if (j == tuples[i].length - 1) out.print(CLOSE_TUPLE);
					else out.print(CLOSE_TUPLE + MEMBER_DELIMITER);
				}
				out.println(CLOSE_AXIS_TITLE);
			}
		}
		
		
	}
	
	private void printAxisMemberProperties(int i, ITuple[] tuples, IPropertyName[] properties) throws MDXException
	{
		// The title is printed even for a null axis, but the closing brace and newline are written
		// only when tuples exist.
		out.print(AXIS_TITLE + i + CLOSE_START_AXIS_TITLE);

		// an axis may have no tuples
		if (tuples != null) {
			for (int j = 0; j < tuples.length; j++) {

				IMember[] members = tuples[j].getMembers();
				
				// Each tuple opens a parenthesis followed by the property lines of all its
				// members, with no closing parenthesis.
				out.print(MEMBER_TITLE);
			 	
			 	for (int k = 0; k < members.length; k++) {
			 		printMemberProperties(members[k], properties);
			 	}
			}

			
			out.println(CLOSE_AXIS_TITLE);
		}

	}
	
	
	private void printSlicer(ITuple slicerTuple) throws MDXException {
		out.print("Slicer Axis = {");
				if (slicerTuple != null) {
					// The slicer tuple's members are printed by unique name inside one pair of
					// parentheses.
					IMember[] members = slicerTuple.getMembers();
					out.print(MEMBER_TITLE);
					for (int k=0; k < members.length; k++) {
						out.print(members[k].getUniqueName());
						if (k < members.length - 1) out.print(MEMBER_DELIMITER);
					}
					out.print(CLOSE_TUPLE);
					
					out.println(CLOSE_AXIS_TITLE);
		}
	}
	
	
	private void printMemberProperties(IMember member) throws MDXException
	{

		IPropertyName[] propertyNames = member.getLevel().getPropertyNames();
		 out.println("Member: " + member.getUniqueName()  + " has the following member properties: ");

		if (propertyNames != null && propertyNames.length > 0) {
			for( int index = 0; index < propertyNames.length; index ++){
				Object value = member.getPropertyValue(propertyNames[index].getName(), true);
				out.println("Name: " + propertyNames[index].getName() + " Value: " + value);
			}
		}
	}
	private void printMemberProperties(IMember member, IPropertyName[] propertyNames) throws MDXException
	{
		// A member prints nothing when no property names are given, and properties whose value is
		// null are skipped.
		if (propertyNames != null && propertyNames.length > 0) {
			
			out.println("Member: " + member.getUniqueName()  + " has the following member properties: ");

			for( int index = 0; index < propertyNames.length; index ++){
				Object value = member.getPropertyValue(propertyNames[index].getName(), true);
				if (value != null)
                {
				    out.println("Name: " + propertyNames[index].getName() + " Value: " + value);
			    }
			}
		}
	}

    /**
     * Collects lines until one ends with a semicolon. It prompts mdx> for the first line and a
     * continuation prompt for the rest.
     */
    private String readCommand(BufferedReader stdin) throws Exception {
        String query = "";
        final String prompt1 = "mdx> ";
        final String prompt2 = "   > ";
        System.out.print(prompt1);

        String inputLine;
        while ((inputLine = stdin.readLine()) != null) {
            // Each line keeps its newline, and a continuation line also gets a space. For example,
            // select a followed by from b; builds select a\n from b;\n.
            query += inputLine + "\n";

            if (!inputLine.endsWith(";")) {
                System.out.print(prompt2);
                query += " ";
            } else {
                // Drops the last two characters, the semicolon and the newline just added, so the
                // example ends as select a\n from b.
                query = query.substring(0, query.length() - 2);
                int lengthOfFirstWord = query.indexOf(" ");
                String firstWord;

                if (lengthOfFirstWord != -1) {
                    firstWord = query.substring(0, lengthOfFirstWord);
                } else {
                    firstWord = query;
                }
                // This is a prefix test, so any statement starting with exit, quit or disconnect,
                // such as quitter, becomes the disconnect command.
                if (query.startsWith("exit") || query.startsWith("quit") || query.startsWith("disconnect")) {
                    return DISCONNECTCMD;
                }
                break;
            }
        }

        // If input ends before a semicolon, the pending text is returned trimmed. With nothing
        // typed, the result is empty and ends the query loop.
        return query.trim();
    }

  }
