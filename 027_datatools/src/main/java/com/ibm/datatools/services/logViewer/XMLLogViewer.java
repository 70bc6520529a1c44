package com.ibm.datatools.services.logViewer;

import com.ibm.datatools.services.log.LogException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.logging.LogRecord;

/**
 * This gives record based access to an XML log file; each element is parsed back into a LogRecord.
 */
public interface XMLLogViewer extends LogViewer {

	/**
	 * This method returns the entire contents of the log file as a List object
	 * the size of the List object will, therefore, depend on the size of the
	 * log file     
	 * @return the contents of the log file
	 * @throws LogException 
	 */
	public List<LogRecord> getAllRecords() throws LogException ;
	
	/**
	 * This method returns <b>N</b> number of <code>LogRecord</code>
	 * objects from the beginning of the log file
	 * @param N the number of objects to return
	 * @return the first N <code>LogRecord</code> objects
	 * @throws LogException 
	 */
	public List<LogRecord> getFirstNRecords(int N) throws LogException ;
	/**
	 * This method returns <b>N</b> number of <code>LogRecord</code>
	 * objects from the end of the log file
	 * @param N the number of objects to return
	 * @return the last N <code>LogRecord</code> objects
	 * @throws LogException 
	 */

	public List<LogRecord> getLastNRecords(int N) throws LogException ;

	/**
	 * This method returns the <code>LogRecord</code> objects from the start record
	 * to the end record
	 * @param start the starting record to return
	 * @param end the ending record to return
	 * @return the records from start to end in a List
	 * @throws LogException 
	 */
	public List<LogRecord> getRecordsInBetween(int start, int end) throws LogException ;
	
	/**
	 * This method returns the list of <code>LogRecord</code> objects from a 
	 * specified index till the end of file
	 * @param record index of a particular record
	 * @return the list of records from the provided index
	 * @throws LogException 
	 */
	public List<LogRecord> getRecordsFromRecordN(int record) throws LogException ;
	
	/**
	 * This method returns the size of the log file (in <code>LogRecord</code>
	 * objects)
	 * @return the number of LogRecord objects in the log file
	 * @throws LogException
	 */
	public long getTotalNumberOfRecords() throws LogException ;
	
	/**
	 * This method returns the inputstream of log file.
	 * @return inputstream of the log file
	 * @throws FileNotFoundException 
	 */
	public FileInputStream getInputStream() throws FileNotFoundException ;
	
	
	
}
