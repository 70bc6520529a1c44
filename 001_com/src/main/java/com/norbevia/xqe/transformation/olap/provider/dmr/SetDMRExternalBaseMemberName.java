package com.norbevia.xqe.transformation.olap.provider.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

/**
 * Set the externalName of an AST BaseMember for DMR sources, which should be of
 * the form: ns_dim_1.hierarchy.level.name
 */
public class SetDMRExternalBaseMemberName extends SetDMRExternalMetadataName
{

    /**
     * This property marks a member whose externalName was already rewritten, so the wrap is never
     * applied twice.
     */
    public static final String PROPERTY_DMR_EXTERNAL_NAME_SET = "isDMRExternalNameSet";

    public SetDMRExternalBaseMemberName()
    {
        mName = "Set DMR member name which should be of the form [ns_dim].[hierarchy].[level]";
        mPassNumbers = new int[] { 41 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_BASE_MEMBER };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        BaseMember bm = (BaseMember)node;
        // flag that the externalName has been changed
        bm.setPropertyValue(PROPERTY_DMR_EXTERNAL_NAME_SET, Boolean.TRUE);

        // wrap the last name part and regenerate the unique name
        String externalName = (String)bm.getPropertyValue("externalName");
        String[] parts = null;
        try
        {
            parts = UniqueNameParser.parse(externalName);
        }
        catch (UniqueNameParserException e)
        {
            // A name that cannot be parsed is rethrown unchecked, which stops this pass instead of
            // leaving the name half rewritten.
            throw new XQERuntimeException(e);
        }
        // Only the last part of the parsed name is wrapped. The earlier parts are kept and the
        // name is built again from all of them.
        parts[parts.length - 1] = DMRMember.wrapNamePart(parts[parts.length - 1]);
        bm.setPropertyValue("externalName",UniqueNameGenerator.createUniqueName(parts));
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace=environment.getTrace();

        //check that that cube is dmr
        if(!super.passesNodeCondition(node, environment)){
            return false;
        }

        BaseMember bm = (BaseMember)node;
        IMember member = bm.getMember();

        //  Don't handle measures
        if (member != null && member.isMeasure())
        {
            traceNodeCondition(false, "External name does not need to be set for measures", trace);
            return false;
        }

        // make sure we didn't already do this.  only need to do it once
        Boolean externalNameSet = (Boolean)bm.getPropertyValue(PROPERTY_DMR_EXTERNAL_NAME_SET);
        if (externalNameSet != null && externalNameSet.booleanValue())
        {
            traceNodeCondition(false, "Member already has an externalName set.", trace);
            return false;
        }

        // we should have an external name otherwise whats the point
        String externalName = (String)bm.getPropertyValue("externalName");
        if (externalName == null)
        {
            traceNodeCondition(false, "Member has no externalName set.", trace);
            return false;
        }

        // only rewrite the external name if it is the same as the level name
        ILevel level = bm.getLevel();
        if ( level == null )
        {
            traceNodeCondition(false, "Could not determine base member level.", trace);
            return false;
        }

        // The rewrite applies only when the member's externalName equals its level's unique name.
        // In that case the name alone does not pick out a member, and wrapping the last part makes
        // it one.
        if (externalName.equals(level.getUniqueName()))
        {
            traceNodeCondition(true, "Member name is the same as the level name.  Must be re-written.", trace);
            return true;
        }
        
        traceNodeCondition(false, "Base member external name does not need to be re-written.", trace);
        return false;
    }

}
