/*
 * Immutable holder for one ABAP query's user group, name, text, variant, variant description and
 * area. It renders them three ways: as an attribute map, as a short display name and as a
 * multi-line annotation.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import java.util.HashMap;
import java.util.Map;

public class SAPABAPQueryInfo implements SAPConstants
{
	private final String queryName;
	private final String usrGroup;
	private final String queryText;
	private final String varient;
	private final String varientDesc; 
	private final String queryArea;	
	
	public SAPABAPQueryInfo(String queryName, String usrGroup,
			String queryText, String varient, String varientDesc,
			String queryArea)
	{
		super();
		this.queryName = queryName;
		this.usrGroup = usrGroup;
		this.queryText = queryText;
		this.varient = varient;
		this.varientDesc = varientDesc;
		this.queryArea = queryArea;
	}

	/**
	 * Returns a new HashMap on each call; null fields are stored as null values.
	 */
	public Map<String,String> getAttributes()
	{
		Map<String,String> attr = new HashMap<String,String>();
		
		attr.put("sap-query-usergroup", this.usrGroup);
		attr.put("Query Text", this.queryText);
		attr.put("sap-query-variant", this.varient);
		attr.put("Varient Description", this.varientDesc);
		attr.put("sap-query-name", this.queryName);
		attr.put("sap-query-area", this.queryArea);
				
		return attr;
	}
	
	/**
	 * Text "Sales" with variant "V1" gives "Sales, V1". A blank text with variant "V1" gives ",
	 * V1", which is not empty, so the fallback is skipped. Only when both text and variant are
	 * blank or null does the name become "group, name", with any null shown as "null".
	 */
	public String getDisplayName ()
	{
		StringBuilder sb = new StringBuilder();
		
		if(queryText != null && queryText.trim().length() > 0)
			sb.append(this.queryText);
		
		if(varient != null && varient.trim().length() > 0)
		{
			sb.append(",").append(" ").append(this.varient);	
		}
						
		String name = sb.toString().trim();
		if(name.length() == 0)
		{
			sb.append(this.usrGroup).append(",").append(" ").append(queryName);
		}
		
		return sb.toString();
	}

	/**
	 * User group and query name lines always appear, as "null" if unset. The other lines are added
	 * only when non-empty, checked by length without trimming. The description line has no
	 * trailing LINE_FEED, so the result ends with one only when there is no description.
	 */
	public String getAnnotation()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SAP User Group").append(":").append(this.usrGroup).append(LINE_FEED);
		
		sb.append("SAP Query Name").append(":").append(this.queryName).append(LINE_FEED);
		if(queryText != null && queryText.length() > 0)
		{
			sb.append("Query Text").append(":").append(this.queryText).append(LINE_FEED);
		}
		
		if(varient != null && varient.length() > 0)
		{
			sb.append("Varient").append(":").append(this.varient).append(LINE_FEED);
		}
			
		if(varientDesc != null && varientDesc.length() > 0)
		{
			sb.append("Varient Description").append(":").append(this.varientDesc);
		}
		return sb.toString();
	}
	
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(" queryName ").append(this.queryName).append(" usrGroup ").append(this.usrGroup).append(" queryText ").append(this.queryText)
		.append(" varient ").append(this.varient).append(" varientDesc ").append(this.varientDesc).append(" queryArea ").append(this.queryArea);
		
		return sb.toString(); 
	}


}
