/*
 * Models an ancestors function that returns a set for a member, with an optional second argument
 * that is a level identifier or an integer distance. Its level derivation matches
 * V5AncestorFunction: the member argument's level info is moved to the given level, shifted up by
 * the distance, or reduced to the member's hierarchy alone. Hierarchy info comes from the first
 * child, and no child is treated as projected.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;

import java.util.List;

/**
 * V5AST Ancestors function node.
 *
 */
public class V5AncestorsFunction extends AbstractV5Set
{

    public static final String NODE_TYPE_NAME = "V5AncestorsFunction";
    
    /**
     * Let index 0 be the Member and index 1 be the level or the offset.
     */
    private static final IDataType[] ARG_DATA_TYPE = {MemberType.MEMBERTYPE,
                                                      IntegerType.INTEGERTYPE};
    
    public V5AncestorsFunction()
    {
        super();
    } 
    
    
    /**
     * Return true if the node is of the specified category.
     * 
     * @param nodeCategory   The node category.
     * 
     * @return True if of category, false otherwise
     */
    @Override
    public boolean isOfCategory(int nodeCategory)
    {
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_ANCESTORS_FCN) {
            return true;
        }
        else {
            return super.isOfCategory(nodeCategory);
        }
    }
    
    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_ANCESTORS_FCN;
    }
    
    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
    

    @Override
    public MDXHierInfo getHierarchyInfo() {
        return getFirstChildHierarchyInfo();
    }
    
    /**
     * Returns false for every index, so this node projects neither the member argument nor the
     * level or distance argument.
     */
    @Override
    public boolean isChildAtIndexProjected(int childIndex) {
        // not projected
        return false;
    }
    
    @Override
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
        MDXLevelInfo memberInfo = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
        // An empty level info for the member is returned unchanged, which also avoids reading a
        // projected hierarchy that does not exist.
        if (memberInfo.isEmpty()) {
            return memberInfo;
        }
        IHierarchy memberHierarchy = memberInfo.getHierarchyInfo().getProjectedHierarchy(0);
        // With one child, only the member's hierarchy is kept, in a fresh level info; with two,
        // the node type of the second child decides how the levels change.
        if (getNumberChildren() == 2) {
            if (getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
                // ancestors(Member, Level)
                V5BoundModelIdentifier levelObj = (V5BoundModelIdentifier)getChild(1);
                IMetadata meta = levelObj.getMetadata();
                // A bound identifier whose metadata is not a level leaves memberInfo as the member
                // argument reported it.
                if (meta.getObjectType() == MetadataType.LEVEL) {
                    MDXLevelInfo targetLevelInfo = getChildByIndexHierarchyLevelInfo(1, forHierarchy, fncs);
                    ILevel targetLevel = targetLevelInfo.getProjectedLevel(memberHierarchy, 0);
                    memberInfo.adjustProjectedLevelsToLevel(targetLevel);
                }
            }
            else if (getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
                V5LiteralValue literal = (V5LiteralValue)getChild(1);
                if (literal.getDataType().isInteger()) {
                    // move up by distance integer
                    int targetLevelOffset = literal.getValue().getInteger();
                    // Negating the literal turns an upward distance into a level offset, so
                    // ancestors(m, 1) adjusts the levels by -1 within the member's hierarchy.
                    memberInfo.adjustProjectedLevelsByOffset(memberHierarchy, -targetLevelOffset);
                }
            }
            else {
                // other argument kinds: only the hierarchy is known
                memberInfo = new MDXLevelInfo();
                memberInfo.addProjectedHierarchy(memberHierarchy);
            }
        }
        else {
            // ancestors(Member)
            memberInfo = new MDXLevelInfo();
            memberInfo.addProjectedHierarchy(memberHierarchy);
        }  
        return memberInfo;
    }

    @Override
    public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
        // Index 0 expects a member and index 1 an integer; any index above 1 throws
        // ArrayIndexOutOfBoundsException.
        return ARG_DATA_TYPE[index];
    }
  

}
