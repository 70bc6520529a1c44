/*
 * Groups the table type names a JDBC driver reports into table, view, synonym and system
 * categories, so callers can ask for the driver's own names for each kind of object. The
 * constructor does the grouping once, and only for adaptor metadata, which maps each reported type
 * to an effective type. The getters return the collected names, or a fixed default list for any
 * category that got no names or was never collected.
 */
package com.ibm.cognos.internal.relmd.utilities;

import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.cognos.jdbc.adaptor.IAdaptorDBMetadata;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public final class TableTypeMapper
{
    /**
     * Null means no driver type mapped to this category; the matching getter then substitutes the
     * default list.
     */
    private String[] m_table_TableTypes = null;
    private String[] m_view_TableTypes = null;
    private String[] m_synonym_TableTypes = null;
    private String[] m_tableAndView_TableTypes = null;
    private String[] m_systemTable_TableTypes = null;
    private String[] m_systemView_TableTypes = null;
    private String[] m_systemSynonym_TableTypes = null;

	/**
	 * Used as-is when the driver offers no mapping; the table-and-view default is the three table
	 * names followed by VIEW.
	 */
	public final String[] defaultTable_tableTypes = {"TABLE","MATERIALIZED QUERY TABLE","AUXILIARY TABLE"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public final String[] defaultView_tableTypes = {"VIEW"}; //$NON-NLS-1$
	public final String[] defaultTableAndView_tableTypes = {"TABLE","MATERIALIZED QUERY TABLE","AUXILIARY TABLE","VIEW"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	public final String[] defaultSynonym_tableTypes = {"SYNONYM","ALIAS","NICKNAME"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public final String[] defaultSystemTable_tableTypes = {"SYSTEM TABLE"}; //$NON-NLS-1$
	public final String[] defaultSystemView_tableTypes = {"SYSTEM VIEW"}; //$NON-NLS-1$
	public final String[] defaultSystemSynonym_tableTypes = {"SYSTEM SYNONYM"}; //$NON-NLS-1$

	private static String TABLE = "TABLE"; //$NON-NLS-1$
	private static String VIEW = "VIEW"; //$NON-NLS-1$
	private static String SYNONYM = "SYNONYM"; //$NON-NLS-1$
	private static String IGNORE = "IGNORE"; //$NON-NLS-1$
	private static String SYSTEM_TABLE = "SYSTEM TABLE"; //$NON-NLS-1$
	private static String SYSTEM_VIEW = "SYSTEM VIEW"; //$NON-NLS-1$
	private static String SYSTEM_SYNONYM = "SYSTEM SYNONYM"; //$NON-NLS-1$

	/**
	 * Column 1 of the getTableTypes result set holds the type name.
	 */
	private static int INDEX_TABLE_TYPE = 1;



	/**
	 * For metadata that is not adaptor metadata nothing is read, so every getter later returns its
	 * default.
	 */
	public TableTypeMapper(DatabaseMetaData md) throws SQLException
	{
		ArrayList<String> table_TableTypes = new ArrayList<String>();
		ArrayList<String> view_TableTypes = new ArrayList<String>();
		ArrayList<String> synonym_TableTypes = new ArrayList<String>();
		ArrayList<String> tableView_TableTypes = new ArrayList<String>();
		ArrayList<String> systemTable_TableTypes = new ArrayList<String>();
		ArrayList<String> systemView_TableTypes = new ArrayList<String>();
		ArrayList<String> systemSynonym_TableTypes = new ArrayList<String>();
		ArrayList<String> systemTableView_TableTypes = new ArrayList<String>();

		// only the adaptor metadata can map table types to their effective type
		if (md instanceof IAdaptorDBMetadata)
		{
		  ResultSet rsTableTypes = null;
		  try
		  {
			  String tableType;
			  String effectiveTableType;

			  // Each row is one driver type name; a null result set is treated as having no rows.
			  rsTableTypes = md.getTableTypes();
			  while (rsTableTypes != null && rsTableTypes.next())
			  {
				  tableType = rsTableTypes.getString(INDEX_TABLE_TYPE);
				  // Both the reported and the effective names are trimmed, and matching is exact
				  // and case-sensitive; the trimmed driver name is what gets stored.
				  tableType = tableType.trim();
				  effectiveTableType = ((IAdaptorDBMetadata)md).getEffectiveTableType(tableType);
				  effectiveTableType = effectiveTableType.trim();
				  // If the adaptor maps a driver type "BASE TABLE" to TABLE, "BASE TABLE" goes
				  // into both the table list and the table-and-view list. VIEW likewise feeds two
				  // lists, synonyms and system types land only in their own, IGNORE is dropped,
				  // and any other effective type is filed as a table.
				  if (effectiveTableType.equals(TABLE)) {
					  table_TableTypes.add(tableType);
					  tableView_TableTypes.add(tableType);
				  }
				  else if (effectiveTableType.equals(VIEW)) {
					  view_TableTypes.add(tableType);
					  tableView_TableTypes.add(tableType);
				  }
				  else if (effectiveTableType.equals(SYNONYM)) {
					  synonym_TableTypes.add(tableType);
				  }
				  else if (effectiveTableType.equals(SYSTEM_TABLE)) {
					  systemTable_TableTypes.add(tableType);
					  systemTableView_TableTypes.add(tableType);
				  }
				  else if (effectiveTableType.equals(SYSTEM_VIEW)) {
					  systemView_TableTypes.add(tableType);
					  systemTableView_TableTypes.add(tableType);
				  }
				  else if (effectiveTableType.equals(SYSTEM_SYNONYM)) {
					  systemSynonym_TableTypes.add(tableType);
				  }
				  else if (!effectiveTableType.equals(IGNORE)) {
					  // Unknown type, downgrade table type:
					  // Lets place it in the default known category them (Table) so we do not lose the object:
					  table_TableTypes.add(tableType);
					  tableView_TableTypes.add(tableType);
				  }
			  }
		   } catch (SQLException e) {
		           // Driver errors while reading types are wrapped in RelmdException; an error
		           // from closing the result set in the finally block is not caught here and
		           // leaves as the declared SQLException.
		           throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
           } finally {
              if (rsTableTypes != null) rsTableTypes.close();
           }

		   // Arrays are created only for non-empty lists, so a kind the adaptor never maps to
		   // still gets the default; toArray fills the presized array and returns it.
		   if (!table_TableTypes.isEmpty()) {
			   m_table_TableTypes = new String[table_TableTypes.size()];
			   m_table_TableTypes = table_TableTypes.toArray(m_table_TableTypes);
		   }
		   if (!view_TableTypes.isEmpty()) {
			   m_view_TableTypes = new String[view_TableTypes.size()];
			   m_view_TableTypes = view_TableTypes.toArray(m_view_TableTypes);
		   }
		   if (!synonym_TableTypes.isEmpty()) {
			   m_synonym_TableTypes = new String[synonym_TableTypes.size()];
			   m_synonym_TableTypes = synonym_TableTypes.toArray(m_synonym_TableTypes);
		   }
		   if (!systemTable_TableTypes.isEmpty()) {
			   m_systemTable_TableTypes = new String[systemTable_TableTypes.size()];
			   m_systemTable_TableTypes = systemTable_TableTypes.toArray(m_systemTable_TableTypes);
			}
		   if (!systemView_TableTypes.isEmpty()) {
			   m_systemView_TableTypes = new String[systemView_TableTypes.size()];
			   m_systemView_TableTypes = systemView_TableTypes.toArray(m_systemView_TableTypes);
		   }
		   if (!systemSynonym_TableTypes.isEmpty()) {
			   m_systemSynonym_TableTypes = new String[systemSynonym_TableTypes.size()];
			   m_systemSynonym_TableTypes = systemSynonym_TableTypes.toArray(m_systemSynonym_TableTypes);
		   }
		   if (!tableView_TableTypes.isEmpty()) 	{
			   m_tableAndView_TableTypes = new String[tableView_TableTypes.size()];
			   m_tableAndView_TableTypes = tableView_TableTypes.toArray(m_tableAndView_TableTypes);
		   }
		}

	}


	/**
	 * Replaces a null list with the default array on first call and returns the stored array
	 * itself, not a copy, so every later call gives the same instance; the other getters work the
	 * same way.
	 */
	public String[] getListOfTable_TableTypes() {
		if (m_table_TableTypes == null)
		   m_table_TableTypes = defaultTable_tableTypes;
		return m_table_TableTypes;
	}

	public String[] getListOfView_TableTypes() {
		if (m_view_TableTypes == null)
		   m_view_TableTypes = defaultView_tableTypes;
		return m_view_TableTypes;
	}

	public String[] getListOfSynonym_TableTypes() {
		if (m_synonym_TableTypes == null)
		   m_synonym_TableTypes = defaultSynonym_tableTypes;
		return m_synonym_TableTypes;
	}

	public String[] getListOfTableAndView_TableTypes() {
		if (m_tableAndView_TableTypes == null)
		   m_tableAndView_TableTypes = defaultTableAndView_tableTypes;
		return m_tableAndView_TableTypes;
	}

	public String[] getListOfSystemTable_TableTypes() {
		if (m_systemTable_TableTypes == null)
		   m_systemTable_TableTypes = defaultSystemTable_tableTypes;
		return m_systemTable_TableTypes;
	}
	public String[] getListOfSystemView_TableTypes() {
		if (m_systemView_TableTypes == null)
		   m_systemView_TableTypes = defaultSystemView_tableTypes;
		return m_systemView_TableTypes;
	}
	public String[] getListOfSystemSynonym_TableTypes() {
		if (m_systemSynonym_TableTypes == null)
		   m_systemSynonym_TableTypes = defaultSystemSynonym_tableTypes;
		return m_systemSynonym_TableTypes;
	}
}
