/*
 * Handles the catalogGranularityRules XML element by creating a handler object for each recognised
 * child and keeping it for the rule getters. createChild maps currentCatalogGetRules and
 * currentCatalogSetRules each to a CatalogSetupRulesElem named after the tag. It maps
 * accessibleCatalogsQueryRules to an ImportRuleElem marked catalogsSupported, and other names get
 * null. The retrieval object backs both catalogRetrieval and catalogRetrievalRules, and the set
 * object backs both catalogSet and catalogSetRules. Each getter returns null until its child has
 * been parsed, and a repeated child replaces the earlier object.
 */
package com.ibm.cognos.internal.relmd.session.query.rules;

import com.ibm.cognos.internal.relmd.metadata.import_.rules.ImportRuleElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.session.query.rules.AccessibleCatalogsQueryRules;
import com.ibm.norbevia.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.norbevia.relmd.session.query.rules.CurrentCatalogRetrievalRules;
import com.ibm.norbevia.relmd.session.query.rules.CurrentCatalogSetRules;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogRetrieval;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSet;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSetupRules;

public class CatalogGranularityRulesElem 
    implements 
        CatalogSetupRules,
        CatalogGranularityRules, 
        XmlElementHandler
{
    public static final String TAGNAME = "catalogGranularityRules";
    public final static String TAGNAME_currentCatalogGetRules = "currentCatalogGetRules";
    public final static String TAGNAME_currentCatalogSetRules = "currentCatalogSetRules";
    public final static String TAGNAME_accessibleCatalogsQueryRules = "accessibleCatalogsQueryRules";
    
    private CatalogSetupRulesElem m_catalogRetrievalRuleElem;
    private CatalogSetupRulesElem m_catalogSetRuleElem;
    private ImportRuleElem m_accessibleCatalogsQueryElem;

    @Override
    public CatalogRetrieval catalogRetrieval()
    {
        return m_catalogRetrievalRuleElem;
    }

    /**
     * True only once a currentCatalogSetRules child has been parsed.
     */
    @SuppressWarnings("null")
    public Boolean hasCatalogSet()
    {
        boolean bHasCatalogSet;
        bHasCatalogSet = (null != this.catalogSet());
        return bHasCatalogSet;
    }

    @Override
    public CatalogSet catalogSet()
    {
        return m_catalogSetRuleElem;
    }

    public void addText(String text)
    {
        
    }

    /**
     * The returned object is the same one stored in the field, so the parser's later callbacks
     * fill the rules these getters expose.
     */
    public XmlElementHandler createChild(final String elemName,
        final XmlAttributeGroup attributes)
    {
        XmlElementHandler ruleElementHandler = null;
        if (TAGNAME_currentCatalogGetRules.equals(elemName))
        {
            // Passing the tag name lets CatalogSetupRulesElem decide which of its two SQL slots
            // its own children fill.
            m_catalogRetrievalRuleElem = 
                new CatalogSetupRulesElem(elemName);
            ruleElementHandler = m_catalogRetrievalRuleElem;
        }
        else
        if (TAGNAME_currentCatalogSetRules.equals(elemName))
        {
            m_catalogSetRuleElem = 
                new CatalogSetupRulesElem(elemName);
            ruleElementHandler = m_catalogSetRuleElem;
        }
        else
        if (TAGNAME_accessibleCatalogsQueryRules.equals(elemName))
        {
            // Attributes are passed only to this child; the two setup elements receive just their
            // tag name.
            m_accessibleCatalogsQueryElem =
                new ImportRuleElem(
                    Database.ECatalogSupport.catalogsSupported,elemName,attributes
                    );
            ruleElementHandler = m_accessibleCatalogsQueryElem;
        }
        // Null for any other element name, including a misspelled tag.
        return ruleElementHandler;
    }

    @Override
    public String getTagName()
    {
        return TAGNAME;
    }

    @Override
    public AccessibleCatalogsQueryRules accessibleCatalogsQueryRules()
    {
        return m_accessibleCatalogsQueryElem;
    }

    @Override
    public CurrentCatalogRetrievalRules catalogRetrievalRules()
    {
        return this.m_catalogRetrievalRuleElem;
    }

    @Override
    public CurrentCatalogSetRules catalogSetRules()
    {
        return this.m_catalogSetRuleElem;
    }

}
