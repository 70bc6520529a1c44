/*
 * A query-tree node that refers to a named set by its external name and is bound to one hierarchy.
 * bindHierarchy and bindExternalName supply the state. setLevelInfo, which needs the hierarchy
 * already bound, stores the level data that getLevelInfo and the lowest/highest level queries
 * read. writeFormattedText renders either the bare external name or a subset call on the
 * hierarchy, based on the enclosing MDXQuery's data source type and capabilities. The projection
 * queries return fixed answers: explicit, non-calculated members, hierarchized, without
 * duplicates.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.List;
import java.util.Set;

public final class BaseSet extends AbstractMDXSetOperator
{

    /**
     * Keys into the node's property map; the external name shares the "externalName" key that
     * other nodes read.
     */
    private static final String PROP_IHIERARCHY = "hierarchy";
    private static final String PROP_LEVEL_INFO = "levelInfo";

    @Override
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_BASE_SET;
    }

    @Override
    public boolean isOfCategory(int category)
    {
        if (category == OLAPNodeTypeEnum.MDX_BASE_SET)
        {
            return true;
        }
        return super.isOfCategory(category);
    }

    public IHierarchy getHierarchy()
    {
        return (IHierarchy) getPropertyValue(PROP_IHIERARCHY);
    }

    public void bindHierarchy(IHierarchy hierarchy)
    {
        setPropertyValue(PROP_IHIERARCHY, hierarchy);
    }

    public String getExternalName()
    {
        return (String) getPropertyValue("externalName");
    }

    public void bindExternalName(String memberExternalName)
    {
        setPropertyValue("externalName", memberExternalName);
    }

    @Override
    public void writeFormattedText(StringBuilder buffer)
    {
        // Needs an MDXQuery ancestor with a data source type, because both are dereferenced
        // without a null check.
        MDXQuery mdxQuery = (MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        String dataSourceType = mdxQuery.getDataSourceType();
        if (dataSourceType.equals("TMR"))
        {
            IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
            // A missing capabilities object, or the local-OLAP flag being true, falls back to the
            // bare external name. The flag is read with a FALSE default, so an absent entry
            // selects the subset form.
            if (capabilities == null || capabilities.getBooleanValue("v5.useLocalOLAP",
                Boolean.FALSE) == true)
            {
                buffer.append(getExternalName());

            }
            else
            {
                // reference the named set as a subset of its hierarchy
                buffer.append("TM1SubsetToSet(");
                buffer.append(getHierarchy().getUniqueName());
                buffer.append(", '");
                try
                {
                    // Only the last identifier of the external name goes inside the quotes; the
                    // hierarchy's unique name comes first. The output has the shape of the
                    // function name, then the hierarchy name, then the quoted identifier.
                    buffer.append(UniqueNameParser.parseLastIdentifier(getExternalName()));
                }
                catch (UniqueNameParserException e)
                {
                    // The checked parse exception is wrapped so that writeFormattedText keeps its
                    // signature.
                    throw new XQERuntimeException(e);
                }
                buffer.append("')");
            }
        }
        else
        {
            buffer.append(getExternalName());
        }
    }

    @Override
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        // Writes an apply element holding an empty namedSet marker followed by a string constant
        // with the external name.
        trace.beginElement("apply", -1);
        trace.beginElement("namedSet", -1);
        trace.endElement();
        trace.beginElement("cn", -1);
        trace.attribute("type", "xsd:string");
        trace.data(getExternalName());
        trace.endElement();
        trace.endElement();
    }

    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        // Projects exactly the bound hierarchy, regardless of children or level info.
        MDXHierInfo hierInfo = new MDXHierInfo();
        hierInfo.appendProjectedHierarchy(getHierarchy());
        return hierInfo;
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        // setLevelInfo must have run first. A request for a hierarchy the stored info does not
        // project yields an empty MDXLevelInfo. Otherwise the caller gets a new container filled
        // from the stored one, not the stored object itself.
        MDXLevelInfo levelInfo = (MDXLevelInfo) getPropertyValue(PROP_LEVEL_INFO);
        if (levelInfo == null)
        {
            throwInternalError("");
        }
        if (hierarchy != null && levelInfo.getHierarchyInfo().projectsHierarchy(hierarchy) == false)
        {
            return new MDXLevelInfo();
        }
        else
        {
            MDXLevelInfo newLevelInfo = new MDXLevelInfo();
            newLevelInfo.appendProjectedHierarchies(levelInfo);
            return newLevelInfo;
        }
    }

    public void setLevelInfo(List<ILevel> levels)
    {
        // bindHierarchy must come first, because the no-levels branch records the bound hierarchy.
        if (getHierarchy() == null)
        {
            throwInternalError("");
        }
        MDXLevelInfo levelInfo = new MDXLevelInfo();
        // A null or empty list records the hierarchy with no levels, and a non-empty list records
        // those levels.
        if (levels == null || levels.isEmpty())
        {
            levelInfo.addProjectedHierarchyNoLevels(getHierarchy());
        }
        else
        {
            levelInfo.addProjectedLevels(levels);
        }
        setPropertyValue(PROP_LEVEL_INFO, levelInfo);
    }

    @Override
    public void getReferencedHierarchies(Set<IHierarchy> hierarchies, Set<AbstractMDXNode> visited)
    {
        // The visited set is not used, because this node does not look into children. If
        // bindHierarchy never ran, a null is added.
        hierarchies.add(getHierarchy());
    }

    @Override
    public boolean projectsNonCalculatedMember()
    {
        return true;
    }

    @Override
    public boolean projectsDuplicates()
    {
        return false;
    }

    @Override
    public boolean isHierarchized()
    {
        return true;
    }

    @Override
    public ILevel getLowestReferencedLevel(IHierarchy hierarchy)
    {
        return getLevelInfo(hierarchy).getLowestProjectedLevel(hierarchy);
    }

    @Override
    public ILevel getHighestReferencedLevel(IHierarchy hierarchy)
    {
        return getLevelInfo(hierarchy).getHighestProjectedLevel(hierarchy);
    }

    @Override
    public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty)
    {
        // Only ignoreNonEmpty is passed on to the provider check; the tag and ragged/unbalanced
        // flags have no effect here.
        return couldResolveToEmptySetForProvider(ignoreNonEmpty);
    }

    @Override
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers)
    {
        return false;
    }

    @Override
    public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy)
    {
        return true;
    }

    @Override
    public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy)
    {
        return false;
    }

    @Override
    public int isValidPlannedQuery()
    {
        int status = getId();
        // Returns -1 only when both the hierarchy and the external name are bound and there are no
        // children; otherwise it returns the node id.
        if (getHierarchy() != null && getExternalName() != null && getNumberChildren() == 0)
        {
            status = -1;
        }

        return status;
    }

    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton)
    {
        // The cast below relies on an equal type meaning the node is a BaseSet. Two sets compare
        // equal only by a non-null external name, so an unnamed set never equals another,
        // including itself.
        if (getType() != node.getType())
        {
            return false;
        }
        return getExternalName() != null && getExternalName().equals(((BaseSet) node).getExternalName());

    }
}
