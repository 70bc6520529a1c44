/*
 * Collects one vendor access rule element from XML, building its SQL text from text chunks and
 * placeholder child elements, and reports that rule's tag, access type and granularity.
 * Granularity comes from the tag name via EGranularity.valueOf, with "javaClass" mapped to sql.
 * Children named catalogSubstitution, schemaSubstitution or objectSubstitution append their own
 * tag name as literal text, which consumers such as SqlExecutionCatalogGrain later replace with
 * real names.
 */
package com.ibm.cognos.internal.relmd.vendor.access.functions.sql;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessRule;
import com.ibm.cognos.relmd.vendor.access.functions.java.JavaClass;
import com.ibm.cognos.relmd.vendor.access.rules.sql.CatalogGrainSql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectGrainSql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SchemaGrainSql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;

public class VendorAccessRuleElem implements Sql, CatalogGrainSql, ObjectGrainSql, SchemaGrainSql, XmlElementHandler, VendorAccessRule, JavaClass
{
	
	private final String m_tagName;
	private final EGranularity m_eGranularity;
	private String m_sqlValue;
	
	public VendorAccessRuleElem(String tagName)
	{
		m_tagName = tagName;
		// A tag that is neither "javaClass" nor the name of an EGranularity constant makes valueOf
		// throw IllegalArgumentException.
		m_eGranularity = tagName.equals("javaClass")? 
				EGranularity.valueOf("sql") : 
					EGranularity.valueOf(tagName);
		// Starts empty so the first text chunk or placeholder is appended to "" rather than to
		// null.
		m_sqlValue = "";
	}
	
	public String value()
	{
		return m_sqlValue;
	}
	
	public void addText(String value) 
	{
		// Text chunks are appended in arrival order, so text around placeholders keeps its place.
		m_sqlValue += value;
	}
     
	public XmlElementHandler createChild(String tagName, XmlAttributeGroup attributes)
	{
		if ("catalogSubstitution".equals(tagName) || "schemaSubstitution".equals(tagName) || "objectSubstitution".equals(tagName))
		{
			// For example, the text "FROM ", a catalogSubstitution child and then ".t" build "FROM
			// catalogSubstitution.t".
			m_sqlValue += tagName;
		}
		return null;
	}
	
	// vendorAccessRule
    public String getTagName()
    {
    	return m_tagName;
    }
    
    public EAccessType getAccessType()
    {
    	// Always sql, even when the tag is javaClass.
    	return EAccessType.sql;
    }
    
    public EGranularity getGranularity()
    {
    	return m_eGranularity;
    }
    
    // JavaClass
    public String qualifiedClassName()
    {
    	// Uses the runtime class, so a subclass reports its own name.
    	return this.getClass().getName();
    }
	
    public String getObjectSubtitution()
	{
    	return "objectSubstitution";
	}
    
    public String getSchemaSubtitution()
    {
    	return "schemaSubstitution";
    }

    public boolean hasCatalogSubtitution()
    {
    	// True only for the tag "catalogGrainSql", while getCatalogSubtitution returns the
    	// placeholder for every tag.
    	return "catalogGrainSql".equals(m_tagName) ? true : false; 
    }
    
    public String getCatalogSubtitution()
    {
    	return "catalogSubstitution";
    }

}
