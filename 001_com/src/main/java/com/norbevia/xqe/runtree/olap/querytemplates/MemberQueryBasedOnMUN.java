/*
 * Builds an MDX set expression around one member unique name from a set of tree operators and puts
 * it in the Velocity context under "MDX", along with a "NON_EMPTY" prefix. Callers set the member
 * name, the operator set and, if wanted, the DESCENDANTS arguments before constructContext runs.
 * Terms are appended in a fixed order: ancestors, siblings, parent, descendants, self, children,
 * separated by commas. Each handled operator is removed from the set, so the set is consumed, and
 * anything left over is reported as an internal error.
 */
package com.norbevia.xqe.runtree.olap.querytemplates;

import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.TreeOperatorEnum;

import java.util.EnumSet;

import org.apache.velocity.VelocityContext;

/**
 * QueryBuilder for building MDX for the tree operations based
 * on the member unique name.
 */
public class MemberQueryBasedOnMUN extends MemberQuery
{
    /**
     * Returned by getTemplateName; constructContext fills the template's MDX and NON_EMPTY keys.
     */
    private static final String TEMPLATE_PATH = "com/norbevia/xqe/runtree/olap/querytemplates/MemberQueryBasedOnMUN";
    /**
     * Used both between set terms and between the arguments inside DESCENDANTS(...).
     */
    private static final String MDX_COMMA = " , ";
    private static final String MDX_CURLY_OPEN_BRACKET = "{";
    private static final String MDX_CLOSE_BRACKET = ")";
    public static final String TYPE_NAME = "MemberQueryBasedOnMUN";

    protected String memberUName;
    /**
     * The caller's own EnumSet is stored, so the removals in constructContext change the caller's
     * set.
     */
    protected EnumSet<TreeOperatorEnum> treeOpSet;
    protected Integer descendantsFunctionRangeFlag   = null; // DescendantsRangeFlagEnum constant
    /**
     * Null means the distance argument is left out of DESCENDANTS.
     */
    protected Integer descendantsFunctionLevelDistance = null;

    /**
     * Default Constructor
     * 
     * @param aCube cube
     */
    protected MemberQueryBasedOnMUN(ICube aCube)
    {
        super(aCube);
    }

    /**
     * Builds Velocity context to generate MDX.
     * 
     * @return VelocityContext
     */
    protected VelocityContext constructContext()
    {
        // The inherited context is extended here rather than replaced, so keys put by the
        // superclass stay.
        VelocityContext context = super.constructContext();
        StringBuilder mdxBuffer = new StringBuilder();
        String nonEmptyString = "";
        boolean nonEmpty = false;
        
        // PARENT is dropped along with ANCESTORS because ASCENDANTS already returns the member's
        // ancestors, so the parent would otherwise be listed twice.
        if (treeOpSet.contains(TreeOperatorEnum.ANCESTORS))
        {
            mdxBuffer.append("ASCENDANTS(");
            mdxBuffer.append(memberUName);
            mdxBuffer.append(MDX_CLOSE_BRACKET);
            treeOpSet.remove(TreeOperatorEnum.ANCESTORS);
            treeOpSet.remove(TreeOperatorEnum.PARENT);
        }
        // SELF is dropped because the MDX SIBLINGS set already contains the member itself.
        if (treeOpSet.contains(TreeOperatorEnum.SIBLINGS))
        {
            if (mdxBuffer.length() > 0)
            {
                mdxBuffer.append(MDX_COMMA);
            }
            mdxBuffer.append(memberUName);
            mdxBuffer.append(".SIBLINGS");
            treeOpSet.remove(TreeOperatorEnum.SIBLINGS);
            treeOpSet.remove(TreeOperatorEnum.SELF);
            nonEmpty = true; //proceed with NON EMPTY
        }
        if (treeOpSet.contains(TreeOperatorEnum.PARENT))
        {
            if (mdxBuffer.length() > 0)
            {
                mdxBuffer.append(MDX_COMMA);
            }
            // Braces turn the single parent member into a set, so it can be joined to the other
            // set terms.
            mdxBuffer.append(MDX_CURLY_OPEN_BRACKET);
            mdxBuffer.append(memberUName);
            mdxBuffer.append(".PARENT}");
            treeOpSet.remove(TreeOperatorEnum.PARENT);
        }
        // With distance 2 and no flag this yields "DESCENDANTS(m , 2)"; with neither set it yields
        // "DESCENDANTS(m)".
        if (treeOpSet.contains(TreeOperatorEnum.DESCENDANTS))
        {
            if (mdxBuffer.length() > 0)
            {
                mdxBuffer.append(MDX_COMMA);
            }
            mdxBuffer.append("DESCENDANTS(");
            mdxBuffer.append(memberUName);
            // Optional DESCENDANTS arguments are added in the order distance, then flag. With
            // distance 2 and a flag set, this gives DESCENDANTS(m , 2 , <flag text>). With only
            // the flag set, the distance slot is left empty.
            if (descendantsFunctionLevelDistance != null)
            {
                mdxBuffer.append(MDX_COMMA);
                mdxBuffer.append(descendantsFunctionLevelDistance.intValue());
            }
            else if (descendantsFunctionRangeFlag != null)
            {
                mdxBuffer.append(MDX_COMMA);
            }
            if (descendantsFunctionRangeFlag != null)
            {
                mdxBuffer.append(MDX_COMMA);
                mdxBuffer.append(DescendantsRangeFlagEnum.getStringFlag(descendantsFunctionRangeFlag.intValue()));
            }
            mdxBuffer.append(MDX_CLOSE_BRACKET);
            // This replaces the local flag with the inherited nonEmpty field, so a true set by
            // SIBLINGS can become false here. CHILDREN, checked later, can set it to true again.
            nonEmpty = this.nonEmpty;
            treeOpSet.remove(TreeOperatorEnum.DESCENDANTS);
        }
        if (treeOpSet.contains(TreeOperatorEnum.SELF))
        {
            if (mdxBuffer.length() > 0)
            {
                mdxBuffer.append(MDX_COMMA);
            }
            mdxBuffer.append(MDX_CURLY_OPEN_BRACKET);
            mdxBuffer.append(memberUName);
            mdxBuffer.append("}");
            treeOpSet.remove(TreeOperatorEnum.SELF);
        }
        if (treeOpSet.contains(TreeOperatorEnum.CHILDREN))
        {
            if (mdxBuffer.length() > 0)
            {
                mdxBuffer.append(MDX_COMMA);
            }
            mdxBuffer.append(memberUName);
            mdxBuffer.append(".CHILDREN");
            nonEmpty = true; //proceed with NON EMPTY
            treeOpSet.remove(TreeOperatorEnum.CHILDREN);
        }
        // Every supported operator has been removed by this point, so any operator still in the
        // set is one this builder cannot express.
        if (!treeOpSet.isEmpty())
        {
            throwInternalError("Unknown tree operations: " + treeOpSet);
        }
        if (nonEmpty)
        {
            nonEmptyString = "NON EMPTY";
        }
        // Example: member m with {SIBLINGS, CHILDREN} gives "m.SIBLINGS , m.CHILDREN", with
        // NON_EMPTY set to "NON EMPTY".
        context.put("MDX", mdxBuffer.toString());
        context.put("NON_EMPTY", nonEmptyString);
        return context;
    }

    /**
     * Sets MemberUname 
     * 
     * @param memberUniqueName member unique name
     */
    public void setMemberUName(String memberUniqueName)
    {
        memberUName = memberUniqueName;
    }

    /**
     * Gets Template Name
     * 
     * @return String
     */
    protected String getTemplateName()
    {
        return TEMPLATE_PATH;
    }

    /**
     * Sets treeOperation set
     * @param treeOpSetIn treeOperation set
     */
    public void setOperations(EnumSet<TreeOperatorEnum> treeOpSetIn)
    {
        // Stores the reference without copying it, so the set must be refilled before each build.
        treeOpSet = treeOpSetIn;
    }
    
    /**
     * Set option parameters for the DESCENDANTS MDX function.
     * 
     * @param descRangeFlag range flag 
     * @param levelDistance level distance
     */
    public void setDescendantsFunctionOptionParameter(Integer descRangeFlag, Integer levelDistance)
    {
        // Either value may be null, which leaves that DESCENDANTS argument out.
        descendantsFunctionRangeFlag = descRangeFlag ;
        descendantsFunctionLevelDistance = levelDistance;
    }

}
