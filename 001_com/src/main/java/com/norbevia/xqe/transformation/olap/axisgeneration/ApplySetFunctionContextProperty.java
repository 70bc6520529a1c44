package com.norbevia.xqe.transformation.olap.axisgeneration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXSetOperator;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXAncestor;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites the value tuple of a set function under a CogMDXGroup that carries context data item
 * names, so that each context hierarchy is evaluated at the level provided by the enclosing group
 * that names it.
 */
public class ApplySetFunctionContextProperty extends Transformation
{
    private static final String LIST_DELIMITER = ", ";
    private static final String CLOSE_BRACKET = "]";
    private static final String ESC_CLOSE_BRACKET = "]]";
    int[] mTargetSetFunctionTypes = null;
    public ApplySetFunctionContextProperty()
    {
        mName = "Convert CogMDXNest On Measures To CogMDXGroup";
        mPassNumbers = new int[]{34};
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP };
        // Only these two set operator types are accepted; apply reads the value from child 2 for
        // 1041 and from child 1 for 1058.
        mTargetSetFunctionTypes = new int[] {OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION, OLAPNodeTypeEnum.MDX_ORDER};

    }

    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        CogMDXGroup cogMDXGroup = ((CogMDXGroup)node);
        List<MDXLevelInfo> contextLevelInfos = new ArrayList<MDXLevelInfo>();
        CogMDXGroup topGroup = cogMDXGroup;
        // The walk goes up through every enclosing group, not just the nearest one, and topGroup
        // ends as the outermost group found.
        CogMDXGroup ancestorGroup = (CogMDXGroup)cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        String[] contextDataItemNames = cogMDXGroup.getContextNames();
        //for every group ancestor, see if any of them provide a part or all
        //of the headers required by contextDataItemNames
        for(; ancestorGroup != null;
                ancestorGroup = (CogMDXGroup)ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP))
        {
            topGroup = ancestorGroup;
            // Once every name has a level info, later ancestors only update topGroup and add
            // nothing more.
            if(contextLevelInfos.size() < contextDataItemNames.length)
            {
                for(String currDataItemName : contextDataItemNames)
                {
                    //is the header provided by the current ancestor group
                    if(currDataItemName.equals(ancestorGroup.getRefDataItemProperty()))
                    {
                        //take the level info
                        MDXLevelInfo ancestorLevelInfo = ((AbstractMDXSet)ancestorGroup.getChild(0)).getLevelInfo();
                        // A nested group that projects more than one level on its first hierarchy
                        // gives no single level to use as context, so this is rejected instead of
                        // picking one.
                        if(ancestorGroup.isNestedLevels() &&
                                ancestorLevelInfo.getProjectedLevels(ancestorGroup.getFirstSetHierarchy()).size() > 1)
                        {
                            //cannot support a multiple level define set as context
                            StringBuilder sbContextDataItem =
                                    contextDataItemsToStringBuilder(contextDataItemNames);

                            throw new XQERuntimeException(XQEMessageKeys.PLN_SetFunWContext_InvalidMultilevel,
                                    cogMDXGroup.getRefDataItemProperty(), sbContextDataItem.toString());
                        }
                        contextLevelInfos.add(ancestorLevelInfo);
                        // Each ancestor contributes at most one level info, even when several
                        // context names would match it.
                        break;
                    }
                }//for all contextHeaders
            }
        }
        MDXLevelInfo topGroupLevelInfo =
                topGroup.getLevelInfo();
        //switch on the first child, retrieve the value (second) parameter, also switch on its type.
        //at the end, changethe levels accordingly
        //case on the setfunction type
        AbstractMDXSetOperator contextTarget = (AbstractMDXSetOperator)cogMDXGroup.getChild(0);
        AbstractMDXValueExpression value = null;
        switch(contextTarget.getType())
        {
            case OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION:
                //value expression is the 3rd child
                value = (AbstractMDXValueExpression) contextTarget.getChild(2);
                break;
            case OLAPNodeTypeEnum.MDX_ORDER:
                //value expression is the 2nd child
                value = (AbstractMDXValueExpression) contextTarget.getChild(1);
                break;
            default:
                // Any other operator type leaves the node and its context names untouched.
                return;
        }
        //case on value type
        //currently we support only tuple defines
        MDXTuple tuple = (MDXTuple)value.getChild(0);
        IXQEQueryNode[] tupleMembers = tuple.getChildren();
        int contextDataItemNameCount = 0;
        for(IXQEQueryNode tupleMember : tupleMembers)
        {
            AbstractMDXMember currTupleMember = (AbstractMDXMember)tupleMember;
            // Only members of type 1077 are rewritten; other members of the tuple are left as they
            // are.
            if(currTupleMember.getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER)
            {
                for(MDXLevelInfo contextLevelInfo : contextLevelInfos)
                {
                    IHierarchy currHierarchy = currTupleMember.getHierarchy();
                    if(contextLevelInfo.getHierarchyInfo().projectsHierarchy(currHierarchy))
                    {
                        //ignore if the hierarchy is already at the level we want
                        //also check if the lowest level projected by the top group at this
                        //hierarchy is same as the context level info. This is because the embedded cogmdx group will
                        //be changed to that lowest level in that case and we do not want to add duplicate tuple ancestors
                        if(topGroupLevelInfo.getLowestProjectedLevel(currHierarchy).equals(contextLevelInfo.getLowestProjectedLevel(currHierarchy)))
                        {
                            // Detaching while iterating is fine because tupleMembers is an array
                            // taken before the loop.
                            tuple.detachChild(tupleMember);
                        }
                        else
                        {
                            MDXCurrentMember currentMember = MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, currHierarchy);
                            MDXAncestor ancestorAtContextLevel = MDXBuilder.buildMDXAncestorExpr(nodeFactory, currentMember, contextLevelInfo.getLowestProjectedLevel(currHierarchy));
                            currTupleMember.exchange(ancestorAtContextLevel);
                        }
                        // The count includes both dropped and replaced members and is compared
                        // with the number of context levels below.
                        contextDataItemNameCount++;
                        //only the first matching context level is applied to this member
                        break;
                    }
                }
            }
        }
        //only for those context levels which are added
        //if found context size equals the number of unique Paths then all context members exist
        if(contextDataItemNameCount < contextLevelInfos.size())
        {
            //everything that was not there has a level equal to the context level
              for(MDXLevelInfo contextLevelInfo : contextLevelInfos)
              {
                  // Only the first projected hierarchy of each context level is used; this agrees
                  // with the check in the ancestor loop that a context group projects a single
                  // level.
                  IHierarchy currHierarchy = contextLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
                  //if the lowest projected level of the context tuple or the top group for a hierarchy is same as the context group level, do not add to the tuple
                  if(tuple.getLevelInfo().getLowestProjectedLevel(currHierarchy) != null &&
                          tuple.getLevelInfo().getLowestProjectedLevel(currHierarchy).equals(contextLevelInfo.getLowestProjectedLevel(currHierarchy)) ||
                          topGroupLevelInfo.getLowestProjectedLevel(currHierarchy).equals(
                                  contextLevelInfo.getLowestProjectedLevel(currHierarchy))
                    )
                  {
                      continue;
                  }
                  MDXCurrentMember currentMember = MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, currHierarchy);
                  MDXAncestor ancestorAtContextLevel = MDXBuilder.buildMDXAncestorExpr(nodeFactory, currentMember, contextLevelInfo.getLowestProjectedLevel(currHierarchy));
                  tuple.addChild(ancestorAtContextLevel);
              }
        }
        //set context to null
        cogMDXGroup.setContextNames(null);
    }

    /**
     * Beyond the true and false results, this throws an XQERuntimeException when context is
     * present but unusable: a summary group above it, a context name that no ancestor provides, or
     * a value that is not a tuple.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        CogMDXGroup cogMDXGroup = ((CogMDXGroup)node);
        String[] contextDataItem = cogMDXGroup.getContextNames();
        if(contextDataItem == null)
        {
            traceNodeCondition(false, "The target CogMDXGroup has no context property.", trace);
            return false;
        }
        //project an mdx set function
        if(!cogMDXGroup.getChild(0).isOfTypes(mTargetSetFunctionTypes))
        {
            traceNodeCondition(false, "The target CogMDXGroup is not projecting a valid mdx set fucntion.", trace);
            return false;
        }

        //every headers specified in the context should have a cogmdxgroup ancestor providing them
        CogMDXGroup ancestorGroup = (CogMDXGroup)cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        StringBuilder sbContextDataItem = null;
        List<String> foundContextDataItems  = new ArrayList<String>();
        for(; ancestorGroup != null;
                ancestorGroup = (CogMDXGroup)ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP))
        {
            // A 1080 ancestor met before all the names are found stops the check with an error,
            // even if that ancestor does not provide any of the names.
            if(ancestorGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
            {
                //throw an exception saying a nested summary is providing one of the context members
                if(sbContextDataItem == null)
                {
                    sbContextDataItem = contextDataItemsToStringBuilder(contextDataItem);
                }
                throw new XQERuntimeException(XQEMessageKeys.PLN_SetFunWContext_SummaryAboveContext,
                        cogMDXGroup.getRefDataItemProperty(), sbContextDataItem.toString());
            }

            for(String currDataItemName : contextDataItem)
            {
                // Each ancestor can match at most one name, so duplicate names in the context list
                // can never all be found and end up as missing context.
                if(currDataItemName.equals(ancestorGroup.getRefDataItemProperty()))
                {
                    foundContextDataItems.add(currDataItemName);
                    break;
                }
            }
            // The isEmpty test matters only for an empty name array: with zero names the size test
            // alone would stop the walk at the first ancestor.
            if(!foundContextDataItems.isEmpty() &&
                    foundContextDataItems.size() == contextDataItem.length)
            {
                //all the members were found, no point traversing further up
                break;
            }
        }

        //if all search items were not found , throw new exception
        if(foundContextDataItems.isEmpty() ||
                foundContextDataItems.size() < contextDataItem.length)
        {
            //all the members were not not found, throw excpetion
            //find the setdiff
            StringBuilder sbMissingContext = new StringBuilder();
            for(String currDataItemName : contextDataItem)
            {
                if(!foundContextDataItems.contains(currDataItemName))
                {
                    if(!sbMissingContext.toString().isEmpty())
                    {
                        sbMissingContext.append(LIST_DELIMITER);
                    }
                    // The regex "]]" has no special characters, so it turns each doubled close
                    // bracket into a single one; for example "a]]b" becomes "a]b".
                    String escDataItemName = currDataItemName.replaceAll(ESC_CLOSE_BRACKET, CLOSE_BRACKET);
                    sbMissingContext.append(escDataItemName);
                }
            }
            if(sbContextDataItem == null)
            {
                sbContextDataItem = contextDataItemsToStringBuilder(contextDataItem);
            }

            throw new XQERuntimeException(XQEMessageKeys.PLN_SetFunWContext_MissingContext,
                    cogMDXGroup.getRefDataItemProperty(), sbContextDataItem.toString(), sbMissingContext.toString());
        }
        //finally check the first child for all case types
        //case on the setfunction type
        AbstractMDXSetOperator contextTarget = (AbstractMDXSetOperator)cogMDXGroup.getChild(0);
        AbstractMDXValueExpression value = null;
        switch(contextTarget.getType())
        {
            case OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION:
                //value expression is the 3rd child
                value = (AbstractMDXValueExpression) contextTarget.getChild(2);
                break;
            case OLAPNodeTypeEnum.MDX_ORDER:
                //value expression is the 2nd child
                value = (AbstractMDXValueExpression) contextTarget.getChild(1);
                break;
            default:
                // The node was already checked against the two target types, so this branch only
                // runs if those lists get out of step.
                contextTarget.throwInternalError("Unexpected AbstractMDXSetOperator");
                break;
        }
        //case on value type
        //currently we support only tuple defines
        if(value.getType() == OLAPNodeTypeEnum.MDX_VALUE &&
                value.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE)
        {
            traceNodeCondition(true, "The target CogMDXGroup has context property.", trace);
            return true;
        }
        //throw the expected exception
        if(sbContextDataItem == null)
        {
            sbContextDataItem = contextDataItemsToStringBuilder(contextDataItem);
        }

        throw new XQERuntimeException(XQEMessageKeys.PLN_SetFunWContext_InvalidValue,
                cogMDXGroup.getRefDataItemProperty(), sbContextDataItem.toString());
    }
    /**
     * Joins the names with ", " and unescapes doubled close brackets; for example {"x", "y]]"}
     * gives "x, y]".
     */
    private StringBuilder contextDataItemsToStringBuilder(String[] contextDataItemNames)
    {
        StringBuilder sbContextDataItem = new StringBuilder();
        for(String currDataItemName : contextDataItemNames)
        {
            if(!sbContextDataItem.toString().isEmpty())
            {
                sbContextDataItem.append(LIST_DELIMITER);
            }
            String escDataItemName = currDataItemName.replaceAll(ESC_CLOSE_BRACKET, CLOSE_BRACKET);
            sbContextDataItem.append(escDataItemName);
        }
        return sbContextDataItem;
    }
}
