/*
 * Selects bound member unique names in a detail filter and hands each one to
 * ReplaceDMRMemberInDetailFilterExpression.replaceDMRMember. passesNodeCondition first requires
 * that the filter is pushed to the relational provider or carries a dmrSlicer property.
 * checkNodeCondition then requires a wrapped level that still needs normalization, and an
 * enclosing IN or comparison whose first operand is not a set over non-level metadata. Each check
 * writes its outcome into a one-element reason array, and that text is traced.
 * getMunNormalizationSkipReason holds the normalization rule; membersRequireMunNormalization
 * exposes it to other callers.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.ReplaceDMRMemberInDetailFilterExpression;

public class ExpandDMRMemberFilterExpression extends Transformation
{
    /**
     * Logged at error level when a level that has a previous level also reports itself as the root
     * level.
     */
    private static final String UNEXPECTED_ROOT_LEVEL = "ExpandDMRMemberFilterExpression.getMunNormalizationSkipReason: (null != previousLevel) and (level.isRootLevel())";

    public ExpandDMRMemberFilterExpression()
    {
        mName = "Update DMR member filter expression.";
        mPassNumbers = new int[]
        { 2 };
        mTypes = new int[]
        { V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME };
    }

    @Override
    public void apply(IXQEQueryNode targetNode, PlanningEnvironment planningEnvironment)
    {
        ReplaceDMRMemberInDetailFilterExpression.replaceDMRMember(targetNode, planningEnvironment);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode targetNode, PlanningEnvironment planningEnvironment)
    {
        XQETrace trace = planningEnvironment.getTrace();

        // Any non-null value, true or false, excludes the node; only the property being absent
        // lets it through.
        if (targetNode.getBooleanPropertyValue("updatedInDMRMemberFilter") != null)
        {
            traceNodeCondition(false, "The MUN has been updated.", trace);
            return false;
        }

        CogMDXDetailFilter mdxDetailFilter = (CogMDXDetailFilter) targetNode
                .getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);

        if (mdxDetailFilter == null)
        {
            traceNodeCondition(false, "The MUN is not within a detail filter.", trace);
            return false;
        }
        else if (!mdxDetailFilter.pushDetailFilterToRelationalProvider()
                && mdxDetailFilter.getPropertyValue("dmrSlicer") == null)
        {
            traceNodeCondition(false, "The MUN do not need any update.", trace);
            return false;
        }

        // Single-element array used as an out parameter so checkNodeCondition can return both a
        // boolean and the trace text.
        String reason[] = new String[]
        { "" };

        boolean conditionMet = checkNodeCondition(targetNode, reason);

        traceNodeCondition(conditionMet, reason[0], trace);

        return conditionMet;
    }

    public static boolean checkNodeCondition(IXQEQueryNode aNode, String[] aReason)
    {
        // The cast relies on callers passing a bound member unique name, the only type listed in
        // mTypes.
        V5BoundMemberUniqueName v5BoundId = (V5BoundMemberUniqueName) aNode;

        ILevel level = v5BoundId.getLevel();

        if (!(level instanceof LevelWrapper))
        {
            aReason[0] = "The level is not wrapped.";
            return false;
        }

        // A non-null reason means the level needs no normalization; the reason is passed on as the
        // trace text.
        String munNormalizationSkipReason = getMunNormalizationSkipReason(level);
        if (null != munNormalizationSkipReason)
        {
            aReason[0] = munNormalizationSkipReason;
            return false;
        }

        int[] types =
        { V5ExpNodeTypeEnum.V5_EXP_IN_EXP, V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP };
        // Takes the nearest ancestor that is either an IN expression or a comparison expression.
        IXQEQueryNode compOp = aNode.getAncestorOfTypes(types);

        if (compOp == null)
        {
            aReason[0] = "The MUN is not in a member comparison expression.";
            return false;
        }

        // Child 0 of the IN or comparison is treated as the set being filtered.
        IXQEQueryNode filteredSet = compOp.getChild(0);

        // Only a set whose metadata is not a level is rejected; a first operand that is not a set
        // at all passes this check.
        if (filteredSet.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET)
                && (((AbstractV5Set) filteredSet).getMetadata().getObjectType() != MetadataType.LEVEL))
        {
            aReason[0] = "The set to be filtered has to be a level.";
            return false;
        }

        aReason[0] = "The MUN in a detail filter needs to be updated.";
        return true;
    }

    /**
     * The MUN needs to be fully normalized as long as all of these hold true:
     * - this is not a unique level 
     * - it has a previous level to stage the member at
     * - it is not the root level of the dimension (not expected to happen at this point) 
     * - and its previous level is not a root level
     */
    public static boolean membersRequireMunNormalization(ILevel level)
    {
        // True exactly when no skip reason applies, so this always agrees with
        // checkNodeCondition's normalization test.
        return null == getMunNormalizationSkipReason(level);
    }

    /**
     * Returns why the member does not need normalizing, or null when it does:
     * - this is a unique level
     * - there is no previous level to stage member at
     * - it is in the root level of the dimension (should not happen)
     * - its previous level is a root level
     */
    private static String getMunNormalizationSkipReason(ILevel level)
    {
        // The order of the checks decides which reason is reported. Example: a level just below
        // the root has a previous level and is not itself root, so it reaches the last check and
        // is skipped because its previous level is the root.
        if (level.isUnique())
        {
            return "The MUN is on a unique level thus does not need normalization.";
        }

        ILevel previousLevel = level.getPreviousLevel();
        if (null == previousLevel)
        {
            return "The MUN is on a level without previous level thus does not need normalization.";
        }

        // A level that has a previous level but still reports being root is logged as unexpected
        // and skipped.
        if (level.isRootLevel())
        {
            XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryService.MDX", LogLevel.ERROR).log(
                    UNEXPECTED_ROOT_LEVEL);
            return "The MUN is on a root level thus does not need normalization.";
        }

        if (previousLevel.isRootLevel())
        {
            return "The MUN is on a level whose previous level is a root level thus does not need normalization.";
        }

        return null;
    }
}
