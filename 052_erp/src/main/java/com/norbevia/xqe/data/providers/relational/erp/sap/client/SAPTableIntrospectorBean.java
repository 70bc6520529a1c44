/*
 * Browses SAP table metadata through the client's table-read RFC. It supplies fixed group and
 * schema-prefix lists, reads table names from DD02L by prefix, and adds descriptions from DD02T.
 * The description lookups run in batches of 1000 through SAPTableDesc. For a single table it
 * merges the FIELDS layout returned by a no-data read with key, mandatory and decimals flags from
 * DD03L. Each query result is wrapped in a SAPTable and read row by row.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.sap.conn.jco.JCoParameterList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Introspection bean for SAP Introspector.
 * 
 */
public class SAPTableIntrospectorBean implements SAPConstants
{
    private static final SAPLogger logger = SAPLoggerFactory.getLogger(SAPTableIntrospectorBean.class);
    
    private final SAPClient sapclient;

    /**
     * Public constructor to create SAP Introspector bean object.
     * 
     * 
     * @param sapclient
     *            SAPClient object to communicate with SAP system.
     */
    public SAPTableIntrospectorBean(SAPClient sapclient)
    {
        this.sapclient = sapclient;
    }

    /**
     * Returns array of Table Groups [A to Z and /]
     * 
     * 
     * @return String array containing Table Groups
     */
    public String[] getSAPTableGroups()
    {
        List<String> folderlist = new ArrayList<String>();

        // Produces 27 groups: "A" to "Z", followed by "/".
        for (int i = 'A'; i <= 'Z'; i++)
        {
            String group = new StringBuilder().append((char) i).toString();
            folderlist.add(group);
        }

        // tables whose names start with '/' form their own group
        folderlist.add("/");
        String[] names = folderlist.toArray(new String[1]);
        return names;
    }

    /**
     * Returns array of schema [/,A-Z,_,0-9] within passed tableGrpName.
     * 
     * 
     * @param tableGrpName
     *            table group name used as prefix
     * @return String array containing schema [/,A-Z,_,0-9]
     */
    public String[] getSAPSchema(String tableGrpName)
    {
        List<String> schemalist = new ArrayList<String>();
        // Produces 38 prefixes: the group followed by "/", "A"-"Z", "_" and "0"-"9". For example,
        // "M" yields "M/", "MA" ... "MZ", "M_", "M0" ... "M9".
        String schema = tableGrpName + "/";
        schemalist.add(schema);
        for (int i = 'A'; i <= 'Z'; i++)
        {
            schema = tableGrpName + (char) i;
            schemalist.add(schema);
        }

        schema = tableGrpName + "_";
        schemalist.add(schema);

        for (int i = '0'; i <= '9'; i++)
        {
            schema = tableGrpName + (char) i;
            schemalist.add(schema);
        }
        String[] schemanames = schemalist.toArray(new String[1]);
        return schemanames;
    }

    /**
     * Returns List of Strings containing table names for the given schemaName.
     * 
     * 
     * @param schemaName
     *            schema name used with LIKE query.
     * @param tableNameFilter
     *            optional additional LIKE filter on the table name
     * @return table names
     */
    private List<String> getTableNames(String schemaName, String tableNameFilter)
    {
        List<String> tableNames = new ArrayList<String>();
        String[] fields = new String[] { "TABNAME" };
        List<String> tabTypes = new ArrayList<String>();
        // Each allowed table class is quoted, so the options read TABCLASS IN ( ... ) AND TABNAME
        // LIKE 'prefix%', optionally followed by AND TABNAME LIKE 'filter'.
        for (String tabtype : SAPConstants.SAP_TABLE_TYPES)
        {
            String val = SAPUtil.getQuotedValue(tabtype);
            tabTypes.add(val);
        }

        SAPOptionBuilder optionBuilder = new SAPOptionBuilder();
        optionBuilder.buildOption(" ");
        optionBuilder.buildOption("TABCLASS");
        optionBuilder.buildOption(" ");
        optionBuilder.buildOption("IN");
        optionBuilder.buildOption(" ");
        optionBuilder.buildInClauseValues(tabTypes);
        optionBuilder.addANDOperator();

        String schemafilter = null;

        StringBuilder sb = new StringBuilder();
        sb.append(schemaName);
        sb.append("%");

        // In a LIKE pattern "_" matches any single character, so a prefix containing it is passed
        // through SAPUtil.escapeSpecialCharacters. For example, "M" becomes "M%" unchanged, while
        // "M_" is escaped before quoting.
        if (schemaName.indexOf("_") != -1)
        {
            schemaName = SAPUtil.escapeSpecialCharacters(sb.toString(), "_");
        }
        else
        {
            schemaName = sb.toString();
        }

        schemafilter = SAPUtil.getQuotedValue(schemaName);
        optionBuilder.buildOption(" ");
        optionBuilder.buildOption("TABNAME");
        optionBuilder.buildOption(" ");
        optionBuilder.buildOption("LIKE");
        optionBuilder.buildOption(" ");
        optionBuilder.buildOption(schemafilter);

        // An optional table filter may carry a " - description" suffix from an earlier listing; it
        // is stripped before it becomes a second LIKE condition.
        if (SAPUtil.isValid(tableNameFilter))
        {
            tableNameFilter = SAPUtil.removeDescription(tableNameFilter);
            optionBuilder.addANDOperator();
            String tblnamefilter = SAPUtil.getQuotedValue(tableNameFilter);
            optionBuilder.buildWhereClause("TABNAME", "LIKE", tblnamefilter);
        }

        String[] options = optionBuilder.getOptionsArray();

        Map<String, String> importparams = SAPUtil.getImporParams("DD02L", "0", "0");

        JCoParameterList parameterList = sapclient.getData(fields, options, importparams, false);
        SAPTable saptable = new SAPTable(parameterList, sapclient);
        while (saptable.next())
        {
            String tname = saptable.getFieldValue("TABNAME");
            tableNames.add(tname);
        }
        return tableNames;
    }

    /**
     * Returns List containing table names with short description from DD02T
     * table for the given schemaName.
     * 
     * @param schemaName
     *            schema name used with LIKE query.
     * @param tableNameFilter
     *            optional additional LIKE filter on the table name
     * @return table names, with " - description" appended where available
     */
    public List<String> getTablesNamesWithDesc(String schemaName, String tableNameFilter)
    {
        // An empty name list skips the description queries and returns a new empty list.
        List<String> shortTableNames = getTableNames(schemaName, tableNameFilter);
        int tabListSize = shortTableNames.size();
        List<String> tableNames = null;
        if (tabListSize > 0)
        {
            Map<String, String> tableDescsMap = new HashMap<String, String>();
            List<String> snames1 = SAPUtil.getQuotedList(shortTableNames);

            int head = 0;
            // The quoted names are cut into sublists of 1000. For example, 2500 names give the
            // ranges [0,1000), [1000,2000) and [2000,2500). subList returns views of snames1, so
            // snames1 must stay unchanged while the tasks run.
            int tail = 1000;

            List batchTableList = new ArrayList<List<String>>();
            while (head < tabListSize)
            {
                List<String> batchList = null;
                if (tail < tabListSize)
                {
                    batchList = snames1.subList(head, tail);
                }
                else
                {
                    batchList = snames1.subList(head, tabListSize);
                }
                batchTableList.add(batchList);
                head = tail;
                tail = tail + 1000;
            }

            // The constructor starts all batch tasks at once; the loop below then waits for one
            // map per batch.
            SAPTableDesc tab = new SAPTableDesc(batchTableList, sapclient);
            try
            {
                while (tab.hasNext())
                {
                    Map<String, String> tableDescriptions = tab.next();
                    tableDescsMap.putAll(tableDescriptions);
                }
            }
            catch (Exception e)
            {
                logger.error("Error in retrieving table descriptions", e);
            }
            // Keys in tableDescsMap are TABNAME values read from DD02T, and they are compared with
            // the unquoted names. Names without a match are listed bare. If no description was
            // found at all, the DD02L list is returned as it is.
            if (tableDescsMap.size() > 0)
            {
                tableNames = new ArrayList<String>();
                StringBuilder sbuildr = new StringBuilder();
                for (String tabname : shortTableNames)
                {
                    if (tableDescsMap.containsKey(tabname))
                    {
                        sbuildr.append(tabname);
                        sbuildr.append(" ");
                        sbuildr.append("-");
                        sbuildr.append(" ");
                        sbuildr.append(tableDescsMap.get(tabname));
                        tableNames.add(sbuildr.toString());
                        // Reset so the builder can be reused for the next name.
                        sbuildr.setLength(0);
                    }
                    else
                    {
                        tableNames.add(tabname);
                    }
                }
            }
            else
            {
                tableNames = shortTableNames;
            }
        }
        else
        {
            tableNames = new ArrayList<String>();
        }
        return tableNames;
    }

    /**
     * Returns list of fields with metadata given table name.
     * 
     * 
     * @param tablename
     *            table name, optionally followed by its description
     * @return field metadata list
     */
    public List<SAPFieldMetadata> getSAPTableFields(String tablename)
    {
        // Accepts a name as listed by getTablesNamesWithDesc, with or without its " - description"
        // suffix.
        tablename = SAPUtil.removeDescription(tablename);
        List<SAPFieldMetadata> list = new ArrayList<SAPFieldMetadata>();
        // Get table fields and their layout without reading any data rows
        Map<String, String> importparams = new HashMap<String, String>();
        importparams.put("QUERY_TABLE", tablename);
        importparams.put("NO_DATA", "X");
        JCoParameterList parameterList = sapclient.getData(null, null, importparams, false);
        
        // A null parameter list gives an empty result.
        if(parameterList != null){
            SAPTable tableFields = new SAPTable(parameterList, sapclient);
            // These come from the FIELDS table. SAPTable drops any field longer than the client's
            // data-field maximum, so such fields never reach the result.
            SAPFieldMetadata[] fields = tableFields.getFields();
            
            Map<String, SAPFieldMetadata> fieldsMap = new HashMap<String, SAPFieldMetadata>();
            for (SAPFieldMetadata sfield : fields)
            {
                fieldsMap.put(sfield.getName(), sfield);
            }
            
            // Get key flag, mandatory flag and decimals from DD03L table
            SAPTable fieldMetadataTable = getFieldMetadata(tablename);
            
            // Only fields present both in the FIELDS layout and in DD03L are returned, in DD03L
            // row order, and each is enriched with its flags.
            while (fieldMetadataTable.next())
            {
                String fieldName = fieldMetadataTable.getFieldValue("FIELDNAME");
                
                SAPFieldMetadata tField = fieldsMap.get(fieldName);
                
                if (tField != null)
                {
                    String keyflag = fieldMetadataTable.getFieldValue("KEYFLAG");
                    if (keyflag != null && keyflag.equals("X"))
                    {
                        tField.setKey(true);
                    }
                    
                    String mandatory = fieldMetadataTable.getFieldValue("MANDATORY");
                    if (mandatory != null && mandatory.equals("X"))
                    {
                        tField.setMandatory(true);
                    }
                    
                    String decimalStr = fieldMetadataTable.getFieldValue("DECIMALS");
                    // A DECIMALS value that does not parse is logged, and the field is still added
                    // with its decimal setting left unchanged.
                    try
                    {
                        if (decimalStr != null)
                        {
                            int decimal = Integer.parseInt(decimalStr);
                            tField.setDecimal(decimal);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        logger.error("Error in parsing decimal value", e);
                    }
                    list.add(tField);
                }
            }
        }
        return list;
    }

    private SAPTable getFieldMetadata(String tablename)
    {
        Map<String, String> importparams = SAPUtil.getImporParams("DD03L", "0", "0");
        String[] fields = new String[] { "FIELDNAME", "KEYFLAG", "MANDATORY",
                "DOMNAME", "DECIMALS" };
        SAPOptionBuilder optionBuilder = new SAPOptionBuilder();
        // Selects only the DD03L rows where TABNAME equals the quoted table name.
        optionBuilder.buildWhereClause("TABNAME", "=", SAPUtil.getQuotedValue(tablename));
        String[] options = optionBuilder.getOptionsArray();

        JCoParameterList parameterList = sapclient.getData(fields, options, importparams, false);
        SAPTable saptable = new SAPTable(parameterList, sapclient);
        return saptable;

    }
}
