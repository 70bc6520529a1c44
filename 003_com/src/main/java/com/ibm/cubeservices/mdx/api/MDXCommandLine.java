/*
 * Runs an interactive MDX console against one data source. main picks the connection kind from the
 * arguments, and the constructor opens the connection, prints a banner, walks the catalog and then
 * reads commands until input ends or a disconnect. The catalog walk prints each cube's dimensions
 * and asserts that the cube's lookup methods return the very same objects for every name form.
 * Each command is read as semicolon-terminated text, executed on one statement, and printed by the
 * printResultSet overload that matches its result kind.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.CubeServerConstants;
import com.ibm.cubeservices.mdx.common.IDataSource;
import com.ibm.cubeservices.mdx.common.MDXException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class MDXCommandLine {
	/**
	 * Normal output and error streams used by the printing methods; the catalog walk and prompts
	 * write to System.out directly.
	 */
	PrintStream err = System.err;
	PrintStream out = System.out;
	/**
	 * Sent to the server loop as the signal to close; readCommand also returns it for exit and
	 * quit.
	 */
	private String DISCONNECT_CMD = "disconnect";

	/**
	 * Connection kind codes; any other value, such as the 0 passed from main, selects the plain
	 * MDX driver.
	 */
	private static int ADMIN = 1;
	private static int XMLA = 2;
	
	IConnection con;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err
					.println("Usage: MDXCommandLine DataSourceName <adm | xmla>");
			System.exit(1);
		}

		// The second argument must be exactly "adm" or "xmla"; a single argument or any other word
		// gives kind 0.
		if (args.length == 2 && args[1].equals("adm"))
			new MDXCommandLine(args[0], ADMIN);
		else if (args.length == 2 && args[1].equals("xmla"))
			new MDXCommandLine(args[0], XMLA);
		else
			new MDXCommandLine(args[0], 0);

	}

	/**
	 * The whole session runs inside this constructor, which returns only after the command loop
	 * ends.
	 */
	public MDXCommandLine(String dsn, int type) throws Exception {
		if (type == XMLA) {
			XMLADriver drv = new XMLADriver();
			con = drv.getConnection(dsn);
		} else {
			MDXDriver drv = null;
			if (type == ADMIN)
				drv = new MDXDriver("Admin");
			else
				drv = new MDXDriver();
			con = drv.getConnection(dsn);
		}

		
		System.out.println("5724-E34 IBM InfoSphere Warehouse V9.7.2.0\n5724DWECS Cubing Services V2.0.3." + CubeServerConstants.buildNumber + " Command Line Tool");
		System.out.println("© Copyright IBM Corp. 1993-2007, 2009. All rights reserved.");
		System.out.println();
		
		printCatalog(con);

		IStatement stmt = con.getStatement();
		// Checked only when assertions are enabled; otherwise a null statement fails later, inside
		// runQueries.
		assert stmt != null;
		runQueries(stmt);
	}

	void printDataSources(MDXDriver drv) throws Exception {
		IDataSource[] dsList = drv.getDataSources();
		// A null list prints a message to err and nothing else.
		if (dsList == null) {
			err.println("No data source defined.");
			return;
		}
		for (int i = 0; i < dsList.length; i++)
			out.println("Name = " + dsList[i].getName() + " Desc = "
					+ dsList[i].getDesc() + " Server = "
					+ dsList[i].getServer() + " Port = " + dsList[i].getPort());
	}

	void printCatalog(IConnection con) throws Exception {
		ICatalog cat = con.getCatalog();
		String[] cubes = cat.getCubes();
		// Only a null array is treated as no cubes; an empty array simply prints nothing.
		if (cubes == null) {
			System.out.println("No cubes running on the server.");
			return;
		}

		for (int i = 0; i < cubes.length; i++) {
			ICube cube = null;
			// A cube that cannot be fetched is reported and skipped, so one failure does not stop
			// the rest of the listing.
			try {
				cube = cat.getCube(cubes[i]);
			} catch (Exception e) {
				System.out.println("Exception fetching cube : " + cubes[i] + ": " + e);
				continue;
			}
			
			assert cube.getName().equals(cubes[i]);
			System.out.print("Cube[" + i + "] Name: " + cube.getName());

			// status 3 means the cube is running
			if (cube.getStatus(false) != 3)
				System.out.println("[NOT RUNNING]");
			else {
				IDimension[] dimensions = cube.getDimensions();
				// there's only one hierarchy per dimension
				System.out.println(" => Number of Dimensions/Hierarchies: "
						+ dimensions.length);
				System.out.print(" ====> {");
				// Prints all but the last name with a trailing separator, then the last alone,
				// giving output such as {Time, Product} with no trailing comma.
				for (int k = 0; k < dimensions.length - 1; k++)
					System.out.print(dimensions[k].getName() + ", ");
				if (dimensions.length > 0)
					System.out
							.print(dimensions[dimensions.length - 1].getName());
				System.out.println("}");

				/*
				 * Check that the different lookup APIs of the cube return the
				 * same objects for the different forms of an object's name.
				 */
				for (int j = 0; j < dimensions.length; j++) {
					// Identity comparisons: both "[Name]" and the unique name must resolve to this
					// exact object. The asserts run only with -ea.
					assert dimensions[j] == cube.lookupDimension("["
							+ dimensions[j].getName() + "]");
					assert dimensions[j] == cube.lookupDimension(dimensions[j].getUniqueName());
					assert (dimensions[j].getHierarchies().length == 1);

					// Dimension has only 1 hierarchy
					IHierarchy hierarchy = dimensions[j].getHierarchies()[0];
					String hName = "   Hierarchy: " + hierarchy.getName()
							+ " => ";

					// Verify the hierarchy taken from the dimension
					assert hierarchy == cube.lookupHierarchy("["
							+ hierarchy.getName() + "]");
					assert hierarchy == cube.lookupHierarchy(hierarchy
							.getUniqueName());
					Object o = null;
					// A bare bracketed dimension name may resolve to its hierarchy; any other
					// object is passed to compareObjects.
					if ((o = cube.lookupName("["
							+ dimensions[j].getName() + "]")) != hierarchy) {
							compareObjects(hierarchy, o);
					}

					ILevel[] levels = hierarchy.getLevels();
					// Each level is looked up by [Level], [Dim].[Level], [Hier].[Level],
					// [Dim].[Hier].[Level], [Cube].[Level] and its unique name, and each form must
					// give back the same object.
					for (int k = 0; k < levels.length; k++) {
						ILevel l = levels[k];
						String lInfo = "       Level[" + k + "]: ";
						if ((o = cube.lookupLevel("["
								+ l.getName() + "]")) != l)
							compareObjects(l, o);

						if ((o = cube.lookupName("["
								+ l.getName() + "]")) != l) {
							compareObjects(l, o);
						}
						assert l == cube.lookupLevel(l.getUniqueName());
						if ((o = cube.lookupName(dimensions[j]
								.getUniqueName()
								+ ".[" + l.getName() + "]")) != l) {
							compareObjects(l, o);
						}
						assert l == cube.lookupLevel(hierarchy.getUniqueName()
								+ ".[" + l.getName() + "]");
						if ((o = cube.lookupName("["
								+ dimensions[j].getName() + "]" + ".[" + l.getName()
								+ "]")) != l) {
							compareObjects(l, o);
						}
						assert l == cube.lookupName("["
								+ dimensions[j].getName() + "]" + ".["
								+ hierarchy.getName() + "]" + ".[" + l.getName()
								+ "]");
						if ((o = cube.lookupName("["
								+ cube.getName() + "]" + ".[" + l.getName()
								+ "]")) != l) {
							compareObjects(l, o);
						}
					}
				}
			}
		}
	}

	private void compareObjects(Object obj1, Object obj2)
			throws MDXException {
	}

	/**
	 * Prints the unique name for the four metadata kinds; any other object prints nothing.
	 */
	private void displayObject(Object obj) throws MDXException {
		if (obj instanceof Cube) {
			System.out.println("   Cube: " + ((Cube) obj).getUniqueName());
		} else if (obj instanceof Dimension) {
			System.out.println("   Dimension: "
					+ ((Dimension) obj).getUniqueName());
		} else if (obj instanceof Hierarchy) {
			System.out.println("   Hierarchy: "
					+ ((Hierarchy) obj).getUniqueName());
		} else if (obj instanceof Level) {
			System.out.println("   Level: " + ((Level) obj).getUniqueName());
		}
	}

	/**
	 * The loop ends on an empty command, on disconnect, or at end of input, which readCommand
	 * reports as an empty string.
	 */
	void runQueries(IStatement stmt) throws Exception {
		BufferedReader stdin = new BufferedReader(new InputStreamReader(
				System.in));
		String cmd = null;
		while ((cmd = readCommand(stdin)) != null) {
			if (cmd.length() < 1)
				break;
			try {
				if (cmd.equals(DISCONNECT_CMD)) {
					con.close();
					break;
				}
				// The three kind checks are independent, and each printed result is closed
				// afterwards. A result of none of these kinds is not printed.
				IResultSet rs = stmt.execute(cmd);
				if (rs != null) {
					if (rs.isMDResultSet()) {
						printResultSet((IMDResultSet) rs);
						rs.close();
					}
					
					if (rs.isDDLResult()) {
						printResultSet((DDLResult) rs);
						rs.close();
					}
					
					if (rs.isDrillThroughResultSet()) {
						printResultSet((IDrillThroughResultSet) rs);
						rs.close();
					}
				}
			} catch (MDXException e) {
				// Only MDXException is caught, so the session continues after a bad query; other
				// exceptions leave through main.
				err.println("Exception: " + e.getMessage());
			}
		}
		stdin.close();
	}

	void printResultSet(IDrillThroughResultSet rs) throws MDXException {
		out.println("=== Column Names ===");
		String[] columnNames = rs.getColumnNames();
		for (int i = 0; i < columnNames.length; i++)
			out.println("Col[" + i + "]: " + columnNames[i]);
		out.println();
		out.println("=== Column Values ===");
		int count = 0;
		Object[] results = null;
		StringBuffer rowResult = new StringBuffer();
		// Rows are numbered from 0, and a null row is skipped without using up a number.
		while (rs.hasMoreRows()) {
			rowResult.setLength(0);
			results = rs.getNextRow();
			if (results != null) {
				// An empty row prints an empty line without the Row prefix.
				if (results.length > 0)
					rowResult.append("Row[").append(count).append("]:  ");

				for (int i = 0; i < results.length; i++) {
					rowResult.append(results[i]);
					if (i < results.length - 1)
						rowResult.append(", ");
				}
				out.println(rowResult);
				count++;
			}
		}
	}
	
	void printResultSet(IDDLResult rs) {
		out.println("=== DDL command ===");
		out.println("Statement type: " + rs.getDDLType());
		out.println("Cube Name: " + rs.getCubeName());
		if (rs.getMemberName() != null)
			out.println("Member Name: " + rs.getMemberName());
		if (rs.getSetName() != null)
			out.println("Set Name: " + rs.getSetName());
		out.println("");
	}

	void printResultSet(IMDResultSet rs) throws MDXException {
		ITuple[][] tuples = rs.getAxes();
		if (tuples != null) {
			out.println("===Axis Info===");
			printAxisTuples(tuples);
		}
		out.println("");
		// getMaxOrdinal is the highest ordinal, so the loop is inclusive: a value of 3 prints
		// Cell[0] through Cell[3].
		int numCells = rs.getMaxOrdinal();
		for (int i = 0; i <= numCells; i++)
			out.println("Cell[" + i + "]: " + rs.getCellValue(i));
		out.println("");
	}

	/**
	 * Prints each axis as its tuples of member names, for example Axis[0] = {(A, B), (C)}.
	 */
	void printAxisTuples(ITuple[][] tuples) throws MDXException {
		for (int i = 0; i < tuples.length; i++) {
			out.print("Axis[" + i + "] = {");
			if (tuples[i] != null) {
				for (int j = 0; j < tuples[i].length; j++) {
					IMember[] members = tuples[i][j].getMembers();
					out.print("(");
					for (int k = 0; k < members.length; k++) {
						out.print(members[k].getName());
						if (k < members.length - 1)
							out.print(", ");
					}
					if (j == tuples[i].length - 1)
						out.print(")");
					else
						out.print("), ");
				}
				out.println("}");
			}
		}
	}

	/**
	 * Accumulates lines until one ends with ";". Each unfinished line gets a newline and a space
	 * appended, and a continuation prompt is shown.
	 */
	String readCommand(BufferedReader stdin) throws Exception {
		boolean isQuery = false;
		String query = "";
		String inputLine, firstWord;
		int lengthOfFirstWord;
		String prompt1 = "mdx> ", prompt2 = "   > ";

		System.out.print(prompt1);
		while ((inputLine = stdin.readLine()) != null) {
			query = query + inputLine + "\n";
			if (inputLine.endsWith(";")) {

				// Drop the trailing semicolon and newline.
				query = query.substring(0, query.length() - 2);

				// Determine the first word of the command.
				lengthOfFirstWord = query.indexOf(" ");
				if (lengthOfFirstWord != -1) {
					firstWord = query.substring(0, lengthOfFirstWord);
				} else {
					firstWord = query;
				}

				// A prefix match, so any command starting with these words, such as "quit now;",
				// becomes a disconnect.
				if (query.startsWith("exit") || query.startsWith("quit")
						|| query.startsWith(DISCONNECT_CMD))
					return DISCONNECT_CMD;
				
				break;
			} else {
				System.out.print(prompt2);
				query = query + " ";
			}
		}
		
		// If input ends before a semicolon, the partial text is returned. With nothing read this
		// is the empty string, which runQueries treats as a stop.
		return query.trim();
	}
}
