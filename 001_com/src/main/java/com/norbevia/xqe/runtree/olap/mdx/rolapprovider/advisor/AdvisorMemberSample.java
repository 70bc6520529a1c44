/*
 * Picks a small set of hierarchy members to sample fact data on, and reports how much of the fact
 * data that set covers. setSamplingLevel stores the cube, measure, hierarchy and level. It then
 * runs one aggregate query that projects every level key of the hierarchy in level order, then the
 * measure, then a row count, and copies each returned row into mInnerJoinResultSet. From those
 * rows it records per-level distinct member counts and fills two samples: the single row whose
 * count is nearest the average, and a contiguous run of rows from the middle. The getters build
 * filter strings and fact-row ratios from those samples, so setSamplingLevel must run before any
 * of them.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPQueryResultIterator;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryResultIteratorFactory;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.RolapQueryHelper;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.List;

public class AdvisorMemberSample {
	private ROLAPMetaCube cubeModel;
	private ROLAPMetaMeasure metaMeasure;
	private ROLAPMetaHierarchy samplingHierarchy;
	private ROLAPMetaLevel samplingLevel;
    /**
     * Level keys of every hierarchy level, in hierarchy order; a key's position in this list is
     * its column index in each stored row, which attributeIndex relies on.
     */
    private ArrayList<ROLAPMetaAttribute> keysToProject = new ArrayList<ROLAPMetaAttribute>();
    private static final String SAMPLE_NAME = "sampling_query_name";
    /**
     * One array per query row: the key columns in keysToProject order, then the measure, then the
     * count as the last column.
     */
    private List<IValue[]> mInnerJoinResultSet = new ArrayList<IValue[]>();
    /**
     * Holds the row chosen by selectSingleSamplingMember.
     */
    private List<IValue[]> singleMemberResultSet = new ArrayList<IValue[]>();
    /**
     * Holds the contiguous middle rows chosen by selectMultipleSamplingMember.
     */
    private List<IValue[]> multipleMemberResultSet = new ArrayList<IValue[]>();
    private List<IValue[]> sampleOfResultSet = new ArrayList<IValue[]>();
    /**
     * Indexed by a level's position in the hierarchy, as AdvisorUtils.getLevelIndex returns it.
     */
    private List<List<String>> levelFilters = new ArrayList<List<String>>();
    /**
     * One generator per key of the sampling level, each built with that key's column ordinal.
     */
    private List<AdvisorSampleFilterPartGenerator> mFilterParts = new ArrayList<AdvisorSampleFilterPartGenerator>();
    /**
     * One entry per hierarchy level, in level order: the number of distinct members of that level
     * seen in the query rows.
     */
    private List<Integer> levelCardinalityBasedOnFactData = new ArrayList<Integer>();
    /**
     * Sum of the count column over all query rows; the denominator of every sampling rate.
     */
    private long totalFactRowCount = 0L;
    private boolean enableTestFeatures = false;
	protected static final XQELogger INFO_LOGGER =  ROLAPLog.getLogger("ROLAPAggregateAdvisor");
	
	private static final double HUNDRED_PERCENT = 100.0;
	private static final double MAX_SAMPLING_RATE = 0.05; // subset of members is at most 5% of the total member count
	private static final int MAX_NUM_SAMPLING_MEMBERS = 7; // fixed upper limit on the number of sampling members
	
	// aSamplingLevel = the level we want to sample
	public void setSamplingLevel(
			ROLAPMetaCube aCubeModel,
    		ROLAPMetaMeasure aMetaMeasure,
			ROLAPMetaHierarchy aSamplingHierarchy, 
			ROLAPMetaLevel aSamplingLevel,
			boolean anEnableTestFeatures){
		
		// Each call replaces the model fields and rebuilds every list except levelFilters from a
		// fresh query.
		INFO_LOGGER.log("Set sampling level - begin");

		cubeModel = aCubeModel;
		metaMeasure = aMetaMeasure;
		samplingHierarchy = aSamplingHierarchy;
		samplingLevel = aSamplingLevel;
    	enableTestFeatures = anEnableTestFeatures;
		INFO_LOGGER.log("enableTestFeatures = " + enableTestFeatures);

    	// Order matters: the result lists are reset, the query fills mInnerJoinResultSet, and the
    	// selection then reads it. levelFilters is not reset by init.
    	init();
    	obtainSampleDimensionMembersUsedInFact();
    	selectMembersToUseWhenSampling();

		INFO_LOGGER.log("Set sampling level - end");
	}

	/**
	 * Lists are replaced, not cleared, so a list handed out earlier by getActualLevelCardinalties
	 * keeps its old contents.
	 */
	private void init(){
		mInnerJoinResultSet = new ArrayList<IValue[]>();
		singleMemberResultSet = new ArrayList<IValue[]>();
		multipleMemberResultSet = new ArrayList<IValue[]>();
		sampleOfResultSet = new ArrayList<IValue[]>();

		mFilterParts = new ArrayList<AdvisorSampleFilterPartGenerator>();
		keysToProject = new ArrayList<ROLAPMetaAttribute>();
		levelCardinalityBasedOnFactData = new ArrayList<Integer>();
	}

	private void obtainSampleDimensionMembersUsedInFact(){
		INFO_LOGGER.log("Obtain members of the sampling dimension that are used by the fact - begin");
		
    	int attributeOrdinal = -1; // needed to get correct place in the value sets when we query by attribute id
    	
        // Ordinals run across all levels. For example, with a first level keyed {A} and a sampling
        // level keyed {B, C}, the keys get A=0, B=1, C=2, and filter parts are made for B at 1 and
        // C at 2.
        for (ROLAPMetaLevel level : samplingHierarchy.getLevels()){
        		for (ROLAPMetaAttribute attribute: level.getLevelKeys()){
        			attributeOrdinal++;
        			// Columns are projected in this order, so attributeIndex relies on it;
        			// keysToProject is reset by init, so each call to setSamplingLevel adds each key
        			// once.
        			keysToProject.add(attribute);        		
        			
        			// filter parts are only created for the keys of the sampling level
            		if (level.getName().equals(samplingLevel.getName())){
            	        // The ordinal matches the column index because keysToProject is filled in
            	        // the same order and projected first.
            	        mFilterParts.add(new AdvisorSampleFilterPartGenerator(
            	        		attribute, 
            	        		attributeOrdinal));
            		}
        		}
        }

        
        // build the set of data items (without the filter items) to run the query that will fetch the members of the sampling dimension used by the fact table
        List<String[]> dataItemsInfo = new ArrayList<String[]>();
        // Each data item is a name and expression pair. Keys come first, so column i of a row
        // belongs to keysToProject.get(i), and the count added last is always the last column,
        // which countResultSet and selectSingleSamplingMember read.
        for (ROLAPMetaAttribute attr : keysToProject){
        	dataItemsInfo.add(new String[]{
        			attr.getName(), 
        			attr.getQueryItem()});
        }
        // -> add measure
        dataItemsInfo.add(new String[]{
        		metaMeasure.getName(), 
        		metaMeasure.getQueryItem()});
        
        // -> count(1)
        dataItemsInfo.add(new String[]{"IBMAdvisorCount", "count(1)"});
        
        // Appends to mInnerJoinResultSet, which init has just emptied.
        runQuery(dataItemsInfo);

        
		INFO_LOGGER.log("Obtain members of the sampling dimension that are used by the fact - end");
	}
	
	@SuppressWarnings("unchecked")
	private void runQuery(List<String[]> dataItemsInfo) {
		INFO_LOGGER.log("Execute V5 query to fetch members - begin");
		
		// Builds and plans an aggregate query set on the cube from the name and expression pairs.
		QueryHelper.AggregateQuerySetBuilder aggrQuerySetBuilder = new QueryHelper.AggregateQuerySetBuilder(cubeModel.getName(), SAMPLE_NAME, dataItemsInfo, null);
		PlannedV5QuerySet plannedQuery = QueryHelper.planV5QuerySet(cubeModel.getName(), aggrQuerySetBuilder);
    	INFO_LOGGER.log(String.format("\nSQL to fetch sampling dimension members\n%s\n", 
    			getPlannedQuerySql(plannedQuery)));

        RSAPIDataset dataset = RolapQueryHelper.getDataset(
        		SAMPLE_NAME,
        		plannedQuery);

        // build the execution environment
    	QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
    	// The cube's account manager serves as the request executor for this internal query.
    	ROLAPCube myCube = ROLAPCubeManager.getInstance().getCube(cubeModel.getName());
    	envHelper.setCMRequestExecutor(myCube.getAccountManager());
    	envHelper.setInternalUse(true);
    	envHelper.setUpEnvironment(true);
    	ROLAPContext.setRelQueryExecuting();

        ExecutionEnvironment execEnv = envHelper.getExecutionEnvironment();
        IROLAPQueryResultIterator rolapQueryResultIterator = ROLAPQueryResultIteratorFactory.getIterator(dataset, execEnv);
        // get members
        while (rolapQueryResultIterator.hasNext()) {
            // Each column is stored as value.copy() in a new array sized to the row, and these
            // rows are kept after the iterator is closed below.
            IValue[] values = rolapQueryResultIterator.next().getColumns();

            mInnerJoinResultSet.add(new IValue[values.length]);
            IValue[] resultSetElementReference = mInnerJoinResultSet.get(mInnerJoinResultSet.size() - 1);
            
            int ii = 0;
            for (IValue value : values){
            	resultSetElementReference[ii++] = (IValue)value.copy();
            }
        }
        rolapQueryResultIterator.close();

        envHelper.tearDownEnvironment();

		INFO_LOGGER.log("Execute V5 query to fetch members - end");
	}
	
	 /**
	 * Extract querySet SQL for planned query.
	 * 
	 * @param pQuerySet
	 *            planned query set
	 * @return SQL as a string, or empty string "" if none found
	 */
	private String getPlannedQuerySql(final PlannedV5QuerySet pQuerySet) {
		// Only the first XSQL descendant is used; with none, the empty string is returned and
		// logged.
		String sql = "";
		final IXQEQueryNode[] sqls = pQuerySet.getDescendantsOfType(
				XNodeTypeEnum.XSQL, false);
		if (sqls != null && sqls.length > 0) {
			XSql sqlNode = (XSql) sqls[0];
				sql = sqlNode.getSqlText();
		}
		return sql;
	}
	
	private void selectMembersToUseWhenSampling(){
		
		INFO_LOGGER.log("Select the subset of members to use when sampling");
		
		traceResultSet(mInnerJoinResultSet);

		// Must be set before getSampleOfMembersOriginal, which divides by it and uses it as the
		// starting delta.
		totalFactRowCount = countResultSet(mInnerJoinResultSet);
		traceHierarchyMembers();
		determineActualLevelCardinalties();
		
		getSampleOfMembersOriginal();
	}
	
	/**
	 * Walks the levels from the first down and picks the first level where 100 divided by its
	 * distinct member count is below 5, that is, one with more than 20 members; if none qualifies
	 * it falls back to samplingLevel. It then adds every query row that belongs to that level's
	 * middle member to sampleOfResultSet.
	 */
	protected void selectLogicalSamplingLevel(){
		INFO_LOGGER.log("Select logical sampling level - begin");

		ROLAPMetaLevel logicalSamplingLevel = null;
		for (ROLAPMetaLevel level : samplingHierarchy.getLevels()){
			List<IValue[]> levelMembers = getLevelMembers(level);
			// For example, 25 members give 4.0, which is below 5 and selects the level, while 20
			// members give exactly 5.0, which does not.
			double pctOfReferencedMembersInLevel = HUNDRED_PERCENT / levelMembers.size();
			INFO_LOGGER.log(String.format("Level %s has %d members (%.4f %% estimated sampling rate)", level.getName(), levelMembers.size(), pctOfReferencedMembersInLevel));

			if (logicalSamplingLevel == null){
				if (pctOfReferencedMembersInLevel < HUNDRED_PERCENT * MAX_SAMPLING_RATE){
					logicalSamplingLevel = level;
				}
			}
			
			// Clears only the locally built list, not the query rows.
			levelMembers.clear();
		}
		
		if (logicalSamplingLevel == null){
			logicalSamplingLevel = samplingLevel;
		}
		
		INFO_LOGGER.log("Selected logical sampling level " + logicalSamplingLevel.getName());
		
		// we just take one member for the logical sampling level
		List<IValue[]> samplingLevelMembers = getLevelMembers(logicalSamplingLevel);
		// With 25 distinct members this picks index 12.
		IValue[] memberToSampleOn = samplingLevelMembers.get(samplingLevelMembers.size()/2); // start with the middle member
		
		// get the rows of the result set that belong to the selected member of the logical sampling level
		List<IValue[]> membersFromOriginalSamplingLevel = getSubsetOfMembers(logicalSamplingLevel, memberToSampleOn, samplingLevel, mInnerJoinResultSet);
		for (IValue[] member : membersFromOriginalSamplingLevel){
			this.sampleOfResultSet.add(member);
		}
		
		traceResultSet(sampleOfResultSet);
		INFO_LOGGER.log(String.format("Selected %d of %d members for sampling", this.sampleOfResultSet.size(), mInnerJoinResultSet.size()));
		
		INFO_LOGGER.log("Select logical sampling level - end");
	}

	private void traceResultSet(List<IValue[]> resultSet){
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Result set has %d rows\n", resultSet.size()));
		sb.append(valuesSetAsString(resultSet));
		
		INFO_LOGGER.log(sb.toString());
	}
	
	/**
	 * Up to 20 rows are shown in full. Above that, the first and last 10 are shown around an
	 * ellipsis, so 25 rows show indexes 0 to 9 and 15 to 24.
	 */
	private String valuesSetAsString(List<IValue[]> resultSet){
		StringBuilder sb = new StringBuilder();
		final int maxValuesToShow = 20;
		
		if (resultSet.size() <= maxValuesToShow){
			for (IValue[] values : resultSet){
				sb.append(valuesAsString(values));
				sb.append('\n');
			}
		}
		
		else{
			// show the first and last 10 rows
			for (int index = 0; index <= 9; index++){
				IValue[] values = resultSet.get(index);
				sb.append(valuesAsString(values));
				sb.append('\n');
			}
			sb.append("  ... \n");

			for (int index = resultSet.size() - 10; index <= resultSet.size() - 1; index++){
				IValue[] values = resultSet.get(index);
				sb.append(valuesAsString(values));
				sb.append('\n');
			}
		}
		
		return sb.toString();
	}
	
	private String valuesAsString(IValue[] values){
		StringBuilder sb = new StringBuilder();
		for (IValue value : values){
			sb.append(value.toString());
			sb.append(';');
		}
		return sb.toString();
	}
	
	/**
	 * Adds one entry per level, so after init the list length equals the number of levels.
	 */
	private void determineActualLevelCardinalties(){		
		for (ROLAPMetaLevel level : samplingHierarchy.getLevels()){
			List<IValue[]> levelMembers = getLevelMembers(level);
			levelCardinalityBasedOnFactData.add(levelMembers.size());
		}
	}
	
	private void traceHierarchyMembers(){
		StringBuilder sb = new StringBuilder();
		sb.append("Hierarchy level key attributes:\n");
    	for (ROLAPMetaLevel level : samplingHierarchy.getLevels()){
    		for (ROLAPMetaAttribute attribute: level.getLevelKeys()){
    			sb.append(level.getName() + ' ' + attribute.getName() + '\n');
    		}
    	}
		INFO_LOGGER.log(sb.toString());

		INFO_LOGGER.log("Members of hierarchy " + samplingHierarchy.getName());
    	for (ROLAPMetaLevel level : samplingHierarchy.getLevels()){
    		traceLevelMembers(level);
    	}
	}
	
	/**
	 * The clear at the end affects only this temporary list of distinct members.
	 */
	private void traceLevelMembers(ROLAPMetaLevel level){
		StringBuilder sb = new StringBuilder();
		List<IValue[]> levelMembers = getLevelMembers(level);
		sb.append(String.format("Level %s has %d members\n", level.getName(), levelMembers.size()));
		sb.append(valuesSetAsString(levelMembers));
	
		INFO_LOGGER.log(sb.toString());
		
		levelMembers.clear();
	}
	
	
	// get the rows whose member at searchLevel equals searchMember
	private List<IValue[]> getSubsetOfMembers(
			ROLAPMetaLevel searchLevel,
			IValue[] searchMember,
			ROLAPMetaLevel fetchLevel,
			List<IValue[]> resultSet
			){
		// Returns the stored row arrays themselves, not copies, in result-set order.
		List<IValue[]> members = new ArrayList<IValue[]>();

		for (IValue[] resultSetRow : resultSet){
			IValue[] member = getMember(searchLevel, resultSetRow);
			if (equals(member, searchMember)){
				members.add(resultSetRow);
			}
		}
		
		return members;
	}

	private List<IValue[]> getLevelMembers(ROLAPMetaLevel level){
		List<IValue[]> members = getLevelMembers(level, mInnerJoinResultSet);
		return members;
	}
	
	// get a collection of the distinct members from the level
	private List<IValue[]> getLevelMembers(ROLAPMetaLevel level, List<IValue[]> resultSet){
		List<IValue[]> members = new ArrayList<IValue[]>();

		for (IValue[] resultSetRow : resultSet){
			IValue[] member = getMember(level, resultSetRow);

			if (! isMemberInCollection(members, member)){
				members.add(member);
			}
		}
		
		return members;
	}

	/**
	 * Gathers the level's key columns, found by matching attribute names against keysToProject.
	 */
	private IValue[] getMember(ROLAPMetaLevel level, IValue[] resultSetRow){
		IValue[] member = new IValue[level.getLevelKeys().size()];

		int index = -1;
		for (ROLAPMetaAttribute attribute : level.getLevelKeys()){
			index++;
			IValue member_value = resultSetRow[attributeIndex(attribute)];
			member[index] = member_value;
		}

		return member;
	}
	
	private boolean isMemberInCollection(List<IValue[]> members, IValue[] memberToCheck){
		for (IValue[] member : members){
			if (equals(member, memberToCheck)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Compares element by element with IValue.equals over member1's length; callers pass two
	 * members of the same level, so the lengths match.
	 */
	private boolean equals(IValue[] member1, IValue[] member2){
		for (int i = 0; i < member1.length; i++){
			if (! member1[i].equals(member2[i])){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns -1 when no projected key has the same name.
	 */
	private int attributeIndex(ROLAPMetaAttribute attribute){
		int index = -1;
		for (ROLAPMetaAttribute keyAttribute : keysToProject){
			index++;
			if (keyAttribute.getName().equals(attribute.getName())){
				return index;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the live list, which the next setSamplingLevel replaces rather than updates.
	 */
	public List<Integer> getActualLevelCardinalties(){
		return levelCardinalityBasedOnFactData;
	}
	
	/**
	 * Returns null when the level is not found in the sampling hierarchy.
	 */
	public List<String> getSamplingFilterStrings(ROLAPMetaLevel level){
		List<String> filterStrings = null;
		int levelIndex = AdvisorUtils.getLevelIndex(samplingHierarchy, level.getName());
		if (levelIndex >= 0){
			return levelFilters.get(levelIndex);
		}
		
		return filterStrings;
	}
	
	public List<String> getSingleMemberSamplingFilterStrings(){
		return getSamplingFilterStrings(singleMemberResultSet);
	}

	public List<String> getMultipleMemberSamplingFilterStrings(){
		return getSamplingFilterStrings(multipleMemberResultSet);
	}

	/**
	 * Produces one string per sampling-level key, in key order, each built by its generator from
	 * the sample rows.
	 */
	private List<String> getSamplingFilterStrings(List<IValue[]> sampleResultSet){
		List<String> filterStrings = new ArrayList<String>();
		for (AdvisorSampleFilterPartGenerator generator : mFilterParts){
			filterStrings.add(generator.getSamplingFilterPart(sampleResultSet));
		}
		
		return filterStrings;
	}
	
	public void getSampleOfMembersOriginal(){
		INFO_LOGGER.log("Select a set of contiguous members to use when sampling");

		selectSingleSamplingMember();
		selectMultipleSamplingMember();
	}

	// design: select the member with a fact row count that is closest to the average fact rows per member over all members
	private void selectSingleSamplingMember(){
		// Integer division: a total of 1000 over 3 rows gives 333. Counts of 100, 350 and 550 then
		// give deltas of 233, 17 and 217, so the second row is picked; because the test is strict,
		// a tie keeps the earlier row.
		long averageRowsPerMember = totalFactRowCount / mInnerJoinResultSet.size();
		long smallestDelta = totalFactRowCount;
		IValue[] selectedMember = null;
				
		for (IValue[] values : mInnerJoinResultSet){
			// the count is the last column
			IValue value = values[values.length - 1];
			
			// The count is parsed from its string form as a double and truncated, so both integer
			// and decimal text are accepted.
			long rows = (long)Double.parseDouble(value.toString());

			long currDelta = Math.abs(averageRowsPerMember - rows);
			if (currDelta < smallestDelta){
				smallestDelta = currDelta;
				selectedMember = values;
			}
		}
		
		this.singleMemberResultSet.add(selectedMember);
		recordSamplingMemberInformation(singleMemberResultSet);
	}
	
	// select a contiguous group of members from the middle of the result set;
	// at most MAX_SAMPLING_RATE of all members, at least one and never more than MAX_NUM_SAMPLING_MEMBERS
	private void selectMultipleSamplingMember(){
		int startIndex;
		int sampleLength;
		
		int totalMemberCount = mInnerJoinResultSet.size();
		// For 100 rows, 5% is 5 and min(7, 5) is 5, so the start is (100 - 5) / 2 = 47 and rows 47
		// to 51 are taken. For 400 rows, 20 is capped to 7 and the start is 196. For 10 rows, 0.5
		// truncates to 0, is raised to 1, and only row 4 is taken.
		int maxNumSamplingMembersUsingSamplingRate = Math.max(1, (int) (MAX_SAMPLING_RATE * (double) totalMemberCount));
		int numSamplingMembers = Math.min(MAX_NUM_SAMPLING_MEMBERS, maxNumSamplingMembersUsingSamplingRate);
		if (totalMemberCount > numSamplingMembers){
			startIndex = (totalMemberCount - numSamplingMembers) / 2;
			sampleLength = numSamplingMembers;
		}
		else{
			// Reached only when there are no rows or one row, since numSamplingMembers is at least
			// 1 and at most about 5% of the rows; every row is then taken.
			startIndex = 0;
			sampleLength = totalMemberCount;
		}
		
		for (int ii = startIndex; ii < (sampleLength + startIndex); ii++){
			this.multipleMemberResultSet.add(mInnerJoinResultSet.get(ii));
		}
		
		recordSamplingMemberInformation(multipleMemberResultSet);
	}
	
	private void recordSamplingMemberInformation(List<IValue[]> sampleResultSet){
		traceResultSet(sampleResultSet);
		// Compares rows, not fact rows; for example, 5 of 100 gives 0.050000.
		double ratioOfSampleMembersToTotalMembers = (1.0 * sampleResultSet.size()) / mInnerJoinResultSet.size();
		INFO_LOGGER.log(String.format("Selected %,d of %,d members for sampling, ratio = %.6f", 
				sampleResultSet.size(), 
				mInnerJoinResultSet.size(),
				ratioOfSampleMembersToTotalMembers));

		long sampledFactRowCount = countResultSet(sampleResultSet);
		// The share of the total count that the sample rows carry.
		double ratioOfSampleFactRowsToTotalFactRows = (1.0 * sampledFactRowCount) / (1.0 * this.totalFactRowCount);
		INFO_LOGGER.log(String.format("Selected %,d of %,d fact rows for sampling, ratio = %.6f", 
				sampledFactRowCount, 
				this.totalFactRowCount,
				ratioOfSampleFactRowsToTotalFactRows));
	}
	
	/**
	 * For example, a selected row counting 350 of 1000 fact rows gives 0.35.
	 */
	public double getSingleMemberSamplingRate(){
		long sampledFactRowCount = countResultSet(singleMemberResultSet);
		double ratioOfSampleFactRowsToTotalFactRows = (1.0 * sampledFactRowCount) / (1.0 * this.totalFactRowCount);
		return ratioOfSampleFactRowsToTotalFactRows;
	}
		
	public double getMultipleMemberSamplingRate(){
		long sampledFactRowCount = countResultSet(multipleMemberResultSet);
		double ratioOfSampleFactRowsToTotalFactRows = (1.0 * sampledFactRowCount) / (1.0 * this.totalFactRowCount);
		return ratioOfSampleFactRowsToTotalFactRows;
	}
	
	/**
	 * Adds up the last column, the count, of each row; an empty list gives 0.
	 */
	private long countResultSet(List<IValue[]> resultSet){
		long rows = 0;
		for (IValue[] values : resultSet){
			// the count is the last column
			IValue value = values[values.length - 1];
			rows += (long)Double.parseDouble(value.toString());
		}
		
		return rows;
	}
}
