package com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEUberNodeFactory;
import com.norbevia.xqe.ast.mdx.parser.MDXNodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.MDXIs;
import com.norbevia.xqe.ast.olap.MDXLevel;
import com.norbevia.xqe.ast.olap.MDXLevels;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXNot;
import com.norbevia.xqe.ast.olap.MDXNull;
import com.norbevia.xqe.ast.olap.MDXNullMember;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.MDXOrdinal;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeFactory;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPMediator;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LOLAPTM1QueryStrategy extends LOLAPQueryStrategy {

	public static final String NATIVE_TM1_QUERY = "NativeTM1Query:";

	private static final String FALSE = "false";
	private static final String TRUE = "true";

	private static final String USE_FILLER_MEMBER_KEY = "queryExecution.hierarchyUseFillerMember[@value]";
	private static final String ALLOW_SUPPRESSING_SUPPRESS_STRING_MEASURES = "queryExecution.allowSuppressingStringMeasures[@value]";
	private static final String ALLOW_FILTER_OPTIMIZATION_FOR_UNDERFED_CUBES = "queryExecution.allowFilterOptimizationForUnderFedCubes[@value]";
	//only valid for this strategy, so local mediator
	private final LOLAPMediator<Boolean> mMediator;

	/**
	 * Construct the strategy object 
	 */
	public LOLAPTM1QueryStrategy(final LOLAPTM1Cube cube) {
		mMediator = new LOLAPMediator<>(
				() -> ICube.CubeTypeEnum.TMR == cube.getType()
						|| ICube.CubeTypeEnum.TM1 == cube.getType(),
				() -> cube.getTM1ServerVersion()
		);
	}
	
	@Override
	public void buildMDXStatement(ISet requestedSet)
	{
		// let's find out if custom feature "use TM1 Native engine" is ON, or in other words, 
		// QS and MDX-builder will produce NATIVE MDX specific to TM1 engine
		String dataSourceType = ((LOLAPCube) getCube()).getDatasourceType();
		Boolean useNativeEngine = useNativeTM1Engine(dataSourceType);
		boolean isTMRDataSource = dataSourceType.equals("TMR");

		mmemberUniqueNameToMember.clear();
		mhierarchyList.clear();
		slicerMembers.clear();
		attributeMemberList.clear();

		// key is hierarchy, value is array of members
		IHierarchy[] hierarchies = requestedSet.getHierarchies();
		ArrayList<IMember> currentSelectionsInHierarchy = null;
		HashMap<IHierarchy, ArrayList<IMember>> hierarchyToSelections = new HashMap<IHierarchy, ArrayList<IMember>>();
		HashMap<String, IMember> hierMemberUniqueNameToMember = null;
		for ( int j=0;j<hierarchies.length;j++ )
		{
			LOLAPHierarchy hierarchy = (LOLAPHierarchy)hierarchies[j];
			currentSelectionsInHierarchy = new ArrayList<IMember>();
			IMember[] mems = requestedSet.getMembers(hierarchy);
			boolean skipGetCubicsMUN = false; //flag for MultiResource attribute dimension
			hierMemberUniqueNameToMember = new HashMap<String, IMember>();
			// ensure that the slicer members are not added to the Hierarchy list, for the cases where multiple hierarchies of the same dimension
			// exist, and the selected hierarchy is not the default one, where only the slicer members of the default one are supposed to be created
			boolean excludedNotRenderedSlicerHierarchy = mems[0] instanceof LOLAPMemberProxy
					&& hierarchy.getDimension().getHierarchyCount() > 1 //NOSONAR squid:S1067
					&& ((LOLAPMemberProxy)mems[0]).isMultiHierarchySlicer();
			// private Hierarchies
			if (mMediator.execute(LOLAPMediator.Condition.LESS_THAN, "11.8.00600.6", () -> !excludedNotRenderedSlicerHierarchy)
					&& Boolean.TRUE.equals(mMediator.getResult())) {
				mhierarchyList.add(hierarchy);
			}
			if (mMediator.applicable(LOLAPMediator.Condition.GREATER_OR_EQUAL, "11.8.00600.6")) {
				mhierarchyList.add(hierarchy);
			}

			// a single dummy member of an attribute dimension is kept out of the unique name map
			for ( int i=0;i<mems.length;i++ )
			{
				IMember m = mems[i];
				currentSelectionsInHierarchy.add(m);
				// Once a lone dummy member of an attribute dimension is found, skipGetCubicsMUN
				// stays set for that hierarchy, so its name never enters the unique name map.
				if (hierarchy.getDimension().isAttributeDimension()
						&& (mems.length == 1)
						&& ((IMemberCubics)mems[0]).isDummyMember()) {
					skipGetCubicsMUN = true;
					attributeMemberList.add(m);
				}
				if(!skipGetCubicsMUN) {
					hierMemberUniqueNameToMember.put(m.getUniqueName(), m);
				}
			}
			// if the requested set is only 1 member, and that 1 member is dummy member from measure dimension,
			// then we know the query is factless
			if (mems.length == 1) {
				if (hierarchy.getDimension().isMeasuresDimension() && ((IMemberCubics)mems[0]).isDummyMember()) 
					factLessQuery = true;
				else {
					if (hierarchy.getDimension().isKeyFigureStructure() && ((IMemberCubics)mems[0]).isDummyMember()) 
						keyFigureRegularDimension = true; //to ensure that dim will be on same axis, not just as slicer
				}
			}
			hierarchyToSelections.put(hierarchy, currentSelectionsInHierarchy);
			// register the unique name map for each hierarchy
			// private Hierarchies
			if (mMediator.execute(LOLAPMediator.Condition.LESS_THAN, "11.8.00600.6", () -> !excludedNotRenderedSlicerHierarchy)
					&& Boolean.TRUE.equals(mMediator.getResult())) {
				mmemberUniqueNameToMember.put(hierarchy, hierMemberUniqueNameToMember);
			}
			if (mMediator.applicable(LOLAPMediator.Condition.GREATER_OR_EQUAL, "11.8.00600.6")) {
				mmemberUniqueNameToMember.put(hierarchy, hierMemberUniqueNameToMember);
			}
		}
		// sort the hierarchies from the one with the most selections to the
		// one with the fewest selections.
		Arrays.sort(hierarchies, new HierarchySelectionComparator(hierarchyToSelections));

		 // Based upon the number of selections, distribute each hierarchy 
		 // set to the columns or rows (segments).
		 // Note that this is not an optimal algorithm (for example, we do
		 // not guarantee even distribution), however, it is reasonable.
		ArrayList<IHierarchy> slicer = new ArrayList<IHierarchy>();
		ArrayList<IHierarchy> axis0 = new ArrayList<IHierarchy>();
		ArrayList<IHierarchy> axis1 = new ArrayList<IHierarchy>();
		boolean putOnAxis0 = true;
		int axis0size = 1;
		int axis1size = 1;
		// A factless or key-figure query keeps all multi-member hierarchies on axis 0 so
		// suppression covers them together.
		boolean forceSingleAxis = factLessQuery || keyFigureRegularDimension; //if factless query and multiple edges we need all dims on same edge to suppress planeddata correctly
		if (((LOLAPCube)getCube()).getCapabilities().getStringValue("lolap.singleAxis", FALSE).equals(TRUE)) {
			forceSingleAxis = true;
		}
		boolean measuresOnSecondAxis = false;
		if (((LOLAPCube)getCube()).getCapabilities().getStringValue("lolap.measuresOnSecondAxis", FALSE).equals(TRUE)) {
			measuresOnSecondAxis = true;
		}

		// capture TM1/TM1R cube is under fed so that processing can be modified accordingly
		final LOLAPTM1Cube cube = (LOLAPTM1Cube)getCube();
		final boolean cubeIsUnderFed = cube.isCubeUnderFed();
		final boolean useNullSuppression = cube.isNullSuppressionAllowed();
		final XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		final boolean allowSuppressingStringMeasures = configuration.getBooleanProperty(ALLOW_SUPPRESSING_SUPPRESS_STRING_MEASURES, false);
		final boolean allowFilterOptimizationForUnderFedCubes = configuration.getBooleanProperty(ALLOW_FILTER_OPTIMIZATION_FOR_UNDERFED_CUBES, false);

		boolean copySlicerHier = true;
		boolean bStringMeasureOnEdge = false;
		for ( int i=0;i<hierarchies.length;i++ )
		{
			IHierarchy hier = hierarchies[i];
			ArrayList<IMember> sels = hierarchyToSelections.get(hier);

			// TMR measures of text type turn off NON EMPTY on the edges unless configuration
			// allows suppressing string measures.
			if(isTMRDataSource && !allowSuppressingStringMeasures && hier.getDimension().isMeasuresDimension()) {
				for(IMember member : sels)
				{
					final IDataType dataType = member.getDataType();
					if(dataType.isTextType()) {
						bStringMeasureOnEdge = true;
						break;
					}
				}
			}

			if ( sels.size() > 1 )
			{
				if (measuresOnSecondAxis && hier.getDimension().isMeasuresDimension()) {
					axis1.add(hier);
					axis1size = axis1size * sels.size();
					putOnAxis0 = true;
				}
				else {
					// determine which one to add it to
					if (axis1.size() > 0) 
					{
						// if there are already elements in axis1, then we
						// check the "size of the axis output" = size axis0 * (number selections)
						// or axis1 * (number of selections).
						// who ever would generate the bigger "output" on the axis indicates
						// which axis it should go to.
						putOnAxis0 = (axis0size * sels.size()) < (axis1size * sels.size());

						//for underFed cubes, we always go for putting more stuff on axis0 than on axis1
						putOnAxis0 = putOnAxis0 || cubeIsUnderFed;
					}

					if (!putOnAxis0 && !forceSingleAxis) {
						axis1.add(hier);       
						axis1size = axis1size * sels.size();
						putOnAxis0 = true;
					}
					else {
						axis0.add(hier);
						axis0size = axis0size * sels.size();
						putOnAxis0 = false;
					}
				}
			}
			else // only 1 selection.. this should go to the 'slicer'
			{
				// Both branches add to the slicer; copySlicerHier only records that the first
				// slicer hierarchy has been seen.
				if (!copySlicerHier || forceSingleAxis){
					slicer.add(hier);
				}else{
					slicer.add(hier);
					copySlicerHier = false;
				}
			}
		}

		if (!axis1.isEmpty()) {
			// if axis1 has a hierarchy but axis0 does not.. then we make
			// axis0 equal to axis1 and clear axis1.
			// this ensures that we always have an axis for all dimensions and measures.
			if (axis0.isEmpty()) { // move the stuff from axis1 to axis0
				axis0.addAll(axis1);
				axis1.clear();
			}
		}

		// if axis0 (rows) has no hierarchies.. and the slicer is not empty..
		// then move the first displayed slicer hierarchy to axis0 so we have some rows.
		if ((axis0.size() == 0) && (slicer.size() > 0 )){
			for ( int i=0;i<slicer.size();i++ ) 
			{
				ArrayList<IMember> sels = hierarchyToSelections.get(slicer.get(i));
				// for measures.. we only want to move the displayed measures... therefore, 
				// if we only have hidden measures in the slicer.. leave it there...
				IMember m = sels.get(0);
				if (removeMember(m) == false)
				{
					axis0.add(slicer.remove(i));
					break;
				}
			}
		}

		XQEUberNodeFactory nodeFactory = new XQEUberNodeFactory();
		// put the loloapProvider nodeFactory into the Uber node factory
		nodeFactory.addNodeFactory(new OLAPNodeFactory());
		nodeFactory.addNodeFactory(new MDXNodeFactory());
		MDXQuery mdxQuery = (MDXQuery) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_QUERY);
		IXQEQueryNode edge0set = axisToSetNode(axis0, hierarchyToSelections, nodeFactory, false, useNativeEngine);
		final IHierarchy measureHierarchy = ((LOLAPCube) getCube()).getMeasureDimension().getDefaultHierarchy();
		final ArrayList<IMember> measureSels = hierarchyToSelections.get(measureHierarchy);

		// The under-fed filter is applied only when axis 1 is empty or holds just the measures,
		// because it filters edge 0 by the selected measures alone.
		boolean applyFilterIfUnderFed = axis1.isEmpty() || (axis1.size() == 1 && axis1.get(0) == measureHierarchy);
		if ( edge0set != null ) {
			MDXEdge mdxEdge0 = (MDXEdge) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_EDGE);
			mdxEdge0.setEdgeID(0);

			if (useNullSuppression) {
				if(!bStringMeasureOnEdge && !cubeIsUnderFed) {
					mdxEdge0.setMDXNonEmptyProperty(true);  // set the NONEMPTY property = true
					mdxEdge0.addChildNonIndexed(edge0set);
				} else if(applyFilterIfUnderFed && allowFilterOptimizationForUnderFedCubes) {
					IXQEQueryNode filter = applyNullsDetailFilterOnEdge(edge0set, measureSels, nodeFactory);
					mdxEdge0.addChildNonIndexed(filter);
				} else {
					mdxEdge0.addChildNonIndexed(edge0set);
				}
			} else {
				mdxEdge0.addChildNonIndexed(edge0set);
			}
			mdxQuery.addChildNonIndexed((IXQEQueryNode) mdxEdge0);
		}
		IXQEQueryNode edge1set = axisToSetNode(axis1, hierarchyToSelections, nodeFactory, false, useNativeEngine);
		if ( edge1set != null )
		{
			MDXEdge mdxEdge1 = (MDXEdge) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_EDGE);
			// Edge 1 is given edge ID 1.
			mdxEdge1.setEdgeID(1);
			if(useNullSuppression && !bStringMeasureOnEdge && !cubeIsUnderFed) {
				mdxEdge1.setMDXNonEmptyProperty(true); // set the NONEMPTY property = true
			}
			mdxEdge1.addChildNonIndexed(edge1set);
			mdxQuery.addChildNonIndexed((IXQEQueryNode) mdxEdge1);
		}
		MDXFromCube mdxFrom = (MDXFromCube) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_FROM_CUBE);
		mdxFrom.setPropertyValue("referencedCube", getCube());
		mdxFrom.setPropertyValue("dataSource", ((LOLAPCube)getCube()).getRuntreeDataSource());
		mdxFrom.setHaveVariablesBeenRead(false);
		mdxQuery.addChildNonIndexed(mdxFrom);
		
		// set the slicer to the where clause.
		IXQEQueryNode dimLine = axisToDimensionTuple(slicer, hierarchyToSelections, mhierarchyList, nodeFactory, useNativeEngine);
		if ( dimLine != null )
		{
			mdxQuery.addChildNonIndexed(dimLine);
		}

		// The TM1RULEDERIVED cell property is always requested.
		mdxQuery.getCellProperties().addCellProperty("TM1RULEDERIVED");

		// Native mode prefixes the MDX text with NATIVE_TM1_QUERY and a space.
		if(useNativeEngine) {
			mmdx = new StringBuilder(NATIVE_TM1_QUERY + " ");
			mmdx.append(mdxQuery.getMDX());
		} else {
			mmdx = new StringBuilder(mdxQuery.getMDQuery());
		}
		
	}
	
	/**
	 * Filler members disable the native engine for non-TMR sources; "qsUseNativeTM1Engine" is read
	 * first and the queryExecution key is used only when that returns false.
	 */
	public static Boolean useNativeTM1Engine(String dataSourceType) {
		// TMR data sources always use the native engine; otherwise it is used only
		// when filler members are disabled and the native engine is enabled in the configuration
		if (dataSourceType.equals("TMR")) {
			return Boolean.TRUE;
		}
		Boolean useNativeEngine = Boolean.FALSE;
		final XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		if( !configuration.getBooleanProperty(USE_FILLER_MEMBER_KEY, false)) 
		{
			useNativeEngine = configuration.getBooleanProperty("qsUseNativeTM1Engine",
					XQEConfiguration.DEFAULT_USE_NATIVE_TM1_ENGINE);
			if (!useNativeEngine) {
				useNativeEngine = configuration.getBooleanProperty("queryExecution.useNativeTM1Engine[@enabled]", false);
			}
		}
		
		return useNativeEngine;
	}
	
	/**
	 * Returns TRUE only when the configuration flag is set; the default is FALSE.
	 */
	public static Boolean checkSuppressQueryHintForTMR() {
		Boolean checkQueryHint = Boolean.FALSE;
		final XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		if(configuration.getBooleanProperty("queryExecution.checkSuppressQueryHintForTMR[@enabled]", false)) {
			checkQueryHint = true;
		}
		return checkQueryHint;
	}
	
	// creates tree representing a slicer.. as well as determines the list of
	// all 'hierarchies' that should be on the columns or rows as specifies in
	// this function. 
	private IXQEQueryNode axisToDimensionTuple(ArrayList<IHierarchy> axis, 
											   HashMap<IHierarchy, ArrayList<IMember>> hierToSelections,
											   List<IHierarchy> hierarchySet,
											   IXQENodeFactory nodeFactory,
											   boolean useNativeNames)
	{
		MDXDimensionLine dimLine = (MDXDimensionLine) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_DIMENSIONLINE);
		// construct a tuple to hold all the selections
		MDXTuple tuple = (MDXTuple) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
		dimLine.addChildNonIndexed(tuple);
		for ( int i=0;i<axis.size();i++ )
		{
			IHierarchy hier = axis.get(i);
			// check the slicer members to see if we have a tuple in this case
			ArrayList<IMember> selections = hierToSelections.get(hier);
			// Slicer hierarchies carry a single selection, so only the first member is used.
			IMember aMember = selections.get(0);
			// ensure that the slicer members are not added to the Hierarchy list, for the cases where multiple hierarchies of the same dimension
			// exist, and the selected hierarchy is not the default one, where only the slicer members of the default one are supposed to be created
			boolean excludedNotRenderedSlicerHierarchy = aMember instanceof LOLAPMemberProxy
					&& hier.getDimension().getHierarchyCount() > 1 //NOSONAR squid:S1067
					&& ((LOLAPMemberProxy)aMember).isMultiHierarchySlicer();
			//MUN is empty of factless member
			if (((IMemberCubics)aMember).isDummyMember()) {
				if (!keyFigureRegularDimension && !hier.getDimension().isAttributeDimension())
					factLessQuery = true;
				slicerMembers.add(aMember);
			}
			else {
				boolean addToWhereCondition = ((LOLAPCube)getCube()).addToWhereCondition(hier.getDimension(), aMember);
				// Removed members are kept out of the WHERE tuple but are still recorded in
				// slicerMembers.
				if (removeMember(aMember)) {
					// do not add the slicer unless we have to.
					addToWhereCondition = false;
				}

				if (addToWhereCondition) {
					IHierarchy hierarchy = ((LOLAPHierarchy) aMember.getHierarchy()).getModelHierarchy();
					// private Hierarchies
					if (mMediator.execute(LOLAPMediator.Condition.LESS_THAN, "11.8.00600.6",
							() -> !excludedNotRenderedSlicerHierarchy && hierarchy != null && !hierarchySet.contains(aMember.getHierarchy()))
							&& Boolean.TRUE.equals(mMediator.getResult())) {
						hierarchySet.add(hierarchy);	
					}
					if (mMediator.execute(LOLAPMediator.Condition.GREATER_OR_EQUAL, "11.8.00600.6",
							() -> hierarchy != null && !hierarchySet.contains(aMember.getHierarchy()))
							&& Boolean.TRUE.equals(mMediator.getResult())) {
						hierarchySet.add(hierarchy);
					}
					BaseMember member = (BaseMember) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);
					member.bind(aMember);
					if (useNativeNames) 
					{
						member.bindExternalName(getNativeName(aMember));
					}
					tuple.addChildNonIndexed(member);
				}
				slicerMembers.add(aMember);
			}
		}

		// An empty tuple returns null so no WHERE clause is emitted.
		if (tuple.getNumberChildren() == 0)
			return null;
		else
		    return dimLine;
	}

	
	public static IXQEQueryNode axisToSetNode(ArrayList<IHierarchy> axis, 
								 HashMap<IHierarchy, ArrayList<IMember>> dimToSelections,
								 IXQENodeFactory nodeFactory,
								 boolean useExactMembers,
								 boolean useNativeNames)
	{
		// Returns null when axis is empty, because the root then has no children; callers treat
		// null as "no edge to emit".
		AbstractMDXNode root = (MDXSet) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
		AbstractMDXNode currNode = root;

		// the following loop just sets the structure of the tuple tree (binary array).
		for ( int i=0;i<axis.size()-1;i++)
		{
			MDXCrossjoin crossjoin = (MDXCrossjoin) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
			currNode.addChildNonIndexed(crossjoin);
			currNode = crossjoin;
		}

		int selCount;
		int index;
		ILevel level;
        AbstractMDXNode set;
		// the following loop fills the tree constructed above. 
		for ( int i=0;i<axis.size();i++ )
		{
			// Once a crossjoin holds two children, filling moves up to its parent, so each later
			// hierarchy becomes the second operand one level higher; this relies on the chain
			// built above having exactly axis.size()-1 crossjoins.
			if (currNode.getNumberChildren() >= 2)
			{
				currNode = (MDXCrossjoin) currNode.getParent();
			}
			IHierarchy hierarchy = axis.get(i);

			ArrayList<IMember> selections = dimToSelections.get(hierarchy);
			
			set = (MDXSet) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
			currNode.addChildNonIndexed(set);

			// if we have no level members then we just add each of them to the crossjoin.
			selCount = selections.size();
			boolean levelBased = true;
			List<ILevel> levels = new ArrayList<ILevel>();
			// determine the selections for this hierarchy have no
			// level based members mixed in. If we then have levels
			// represented, then and only then do we add the prefixes
			// with level members etc.
			for ( int j=0;j<selCount;j++ )
			{
				// A member with no level stops the scan at once, so levels may hold only the
				// levels seen before it; levelBased is then false and the level list is used only
				// for the collapse check.
				level = selections.get(j).getLevel();
				if (level!=null)
				{
					if (level.isAutoGenerated())
						levelBased = false;
				}
				else
				{
		   			levelBased = false;
		   			break;
				}
				// add each distinct level only once
				for ( index=0;index<levels.size();index++ )
				{
					if (( levels.get(index)).equals(level))
						break;
				}
				// levels keeps distinct levels in first-seen order; the equals scan makes this
				// quadratic in the number of selections, which stays cheap only while selections
				// per hierarchy are few.
				if (index >= levels.size())
					levels.add(level);
			}

			// here we apply to heuristic. If we have more than a distance
			// number of members then we add the Parent.* sequence instead. 
			// Note that the heuristic is different if we use the
			// 'ensure authoring semantics' setting. When we use this
			// setting, the compare has to be exact.
			boolean useDotMembers = useDotMembers(selCount, hierarchy.getDimension(), useExactMembers);

			// .Members per level replaces the explicit member list only when every selection has a
			// non-generated level and the count heuristic holds; with useExactMembers the
			// heuristic has to match exactly.
			if (levelBased && (useDotMembers || useLevelDotMembers(selCount, levels, useExactMembers)))
			{
				// in this case, we want to add .Members for all levels
				for ( index=0;index<levels.size();index++ )
				{
					MDXMembers membersNode = (MDXMembers) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_MEMBERS);
					set.addChildNonIndexed(membersNode);
					AbstractMDXNode levelNode = (AbstractMDXNode) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_LEVEL);
					((BaseLevel) levelNode).bind(levels.get(index));
					membersNode.addChildNonIndexed(levelNode);
				}
			}
			else
			{
				// now we check for the need to collapse a member below this level.
				// this method may return more than one member.
				List<IMember> collapsedMembers = collapseMember(levelBased, selections, levels, useExactMembers);
				
				if ( collapsedMembers != null ) {
							
					// More than one collapsed member is handled with Generate over those members,
					// taking Descendants of the hierarchy's current member for each; a single
					// member is bound directly into Descendants.
					boolean buildGenerate = collapsedMembers.size() > 1;
					MDXGenerate generate = null;
					if ( buildGenerate ) {
						generate = (MDXGenerate) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_GENERATE);
						AbstractMDXNode memberSet = (MDXSet) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
						for ( IMember memberToBind : collapsedMembers ) {
							BaseMember mem = (BaseMember) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);
							mem.bind(memberToBind);
							if (useNativeNames) 
							{
								mem.bindExternalName(getNativeName(memberToBind));
							}
							memberSet.addChildNonIndexed(mem);
						}
						generate.addChildNonIndexed(memberSet);
					}
					
					// levels.get(0) assumes collapseMember returns non-null only when at least one
					// level was collected.
					level = levels.get(0);
		        
					IXQEQueryNode memberNode = null;
					if ( buildGenerate ) {
						memberNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CURRENTMEMBER);
						BaseHierarchy baseHierarchy = (BaseHierarchy) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
						baseHierarchy.bind(hierarchy);
						memberNode.addChildNonIndexed(baseHierarchy);
					} else {
						BaseMember mem = (BaseMember) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);
						mem.bind(collapsedMembers.get(0));
						if (useNativeNames) 
						{
							mem.bindExternalName(getNativeName(collapsedMembers.get(0)));
						}
						memberNode = mem;
					}
		     
					// we are going to collapse the member but then we need to get the descendants at the correct level...
					MDXDescendants desc = (MDXDescendants) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_DESCENDANTS);
					// we need to resolve the level as well... check only if the user selected 
					// a custom intermediate level.
					AbstractMDXNode levelNode = null;
					if ( level.isAutoGenerated() ) 
					{
						if ( useNativeNames )
						{
							AbstractMDXNumericValueExpression exp;
							if ( buildGenerate ) 
							{
								// For Generate, the native-name depth is computed per member as
								// target level index minus the current member's level ordinal,
								// because the starting level differs per collapsed member.
								MDXNumericConstant levelIndex = MDXBuilder.buildMDXNumericConstant(nodeFactory, level.getIndex());
								IXQEQueryNode currentMemberNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CURRENTMEMBER);
                                BaseHierarchy baseHierarchy = (BaseHierarchy) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
                                baseHierarchy.bind(hierarchy);
	                            currentMemberNode.addChildNonIndexed(baseHierarchy);
	                            MDXLevel currentMemberLevel = (MDXLevel) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_LEVEL);
	                            currentMemberLevel.addChildNonIndexed(currentMemberNode);
	                            MDXOrdinal currentMemberLevelOrdinal = (MDXOrdinal) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_ORDINAL);
	                            currentMemberLevelOrdinal.addChildNonIndexed(currentMemberLevel);
	                            MDXNumericOperator subtract = (MDXNumericOperator)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR);
	                            subtract.setOperatorProperty(0);
	                            subtract.addChildNonIndexed(levelIndex);
	                            subtract.addChildNonIndexed(currentMemberLevelOrdinal);
	                            exp = subtract;
							} 
							else
							{
								// so set the level node as the distance to the current member
								// ie. this member is say level 3, the other levels are level 4 and level 5
								// so the distance is 2.
								MDXNumericConstant levelDistance = MDXBuilder.buildMDXNumericConstant(nodeFactory, 
											level.getIndex() - collapsedMembers.get(0).getLevel().getIndex());
	                            exp = levelDistance;								
							}
	                        levelNode = exp; 
						}
						else // use plain text
						{
							levelNode = (MDXLevels) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_LEVELS);
							BaseHierarchy baseHierarchy = (BaseHierarchy) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
							baseHierarchy.bind(hierarchy);
							levelNode.addChildNonIndexed(baseHierarchy);
							MDXNumericConstant atLevel = MDXBuilder.buildMDXNumericConstant(nodeFactory, level.getIndex());
							levelNode.addChildNonIndexed(atLevel);
						}
					} 
					else
					{
						levelNode = (AbstractMDXNode) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_LEVEL); 
						((BaseLevel) levelNode).bind(level);
					}
					desc.addChildNonIndexed(memberNode);
					desc.addChildNonIndexed(levelNode);

					if ( buildGenerate ) {
						generate.addChildNonIndexed(desc);
						set.addChildNonIndexed(generate);
					} else {
						set.addChildNonIndexed(desc);
					}
				}
				else
				{
					if (!levelBased && useDotMembers)
					{
						// in this case, we want to add .Members for the hierarchy
						MDXMembers membersNode = (MDXMembers) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_MEMBERS);
						set.addChildNonIndexed(membersNode);
						AbstractMDXNode hierNode = (AbstractMDXNode) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
						((BaseHierarchy) hierNode).bind(hierarchy);
						membersNode.addChildNonIndexed(hierNode);
					}
					else // add each regular member
					{
						for ( int j=0;j<selCount;j++ )
						{
							IMember m = selections.get(j);
							
							if (removeMember(m) == false)
							{
								BaseMember mem = (BaseMember) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);
								mem.bind(m);
								if (useNativeNames) 
								{
									mem.bindExternalName(getNativeName(m));
								}
								set.addChildNonIndexed(mem);
							}
						}
					}
				}

			}
		}
		if (root.getNumberChildren() == 0)
			return null;
        else
		    return root;
	}

    private static String getNativeName(IMember m)
    {
        // Only the first ".[@MEMBER]" segment is removed from the unique name; other parts of the
        // name stay as they are.
        return m.getUniqueName().replaceFirst("\\.\\[@MEMBER\\]", "");
    }

	private  IXQEQueryNode applyNullsDetailFilterOnEdge(IXQEQueryNode edgeSet, ArrayList<IMember> measureSels,
			IXQENodeFactory nodeFactory) {
		// With no measures selected there is nothing to test, so the edge set is returned
		// unfiltered.
		if(measureSels.isEmpty()) {
			return edgeSet;
		}

		IXQEQueryNode mdxFilter = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_FILTER);
		mdxFilter.addChildNonIndexed(edgeSet);

		AbstractMDXBooleanExpression result = null;
		for(int i = 0; i < measureSels.size(); i ++) {
			IXQEQueryNode value = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_VALUE);
			IXQEQueryNode tuple = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
			value.addChildNonIndexed(tuple);
			//add member
			BaseMember baseMember = (BaseMember) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);
			IMember memberToBind = measureSels.get(i);
			baseMember.bind(memberToBind);
			baseMember.bindExternalName(getNativeName(memberToBind));
			tuple.addChildNonIndexed(baseMember);

			//create condition
			AbstractMDXBooleanExpression curCondition;
			final IDataType dataType = memberToBind.getDataType();
			// Text measures are tested as not (measure is null member); numeric measures use a
			// comparison against NULL with operator type 2.
			if(dataType.isTextType()) {
				//TM1 NULL comparison works in a weird way,
				//so to create [measure] IS NOT NULL we have to write: (not([measure] is [#NULL!]))
				MDXNot mdxNot = (MDXNot) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NOT);
				MDXIs mdxIs = (MDXIs) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_IS);
				MDXNullMember mdxNullMember = (MDXNullMember) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NULL_MEMBER);

				mdxIs.addChildNonIndexed(baseMember);
				mdxIs.addChildNonIndexed(mdxNullMember);

				mdxNot.addChildNonIndexed(mdxIs);

				curCondition = mdxNot;
			} else {
				//for now [NotEqual <> NULL] should work
				MDXComparisonOperator mdxComparison = (MDXComparisonOperator) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR);
				mdxComparison.setOperatorType(MDXComparisonOperator.COMP_OP_NEQ);
				MDXNull mdxNull = (MDXNull) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NULL);
				mdxComparison.addChildNonIndexed(value);
				mdxComparison.addChildNonIndexed(mdxNull);

				curCondition = mdxComparison;
			}

			// Conditions are combined with left-nested ORs, so a row is kept when any selected
			// measure has a value.
			if(null == result) {
				//this is the first condition
				result = curCondition;
			} else {
				//we have more conditions so we need to OR them all
				MDXOr mdxOr = (MDXOr) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_OR);
				mdxOr.addChildNonIndexed(result);
				mdxOr.addChildNonIndexed(curCondition);
				result = mdxOr;
			}
		}
		mdxFilter.addChildNonIndexed(result);
		return mdxFilter;
	}
}
