/*
 * Base node for OLAP decorations in the query tree, keeping its state in node properties rather
 * than fields. Explicit members live in a lazily created list that callers change directly:
 * applyCalculatedMemberUNs and addExplicitMember add to it. getExplicitMUNs derives the unique
 * names from that list on its first call and caches them, so members added later do not appear in
 * the cached names. Calculated member references are looked up among the projected descendants of
 * an MDX query. Child validation combines a fixed rule on non-decoration children with minimum and
 * maximum counts that subclasses override, and the edge and tuple ordinals read back as
 * UNKNOWN_VALUE until they are set.
 */
package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendant;
import com.norbevia.xqe.transformation.runtree.olap.Utility;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractOLAPDecoration 
    extends XQEQueryNode
{
    private static final String PROPERTY_EXPLICIT_MEMBER_UNIQUE_NAMES = "explicitMUNs";
    private static final String PROPERTY_EXPLICIT_MEMBERS = "explicitMembers";
    protected static final int MAX_NUM_OF_CHILDREN_UNLIMITED = 65000000;
    protected static final int NUM_OF_CHILDREN_0 = 0;
    protected static final int NUM_OF_CHILDREN_1 = 1;
    protected static final int NUM_OF_CHILDREN_2 = 2;
    protected static final int NUM_OF_CHILDREN_3 = 3;
    /**
     * Returned by getEdgeOrdinalProperty and getTupleOrdinalProperty when the property was never
     * set; an ordinal explicitly set to -1 reads back the same way.
     */
    public static final int UNKNOWN_VALUE = -1;
    private static final String PROPERTY_EDGE_ORDINAL = "edgeOrdinal";
    private static final String PROPERTY_TUPLE_ORDINAL = "tupleOrdinal";

    public AbstractOLAPDecoration()
    {
    }

    /**  Get node type. */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.ABSTRACT_OLAP_DECORATION;
    }

    /**
     * OLAPCellMappingDecoration, OLAPComputeCellOrdinalDecoration and OLAPEdgeDecoration test
     * their own type and then call this, so they also answer true for ABSTRACT_OLAP_DECORATION.
     * hasValidChildren relies on this to count decoration children. Because the constant equals
     * SORT_MEMBER_CAPTION, asking for that category returns true as well.
     */
    public boolean isOfCategory(int category)
    {
        if (category == LocalProcessingNodeTypeEnum.ABSTRACT_OLAP_DECORATION)
        {
            return true;
        }

        return super.isOfCategory(category);
    }

    /**
     * Planned query validity check for the decoration.
     * @return the id of this node.
     */
    public int isValidPlannedQuery()
    {
        return this.getId();
    }

    /**
     * Add each projected calculated member reference associated with this
     * decoration to the explicit members, unless it, or a reference with the
     * same definition, is already there.
     */
    public void applyCalculatedMemberUNs(MDXQuery mdxQuery)
    {
        // Get the axis member for this decoration
        List<AbstractMDXNode> members = this.getExplicitMembers();

        // Find the calculated members associated with the members, if any
        List<MDXCalculatedMemberReference> calculations =
                this.findAssociatedProjCalculatedMemberRefs(mdxQuery);
        
        // A reference is added only when it is not already in the list by equals and no calculated
        // member reference already there shares its definition, compared by identity. For example,
        // with members [base M, ref R1 of definition D], a projected ref R2 of D is skipped while
        // R3 of definition E is added. Adding changes the stored property list directly.
        for (MDXCalculatedMemberReference calcRef : calculations)
        {
            boolean addCalc = !members.contains(calcRef);
            if (!members.contains(calcRef))
                // Does the members still contain the calculation reference?
            {
                // NO, but is the calculation definition in the members list?
                Iterator iterator = members.iterator();
                while ( iterator.hasNext() )
                {
                    AbstractMDXNode currMember = (AbstractMDXNode) iterator.next();
                    if ( currMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE
                         && ( (MDXCalculatedMemberReference) currMember ).getDefinition()
                         == calcRef.getDefinition() )
                        addCalc = false; // yes
                }
            }
            if (addCalc) {
                members.add(calcRef);
            }
        }
    }

    public List<MDXCalculatedMemberReference> findAssociatedProjCalculatedMemberRefs(MDXQuery mdxQuery)
    {
        List<MDXCalculatedMemberReference> associatedCalcRefs = new ArrayList<MDXCalculatedMemberReference>();
        
        // The dataset ancestor is used only when no query is passed. In that case the first
        // MDX_QUERY descendant under it is taken, so the call then needs a dataset ancestor with
        // at least one such descendant.
        IXQEQueryNode rsapiDataset = this.getAncestorOfType(RSAPINodeTypeEnum.DATASET);

        if (null == mdxQuery)
        {
            IXQEQueryNode descMdxQuery[] =
                    rsapiDataset.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false);
            mdxQuery = (MDXQuery)descMdxQuery[0];
        }

        List<IXQEQueryNode> calcRefs = new ArrayList<IXQEQueryNode>();
        // The condition, limited to calculated member reference nodes, collects the projected ones
        // under the query into calcRefs. Each is then kept only if it reports that this decoration
        // applies to it.
        IsProjectedDescendant isProjCalcRef = new IsProjectedDescendant(mdxQuery);
        int[] nodeTypes = new int[1];
        nodeTypes[0] = OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE;
        isProjCalcRef.setNodeTypes(nodeTypes);
        mdxQuery.getDescendantsForCondition(calcRefs, isProjCalcRef, false);

        for (IXQEQueryNode calcRef : calcRefs)
        {
            if (((MDXCalculatedMemberReference) calcRef).doesOlapDecorationApply(this))
            {
                associatedCalcRefs.add((MDXCalculatedMemberReference) calcRef);
            }
        }
        return associatedCalcRefs;
    }

    /**
     * Add a member to the explicit members list for this decoration.
     *
     * @param abstractMDXMember the member to be added.
     */
    public void addExplicitMember(AbstractMDXMember abstractMDXMember)
    {
        // Get the axis member for this decoration
        List<AbstractMDXNode> members = this.getExplicitMembers();

        // Calculated member references record this decoration before the duplicate check, so
        // re-adding one still registers the back reference. Default and base members are added
        // once, judged by equals; members of any other type are ignored without error.
        if (abstractMDXMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
        {
            ((MDXCalculatedMemberReference) abstractMDXMember).addOlapDecorationRef(this);
            if (!members.contains(abstractMDXMember))
            {
                members.add(abstractMDXMember);
            }
        }
        else
        if (abstractMDXMember.getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER
            || abstractMDXMember.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER)
        {
            if (!members.contains(abstractMDXMember))
            {
                members.add(abstractMDXMember);
            }
        }

    } // addExplicitMember()


    /**
     * Created on first call and stored as a node property, so every caller receives, and changes,
     * the same list. The cast is unchecked, so this property must only ever hold such a list.
     */
    public List<AbstractMDXNode> getExplicitMembers()
    {
        List<AbstractMDXNode> members =
                (List<AbstractMDXNode>)this.getPropertyValue(PROPERTY_EXPLICIT_MEMBERS);

        if (null == members)
        {
            members = new ArrayList<AbstractMDXNode>();
            setPropertyValue(PROPERTY_EXPLICIT_MEMBERS, members);
        }
        
        return members;
    }


    /**
     * Resolves one explicit member to a unique name. Calculated references and base members supply
     * their own name, while a default member is resolved through its hierarchy's default member. A
     * missing default member, or any other node type, goes to throwInternalError.
     */
    private String getExplicitMUN(AbstractMDXNode abstractMDXMember) {

        String memberUniqueName = null;

        switch (abstractMDXMember.getType())
        {
            case OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE:
                memberUniqueName = ((MDXCalculatedMemberReference) abstractMDXMember).getUniqueName();
                break;

            case OLAPNodeTypeEnum.MDX_BASE_MEMBER:
                memberUniqueName = ((BaseMember) abstractMDXMember).getUniqueName();
                break;

            case OLAPNodeTypeEnum.MDX_DEFAULTMEMBER:
                IMember defaultMember =
                        ( (MDXDefaultMember) abstractMDXMember).getHierarchy().getDefaultMember();

                if (null == defaultMember)
                    throwInternalError("null == defaultMember");

                memberUniqueName = defaultMember.getUniqueName();
                break;

            default:
                StringBuilder errMsg = new StringBuilder("abstractMDXMember.getType() == ");
                errMsg.append(abstractMDXMember.getTypeObject());
                throwInternalError(errMsg.toString());
                break;
        }

        return memberUniqueName;
    }


    /**
     * Built once from the explicit members and cached as a property; the list is stored before it
     * is filled. Names are deduplicated, so two members that resolve to the same name, such as a
     * default member and the base member it resolves to, give one entry.
     */
    public List<String> getExplicitMUNs()
    {
        List<String> names =
                (List<String>)this.getPropertyValue(PROPERTY_EXPLICIT_MEMBER_UNIQUE_NAMES);

        if (null == names)
        {
            names = new ArrayList<String>();
            setPropertyValue(PROPERTY_EXPLICIT_MEMBER_UNIQUE_NAMES, names);

            for ( AbstractMDXNode member : this.getExplicitMembers() )
            {
                String mun = getExplicitMUN(member);

                if (!names.contains(mun))
                {
                    names.add(mun);
                }
            } // for
        }
        
        return names;
    }

    
    /**
     * This method retrieves the minimum number of children this decoration may have. Default being 0
     * @return The minimum number of children
     */
    public int getMinimumNumberChildren()
    {
        return NUM_OF_CHILDREN_0;
    }
    
    /**
     * This method retrieves the maximum number of children this decoration may have. Default being 1
     */
    public int getMaximumNumberChildren()
    {
        return NUM_OF_CHILDREN_1;
    }


    /**
     * Raises an internal error through throwInternalError when hasValidChildren fails.
     */
    public void validateChildren()
    {
        boolean validChildren = hasValidChildren();
        if(!validChildren)
        {
            throwInternalError("!validChildren");
    
        }
    }

    /**
     * Test that the children of the node satisfy the node's constraints.
     * @return true if the nodes children satisfy its constraints
     */
    public boolean hasValidChildren()
    {
        // Decoration children are counted apart: at most one other child is allowed, and when
        // exactly one exists, child 0 must be an MDX query or a valid X node, so that child is
        // expected to come first. The total, decorations included, must still lie within the
        // subclass's minimum and maximum. For example, with the default maximum of 1, children
        // [MDX query, decoration] fail on the total even though only one child is not a
        // decoration.
        int numOfOLAPDecos = this.getChildrenOfCategory(LocalProcessingNodeTypeEnum.ABSTRACT_OLAP_DECORATION).length;

        if ( this.getNumberChildren() - numOfOLAPDecos > NUM_OF_CHILDREN_1 )
        {
            return false;
        }
        if( this.getNumberChildren()< getMinimumNumberChildren() )
        {
            return false;
        }
        if( this.getNumberChildren()> getMaximumNumberChildren() )
        {
            return false;
        }
        if ( ( this.getNumberChildren()-numOfOLAPDecos) == NUM_OF_CHILDREN_1 )
        {
            if ( this.getChild(0).getType() != OLAPNodeTypeEnum.MDX_QUERY 
                    && !Utility.isValidXNodeChild(this.getChild(0)) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Stored as a pooled Integer property, which getEdgeOrdinalProperty unboxes; the tuple ordinal
     * below is stored and read the same way.
     */
    public void setEdgeOrdinal(int edgeOrdinal)
    {
       this.setPropertyValue(PROPERTY_EDGE_ORDINAL, XQEIntegerPool.getInteger(edgeOrdinal));
    }

    public int getEdgeOrdinalProperty()
    {
        Integer edgeOrdinal = (Integer) this.getPropertyValue(PROPERTY_EDGE_ORDINAL);
        if ( edgeOrdinal == null)
        {
            return UNKNOWN_VALUE;
        }
        else
        {
            return (int)edgeOrdinal;
        }

    }

    public void setTupleOrdinal(int tupleOrdinal)
    {
       this.setPropertyValue(PROPERTY_TUPLE_ORDINAL, XQEIntegerPool.getInteger(tupleOrdinal));
    }

    public int getTupleOrdinalProperty()
    {
        Integer tupleOrdinal = (Integer) this.getPropertyValue(PROPERTY_TUPLE_ORDINAL);

        if ( tupleOrdinal == null)
        {
            return UNKNOWN_VALUE;
        }
        else
        {
            return (int)tupleOrdinal;
        }
    }

}
