/*
 * Represents a descendants set call whose arguments are a member, then optionally a level or
 * integer offset, then a string, with range options kept as bit flags in an integer property.
 * getHierarchyLevelInfo resolves the member's levels through child 0, works out target levels from
 * the second argument, and passes each member-level and target pair to MDXDescendants together
 * with the range flag and include-member setting derived from the option bits by getMDXRangeFlag
 * and getIncludeMemberWithBefore.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.LinkedList;
import java.util.List;

public class V5DescendantsFunction extends AbstractV5Set {

    public static final String NODE_TYPE_NAME = "V5DescendantsFunction";

    /**
     * Holds a combination of the OPT_ bits below; when absent, getOption reports OPT_UNSPECIFIED.
     */
    public static final String PROP_INTEGER_OPTIONS = "options";

    /**
     * Each option is a distinct power of two so several can be ORed together, e.g. OPT_SELF |
     * OPT_AFTER is 9.
     */
    public static final int OPT_UNSPECIFIED = 0;

    public static final int OPT_SELF = 1; // default

    public static final int OPT_BEFORE = 2;

    public static final int OPT_BEFOREWITHMEMBER = 4;

    public static final int OPT_AFTER = 8;

    /**
     * Expected argument types by position; getDataTypeOfV5ParameterChildAtIndex indexes this array
     * directly, so only positions 0 to 2 are valid.
     */
    private static final IDataType[] ARG_DATA_TYPE = { MemberType.MEMBERTYPE, IntegerType.INTEGERTYPE,
            StringType.DEFAULTSTRINGTYPE };

    public V5DescendantsFunction() {
    }

    // --------------------------------------------------------------------------------
    // Property accessor methods
    // --------------------------------------------------------------------------------
    public void setOption(int option) {
        setPropertyValue(PROP_INTEGER_OPTIONS, XQEIntegerPool.getInteger(option));
    }

    public int getOption() {
        Integer integer = (Integer) getPropertyValue(PROP_INTEGER_OPTIONS);
        if (integer != null) {
            return integer.intValue();
        }
        return OPT_UNSPECIFIED;
    }

    public boolean isOfCategory(int nodeCategory) {
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN) {
            return true;
        } else {
            return super.isOfCategory(nodeCategory);
        }
    }

    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN;
    }

    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    // --------------------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------------------
    public MDXHierInfo getHierarchyInfo() {
        return getFirstChildHierarchyInfo();
    }

    /**
     * No child of this node is treated as projected, not even the member argument.
     */
    public boolean isChildAtIndexProjected(int position) {
        return false;
    }

    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
        IHierarchy hierObj;
        ILevel memberLevel, targetLevel;
        List<ILevel> projectedLevels;
        int targetLevelOffset, targetLevelIndex, memberLevelIndex;

        MDXLevelInfo memberInfo = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
        // If the member argument contributes nothing for the requested hierarchy, that empty info
        // is returned as is.
        if (memberInfo.isEmpty()) {
            return memberInfo;
        }

        hierObj = memberInfo.getHierarchyInfo().getProjectedHierarchy(0);

        projectedLevels = new LinkedList<ILevel>();

        // Without a level or integer second parameter, all levels of the
        // hierarchy become projected levels.
        if (getNumberChildren() >= 2) {
            // A level identifier as second argument: each projected member level is paired with
            // that one fixed target level.
            if (getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER
                    && ((V5BoundModelIdentifier) getChild(1)).getMetadata().getObjectType() == MetadataType.LEVEL) {
                // Level as 2nd parameter
                // select {[time].[time by month].[month].[day], [time].[time
                // by month].[month].[month].members} on 0 from ...
                V5BoundModelIdentifier levelObj = (V5BoundModelIdentifier) getChild(1);
                IMetadata meta = levelObj.getMetadata();
                targetLevel = (ILevel) meta;
                for (int i = 0; i < memberInfo.getNumProjectedLevels(hierObj); i++) {
                    memberLevel = memberInfo.getProjectedLevel(hierObj, i);
                    memberLevelIndex = memberLevel.getIndex();
                    targetLevelIndex = targetLevel.getIndex();
                    MDXDescendants.adjustLevelInfoByLevelObject(getMDXRangeFlag(), getIncludeMemberWithBefore(),
                            targetLevel, hierObj, targetLevelIndex, memberLevelIndex, projectedLevels);
                }
            } else if (getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE
                    && ((V5LiteralValue) getChild(1)).getDataType().isInteger()) {
                // Numeric as 2nd parameter
                // select descendants([time].[time by month].[month].[day], 1,
                // leaves) on 0 from ...
                V5LiteralValue literal = (V5LiteralValue) getChild(1);
                targetLevelOffset = literal.getValue().getInteger();
                for (int i = 0; i < memberInfo.getNumProjectedLevels(hierObj); i++) {
                    memberLevel = memberInfo.getProjectedLevel(hierObj, i);
                    memberLevelIndex = memberLevel.getIndex();
                    // The offset is relative to each member level, e.g. a member at level index 2
                    // with offset 1 targets index 3; a negative target is skipped, so offset -5
                    // from index 2 adds nothing for that level.
                    targetLevelIndex = memberLevelIndex + targetLevelOffset;
                    if (targetLevelIndex >= 0) {
                        MDXDescendants.adjustLevelInfoByLevelIndex(getMDXRangeFlag(), getIncludeMemberWithBefore(),
                                hierObj, targetLevelIndex, memberLevelIndex, projectedLevels);
                    }
                }
            } else {
                // Any other kind of second argument falls back to all levels of the hierarchy.
                projectedLevels = hierObj.getLevels();
            }
        } else {
            projectedLevels = hierObj.getLevels();
        }

        MDXLevelInfo levelInfo = new MDXLevelInfo();

        // If no target level was collected, the hierarchy is still reported, with no levels,
        // instead of returning an empty info.
        if (projectedLevels.size() == 0) {
            levelInfo.addProjectedHierarchyNoLevels(hierObj);
        } else {
            levelInfo.addProjectedLevels(projectedLevels);
        }

        return levelInfo;
    }

    public boolean getIncludeMemberWithBefore() {
        int option = getOption();
        // The member is included unless the BEFORE bit is set, and unspecified options include it;
        // e.g. option 3 gives false while option 4 gives true.
        return (option == OPT_UNSPECIFIED || (OPT_BEFORE != (option & OPT_BEFORE)));
    }

    // Maps the option bits to the MDX descendants range flag
    public int getMDXRangeFlag() {
        int option = getOption();
        if (option == OPT_UNSPECIFIED) {
            return DescendantsRangeFlagEnum.SELF;
        }

        // "before with member" is treated as "before"
        if (OPT_BEFOREWITHMEMBER == (option & OPT_BEFOREWITHMEMBER)) {
            option |= OPT_BEFORE;
            option = option ^ OPT_BEFOREWITHMEMBER;
        }
        if (option == OPT_SELF) {
            return DescendantsRangeFlagEnum.SELF;
        }
        if (option == OPT_BEFORE) {
            return DescendantsRangeFlagEnum.BEFORE;
        }
        if (option == OPT_AFTER) {
            return DescendantsRangeFlagEnum.AFTER;
        }
        if (option == (OPT_AFTER | OPT_BEFORE)) {
            return DescendantsRangeFlagEnum.BEFORE_AND_AFTER;
        }
        if (option == (OPT_AFTER | OPT_SELF)) {
            return DescendantsRangeFlagEnum.SELF_AND_AFTER;
        }
        if (option == (OPT_SELF | OPT_BEFORE)) {
            return DescendantsRangeFlagEnum.SELF_AND_BEFORE;
        }
        if (option == (OPT_AFTER | OPT_BEFORE | OPT_SELF)) {
            return DescendantsRangeFlagEnum.SELF_BEFORE_AFTER;
        }
        // Every nonzero mix of SELF, BEFORE and AFTER is matched above, so only bits outside the
        // four options, such as 16, reach this internal error.
        throwInternalError("Range flag is not correctly set.");
        return 0;
    }

    public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
        // A negative index or one of 3 or more throws ArrayIndexOutOfBoundsException.
        return ARG_DATA_TYPE[index];
    }

}
