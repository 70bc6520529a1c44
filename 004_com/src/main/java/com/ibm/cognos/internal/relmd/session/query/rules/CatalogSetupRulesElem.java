/*
 * One class serves both the currentCatalogGetRules and currentCatalogSetRules elements; the tag
 * name passed to the constructor selects which SQL slot children fill. createChild wraps any
 * child, whatever its name, in a VendorAccessRuleElem. That child is stored as retrieval SQL under
 * currentCatalogGetRules or as setup SQL under currentCatalogSetRules. Under any other tag name
 * the child is neither stored nor handled. sql() reads the retrieval slot and catalogGrainSql()
 * the setup slot, so on one instance at most one of them is non-null.
 */
package com.ibm.cognos.internal.relmd.session.query.rules;

import com.ibm.cognos.internal.relmd.vendor.access.functions.sql.VendorAccessRuleElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.norbevia.relmd.session.query.rules.CurrentCatalogRetrievalRules;
import com.ibm.norbevia.relmd.session.query.rules.CurrentCatalogSetRules;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogRetrieval;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSet;
import com.ibm.cognos.relmd.vendor.access.rules.sql.CatalogGrainSql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;

public class CatalogSetupRulesElem 
    implements XmlElementHandler, 
    CatalogRetrieval, CatalogSet,CurrentCatalogSetRules,CurrentCatalogRetrievalRules

{
    private VendorAccessRuleElem catalogRetrievalSqlRuleElem = null;
    private VendorAccessRuleElem catalogSetupSqlRuleElem = null;
    private String m_elemName;

    public CatalogSetupRulesElem(final String elemName)
    {
        m_elemName = elemName;
    }
    
    public void addText(String text)
    {
        
    }

    public XmlElementHandler createChild(String elemName, XmlAttributeGroup attributes)
    {
        XmlElementHandler ruleElementHandler = null;
        // The test uses this element's own name, not the child's. For example, any child of
        // currentCatalogSetRules lands in catalogSetupSqlRuleElem, and a later child replaces an
        // earlier one.
        if (CatalogGranularityRulesElem.TAGNAME_currentCatalogGetRules.equals(m_elemName))
        {
            catalogRetrievalSqlRuleElem =
                new VendorAccessRuleElem(
                    elemName
                );
            ruleElementHandler = catalogRetrievalSqlRuleElem;
        }
        else
        if (CatalogGranularityRulesElem.TAGNAME_currentCatalogSetRules.equals(m_elemName))
        {
            catalogSetupSqlRuleElem =
                new VendorAccessRuleElem(
                    elemName
                );
            ruleElementHandler = catalogSetupSqlRuleElem;
        }
        return ruleElementHandler;
    }

    @Override
    public String getTagName()
    {
        // Returns whichever of the two tag names this instance was built with.
        return m_elemName; 
    }

    @Override
    public Sql sql()
    {
        return this.catalogRetrievalSqlRuleElem;
    }

    @Override
    public CatalogGrainSql catalogGrainSql()
    {
        return this.catalogSetupSqlRuleElem;
    }
    
}
