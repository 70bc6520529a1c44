/*
 * Defines a named set, written as "SET name AS expression", whose single required child is the set
 * expression and whose name is kept in the uniqueName property. Almost every set query, such as
 * hierarchy and level info, duplicates, order, emptiness, calculated members and size estimate, is
 * forwarded to that child. The definition is valid only when it is detached or sits directly under
 * the query. Its text form quotes the expression unless the enclosing query's data source calls
 * for the unquoted form. A separate dbNamedSet property marks sets for which ragged compensation
 * is turned off.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.ast.olap.util.OLAPMDXUtils;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MDXNamedSetDefinition extends AbstractMDXSet
{
    /**
     * These are property keys: uniqueName holds the set name, and dbNamedSet holds "true" once
     * setDBNamedSet has been called.
     */
    public static final String PROP_CUSTOM_EXPRESSION_UNIQUE_NAME = "uniqueName";
    public static final String DB_NAMEDSET = "dbNamedSet";
    public static final String DB_NAMEDSET_TRUE = "true";

    public MDXNamedSetDefinition()
    {
        super();
    }

    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION;
    }

    public boolean isOfCategory(int categoryType)
    {
        if (categoryType == OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION)
        {
            return true;
        }
        return super.isOfCategory(categoryType);
    }

    public String getUniqueName()
    {
        return (String)this.getPropertyValue(PROP_CUSTOM_EXPRESSION_UNIQUE_NAME);
    }

    public void setUniqueName(String name)
    {
        setPropertyValue(PROP_CUSTOM_EXPRESSION_UNIQUE_NAME, name);
    }

    public void writeFormattedText(StringBuilder buffer)
    {
        buffer.append("SET"); buffer.append(" ");
        buffer.append(getUniqueName());
        buffer.append(" "); buffer.append("AS"); buffer.append(" ");
        boolean bUseQuote = true;

        // Quoting depends on the nearest MDX_QUERY ancestor; with no such ancestor, the definition
        // keeps the default quoted form.
        MDXQuery mdxQuery = (MDXQuery)getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        boolean isTMRDirect = false;
        // A "TMR" source counts as direct when its capabilities exist and the "v5.useLocalOLAP"
        // flag is false, with false assumed when the flag is absent.
        if (mdxQuery != null && mdxQuery.getDataSourceType().equals("TMR"))
        {
            IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
            if (capabilities != null && 
                !capabilities.getBooleanValue("v5.useLocalOLAP", Boolean.FALSE.booleanValue()))
            {
                isTMRDirect = true;
            }
        }
        // Direct TMR queries and Yukon-provider queries both drop the quotes; any other query
        // keeps them.
        if (isTMRDirect || mdxQuery != null && mdxQuery.isYukonProvider())
            bUseQuote = false;
        
        if (bUseQuote)
            buffer.append("'");

        // Children are written to a scratch buffer first so that their combined text can be
        // escaped as a whole before it is wrapped in single quotes; a set rendering as {[A]} gives
        // SET name AS '{[A]}'.
        StringBuilder tmpBuffer = new StringBuilder();
        
        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();

        while (childIterator.hasNext())
        {
            IXQEQueryNode node = childIterator.next();
            node.writeFormattedText(tmpBuffer);
        }

        if (bUseQuote)
        {
            String tmpStr = OLAPMDXUtils.escapeQuotes(tmpBuffer);
            buffer.append(tmpStr);
            buffer.append("'");
        }
        else
        {
            buffer.append(tmpBuffer);
        }
    }

    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("namedSetDefinition", -1);
        String name = getUniqueName();
        // The name goes on the element as an attribute, and the children are nested inside it in
        // order.
        trace.attribute("name", name);
        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while (childIterator.hasNext())
        {
            IXQEQueryNode node = childIterator.next();
            node.dumpFormattedXMLQuery(trace);
        }
        trace.endElement();
    }

    public MDXHierInfo getHierarchyInfo()
    {
        // Unlike isHierarchized below, this runs no category check before casting the first child
        // to AbstractMDXSet.
        return ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
    }

    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        return ((AbstractMDXSet)getChild(0)).getLevelInfo(hierarchy);
    }

    public boolean projectsDuplicates()
    {
        return ((AbstractMDXSet)getChild(0)).projectsDuplicates();
    }

    public boolean isHierarchized()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(0)).isHierarchized();
    }

    public boolean projectsAtMostOneTuple()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(0)).projectsAtMostOneTuple();
    }

    public String[] getSyntaxProperties()
    {
        return new String[] { PROP_CUSTOM_EXPRESSION_UNIQUE_NAME };
    }

    public int getMinimumNumberChildren()
    {
        return 1;
    }

    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        int[] requiredCategories;
        if (index == 0)
            requiredCategories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
        else
            requiredCategories = new int[0];
        return requiredCategories;
    }

    public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty)
    {
        throwOnInvalidChildCategories();
        // The child always receives true for ignoreNonEmpty, whatever the caller passed, while
        // ignoreTags and ignoreRaggedUnbalanced are passed through as given.
        return ((AbstractMDXSet)getChild(0)).couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, true);
    }

    public void setDBNamedSet()
    {
        setPropertyValue(DB_NAMEDSET, DB_NAMEDSET_TRUE);
    }

    public boolean getDBNamedSet()
    {
        String isDBNamedSet = (String)getPropertyValue(DB_NAMEDSET);
        // Only the exact string "true" counts; a missing value or any other value reads as false.
        return isDBNamedSet != null && DB_NAMEDSET_TRUE.equals(isDBNamedSet);
    }

    public boolean isRaggedUnbalancedCompensationApplicable()
    {
        boolean isRaggedCompensationRequired = false;
        // A database named set reports false without asking its child; any other named set gives
        // the child's answer.
        if (getDBNamedSet())
            isRaggedCompensationRequired = false;
        else
            isRaggedCompensationRequired = ((AbstractMDXSet) getChild(0)).isRaggedUnbalancedCompensationApplicable();
        return isRaggedCompensationRequired;
    }

    public void getReferencedHierarchies(Set<IHierarchy> hierarchies, Set<AbstractMDXNode> visited)
    {
        // The visited set stops repeated traversal, so a definition reached again through
        // references adds its hierarchies only once.
        if (!visited.add(this)) {
            return;
        }
        super.getReferencedHierarchies(hierarchies, visited);
    }

    public boolean isEmpty()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(0)).isEmpty();
    }

    public boolean areIntersectingProjDescendants(AbstractMDXNode set1, AbstractMDXNode set2)
    {
        return areIntersectingProjDescendantsOfFirstChild(set1, set2);
    }

    public boolean validateChildCategories()
    {
        if (super.validateChildCategories())
        {
            // The parent check runs only after the inherited category check passes, so both
            // conditions must hold.
            IXQEQueryNode parent = getParent();
            // valid only when detached or directly under the query
            if ( parent == null ||
                 parent.getType() == OLAPNodeTypeEnum.MDX_QUERY ) 
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A calculated member definition inside a named set gets empty context information for both
     * hierarchies and levels.
     */
    protected MDXHierInfo getContextHierarchyInfoForCalculatedMemberDefinition(AbstractMDXNode child, 
    		MDXCalculatedMemberReference calcRef) {
    	return new MDXHierInfo();
    }
    
    protected MDXLevelInfo getContextLevelInfoForCalculatedMemberDefinition(AbstractMDXNode child, 
    		MDXCalculatedMemberReference calcRef, IHierarchy hierarchy) {
    	return new MDXLevelInfo();
    }
    
    public String[] getChecksumProperties(){
        // No checksum properties are listed, unlike getSyntaxProperties, which lists the name.
        return new String[]{};
    }

    protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> result)
    {
        ((AbstractMDXSet)getChild(0)).appendProjectedCalculatedMembers(result);
    }
    
    /**
     * The size estimate is the child's own, passed the same context.
     */
    public MDXOOMInfo computeOOM(MDXOOMContext context) {
        return ((AbstractMDXSet)getChild(0)).computeOOM(context);
    }
}
