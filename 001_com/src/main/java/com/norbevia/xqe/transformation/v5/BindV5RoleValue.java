/*
 * Resolves V5 RoleValue function nodes. The role type comes from the first literal child, and the
 * node's data type comes from that role. For custom-property, business-key or untyped roles with a
 * second child, the code searches the child's projected hierarchy. It sets property metadata from
 * a single level or a parent-child hierarchy, or else an MDX name shared by every projected level.
 * passesNodeCondition selects only nodes without a role type, and bind sets one, so apply runs
 * bind once per node. Two-child nodes left untyped fall back to the property's data type or the
 * default string type.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;

public final class BindV5RoleValue extends Transformation
{
    public BindV5RoleValue()
    {
        mName = "Bind V5 RoleValue function role type, data type, property metadata and MDX name.";

        // Runs only in pass 6.
        mPassNumbers = new int[] { 6 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        bind(node);
    }

    public static void bind(IXQEQueryNode node) 
    {
        V5RoleValueFunction roleValue = (V5RoleValueFunction) node;
        // Child 0 must be a V5LiteralValue; its text supplies the role type here and the property
        // name below.
        V5LiteralValue v = (V5LiteralValue)  roleValue.getChild(0);
        RoleTypeEnum roleType = RoleTypeEnum.fromV5(v.getValue().toString());

        roleValue.setRoleType(roleType);
        roleValue.setDataType(roleType.getDataType());

        // Other roles keep just the role's data type and skip the metadata search.
        if(roleType == RoleTypeEnum.MEMBER_CUSTOM_PROPERTY ||
            roleType == RoleTypeEnum.BUSINESS_KEY  || (roleType.getDataType() == null))
        {

            // Without a second context child, no property metadata or MDX name is looked up.
            if(roleValue.getNumberChildren() == 2)
            {
                V5QueryNode contextNode = (V5QueryNode) roleValue.getChild(1);

                MDXLevelInfo contextLevel = new MDXLevelInfo();
                ILevel level = null;
                IHierarchy hierarchy = null;
                MDXLevelInfo levelInfo = null;

                MDXHierInfo contextHier = contextNode.getHierarchyInfo();

                // Only the first projected hierarchy of the context is used. It seeds
                // contextLevel, so getHierarchyLevelInfo resolves levels within that hierarchy.
                if(contextHier.getNumProjectedHierarchies() > 0)
                {
                    hierarchy = contextHier.getProjectedHierarchy(0);

                    contextLevel.addProjectedHierarchy(hierarchy);

                    ArrayList<V5SimpleNode> fncs = new ArrayList<V5SimpleNode>();
                    levelInfo = contextNode.getHierarchyLevelInfo(contextLevel, fncs);

                    // The level info must project exactly one hierarchy.
                    if(levelInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1)
                    {
                        contextNode.throwInternalError("Rolevalue's second child must project a single hierarchy.");
                    }

                    // A direct level search is possible only when exactly one level is projected;
                    // otherwise level stays null.
                    if(levelInfo.getNumProjectedLevels(hierarchy) == 1)
                    {
                        level = levelInfo.getProjectedLevel(hierarchy, 0);
                    }
                }

                String propertyName = ((V5LiteralValue)roleValue.getChild(0)).getValue().getString();

                IQueryItem property = null;
                boolean searchDone = false;

                // searchDone records that a direct search ran, even when it found nothing, so the
                // MDX name scan below is skipped.
                if(level != null)
                {
                    //the property might come from the level even if the roleType is mapped to 
                    //a dataType - for example if roleType is Value
                    property = (IQueryItem) MetadataUtil.getPropertyByRole(level, propertyName);
                    searchDone = true;
                }
                else
                {
                    // With no single level, a parent-child hierarchy is searched at its first
                    // level.
                    if(hierarchy != null && hierarchy.isParentChild())
                    {
                        property = (IQueryItem) MetadataUtil.getPropertyByRole(hierarchy.getLevel(0), propertyName);
                        searchDone = true; //search the first level of a parent-child hierarchy
                    }
                }
                
                if(property != null)
                {
                    roleValue.setPropertyMetadata(property);
                }

                //No single level found, look for a common MDX name across the projected levels
                if(!searchDone && levelInfo != null)
                {
                    // An MDX name is set only when every projected level has the property and all
                    // share one unique name. For example, levels L1 and L2 both giving "[P]" set
                    // "[P]". If L2 gives "[Q]" or lacks the property, no name is set. levelInfo is
                    // null when the context projects no hierarchy, which skips this scan.
                    String mdxName = null;

                    //Matching all levels on the same property name role level
                    for(ILevel projectedLevel : levelInfo.getProjectedLevels(hierarchy))
                    {
                        IProperty levelProperty = MetadataUtil.getPropertyByRole(projectedLevel, propertyName);

                        //the MDX name is not found
                        if(levelProperty == null)
                        {
                            mdxName = null;
                            break;
                        }

                        String levelPropertyName = levelProperty.getUniqueName();

                        if(mdxName == null)
                        {
                            mdxName = levelPropertyName;
                        }
                        else
                        {
                            //The MDX names are not matching for all levels
                            if(!mdxName.equals(levelPropertyName))
                            {
                                mdxName = null;
                                break;
                            }
                        }
                    }

                    if(mdxName != null)
                    {
                        roleValue.setMDXName(mdxName);
                    }
                }
            }
        }

        //in case of RoleValue projecting an MDX query property and
        //we are not sure which is the data type resolve to String Type
        if(roleValue.getDataType() == null && roleValue.getNumberChildren() == 2)
        {
            // Only two-child nodes get a fallback: the property's data type when known, otherwise
            // the default string type. One-child nodes can keep a null data type.
            if(roleValue.getPropertyMetadata() != null && roleValue.getPropertyMetadata().getDataType() != null)
            {
                roleValue.setDataType(roleValue.getPropertyMetadata().getDataType());
            }
            else
            {
                roleValue.setDataType(StringType.DEFAULTSTRINGTYPE);
            }
        }

        //if no data type and no property metadata remain then resolve the data type to String Type
        if((roleValue.getDataType() == null && roleValue.getPropertyMetadata() == null) &&
            roleValue.getNumberChildren() == 2)
        {
            roleValue.setDataType(StringType.DEFAULTSTRINGTYPE);
        }
    }

    /**
     * A level is searched directly. Any other metadata is cast to IHierarchy and searched at level
     * 0 only when it is parent-child. The result is stored on the node even when null, replacing
     * earlier metadata, and returned.
     */
    public static IQueryItem bindPropertyMetadata(V5RoleValueFunction roleValue, IMetadata metadata,
        String propertyName)
    {
        IQueryItem property = null;

        if(MetadataType.isLevel(metadata))
        {
            property = (IQueryItem) MetadataUtil.getPropertyByRole((ILevel) metadata, propertyName);
        }
        else
        {
            if(((IHierarchy) metadata).isParentChild())
            {
                property = (IQueryItem) MetadataUtil.getPropertyByRole(((IHierarchy) metadata).getLevel(0), propertyName);
            }
        }
        roleValue.setPropertyMetadata(property);

        return property;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        V5RoleValueFunction roleValue = (V5RoleValueFunction) node;

        RoleTypeEnum roleType = roleValue.getRoleType();

        // A node passes only while it has no role type, which keeps bind from running on it again.
        if(roleType == null)
        {
            traceNodeCondition(true, "The RoleValue function has no roleType.", trace);
            return true;
        }
        else
        {
            traceNodeCondition(false, "The RoleValue function has a roleType.", trace);
            return false;
        }
    }
}
