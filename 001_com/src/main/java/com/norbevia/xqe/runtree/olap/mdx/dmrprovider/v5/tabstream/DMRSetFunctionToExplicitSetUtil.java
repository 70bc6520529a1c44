/*
 * Rewrites MDX relative-member and period functions (lag, cousin, parallel period, last periods,
 * periods to date and the like) into explicit members by running each one as its own V5 subquery
 * and putting the returned members back into the tree. canApply and
 * replaceSetFunctionWithMemberSet use the same per-type checks. The canApply* helpers accept a
 * function only when its arguments are plain base members, levels or numeric literals on a
 * qualifying dimension, and they report that dimension through a one-element array.
 * replaceSetFunctionWithMemberSet groups the accepted functions by dimension, orders each group by
 * level and passes each function to expandAFunction. That method builds an expression text with
 * the get*ExpString helpers, plans and executes it, and exchanges the original node for an
 * explicit set, a single member, an empty set or a placeholder member.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXFirstLastChild;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXOpeningClosingPeriod;
import com.norbevia.xqe.ast.olap.MDXParameterMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXRelativeMember;
import com.norbevia.xqe.ast.olap.MDXTimeToDate;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp_new2.binding.V5NameBinding;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Measure;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContextManager;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.DimensionCacheManager;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DMRSetFunctionToExplicitSetUtil
{
    /**
     * Query name given to the single-set subquery that is built for each expanded function.
     */
    public static final String QRD_NAME = "ExtractMembersFromV5SetFunction";  //$NON-NLS-1$

    // Prefix of the name of the placeholder member used when a member function yields no member.
    // The full name is this prefix directly followed by the hierarchy unique name.
    public static final String DMR_NULL_MEMBER_NAME = "DMRNullMemberName";  //$NON-NLS-1$

    /**
     * Reverses the placeholder naming used for an empty member result: for
     * "DMRNullMemberName[Time]" it returns "[Time]". It returns null for null input and for any
     * name without the prefix.
     */
    public static String getDMRNullMemberHierarchyName(String memberName)
    {
    	if (memberName == null) return null;
    	if (!memberName.startsWith(DMR_NULL_MEMBER_NAME)) return null;
    	return memberName.substring(DMR_NULL_MEMBER_NAME.length());
    }

    /**
     * Returns true as soon as one function in the query passes its type-specific check; the
     * dimension written into the shared array is not read here. Function types without a case keep
     * bApply false and are skipped.
     */
    public static boolean canApply(MDXQuery mdxQuery)
    {
        IXQEQueryNode[] funcs = mdxQuery.getDescendantsOfTypes(PreLoadDMRCubeUtil.RELATIVE_FUNCS, false);
        // One-element array used as an out-parameter, so each check can report the dimension of
        // the function it accepted.
        IDimension[] dim = new IDimension[] { null };
        for (IXQEQueryNode aFunc : funcs)
        {
            boolean bApply = false;

            int type = aFunc.getType();
            switch (type)
            {
            case OLAPNodeTypeEnum.MDX_RELATIVEMEMBER:
            case OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD:
            case OLAPNodeTypeEnum.MDX_SIBLINGS:
            case OLAPNodeTypeEnum.MDX_TIMETODATE:
                bApply = canApplyRelativeMember(mdxQuery, (AbstractMDXNode) aFunc, dim);
                break;
            case OLAPNodeTypeEnum.MDX_COUSIN:
                bApply = canApplyCousin(mdxQuery, (AbstractMDXNode) aFunc, dim);
                break;
            case OLAPNodeTypeEnum.MDX_PARALLELPERIOD:
                bApply = canApplyParallelPeriod(mdxQuery, (AbstractMDXNode) aFunc, dim);
                break;
            case OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD:
            case OLAPNodeTypeEnum.MDX_PERIODSTODATE:
                bApply = canApplyPeriodsToDate(mdxQuery, (AbstractMDXNode) aFunc, dim);
                break;
            case OLAPNodeTypeEnum.MDX_LASTPERIODS:
                bApply = canApplyLastPeriods(mdxQuery, (AbstractMDXNode) aFunc, dim);
                break;
            }

            if (bApply) return true;
        }

        return false;
    }

    /**
     * Accepts a function whose first argument is a base member and which has one or two arguments,
     * then checks the member's dimension. For the general relative-member node the subtype also
     * sets the argument count: PREVMEMBER, NEXTMEMBER, FIRSTSIBLING and LASTSIBLING need exactly
     * one, LEAD and LAG need exactly two with a numeric literal second, and every other subtype is
     * rejected. First/last child, siblings and time-to-date nodes only face the shared checks.
     */
    private static boolean canApplyRelativeMember(MDXQuery mdxQuery, AbstractMDXNode aFunc, IDimension[] dim)
    {

        int nChildren = aFunc.getNumberChildren();
        if (nChildren != 1 && nChildren != 2) return false;

        IXQEQueryNode first = aFunc.getChild(0);
        int type = first.getType();
        if (type != OLAPNodeTypeEnum.MDX_BASE_MEMBER) return false;

        BaseMember baseMember = (BaseMember) first;
        if (aFunc.getType() == OLAPNodeTypeEnum.MDX_RELATIVEMEMBER)
        {
            boolean moreCheck = false;

            MDXRelativeMember relativeFunc = (MDXRelativeMember) aFunc;
            int subtype = relativeFunc.getRelativeMemberFunctionProperty();
            switch (subtype)
            {
            case MDXRelativeMember.PREVMEMBER_FUNCTION:
            case MDXRelativeMember.NEXTMEMBER_FUNCTION:
            case MDXRelativeMember.FIRSTSIBLING_FUNCTION:
            case MDXRelativeMember.LASTSIBLING_FUNCTION:
                moreCheck = (nChildren == 1);
                break;
            case MDXRelativeMember.LEAD_FUNCTION:
            case MDXRelativeMember.LAG_FUNCTION:
                moreCheck = (nChildren == 2);
                if (moreCheck)
                {
                    IXQEQueryNode second = aFunc.getChild(1);
                    moreCheck = isLiteral(second);
                }
                break;
            }

            if (!moreCheck) return false;
        }

        // dim[0] is written before the dimension check, so it is set even when the function is
        // then rejected.
        dim[0] = baseMember.getLevel().getDimension();
        return canApplyDimension(mdxQuery, dim[0]);
    }

	/**
	 * True when the node is a numeric constant, or a unary plus or minus applied directly to one.
	 * For example -3 is accepted, while a binary expression like 1+2 stays a numeric operator and
	 * is rejected. Nested unary signs are not unwrapped.
	 */
	private static boolean isLiteral(IXQEQueryNode second) {
		int type = second.getType();
		if (type == OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR)
		{
		    int subType = ((MDXNumericOperator)second).getOperatorProperty();
		    if (subType == MDXNumericOperator.NUM_OP_UNARY_MINUS|| subType == MDXNumericOperator.NUM_OP_UNARY_PLUS)
		    {
		        type = second.getChild(0).getType();
		    }
		}
		return type == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT;
	}

    /**
     * Both arguments must be base members; the dimension is taken from the first one only.
     */
    private static boolean canApplyCousin(MDXQuery mdxQuery, AbstractMDXNode aFunc, IDimension[] dim)
    {
        if (aFunc.getNumberChildren() != 2) return false;

        IXQEQueryNode first = aFunc.getChild(0);
        int type = first.getType();
        if (type != OLAPNodeTypeEnum.MDX_BASE_MEMBER) return false;

        IXQEQueryNode second = aFunc.getChild(1);
        type = second.getType();
        if (type != OLAPNodeTypeEnum.MDX_BASE_MEMBER) return false;

        dim[0] =  ((BaseMember)first).getLevel().getDimension();
        return canApplyDimension(mdxQuery, dim[0]);
    }

    /**
     * Arguments come as count then member: the first child must be a numeric literal and the
     * second a base member, whose dimension is checked.
     */
    private static boolean canApplyLastPeriods(MDXQuery mdxQuery, AbstractMDXNode aFunc, IDimension[] dim)
    {
        if (aFunc.getNumberChildren() != 2) return false;

        IXQEQueryNode first = aFunc.getChild(0);

        if (!isLiteral(first)) return false;

        IXQEQueryNode second = aFunc.getChild(1);
        int type = second.getType();
        if (type != OLAPNodeTypeEnum.MDX_BASE_MEMBER) return false;

        dim[0] =  ((BaseMember)second).getLevel().getDimension();
        return canApplyDimension(mdxQuery, dim[0]);
    }

    /**
     * Expects exactly three arguments in the order level, numeric literal, member; the dimension
     * comes from the member, not from the level.
     */
    private static boolean canApplyParallelPeriod(MDXQuery mdxQuery, AbstractMDXNode aFunc, IDimension[] dim)
    {
        if (aFunc.getNumberChildren() != 3) return false;

        IXQEQueryNode first = aFunc.getChild(0);
        int type = first.getType();
        if (type != OLAPNodeTypeEnum.MDX_BASE_LEVEL) return false;

        IXQEQueryNode second = aFunc.getChild(1);

        if (!isLiteral(second)) return false;

        IXQEQueryNode third = aFunc.getChild(2);
        type = third.getType();
        if (type != OLAPNodeTypeEnum.MDX_BASE_MEMBER) return false;

        dim[0] =  ((BaseMember)third).getLevel().getDimension();
        return canApplyDimension(mdxQuery, dim[0]);
    }

    /**
     * Shared by opening/closing period and periods-to-date: a base level followed by a base
     * member, with the dimension taken from the level.
     */
    private static boolean canApplyPeriodsToDate(MDXQuery mdxQuery, AbstractMDXNode aFunc, IDimension[] dim)
    {
        if (aFunc.getNumberChildren() != 2) return false;

        IXQEQueryNode first = aFunc.getChild(0);
        int type = first.getType();
        if (type != OLAPNodeTypeEnum.MDX_BASE_LEVEL) return false;

        IXQEQueryNode second = aFunc.getChild(1);
        type = second.getType();
        if (type != OLAPNodeTypeEnum.MDX_BASE_MEMBER) return false;

        dim[0] = ((BaseLevel)first).getLevel().getDimension();
        return canApplyDimension(mdxQuery, dim[0]);
    }

    /**
     * Rejects the measures dimension, dimensions named "dummy", "secondDummy" or "tagDimension",
     * default hierarchies with at most one level, and hierarchies whose level at index 1 is a
     * data-item wrapper.
     */
    public static boolean canApplyDimension(MDXQuery mdxQuery, IDimension dim)
    {
        if (dim.isMeasuresDimension()) return false;
        String dimName = dim.getName();
        if (dimName.equals("dummy") ||			//$NON-NLS-1$
        	dimName.equals("secondDummy") ||	//$NON-NLS-1$
        	dimName.equals("tagDimension") ) return false;	//$NON-NLS-1$

        // At least two levels are needed for index 1 to exist, so a one-level hierarchy returns
        // false instead of failing on get(1).
        List<ILevel> lvls = dim.getDefaultHierarchy().getLevels();
        if (lvls.size() <=1) return false;

        // Only the level at index 1 is inspected; deeper levels are not checked for the wrapper
        // type.
        ILevel firstLevel = lvls.get(1);
        if (firstLevel instanceof V5DataItemToLevelWrapper)
        {
        	return false;
        }

        return true;
    }

    /**
     * Picks the cube's detail filters that still apply when only this dimension's levels from
     * index 1 down are projected and no measures are; model filters are always dropped. The result
     * is a new list and the input list is left unchanged.
     */
    public static List<CogMDXDetailFilter> getRequiredDetailFilters(IDimension dim, List<CogMDXDetailFilter> detailFilters)
    {
    	ArrayList<CogMDXDetailFilter> rt = new ArrayList<CogMDXDetailFilter>();

    	List<ILevel> lvls = dim.getDefaultHierarchy().getLevels();
    	ArrayList<IMetadata> projectedColumns = new ArrayList<IMetadata>();
    	projectedColumns.addAll(lvls.subList(1, lvls.size()));	// we need lvl=0s children
        ArrayList<Measure> projectedMeasures = new ArrayList<Measure>();
        for (CogMDXDetailFilter filter : detailFilters)
        {
             if (filter.isModelFilter()) continue;
             IMetadata filterOwner = filter.getFilterOwner();
        	 // The decision is delegated to the tabular stream's shared filter test, with the
        	 // projection described by the level list and an empty measure list.
        	 if (V5QueryOverTabularStream.filterIsRequired(filter, filterOwner, false, projectedMeasures, projectedColumns, null, true))
        	 {
        		 rt.add(filter);
        	 }
        }

        return rt;
    }

    /**
     * Entry point: expects an MDXQuery over a CubeWrapper cube and rewrites its qualifying
     * functions in place. Functions are collected first and expanded afterwards, so nodes are
     * exchanged only after the scan over the descendant array has finished.
     */
    public static void replaceSetFunctionWithMemberSet(IXQEQueryNode node, PlanningEnvironment environment)
    {
        MDXQuery mdxQuery = (MDXQuery) node;
        MDXFromCube fromCube = mdxQuery.getMDXFrom();
        ICube cube = fromCube.getCube();
        CubeWrapper modelCube = (CubeWrapper) cube;
    	// The dimension cache manager is kept on the cube. It is created and initialized with the
    	// run locale only on first use, then stored, so later expansions and their subqueries
    	// reuse it.
    	DimensionCacheManager dimManager = modelCube.getDimensionContextManager();
    	if (dimManager == null)
    	{
    		dimManager = new DimensionCacheManager();
    		String localeStr = LocaleConverter.localeToStr(environment.getExecutionEnvironment().getRequestEnvironment().getRunLocale());
    		dimManager.initialize(modelCube.getDimensionCount(),true,localeStr,modelCube,environment);
            modelCube.setDimensionContextManager(dimManager);
    	}

    	IXQEQueryNode[] funcs = mdxQuery.getDescendantsOfTypes(PreLoadDMRCubeUtil.RELATIVE_FUNCS, false);
    	HashMap<IDimension, List<AbstractMDXNode>> nodesByDimension = new HashMap<IDimension, List<AbstractMDXNode>>();
        // Each canApply* call overwrites dim[0] with the dimension of the function it accepts,
        // which is the key used for grouping below.
        IDimension[] dim = new IDimension[] { null };

        for (IXQEQueryNode aFunc : funcs)
        {
            boolean bApply = false;

            int type = aFunc.getType();
            switch (type)
            {
            case OLAPNodeTypeEnum.MDX_RELATIVEMEMBER:
            case OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD:
            case OLAPNodeTypeEnum.MDX_SIBLINGS:
            case OLAPNodeTypeEnum.MDX_TIMETODATE:
                bApply = canApplyRelativeMember(mdxQuery, (AbstractMDXNode) aFunc, dim);
                break;
            case OLAPNodeTypeEnum.MDX_COUSIN:
                bApply = canApplyCousin(mdxQuery, (AbstractMDXNode) aFunc, dim);
                break;
            case OLAPNodeTypeEnum.MDX_PARALLELPERIOD:
                bApply = canApplyParallelPeriod(mdxQuery, (AbstractMDXNode) aFunc, dim);
                break;
            case OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD:
            case OLAPNodeTypeEnum.MDX_PERIODSTODATE:
                bApply = canApplyPeriodsToDate(mdxQuery, (AbstractMDXNode) aFunc, dim);
                break;
            case OLAPNodeTypeEnum.MDX_LASTPERIODS:
                bApply = canApplyLastPeriods(mdxQuery, (AbstractMDXNode) aFunc, dim);
                break;
            }

            // Only accepted functions are grouped; a function whose check fails keeps its original
            // MDX form.
            if (bApply)
            {
            	List<AbstractMDXNode> funcsToExpand = nodesByDimension.get(dim[0]);
            	if (funcsToExpand == null)
            	{
            		funcsToExpand = new ArrayList<AbstractMDXNode>();
            		nodesByDimension.put(dim[0], funcsToExpand);
            	}

            	funcsToExpand.add((AbstractMDXNode) aFunc);
            }
        }

        // Dimensions come from a HashMap, so their order across groups is unspecified; only the
        // order within one dimension is fixed, by sortNodesByLevelId.
        for (Map.Entry<IDimension, List<AbstractMDXNode>> e : nodesByDimension.entrySet())
        {
        	List<AbstractMDXNode> sortedNodes = sortNodesByLevelId(e.getValue());
        	for (AbstractMDXNode funcToExpand : sortedNodes)
        		expandAFunction(environment, fromCube, modelCube, dimManager, funcToExpand);
        }
    }

	// Orders the functions so that those on deeper levels are expanded first.
	private static List<AbstractMDXNode> sortNodesByLevelId(List<AbstractMDXNode> list)
	{
		// A list of zero or one function is returned as is, without copying.
		if (list.size() <= 1) return list;

		ArrayList<AbstractMDXNode> rt = new ArrayList<AbstractMDXNode>();
		TreeMap<Integer, List<AbstractMDXNode>> mpForSort = new TreeMap<Integer, List<AbstractMDXNode>>();
		for (AbstractMDXNode f: list)
		{
			// Functions whose level cannot be pinned to one hierarchy and one projected level keep
			// id 1, which sorts after any level with a non-negative index.
			int id = 1;
	    	MDXLevelInfo levelInfo = f.getLevelInfo();
	    	if (levelInfo.getHierarchyInfo().getNumProjectedHierarchies() == 1)
	    	{
	    		IHierarchy hierarchy = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);
	    		if (levelInfo.getNumProjectedLevels(hierarchy) == 1)
	    		{
	    			ILevel level = levelInfo.getProjectedLevels(hierarchy).get(0);
	    			// Negating the index makes the ascending TreeMap put deeper levels first.
	    			// Indexes 3, 1 and 2 become keys -3, -1 and -2 and are expanded in the order
	    			// 3, 2, 1. Functions on the same level keep their input order within that
	    			// key's list.
	    			id = -1 * level.getIndex();
	    		}
	    	}

			Integer levelId = XQEIntegerPool.getInteger(id);
			List<AbstractMDXNode> ls= mpForSort.get(levelId);
			if (ls == null)
			{
				ls = new ArrayList<AbstractMDXNode>();
				mpForSort.put(levelId, ls);
			}
			ls.add(f);
		}

		for (Map.Entry<Integer, List<AbstractMDXNode>> e : mpForSort.entrySet())
		{
			rt.addAll(e.getValue());
		}

		return rt;
	}

	/**
	 * Runs one function as a separate subquery and replaces it in the tree. It builds the
	 * expression text and learns the dimension and result shape, then registers the dimension with
	 * the cache manager. It builds and plans a single-set query with the cube's governors and
	 * relevant detail filters, executes it, reads the first member of each tuple on axis 0, and
	 * then exchanges the node.
	 */
	private static void expandAFunction(PlanningEnvironment environment, MDXFromCube fromCube, CubeWrapper modelCube,
			DimensionCacheManager dimManager, AbstractMDXNode funcToExpand)
	{
        // A separate planning environment keeps the subquery's planning state apart from the outer
        // query's.
        PlanningEnvironment subQueryEnvironment = V5SubQueryBuilder.createPlanningEnvironmentWithoutTracing(
        		environment.getExecutionEnvironment(), environment);
    	IDimension[] dim = new IDimension[] { null };
    	// Defaults to true; each expression builder overwrites it to say whether the original
    	// function yields a set or a single member.
    	boolean[] returnSet = new boolean[] { true };

    	String expression = getExpressionString(funcToExpand, dim, returnSet);
		// Registration happens before the subquery runs, because the subquery cube is given this
		// same manager below.
		dimManager.registerDimension(modelCube, dim[0],
				CubeContextManager.getResultSetCacheSize(fromCube.getCMDataSource()),
				environment.getExecutionEnvironment());

		V5QuerySet v5QuerySet = V5SubQueryBuilder.createSingleSetExpressionQuery(expression, subQueryEnvironment, QRD_NAME);
    	Governors gvs = modelCube.getGovernors();
    	V5Query query = (V5Query) v5QuerySet.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.QUERY, false);
    	// Applies the outer cube's governor limits to the subquery through a copy.
    	query.setGovernors(gvs.copy());

    	// Detail filters are chosen against the outer cube, then deep-copied onto the subquery's
    	// own cube after planning.
    	List<CogMDXDetailFilter> detailFilters = getRequiredDetailFilters(dim[0], modelCube.getDetailFilters());

        RequestEnvironment subRequestEnvironment = subQueryEnvironment.getRequestEnvironment();
        ExecutionEnvironment execEnv = null;
        ExecutionEnvironmentContext env = null;
        XDataContext dataContext = null;
    	IHybridResultSet hybridResultSet = null;
    	XIterator xIt = null;
    	List<IMember> theMembers = null;
    	try
    	{
	        PlannedV5QuerySet plannedQuery = QueryPlanner.getInstance().planQuery(v5QuerySet, subQueryEnvironment);

	        // The planned tree is expected to contain an XMdxLocal node; its MDX query carries the
	        // cube that receives the filters and the shared cache manager.
	        XMdxLocal xmdxLocal = (XMdxLocal) plannedQuery.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XMDXLOCAL, false);
	        MDXQuery subMdxQuery = xmdxLocal.getMDXQuery();
	        CubeWrapper subCube = (CubeWrapper) subMdxQuery.getReferencedCube();
	        final XQENodeFactory subFactory = subQueryEnvironment.getNodeFactory();
	        for (CogMDXDetailFilter f : detailFilters)
	        {
	        	// Deep copies are added, so the subquery cube does not hold the outer cube's
	        	// filter nodes.
	        	subCube.addDetailFilter((CogMDXDetailFilter) subFactory.deepCopyNode(f));
	        }

	        subCube.setDimensionContextManager(dimManager);
	        subQueryEnvironment.setPlanningActive(subRequestEnvironment);
	        execEnv = subQueryEnvironment.getExecutionEnvironment();
	        // Entering the execution context and pushing a data context come before
	        // executeSubQuery. Both are undone in the finally block, and the variables start as
	        // null so the cleanup skips anything that was never created.
	        env = ExecutionEnvironmentContext.enter(execEnv);
	        dataContext = execEnv.pushDataContext();
	        hybridResultSet = V5SubQueryBuilder.executeSubQuery(dataContext, plannedQuery);
	        theMembers = new ArrayList<IMember>();
	        xIt = hybridResultSet.getAxisIterator(0);
	        // Each tuple contributes only its first member. The loop ends when next() returns
	        // null, and an empty axis leaves theMembers empty.
	        for (ITuple tuple = (ITuple) xIt.next(); tuple != null; tuple = (ITuple) xIt.next())
	        {
	        	IMember theMember = tuple.getMembers()[0];
	            theMembers.add(theMember);
	        }
    	}
        finally
        {
        	// Release order is iterator, result set, data context, then execution context, which
        	// reverses the setup order.
        	if (xIt != null)
        	{
        		xIt.release();
        	}
        	if (hybridResultSet != null)
        	{
        		hybridResultSet.release();
        	}
    		if (execEnv != null && dataContext != null)
    		{
    			execEnv.popDataContext(dataContext);
    		}
        	if (env != null)
        	{
        		env.exit();
        	}
        }


        // Ends the planning state that was set active before execution.
        subQueryEnvironment.setPlanningInactive();

        // Name binding against the outer environment maps each returned member's level back onto
        // the outer cube's metadata.
        V5NameBinding nameBinding = new V5NameBinding(environment);
        final XQENodeFactory factory = environment.getNodeFactory();
        if (returnSet[0])
        {
        	// An empty result becomes an empty set built for the original node; this cast assumes
        	// set-returning functions are AbstractMDXSet nodes.
        	if (theMembers.isEmpty())
        	{
        		funcToExpand.exchange(MDXBuilder.buildEmptySet(factory, (AbstractMDXSet)funcToExpand));
        	}
        	else
        	{
        		// Members keep the order in which the subquery returned them, and duplicates are
        		// not removed.
        		ArrayList<BaseMember> baseMuns = new ArrayList<BaseMember>();
                for(IMember mb : theMembers)
                {
                	BaseMember baseMUN = createBaseMember(factory, mb, nameBinding, modelCube);
                    baseMuns.add(baseMUN);
                }

                funcToExpand.exchange(MDXBuilder.buildMDXSetExpr(factory, baseMuns.toArray(new AbstractMDXMember[0])));
        	}
        }
        else
        {
        	// A member function with no result is not dropped. It becomes a parameter member named
        	// DMR_NULL_MEMBER_NAME plus the hierarchy unique name and is flagged as possibly
        	// empty; getDMRNullMemberHierarchyName recovers the hierarchy from that name.
        	if (theMembers.isEmpty())
        	{
        		MDXParameterMember mdxParameterNodeDummy = (MDXParameterMember) factory.createNode(OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER);
        		String uHierName = dim[0].getDefaultHierarchy().getUniqueName();
        		String specialName = DMR_NULL_MEMBER_NAME + uHierName;
        		mdxParameterNodeDummy.setName(specialName);
        		mdxParameterNodeDummy.setIdentifier(specialName);
        		mdxParameterNodeDummy.setCouldBeEmpty(true);
        		MDXLevelInfo levelInfo = funcToExpand.getLevelInfo();
            	// Levels are bound only when the original function projects exactly one hierarchy;
            	// otherwise the placeholder carries no levels.
            	if (levelInfo.getHierarchyInfo().getNumProjectedHierarchies() == 1)
            	{
            		IHierarchy hierarchy = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);
        			mdxParameterNodeDummy.bindLevels(levelInfo.getProjectedLevels(hierarchy));
            	}
        		funcToExpand.exchange(mdxParameterNodeDummy);
        	}
        	else
        	{
                // When the SET-wrapped subquery returns more than one member, only the first
                // replaces the function.
                funcToExpand.exchange(createBaseMember(factory, theMembers.get(0), nameBinding, modelCube));
        	}
        }
	}

	/**
	 * Builds a member node whose level is resolved through the outer cube: the returned member's
	 * level V5 unique name is bound to model metadata and then wrapped by modelCube. The external
	 * name is the member's unique name, and the logical name is extracted from its V5 unique name.
	 */
	private static BaseMember createBaseMember(final XQENodeFactory factory, IMember mb, V5NameBinding nameBinding, CubeWrapper modelCube)
	{
        BaseMember baseMUN = (BaseMember) factory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);

        String extName = mb.getUniqueName();
        String levelV5UName = mb.getLevel().getV5UniqueName();
        IMetadata metadata = nameBinding.bindModelIdentifier(levelV5UName, true);

        baseMUN.bindLevel((ILevel) modelCube.getWrapper(metadata));
        baseMUN.bindExternalName(extName);

        String v5UName = mb.getV5UniqueName();
        String logical = UniqueNameGenerator.extractLogicalPartFromNorbeviaMUN(v5UName);
        baseMUN.bindLogicalName(logical);
        return baseMUN;
	}

	/**
	 * Dispatches on node type to the matching builder; each builder also writes dim[0] and
	 * returnSet[0]. Types without a builder give an empty string and leave both arrays untouched.
	 */
	private static String getExpressionString(IXQEQueryNode node, IDimension[] dim, boolean[] returnSet)
	{
		int type = node.getType();
        switch (type)
        {
        case OLAPNodeTypeEnum.MDX_RELATIVEMEMBER:
        	return getRelativeMemberExpString(node, dim, returnSet);
        case OLAPNodeTypeEnum.MDX_PARALLELPERIOD:
        	return getParallelPeriodExpString(node, dim, returnSet);
        case OLAPNodeTypeEnum.MDX_COUSIN:
        	return getCousinExpString(node, dim, returnSet);
        case OLAPNodeTypeEnum.MDX_LASTPERIODS:
        	return getLastPeriodsExpString(node, dim, returnSet);
        case OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD:
        	return getOpenClosePeriodExpString(node, dim, returnSet);
        case OLAPNodeTypeEnum.MDX_PERIODSTODATE:
        	return getPeriodsToDataExpString(node, dim, returnSet);
        case OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD:
        	return getFirstLastChildExpString(node, dim, returnSet);
        case OLAPNodeTypeEnum.MDX_SIBLINGS:
        	return getSiblingsExpString(node, dim, returnSet);
        case OLAPNodeTypeEnum.MDX_TIMETODATE:
        	return getTimeToDateExpString(node, dim, returnSet);
        }

        return "";	//$NON-NLS-1$
	}

	/**
	 * Builds SET(name(member)) for member-returning relative functions and appends ", n" for LEAD
	 * and LAG. For a LAG on member M with argument -2, the text is SET(<lag name>(<model part of
	 * M>-><logical of M>, -2)). Wrapping in SET lets the subquery return a set, while returnSet
	 * false tells the caller to take a single member.
	 */
	private static String getRelativeMemberExpString(IXQEQueryNode node, IDimension[] dim, boolean[] returnSet)
	{
        returnSet[0] = false;
		StringBuilder sb = new StringBuilder();
		sb.append("SET"); 			//$NON-NLS-1$
		sb.append("("); 			//$NON-NLS-1$
		MDXRelativeMember func = (MDXRelativeMember) node;
		int type = func.getRelativeMemberFunctionProperty();
		sb.append(func.getMDXTextName());
		sb.append("("); 			//$NON-NLS-1$
		BaseMember mun = (BaseMember) node.getChild(0);
        // The member reference is the model part of the member's level, followed by "->" and its
        // stored logical property; each builder below uses this same form.
        sb.append(UniqueNameGenerator.createMemberV5ModelPart(mun.getLevel()));
        sb.append("->"); //$NON-NLS-1$
        sb.append((String) mun.getPropertyValue("logical")); //$NON-NLS-1$
        if (type == MDXRelativeMember.LEAD_FUNCTION || type == MDXRelativeMember.LAG_FUNCTION)
		{
		    sb.append(", "); //$NON-NLS-1$
		    appendLiteral(sb, node.getChild(1));
		}
		sb.append(")");						//$NON-NLS-1$
		sb.append(")");						//$NON-NLS-1$

        dim[0] = mun.getLevel().getDimension();
		return sb.toString();
	}

	/**
	 * Time-to-date already yields a set, so its name is used without the SET wrapper and returnSet
	 * is true.
	 */
	private static String getTimeToDateExpString(IXQEQueryNode node, IDimension[] dim, boolean[] returnSet)
	{
        returnSet[0] = true;
		StringBuilder sb = new StringBuilder();
		MDXTimeToDate func = (MDXTimeToDate) node;
		String funcName = func.getMDXTextName();
		sb.append(funcName);
		sb.append("(");							//$NON-NLS-1$
		BaseMember mun = (BaseMember) node.getChild(0);
        sb.append(UniqueNameGenerator.createMemberV5ModelPart(mun.getLevel()));
        sb.append("->"); //$NON-NLS-1$
        sb.append((String) mun.getPropertyValue("logical")); //$NON-NLS-1$
		sb.append(")");						//$NON-NLS-1$

        dim[0] = mun.getLevel().getDimension();
		return sb.toString();
	}

	/**
	 * COUSIN takes two members and returns one, so the call is wrapped in SET and returnSet is
	 * false. The dimension comes from the first member, as in canApplyCousin.
	 */
	private static String getCousinExpString(IXQEQueryNode node, IDimension[] dim, boolean[] returnSet)
	{
        returnSet[0] = false;
		StringBuilder sb = new StringBuilder();
		sb.append("SET"); 			//$NON-NLS-1$
		sb.append("("); 			//$NON-NLS-1$
		sb.append("COUSIN");					//$NON-NLS-1$
		sb.append("("); 		//$NON-NLS-1$
		BaseMember mun = (BaseMember) node.getChild(0);
        sb.append(UniqueNameGenerator.createMemberV5ModelPart(mun.getLevel()));
        sb.append("->"); //$NON-NLS-1$
        sb.append((String) mun.getPropertyValue("logical")); //$NON-NLS-1$
        
        dim[0] =  mun.getLevel().getDimension();

        sb.append(", "); //$NON-NLS-1$
        mun = (BaseMember) node.getChild(1);
        sb.append(UniqueNameGenerator.createMemberV5ModelPart(mun.getLevel()));
        sb.append("->"); //$NON-NLS-1$
        sb.append((String) mun.getPropertyValue("logical")); //$NON-NLS-1$
		sb.append(")");						//$NON-NLS-1$
		sb.append(")");						//$NON-NLS-1$

		return sb.toString();
	}

	/**
	 * Siblings yields a set, so the text is SIBLINGS(member), not wrapped, with returnSet true.
	 */
	private static String getSiblingsExpString(IXQEQueryNode node, IDimension[] dim, boolean[] returnSet)
	{
        returnSet[0] = true;
		StringBuilder sb = new StringBuilder();
		sb.append("SIBLINGS");					//$NON-NLS-1$
		sb.append("("); 		//$NON-NLS-1$
		BaseMember mun = (BaseMember) node.getChild(0);
        sb.append(UniqueNameGenerator.createMemberV5ModelPart(mun.getLevel()));
        sb.append("->"); //$NON-NLS-1$
        sb.append((String) mun.getPropertyValue("logical")); //$NON-NLS-1$
        dim[0] = mun.getLevel().getDimension();
		sb.append(")");						//$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Builds LASTPERIODS(n, member) with the literal first; for a count of 3 on member M the text
	 * is LASTPERIODS(3, <M>). returnSet is true.
	 */
	private static String getLastPeriodsExpString(IXQEQueryNode node, IDimension[] dim, boolean[] returnSet)
	{
		returnSet[0] = true;
		StringBuilder sb = new StringBuilder();
		sb.append("LASTPERIODS");			//$NON-NLS-1$
		sb.append("("); 					//$NON-NLS-1$
    	appendLiteral(sb, node.getChild(0));
		sb.append(", "); 					//$NON-NLS-1$
		BaseMember mun = (BaseMember) node.getChild(1);
        sb.append(UniqueNameGenerator.createMemberV5ModelPart(mun.getLevel()));
        sb.append("->"); //$NON-NLS-1$
        sb.append((String) mun.getPropertyValue("logical")); //$NON-NLS-1$
        dim[0] = mun.getLevel().getDimension();
		sb.append(")");						//$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Builds SET(PARALLELPERIOD(level, n, member)) with the level written as its V5 unique name.
	 * An offset of 1 gives SET(PARALLELPERIOD(<level>, 1, <M>)), and returnSet is false.
	 */
	private static String getParallelPeriodExpString(IXQEQueryNode node, IDimension[] dim, boolean[] returnSet)
	{
        returnSet[0] = false;
		StringBuilder sb = new StringBuilder();
		sb.append("SET"); 			//$NON-NLS-1$
		sb.append("("); 			//$NON-NLS-1$
		sb.append("PARALLELPERIOD");					//$NON-NLS-1$
		sb.append("("); 		//$NON-NLS-1$
		BaseLevel level = (BaseLevel) node.getChild(0);
		sb.append(level.getLevel().getV5UniqueName());
		sb.append(", "); //$NON-NLS-1$
		dim[0] = level.getLevel().getDimension();

    	appendLiteral(sb, node.getChild(1));

		sb.append(", "); //$NON-NLS-1$
		BaseMember mun = (BaseMember) node.getChild(2);
        sb.append(UniqueNameGenerator.createMemberV5ModelPart(mun.getLevel()));
        sb.append("->"); //$NON-NLS-1$
        sb.append((String) mun.getPropertyValue("logical")); //$NON-NLS-1$
		sb.append(")");						//$NON-NLS-1$
		sb.append(")");						//$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Opening and closing period share this builder and differ only in the text name. The result
	 * is a single member, so it is wrapped in SET with returnSet false.
	 */
	private static String getOpenClosePeriodExpString(IXQEQueryNode node, IDimension[] dim, boolean[] returnSet)
	{
        returnSet[0] = false;
		StringBuilder sb = new StringBuilder();
		sb.append("SET"); 			//$NON-NLS-1$
		sb.append("("); 			//$NON-NLS-1$
		MDXOpeningClosingPeriod func = (MDXOpeningClosingPeriod) node;
		sb.append(func.getMDXTextName());
		sb.append("("); 		//$NON-NLS-1$
		BaseLevel level = (BaseLevel) node.getChild(0);
		sb.append(level.getLevel().getV5UniqueName());
		sb.append(", "); //$NON-NLS-1$
		dim[0] = level.getLevel().getDimension();
		BaseMember mun = (BaseMember) node.getChild(1);
        sb.append(UniqueNameGenerator.createMemberV5ModelPart(mun.getLevel()));
        sb.append("->"); //$NON-NLS-1$
        sb.append((String) mun.getPropertyValue("logical")); //$NON-NLS-1$
		sb.append(")");						//$NON-NLS-1$
		sb.append(")");						//$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Periods-to-date yields a set, so PERIODSTODATE(level, member) is not wrapped and returnSet
	 * is true.
	 */
	private static String getPeriodsToDataExpString(IXQEQueryNode node, IDimension[] dim, boolean[] returnSet)
	{
        returnSet[0] = true;
		StringBuilder sb = new StringBuilder();
		sb.append("PERIODSTODATE");					//$NON-NLS-1$
		sb.append("("); 		//$NON-NLS-1$
		BaseLevel level = (BaseLevel) node.getChild(0);
		sb.append(level.getLevel().getV5UniqueName());
		sb.append(", "); //$NON-NLS-1$
		dim[0] = level.getLevel().getDimension();
		BaseMember mun = (BaseMember) node.getChild(1);
        sb.append(UniqueNameGenerator.createMemberV5ModelPart(mun.getLevel()));
        sb.append("->"); //$NON-NLS-1$
        sb.append((String) mun.getPropertyValue("logical")); //$NON-NLS-1$
		sb.append(")");						//$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * First and last child share this builder through the node's text name. They return one
	 * member, so the call is wrapped in SET.
	 */
	private static String getFirstLastChildExpString(IXQEQueryNode node, IDimension[] dim, boolean[] returnSet)
	{
        returnSet[0] = false;
		StringBuilder sb = new StringBuilder();
		sb.append("SET"); 			//$NON-NLS-1$
		sb.append("("); 			//$NON-NLS-1$
		MDXFirstLastChild func = (MDXFirstLastChild) node;
		sb.append(func.getMDXTextName());
		sb.append("("); 		//$NON-NLS-1$
		BaseMember mun = (BaseMember) node.getChild(0);
        sb.append(UniqueNameGenerator.createMemberV5ModelPart(mun.getLevel()));
        sb.append("->"); //$NON-NLS-1$
        sb.append((String) mun.getPropertyValue("logical")); //$NON-NLS-1$
		sb.append(")");						//$NON-NLS-1$
		sb.append(")");						//$NON-NLS-1$
        dim[0] = mun.getLevel().getDimension();
		return sb.toString();
	}


    /**
     * Writes the number for a literal accepted by isLiteral: a unary minus adds "-" before the
     * constant and a unary plus is dropped, so -2 is written as -2 and +2 as 2.
     */
    private static void appendLiteral(StringBuilder sb, IXQEQueryNode node)
    {
        int type = node.getType();
        if (type == OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR)
        {
            MDXNumericOperator op = (MDXNumericOperator) node;
            int subType = op.getOperatorProperty();
            if (subType == MDXNumericOperator.NUM_OP_UNARY_MINUS)
            {
                sb.append("-"); //$NON-NLS-1$
            }
            // Any numeric operator is unwrapped to its first child here; isLiteral has already
            // limited operators to unary plus and minus.
            node = node.getChild(0);
        }

        MDXNumericConstant constant = (MDXNumericConstant) node;
        sb.append(constant.getConstantValue().toString());
    }

}
