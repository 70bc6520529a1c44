/*
 * Interactive console that reads commands from standard input until the user types exit, q or
 * quit. Each command is mapped to a code and handed to AdminClient.main. Most commands then echo
 * the text file named by the second program argument. The arguments array is shared across calls:
 * slot 0 holds the code and slot 1 holds the first program argument. When setoutput has named a
 * file, System.out is sent to that file in append mode for each command and restored afterwards.
 */
package com.ibm.cubeservices.mdx.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class RuntimeClient
{		
	/**
	 * Reads the file line by line and rejoins the lines with the platform separator, then prints a
	 * blank line and the text. If the file cannot be opened or read, the stack trace is printed
	 * and whatever was collected, possibly nothing, is still printed.
	 */
	private static void printConsoleOut(File consoleOut)
    {
        StringBuilder contents = new StringBuilder();
        
        try 
        {
        	//use buffering, reading one line at a time
        	//FileReader uses the default encoding
        	BufferedReader input =  new BufferedReader(new FileReader(consoleOut));
          try 
          {
            String line = null; //not declared within while loop
            //
            //readLine returns the contents of a line, not including any line termination characters, 
            //but it does include any leading or trailing whitespace
            while (( line = input.readLine()) != null)
            {
              contents.append(line);
              contents.append(System.getProperty("line.separator"));
            }
          }
          finally 
          {
            // Closing in finally releases the reader even when readLine throws, and the
            // IOException still reaches the outer catch.
            input.close();
          }
        }
        catch (IOException ex)
        {
        	ex.printStackTrace();
        }
        System.out.println("");
        System.out.print(contents.toString());
	}
   
	@SuppressWarnings("resource")
	public static void main(String[] args) throws Exception
	{
		// At least two program arguments are required: args[0] goes to every AdminClient call in
		// slot 1, and args[1] names the file echoed after commands.
		String[] arguments = new String[2];
		arguments[1] = args[0];
		String strInput = "";
		PrintStream origOut = System.out;
		// The value _stdout means the console; any other value is used as a file path.
		String outputDestination = "_stdout";
		
		System.out.println("Welcome to the runtime utility.  For available commands, please type 'help' at the command prompt.");

        File consoleOut= new File(args[1]);
 
		// The exit words are tested only after the line has passed through the command branches,
		// so 'exit' itself enters the else branch, matches no command, and the loop then ends.
		while(!(strInput.equalsIgnoreCase("exit"))   &&
			  !(strInput.equalsIgnoreCase("q"))      &&
			  !(strInput.equalsIgnoreCase("quit"))  
			 )
		{
	        System.out.print("runtime> ");  
	        
	        BufferedReader br = 
	                new BufferedReader(new InputStreamReader(System.in));
	        
	        try {
				strInput = br.readLine();
				// Trimming lets input such as ' quit ' end the loop and lets the command prefixes
				// below match despite surrounding spaces.
				strInput = strInput.trim();
			} catch (IOException ioe) {
				System.out.println("IO error in RuntimeClient");
				System.exit(1);
			}
	           
	         // help and setoutput run before any redirection, so their output always goes to the
	         // console.
	         if (strInput.equalsIgnoreCase("help"))
	         {
	        	 System.out.println("Supported commands: "); 
	        	 
	        	 String[] strCommands = {
	        			 "setoutput <output-filename>",
	        			 "setoutput _stdout (this sets the output to the console)",
	        			 "stat jvm",
	        			 "show sessions", 
	        			 "show session <session-id>", 
	        			 "show queries",
	        			 "show query <query-id>",
	        			 "cancel sessions",
	        			 "cancel session <session-id>",
	        			 "cancel queries",
	        			 "cancel query <query-id>"
	        	 };
	        	 
	        	 for (int j = 0; j < strCommands.length; j++)
	        		 System.out.println(strCommands[j]);
	         }

	         else if (strInput.startsWith("setoutput"))
	        	 outputDestination = 
        	 		strInput.substring("setoutput".length(), strInput.length()).trim();
	         else
	         {
	        	 // Example: after 'setoutput run.log', each later command opens run.log in append
	        	 // mode and prints there; 'setoutput _stdout' makes this test fail, so output
	        	 // stays on the console.
	        	 if (!outputDestination.equals("_stdout"))
	        		 System.setOut(new PrintStream(new FileOutputStream(outputDestination, true)));
		         // Any input that begins with stat requests jvm statistics; the rest of the line
		         // is not checked, and no file is echoed.
		         if (strInput.startsWith("stat"))
		         {
		        	 arguments[0] = "jvm";
		        	 AdminClient.main(arguments);		        	 
		         }
		         
		         else if (strInput.equals("show sessions"))
		         {
		               // The exact match is tested before the 'show session' prefix branch,
		               // because 'show sessions' also starts with that prefix and would there
		               // yield the id 's'.
		               System.out.println("Collecting information about all active sessions."); 
		               arguments[0] = "show_all";
		               AdminClient.main(arguments);
		               printConsoleOut(consoleOut);
		         }       
		         
		         else if(strInput.startsWith("show session"))
		         {
			         System.out.println("Collecting information about active session."); 
			         String sessionID = 
			        	 strInput.substring("show session".length(), strInput.length()).trim();
        	 		 try {
        	 			 // parseInt only validates the id: a non-numeric id such as 'abc' skips
        	 			 // the AdminClient call, but the file is still echoed below.
        	 			 Integer.parseInt(sessionID);
		        		 // Example: 'show session 42' gives sessionID '42' and the code show_42.
		        		 arguments[0] = "show_" + sessionID;
		        		 AdminClient.main(arguments);
        	 		 } catch (NumberFormatException nfe) {}
	        		 printConsoleOut(consoleOut);
			         
		         }
		         	

		         else if(strInput.startsWith("show queries"))
		         {
		               System.out.println("Collecting information about all active queries."); 
		               arguments[0] = "show_all";
		               
		               AdminClient.main(arguments);
		   	           printConsoleOut(consoleOut);
		         }
		         
		         else if(strInput.startsWith("show query"))
		         {
		               String queryID = strInput.substring("show query".length(),  strInput.length()).trim();	
		               System.out.println("Collecting information about active query."); 
		               
		               try {
		        	 		 Integer.parseInt(queryID);	               
		        	 		 // Queries use the same show_ prefix as sessions, so 'show query 7'
		        	 		 // sends show_7.
		        	 		 arguments[0] = "show_" + queryID;
		               		 AdminClient.main(arguments);
        	 			} catch (NumberFormatException nfe) {}
	        		 printConsoleOut(consoleOut);
		         }
		         
		         else if (strInput.startsWith("cancel sessions"))
		         {
			         System.out.println("Cancelling all active commands.");
	        	 	 // Only the prefix is checked, so 'cancel sessions 3' also lands here and
	        	 	 // sends cancels_all; this branch must stay ahead of the 'cancel session'
	        	 	 // prefix test.
	        	 	 arguments[0] = "cancels_all";
	        	 	 AdminClient.main(arguments);
	        	 	 printConsoleOut(consoleOut);
		         }	
		         
		         else if (strInput.startsWith("cancel session"))
		         {
				     System.out.println("Cancelling command.");
				     String sessionID = 
		        	 strInput.substring("cancel session".length(), strInput.length()).trim();
	
				     try {
				    	 // In this branch slot 0 is set and AdminClient.main is called. A non-numeric
				    	 // id skips the call, so the echoed file holds whatever the last call wrote to it.
				    	 Integer.parseInt(sessionID);
				    	 arguments[0] = "cancels_" + sessionID;
				    	 AdminClient.main(arguments);
				     } catch (NumberFormatException nfe) {}
				     printConsoleOut(consoleOut);
		         }	
				    
		         else if (strInput.equals("cancel queries"))
		         {
				     System.out.println("Cancelling all active commands.");
		   	         // 'cancel queries' must match exactly, and its code cancelq_all differs from
		   	         // the session form cancels_all.
		   	         arguments[0] = "cancelq_all";
		   	         AdminClient.main(arguments);
		   	         printConsoleOut(consoleOut);
		         }
	
		         else if (strInput.startsWith("cancel query"))
		         {
		       		 String queryID = 
		       			 strInput.substring("cancel query".length(),  strInput.length()).trim();	
		    				    	
		       		 System.out.println("Cancelling command.");
		       		 
		       		 try {
		       			 Integer.parseInt(queryID);	               
		       			 // Example: 'cancel query 15' sends cancelq_15.
		       			 arguments[0] = "cancelq_" + queryID;
		       			 AdminClient.main(arguments);
		       		 } catch (NumberFormatException nfe) {}
		       		 printConsoleOut(consoleOut);
		         }
				// Restoring the console after each command puts the next prompt on screen rather
				// than in the output file.
				System.setOut(origOut);
	         }
	    } 
		System.setOut(origOut);
		System.out.println("Goodbye.  Thank you for using the runtime utility."); 
	}
}
