package com.ibm.cognos.internal.relmd.utilities;

import com.ibm.norbevia.internal.relmd.bibus.RelmdException;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Class to escape object names that may contain special JDBC characters
 */
public class EscapeObjectName
{

	private static final String JDBC_ANY_STRING = "%"; //$NON-NLS-1$
	private static final String JDBC_ANY_CHAR = "_"; //$NON-NLS-1$


	private String JDBC_ESCAPE_CHAR = null;	
	private String escapedAnyJDBCString = null;
	private String escapedAnyJDBCChar = null;	
	private String escapedEscapeChar = null;
	
	private DatabaseMetaData m_md = null;

	public EscapeObjectName(DatabaseMetaData md)	throws SQLException
	{
		m_md = md;
		try 
		{
			// An empty or null result means the driver has no escape character, and escape() then
			// returns names unchanged.
			JDBC_ESCAPE_CHAR = m_md.getSearchStringEscape();
		} 
		catch (SQLException e)
		{
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
        }
		
		// Only compute if there is a pattern to escape
		if ((null != JDBC_ESCAPE_CHAR) && (!JDBC_ESCAPE_CHAR.isEmpty()))
		{
			// Reuse precomputed patterns for performance
			escapedEscapeChar = JDBC_ESCAPE_CHAR + JDBC_ESCAPE_CHAR; 
			escapedAnyJDBCString = JDBC_ESCAPE_CHAR + JDBC_ANY_STRING; 
			escapedAnyJDBCChar = JDBC_ESCAPE_CHAR + JDBC_ANY_CHAR; 
		}
	}
	
	/**
	 * Escape any JDBC characters (eg in table names) that should be matched literally. 
	 */
	public String escape(String objectName)
	{
		// Null and empty names are returned as given.
		String escapedString = objectName;
		if ((null != escapedString) && 
			(!escapedString.isEmpty()) && 
			(null != JDBC_ESCAPE_CHAR) && 
			(!JDBC_ESCAPE_CHAR.isEmpty())) // Only escape if there is an escape character available
		{		
			// The escape character is doubled first; doing it after the other two would double the
			// escapes just added, e.g. with "\" the name "A_B" would become "A\\_B" instead of
			// "A\_B".
			escapedString = escapedString.replace(JDBC_ESCAPE_CHAR, escapedEscapeChar); 
			escapedString = escapedString.replace(JDBC_ANY_STRING, escapedAnyJDBCString); // Escape "%"s so they will be handled literally
			escapedString = escapedString.replace(JDBC_ANY_CHAR, escapedAnyJDBCChar); // Escape "_"s so they will be handled literally
		}
		return escapedString;
	}
}
