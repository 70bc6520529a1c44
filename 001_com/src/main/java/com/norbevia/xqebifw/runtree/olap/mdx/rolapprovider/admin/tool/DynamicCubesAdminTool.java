/*
 * Command-line entry point that turns options into static fields, maps the first word that is not
 * an option to one of the cube commands, and treats every later word as a cube name. It passes all
 * of these to a BiBusCommandPlugin and prints the returned result to standard output. When -x was
 * given, it also writes the result as XML inside a dcAdminCommandResult element. The exit code is
 * 0 unless a per-cube result reports failure, so parseArguments must fill the static fields before
 * main reads them.
 */
package com.norbevia.xqebifw.runtree.olap.mdx.rolapprovider.admin.tool;

import static com.norbevia.xqebifw.runtree.olap.mdx.rolapprovider.admin.tool.ROLAPAdminTestTool.error;
import static com.norbevia.xqebifw.runtree.olap.mdx.rolapprovider.admin.tool.ROLAPAdminTestTool.println;
import static com.norbevia.xqebifw.runtree.olap.mdx.rolapprovider.admin.tool.ROLAPAdminTestTool.setVerbose;

import com.norbevia.xqe.exception.XQEAxisFaultException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCommandResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeCommandResult;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class DynamicCubesAdminTool
{
	private static final String NL = "\n";

	private static final String DS = "  ";

	private static final String COMMA = ",";

	/**
	 * BI credentials is a three tuple of namespace, user, and password.
	 */
	private static final long CREDENTIAL_NO = 3L;

	public static final String INTERNALLY_INVOKES = " (internally invokes SDK call \"";

	public static final String CMD_GET_CUBE_STATE = "getCubeState";

	public static final String CMD_GET_CUBE_METRICS = "getCubeMetrics";

	public static final String CMD_START_CUBES = "startCubes";

	public static final String CMD_STOP_CUBES = "stopCubes";

	//the following commands invoke another SDK call, with a parameter value
	public static final String CMD_FORCE_START_CUBES = "forceStartCubes";

	public static final String CMD_FORCE_STOP_CUBES = "forceStopCubes";

	public static final String CMD_RESTART_CUBES = "restartCubes";

	public static final String CMD_REFRESH_CUBE_MEMBER_CACHE = "refreshCubeMemberCache";
	
	public static final String CMD_REFRESH_CUBE_DATA_CACHE = "refreshCubeDataCache";

	public static final String CMD_REFRESH_CUBE_SECURITY = "refreshCubeSecurity";

	public static final String CMD_CLEAR_CUBE_WORKLOAD_LOG = "clearCubeWorkloadLog";
	
	public static final String CMD_PAUSE_CUBES = "pauseCubes";

	public static final String CMD_INCREMENTALLY_LOAD_CUBES = "incrementallyLoadCubes";

	/**
	 * Stays -1 when no -p option is given and is passed unchanged to the plugin, which then
	 * chooses the port.
	 */
	private static int portOverride = -1;

	private static String serverOverride = null;

	private static int waitOverride = -1;

	/**
	 * Index into COMMANDS of the matched command word, or -1 until a word matches.
	 */
	private static int commandIdx = -1;
	
	/**
	 * Default is an empty namespace with null user and password; -l replaces the whole array with
	 * the split parts.
	 */
	private static String[] biLoginCredentials = new String[] {"", null, null};

	private static ArrayList<String> cubes = new ArrayList<String>();

	private static PrintWriter xmlWriter = null;
	
	/**
	 * Names accepted after -arg; any other name is reported through error.
	 */
	private static final HashSet<String> ALLOWED_ARGS = new HashSet<String>(Arrays.asList(new String[] {"transactionID"}));
	
	/**
	 * Collected -arg pairs; a repeated name keeps its last value because HashMap.put overwrites.
	 */
	private static HashMap<String, String> arguments = new HashMap<String, String>();

	/**
	 * commandIdx indexes this array, and main sends COMMANDS[commandIdx] as the command string, so
	 * each entry must be the exact name the plugin understands.
	 */
	private static final String COMMANDS[] = new String[] {
		CMD_GET_CUBE_STATE, CMD_GET_CUBE_METRICS,
		CMD_START_CUBES, CMD_FORCE_START_CUBES,
		CMD_STOP_CUBES, CMD_FORCE_STOP_CUBES,
		CMD_RESTART_CUBES,
		CMD_REFRESH_CUBE_MEMBER_CACHE, CMD_REFRESH_CUBE_DATA_CACHE, CMD_REFRESH_CUBE_SECURITY,
		CMD_CLEAR_CUBE_WORKLOAD_LOG, 
		CMD_PAUSE_CUBES, CMD_INCREMENTALLY_LOAD_CUBES};

	/**
	 * Prints the help text and exits with code 0, even when it was reached because no arguments
	 * were given.
	 */
	private static void usage()
	{
		println("Usage:" + NL + NL + " dcadmin[.bat|.sh] [-p port] [-s server] [-x output_file] [-l \"namespace,userid,password\"] [-arg argName argValue] command [cube0 cube1 ...]" + NL + NL
				    + " -p port - Specify the port to use. Default is 9300." + NL
				    + " -s server - Specify the server name to use. Default is \"localhost.\"" + NL
				    + " -x output_file - Specify the name of the output file to write the structured" + NL
				    + "      command result to" + NL
				    + " -v - Enable verbose output" + NL
				    + " -l \"namespace,userid,password\" - Specify the BI login parameters" + NL
				    + "      For example: -l \"LDAP,admin,secret123\"" + NL
					+ " -arg argName argValue - Specifies command arguments." + NL
					+ "        Currently supported arguments:" + NL
					+ "          " + "transactionID" + " - Optional argument to command " + CMD_INCREMENTALLY_LOAD_CUBES + NL
					+ NL
					+ "Note that any parameter containing a comma or a space must be included in double quotes, e.g. \"param1,param2\"" + NL + NL
				    + "Available commands: " + NL
				    + "  " + CMD_GET_CUBE_STATE + NL 
				    + "  " + CMD_GET_CUBE_METRICS + NL
				    + "  " + CMD_START_CUBES + NL
				    + "  " + CMD_FORCE_START_CUBES + INTERNALLY_INVOKES + "startCubes" + "\" with parameter \"" + "startROLAPCubesAndSourceCubes" + "\")" + NL
				    + "  " + CMD_STOP_CUBES + NL
				    + "  " + CMD_FORCE_STOP_CUBES + INTERNALLY_INVOKES + "stopCubes" + "\" with parameter \"" + "stopROLAPCubesImmediately" + "\")" + NL
				    + "  " + CMD_RESTART_CUBES + NL 
					+ "  " + CMD_PAUSE_CUBES + NL
				    + "  " + CMD_INCREMENTALLY_LOAD_CUBES + NL
				    + "  " + CMD_REFRESH_CUBE_DATA_CACHE + NL
				    + "  " + CMD_REFRESH_CUBE_MEMBER_CACHE + NL
				    + "  " + CMD_REFRESH_CUBE_SECURITY + NL
				    + "  " + CMD_CLEAR_CUBE_WORKLOAD_LOG + NL
				    + NL
				    + "Script returns exit code 0 when command was successful, and code 1 in case of an error");
		System.exit(0);
	}

	private static void parseArguments(String[] args)
	{
		if (args.length == 0)
			usage();

		int i;
		boolean moreCommands = true;
		// The loop stops after the first command word. For "-p 9300 startCubes A B", -p consumes
		// index 1 and startCubes matches at index 2. The loop's i++ then leaves i at 3, so the
		// cube loop below adds A and B.
		for (i = 0; (i < args.length) && moreCommands; i++)
		{
			if (args[i].equals("-p"))
			{
				// Advancing i here consumes the option's value, so the for loop's own i++ moves on
				// to the next option.
				i++;
				if (i >= args.length)
					error("Invalid port argument");

				try
				{
					portOverride = Integer.parseInt(args[i]);
				}
				catch (NumberFormatException e)
				{
					error("Invalid port number - " + args[i]);
				}
			}
			else if (args[i].equals("-s"))
			{
				i++;
				if (i >= args.length)
					error("Invalid server name");

				serverOverride = args[i];
			}
			else if (args[i].equals("-x"))
			{
				i++;
				if (i >= args.length)
					error("Invalid output file name");

				try
				{
					// autoFlush is true, so each println is flushed, and the XML declaration is
					// written as soon as -x is parsed.
					xmlWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
							new FileOutputStream(args[i])), "UTF8"), true);
					xmlWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				}
				catch (IOException e)
				{
					error(e.getMessage());
				}
			}
			else if (args[i].equals("-l"))
			{
				i++;
				if (i >= args.length)
					error("Invalid credentials argument");
				else
				{
					// String.split drops trailing empty strings, so "LDAP,admin," gives two parts
					// and is rejected. A password that contains a comma gives more than three
					// parts and is rejected too.
					biLoginCredentials = args[i].split(COMMA);
					// Must have:  <namespace>,<userid>,<password>
					if (biLoginCredentials.length != CREDENTIAL_NO)
					{
						error("Missing credential arguments. Requires \"<namespace>,<userid>,<password>\"");
					}
				}
			}
			else if (args[i].equals("-arg"))
			{
				i++;
				if (i >= args.length)
				{
					error("Invalid command argument");
				}
				else
				{
					String argName = args[i];
					
					if (!ALLOWED_ARGS.contains(argName))
					{
						error("Unknown argument: " + argName);
					}
					
					i++;
					if (i >= args.length)
					{
						error("Missing value for argument: " + argName);
					}
					
					String argValue = args[i];
					
					arguments.put(argName, argValue);
				}
			}
			else if (args[i].equals("-v"))
			{
				setVerbose(true);
			}
			else
			{
				// Case-sensitive exact match against the command names; the first match wins.
				for (int c = 0; c < COMMANDS.length; c++)
				{
					if (args[i].equals(COMMANDS[c]))
					{
						commandIdx = c;
						break;
					}
				}

				if (commandIdx == -1)
					error("Unknown command: " + args[i]);

				moreCommands = false;
			}
		}

		// i already points past the command word, so every remaining argument becomes a cube name,
		// including any that look like options.
		for (int cubeIdx = i; cubeIdx < args.length; cubeIdx++)
			cubes.add(args[cubeIdx]);
	}

	public static void main(String[] args)
	{
		parseArguments(args);

		try
		{
			BiBusCommandPlugin plugin = new BiBusCommandPlugin(serverOverride, portOverride, waitOverride, null, null, biLoginCredentials);
			// silent is false, so the plugin may print progress before the result is rendered.
			IROLAPCommandResult result = plugin.executeCommand(COMMANDS[commandIdx], cubes, arguments, false);
			// The wrapper element is opened before rendering, so the result's XML is nested inside
			// it.
			if (xmlWriter != null)
				xmlWriter.println("<dcAdminCommandResult>");
			
			if (result != null)
			{
				result.renderPlain(System.out);

				if (xmlWriter != null)
					result.renderSimpleXML(xmlWriter);
			}
			else
			{
				println("Found no cubes to manage");
			}

			if (xmlWriter != null)
				xmlWriter.println("</dcAdminCommandResult>");

			int errorLevel = 0;
			// If result is a ROLAPCubeCommandResult check the status of each cube and set the error level accordingly.
			if (result instanceof ROLAPCubeCommandResult)
			{
				Map<String, ROLAPCubeCommandResult.ResultDetails> results = ((ROLAPCubeCommandResult) result).getResultMap();
				for (Map.Entry<String, ROLAPCubeCommandResult.ResultDetails> entry : results.entrySet())
				{
					if (!entry.getValue().isSuccess())
					{
						// At least one status record is marked as unsuccessful, so set error level to 1 
						errorLevel = 1;
						break;
					}
				}  // for
			}
			// else errorLevel = 0.

			System.exit(errorLevel);
		}
		catch (org.apache.axis.AxisFault af)
		{
			// The wrapper extracts the fault's message strings; the first one is reported when
			// present, otherwise the fault's own message.
			XQEAxisFaultException xaf = new XQEAxisFaultException(af);

			List<String> messages = xaf.getAxisFaultMessageStrings();
			if (messages.size() == 0)
			{
				error(af.getMessage(), af);
			}
			else
			{
				error(messages.get(0), af);
			}
		}
		catch (Exception e)
		{
			error("Exception occurred", e);
		}

		// Reached only when an exception was caught, because the try block always ends with
		// System.exit(errorLevel).
		System.exit(1);
	}
}
