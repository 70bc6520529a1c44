package com.norbevia.xqe.transformation.olap.optimization.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetItem;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractReplaceSummaryWithMember extends Transformation
{
    /**
     * Set only by isNumericValueOfCubeTuple and never reset here, so once true it stays true for
     * every later summary handled by the same instance.
     */
    private boolean simpleNode = false;

    /**
     * This method returns the default root member expression for a given set of the MDXSummaryFunction aggregate
     * 
     * @param abstractMDXSet the MDXSet of the MDXDescendants summary function
     * @param nodeFactory
     *            - AST Node Factory
     * @return the root member expression for a given set of the MDXSummaryFunction aggregate
     */
    AbstractMDXMember getRootMember(AbstractMDXSet abstractMDXSet, IXQENodeFactory nodeFactory)
    {
        // Get projected hierarchy
        IHierarchy hierarchy = abstractMDXSet.getHierarchyInfo().getProjectedHierarchy(0);
        // Does it have a default root member?
        String rootMUN = null;
        // The root member is looked up twice; a null result means the hierarchy has no default
        // root.
        if (hierarchy.getRootMember() != null)
            rootMUN = hierarchy.getRootMember().getUniqueName();

        AbstractMDXMember rootMember;
        // Without a default root, the first member of level zero is used, built as item 0 of the
        // level's members and then tuple item 0 of that set.
        if (rootMUN == null)
        {
            // If no default root member, take the first member of the first level
            ILevel rootlevel = hierarchy.getLevel(0);
            MDXMembers rootMembers = MDXBuilder.buildMDXMembersExpr(nodeFactory, rootlevel);
            MDXSetItem setItem = MDXBuilder.buildMDXSetItem(nodeFactory, rootMembers, 0);
            rootMember = MDXBuilder.buildMDXTupleItem(nodeFactory, setItem, 0);
        }
        else
        {
            // Make a member node from the unique name
            rootMember = MDXBuilder.buildMDXBaseMemberExpr(nodeFactory, rootMUN, hierarchy.getLevel(0));
        }

        return rootMember;
    }

    /**
     * This method replaces a given summary's parameter set with the members of the first level of the same hierarchy.
     * 
     * @param summaryFn
     *            - The summary
     * @param nodeFactory
     *            - AST Node Factory
     */
    protected void transformSummaryForMultiRoot(MDXSummaryFunction summaryFn, IXQENodeFactory nodeFactory)
    {
        // If we have a MultiRoot Hierarchy, we must replace the inner set with something better
        // Get the original inner set expression 
        AbstractMDXSet abstractMDXSet = (AbstractMDXSet)summaryFn.getChild(0);

        // Get projected hierarchy
        IHierarchy hierarchy = abstractMDXSet.getHierarchyInfo().getProjectedHierarchy(0);
        // The roots are the members of the first level
        MDXMembers rootMembers = MDXBuilder.buildMDXMembersExpr(nodeFactory, hierarchy.getLevel(0));
        // Replace the original set with the new set
        summaryFn.exchangeChildNode(abstractMDXSet, rootMembers);
    }

    /**
     * This method replace a given summary with the root member of the set given to the summary.
     * 
     * @param summaryFn
     *            - The summary to replace
     * @param environment
     *            - The query's planning environment.
     */
    protected void replaceWithRootMember(MDXSummaryFunction summaryFn, PlanningEnvironment environment)
    {
        // Get the node factory
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // Get the inner set expression of summary function
        AbstractMDXSet abstractMDXSet = (AbstractMDXSet)summaryFn.getChild(0);
        // Get projected hierarchy
        IHierarchy hierarchy = abstractMDXSet.getHierarchyInfo().getProjectedHierarchy(0);

        // For the Multi root hierarchy the user expect to see all the root level on to the Result Set
        // So, the summary is kept and summarizes the members of the first level of the hierarchy.
        if (hierarchy.isMultiRoot())
        {
            // A multi root hierarchy has no single member to stand for the total, so the summary
            // stays and only its set is replaced by the root level members.
            transformSummaryForMultiRoot(summaryFn, nodeFactory);
        }
        else
        {
            // Replace the summary set with the root member of its hierarchy
            ArrayList<AbstractMDXMember> members = new ArrayList<AbstractMDXMember>();

            // The set is detached before getRootMember reads its hierarchy information, and the
            // set stays detached afterwards; only the built root member goes into the tree.
            abstractMDXSet = (AbstractMDXSet)summaryFn.detachChild(0);
            AbstractMDXMember rootMember = getRootMember(abstractMDXSet, nodeFactory);
            members.add(rootMember);
            
            // A single root member list stands in for the whole summarised set.
            replaceSummary(summaryFn, members, nodeFactory);
        }
    }

    /**
     * This method replaces a given summary with the member that the set given to the summary is based on.
     * 
     * @param summaryFn
     *            - The summary to replace
     * @param environment
     *            - The query's planning environment.
     */
    protected void replaceWithMember(MDXSummaryFunction summaryFn, PlanningEnvironment environment)
    {
        // Get the node factory
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // Get the set expression
        AbstractMDXSet aggrSet = (AbstractMDXSet)summaryFn.detachChild(0);
        // Get the member expression of set
        AbstractMDXMember member = (AbstractMDXMember)aggrSet.getChild(0);

        // Replace the summary set with that member
        ArrayList<AbstractMDXMember> members = new ArrayList<AbstractMDXMember>();
        members.add(member);

        replaceSummary(summaryFn, members, nodeFactory);
    }

    /**
     * 
     * @param nodeFactory
     *            - AST Node Factory
     * @param orgSummaryFn
     *            - The summary
     * @param set
     *            - the cross-join item
     * @param members
     *            - Retrieve from a cross-join set item to put a list of members
     */

    protected void getMembersFromCrossjoinChild(IXQENodeFactory nodeFactory, MDXSummaryFunction orgSummaryFn,
        AbstractMDXSet set, ArrayList<AbstractMDXMember> members)
    {
        // Get projected hierarchy
        IHierarchy hierarchy = set.getHierarchyInfo().getProjectedHierarchy(0);
        // The query ancestor is needed only to build the calculated member reference for the multi
        // root case.
        MDXQuery mdxQuery = (MDXQuery)orgSummaryFn.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        AbstractMDXMember member = null;
        // Types 1040 and 1057 are replaced by the hierarchy root; other types are handled in the
        // branches below.
        if (set.getType() == OLAPNodeTypeEnum.MDX_MEMBERS || set.getType() == OLAPNodeTypeEnum.MDX_GENERATE)
        {
            if (hierarchy.isMultiRoot())
            {
                AbstractMDXValueExpression valueExpr = null;
                // The value expression is copied only when the summary has a single child;
                // otherwise null is passed to the new summary.
                if (orgSummaryFn.getNumberChildren() == 1)
                    valueExpr = (AbstractMDXValueExpression)nodeFactory.deepCopyNode(
                        (AbstractMDXValueExpression)orgSummaryFn.getChild(0));

                // Save current member
                MDXCalculatedMemberDefinition ancestorCalcMemberDef =
                    (MDXCalculatedMemberDefinition)orgSummaryFn.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
                // The new calculated member uses the solve order of the enclosing definition so it
                // is resolved at the same point as the summary it replaces; this assumes an
                // enclosing definition exists, which queryCondition requires.
                int solveOrder = ancestorCalcMemberDef.getSolveOrder();

                // Create a new summary for the root member of the multi-root hierarchy
                MDXSummaryFunction newSummaryFn =
                    MDXBuilder.buildMDXSummaryFunctionExpr(nodeFactory, orgSummaryFn.getSummaryType(), set, valueExpr);
                // The new summary is rewritten to summarise the root level members, and a
                // calculated member named "_RM" stands in as the root.
                transformSummaryForMultiRoot(newSummaryFn, nodeFactory);

                // Move the root member into the member list
                MDXCalculatedMemberReference rootMember =
                    MDXBuilder.buildMDXCalculatedMemberReference(nodeFactory, mdxQuery, hierarchy, "_RM", newSummaryFn,
                        solveOrder);
                members.add(rootMember);
            }
            else
            {
                member = getRootMember(set, nodeFactory);
                members.add(member);
            }
        }
        else if (set.getType() == OLAPNodeTypeEnum.MDX_DESCENDANTS || set.getType() == OLAPNodeTypeEnum.MDX_CHILDREN)
        {
            // For types 1052 and 1048 the first child is taken as the member the set is based on.
            member = (AbstractMDXMember)set.getChild(0);
            members.add(member);
        }
        else if (set.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
        {
            // Both sides are detached at index 0 because detaching the first child shifts the
            // second one into index 0.
            AbstractMDXSet set1 = (AbstractMDXSet)set.detachChild(0);
            getMembersFromCrossjoinChild(nodeFactory, orgSummaryFn, set1, members);
            AbstractMDXSet set2 = (AbstractMDXSet)set.detachChild(0);
            getMembersFromCrossjoinChild(nodeFactory, orgSummaryFn, set2, members);
        }
        else if (set.getType() == OLAPNodeTypeEnum.MDX_SET)
        {
            Iterator<IXQEQueryNode> itChild = set.getChildrenIterator();
            while (itChild.hasNext())
            {
                IXQEQueryNode aChild = itChild.next();
                // Members (category 1022) are collected directly; nested sets (category 1021) are
                // walked recursively; other children are ignored.
                if (aChild.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
                    members.add((AbstractMDXMember)aChild);
                else if (aChild.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
                    getMembersFromCrossjoinChild(nodeFactory, orgSummaryFn, (AbstractMDXSet)aChild, members);
            }
        }
    }

    /**
     * This method replaces a given summary over a crossjoin with the members taken from both sides of the crossjoin.
     * 
     * @param summaryFn
     *            - The summary to replace
     * @param environment
     *            - The query's planning environment.
     */
    protected void replaceSummaryOfCrossjoin(MDXSummaryFunction summaryFn, PlanningEnvironment environment)
    {
        // Get the node factory
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // Get the crossjoin set expression
        MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)summaryFn.detachChild(0);

        // Get members from crossjoin
        ArrayList<AbstractMDXMember> members = new ArrayList<AbstractMDXMember>();
        // Detaching at index 0 twice takes the left side first, then the right side, so the member
        // list follows crossjoin order.
        AbstractMDXSet set1 = (AbstractMDXSet)mdxCrossjoin.detachChild(0);
        getMembersFromCrossjoinChild(nodeFactory, summaryFn, set1, members);
        AbstractMDXSet set2 = (AbstractMDXSet)mdxCrossjoin.detachChild(0);
        getMembersFromCrossjoinChild(nodeFactory, summaryFn, set2, members);

        replaceSummary(summaryFn, members, nodeFactory);
    }

    /**
     * This method replaces a given summary with its peers of the members given to the summary.
     * 
     * @param summaryFn
     *            - The summary to replace
     * @param members
     *            - The members peers to replace
     * @param nodeFactory
     *            - node factory to build.
     */
    protected void replaceSummary(MDXSummaryFunction summaryFn, ArrayList<AbstractMDXMember> members,
        IXQENodeFactory nodeFactory)
    {
        // subTree replacement node
        IXQEQueryNode value = null;
        IXQEQueryNode tuple = null;
        // With one child, the lone child is the set, and its first child is treated as the tuple
        // that receives the peer members; with two children a new tuple is built and wrapped in a
        // value node.
        if (summaryFn.getNumberChildren() == 1)
        {
            tuple = summaryFn.getChild(0).getChild(0);
            // Add peer members into the set
            for (int i = 0; i < members.size(); i++)
            {
                // Each member is deep copied so the same member node is never attached to two
                // parents in the tree.
                IXQEQueryNode member = nodeFactory.deepCopyNode(members.get(i));
                tuple.addChild((AbstractMDXMember)member);
            }
            // Only the first child is detached, so in the one child case the set itself, now
            // holding the copied members, becomes the replacement node.
            value = summaryFn.detachChild(0);
        }
        else
        {
            // Node type codes 1069 and 1059 are used as the tuple and value node kinds that wrap
            // the members.
            tuple = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
            // Add peer members into the set
            for (int i = 0; i < members.size(); i++)
            {
                IXQEQueryNode member = nodeFactory.deepCopyNode(members.get(i));
                tuple.addChild((AbstractMDXMember)member);
            }
            // Wrap the tuple into a new value node
            value = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_VALUE);
            value.addChild(tuple);
        }

        // Get the parent of the summary function
        IXQEQueryNode parentNode = summaryFn.getParent();
        // Replace the given summary with root member
        parentNode.exchangeChildNode(summaryFn, value);

        // Flag the list report as containing a summary measure
        MDXQuery mdxQuery = (MDXQuery)parentNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The list report flag depends on simpleNode, which a previous nodeCondition call must
        // already have set.
        if (mdxQuery != null && mdxQuery.isListReport() && simpleNode)
            mdxQuery.setSummaryMeasureInQuery(true);
    }

    /**
     * Checks if query atoms satisfy to replace summary description
     * 
     * @param summaryFn
     *            MDXSummaryFunction being optimized
     * @param environment
     *            planning environment
     * @return true if optimization can be performed
     */
    protected boolean queryCondition(MDXSummaryFunction summaryFn, PlanningEnvironment environment,
        boolean rolapPeriodsToDate)
    {
        XQETrace trace = environment.getTrace();
        // Default condition
        boolean status = false;
        // The error message to report to the trace
        StringBuilder msgStr = new StringBuilder();

        // Verify the the summary function was correctly constructed
        if (!summaryFn.validateChildCategories())
        {
            // A malformed node stops the check before any ancestor lookups are done.
            traceQueryCondition(false, "The MDXSummaryFunction node is not well constructed.", trace);
            return false;
        }

        // Get the ancestor conditions
        MDXQuery querynode = (MDXQuery)summaryFn.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXCalculatedMemberDefinition calcmemberdefnode =
            (MDXCalculatedMemberDefinition)summaryFn.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);

        // Check if MDXQuery was not found as an Ancestor.
        if (querynode == null)
        {
            status = false;
            msgStr.append("The node is not within a MDXQuery node.");
        }
        // Check if there is a MDXCalculatedMemberDefinition ancestor
        else if (calcmemberdefnode == null)
        {
            status = false;
            msgStr.append("The node is not a descendant of an MDXCalculatedMemberDefinition node.");
        }
        else if (querynode.isRelationalStyleQuery() || querynode.isRelationaCrosstab())
        {
            status = false;
            msgStr.append("The node is in a relational style or relational crosstab query.");
        }
        else
        {
            status = true;
            msgStr.append("The node is within a MDXQuery node.");

            // Support parent member replacement?
            IDataSourceCapabilities capabilities = querynode.getCapabilities();
            // When the source cannot replace parent members, the method returns at once and skips
            // the trace call that the other exits make.
            boolean isSupport = capabilities.isSupported("mdx.optimize.parentmember");
            if (!isSupport)
            {
                msgStr.append(" The datasource type does not support parent member replacement.");
                return false;
            }

            msgStr.append(" The MDXSummaryFunction node aggregate is: '");
            msgStr.append(summaryFn.getMDXSummaryString());
            msgStr.append("'.");

            // get list of measures present in query
            boolean includeSelf = false;
            // This collects every member in the query, not only the ones under this summary, so
            // one unknown measure anywhere blocks the rewrite.
            List<IXQEQueryNode> members = querynode.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, includeSelf);
            List<IMember> measures = new ArrayList<IMember>();
            for (int i = 0; i < members.size(); i++)
            {
                AbstractMDXMember member = (AbstractMDXMember)members.get(i);
                IHierarchy memberHierarchy = member.getHierarchy();
                // If it's a measure dimension
                if (null != memberHierarchy && null != memberHierarchy.getDimension()
                    && memberHierarchy.getDimension().isMeasuresDimension() && !member.isOfCategory(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER))
                {
                    // Base members add their metadata member; calculated references (1013) and
                    // 1076 members are skipped; any other measure kind sets status to false.
                    if (member.isOfCategory(OLAPNodeTypeEnum.MDX_BASE_MEMBER))
                    {
                        measures.add(((BaseMember)member).getMember());
                    }
                    else if (member.isOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
                        || member.isOfCategory(OLAPNodeTypeEnum.MDX_CURRENTMEMBER))
                    {
                        continue;
                    }
                    else
                    {
                        msgStr.append(" There exists a measure that is not known.");
                        status = false;
                        break;
                    }
                }
            }

            // Extra checks for Yukon providers
            if (querynode.isYukonProvider())
            {
                if (querynode.getIncludeCalculatedMembers())
                {
                    msgStr.append(" Yukon query might contain database calculated members. ");
                    status = false;
                }

                // Extra checks run only when some collected members are not measures, because
                // those may be database calculated members.
                if (measures.size() != members.size())
                {
                    for (int i = 0; i < members.size(); i++)
                    {
                        AbstractMDXMember explicitMember = (AbstractMDXMember)members.get(i);
                        // we fail if we find a member that is not either a measure or a root member.
                        if (explicitMember.isOfCategory(OLAPNodeTypeEnum.MDX_BASE_MEMBER)
                            && !((BaseMember)explicitMember).isMeasure()
                            && !((BaseMember)explicitMember).isRootMember())
                        {
                            // Yukon might contain calculated members here, so we fail.
                            msgStr.append(" Yukon query might contain database calculated members.");
                            status = false;
                        }
                    }
                }
            }


            // Only SUM, MINIMUM, MAXIMUM and AGGREGATE summaries can be replaced
            if (!(summaryFn.getSummaryType() == MDXSummaryFunctionTypeEnum.SUM
                || summaryFn.getSummaryType() == MDXSummaryFunctionTypeEnum.MINIMUM
                || summaryFn.getSummaryType() == MDXSummaryFunctionTypeEnum.MAXIMUM || summaryFn.getSummaryType() == MDXSummaryFunctionTypeEnum.AGGREGATE))
            {
                // Summary types other than SUM, MINIMUM, MAXIMUM and AGGREGATE return straight
                // away with the trace message built so far.
                status = false;
                traceQueryCondition(status, msgStr.toString(), trace);
                return status;
            }

            // check if the query is relational.
            boolean relational = querynode.getMDXFrom().getCube().getModelDataSource().isRelational();
            boolean rolap = querynode.getDataSourceType().equals("RO");

            // If summary is AGGREGATE
            if (summaryFn.getSummaryType() == MDXSummaryFunctionTypeEnum.AGGREGATE)
            {
                // AGGREGATE is only replaced for BW, ROLAP, XO and relational sources
                if (!(querynode.getDataSourceType().equals("BW")
                    || querynode.getDataSourceType().equals("RO")
                    || querynode.getDataSourceType().equals("XO") || relational))
                {
                    status = false;
                }
                else
                {
                    // Periods to date on ROLAP demands SUM, MIN or MAX as each measure's regular
                    // aggregate, with no aggregate rules.
                    if (rolap && rolapPeriodsToDate)
                    {
                        // For Periods to date and aggregate the regular aggreate type of the external measure must be
                        // SUM MAX or MIN
                        for (int i = 0; i < measures.size(); i++)
                        {
                            IMember bm = measures.get(i);
                            AggregateTypeEnum aggrType = bm.getRegularAggregate();

                            if (aggrType != AggregateTypeEnum.SUM && aggrType != AggregateTypeEnum.MIN
                                && aggrType != AggregateTypeEnum.MAX)
                            {
                                status = false;
                                msgStr.append(" External aggregate of measure: '");
                                msgStr.append(bm.getUniqueName());
                                msgStr.append("' is of unsupported type");
                                break;
                            }

                            IAggregateRule[] aggrRules = bm.getAggregateRules();
                            // Aggregate rules of external measures are not supported
                            if (aggrRules.length > 0)
                            {
                                String cubeUName =
                                    bm.getHierarchy().getDimension().getCube().getUniqueName();
                                ROLAPCube rolapCube = ROLAPCubeManager.getInstance().getCube(cubeUName);
                                // If the cube is not registered, rolap is set to false here, which
                                // also changes the later SUM, MINIMUM and MAXIMUM checks, which
                                // read the same flag.
                                if (rolapCube == null)
                                    rolap = false;

                                // The aggregate rule of a measure of a virtual ROLAP cube is always empty,
                                // so it can never match the summary function.
                                if (rolap && rolapCube.isVirtual())
                                {
                                    status = false;
                                    msgStr.append(" The aggregate rule of external virtual measure: '");
                                    msgStr.append(bm.getUniqueName());
                                    msgStr.append("' is always empty.");
                                    msgStr.append(" Treat it as different from the summary function");
                                    break;
                                }
                            }

                            if (aggrRules.length > 0)
                            {
                                status = false;
                                msgStr.append(" External measure: '");
                                msgStr.append(bm.getUniqueName());
                                msgStr.append("' contains semi-aggregate rule");
                                break;
                            }
                        }
                    }
                }
            }// aggregate

            if (summaryFn.getSummaryType() == MDXSummaryFunctionTypeEnum.SUM
                || summaryFn.getSummaryType() == MDXSummaryFunctionTypeEnum.MINIMUM
                || summaryFn.getSummaryType() == MDXSummaryFunctionTypeEnum.MAXIMUM)
            {
                // verify that the aggregates of all involved measures match the summary type
                for (int i = 0; i < measures.size(); i++)
                {
                    IMember bm = measures.get(i);
                    // Is the regular aggregate the same as summary type?
                    String aggregate = bm.getRegularAggregate().getModelName();
                    // The measure's aggregate model name is compared case insensitively with the
                    // summary string, so each measure must match the summary kind exactly.
                    if (!aggregate.equalsIgnoreCase(summaryFn.getMDXSummaryString()))
                    {
                        status = false;
                        msgStr.append(" The regular aggregate of measure: '");
                        msgStr.append(bm.getUniqueName());
                        msgStr.append("' is :'");
                        msgStr.append(aggregate);
                        msgStr.append("'. Which different from the summary function.");
                        break;
                    }

                    // Aggregate rules are only checked for relational and ROLAP sources
                    if (relational || rolap)
                    {
                        IAggregateRule[] aggrRules = bm.getAggregateRules();
                        // In ROLAP, an empty rule list on a virtual cube is always rejected, since
                        // those measures always report no rules.
                        if (aggrRules.length == 0)
                        {
                            // Check if it's a virtual cube here
                            if (rolap)
                            {
                                String cubeUName = bm.getHierarchy().getDimension().getCube().getUniqueName();
                                ROLAPCube rolapCube = ROLAPCubeManager.getInstance().getCube(cubeUName);
                                // see description in the aggregate case above.
                                if (rolapCube != null && rolapCube.isVirtual())
                                {
                                    status = false;
                                    msgStr.append(" The aggregate rule of virtual measure: '");
                                    msgStr.append(bm.getUniqueName());
                                    msgStr.append("' is always empty");
                                    msgStr.append(". Treat it as different from the summary function");
                                    break;
                                }
                            }
                        }

                        // Every rule must use the same aggregate as the summary; one differing
                        // rule is enough to reject.
                        for (IAggregateRule aggrRuleElement : aggrRules)
                        {
                            AggregateTypeEnum aggrType = aggrRuleElement.getAggregate();
                            if ((summaryFn.getSummaryType() == MDXSummaryFunctionTypeEnum.SUM && aggrType != AggregateTypeEnum.SUM)
                                || (summaryFn.getSummaryType() == MDXSummaryFunctionTypeEnum.MINIMUM && aggrType != AggregateTypeEnum.MIN)
                                || (summaryFn.getSummaryType() == MDXSummaryFunctionTypeEnum.MAXIMUM && aggrType != AggregateTypeEnum.MAX))
                            {
                                status = false;
                                msgStr.append(" The aggregate rule of measure: '");
                                msgStr.append(bm.getUniqueName());
                                msgStr.append("' is ");
                                msgStr.append("'different from the summary function.");
                                break;
                            }
                        }
                    }
                }
            }

            // The regular and semi-aggregate should not conflict to each other (over existing dimensions)
            if (status)
                if (!relational && !rolap)
                {
                    for (int i = 0; i < measures.size(); i++)
                    {
                        IMember bm = measures.get(i);

                        String semiAggr = bm.getSemiAggregate().getModelName();
                        String regularAggr = bm.getRegularAggregate().getModelName();
                        // An UNSUPPORTED semi aggregate is accepted; any other value must equal
                        // the regular aggregate.
                        if (!semiAggr.equalsIgnoreCase(regularAggr)
                            && !semiAggr.equalsIgnoreCase("UNSUPPORTED"))
                        {
                            status = false;
                            msgStr.append(" The regular aggregate and the semi aggregate of measure: '");
                            msgStr.append(bm.getUniqueName());
                            msgStr.append("' do not match (");
                            msgStr.append(regularAggr);
                            msgStr.append(", ");
                            msgStr.append(semiAggr);
                            msgStr.append(").");
                            break;
                        }
                    }
                }
        }

        // The outcome and the collected reasons are always traced, except on the early exits
        // above.
        traceQueryCondition(status, msgStr.toString(), trace);
        return status;
    }

    /**
     * Is the subtree a valid set of a CubeValue? Crossjoins of valid sets, tuples with a single member or valid set,
     * sets over a cube, single level descendants and children are allowed.
     * 
     * @param set
     *            MDXSet
     * @return int, the valid NODE type, zero, if it isn't valid
     */
    protected int isValidSetForNumericValueOfCubeTuple(AbstractMDXSet set)
    {
        // Throws when the child categories are invalid, so a malformed set never yields 0 quietly.
        set.throwOnInvalidChildCategories();
        switch (set.getType())
        {
            case OLAPNodeTypeEnum.MDX_CROSSJOIN:
            {
                // A crossjoin is valid only when both sides are valid; otherwise it falls to the
                // single child check below, which a two child crossjoin fails.
                if (isValidSetForNumericValueOfCubeTuple((AbstractMDXSet)set.getChild(0)) != 0
                    && isValidSetForNumericValueOfCubeTuple((AbstractMDXSet)set.getChild(1)) != 0)
                    return 1030;
                break;
            }
            case OLAPNodeTypeEnum.MDX_SET:
                // Type 1039 falls out of the switch to the single child check below.
                break;
            case OLAPNodeTypeEnum.MDX_MEMBERS:
            {
                // Only CubeType is allowed
                if (set.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL))
                    return set.getType();
                return 0;
            }
            case OLAPNodeTypeEnum.MDX_DESCENDANTS:
            {
                // only a single level is allowed
                MDXDescendants desc = (MDXDescendants)set;
                // Children are expressed as descendants; a single projected level means
                // the set is equivalent to the children of the member, e.g.
                //
                // Children(Year.member)
                // Descendants(Year.member, 1)
                // Descendants(Year.member, Year.member.Level.nextLevel, SELF)
                AbstractMDXMember member = (AbstractMDXMember)set.getChild(0);
                // More than one projected level means the descendants span several levels, and the
                // set is rejected.
                if (desc.getLevelInfo().getNumProjectedLevels(member.getHierarchy()) != 1)
                    return 0;
            }
            // A single level 1052 descendants falls through to this case and returns its own type.
            case OLAPNodeTypeEnum.MDX_CHILDREN:
                // return the type of valid sets
                return set.getType();
            default :
                return 0;
        }

        // Otherwise the set is valid if its only child is a member or a valid set
        int result = 0;
        // Only a set with exactly one child can pass; a member child yields the set's type and a
        // set child is checked recursively.
        if (set.getNumberChildren() == 1)
        {
            IXQEQueryNode aChild = set.getChild(0);
            if (aChild.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
                result = set.getType();
            else if (aChild.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
                result = isValidSetForNumericValueOfCubeTuple((AbstractMDXSet)aChild);
        }
        return result;
    }

    /**
     * This subroutine of nodeCondition checks if we can intersect with a lower solve order. Calc members with summary
     * functions employing different sets to the given summary is one such instance. The given calc member also contains
     * summary functions which have overlapping set to the given set which also needs to apply were applicable.
     * 
     * @param mdxQuery
     *            is the query containing all calculated members under consideration.
     * @param givenDef
     *            is the calc member which the given summary is a part of.
     * @param summaryFn
     *            is the given summary function.
     * @return true if we are in a state of which optimizing would change query results, false otherwise.
     */
    protected boolean canIntersectWithLowerSOComplexCalc(MDXQuery mdxQuery, MDXCalculatedMemberDefinition givenDef,
        MDXSummaryFunction summaryFn)
    {
        int solveOrder = givenDef.getSolveOrder();
        IXQEQueryNode[] cmRefs;
        boolean isListReportSummary = false;

        // determine if the summary as a part of the given def is being used in a list report summary.
        if (mdxQuery.isListReport())
            for (Iterator iter = givenDef.getCalcMemberRefs().iterator(); iter.hasNext();)
            {
                MDXCalculatedMemberReference cmRef = (MDXCalculatedMemberReference)iter.next();
                // all references have to be list report summaries.
                isListReportSummary = cmRef.isReportSummary();
                if (!isListReportSummary)
                    break;
            }

        // find all calc member refs in the query.
        int type = OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE;
        cmRefs = mdxQuery.getDescendantsOfType(type, false);
        // for each reference found, find if any of them intersect with givenDef's crossjoins.
        for (int i = 0; i < cmRefs.length; i++)
        {
            MDXCalculatedMemberReference cmRef = (MDXCalculatedMemberReference)cmRefs[i];
            MDXCalculatedMemberDefinition cmDef = cmRef.getDefinition();
            // if they solve after, it does not concern us.
            boolean isCurrentListReportSummary =
                (!mdxQuery.isListReport() || !isListReportSummary || !cmRef.isReportSummary()) ? false : true;
            // Only definitions that solve at or before the given one, on another hierarchy, and
            // that the summary depends on can change the result.
            if (!isCurrentListReportSummary && cmDef != givenDef && cmDef.getSolveOrder() <= solveOrder
                // if they use the same context, then they know how to intersect correctly.
                && cmDef.getHierarchy() != givenDef.getHierarchy()
                // the summary has to depend on the hierarchy of the calc member.
                && summaryFn.isContextDependent(cmDef.getHierarchy()))
            {
                // could have a case where the hierarchy is a measure hierarchy, but we aren't measure
                // dependent; e.g. summary([Measure1]) and calc[Time.CM] as ([Measure1]/[Measure2])
                // if none of the intersecting measures is this reference, it does not concern us.
                if (cmDef.getHierarchy().getDimension().isMeasuresDimension()
                    && !summaryFn.getIntersectingMeasures().isEmpty())
                {
                    boolean foundIt = false;
                    for (Iterator<AbstractMDXMember> it = summaryFn.getIntersectingMeasures().iterator(); it.hasNext();)
                        if ((it.next()).isSameExpression(cmRef, false))
                        {
                            foundIt = true;
                            break;
                        }
                    // A measures hierarchy definition that is not among the summary's intersecting
                    // measures is left aside.
                    if (!foundIt)
                        continue;
                }

                // check case where calc member has constants that are not nested within any of the
                // accepted ancestor categories.
                IXQEQueryNode[] constants = cmDef.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT, false);
                for (int k = 0; k < constants.length; k++)
                {
                    AbstractMDXNode constant = (AbstractMDXNode)constants[k];
                    int[] validAncestorsForConstant =
                    { OLAPNodeTypeEnum.ABSTRACT_MDX_SET, OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION, OLAPNodeTypeEnum.MDX_TUPLEITEM };
                    // A constant outside categories 1021, 1071 and 1055 is taken as a conflict.
                    if (null == constant.getAncestorOfCategories(validAncestorsForConstant))
                        return true;
                }

                // we also run in trouble for summaries whose sets intersect with the context of the given
                // definition.
                IXQEQueryNode[] sumFns = cmDef.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, false);
                AbstractMDXNode givenDefExpr = (AbstractMDXNode)givenDef.getChild(0);
                Set<IHierarchy> refHierarchies = givenDefExpr.getReferencedHierarchies();
                for (int j = 0; j < sumFns.length; j++)
                {
                    IXQEQueryNode sumFn = sumFns[j];
                    sumFn.throwOnInvalidChildCategories();
                    AbstractMDXSet sumSet = (AbstractMDXSet)sumFn.getChild(0);
                    MDXHierInfo hierInfo = sumSet.getHierarchyInfo();
                    for (Iterator<IHierarchy> it = refHierarchies.iterator(); it.hasNext();)
                    {
                        IHierarchy hierarchy = it.next();
                        // A summary inside the other definition whose set depends on, or projects,
                        // any hierarchy referenced by the given definition is taken as a conflict.
                        if (sumSet.isContextDependent(hierarchy) || hierInfo.projectsHierarchy(hierarchy))
                            return true;
                    }
                }

                // certain numeric operators can also be problematic.
                IXQEQueryNode[] numericOps =
                    cmDef.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR, false);
                for (int j = 0; j < numericOps.length; j++)
                {
                    MDXNumericOperator sumFn = (MDXNumericOperator)numericOps[j];
                    // Numeric operators with property 2 or 3 count as conflicts.
                    if (sumFn.getOperatorProperty() == MDXNumericOperator.NUM_OP_DIVIDE
                        || sumFn.getOperatorProperty() == MDXNumericOperator.NUM_OP_MULTIPLY)
                        return true;
                }

                // summaries of a different kind than the given summary are problematic.
                List<IXQEQueryNode> summaryFns = cmDef.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION, false);
                for (int j = 0; j < summaryFns.size(); j++)
                {
                    AbstractMDXNumericValueFunction cmDefFn = (AbstractMDXNumericValueFunction)summaryFns.get(j);
                    // A summary function of another node type, or of another summary type, counts
                    // as a conflict.
                    if (cmDefFn.getType() != summaryFn.getType())
                        return true;
                    if (cmDefFn.getType() == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION
                        && ((MDXSummaryFunction)cmDefFn).getSummaryType() != summaryFn.getSummaryType())
                        return true;
                }

                // as well, if we run across scalar functions on the summary, it may lead to difficulties.
                IXQEQueryNode[] scalarFns = cmDef.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_SCALAR_FUNCTION, false);
                // Any 1144 node inside the definition counts as a conflict.
                if (scalarFns.length > 0)
                    return true;
            }
        }

        return false;
    }

    /**
     * The subroutine of nodeCondition that identifies whether or not the summary function is being evaluated over
     * <b>MDXValue(MDXTuple(MDXAbstractMember1[,...,MDXAbstractMembern]))</b>.<br>
     * 
     * @param summaryFn
     *            node to check
     * @return true if optimization can be performed
     */
    protected boolean isNumericValueOfCubeTuple(MDXSummaryFunction summaryFn, StringBuilder msgStr, boolean rolapPeriodsToDate)
    {
        // Default condition is false
        boolean isCubeValue = false;
        summaryFn.throwOnInvalidChildCategories();
        // Check if 1 or 2 children [MDXValue]
        if (summaryFn.getNumberChildren() == 1
            || (summaryFn.getNumberChildren() == 2 && ((AbstractMDXValueExpression)summaryFn.getChild(1)).isNumericValueOfCubeTuple()))
        {
            // only inspect VE context if 2
            MDXHierInfo veHierInfo = null;
            if (summaryFn.getNumberChildren() == 2)
            {
                veHierInfo =
                    ((AbstractMDXNode)summaryFn.getChild(1).getChild(0)).getHierarchyInfo();
                msgStr.append(" The summary second child node is");
                msgStr.append(" a MDXValue(MDXTuple(MDXAbstractMember1[,...,MDXAbstractMembern]).");
            }

            // Check if the calculated member definition is the lowest one in the query

            MDXCalculatedMemberDefinition ancestorCalcMemberDef =
                (MDXCalculatedMemberDefinition)summaryFn.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
            MDXQuery mdxQuery = (MDXQuery)summaryFn.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

            // The summary is treated as a plain cube value only when no lower solve order
            // calculation could interact with it; any such interaction makes replacement unsafe.
            isCubeValue = !canIntersectWithLowerSOComplexCalc(mdxQuery, ancestorCalcMemberDef, summaryFn);
            // if false report the condition failed.
            if (!isCubeValue)
                msgStr.append("Found a complex calculation of a lowest solver than that of the given summary.");

            if (isCubeValue)
            {
                // Setting this field is a side effect that outlives the call and is later read by
                // replaceSummary to flag list reports, so nodeCondition must run before
                // replaceSummary on the same instance.
                simpleNode = true;
                // Yes, the Calculated member definition node is lowest one in the query
                msgStr.append(" The solve order of the associated MDXCalculatedMemberDefinition node is");
                msgStr.append(" the lowest one in the given MDXQuery.");
                // Get the set and check is it is with rolup
                AbstractMDXSet summarySet = (AbstractMDXSet)summaryFn.getChild(0);

                // Get hierarchy information of summary set
                MDXHierInfo sumSetHierInfo = summarySet.getHierarchyInfo();
                // Iterate over all projected hiearchies of summury set
                for (int i = 0; i < sumSetHierInfo.getNumProjectedHierarchies(); i++)
                {
                    // Get the dimensions and see if it has RollUp.
                    IHierarchy hierarchy = sumSetHierInfo.getProjectedHierarchy(i);
                    IDimension dimension = hierarchy.getDimension();
                    // Is the MembersRollUp true?
                    isCubeValue = dimension.getMembersRollup();
                    // Proceed if MembersRollUp is true
                    if (!isCubeValue)
                        break;
                    // A set hierarchy that the value expression also projects would fix the
                    // value's context, so the rewrite is rejected.
                    if (veHierInfo != null)
                        if (veHierInfo.projectsHierarchy(hierarchy))
                        {
                            msgStr.append("The summary set projects same hierarchy as one in the value expression.");
                            return false;
                        }
                }

                // The ValueExpression is only valid if all the rolup is true.
                if (isCubeValue)
                {
                    msgStr.append(" All dimensions roolUp to hier levels.");
                    int isValidChild = isValidSetForNumericValueOfCubeTuple(summarySet);
                    // Periods to date bypasses the set shape test.
                    if (rolapPeriodsToDate || isValidChild != 0)
                    {
                        msgStr.append(" The summary first child node is");
                        msgStr.append(" any of these: MDXDescendants(BaseMember), MDXChildren(BaseMember), MDXMembers(),");
                        msgStr.append(" MDXGenerate(MDXMembers, MDXDescendants(MDXCurrentMember)), MDXGenerate(MDXMembers,");
                        msgStr.append(" MDXDescendants(MDXCurrentMember)), MDXCrossjoin(validSet1, validSet2)");
                        isCubeValue = true;
                    }
                    else
                    {
                        msgStr.append(" The summary first child node is");
                        msgStr.append(" ");
                        msgStr.append("not");
                        msgStr.append(" any of these: MDXDescendants(BaseMember), MDXChildren(BaseMember), MDXMembers(),");
                        msgStr.append(" MDXGenerate(MDXMembers, MDXDescendants(MDXCurrentMember)), MDXGenerate(MDXMembers,");
                        msgStr.append(" MDXDescendants(MDXCurrentMember)), MDXCrossjoin(validSet1, validSet2)");
                        isCubeValue = false;
                    }
                }
                else
                {
                    msgStr.append(" At least dimension '");
                    msgStr.append("' does not roolUp to hier levels.");
                }
            }
            else
            {
                msgStr.append(" The solve order of the associated MDXCalculatedMemberDefinition node is");
                msgStr.append(" ");
                msgStr.append("not");
                msgStr.append(" the lowest one in the given MDXQuery.");
            }
        }
        else if (summaryFn.getNumberChildren() == 2)
        {
            msgStr.append(" The summary second child node is");
            msgStr.append(" ");
            msgStr.append("not");
            msgStr.append(" a MDXValue(MDXTuple(MDXAbstractMember1[,...,MDXAbstractMembern]).");
        }
        else
        {
            // The child category check above limits the count to one or two, so reaching here is
            // an internal error.
            summaryFn.throwInternalError("");
        }
        return isCubeValue;
    }

    /**
     * Checks if query atoms satisfy to replace summary description
     * 
     * @param summaryFn
     *            MDXSummaryFunction being optimized
     * @return true if optimization can be performed
     */
    public boolean nodeCondition(MDXSummaryFunction summaryFn, StringBuilder msgStr, boolean rolapPeriodsToDate)
    {
        boolean status = true;
        // a set projecting only a multi root hierarchy must project a single level that is not the root level.
        AbstractMDXSet abstractMDXSet = (AbstractMDXSet)summaryFn.getChild(0);
        MDXHierInfo hierInfo = abstractMDXSet.getHierarchyInfo();
        IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);
        // A multi root set that projects one hierarchy must project exactly one level, and not the
        // root level; otherwise the root level summary has no single member to use.
        if (hierInfo.getNumProjectedHierarchies() == 1 && hierarchy.isMultiRoot())
        {
            MDXLevelInfo levelInfo = abstractMDXSet.getLevelInfo();
            ILevel level = levelInfo.getHighestProjectedLevel(hierarchy);
            status = (levelInfo.getNumProjectedLevels(hierarchy) == 1 && !level.isRootLevel()) ? true : false;
        }

        // need to verify if a hierarchy is ragged or unbalanced do not allow to optimize
        for (IHierarchy hier : hierInfo.getProjectedHierarchies())
            if (hier.isRagged() || hier.isUnbalanced())
            {
                msgStr.append("The summary set projects a ragged or unbalanced hierarchy.");
                return false;
            }

        if (status)
            status = isNumericValueOfCubeTuple(summaryFn, msgStr, rolapPeriodsToDate);
        else
            msgStr.append(" The summary set is only projecting the root level of a multi root hierarchy.");

        return status;
    }
}
