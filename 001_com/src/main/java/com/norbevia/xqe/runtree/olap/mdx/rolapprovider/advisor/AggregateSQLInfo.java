/*
 * Carries the SQL of an aggregate together with lookups from model names to its columns and a map
 * from column name to data type. dumpColumnSetInfo turns these into a fixed-width text table: an
 * optional header row and dash row, then one row per column with its data type and, where a detail
 * entry exists, its localized relationship to the cube model. The detail map passed to each dump
 * call is kept in a field and replaces the one from any earlier call.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AggregateSQLInfo
{

    private String sql;

    private Map<String, String> columnSetInfo;

    /**
     * Keyed by column name; in each value list, element 0 holds the kind ("Level Key", "Measure"
     * or another) in slot 0, and element 1 holds the names used to describe the relationship.
     */
    private HashMap<String, ArrayList<String[]>> columnInfoHashDetail = new HashMap<String, ArrayList<String[]>>();
    
    // Dimension name -> hierarchy name -> meta name -> column name
    private Map<String, Map<String, Map<String, String>>> dimensionNameHierarchyNameMetaNameColumnNameMap;
    /**
     * Maps a unique attribute name to its column name; getColumnNameFromAttributeName reads it
     * directly.
     */
    private Map<String, String> cubeAttributeobjectNameToColumnNameMap;

    private static final String SPACE_STR = " ";

    private static final String PADDINGSPACE_STR = "    ";

    private final static String DASHES_STR = "---------------";

    private final static String NEW_LINE = "\n";

    public AggregateSQLInfo(String aSql, Map<String, String> colSetInfo, Map<String, Map<String, Map<String, String>>> theDimensionNameHierarchyNameMetaNameColumnNameMap, Map<String, String> thecubeAttributeobjectNameToColumnNameMap)
    {
        sql = aSql;
        columnSetInfo = colSetInfo;
        dimensionNameHierarchyNameMetaNameColumnNameMap = theDimensionNameHierarchyNameMetaNameColumnNameMap;
        cubeAttributeobjectNameToColumnNameMap = thecubeAttributeobjectNameToColumnNameMap;
    }

    public String getSQL()
    {
        return sql;
    }

    public Map<String, String> getColumnSetInfo()
    {
        return columnSetInfo;
    }

    /**
     * Walks the dimension, hierarchy and meta-name maps in turn and returns null as soon as any
     * level has no entry.
     */
    public String getColumnName(String dimensionName, String hierarchyName, String metaName)
    {
    	String columnName = null;
    	Map<String, Map<String, String>> hierarchyNameMetaNameColumnNameMap = dimensionNameHierarchyNameMetaNameColumnNameMap.get(dimensionName);
    	if (hierarchyNameMetaNameColumnNameMap != null)
    	{
    		Map<String, String> metaNameColumnNameMap = hierarchyNameMetaNameColumnNameMap.get(hierarchyName);
    		if (metaNameColumnNameMap != null)
    		{
    			columnName = metaNameColumnNameMap.get(metaName);	
    		}
    	}
    	return columnName;
    }
    
    public String getColumnNameFromAttributeName(String uniqueAttributeName)
    {
		return cubeAttributeobjectNameToColumnNameMap.get(uniqueAttributeName);
    }

    public String getColumnDataType(String columnName)
    {
        return columnSetInfo.get(columnName);
    }
    
    public String dumpColumnSetInfo(String prefix, boolean includeHeader, HashMap<String, ArrayList<String[]>> theColumnInfoHashDetail)
    {
        StringBuilder sb = new StringBuilder();
        columnInfoHashDetail = theColumnInfoHashDetail;

        // The width of every padded cell is the length of the longest column name. Data types are
        // padded to the same width, so a data type longer than the widest name is written without
        // padding.
        int maxLength = 0;
        Set<Map.Entry<String, String>> set = columnSetInfo.entrySet();
        for (Map.Entry<String, String> entry : set)
        {
            if (entry.getKey().length() > maxLength)
                maxLength = entry.getKey().length();
        }

        if (includeHeader)
        {
            // With a header, the width is at least the 15 characters of the dash string. For
            // example, columns "ID" and "PRODUCT_KEY" give 11, which is raised to 15, so "ID" is
            // followed by 13 spaces plus the 4-space gap.
            if (AggregateSQLInfo.DASHES_STR.length() > maxLength)
                maxLength = AggregateSQLInfo.DASHES_STR.length();
        }

        // The localized headings are read even when includeHeader is false; only the header branch
        // uses them.
        String columnHeader = XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_Column, XQEMessages.getCurrProductLocale());
        String dataTypeHeader = XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_DataType, XQEMessages.getCurrProductLocale());
        String columnTypeHeader = XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_CubeModelRelationship, XQEMessages.getCurrProductLocale());

        // Header Row
        if (includeHeader)
        {
            if (prefix != null)
                sb.append(prefix);

            sb.append(columnHeader);
            // Pads the heading to the shared width; a heading longer than that width is written in
            // full and shifts the following columns.
            for (int i = columnHeader.length(); i < maxLength; i++)
            {
                sb.append(AggregateSQLInfo.SPACE_STR);
            }

            sb.append(AggregateSQLInfo.PADDINGSPACE_STR);

            sb.append(dataTypeHeader);
            for (int i = dataTypeHeader.length(); i < maxLength; i++)
            {
                sb.append(AggregateSQLInfo.SPACE_STR);
            }

            sb.append(AggregateSQLInfo.PADDINGSPACE_STR);
            // Two gaps of four spaces come before the relationship column, matching the two gaps
            // written on each entry row.
            sb.append(PADDINGSPACE_STR);
            
            sb.append(columnTypeHeader);

            sb.append(AggregateSQLInfo.NEW_LINE);

            // Dash Row
            if (prefix != null)
                sb.append(prefix);

            sb.append(AggregateSQLInfo.DASHES_STR);
            for (int i = AggregateSQLInfo.DASHES_STR.length(); i < maxLength; i++)
            {
                sb.append(AggregateSQLInfo.SPACE_STR);
            }

            sb.append(AggregateSQLInfo.PADDINGSPACE_STR);

            sb.append(AggregateSQLInfo.DASHES_STR);

            sb.append(AggregateSQLInfo.PADDINGSPACE_STR);
            
            sb.append(PADDINGSPACE_STR);
            
            // The relationship heading is underlined with 30 dashes, two copies of the dash
            // string.
            sb.append(AggregateSQLInfo.DASHES_STR);
            sb.append(AggregateSQLInfo.DASHES_STR);

            sb.append(AggregateSQLInfo.NEW_LINE);
        }

        // Entry Rows
        for (Map.Entry<String, String> entry : set)
        {
            if (prefix != null)
                sb.append(prefix);

            sb.append(entry.getKey());
            for (int i = entry.getKey().length(); i < maxLength; i++)
            {
                sb.append(AggregateSQLInfo.SPACE_STR);
            }

            sb.append(AggregateSQLInfo.PADDINGSPACE_STR);

            sb.append(entry.getValue());
            // The data type is padded to the same width as the column name, not to its own
            // maximum.
            for (int i = entry.getValue().length(); i < maxLength; i++)
            {
                sb.append(AggregateSQLInfo.SPACE_STR);
            }
            sb.append(PADDINGSPACE_STR);
            sb.append(PADDINGSPACE_STR);
            
            // Relationship text is written only for columns that have a detail entry, and that
            // entry must hold at least two arrays. "Level Key" adds only padding, "Measure" uses
            // the measure name in slot 0, and any other kind expects dimension, hierarchy and
            // level names in slots 0 to 2.
            if (columnInfoHashDetail.containsKey(entry.getKey()))
            {
            	ArrayList<String[]> value = columnInfoHashDetail.get(entry.getKey());
            	String[] type = value.get(0);
            	String[] val = value.get(1);
            	if(type[0].equals("Level Key"))
            	{
            		sb.append(PADDINGSPACE_STR);
            	}
            	else if(type[0].equals("Measure"))
            	{
            		// AdvisorInDBTextMeasureRelationship
            		String measureName = val[0];
            		sb.append(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextMeasureRelationship, XQEMessages.getCurrProductLocale(), measureName));
            	}
            	else
            	{
            		String dimName = val[0];
            		String hierName = val[1];
            		String levelName = val[2];
            		sb.append(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextDimHierLevelRelationship, XQEMessages.getCurrProductLocale(), dimName, hierName, levelName));
            	}
            }
   
            sb.append(AggregateSQLInfo.NEW_LINE);
        }

        return sb.toString();
    }
}
