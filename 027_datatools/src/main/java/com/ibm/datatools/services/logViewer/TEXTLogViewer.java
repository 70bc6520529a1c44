package com.ibm.datatools.services.logViewer;

import com.ibm.datatools.services.log.LogException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * This gives line based access to a plain text log file.
 */
public interface TEXTLogViewer extends LogViewer {

	/**
	 * This method returns the entire contents of the log file as a List object
	 * the size of the List object will, therefore, depend on the size of the
	 * log file     
	 * @return the entire contents of the log file
	 * @throws LogException 
	 */
	public List<String> getAllLines() throws LogException ;
	
	/**
	 * This method returns the first N lines from the beginning
	 * of the log file as a List object
	 * @param N the number of lines to return
	 * @return the first N lines of the log file
	 * @throws LogException 
	 */
	public List<String> getFirstNLines(int N) throws LogException ;
	
	/**
	 * This method returns the last N lines from the end
	 * of the log file as a List object
	 * @param N the number of lines to return
	 * @return the last N lines of the log file
	 * @throws LogException 
	 */
	public List<String> getLastNLines(int N) throws LogException ;
	
	/**
	 * This method returns the lines from the start line to the end line
	 * of the TEXT file as a List object
	 * @param start the starting line to return
	 * @param end the ending line to return
	 * @return the lines from start to end as a List
	 * @throws LogException 
	 */
	public List<String> getLinesInBetween(int start, int end) throws LogException ;
	
	/**
	 * This method returns the lines from a specified line number
	 * @param line index of a particular line
	 * @return the list of lines from the provided index
	 * @throws LogException 
	 */
	public List<String> getLinesFromLineN(int line) throws LogException ;
	
	/**
	 * This method returns the size of the log file (in Strings)
	 * @return the number of String lines in the log file
	 * @throws LogException
	 */
	public long getTotalNumberOfLines() throws LogException ;
	
	/**
	 * This method returns the inputstream of log file
	 * @throws FileNotFoundException 
	 * @return the inputstream of the log file
	 */
	public FileInputStream getInputStream() throws FileNotFoundException ;
	
}
