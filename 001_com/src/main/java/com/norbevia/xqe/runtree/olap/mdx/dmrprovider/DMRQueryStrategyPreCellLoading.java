/*
 * Turns the tuples of a query into placeholder zero-valued cells, counts them against a cell
 * limit, and groups them by the mix of levels their non-measure members sit on. After execute has
 * run over one or more cross-joined sets, getCrossJoinedSet turns each level group into one
 * cross-joined set and resets the collected state, so it must follow execute and yields results
 * once per collection. The static threshold methods look at data source capabilities, query shape,
 * axis sizes and calculation dependencies, and return 0 when pre-loading does not apply. The log
 * helpers write INFO traces tagged with query and report names.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.PreLoadDMRCubeUtil;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SelectQuery;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.DMRPushdownAdapter;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.IPushdownAdapter;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Query strategy whose execute records tuples instead of evaluating them; pushdown goes through a
 * DMR pushdown adapter.
 */
public class DMRQueryStrategyPreCellLoading
extends QueryStrategy
{
	private static final XQELogger INFO_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "PreLoadCells", LogLevel.INFO);
	private static final String MSG1 = " preload is not applicable. Some set function needs cell values to evaluate.";

	/**
	 * Set to 0 in the static block; each cell in execute gets its own DoubleValue set from it
	 * rather than this instance.
	 */
	public final static DoubleValue ZERO_VALUE = DataValueFactory.createDoubleValue();

	// Function node types that may depend on cell values; 1053 and 1085 only count when their argument contains a 1069 node
	private final static int[] FUNCTIONS_CELLVALUE = new int[]{
		OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION,
		OLAPNodeTypeEnum.MDX_FILTER,
		OLAPNodeTypeEnum.MDX_NUMERIC_IIF,
		OLAPNodeTypeEnum.MDX_CUSTOM_SET
	};

	// Calculated member and named set reference node types
	private final static int[] REFS = new int[] {
		OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE,
		OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE
	};

	// Constant node types
	private final static int[] CONSTS = new int[] {
		OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT,
		OLAPNodeTypeEnum.MDX_NULL,
		OLAPNodeTypeEnum.MDX_STRING_CONSTANT,
		OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT
	};

	static {
		ZERO_VALUE.set(0);
	}

	public static enum LoadType
	{OVERLOAD, NOLOAD, PRECISELOAD};

	/**
	 * This flag and the next three are only set and returned by accessors in this class; of them
	 * only preloading and isPreLoaded are read, by the member-set log method.
	 */
	private boolean inProcessOfPreCellLoading = false;
	private boolean loadLowestLevel = true;
	private boolean isPreLoaded = false;
	private boolean preloading = false;
	/**
	 * Cell cap checked by execute; with the default 0 the first tuple of a non-empty set already
	 * triggers the stop exception, so setLimit must come before execute.
	 */
	private int maxCells = 0;
	/**
	 * Tuples seen across all execute calls since the last clear; zero makes getCrossJoinedSet
	 * return null.
	 */
	private int visitedTuples = 0;
	/**
	 * Negated level-group ordinal to one member set per tuple position; the TreeMap's ascending
	 * keys put larger ordinals first.
	 */
	private TreeMap<Integer, HashSet<IMember>[]> groupTuplesByLevels = new TreeMap<Integer, HashSet<IMember>[]>();
	/**
	 * One member set per non-measure level, shared by reference into every group whose tuples use
	 * that level, so members added later appear in all those groups.
	 */
	private HashMap<ILevel, HashSet<IMember>> groupedByLevels = new HashMap<ILevel, HashSet<IMember>>();
	/**
	 * Width of the last grouped tuple; -1 until a tuple is grouped.
	 */
	private int tupleSz = -1;
	/**
	 * Position of the first measure member seen; clear does not reset it, so it carries over
	 * between collections.
	 */
	private int measurePos = -1;

	public void setLimit(int limit){maxCells = limit;}

	public void setInProcessOfPreCellLoading(boolean b){inProcessOfPreCellLoading = b;}

	public boolean getInProcessOfPreCellLoading(){return inProcessOfPreCellLoading;}

	public void setLoadLowestLevel(boolean b){loadLowestLevel = b;}

	public boolean loadLowestLevel(){return loadLowestLevel;}

	public void setIsPreLoaded(){isPreLoaded = true;}

	public boolean isPreLoaded(){return isPreLoaded;}

	/**
	 * Resets collected tuples and groups; the cell limit, the flags and measurePos are kept.
	 */
	public void clear(){
		visitedTuples = 0;
		groupTuplesByLevels.clear();
		groupedByLevels.clear();
		tupleSz = -1;
	}

	public void setPreloading(boolean b){preloading = b;}

	public boolean getPreLoading(){return preloading;}

	@Override
	public IPushdownAdapter getPushdownAdapter() {
		return new DMRPushdownAdapter();
	}

	@Override
	public void execute(CrossJoinedSet cjs, IResultSet resultSet) throws InterpreterException
	{
		// An empty set records nothing and skips the limit check.
		if(cjs.size() == 0)
			return;
		List<IDimension> dimensions = getCube().getDimensions();
		IIterator it = cjs.dimensionOrderedIterator(dimensions.toArray(new Dimension[dimensions.size()]));
		while(it.hasNext())
		{
			// Checked before counting, so at most maxCells tuples are recorded; going past it
			// discards everything gathered so far and aborts with an InterpreterException.
			if(visitedTuples >= maxCells){
				clear();
				throw new InterpreterException("Stop Pre-loading");
			}

			Tuple t = (Tuple)((Tuple)it.next()).copy();
			visitedTuples++;
			groupTupleByLevelsOrdinal(t);
			// Each cell gets a fresh DoubleValue set from ZERO_VALUE, so cells do not share one
			// mutable value object.
			DoubleValue value = DataValueFactory.createDoubleValue();
			value.set(ZERO_VALUE);
			resultSet.addCell(t, new Cell(value));
		}
	}

	public List<CrossJoinedSet> getCrossJoinedSet(){
		// Null rather than an empty list when nothing was collected; otherwise the groups are
		// converted and the state is cleared.
		if(visitedTuples == 0)return null;
		return getCrossJoinedSetFromTuplesExtra();
	}

	/**
	 * Same grouping as the instance path but stateless: each ordinal group gets its own member
	 * sets per position, measures included, and comes back as one member array per position,
	 * groups in descending ordinal order.
	 */
	public static List<IMember[][]> getPreciseSelectionsFromCJS(CrossJoinedSet cjs, DMRCube cube){
		TreeMap<Integer, HashSet<IMember>[]> groupedTuples = new TreeMap<Integer, HashSet<IMember>[]>();
		int i = 0;

		List<IDimension> dimensions = cube.getDimensions();
		IIterator it = cjs.dimensionOrderedIterator(dimensions.toArray(new Dimension[dimensions.size()]));
		while(it.hasNext()){
			Tuple t = (Tuple)it.next();
			Integer id = computeTupleOrdinal(t);
			HashSet<IMember>[] tps = groupedTuples.get(id);
			if(tps == null){
				tps = new HashSet[t.size()];
				groupedTuples.put(id, tps);
			}

			IMember[] members =t.getMembers();
			for(i = 0; i < members.length; i++){
				if(tps[i] == null){
					tps[i] = new HashSet<IMember>();
				}
				tps[i].add(members[i]);
			}
		}

		ArrayList<IMember[][]> rt = new ArrayList<IMember[][]>();
		for(Map.Entry<Integer, HashSet<IMember>[]> e : groupedTuples.entrySet()){
			HashSet<IMember>[] s = e.getValue();
			IMember[][] r = new IMember[s.length][];
			for(i = 0; i < s.length; i++){
				r[i] = s[i].toArray(new IMember[s[i].size()]);
			}
			rt.add(r);
		}

		return rt;
	}

	/**
	 * Mixed-radix number of the non-measure members' level indices, each dimension's level count
	 * being its radix. Example: a member at level index 2 of a 3-level dimension, then one at
	 * index 1 of a 4-level dimension, gives 2*1 + 1*3 = 5, returned as -5 so the ascending TreeMap
	 * lists larger ordinals first.
	 */
	private static Integer computeTupleOrdinal(Tuple tp){
		int ord = 0;
		int baseSectionSize = 1;
		IMember[] members =tp.getMembers();
		for(int i = 0; i < members.length; i++){
			ILevel level = members[i].getLevel();
			IDimension dim = level.getDimension();
			if(dim.isMeasuresDimension())continue;
			int levelIdx = level.getIndex();
			int dimLevels = dim.getLevelCount();
			ord += levelIdx * baseSectionSize;
			baseSectionSize *= dimLevels;
		}
		return XQEIntegerPool.getInteger(ord * (-1));
	}

	/**
	 * Builds one CrossJoinedSet per level group, each position's member set becoming a Set from a
	 * tuple list of those members; tupleSz from the last grouped tuple sizes every group. Clearing
	 * afterwards means a second call without new execute calls returns an empty list.
	 */
	protected List<CrossJoinedSet> getCrossJoinedSetFromTuplesExtra(){
		List<CrossJoinedSet> result = new ArrayList<CrossJoinedSet>();
		Set[] ss;
		for(Map.Entry<Integer, HashSet<IMember>[]> e : groupTuplesByLevels.entrySet()){
			ss = new Set[tupleSz];
			HashSet<IMember>[] members = e.getValue();
			for(int i = 0; i < ss.length; i++){
				ss[i] = new Set(Tuple.createTupleList(members[i].toArray(new IMember[members[i].size()])));
			}
			result.add(new CrossJoinedSet(ss));
		}
		clear();
		return result;
	}

	/**
	 * Computes the same ordinal as computeTupleOrdinal while adding each non-measure member to its
	 * level's shared set. An existing group only gains the tuple's measure, since its other
	 * positions already reference the shared level sets; a new group takes those shared sets plus
	 * its own measure set.
	 */
	private void groupTupleByLevelsOrdinal(Tuple tp){
		tupleSz = tp.size();
		int ord = 0;
		int baseSectionSize = 1;
		IMember measure = null;
		IMember[] members =tp.getMembers();
		int i = 0;
		for(i = 0; i < members.length; i++){
			ILevel level = members[i].getLevel();
			IDimension dim = level.getDimension();
			if(dim.isMeasuresDimension()){
				measure = members[i];
				if(measurePos == -1){
					measurePos = i;
				}
				continue;
			}
			HashSet<IMember> s = groupedByLevels.get(level);
			if(s == null){
				s = new HashSet<IMember>();
				groupedByLevels.put(level, s);
			}
			s.add(members[i]);
			int levelIdx = level.getIndex();
			int dimLevels = dim.getLevelCount();
			ord += levelIdx * baseSectionSize;
			baseSectionSize *= dimLevels;
		}

		Integer gId = XQEIntegerPool.getInteger(ord * (-1));
		HashSet<IMember>[] sets = groupTuplesByLevels.get(gId);
		if(sets != null){
			sets[measurePos].add(measure);
			return;
		}

		sets = new HashSet[members.length];
		groupTuplesByLevels.put(gId, sets);
		for(i = 0; i < members.length; i++){
			ILevel level = members[i].getLevel();
			IDimension dim = level.getDimension();
			if(dim.isMeasuresDimension()){
				if(sets[i] == null){
					sets[i] = new HashSet<IMember>();
				}
				sets[i].add(measure);
				continue;
			}
			// Stored by reference, so later members of this level show up in this group too.
			sets[i] = groupedByLevels.get(level);
		}
	}

	/**
	 * Returns the data source's configured threshold only when every check passes; each
	 * disqualifying condition returns 0 at once, capability and query-shape checks first, then
	 * measures, pushdown capabilities and projected levels.
	 */
	public static int getPreLoadCellCountThreshold(IDataSource dataSource, XMdxLocal xmdxLocal, ICube modelCube) {
		IDataSourceCapabilities capabilities = dataSource.getCapabilities();
		// A missing or non-positive capability disables pre-loading.
		int preloadThreshold = capabilities.getIntegerValue("preLoadCellCountThreshold", 0);
		if (preloadThreshold <= 0)
			return 0;

		if (xmdxLocal.getParent().getType() == XNodeTypeEnum.XRELATIONALCROSSTAB)
			return 0;

        if (!(modelCube instanceof CubeWrapper))
            return 0;
        CubeWrapper cubew = (CubeWrapper)modelCube;
        if (cubew.getTabStreamWrapper() != null)
        	return 0;
		MDXQuery q = xmdxLocal.getMDXQuery();
		if (q == null)
			return 0;
		String nm = q.getV5NameProperty();
		if (nm != null && nm.endsWith("MultiDimensionalSubquery"))
			return 0;
        if (PreLoadDMRCubeUtil.cubeHasTemporaryObjects(modelCube, xmdxLocal))
            return 0;

		// No involved measures means there are no cells to preload.
		List<IMeasure> cubeMeasures =  xmdxLocal.getMDXQuery().getInvolvedMeasuresAndMeasuresFactDrivenCustomValue();
		if (cubeMeasures.isEmpty()) {
			return 0;
		}

 		// Any one of these relational pushdown capabilities turns pre-loading off.
 		if (capabilities.isSupported("pushdownFilterToRelational"))
 			return 0;
 		if (capabilities.isSupported("pushdownHeadTailToRelational"))
 			return 0;
 		if (capabilities.isSupported("pushdownTopBottomCountToRelational"))
 			return 0;
 		if (capabilities.isSupported("pushdownTopPercentSumToRelational"))
 			return 0;
 		MDXLevelInfo levelInfo = xmdxLocal.getLevelInfoProperty();
 		// Measure hierarchies and those whose lowest projected level is absent or not a LevelInfo
 		// are skipped.
 		for (IHierarchy infoHierarchy : levelInfo.getHierarchyInfo().getProjectedHierarchies()) {
	    	if (infoHierarchy.getDimension().isMeasuresDimension())
	    	    continue;
	    	ILevel lowestLevel = levelInfo.getLowestProjectedLevelsSkipCalculation(infoHierarchy);
	    	if (lowestLevel == null)
	    		continue;
	    	if (!(lowestLevel instanceof MDXLevelInfo.LevelInfo))
	    	    continue;
	    	lowestLevel = ((MDXLevelInfo.LevelInfo)lowestLevel).getLevel();
	    	if (lowestLevel.getName() == "tagLevelForCompleteTuple")
	    		return 0;
        }
		return preloadThreshold;
	}

	/**
	 * Uses the cube's threshold only when the query has measures, its cell count fits, no
	 * calculation depends on cell values, and at least one calculation is not a plain constant.
	 */
	public static int getPreLoadCellsThreshold(DMRCube cube, SelectQuery query, MDXQuery mdxQuery)
	{
		int nSetting = cube.getPreLoadCellCountThreshold();
		if(nSetting <= 0)
			return 0;
		if(query.hasMeasureDimensions() == false)
			return 0;

		ISet[] ss = query.getAxes();
		// Cell count is the product of the non-null axis sizes. Example: axes of 10 and 20 give
		// 200, which with a setting of 100 is logged as too many and yields 0; an empty axis gives
		// 0 and returns without logging.
		int n = 1;
		for(ISet s: ss)
        {
			if(s != null)
            {
				n *= s.size();
            }
        }

		if(n == 0 || n > nSetting){
			if (n > nSetting){
				StringBuilder sb = new StringBuilder();
				sb.append(" too many cells to preload. number of cells: ");
				sb.append(n);
				sb.append(". Preload Threshold: ");
				sb.append(nSetting);
				logWithReportName(mdxQuery, sb.toString());
			}
			return 0;
		}

		//Calculations or named sets that depend on cell value functions make pre-loading inapplicable;
	    //if there is no calculation, return 0
		HashMap<String, Boolean> calcDependingOnCellValue = new HashMap<String, Boolean>();
		HashMap<String, Boolean> namedSetDependingOnCellValue = new HashMap<String, Boolean>();
		IXQEQueryNode[] calcs = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION, false);
		// An array so the recursive helper can set the flag for this caller.
		boolean[] hasCalculation = {false};
		for(IXQEQueryNode aC: calcs)
		{
			// Fresh stack per definition; the two maps are shared, so results already worked out
			// are reused.
			LinkedList<String> stack = new LinkedList<String>();
			if(setCalculationNamedSetDependingOnCellValue(aC, calcDependingOnCellValue, namedSetDependingOnCellValue,
					stack, hasCalculation) == false)
			{
				logWithReportName(mdxQuery, MSG1);
				return 0;
			}
			String name = ((MDXCalculatedMemberDefinition)aC).getUniqueName();
			// A null entry counts as dependent just like TRUE, because only the Boolean.FALSE
			// constant passes.
			if(calcDependingOnCellValue.get(name) != Boolean.FALSE)
			{
				logWithReportName(mdxQuery, MSG1);
				return 0;
			}
		}

		//If no calculation, no need to pre-load
		if(hasCalculation[0] == false)
		{
			logWithReportName(mdxQuery, " preload is not required because there is no calculation.");
			return 0;
		}

		return nSetting;
	}

	/**
	 * Returns true at the first matching function. Filter inspects child 1 and numeric iif child
	 * 0, each counting only when that child has a tuple descendant; top/bottom and custom set
	 * functions count unconditionally.
	 */
	protected static boolean hasFunctionsDependingOnCellValue(IXQEQueryNode node)
	{
		IXQEQueryNode[] fs = node.getDescendantsOfTypes(FUNCTIONS_CELLVALUE, false);
		for(IXQEQueryNode f: fs)
		{
			int type = f.getType();

			//1053 and 1085 only count if the inspected child contains a 1069 node;
			//every other function always counts
			if(type == OLAPNodeTypeEnum.MDX_FILTER || type == OLAPNodeTypeEnum.MDX_NUMERIC_IIF)
			{
				int pos = 0;
				if(type == OLAPNodeTypeEnum.MDX_FILTER)
                {
					pos = 1;
                }
				IXQEQueryNode[] tps = f.getChild(pos).getDescendantsOfType(OLAPNodeTypeEnum.MDX_TUPLE, false);
				if(tps.length > 0)
                {
					return true;
                }
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records in the matching map whether a calculated member or named set depends on cell values,
	 * directly or through references, and returns false only on a circular reference. Results are
	 * memoized by unique name. Example: calc A references named set S, which contains a top/bottom
	 * function; S is marked TRUE, so A is marked TRUE too.
	 */
	protected static boolean setCalculationNamedSetDependingOnCellValue(
			IXQEQueryNode aC, HashMap<String, Boolean> calcDependingOnCellValue, HashMap<String, Boolean> namedSetDependingOnCellValue,
				LinkedList<String> stack, boolean[] hasCalculation)
	{
		int type = aC.getType();
		String name = null;
		if(type == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)
		{
	    	name = ((MDXCalculatedMemberDefinition)aC).getUniqueName();
	    	if(calcDependingOnCellValue.containsKey(name))
            {
	    		return true;
            }
	    	// Only a calculation whose first child is not a constant counts as a real calculation.
	    	if(hasCalculation[0] == false && aC.getChild(0).isOfTypes(CONSTS) == false)
	    	{
	    		hasCalculation[0] = true;
	    	}
		}
		else
		{
			name = ((MDXNamedSetDefinition)aC).getUniqueName();
			if(namedSetDependingOnCellValue.containsKey(name))
            {
				return true;
            }
		}

		//bHasFnsDependingOnCellValue becomes true if a cell value function is found
		boolean bHasFnsDependingOnCellValue = hasFunctionsDependingOnCellValue(aC);
		if(bHasFnsDependingOnCellValue)
		{
			if(type == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)
            {
				calcDependingOnCellValue.put(name, Boolean.TRUE);
            }
			else
            {
				namedSetDependingOnCellValue.put(name, Boolean.TRUE);
            }
        return true;
		}

		IXQEQueryNode[] refs = aC.getDescendantsOfTypes(REFS, false);
		if(refs.length == 0)
		{
			if(type == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)
            {
				calcDependingOnCellValue.put(name, Boolean.FALSE);
            }
			else
            {
				namedSetDependingOnCellValue.put(name, Boolean.FALSE);
            }
			return true;
		}

		// A name enters its map only after its references are resolved, so one still on the stack
		// means a cycle back to itself.
		if(stack.contains(name))
        {
			return false;
        }
		stack.addLast(name);

		// Stops at the first reference that is cyclic or recorded as anything but FALSE; the
		// latter marks this definition TRUE.
		boolean bOk = true;
GOUT:
		for(IXQEQueryNode ref: refs)
		{
		    if(ref.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
		    {
		    	MDXCalculatedMemberReference calcref = (MDXCalculatedMemberReference)ref;
                MDXCalculatedMemberDefinition caclDef = calcref.getDefinition();
				String calcDefName = caclDef.getUniqueName();
				bOk = setCalculationNamedSetDependingOnCellValue(caclDef, calcDependingOnCellValue,
						namedSetDependingOnCellValue, stack, hasCalculation);
				if(bOk == false)
                {
					break;
                }
				if(calcDependingOnCellValue.get(calcDefName) != Boolean.FALSE)
				{
					if(type == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)
					{
						calcDependingOnCellValue.put(name, Boolean.TRUE);
						break GOUT;
					}
					namedSetDependingOnCellValue.put(name, Boolean.TRUE);
			        break GOUT;
				}
		    }
		    else
		    {
		    	MDXNamedSetReference namedref = (MDXNamedSetReference)ref;
                MDXNamedSetDefinition namedDef = namedref.getDefinition();
			    String namedDefName = namedDef.getUniqueName();
				bOk = setCalculationNamedSetDependingOnCellValue(namedDef, calcDependingOnCellValue,
						namedSetDependingOnCellValue, stack, hasCalculation);
				if(bOk == false)
                {
					break GOUT;
                }
				if(namedSetDependingOnCellValue.get(namedDefName) != Boolean.FALSE)
				{
					if(type == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)
					{
						calcDependingOnCellValue.put(name, Boolean.TRUE);
						break GOUT;
					}
					namedSetDependingOnCellValue.put(name, Boolean.TRUE);
					break GOUT;
				}
		    }
		}

		// Not yet marked TRUE means no dependent reference was found, so FALSE is recorded; this
		// also happens after a cycle break.
		if(type == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)
		{
			if(calcDependingOnCellValue.containsKey(name) == false)
            {
				calcDependingOnCellValue.put(name, Boolean.FALSE);
            }
		}
		else if(namedSetDependingOnCellValue.containsKey(name) == false)
        {
			namedSetDependingOnCellValue.put(name, Boolean.FALSE);
        }

		// Popped on every path that pushed, including a cycle reported by a reference.
		stack.removeLast();
		return bOk;
	}

	/**
	 * True when any component set spans more than one dimension.
	 */
	public static boolean hasSetWithMultipleDimensions(CrossJoinedSet cjs)
	{
		Set[] sets = cjs.getSets();
		for(Set s: sets)
		{
			if(s.getDimensions().length > 1)
            {
				return true;
            }
		}
		return false;
	}

	/**
	 * Appends the report name and defers to log; the isOn check skips building the string when
	 * INFO tracing is off.
	 */
	public static void logWithReportName(MDXQuery mdxQuery, String info){
		if(INFO_LOGGER.isOn()){
			log(mdxQuery, info + QueryStrategy.getReportName());
		}
	}

	/**
	 * Formats as [v5Name->queryName]: info, leaving out any null part.
	 */
	public static void log(MDXQuery mdxQuery, String info){
		if(INFO_LOGGER.isOn()){
			String v5Name = mdxQuery.getV5NameProperty();
			String queryName = mdxQuery.getRefQueryProperty();
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			if(v5Name != null)sb.append(v5Name);
			sb.append("->");
			if(queryName != null)sb.append(queryName);
			sb.append("]: ");
			if(info != null)sb.append(info);
			INFO_LOGGER.log(sb.toString());
		}
	}

	/**
	 * Logs only while pre-loading or after it; n is the product of the position lengths, the tuple
	 * count of the cross product, and the first tuple joins each position's first member. Example:
	 * positions of 3 and 4 members report 12.
	 */
	public static void log(IMember[][] unknownMemberSet, DMRQueryStrategyPreCellLoading pre){
		if(pre == null)return;
		if(!pre.getPreLoading() && !pre.isPreLoaded())return;
		if(INFO_LOGGER.isOn()){
			StringBuilder sb = new StringBuilder();
			if(pre.getPreLoading())
				sb.append("pre-loading: ");
			else
				sb.append("after pre-loading(missed): ");
			int n = 1;
			StringBuilder sb1 = new StringBuilder();
			for(int i = 0;i<unknownMemberSet.length; i++){
				n *= unknownMemberSet[i].length;
				if(i > 0)sb1.append(", ");
				sb1.append(unknownMemberSet[i][0].getUniqueName());
			}
			sb.append(n);
			sb.append(". First tuple: ");
			sb.append(sb1);
			INFO_LOGGER.log(sb.toString());
		}
	}
}
