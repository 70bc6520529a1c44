/*
 * Checks whether each MUN recorded for the request still resolves in the provider. validateMuns
 * gathers the XMDX and XMDXLOCAL descendants of this node and runs validateMun on each.
 * validateMun plans and executes a one-expression sub-query per request MUN, extracts its single
 * non-measures base member and passes the result to analyzeMun. Missing MUNs build up in the
 * request environment's missing-member map, keyed by native name, so every MDX node and every call
 * shares that map. After all nodes are checked, a non-empty map becomes a MissingMemberException
 * with one planning message per MUN; otherwise any exception passed in is rethrown.
 */
package com.norbevia.xqe.runtree.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;
import com.norbevia.xqe.query.missingMember.MissingMember;
import com.norbevia.xqe.query.missingMember.MissingMemberException;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQuery;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XMissingMemberValidate extends XNode {

    private static final long serialVersionUID = 0;

    public XMissingMemberValidate() {
    }

    /**
     * Receives every throwable that validation catches and swallows, so a failing sub-query is
     * logged instead of stopping the check of the remaining MUNs.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    @Override
    public int getType() {
        return XNodeTypeEnum.XMISSINGMUNVALIDATE;
    }

    /**
     * Validation is not part of execution; running this node only runs child 0 and returns its
     * value.
     */
    @Override
    protected IValue executeImpl(XDataContext context) {
        /*
         * Execute the child, and return.
         */
        return ((XNode) getChild(0)).execute(context);
    }

    @Override
    public int isRSAPISupportedQuery() {
        return -1;

    }

    /**
     * Same check with no prior exception: it returns normally when no MUN is missing and otherwise
     * throws MissingMemberException.
     */
    public void validateMuns(ExecutionEnvironment execEnv) {

        validateMuns(null, execEnv);
    }

    /**
     * The exception passed in is held until all MDX nodes are checked. A missing-member result
     * wins and carries it as cause, and it is rethrown unchanged only when the request has no
     * missing members. Because the map lives in the request environment, entries recorded by
     * earlier calls also trigger the throw.
     */
    public void validateMuns(XQERuntimeException xqeRuntimeException, ExecutionEnvironment execEnv) {
        /*
         * OK, so we simply find all descendants of types MDX
         */
        XMissingMemberValidate xMMVNode = this;
        int[] types = { XNodeTypeEnum.XMDX, XNodeTypeEnum.XMDXLOCAL };
        // Both plain and local MDX nodes come back from this query and are handled alike as XMdx
        // by the cast below.
        IXQEQueryNode[] listOfXMdxNodes = xMMVNode.getDescendantsOfTypes(types, false);
        for (int i = 0; i < listOfXMdxNodes.length; i++) {
            XMdx thisMdx = (XMdx) listOfXMdxNodes[i];
            // Null slots in the returned array are skipped.
            if (thisMdx != null) {
                /*
                 * validate the muns in thisMdx;
                 */
                validateMun(thisMdx, execEnv);
            }
        }

        if (hasMissingMuns(execEnv)) {
            /*
             * throw missing member error, passing Original XQERuntimeException
             */
            throwMissingMemberException(xqeRuntimeException, execEnv);
        } else if (null != xqeRuntimeException) {
            /*
             * throw original XQERuntimeException
             */
            throw xqeRuntimeException;
        }
    }

    /**
     * For one MDX node, validates every MUN registered on the request, not only those used by this
     * query, and merges failures into the request's missing-member map. A null MDX query or a
     * CustomQuery is skipped because it has no MUNs to check.
     */
    public void validateMun(XMdx aMdx, ExecutionEnvironment execEnv) {

        if (aMdx.getMDXQuery() == null)
            return;

        if (aMdx.getMDXQuery() instanceof CustomQuery) {
            /*
             * there aren't any muns in here to validate
             */
            return;
        }

        RequestEnvironment reqEnv = execEnv.getRequestEnvironment();

        MDXQuery mdxQuery = aMdx.getMDXQuery();
        Map<String, MissingMember> missingMemberList = reqEnv.getRequestMissingMembers();
        Map<String, V5MemberUniqueName> munList = reqEnv.getV5Muns();
        // Query name, data-source type and ref query property are read once here and attached to
        // every missing entry or warning raised in the loop.
        String queryName = mdxQuery.getRefQueryProperty();
        String providerCode = mdxQuery.getDataSourceType();
        for (Map.Entry<String, V5MemberUniqueName> entry : munList.entrySet()) {

            // Each MUN gets its own planning and execution environment derived from the node's
            // planning environment, so sub-query state is kept apart from the main query.
            PlanningEnvironment subQueryPlanEnv = V5SubQueryBuilder.createPlanningEnvironment(execEnv,
                    (PlanningEnvironment) aMdx.getPlanningEnvironment());
            ExecutionEnvironment subQueryExecEnv = subQueryPlanEnv.getExecutionEnvironment();

            // This reference count increment and the context enter are undone by the decrement and
            // exit either in the early return below or in the outer finally block.
            MultiRequestContext multiRequestContext = QueryEngine.getInstance().configureMultiRequestContext(reqEnv, null);
            ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(subQueryExecEnv);
            multiRequestContext.incrementRefCount();

            V5MemberUniqueName mun = entry.getValue();
            String dataItemName = (String) mun.getPropertyValue("dataItemName");
            PlannedV5QuerySet plannedQuery = V5SubQueryBuilder.planSingleExpressionQuery(mun.getNativeName(), subQueryPlanEnv, false);
            // When no sub-query can be planned the method returns at once, so the MUNs later in
            // the map are not validated for this MDX node.
            if (plannedQuery == null) {
                XQEDebugLog.err.println("Error creating single member expression sub-query " + mun.getNativeName());
                multiRequestContext.decrementRefCount();
                executionEnvironmentContext.exit();
                return;
            }

            IHybridResultSet set = null;

            try {
                XDataContext subContext = subQueryExecEnv.pushDataContext();
                // The pushed data context is flagged so the sub-query runs as a MUN validation;
                // the inner finally pops it whether or not the sub-query succeeds.
                subContext.flagIsForValidateMUN();
                try {
                    set = V5SubQueryBuilder.executeSubQuery(subContext, plannedQuery);

                    BaseMember member = getBaseMemberFromMissingMemberSubQuery(plannedQuery);

                    /*
                     * Analyze the sub query using MUN. If it has failed, we can add error to missing member list.
                     */
                    Map<String, MissingMember> missingMUNs = analyzeMun(subQueryPlanEnv, set, mun, queryName, dataItemName, providerCode, member);
                    // analyzeMun returns null when nothing is missing, so only failures are merged
                    // into the request map.
                    if (missingMUNs != null)
                        missingMemberList.putAll(missingMUNs);
                } catch (Throwable t) {
                    // Any failure while executing or analysing the sub-query counts the MUN as
                    // missing instead of propagating.
                    collectMissingMembers(mun, dataItemName, queryName, missingMemberList);
                    mErrorLogger.log(t);
                } finally {
                    subQueryExecEnv.popDataContext(subContext);
                    if (set != null)
                        set.release();
                }
            } catch (Throwable t) {
                // Failures outside the inner block, such as pushing the data context, are only
                // logged and leave the MUN unrecorded.
                mErrorLogger.log(t);
            } finally {
                multiRequestContext.decrementRefCount();
                executionEnvironmentContext.exit();
            }
        }

    }

    /**
     * Records a MUN as missing under its native name; a second entry for the same native name
     * replaces the first. Only the query name and the referencing data item are stored with it.
     */
    public static void collectMissingMembers(V5MemberUniqueName v5Mun, String dataItemName, String queryName,
            Map<String, MissingMember> missingMemberList) {

        MissingMember missingMember = new MissingMember();
        missingMember.setQueryName(queryName);
        missingMember.setRefDataItem(dataItemName);
        String mun = v5Mun.getNativeName();
        missingMemberList.put(mun, missingMember);

    }

    public boolean hasMissingMuns(ExecutionEnvironment execEnv) {
        /*
         * This method may seem a tad redundant, but it is worth returning boolean than extracting the missing members structure (e.g. Map) in the calling
         * function. This is mainly to keep the inner working of MUN->MissingMember closed (like an API rather than exposing lower level data structures).
         */
        RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
        // This is the request-wide map, so members recorded by any earlier validation in the same
        // request count too.
        Map<String, MissingMember> missingMembers = reqEnv.getRequestMissingMembers();
        if (missingMembers.isEmpty()) {
            return false;
        }

        return true;

    }

    /**
     * Adds one planning message of severity 0 per missing MUN in the map's iteration order, then
     * builds the exception from the last MUN iterated. The only caller reaches this after
     * hasMissingMuns returned true, so munToThrow is set by then.
     */
    private void throwMissingMemberException(XQERuntimeException cause, ExecutionEnvironment execEnv) {

        RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
        String munToThrow = null;
        int severity = 0;
        Map<String, MissingMember> missingMembers = reqEnv.getRequestMissingMembers();

        for (Map.Entry<String, MissingMember> entry : missingMembers.entrySet()) {
            String mun = entry.getKey();
            munToThrow = mun;
            reqEnv.getResponseMessageFolder().appendPlanningResponseMessage(
                    new ResponseMessage(severity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, XQEMessageKeys.PLN_MissingMembers, mun));
        }

        MissingMemberException missingMemberException;

        // With a cause, the original runtime exception stays attached to the missing-member
        // exception.
        if (null != cause) {

            missingMemberException = new MissingMemberException(reqEnv, cause, munToThrow);
        } else {

            missingMemberException = new MissingMemberException(reqEnv, munToThrow);
        }

        throw missingMemberException;

    }

    /*
     * Compares the member returned by the sub query with the base member. No member, or a member missing its level or on a different level, is
     * reported as missing; a member with a different unique name only adds a warning.
     */
    public Map<String, MissingMember> analyzeMun(PlanningEnvironment planEnv, IHybridResultSet set, V5MemberUniqueName mun, String queryName,
            String dataItemName, String providerCode, BaseMember baseMember) {

        // Returns null when the MUN resolves (warnings aside), otherwise a new map holding just
        // this MUN.
        IMember theMember = null;
        Map<String, MissingMember> missingMemberList = null;
        String providerMunReturned = null;

        // Without a base member nothing is compared and null is returned, which the caller treats
        // as not missing.
        if (baseMember == null)
            /*
             * All these analysis are valid only if there is a Base member.
             */
            return missingMemberList;

        try {
            // The result set is released in the finally here whether or not reading the member
            // succeeds.
            theMember = V5SubQueryBuilder.getMemberFromSubQuery(set);

        } catch (Throwable t) {
            // A failure to read the member records the MUN as missing; theMember stays null, so
            // the else branch below records it again into a fresh map.
            missingMemberList = new TreeMap<String, MissingMember>();
            collectMissingMembers(mun, dataItemName, queryName, missingMemberList);
            mErrorLogger.log(t);
        } finally {
            set.release();

        }

        if (theMember != null) {

            ILevel baseMemberLevel = baseMember.getLevel();
            ILevel theMemberLevel = theMember.getLevel();

            // Example: a base member on level [Years] with a returned member that has no level, or
            // is on [Months], marks the MUN missing; a base member with no level skips both level
            // checks.
            if (baseMemberLevel != null && theMemberLevel == null) {

                missingMemberList = new TreeMap<String, MissingMember>();
                collectMissingMembers(mun, dataItemName, queryName, missingMemberList);
            }

            if ((baseMemberLevel != null) && (theMemberLevel != null)) {

                String memberLevelName = baseMemberLevel.getUniqueName();
                String theMemberLevelName = theMemberLevel.getUniqueName();

                if (!memberLevelName.equals(theMemberLevelName)) {

                    missingMemberList = new TreeMap<String, MissingMember>();
                    collectMissingMembers(mun, dataItemName, queryName, missingMemberList);

                }
            }

            // The unique-name comparison runs even when a level check already marked the MUN
            // missing, so one MUN can yield both a missing entry and a warning.
            providerMunReturned = theMember.getUniqueName();
            String baseMemberName = baseMember.getUniqueName();

            if (!providerMunReturned.equals(baseMemberName)) {

                /*
                 * We create a new mun that changes only the physical part and leaves the model intact.
                 */

                String leftPart = UniqueNameGenerator.extractLeftPartFromNorbeviaMUN(mun.getNativeName());
                // The rewritten MUN keeps the model part taken from the original native name and
                // replaces only the physical part, built from the provider code and the unique
                // name the provider returned.
                String newMun = UniqueNameGenerator.joinModelPhysicalParts(leftPart,
                        UniqueNameGenerator.createMemberV5PhysicalPart(providerCode, providerMunReturned));
                ResponseMessageFolder messageFolder = planEnv.getResponseMessageFolder();
                // Severity 1 execution-status warning naming the original MUN, the rewritten one,
                // the query and the data item; it does not mark the MUN missing.
                ResponseMessage memberWarning = new ResponseMessage(1,
                        ResponseMessage.ResponseMessageType.TYPE_EXEC_STAT_INT, XQEMessageKeys.WRN_ProviderReturnedDifferentMUN, mun.getNativeName(),
                        newMun, queryName, dataItemName);

                messageFolder.appendPlanningResponseMessage(memberWarning);
            }

        } else {
            // No member returned at all means the MUN is missing.
            missingMemberList = new TreeMap<String, MissingMember>();
            collectMissingMembers(mun, dataItemName, queryName, missingMemberList);

        }
        return missingMemberList;
    }

    /**
     * Finds the single non-measures member of a planned one-expression sub-query: takes the first
     * XMDX descendant, scans every edge for base members and keeps those whose hierarchy has a
     * dimension other than the measures dimension. Members with no hierarchy or no dimension are
     * ignored.
     */
    public static BaseMember getBaseMemberFromMissingMemberSubQuery(PlannedV5QuerySet plannedQuery) {

        BaseMember member = null;

        /*
         * There should really only be 1 MDX Query.
         */
        List<IXQEQueryNode> mdxQueries = plannedQuery.getDescendantsOfCategory(XNodeTypeEnum.XMDX, true);

        // get(0) expects the planned query to hold at least one MDX node; only the first is read.
        XMdx mdxNode = (XMdx) mdxQueries.get(0);

        MDXQuery mdxQuery = mdxNode.getMDXQuery();
        // A null MDX query yields null, which analyzeMun treats as nothing to compare.
        if (mdxQuery == null)
            return member;

        MDXEdge[] edges = mdxQuery.getEdges();

        List<IXQEQueryNode> listOfMembers = new ArrayList<IXQEQueryNode>();
        for (MDXEdge edge : edges) {

            List<IXQEQueryNode> members = edge.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_BASE_MEMBER, false);
            for (IXQEQueryNode bMember : members) {

                BaseMember mdxMember = (BaseMember) bMember;

                IHierarchy hierarchy = mdxMember.getHierarchy();

                if (hierarchy != null) {
                    if (hierarchy.getDimension() != null) {
                        /*
                         * Only members outside the measures dimension are collected.
                         */
                        if (!hierarchy.getDimension().isMeasuresDimension()) {

                            listOfMembers.add(mdxMember);
                        }
                    }
                }
            }

        }

        // Any count other than one, zero included, goes to the planned query's throwInternalError
        // before the first member is taken.
        if (listOfMembers.size() != 1) {

            plannedQuery.throwInternalError("Missing member validate mun query has more than 1 member, this is not expected.");
        }

        member = (BaseMember) listOfMembers.get(0);
        return member;
    }

}
