/*
 * Normalises the dimension properties on each MDX edge for Essbase, and can attach a localised
 * alias property. passesNodeCondition returns true when the edge holds PARENT_UNIQUE_NAME or
 * PARENT_LEVEL, or lacks any of ANCESTOR_NAMES, LEVEL_NUMBER or MEMBER_ALIAS. apply removes the
 * two unwanted properties and adds four required ones. If the query's cube has an alias, apply
 * picks the alias entry whose key matches the run-locale language. It stores that entry as the
 * enclosing query's alias table and adds its bracketed value as an extra member property.
 */
package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXDimensionProperties;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * A single query node transformation that marks the 
 * default dimension property default values for Essbase.
 * The check is to look for missing properties that we want as defaults.
 */
public final class SetEssbaseDefaultDimensionProperties extends
        EssbaseTransformation
{
    /**
     * Construct a SetEssbaseDefaultDimensionProperties transformation.
     */
    public SetEssbaseDefaultDimensionProperties()
    {
        mName        = "Set Essbase default dimension properties on axis";
        // Runs in passes 2 and 41, and only on edge nodes.
        mPassNumbers = new int[] { 2, 41 };
        mTypes       = new int [] { OLAPNodeTypeEnum.MDX_EDGE };
    }

    public boolean passesNodeCondition(IXQEQueryNode queryNode,
                                       PlanningEnvironment pe)
    {
        XQETrace t = pe.getTrace();
        
        if (!super.passesNodeCondition(queryNode,pe))
        {
            return false;
        }
        
        MDXEdge      edge       = (MDXEdge)queryNode;
        MDXDimensionProperties dProps = edge.getDimensionProperties();
        
        // Any of the following properties need to be removed.
        String[]     propsToCheckForRemove = { "PARENT_UNIQUE_NAME", "PARENT_LEVEL" };

        // For multi-level hierachies, need to make sure that these dimension 
        // properties are present.
        String[]     propsToCheckForAdd = { "ANCESTOR_NAMES", "LEVEL_NUMBER", "MEMBER_ALIAS" };

        // Check for any property that we want to remove.
        for (int i=0;i<propsToCheckForRemove.length;i++)
        {
            // Returns on the first unwanted property found, so one is enough to trigger apply.
            if (dProps.containsMemberProperty(propsToCheckForRemove[i]))
            {
                traceNodeCondition(true, propsToCheckForRemove[i] 
                    + " property is set and should be removed.", t);
                return true;
            }
        }
        // look for any missing property
        for (int i=0;i<propsToCheckForAdd.length;i++)
        {
            // GEN_NUMBER is added by apply but is not in this list, so its absence alone does not
            // make the condition pass.
            if (!dProps.containsMemberProperty(propsToCheckForAdd[i]))
            {
                traceNodeCondition(true, propsToCheckForAdd[i] 
                    + " property not set.", t);
                return true;
            }
        }
        // Reached only when neither unwanted property is present and all three checked properties
        // exist.
        traceNodeCondition(false, "Default properties already set.", t);
        return false;
    }

    public void apply(IXQEQueryNode queryNode, PlanningEnvironment pe)
    {
        MDXEdge      edge       = (MDXEdge)queryNode;
        
        // Remove the following incorrect properties
        String[]     propsToCheckForRemove = { "PARENT_UNIQUE_NAME", "PARENT_LEVEL" };
        for (int i=0;i<propsToCheckForRemove.length;i++)
        {
            // Called for each name whether or not the edge holds it.
            edge.removeMemberProperty(propsToCheckForRemove[i]);
        }
        // For multi-level hierachies, make sure that these dimension 
        // properties are present.
        String[]     propsToAdd = { "ANCESTOR_NAMES", "LEVEL_NUMBER", "GEN_NUMBER", "MEMBER_ALIAS" };
        for (int i=0;i<propsToAdd.length;i++)
        {
            edge.addMemberProperty(propsToAdd[i]);
        }

        // The enclosing query node supplies the cube's alias and receives the alias table. The
        // code expects every edge to sit under a query node.
        MDXQuery mdxQuery = (MDXQuery)queryNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        MDXFromCube fromCube = mdxQuery.getMDXFrom();
        IAlias alias = (IAlias)fromCube.getAlias();
        // With no alias, apply ends after the property changes.
        if (alias != null)
        {
            List<IAliasEntry> aliasentries = alias.getAliasEntries();
            Iterator<IAliasEntry> it = aliasentries.iterator();
            String runLocaleString = null;
            String runLocaleLanguage = null;
            Element connectionElement = pe.getExecutionEnvironment()
                .getConnectionElement();
            if (connectionElement != null)
            {
                Element runLocaleElement = null;        
                runLocaleElement = connectionElement.element("runLocale");
                if (runLocaleElement != null)
                {
                    runLocaleString = runLocaleElement.attributeValue("value");
                    // The language is the part before the first hyphen. For example, "en-us" gives
                    // "en", and "fr", with no hyphen, gives "fr".
                    int i = runLocaleString.indexOf('-');
                    if (i >= 0)
                    {
                        runLocaleLanguage = runLocaleString.substring(0,i);                        
                    }
                    else
                    {
                        runLocaleLanguage = runLocaleString;
                    }              
                }
            }
            // The request environment's run-locale language is used only when no runLocale value
            // was read from the connection element.
            if (runLocaleString == null)
            {
                // try to get run locale from request environment
                runLocaleLanguage = pe.getRequestEnvironment().getRunLocale().getLanguage();
            }
                   
            List<IAliasEntry> aliasTable = new ArrayList<IAliasEntry>();
            IAliasEntry entry = null;
            boolean notFound = true;
            // Stops at the first entry whose key equals the language ignoring case. For example,
            // key "EN" matches "en". The alias table then holds just that one entry.
            while (notFound && it.hasNext())
            {
                entry = it.next();
                if (entry.getKey().equalsIgnoreCase(runLocaleLanguage))
                {
                    notFound = false;
                    aliasTable.add(entry);
                    mdxQuery.setAliasTable(aliasTable);
                }    
            }
            // entry holds the matched entry only when a match was found. Without a match no alias
            // property is added and the query's alias table is not set here.
            if (!notFound)
            {            
                // add a property to the Edge so that the localized/aliased 
                // value comes back with every member
                StringBuffer buffer = new StringBuffer();
                buffer.append("[");
                buffer.append(entry.getValue());
                buffer.append("]");
                // For example, an entry value of "Names" adds the member property "[Names]", so
                // each member returns its aliased value.
                edge.addMemberProperty(buffer.toString());
            }
        }        
    }
}
