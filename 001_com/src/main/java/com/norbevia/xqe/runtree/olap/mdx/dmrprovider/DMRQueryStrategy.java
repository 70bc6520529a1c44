/*
 * Loads cell values of a DMR cube into an interpreter result set and into cubelet storage. execute
 * splits the requested cross-joined set into subqueries, and fetchFromCubelets routes each one.
 * Measures are split into reusable and non-reusable groups; a pushdown manager is tried first, and
 * otherwise values come from the local cubelet or, for reused cubes, from the global cubelet under
 * its read lock. Cells that storage cannot supply are grouped into combinations, and each
 * combination becomes a tabular query whose rows RowHandler maps back to member tuples, adds to
 * the result set and records in a ParamDefinition that is then written to storage. Constant
 * allocation copies values of scope-level ancestors down to lower members, and a preload path
 * builds the same query groups and runs them on a thread pool. The dimension-to-index map, the
 * query-name-to-scope-member map and the optional preloading strategy are instance state shared by
 * all these paths.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.AllocationRule;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.wrapper.DimensionWrapper;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryAggregateOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryGroup;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryGroupWorker;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryResult;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination.AggregateCombination;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination.Combination;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination.CrossJoinedSetDecomposer;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination.MeasureSelection;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination.Selection;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIRowCallback;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.AbstractResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterRuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.IPipelineResultSet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.AdaptiveCubeletStorageManager;
import com.norbevia.xqe.runtree.olap.mdx.util.SymmetricSubqueryIterator;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQuery;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.DMRPushdownAdapter;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.IPushdownAdapter;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanUtilities;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.monitor.ResourceMonitor;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * Stateful strategy: one instance keeps the lazily built dimension index map and the accumulated
 * scope members between calls. It also consults the optional preloading strategy when deciding
 * whether to load lowest levels and whether missing cells are fetched.
 */
public class DMRQueryStrategy extends QueryStrategy {

	/**
	 * Upper bound on the number of combinations for which
	 * checkIfSummaryFactPatternExistsInCombinations looks for the summary fact pattern; with 9 or
	 * more combinations it returns false.
	 */
	public static final int MAX_COMBINATION_SIZE_TO_OPTIMIZE=8;
	
	/**
	 * Row cap that combinationToV5Query applies through setNumberOfRowsToRetrieve when the cube
	 * runs only for validation; aggregate queries built by combinationAggregateToV5Query get no
	 * cap.
	 */
	protected static final Integer NUMEROFROWS_EXECUTE_FOR_VALIDATE = 50;

	/**
	 * Filled once by getDimToIndexMap. RowHandler and populateKeyMapping read this field directly,
	 * so getDimToIndexMap must have run first; combinationToV5Query and
	 * combinationAggregateToV5Query call it before any query or row handler exists.
	 */
	private Map<IDimension, Integer> dimToIndex = null;

	/**
	 * Keyed by query name. Each key collects the ancestor members that stood in for selected
	 * members when those members sat below the measure's scope level. It also collects the scope
	 * members chosen for dimensions whose scope level is not a relational column.
	 */
	MultiValueMap queryNameToScopeMember = new MultiValueMap();
	
	/**
	 * May be null. populateKeyMapping then always adjusts projected levels to the lowest level,
	 * and needPreciseLoading reports false.
	 */
	private DMRQueryStrategyPreCellLoading preLoadingStrategy = null;
	

	public void setPreLoadingStrategy(DMRQueryStrategyPreCellLoading qs){
		preLoadingStrategy=qs;
	}
	
	/**
	 * When preloading is active the whole set goes to the cubelets in one piece. Otherwise it is
	 * cut into subqueries first, and every piece fills the same result set.
	 */
	@Override
	public void execute(CrossJoinedSet cjs, IResultSet resultSet)
			throws InterpreterException {
		
		DMRCube cube = (DMRCube) getCube();
		// The timer is stopped in the finally block, so it also stops when fetching throws or
		// returns early.
		ZipiTimer zipiTimer = ZipiBridge.startTimer("FetchDMRCellValues", ZipiContext.getQRDName());

		try{
		
			if (preLoadingStrategy !=null && preLoadingStrategy.getPreLoading()){
				fetchFromCubelets(cjs, (AbstractResultSet)resultSet, cube);
				return;
			} 
			
			IDataSourceCapabilities capabilities = null;
			// Without an execution environment or data source, capabilities stay null and both
			// split thresholds keep their -1 defaults.
			ExecutionEnvironment ee = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
			if(ee != null) {
				IDataSource ds = ee.getDataSource();
				if(ds != null) {
					capabilities = ds.getCapabilities();
				}
			}
			else {
				capabilities = null;
			}

			// A data source that does not define these capabilities leaves the -1 values; they are
			// passed unchanged to SymmetricSubqueryIterator.
			int minExcessTuplesForSplitQuery = -1;
			int excessTuplesRatioForSplitQuery = -1;
			if(capabilities != null) {
				minExcessTuplesForSplitQuery   = capabilities.getIntegerValue( "lolap.minExcessTuplesForSplitQuery", -1);
				excessTuplesRatioForSplitQuery = capabilities.getIntegerValue( "lolap.excessTuplesRatioForSplitQuery", -1);
			}

			StringBuilder strBldr = new StringBuilder();
			SymmetricSubqueryIterator iterator = new SymmetricSubqueryIterator ( cjs, 
																				 minExcessTuplesForSplitQuery, 
																				 excessTuplesRatioForSplitQuery, 
																				 true, 
																				 strBldr);
			
			// Each sub cross-joined set is fetched separately, but all of them add cells to the
			// one shared result set.
			while(iterator.hasNext()) { 
				CrossJoinedSet requestedCJS = iterator.next();
				fetchFromCubelets (requestedCJS, (AbstractResultSet)resultSet, cube);		
			}	
		} finally {
			if(zipiTimer != null) {
				zipiTimer.stop();
			}
		}	
	}

	/**
	 * Maps each dimension to its position in getCube().getDimensions(); output tuples are arrays
	 * indexed this way. Example: dimensions [Time, Product, Measures] give Time→0, Product→1,
	 * Measures→2. The map is built on the first call and reused afterwards.
	 */
	protected Map<IDimension, Integer> getDimToIndexMap() {
		if (dimToIndex == null) {
			List<IDimension> dimensions = getCube().getDimensions();
			dimToIndex = new HashMap<IDimension, Integer>();
			int idx = 0;
			for (IDimension dimension : dimensions) {
				dimToIndex.put(dimension, new Integer(idx++));
			}
		}
		return dimToIndex;
	}

	/**
	 * Row callback for one tabular query. Each row becomes one candidate cell per measure/level
	 * entry of the query: members are rolled up to the entry's levels, then the measure value is
	 * attached and the cell is added to the result set and to the optional ParamDefinition.
	 */
	private final class RowHandler implements RSAPIRowCallback {
		V5QueryOverTabularStream query;

		/**
		 * One buffer per handler. It is cleared and refilled at the start of every consumeRow, so
		 * values from one row never reach the next.
		 */
		ArrayList<Value> outputRow = new ArrayList<Value>();

		AbstractResultSet result = null;
		
		/**
		 * When non-null, every created TupleValue is also recorded here, so the caller can later
		 * hand the param to putTupleValues.
		 */
		protected AdaptiveCubeletStorageManager.ParamDefinition cubeletParam = null;
		
		/**
		 * Per-row scratch state: dimension position → (level index → member). It holds the member
		 * and all its ancestors for each mapping that needed the fallback lookup. populateTuple
		 * clears it for every row.
		 */
		protected HashMap<Integer, HashMap<Integer, IMember>> existMembers = new HashMap();
		
		private RowHandler(V5QueryOverTabularStream aQuery,
				AbstractResultSet resultSet,
				AdaptiveCubeletStorageManager.ParamDefinition param) {
			query = aQuery;
			result = resultSet;
			cubeletParam = param;
			
			// Cell-count governor. The configured value is an order of magnitude and is read only
			// for interactive queries; a non-interactive query keeps 0, so the check is skipped.
			QueryContext queryContext = getInfoData();
			boolean isInteractive = false;
			
			if (queryContext != null) {
				isInteractive = queryContext.isInteractive();
			}
			
			long maxCellCount = 0;
 			XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
 			
 			if (configuration != null) {
 				
 				if (isInteractive) {  // Do not check unless it is an interactive query
 					maxCellCount = configuration.getIntegerProperty("qsMaxCrossjoinInteractiveOrderOfMagnitude", 5);
 				}
 				
 				if (maxCellCount > 0) {
 					// Turns the exponent into a count. Example: the default 5 becomes 100000, and
 					// a result already holding 150000 cells then triggers
 					// ResourceMonitor.checkMaxSetSize.
 					maxCellCount = (long)Math.pow(10, maxCellCount);
 				}
 			}
 			
 			if (result != null && maxCellCount > 0 && result.cellCount() > maxCellCount) {
 				QueryContext qc = getInfoData();
 				ResourceMonitor.checkMaxSetSize(result.cellCount(), qc, XQEMessageKeys.MDX_MaxResultSize);
 			} 
		}

		/**
		 * Rows are consumed in a single pass; no rerun is requested.
		 */
		public boolean reRun() {
			return false;
		}

		public boolean needReIterateRows() {
			return false;
		}
		
		/**
		 * Resolves each compound key mapping against the row and writes the member into its
		 * dimension's slot. Returns 1 when every mapping resolved directly, 0 when at least one
		 * needed the fallback lookup (second argument true), and -1 when any mapping found no
		 * member either way, which makes consumeRow drop the row.
		 */
		private int populateTuple(List<DMRCompoundKeyMapping> compoundKeyMappings, List<Value> theOutputRow, IMember[] outputTuple){
			existMembers.clear();
			int memberInMapping = 1;
			for (int j = 0; j < compoundKeyMappings.size(); j++) {
				DMRCompoundKeyMapping mapping = compoundKeyMappings.get(j);
				IMember member = mapping.getMemberForRowResult(theOutputRow, false);
				
				IDimension dim = null;

				if (member != null) {
					dim = member.getDimension();
					// The tuple array belongs to the query and is reused across rows, so a
					// directly resolved member overwrites whatever the previous row left here.
					outputTuple[dimToIndex.get(dim).intValue()] = member;
				} else {
					memberInMapping = 0;
					member = mapping.getMemberForRowResult(theOutputRow, true);
					if (member == null){
						return -1;
					}
					dim = member.getDimension();
					Integer pos = dimToIndex.get(dim);
					HashMap<Integer, IMember> levelIndexToMember = new HashMap<Integer, IMember>();
					existMembers.put(pos, levelIndexToMember);
					// A fallback member fills the slot only if it is still empty; slicer members
					// placed by populateKeyMapping stay in place.
					if (outputTuple[pos.intValue()] == null){
						outputTuple[pos.intValue()] = member;
					}
					// Records the member and every ancestor up to the root by level index.
					// consumeRow can then pick the ancestor at any target level without walking
					// the parents again.
					for (;member != null;member = member.getParent()) {
						levelIndexToMember.put(member.getLevel().getIndex(), member);
					}
				}
				
			}
			return memberInMapping;
		}
		
		/**
		 * Copies the row, resolves the member tuple, then emits one cell per entry of
		 * measuresByLevels. Each entry rolls the tuple's members up to that entry's levels and
		 * reads its value from column measures offset + entry index.
		 */
		public void consumeRow(RSAPIRow row, RSAPIColumn[] columns, FormatId[] formatIDs) {			
			IMember outputTuple[] = query.getOutputTuple();
			int numColumns = columns.length;
			outputRow.clear();
			outputRow.ensureCapacity(numColumns);

			// Copy the RSAPIRow into its own ArrayList.
			for (int k = 0; k < numColumns; k++) {
				Value aValue = (Value) row.getColumn(k);
				if (aValue != null && !aValue.isNull()) {
					// A value keeps its own format ID unless that ID is invalid or empty, and the
					// column supplies a valid one.
					if ((aValue.getFormatId()== FormatId.INVALID_FORMAT_FID
							|| aValue.getFormatId()== FormatId.EMPTY_FORMAT_FID)
							&& formatIDs[k] != FormatId.INVALID_FORMAT_FID) {
						aValue.setFormatId(formatIDs[k]);
					}
				} else {
					//we'll convert the null value to null
					aValue = null;
				}
				outputRow.add(aValue);
			}
			// Each list element is a single-entry map from a measure to one level combination.
			// optimizeCombination creates one element per measure for every level combination.
			List<Map<IMember, List<ILevel>>> measuresByLevels = query.getMeasuresByLevels();
			List<DMRCompoundKeyMapping> compoundKeyMappings = query.getCompoundKeyMappings();

			int state = populateTuple(compoundKeyMappings, outputRow, outputTuple);
			if (state == -1){
				return;
			}
			int outputRowSize = outputRow.size();
			boolean isRequiredAggregation = false;
			IMember currentMeasure = null;
			for (int k = 0; k < measuresByLevels.size(); k++) {
				IMember measure = measuresByLevels.get(k).keySet().iterator().next();
				if (measure != currentMeasure) {
					isRequiredAggregation = true;
				} else {
					isRequiredAggregation = false;
				}
				// Example: with two key columns the measures offset is 2, so entry 0 reads column
				// 2 and entry 1 reads column 3.
				int currentMeasureOffset = query.getMeasuresOffset() + k;
				IMember adjustedOutputTuple[] = new IMember[outputTuple.length];
				List<ILevel> levelInfo = measuresByLevels.get(k).get(measure);
				boolean bAdjusted = true;
				int pos = 0;
				// levelInfo is consumed in order, one level for each non-null, non-measure slot of
				// the tuple. Null slots and the measure slot do not advance pos.
				for (int idx=0; idx < outputTuple.length; idx++){
					IMember member = outputTuple[idx];
					if (member != null && !member.isMeasure()){
						ILevel levelTobeAt = levelInfo.get(pos);
						// For a dimension resolved through the fallback, the target level must be
						// among the recorded ancestors. If it is not, the whole entry is skipped
						// for this row.
						if (state == 0 && existMembers.containsKey(idx)){
							HashMap<Integer, IMember> levelToMember = existMembers.get(idx);
							if (!levelToMember.containsKey(levelTobeAt.getIndex())){
								bAdjusted=false;
								break;
							}
							adjustedOutputTuple[idx] = levelToMember.get(levelTobeAt.getIndex());								
						}else {
							ILevel currentLevel = member.getLevel();
							// Climbs parents while the member is below the target level, since a
							// larger index means a deeper level. Example: a member at index 3 with
							// target index 1 takes two getParent steps; a member already at or
							// above the target stays unchanged.
							while (levelTobeAt.getIndex() < currentLevel.getIndex()) {
								member = member.getParent();
								currentLevel = member.getLevel();
							}
						    adjustedOutputTuple[idx] = member;
					    }
						pos++;
					} 
				}
				
				if (bAdjusted){
				    adjustedOutputTuple[dimToIndex.get(measure.getDimension()).intValue()] = measure;

					// A row with fewer columns than the computed offset is reported as an internal
					// error instead of reading past the row.
					if (currentMeasureOffset >= outputRowSize) {
						throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
								" Error Index in OutputRow="+currentMeasureOffset+" of row"+outputRow);
					}

					TupleValue tupleValue = createDataTuple(adjustedOutputTuple, measure, currentMeasureOffset);
					// Extra measures are fetched as columns only for storage. createDataTuple has
					// already recorded them in the cubelet param, but they are not added to the
					// result set.
					if ((query.getExtraMeasures()==null ||!query.getExtraMeasures().contains(measure)) &&
							tupleValue != null && isRequiredAggregation && result != null) {					
						result.addCell(tupleValue.getTuple(), tupleValue.getCell());
					}
				}
				
			}
		}

		/**
		 * Returns null for a missing or null measure value. The value is copied before its format
		 * ID is changed, so the buffered row value is left untouched, and the tuple gets its own
		 * copy of the member array.
		 */
		private TupleValue createDataTuple(IMember[] outputTuple, 
				IMember measure, int currentMeasureOffset) {
			TupleValue tupleValue = null;

			try {
				Value measureValue = outputRow.get(currentMeasureOffset);

				if (measureValue == null || measureValue.isNull()) {
					return null;
				}

				measureValue= (Value)(measureValue.copy());

				// tuple is shallow copied.
				Tuple dataTuple = new Tuple(outputTuple.clone(), false);

				if (measureValue != null) {
					FormatId formatId = DMRUtilities.resolveFormatIdForMeasure(
							measure, measureValue);
					measureValue.setFormatId(formatId);
					tupleValue = new TupleValue(dataTuple, new Cell(measureValue));
					
					if (cubeletParam!= null){
						cubeletParam.updateValueMap(tupleValue, Boolean.FALSE);
					}
				}

			} catch (Exception e) {
				XQEDebugLog.out
						.println(" DataProvider processing output gave up on "
								+ outputRow.toString() + " at "
								+ currentMeasureOffset + " exception = " + e);
			}
			return tupleValue;
		}
	}

	/**
	 * Returns the dimension's scope level, or a higher level when a shortcut and its target are
	 * both in the combination. In that case both share the smaller of their two scope indices.
	 * Example: shortcut scope index 3 and target scope index 1 give the ancestor of the scope
	 * level whose index is 1.
	 */
	private DMRLevel getHighestScopeLevelInCombination(DMRDimension dimension, Map<DMRDimension, DMRLevel> dimScopes){
		DMRLevel scopeLevel = dimScopes.get(dimension);
		int scopeLevelIndex = scopeLevel.getIndex();
		
		if (dimension.getObjectType() == MetadataType.SHORTCUT || dimension.isAccessedViaShortcut()) {
			// Check if there's another dimension in this combination corresponding to the target of the shortcut
			// dimension under consideration.  IF there's a corresponding dimension, then check if it's scope level is higher.
			IMetadata target = dimension.getShortcut().getTarget();
			
			for (DMRDimension dim : dimScopes.keySet()) {
				if (dim.equals(dimension)) {
					continue;
				} 
				
				// Unwrap the dimension to get the wrapped DMR dimension
				IDimension wrappedDim = dim.getWrappedDimension();
				// A wrapped dimension may itself be a DimensionWrapper; one more unwrap reaches
				// the dimension that the shortcut target is compared with.
				if (wrappedDim instanceof DimensionWrapper) {
					wrappedDim = ((DimensionWrapper) wrappedDim).getWrappedDimension();
				}
				
				// The shortcut and its corresponding dimension (read: target of the shortcut) are in the same combination
				// Scope of the higher level correponding dimension would be the scope for both the dimensions
				if (wrappedDim.equals(target)) {
	                DMRLevel scopeOfTargetDimension = dimScopes.get(dim);					
					if (scopeLevelIndex > scopeOfTargetDimension.getIndex()) {
						scopeLevelIndex = scopeOfTargetDimension.getIndex();
					}
					
					break;
				} 
			}
		}
		else {
			// If dimension is the target hierarchy in an hierarchy-useage
			// shortcut, then we have to check if its corresponding
			// shortcut is in the same combination. If yes, then the scope
			// of dimension would be the scope of its shortcut
			
			for (DMRDimension dim : dimScopes.keySet()) {
				// Here the dimension is not a shortcut, so the other dimensions are searched for a
				// shortcut that targets it. The first match decides the result.
				if (dim.equals(dimension)) {
					continue;
				}
				
				if (dim.getObjectType() == MetadataType.SHORTCUT || dim.isAccessedViaShortcut()) {
					IMetadata target = dim.getShortcut().getTarget();
					
					// Unwrap the dimension to get the wrapped DMR dimension
					IDimension wrappedDim = dimension.getWrappedDimension();
					if (wrappedDim instanceof DimensionWrapper) {
						wrappedDim = ((DimensionWrapper) wrappedDim).getWrappedDimension();
					}
					
					// The shortcut and its corresponding dimension (read: target of the shortcut) are in the same combination
					// Scope of the higher level correponding dimension would be the scope for both the dimensions
					if (wrappedDim.equals(target)) {
		                DMRLevel scopeOfTargetDimension = dimScopes.get(dim);					
						if (scopeLevelIndex > scopeOfTargetDimension.getIndex()) {
							scopeLevelIndex = scopeOfTargetDimension.getIndex();
						}
						
						break;
					} 	
				}
			}
		}
		
		// Walks up from the original scope level with getPreviousLevel until the chosen index is
		// reached; when nothing lowered the index, no step is taken.
		while (scopeLevelIndex < scopeLevel.getIndex()) {
			scopeLevel = (DMRLevel) scopeLevel.getPreviousLevel();
		}
		
		return scopeLevel;
	}
	
	/**
	 * Fills the query's key columns for one combination. A first pass finds each dimension's scope
	 * level from the first measure. A second pass builds compound key mappings and level lists and
	 * places slicer and scope members in the output tuple. optimizeCombination then turns the
	 * level lists into measure/level entries, which decide which projected levels each mapping
	 * keeps.
	 */
	private void populateKeyMapping(List<Map<IMember, List<ILevel>>> listofMeasures,
			Combination combination,
			IMember[] outputTuple,
			Map<IDimension, Integer> dimToIndexMap, 
			String queryName,
			List<ILevel> levelsForAllCombinations,
			V5QueryOverTabularStream result) {
		List<DMRCompoundKeyMapping> keyMappings = new ArrayList<DMRCompoundKeyMapping>();
		
		List<List<ILevel>> listofLevels = new ArrayList<List<ILevel>>();
		List<IMember> measures = combination.getMeasures();
		//map from dimension to the scope level in that dimension
		Map<DMRDimension, DMRLevel> dimScopes = new HashMap<DMRDimension, DMRLevel>();
		
		// Scope levels come from the first measure of the combination only, so the combination
		// must carry at least one measure. A level without a scope falls back to the dimension's
		// level 0.
		for (Selection currentSelection : combination.getSelections()) {
	        IMember mem = currentSelection.getFirstMember();
			DMRDimension dim = (DMRDimension) mem.getDimension();
	        if (dim.isMeasuresDimension()) {
				continue;
	        }
	        
	        DMRLevel level = (DMRLevel) mem.getLevel();
	        DMRLevel scopeLevel = V5QueryOverTabularStream.getLowestLevelFromScope((IMeasure)measures.get(0), level);
	        
	        if (scopeLevel == null) {
	        	scopeLevel = (DMRLevel)level.getDimension().getLevel(0);
			}
	        
	        dimScopes.put(dim, scopeLevel);
	    }
			
		
		for (Selection currentSelection : combination.getSelections()) {
			List<IMember> memberList = null; 
			memberList = currentSelection.getMembersList();
	        IMember mem = currentSelection.getFirstMember();
	        // Slicer members go into the tuple before the measures check, so a slicer on the
	        // measures dimension is also placed.
	        if(currentSelection.isSlicer()){
	        	//need add to get measure function correctly.
	        	outputTuple[dimToIndexMap.get(mem.getDimension()).intValue()] = mem;
	        }
		
			
	        IDimension dim = mem.getDimension();
	        if (dim.isMeasuresDimension()) {
				continue;
	        }
	        
	        DMRLevel level = (DMRLevel) mem.getLevel();
	        boolean isRootWithRelationalEmbeddedFilters = false;
	        
	        
	        // Root-level selections normally skip the adjustment to the lowest projected level.
	        // They take part only when the pre-plan has embedded filters that involve this
	        // dimension.
	        if (level.isRootLevel()) {
	        	RQPPrePlan prePlan = ((DMRCube)getCube()).getModelCube().getRQPPrePlanQuery();
	        	List<IEmbeddedFilter> embeddedFilters = PrePlanUtilities.getInvolvedEmbeddedFiltersByDimension(prePlan, level.getDimension().getV5UniqueName());
	
	        	if (!embeddedFilters.isEmpty()) {
	        	    isRootWithRelationalEmbeddedFilters = true;
	        	}
	        }
	        
	        DMRLevel scopeLevel = dimScopes.get(dim);
	        
			Map<IMember, Set<IMember>> membersByParent = new HashMap<IMember, Set<IMember>>();
			IHierarchy hierarchy=level.getHierarchy();
			
			// When both the selected level and the scope level are relational columns, one key
			// mapping selects every member rolled up to the scope level. The members are also
			// grouped by parent so that higher aggregation levels can be detected.
			if (level.isMappedToRelationalColumn() && scopeLevel.isMappedToRelationalColumn()) {
				DMRCompoundKeyMapping keyMapping = new DMRCompoundKeyMapping();
				
				if (memberList != null) {
					for (int idx=0; idx < memberList.size(); idx++) {
						IMember scopeMember = memberList.get(idx);

						boolean addScopeMember = false;
						
						// Example: a Day member with scope at Month climbs once to its Month. Only
						// members that actually climbed are recorded for the query name.
						while(scopeMember.getLevel().getIndex() > scopeLevel.getIndex()) {
							scopeMember = scopeMember.getParent();
							addScopeMember = true;
						}
						
						if(addScopeMember){
							queryNameToScopeMember.put(queryName, scopeMember);
						}
						
						// Get the parent for the scope member
						IMember parentMember = scopeMember.getParent();
	
						// If parent member is found for the scope member, then add the scope member at the parent key.  
						// Otherwise add it beneath key null.
						Set<IMember> members = membersByParent.get(parentMember);
						// The HashSet removes duplicates when several selected members roll up to
						// the same scope member.
						if (members == null) {
							members = new HashSet<IMember>();
							membersByParent.put(parentMember, members);
						}
						
						members.add(scopeMember);
						keyMapping.addMemberSelection(scopeMember);
					}
				} else {
					// Without a member list, the selection's first member stands for the whole
					// selection.
					IMember scopeMember = mem;
					boolean addScopeMember = false;
					
					while (scopeMember.getLevel().getIndex() > scopeLevel.getIndex()) {
						scopeMember = scopeMember.getParent();
					}
					
					if (addScopeMember) {
						queryNameToScopeMember.put(queryName, scopeMember);
					}
											
					// Get the parent for the scope member
					IMember parentMember = scopeMember.getParent();
					Set<IMember> members = membersByParent.get(parentMember);
					if (members == null) {
						members = new HashSet<IMember>();
						membersByParent.put(parentMember, members);
					}
						
					members.add(scopeMember);
					keyMapping.addMemberSelection(scopeMember);
				}
		
				// Always appends one level list for this selection, starting with the selection's
				// own level. The level lists stay aligned with the non-measure selections in
				// order.
				collectOptimizableAggregationLevels(listofLevels, membersByParent, level);
				
				// The lowest-level adjustment is skipped when the preloading strategy has
				// lowest-level loading switched off, or when the member is at the root without
				// embedded filters.
				if (((preLoadingStrategy == null) || preLoadingStrategy.loadLowestLevel())
						&& (!level.isRootLevel() || isRootWithRelationalEmbeddedFilters)){
					keyMapping.adjustProjectedLevelsToLowestLevel(listofLevels, combination.getLowestAggregationLevelInfo(), 
							getHighestScopeLevelInCombination((DMRDimension) dim, dimScopes), this);
				}
				
				keyMappings.add(keyMapping);
					
			} else {
				// With an empty parent map here, the all-children check passes for every level. So
				// when the optimization is enabled, every ancestor level joins this selection's
				// list.
				collectOptimizableAggregationLevels(listofLevels, membersByParent, level);

				MDXLevelInfo lowestAggregationLevelInfo = combination.getLowestAggregationLevelInfo();

				if (lowestAggregationLevelInfo != null
						&& lowestAggregationLevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy)) {
					ILevel lowestProjectedLevel = lowestAggregationLevelInfo.getLowestProjectedLevel(hierarchy);
					// A key mapping is created only when the lowest projected level of this
					// hierarchy lies below the selected level, and only kept if the lowest-level
					// adjustment applies.
					if (lowestProjectedLevel.getIndex() > level.getIndex()) {
						DMRCompoundKeyMapping keyMapping = new DMRCompoundKeyMapping();
						
						if (((preLoadingStrategy == null) || preLoadingStrategy.loadLowestLevel())
								&& (!level.isRootLevel() || isRootWithRelationalEmbeddedFilters)){
							keyMapping.adjustProjectedLevelsToLowestLevel(listofLevels,
									combination.getLowestAggregationLevelInfo(), 
									getHighestScopeLevelInCombination((DMRDimension) dim, dimScopes), this);
							keyMappings.add(keyMapping);
						}
					}	
				}
			}
			
			// When the scope level has no relational column, its ancestor member is fixed directly
			// in the output tuple instead of becoming a query column.
			if (level.isMappedToRelationalColumn() && !scopeLevel.isMappedToRelationalColumn()) {
				IMember scopeMember = mem;
				while(scopeMember.getLevel().getIndex() > scopeLevel.getIndex()) {
					scopeMember = scopeMember.getParent();
				}
				
				outputTuple[dimToIndex.get(scopeMember.getDimension()).intValue()] = scopeMember;			
				queryNameToScopeMember.put(queryName, scopeMember);
			} 
		}

		// Extra measures are appended after the regular ones. Their entries come after the regular
		// measures' entries, in the same order as their columns.
		List<IMember> extraMeasures = null;
		if (combination.hasMeasures()) {
			MeasureSelection measuresSels = combination
					.getMeasureSelection();
			extraMeasures = measuresSels.getExtraMeasures();
		}
		List<IMember> allMeasures = new ArrayList<IMember>();
		allMeasures.addAll(measures);
		if (extraMeasures != null) {
			allMeasures.addAll(extraMeasures);
		}
		optimizeCombination(listofLevels, listofMeasures, allMeasures, levelsForAllCombinations);
		
		// Each mapping first drops the projected levels that no entry uses, and only then adds
		// itself to the query.
		for (DMRCompoundKeyMapping aKeyMapping : keyMappings) {
			aKeyMapping.removeUnusedProjectedLevels(listofMeasures);
			aKeyMapping.addToQuery(result);
			
		}
		
		// Root-level members may name a dimension whose embedded filter the query must skip; the
		// hierarchy decides this per member.
		for (IMember mb: outputTuple) {
			if (mb!= null && !mb.isMeasure()) {
				ILevel lvl = mb.getLevel();
				
				if (lvl.isRootLevel()) {
					DMRHierarchy hier = (DMRHierarchy)(lvl.getHierarchy());
					String skipDimUName = hier.getSkipDimForDefaultMember(mb);
					if (skipDimUName != null)
						result.addSkipDimensionForEmbeddedFilter(skipDimUName);
				}
			}
		}
	}

	/**
	 * Builds the tabular query for a non-aggregate combination. Key columns come from
	 * populateKeyMapping first; the measures offset is then taken from the current column count,
	 * followed by one column per measure and then the extra measures. Example: two key columns
	 * give offset 2, measures in columns 2 and 3, and extras from column 4.
	 */
	public V5QueryOverTabularStream combinationToV5Query(
			V5QueryGroup groupQuery,
			Combination combination, List<ILevel> levelsForAllCombinations) {

		List<IDimension> dimensions = getCube().getDimensions();
		IMember outputTuple[] = new IMember[dimensions.size()];
		Map<IDimension, Integer> dimToIndexMap = getDimToIndexMap();
		List<IMember> measures = combination.getMeasures();
		DMRUtilities.SubqueryType subQueryType = DMRUtilities.SubqueryType.FETCH_CELL_VALUES;
		// In pushdown mode the subquery type is supplied by the pushdown manager, and it also sets
		// the query name.
		if(getPushDownMode()) {
			subQueryType = DMRUtilities.SubqueryType.getPushdownSubqueryType(getPushdownManager());
		}
		DMRCube dmrCube = (DMRCube) getCube();
		StringBuilder sb = new StringBuilder(subQueryType.toString());
		
		// Preloading queries get the suffix "_pc" on their name, so their scope members are
		// recorded under a separate key.
		if (preLoadingStrategy != null && preLoadingStrategy.getPreLoading()){
			sb.append("_pc");
		}
		String queryName = sb.toString();
		
		String metadataNames = TraceLogManager.formatMemberNames(measures);
		V5QueryOverTabularStream result = new V5QueryOverTabularStream(dmrCube,
				subQueryType, metadataNames, queryName);
		
		if (dmrCube.getExecuteForValidate()){
			result.setNumberOfRowsToRetrieve(NUMEROFROWS_EXECUTE_FOR_VALIDATE);
		}
		
		populateKeyMapping(groupQuery.getListOfMeasures(), combination, outputTuple, dimToIndexMap, queryName, levelsForAllCombinations, result);
		result.setMeasuresByLevels(groupQuery.getListOfMeasures());
		result.setV5QueryToLoadmembers(false);
		result.setMeasuresSelections(measures);
		result.setSelections(combination.getSelectionList());
		result.setOutputTuple(outputTuple);
		// The offset must be taken after populateKeyMapping and before the measure columns are
		// added; RowHandler reads measure k from this offset plus k.
		result.setMeasuresOffset(result.getColumnCount());
		for (int i = 0; i < measures.size(); i++) {
			/*
			 * Save the list of measures involved in this query. We used this
			 * later to create the tuples.
			 */
			DMRMeasure measure = (DMRMeasure) measures.get(i);
			result.addColumn(measure);
		}
		List<IMember> extraMeasures = null;
		if (combination.hasMeasures()) {
			MeasureSelection measuresSels = combination
					.getMeasureSelection();
			extraMeasures = measuresSels.getExtraMeasures();
		}
		/*
		 * Extra measures are added as columns, but they are not part
		 * of the result set.
		 */
		if (extraMeasures != null) {
			result.setExtraMeasures(extraMeasures);
			for (IMember eM : extraMeasures) {
				result.addColumn(eM);
			}
		}
		
		return result;
	}

	/**
	 * Returns true when every incoming member's unique name occurs in the except set, and false
	 * for a null except set. Names collected from earlier hierarchies stay in the map, so a match
	 * may come from another hierarchy's list. Both arrays must have one row per cube hierarchy.
	 */
	public boolean compareExceptSetWithIncomingCJS(
			IMember[][] incomingSet,
			IMember[][] exceptSet,
			IHierarchy[] cubeHiers) {

		HashMap<String,String> exceptSetHashMap = new HashMap<String,String>();

		if(exceptSet == null)
			return false;
		for (int k = 0; k < cubeHiers.length; k++) {
			// store exceptionSet in HashMap for easier comparison
			for (int i=0; i<exceptSet[k].length;i++){
				String memberUN = exceptSet[k][i].getUniqueName();
				exceptSetHashMap.put(memberUN,memberUN);
			}
			// compare with all members in incoming set, return false if not matching
			for (int j=0;j<incomingSet[k].length;j++)
			{
				String memberUN = incomingSet[k][j].getUniqueName();
				if(!exceptSetHashMap.containsKey(memberUN))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Builds the query for a first/last aggregate combination. The name carries the caller's
	 * index, and per-hierarchy member lists become OR expressions. Unlike combinationToV5Query it
	 * adds no extra measures and no validation row cap.
	 */
	public V5QueryAggregateOverTabularStream combinationAggregateToV5Query(
			V5QueryGroup groupQuery, int index,
			AggregateCombination comb,
			List<ILevel> levelsForAllCombinations) {

		List<IDimension> dimensions = getCube().getDimensions();
		IMember outputTuple[] = new IMember[dimensions.size()];
		Map<IDimension, Integer> dimToIndexMap = getDimToIndexMap();

		DMRCube dmrCube = (DMRCube) getCube();
		String queryName = "FetchCellValuesFLAggregates"+index;
		V5QueryAggregateOverTabularStream result = new V5QueryAggregateOverTabularStream(
				dmrCube, comb.getMeasure().getUniqueName(), queryName);

		populateKeyMapping(groupQuery.getListOfMeasures(), comb, outputTuple, dimToIndexMap, queryName, levelsForAllCombinations, result);

		result.setV5QueryToLoadmembers(false);
		result.setAggregateMemberToOrExpressions(comb.getPerHierarchyMemberList());
		List<IMember> measuresSelections = comb.getMeasures();
		result.setMeasuresSelections(measuresSelections);
		result.setSelections(comb.getSelectionList());
		result.setOutputTuple(outputTuple);

		result.setMeasuresByLevels(groupQuery.getListOfMeasures());
		result.setMeasuresOffset(result.getColumnCount());

		for (int i = 0; i < measuresSelections.size(); i++) {
			/*
			 * Save the list of first/last measures involved in this query. We
			 * used this later to create the tuples.
			 */
			DMRMeasure measure = (DMRMeasure) measuresSelections.get(i);
			result.addColumn(measure);
		}
		
		return result;
	}


	/**
	 * Picks which of the rule's dimensions governs a first/last measure. A single dimension is
	 * returned directly; otherwise the one with the deepest level in levelInfo wins. Dimensions
	 * missing from levelInfo are ignored, and ties keep the earlier one. Example: levels at index
	 * 2 and 3 choose the second; if none exceeds index 0, the first dimension is returned.
	 */
	public static IDimension getLowestDimensionInContext(Map<IDimension, ILevel> levelInfo, 
			List<IDimension> dimensions, IAggregateRule rule) {
		List<DMRDimension> dmrDims = CollectionCast.downcast(dimensions, IDimension.class, DMRDimension.class);
		IDimension[] dims = DMRUtilities.getDMRDimensionsFromMFWDimensionUniqueName(rule.getDimensionRef(), dmrDims);
		if (dims.length == 1) {
			//only one dimension
			return dims[0];
		} else {
			IDimension lowestDim = dims[0];
			// find the lowest dimension of those who are in the first last context
			int lowestLevelIndex = 0;
			for (IDimension dim: dims) {
				ILevel level = levelInfo.get(dim);
				if (level != null) {
					int levelIndex = level.getIndex();
					if (levelIndex > lowestLevelIndex) {
						lowestDim = dim;
						lowestLevelIndex = levelIndex;
					}
				}
			}
			
			return lowestDim;
		}
	}
	
	/**
	 * Extra report measures are loaded only when subqueries may hold several measures and the
	 * query context allows them.
	 */
	protected boolean needLoadExtraMeasuresForReport(){
		QueryContext qc = getInfoData();
		return !qc.isOneMeasurePerSubquery() && qc.canLoadExtraReportMeasures(); 
	}
	
	/**
	 * Routes one cross-joined set. Non-reusable measures go to the local cubelet, with pushdown
	 * tried first. Reusable measures go to the global cubelet under its read lock when the cube is
	 * reused and has no temporary dimension, and to the local cubelet otherwise. A set without a
	 * measures hierarchy returns without loading anything.
	 */
	protected void fetchFromCubelets(CrossJoinedSet cjs, AbstractResultSet resultSet, DMRCube cube) throws InterpreterException{
		if (cjs.isEmpty()){
			return;
		}
		
		List<IHierarchy> hiers= cube.getHierarchies(false);
		IHierarchy[] cubeHiers = hiers.toArray(new IHierarchy[hiers.size()]);
		IMember[][] cjsSelections = cjs.getMembers(cubeHiers);
		IMember[][] notReuseSelections = new IMember[cubeHiers.length][];
		IMember[][] reuseSelections = new IMember[cubeHiers.length][];
		ArrayList<IMember> notReuseMeasures = new ArrayList<IMember>();
		ArrayList<IMember> reuseMeasures = new ArrayList<IMember>();
		int measurePos = -1;
		
		// A member named "tagCompleteTuple" anywhere in the selections switches the whole fetch to
		// complete-tuple mode.
		boolean isFetchingCompleteTuple = checkTagForCompleteTuple(cjsSelections);
		
		boolean bHasTemporaryDim = false;
		int i =0;
			
		for (i=0; i < cubeHiers.length; i++){
			if (! cubeHiers[i].getDimension().isMeasuresDimension()){
				notReuseSelections[i] = cjsSelections[i];
				reuseSelections[i] = cjsSelections[i];
				// Any non-measure dimension that is not a ReusableDMRDimension counts as temporary
				// and keeps the reusable measures away from the global cubelet.
				if (!(cubeHiers[i].getDimension() instanceof ReusableDMRDimension)) {
					bHasTemporaryDim = true;
				}
			} else {
				measurePos = i;
				for (IMember meas: cjsSelections[i]) {
					if (((DMRMeasure)meas).isReUseable()) {
						reuseMeasures.add(meas);
					} else {
						notReuseMeasures.add(meas);
					}
				}
			}
		}
		
		if (measurePos == -1){
			return;
		}

		
		if (!notReuseMeasures.isEmpty()){
			notReuseSelections[measurePos] = notReuseMeasures.toArray(new IMember[notReuseMeasures.size()]);
			// When pushdown handles the non-reusable measures, the method returns here and the
			// reusable measures of this set are not processed.
			if (executeToPushdownManager(notReuseSelections, notReuseMeasures.toArray(new IMember[notReuseMeasures.size()]), resultSet, cube.getLocalCubelet(), measurePos, isFetchingCompleteTuple)){
				return;
			}
			executeToCubeletForCombinations(cube, notReuseSelections, resultSet, cube.getLocalCubelet(), measurePos, cubeHiers, isFetchingCompleteTuple);
		}
		
		if (reuseMeasures.isEmpty()) {
			return;
		} else {
			reuseSelections[measurePos] = reuseMeasures.toArray(new IMember[reuseMeasures.size()]);
			// The pushdown is tried on the local storage first unless the QRD is reusable,
			// has no temporary dimension and its pushdown result, if any, can be cached.
			PushdownManager pm = this.getPushdownManager();
			// Example: a reused cube with no temporary dimension and a cachable (or absent)
			// pushdown manager skips the local pushdown attempt and goes straight to the global
			// cubelet. Otherwise the local pushdown is tried, and the block below runs only if it
			// returns false.
			if ((cube.isReusedCube() && !bHasTemporaryDim && (pm == null || pm.isPushdownResultCachable()))
					|| !executeToPushdownManager(reuseSelections, reuseMeasures.toArray(new IMember[reuseMeasures.size()]), resultSet, cube.getLocalCubelet(), measurePos, isFetchingCompleteTuple)) {
				AdaptiveCubeletStorageManager storageManager = null;
				if (cube.isReusedCube() && !bHasTemporaryDim) {
					//The storage manager that updates heuristic maps
					storageManager = cube.getGlobalCubelet();
					// The storage is synchronised with the cube context before the read lock is
					// taken; the lock is released in the finally block on every exit, including
					// the early return.
					storageManager.syncToCubeContext();
					storageManager.getReadLock().lock();
					try {
						if (executeToPushdownManager(reuseSelections, reuseMeasures.toArray(new IMember[reuseMeasures.size()]), resultSet, storageManager, measurePos, isFetchingCompleteTuple)){
						    return;
		            	}
						// A pipelining result set is told not to track added cells as possible
						// future duplicates; an interruption while doing so is rethrown as an
						// InterpreterException.
						if (resultSet != null && resultSet.isPipelining()) {
							try {
								((IPipelineResultSet) resultSet).doNotTrackAddedCellsAsPossibleFutureDuplicates();
	                        } catch (InterruptedException e) {
	                            throw new InterpreterException(e.getLocalizedMessage(), e);
	                        }
						}
						// block concurrent fetching of the same cells unless complete tuples are fetched
						if (!isFetchingCompleteTuple && cube.getBlockingFetchingSameCells()){
							blockedExecuteToCubeletForCombinations(cube, reuseSelections, resultSet, storageManager, measurePos, cubeHiers);
						} else {
							executeToCubeletForCombinations(cube, reuseSelections, resultSet, storageManager, measurePos, cubeHiers, isFetchingCompleteTuple);
						}

					} catch (InterpreterException e) {
						// Checked interpreter exceptions are rethrown unchecked, wrapped in
						// XQERuntimeException.
						throw new XQERuntimeException(e);
					}  
					finally {
						storageManager.getReadLock().unlock();
					}
					return;
				}
				
				storageManager = cube.getLocalCubelet();
				try {
					// After precise preloading, sets spanning several dimensions are loaded
					// selection by selection; all other cases load by combinations.
					if (needPreciseLoading(cjs, cube)){
						executeToCubeletForCJS(cube, cjs, resultSet, storageManager, measurePos, cubeHiers, isFetchingCompleteTuple);
					} else {
						executeToCubeletForCombinations(cube, reuseSelections, resultSet, storageManager, measurePos, cubeHiers, isFetchingCompleteTuple);
					}
				} catch (InterpreterException e) {
					throw new XQERuntimeException(e);
				} 
			}
		}
			
	}

	/**
	 * Public preload entry point. It passes no result set, so loaded values only reach cubelet
	 * storage.
	 */
	public void preloadCellValuesConcurrently(List<CrossJoinedSet> cjs) throws InterpreterException {
		DMRCube cube = (DMRCube) getCube();
		preloadCellValuesConcurrently(cjs, null, cube);
	}
	
	/**
	 * Builds one CJSPreloader with its query groups for each non-empty set that has a measures
	 * hierarchy. The eliminator then drops preloaders judged unnecessary before the remaining ones
	 * run.
	 */
	private void preloadCellValuesConcurrently(List<CrossJoinedSet> listOfCrossJoinedSet, AbstractResultSet resultSet, DMRCube cube) throws InterpreterException {
		List<CJSPreloader> cjsPreloaders = new ArrayList<CJSPreloader>();
		for(CrossJoinedSet cjs : listOfCrossJoinedSet) {
			if (cjs.isEmpty()) {
				continue;
			}

			List<IHierarchy> hiers= cube.getHierarchies(false);
			IHierarchy[] cubeHiers = hiers.toArray(new IHierarchy[hiers.size()]);
			IMember[][] cjsSelections = cjs.getMembers(cubeHiers);
			int measurePos = -1;

			for (int i=0; i < cubeHiers.length; i++){
				if (cubeHiers[i].getDimension().isMeasuresDimension()){
					measurePos = i;
					break;
				}
			}
			
			if (measurePos != -1){
				AdaptiveCubeletStorageManager storageManager = null;
				storageManager = cube.getLocalCubelet();
				CJSPreloader cjsPreloader = new CJSPreloader(cube, cjsSelections, storageManager, measurePos, cubeHiers, cjs);
				cjsPreloaders.add(cjsPreloader); 
				setupV5QueryGroups(cjsPreloader);
			}
		}
		if (cjsPreloaders.size() > 0){
			List<CJSPreloader> subqueriesToDB = DMRPreloadQueryEliminator.eliminatesUnnecesaryPreloadQueries(cjsPreloaders);
			executeConcurrentPreloaders(subqueriesToDB, cube);
		}
	}
	
	/**
	 * Runs one worker per query group, each on its own thread, since the pool size equals the
	 * worker count. Results are awaited in turn; each finished group then gets constant allocation
	 * and parent-selection registration before its values are written to the local cubelet.
	 */
	private void executeConcurrentPreloaders(List<CJSPreloader> cjsPreloader, DMRCube cube) throws InterpreterException {
		if (cjsPreloader.size() == 0){
			return;
		}
		
		ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
		AdaptiveCubeletStorageManager storageManager = cube.getLocalCubelet();
		List<V5QueryGroupWorker> allQueryGroupWorkers = new ArrayList<V5QueryGroupWorker>();
		for (CJSPreloader cjSworker: cjsPreloader){
			for (V5QueryGroup v5QueryGroup: cjSworker.getV5QueryGroups()){
				V5QueryGroupWorker v5QueryGroupWorker = new V5QueryGroupWorker(cube, this, storageManager, execEnv, v5QueryGroup);
				allQueryGroupWorkers.add(v5QueryGroupWorker);
			}
		}
		
		if (allQueryGroupWorkers.size() == 0) {
			return;
		}
		
		ExecutorService executor = Executors.newFixedThreadPool(allQueryGroupWorkers.size());		
		Map<V5QueryGroup, Future<Boolean>> v5QueryResults = new HashMap<V5QueryGroup, Future<Boolean>>();
		
		RequestEnvironment requestEnvironment = execEnv.getRequestEnvironment();
		int maxSeverityLevel = requestEnvironment.getMaxSeverityLevel();
		// The number of concurrent workers is logged when the preload logger is at info level, and
		// added as a response message when the request's maximum severity is info.
		if (DMRPreloadCellsLogger.isPreloadLoggerOnAtInfoLevel() 
			|| maxSeverityLevel == ResponseMessage.SEVERITY_INFO_INT)		{
				IMessageKey.Param1 messageKey = XQEMessageKeys.EXE_PreloadCellsNumberOfConcurrent ;
				Locale productLocale = XQEMessages.getCurrProductLocale();
				String number = (new Integer(allQueryGroupWorkers.size())).toString();
				String governorValueLogMessage = XQEMessages.getMessage(messageKey, productLocale, number) ;			
				if (DMRPreloadCellsLogger.isPreloadLoggerOnAtInfoLevel()) {
					DMRPreloadCellsLogger.logToXQELog(governorValueLogMessage);
				}				
				if (maxSeverityLevel == ResponseMessage.SEVERITY_INFO_INT) {
					ResponseMessage.ResponseMessageType msgType= ResponseMessage.ResponseMessageType.DMR_NODE_TYPE_INT;
					ResponseMessage message = new ResponseMessage(msgType, governorValueLogMessage);
					ResponseMessageFolder folder = requestEnvironment.getResponseMessageFolder();
					folder.appendExecutionResponseMessage(message);														
				}		
		}
		
		IExecutionEnvironment environment = ExecutionEnvironmentContext.getExecutionEnvironment();
		MultiRequestContext multiRequestContext = environment.getMultiRequestContext();
		// The connection pools of the multi-request context and of the environment are captured
		// before submission and set back in the finally block.
		IConnectionPool poolMRC = multiRequestContext.getConnectionPool();
		IConnectionPool poolEE = environment.getConnectionPool();
		
		try {
			for (V5QueryGroupWorker queryGroupWorker : allQueryGroupWorkers) {
				Future<Boolean> results = executor.submit(queryGroupWorker);
				v5QueryResults.put(queryGroupWorker.getV5QueryGroup(), results);
			}
		} catch (Exception ex) {
			throw XQERuntimeException.wrap(ex);
		} finally {
			// shutdown only stops new submissions; the Future.get calls below block until each
			// worker has finished.
			executor.shutdown();
			multiRequestContext.setConnectionPool(poolMRC);
			environment.setConnectionPool(poolEE);
		}
		
		// Values reach storage group by group in map order. An exception from any worker stops the
		// loop, and later groups are not written.
		for (V5QueryGroup v5QueryGroup: v5QueryResults.keySet()){
			try{
				Boolean queryResult = v5QueryResults.get(v5QueryGroup).get();
				if (queryResult) {
					DMRPreloadCellsLogger.logToXQELog("Execution result success.");
				} else {
					DMRPreloadCellsLogger.logToXQELog("Execution result failure.");
				}
			} catch (Exception ex) {
				DMRPreloadCellsLogger.logToXQELog("Execution result occurred with exception.");	
				throw XQERuntimeException.wrap(ex);
			}
			IMember[][] unknownMemberSet = v5QueryGroup.getUnknownMemberSet();
			AdaptiveCubeletStorageManager.ParamDefinition param = v5QueryGroup.getParam();
			// Preloading has no result set, so constant allocation passes null and its values go
			// only into the param.
			performConstantAllocationOnGroupQuery(v5QueryGroup, unknownMemberSet, null, param);
			includeAllTheParentSelections(v5QueryGroup, unknownMemberSet, param);
			storageManager.putTupleValues(param);
        }
	}
	
	/**
	 * Precise loading applies only after a preload has happened, when the cube's post-preload load
	 * type is PRECISELOAD and the set has a selection spanning several dimensions.
	 */
	private boolean needPreciseLoading(CrossJoinedSet cjs, DMRCube cube){
		if (preLoadingStrategy  != null && preLoadingStrategy.isPreLoaded()) {
			return (cube.getLoadingTypeAfterPreLoading() == DMRQueryStrategyPreCellLoading.LoadType.PRECISELOAD && DMRQueryStrategyPreCellLoading.hasSetWithMultipleDimensions(cjs));
		}else {
			return false;
		}
	}


	/**
	 * Returns false at once outside pushdown mode. Otherwise it stores the measure position and
	 * the complete-tuple flag on the top pushdown function, where executePushdown reads them back,
	 * then runs the pushdown. On success it marks pushdown execution as finished.
	 */
	private boolean executeToPushdownManager(IMember[][] setToFetch, IMember[] measuresMembers, AbstractResultSet resultSet, AdaptiveCubeletStorageManager storage, int measurePos, boolean isFetchingCompleteTuple ) {
		if (!getPushDownMode()){
			return false;
		}

		boolean toReturn = false;
		PushdownManager pm = this.getPushdownManager();
		try {
			String functionName = pm.getTopPushdownFunctionName();
			pm.setParameter(functionName, "measurePos", Integer.valueOf(measurePos)); 
			pm.setParameter(functionName, "isFetchingCompleteTuple", Boolean.valueOf(isFetchingCompleteTuple));
			toReturn = pm.executePushdown(setToFetch, measuresMembers, resultSet, storage);
		} catch (InterpreterRuntimeException e) {
			throw new XQERuntimeException();
		} catch (InterpreterException e) {
			throw new XQERuntimeException();
		}
		if (toReturn) pm.setPushdownExecutionFinished(true);		
		return toReturn;
	}

	/**
	 * Returns true as soon as any member in any hierarchy carries the complete-tuple tag name.
	 */
	public boolean checkTagForCompleteTuple(IMember[][] cjsSelections){
		for (int i=0; i < cjsSelections.length; i++){
			for (int j=0;j< cjsSelections[i].length; j++){
				if (isCompleteTupleTag(cjsSelections[i][j])){
					return true;
				}
			}
		}
		return false;
	}
	
	protected boolean isCompleteTupleTag(IMember member){
		String name = member.getName();
		if (name != null && name.equals("tagCompleteTuple"))
			return true;
		return false;
	}

	/**
	 * Decides whether the combinations mix summaries with detailed levels. A combination counts as
	 * a summary when every non-measure selection is at a root level. The check runs only with
	 * optimization level 1 or more and at most eight combinations.
	 */
	protected boolean checkIfSummaryFactPatternExistsInCombinations(List<Combination> combinations) throws InterpreterException
	{
		/* Combinations contains a set of multiple combinations some of which can only be
		 * Summaries and some purely aggregations. Summary Fact pattern gets triggered when
		 * a set of combinations have Summary in them.
		 * Return the status of summary pattern when there is atleast one Summary, otherwise
		 * return false.
		 */

		boolean summaryExists = false;
		boolean summaryFactQuery = false;

		int comboSize = combinations.size();

		boolean hasSummary = getInfoData().isSummaryRequested();
		if (getInfoData().getDMRQuerySummaryOptimizationLevel() >= 1 && comboSize <= MAX_COMBINATION_SIZE_TO_OPTIMIZE ) {
			// A single combination with no requested summary cannot form the pattern.
			if ( (!hasSummary) && (comboSize == 1))
			{
				//Don't check for the presence of original Query for the summary pattern, since the combination contains
				//only one combo.
				return false;
			}
			boolean bOnlySummary = true;
			boolean batleastOneSummary = false;

			summaryExists = true;
			// summaryExists is only ever cleared, so batleastOneSummary becomes true only when a
			// summary combination comes before the first non-summary one. Example: [all-root,
			// Year-level] sets it; [Year-level, all-root] does not.
			for( Combination aCombination : combinations )
			{
				for( Selection aSelection: aCombination.getSelections() )
				{
					if( !aSelection.getMembersList().get(0).isMeasure() && 
						!aSelection.getMembersList().get(0).getLevel().isRootLevel()) 
					{
						summaryExists = false;
						bOnlySummary = false;
						break;
					}
				}
				if(summaryExists && !batleastOneSummary)
					batleastOneSummary = true;
			}
               
			/*
			* bOnlySummary will be true when all the combinations are only summaries
			* are exits(or combinations with Summary dimension and Measures only).
			* We should not trigger this pattern when the set contains only summary
			* 
			* If the set of combinations is a mixture of summary(or Summary dimension and measures only),
			* explicit levels and measures then we should trigger this pattern.
			*/

			if( !bOnlySummary && batleastOneSummary)
			{
				summaryFactQuery = true;
			}

			// A requested summary alone also triggers the pattern, provided at least one
			// combination has a non-root level.
			if(!summaryFactQuery && hasSummary && !bOnlySummary)
			{
				summaryFactQuery = hasSummary;
			}

			if(summaryFactQuery && !hasSummary && (combinations.size() == 1 || combinations.size() > MAX_COMBINATION_SIZE_TO_OPTIMIZE)) 
				summaryFactQuery = false;
			
		
      	if(summaryFactQuery && getInfoData().getDMRQuerySummaryOptimizationLevel() < 1) 
				summaryFactQuery = false;

      	return summaryFactQuery;
		} else {
			return false;
		}
	}
	
	/**
	 * selectionsOfTheRoot is indexed by dimension number. Each dimension contributes its default
	 * hierarchy's default member, except the measures dimension, which receives all given
	 * measures.
	 */
	public IMember[][] checkIfSummaryLevelCombinationExits(int measurePos, IHierarchy[] cubeHiers, IMember[][] selections, AdaptiveCubeletStorageManager storageManager, AbstractResultSet resultSet, List<IMember> measureSelection, DMRCube cube) throws InterpreterException{   
		/*
		* Fetches the combination of the default members of all dimensions
		* with the given measures and returns the members still unknown.
		*/
		IMember[][] selectionsOfTheRoot = new IMember[cube.getDimensionCount()][];    

		for( int ii=0; ii< cube.getDimensionCount(); ii++)
    	{
    		List<IMember> selectionRootMemberSet = new ArrayList<IMember>();
    		IMember mem  = cube.getDimension(ii).getDefaultHierarchy().getDefaultMember();
    		if(mem.isMeasure())
    		{
    			selectionsOfTheRoot[ii] = measureSelection.toArray(new IMember[measureSelection.size()]);
    		} else 
    		{
    			selectionRootMemberSet.add(mem);
    			selectionsOfTheRoot[ii] = selectionRootMemberSet.toArray(new IMember[selectionRootMemberSet.size()]);
    		}     			  		
    	}
    				
		IMember[][] unknownMemberSet = storageManager.fetchSingleLevelCombination(measurePos, cubeHiers, selectionsOfTheRoot, resultSet);
		return unknownMemberSet;
	}

	/**
	 * Always adds a list holding the current level. When the summary optimization is enabled for
	 * DMR outside pushdown mode, it then climbs level by level while every parent in the map has
	 * all its children loaded and all of them selected. Example: all 12 months of one year add the
	 * Year level; the climb stops at the first parent with unselected children.
	 */
	private void collectOptimizableAggregationLevels(List<List<ILevel>> listofLevels, Map<IMember, Set<IMember>> membersByParent,  ILevel currentLevel) {
		List<ILevel> oneListOfLevels = new ArrayList<ILevel>();
		oneListOfLevels.add(currentLevel);
		listofLevels.add(oneListOfLevels);
		
		String currentLevelName = currentLevel.getName();
		if (getInfoData().getDMRQuerySummaryOptimizationLevel() > 0 && getInfoData().isDMR() 
				&& !getPushDownMode() && !currentLevelName.equals("tagLevelForCompleteTuple")) {
			boolean hasAllChild = true;
			
			while (hasAllChild && currentLevel.getPreviousLevel() != null) {
				currentLevel = currentLevel.getPreviousLevel(); // next level up
				// check all parents have all the children
				// if so we can consider aggregation at a higher level.
				for (IMember member : membersByParent.keySet()) {
					Set<IMember> childMembers = membersByParent.get(member);
					if (member instanceof DMRMemberProxy) {
						DMRMemberProxy dmrMember = (DMRMemberProxy) member;
						if ( dmrMember.hasGotAllChildren() && 
								dmrMember.getChildrenCardinality() == childMembers.size()) {
							continue;
						}
					} else {
						DMRMember dmrMember = (DMRMember) member;
						if ( dmrMember.hasGotAllChildren() && 
								dmrMember.getChildrenCardinality() == childMembers.size()) {
							continue;
						}
					}
					hasAllChild = false;
					break;
				}
				if (hasAllChild) { //can use the next aggregation level
					oneListOfLevels.add(currentLevel);
					// go one level up
					ArrayList<IMember> currentMembers = new ArrayList(membersByParent.keySet());
					membersByParent.clear();
					
					for (IMember member : currentMembers) {
						IMember parentMember = member.getParent();
						
						// Stop at the first member without a parent.
						if (parentMember == null){
							break;
						}
						
						Set<IMember> members = membersByParent.get(parentMember);
						if (members == null) {
							members = new HashSet<IMember>();
							membersByParent.put(parentMember, members);
						}
							
						members.add(member);
					}
				}	
			}
		}
	}
	
	
	/**
	 * Turns per-selection level lists into measure/level entries by enumerating their cross
	 * product with an odometer. One entry per measure is added for each level combination.
	 * Example: lists [[Month, Year], [City]] give (Month, City) and (Year, City), so two measures
	 * produce four entries.
	 */
	private void optimizeCombination(List<List<ILevel>> inputListOfLevels,
			List<Map<IMember, List<ILevel>>> listofMeasures, List<IMember> measures, List<ILevel> levelsForAllCombinations) {
		XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "DMRQueryStrategy", LogLevel.INFO);
		if (logger.isOn()) {
			long computedSize = 1;
			logger.log("listOfLevels: size="+inputListOfLevels.size());
			for(int i=0;i<inputListOfLevels.size(); i++){
				List<ILevel> levelList = inputListOfLevels.get(i);
				if (levelList.size() > 0)
					computedSize  *= levelList.size();
			}
			logger.log("computedSize="+computedSize);
			
			logger.log("levelsForAllCombinations: size="+levelsForAllCombinations.size());
			logger.log(levelsForAllCombinations.toString());
		}
		
		long startTime = System.currentTimeMillis();
		int[] trackCombinations = new int[inputListOfLevels.size()];
		for (int idx = 0; idx < trackCombinations.length; idx++) {
			trackCombinations[idx] = 0;
		}
		Set<IHierarchy> hierarchieLastFirst = new HashSet<IHierarchy>();
		// Collects every hierarchy of the dimensions referenced by FIRST or LAST aggregate rules
		// of the measures.
		for(IMember measure: measures) {
			for (IAggregateRule rule: measure.getAggregateRules()) {
				if (rule.getAggregate() == AggregateTypeEnum.FIRST || 
					rule.getAggregate() == AggregateTypeEnum.LAST) {
					IDimension[] dims = DMRUtilities.getDMRDimensionsFromMFWDimensionUniqueName(rule.getDimensionRef(), 
							(DMRCube) measure.getDimension().getCube());
					for (IDimension dim : dims) {
						hierarchieLastFirst.addAll(dim.getHierarchies());
					}
				}
			}
		}
		
		List<List<ILevel>> listOfLevels = null;
		
		// Above optimization level 1 the lists are filtered by isLevelRequired. A list with more
		// than one level in a first/last hierarchy loses all its levels and becomes empty.
		if (getInfoData().getDMRQuerySummaryOptimizationLevel() > 1) {
			listOfLevels = constructRequiredListOfLevels(inputListOfLevels, levelsForAllCombinations, hierarchieLastFirst);
		}else {
			listOfLevels = inputListOfLevels;
		}
		
		// The base combination is built from the unfiltered lists, so it always holds each
		// selection's own level.
		List<ILevel> baseCombination = constructBaseCombination(inputListOfLevels);
		
		// quickly return if only base combination required
		if (onlyBaseCombinationRequired(listOfLevels)) {
			addCombination(listofMeasures, measures, baseCombination);
			return;
		}

		boolean allDone = false;		
		
		boolean requiredBaseCombination = true;
		long numCombinations = 0;
		
		while (!allDone) {
			numCombinations++;
			// Above optimization level 1 the first pass adds the base combination in place of the
			// all-zero index vector of the filtered lists; later passes use the odometer
			// positions.
			if (requiredBaseCombination) {
				if (getInfoData().getDMRQuerySummaryOptimizationLevel() > 1) {
					// Add base combination 
					addCombination(listofMeasures, measures, baseCombination);
				}else {
					List<ILevel> levelCombination = buildCombination(listOfLevels, trackCombinations);
					addCombination(listofMeasures, measures, levelCombination);
				}
			} else {
				List<ILevel> levelCombination = buildCombination(listOfLevels, trackCombinations);
				addCombination(listofMeasures, measures, levelCombination);
			}
			// Next time we don't need to run on the baseCombination again
			if (getInfoData().getDMRQuerySummaryOptimizationLevel() > 1) {
				requiredBaseCombination = false;
			}
					
			boolean done = false;
			
			while (!done) {
				// The last position advances fastest; a position that cannot advance resets to 0
				// and the next one to the left is tried. Example: sizes [2, 1] go from [0, 0] to
				// [1, 0]; then both reset, and position 0 wrapping ends the enumeration after two
				// combinations.
				for (int currentPostion=trackCombinations.length-1; currentPostion >= 0; currentPostion--) {
					int currentValue = trackCombinations[currentPostion];
					List<ILevel> levels = listOfLevels.get(currentPostion);
					if (currentValue+1 < levels.size()) {
						trackCombinations[currentPostion] = ++trackCombinations[currentPostion];
						done = true;
						break;
					} else { //reset the current value
						trackCombinations[currentPostion] = 0;
						if (currentPostion == 0){
							done = true;
							allDone = true;
							break;
						}
					}
				}
			}
		} // outer while 
		
		if (logger.isOn()) {
			logger.log("Num Combinations: "+numCombinations);
			logger.log("optimizeCombination: elapsedTime="+(System.currentTimeMillis() - startTime)+"ms");
		}
	}

	/**
	 * Picks, for each list, the level at the odometer position.
	 */
	private List<ILevel> buildCombination(List<List<ILevel>> listofLevels,
			int[] trackCombinations) {
		List<ILevel> levelCombination = new ArrayList<ILevel>();
		for (int idx = 0; idx < trackCombinations.length ; idx++) {
			int position = trackCombinations[idx];
			List<ILevel> levels = listofLevels.get(idx);
			levelCombination.add(levels.get(position));
		}
		return levelCombination;
	}

	/**
	 * All entries for one level combination share the same level list instance; each is a separate
	 * single-entry map.
	 */
	private void addCombination(List<Map<IMember, List<ILevel>>> listofMeasures,
			List<IMember> measures, List<ILevel> levelCombination) {
		for(IMember measure: measures) {
			HashMap<IMember, List<ILevel>> aCombinbation = new HashMap<IMember, List<ILevel>>();
			aCombinbation.put(measure, levelCombination);
			listofMeasures.add(aCombinbation);
		}
	}

	/**
	 * Also true for a null list.
	 */
	private boolean onlyBaseCombinationRequired( List<List<ILevel>> listOfLevels) {
		for (List<ILevel> levels : listOfLevels) {
			if (levels == null || levels.size() == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Each input list starts with the selection's own level, since
	 * collectOptimizableAggregationLevels always adds it first.
	 */
	private List<ILevel> constructBaseCombination(
			List<List<ILevel>> inputListOfLevels) {
		List<ILevel> baseCombination = new ArrayList<ILevel>(inputListOfLevels.size());
		for (List<ILevel> levels : inputListOfLevels) {
			baseCombination.add(levels.get(0));
		}
		return baseCombination;
	}

	/**
	 * Keeps list order and length. A list may become empty, which onlyBaseCombinationRequired
	 * later detects.
	 */
	private List<List<ILevel>> constructRequiredListOfLevels(
			List<List<ILevel>> inputListOfLevels, List<ILevel> levelsForAllCombinations, Set<IHierarchy> hierarchieLastFirst) {
		List<List<ILevel>> requiredListOfLevels = new ArrayList<List<ILevel>>(inputListOfLevels.size());
		DMRCube cube = (DMRCube) this.getCube();
		Map <IXQEQueryNode, MDXLevelInfo> summaryInfo = cube.getAggregationLevelInfo();

		Collection<MDXLevelInfo> listOfLevelInfo = summaryInfo.values();
		for (List<ILevel> inputLevels : inputListOfLevels) {
			List<ILevel> requiredLevels = new ArrayList<ILevel>();
			for( ILevel currentLevel : inputLevels) {
				if (isLevelRequired(cube, currentLevel, listOfLevelInfo, inputLevels, hierarchieLastFirst, levelsForAllCombinations )) {
					requiredLevels.add(currentLevel);
				} 
			}
			requiredListOfLevels.add(requiredLevels);
		}

		return requiredListOfLevels;
	}

	/**
	 * The rules apply in order. A first/last hierarchy with several candidate levels excludes the
	 * level. A level used directly by any combination is kept. A root level of a hierarchy that
	 * some aggregation info does not project is kept. A level that some aggregation info projects
	 * is kept. Anything else is dropped.
	 */
	boolean isLevelRequired( DMRCube cube, ILevel level, Collection<MDXLevelInfo> listOfLevelInfo, List<ILevel> levels, Set<IHierarchy> hierarchieLastFirst, List<ILevel> levelsForAllCombinations) {
		IHierarchy hierarchy = level.getHierarchy();
		if (levels.size() > 1 && hierarchieLastFirst.contains(hierarchy))  {
			return false;
		}
		if (levelsForAllCombinations.contains(level)) {
			return true;
		}
		if (listOfLevelInfo.size() > 0) {

			// Aggregation infos hold wrapped metadata, so the level and hierarchy are looked up in
			// their wrapped form before comparing.
			IHierarchy wrapperHierarchy = (IHierarchy)cube.getWrapped(hierarchy);
			ILevel wrapperLevel = (ILevel) cube.getWrapped(level);

			for (MDXLevelInfo levelInfo : listOfLevelInfo) {
				//A root level of a hierarchy that is not projected is required.
				boolean projected = true;

				if (!levelInfo.getHierarchyInfo().projectsHierarchy(wrapperHierarchy)) {
					if (level.isRootLevel()) {
						return true;
					}							
					projected = false;
				}else{
					List<ILevel> projLevels = levelInfo.getProjectedLevels(wrapperHierarchy);
					if (!projLevels.contains(wrapperLevel)) {
						projected = false;
					}
				}
				if (projected) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Loads cells by pushdown. The selections are decomposed into combinations, and each
	 * combination with unknown cells in storage becomes a query group. Every query is run through
	 * the pushdown manager, its rows go through RowHandler, and the param is written to storage.
	 * Returns true on every path that does not throw.
	 */
	public boolean executePushdown(DMRCube cube,
			IMember[][] selections, AbstractResultSet resultSet,
			AdaptiveCubeletStorageManager storageManager) {
    	
    	List<Combination> combinations = getCombinationList(cube, storageManager, selections); 
    	List<ILevel> levelsForAllCombinations = new ArrayList<ILevel>();
    	for(Combination onCom : combinations){
    		for(Selection aSelection : onCom.getSelections()){
    			levelsForAllCombinations.add(aSelection.getFirstMember().getLevel());
    		}
    	}
    	
    	String functionName = getPushdownManager().getTopPushdownFunctionName();
        // These values are read back from the parameters that executeToPushdownManager stored on
        // the top pushdown function.
        boolean isFetchingCompleteTuple = ((Boolean )getPushdownManager().getParameter(functionName, "isFetchingCompleteTuple")).booleanValue();
        int measurePos = ((Integer )getPushdownManager().getParameter(functionName, "measurePos")).intValue();

        // Numbering starts at 0 here; the index only names aggregate queries.
        int queryIndex=0;
    	for(Combination aCombination : combinations){
    		ISet contexts = (ISet)getPushdownManager().getParameter(functionName, "contexts");
			if(null != contexts && contexts.size() != 0) {
				contexts.size();
			}
    		IHierarchy[] cubeHiers = cube.getHierarchies().toArray(new IHierarchy[cube.getHierarchies().size()]);
    		IMember[][] selectionsOfTheCombination = aCombination.getSelectionAsArray(cubeHiers);
    		IMember[][] unknownMemberSet = null;
			try {
				// Cells already in storage go straight into the result set; only the members still
				// unknown drive a query.
				unknownMemberSet = storageManager.fetchSingleLevelCombination(measurePos, cubeHiers, selectionsOfTheCombination, resultSet);
			} catch (InterpreterException e) {
				throw new XQERuntimeException();
			}
			if (unknownMemberSet != null && BlockTupleStorageUtil.hasUnknownMbrs(unknownMemberSet)){
				V5QueryGroup groupQuery = createV5QueryGroup(aCombination, levelsForAllCombinations, queryIndex, isFetchingCompleteTuple);
				// If aggregate pushdown, Add an extra combination for the measures which are not aggregated
				executeAggregatePushdown(groupQuery.getListOfMeasures());
				
				AdaptiveCubeletStorageManager.ParamDefinition param = getNewParamDefinition(cube, storageManager);
				for(V5ProviderQuery queryToPushdown : groupQuery.getQueries()) {
					queryToPushdown.setPushdownManager(mPushdownManager);
					V5ProviderQueryResult v5Result = queryToPushdown.execute(null);
					RSAPIQueryResult queryResult = v5Result.getRSAPIQueryResult();
					try {
						if (null != queryResult) {
							RowHandler rowHandler = new RowHandler(
									(V5QueryOverTabularStream)queryToPushdown,
									resultSet,
									param
							);
		
							// The query result is released in the finally block even when row
							// handling throws.
							queryResult.iterateResult(rowHandler);
						}
					}finally{
						if (null != queryResult) {
							queryResult.release();
						}
						v5Result = null;
					}
				}
				queryIndex++;
				try {
					storageManager.putTupleValues(param);
				} catch (InterpreterException e) {
					throw new XQERuntimeException();
				}
			}
		}
		
		return true;
	}

	/**
	 * Pops every aggregate function off the pushdown stack and collects their levels. If any were
	 * found, it appends one extra entry for the first entry's measure: the first entry's levels,
	 * with each aggregated level replaced by the level above it. Example: base (Month, City) with
	 * Month aggregated adds (Quarter, City).
	 */
	private void executeAggregatePushdown(List<Map<IMember, List<ILevel>>> listofMeasures){
		HashSet<ILevel> pushdownAggregateLevels = new HashSet<ILevel>();
		 while (mPushdownManager.isAggregate()){
			 pushdownAggregateLevels.addAll((HashSet<ILevel>)mPushdownManager.getParameter("Aggregate", "AggregateLevel"));
			 mPushdownManager.popPushdownFunction();
		 }
		 
		 if(!pushdownAggregateLevels.isEmpty()){
			Map<IMember, List<ILevel>> baseAggregateLevelListMap = listofMeasures.get(0);
			List<ILevel> pushdownAggregateLevelList = new ArrayList<ILevel>();
			for(List<ILevel> aBaseAggregateLevelList : baseAggregateLevelListMap.values()) {
				 for(ILevel aLevel : aBaseAggregateLevelList) {
					 if(pushdownAggregateLevels.contains(aLevel)) {
						 pushdownAggregateLevelList.add(aLevel.getPreviousLevel());
					 } else {
						 pushdownAggregateLevelList.add(aLevel);
					 }
				 }
			 }
			 
			 Map<IMember, List<ILevel>> pushdownAggregateLevelListMap = new HashMap<IMember, List<ILevel>>();
			 for(IMember measure : baseAggregateLevelListMap.keySet()) {
				 pushdownAggregateLevelListMap.put(measure, pushdownAggregateLevelList);
			 }
			 listofMeasures.add(pushdownAggregateLevelListMap);
		 }
	}
	/**
	 * Like executeToCubeletForCombinations, but while queryIndex is still 1 a CountDownLatch keyed
	 * by the fetch context makes concurrent threads wait for one loader. Blocking is dropped for
	 * the whole call if any combination is an aggregate combination, or if the first candidate
	 * selects 5000 members or more.
	 */
	protected void blockedExecuteToCubeletForCombinations( DMRCube cube, IMember[][] selections, 
			AbstractResultSet resultSet, AdaptiveCubeletStorageManager storageManager, int measurePos,
			IHierarchy[] cubeHiers) throws InterpreterException {
		boolean bNeedBlock=true;
		List<Combination> combinations = getCombinationList(cube, storageManager, selections);
		List<ILevel> levelsForAllCombinations = new ArrayList<ILevel>();
		for(Combination onCom : combinations){
	    	if(onCom instanceof AggregateCombination){
	    		// don't block aggregation qrd
	    		bNeedBlock = false;
	    	}
	    	for(Selection aSelection : onCom.getSelections()){
				levelsForAllCombinations.add(aSelection.getFirstMember().getLevel());
			}
		}
		
		// Only the first combination is blocked.
		int queryIndex = 1;
		for(Combination aCombination : combinations){
			IMember[][] selectionsOfTheCombination = aCombination.getSelectionAsArray(cubeHiers);
			
			// No blocking when the first combination selects 5000 members or more.
			int members = 0;
			
			if (bNeedBlock && queryIndex==1){
				for (int i=0; i < selectionsOfTheCombination.length; i++){
					members += selectionsOfTheCombination[i].length;
				}
				if (members >= 5000){
					bNeedBlock=false;
				}
			}
			
			if (bNeedBlock && queryIndex == 1) {
				// we only block the first combination
				DMRFetchingContextKey fecthingKey = new DMRFetchingContextKey();
				IMember[][] unknownMemberSet = storageManager.fetchSingleLevelCombinationReturnKey(
						measurePos, cubeHiers, selectionsOfTheCombination,
						resultSet, fecthingKey);
				if (unknownMemberSet != null && BlockTupleStorageUtil.hasUnknownMbrs(unknownMemberSet)){
					CountDownLatch newGate = new CountDownLatch(1);
					// putIfAbsent returns an existing latch when another thread is already loading
					// the same cells; this thread then waits instead of querying.
					CountDownLatch gate = storageManager.getFetching().putIfAbsent(fecthingKey, newGate);
					if (gate != null){
						try {
							// wait until the same event finish fetching
							gate.await();
						} catch (InterruptedException e) {
							throw new InterpreterException("fetching cells is incomplete.");
						}

						// fetch again, there should be no missing cells now.
						storageManager.fetchSingleLevelCombination(measurePos, cubeHiers, unknownMemberSet, resultSet);
						// select the combination again if we make it waiting for the other thread
						executeNoBlocking(storageManager, measurePos, cubeHiers, selectionsOfTheCombination,
								resultSet, cube, aCombination, levelsForAllCombinations, queryIndex);
					} else {
						try {
							if (queryIndex == 1){
								setLowestAggregationLevel(cube, aCombination);
							}
							V5QueryGroup groupQuery = createV5QueryGroup(aCombination, levelsForAllCombinations, queryIndex, false);
							// The loading thread counts the latch down in finally, so waiters are
							// released even when loading fails.
							executeToCubeletStorage(cube, groupQuery, unknownMemberSet, resultSet, storageManager);
						} finally {
							//make sure other thread won't be waiting forever.
							newGate.countDown();
						}
					}
					queryIndex++;
				}
			} else {
				queryIndex = executeNoBlocking(storageManager, measurePos, cubeHiers, selectionsOfTheCombination, resultSet, cube,
						aCombination, levelsForAllCombinations, queryIndex);
			}					
		}
		
	}

	/**
	 * Fetches known cells into the result set and queries only when some remain unknown. Returns
	 * the advanced query index, or the same index if nothing ran.
	 */
	private int executeNoBlocking(AdaptiveCubeletStorageManager storageManager, int measurePos, IHierarchy[] cubeHiers,
			IMember[][] selectionsOfTheCombination, AbstractResultSet resultSet, DMRCube cube, Combination aCombination,
			List<ILevel> levelsForAllCombinations, int queryIndex) throws InterpreterException {
		IMember[][] unknownMemberSet = storageManager.fetchSingleLevelCombination(
				measurePos, cubeHiers, selectionsOfTheCombination,
				resultSet);
		if (unknownMemberSet != null && BlockTupleStorageUtil.hasUnknownMbrs(unknownMemberSet)){
			if (queryIndex == 1){
				setLowestAggregationLevel(cube, aCombination);
			}
			V5QueryGroup groupQuery = createV5QueryGroup(aCombination, levelsForAllCombinations, queryIndex, false);
			executeToCubeletStorage(cube, groupQuery, unknownMemberSet, resultSet, storageManager);
			queryIndex++;
		}
		return queryIndex;
	}

	/**
	 * True when the post-preload load type is NOLOAD and the cells were either loaded precisely or
	 * preloaded by the strategy; missing cells are then left unloaded.
	 */
	private boolean notLoadMissingCellsAfterPreLoading(DMRCube cube) {
		return cube.getLoadingTypeAfterPreLoading() == DMRQueryStrategyPreCellLoading.LoadType.NOLOAD && (cube.cellPreciselyLoaded() ||
				(preLoadingStrategy != null && preLoadingStrategy.isPreLoaded()));
	}

	/**
	 * For each combination, cached cells are added to the result set first. After precise loading,
	 * missing cells may be filled from higher-scope values. Only cells still unknown, and only
	 * when loading is allowed, trigger a query. The lowest aggregation level info is set just
	 * before the first query.
	 */
	protected void executeToCubeletForCombinations(DMRCube cube, IMember[][] selections, 
			AbstractResultSet resultSet, AdaptiveCubeletStorageManager storageManager, int measurePos,
			IHierarchy[] cubeHiers, boolean bIsFetchingCompleteTuple) throws InterpreterException {
    	List<Combination> combinations = getCombinationList(cube, storageManager, selections);
    	List<ILevel> levelsForAllCombinations = new ArrayList<ILevel>();
    	for(Combination onCom : combinations){
    		for(Selection aSelection : onCom.getSelections()){
    			levelsForAllCombinations.add(aSelection.getFirstMember().getLevel());
    		}
    	}
    	
    	boolean noLoadAfterPreLoading = notLoadMissingCellsAfterPreLoading(cube);
    	
        int queryIndex=1;
		for(Combination aCombination : combinations){
			IMember[][] selectionsOfTheCombination = aCombination.getSelectionAsArray(cubeHiers);
			IMember[][] unknownMemberSet = storageManager.fetchSingleLevelCombination(measurePos, cubeHiers, selectionsOfTheCombination, resultSet);
			boolean hasUnknown = (unknownMemberSet != null) && BlockTupleStorageUtil.hasUnknownMbrs(unknownMemberSet);
			
			if ( hasUnknown && cube.cellPreciselyLoaded()){
				hasUnknown = fetchCellsFromHigherScope(measurePos, cubeHiers, selectionsOfTheCombination, resultSet, storageManager);
			} 
			
			if (hasUnknown && !noLoadAfterPreLoading){
	    		DMRQueryStrategyPreCellLoading.log(unknownMemberSet, preLoadingStrategy);
				if (queryIndex == 1){
					setLowestAggregationLevel(cube, aCombination);
				}
				V5QueryGroup groupQuery = createV5QueryGroup(aCombination, levelsForAllCombinations, queryIndex, bIsFetchingCompleteTuple);
				executeToCubeletStorage(cube, groupQuery, unknownMemberSet, resultSet, storageManager);
				queryIndex++;
			} 
		}
	}
	/**
	 * Fills cells for members below the first measure's scope level by copying the value of their
	 * scope-level ancestor, but only for list reports or measures with a CONSTANT allocation rule.
	 * Returns true when unknown cells may remain, so the caller still has to query the database.
	 * Returns false once higher-scope values were used for every measure. Assumes selections[measurePos] is
	 * non-empty.
	 */
	protected boolean fetchCellsFromHigherScope(int measurePos, IHierarchy[] cubeHiers, IMember[][] selections,
			AbstractResultSet resultSet, AdaptiveCubeletStorageManager storageManager) throws InterpreterException {
		
		// check if there are members which are below the scope level of the first measure.
		// if yes, take the values from the scope level
		
		IMember[] measures = selections[measurePos];
		// Scope levels come from the first measure alone, so every measure is mapped with that
		// measure's scopes.
		DMRMeasure firstM = (DMRMeasure)measures[0];
		boolean hHasHigherScope = false;
		// The measure slot is removed: nonMeasureSelections and map are indexed by non-measure
		// position, and map[j] sends each selected member to its scope ancestor or to itself.
		IMember[][] nonMeasureSelections = new IMember[selections.length-1][];
		int[] basesize = new int[selections.length-1];
		HashMap<IMember, IMember>[] map = new HashMap[selections.length-1];
		int j=0;
		int i=0;
		
		for (i=0;i<selections.length;i++){
			if (i == measurePos) continue;
			nonMeasureSelections[j] = selections[i];
			HashMap<IMember, IMember> st = new HashMap();
			map[j] = st;
			for (IMember mb: selections[i]){
				DMRLevel level = (DMRLevel)mb.getLevel();
				IMember scopeMember = mb;
				// Root members are their own scope member.
				if (!level.isRootLevel()){
					DMRLevel scopeLevel = V5QueryOverTabularStream.getLowestLevelFromScope(firstM, level);
			        if (scopeLevel == null) {
			        	scopeLevel = (DMRLevel)level.getDimension().getLevel(0);
					}
					if (scopeLevel.getIndex() < level.getIndex()){
						hHasHigherScope = true;
						while(scopeMember.getLevel().getIndex() > scopeLevel.getIndex()) {
							scopeMember = scopeMember.getParent();
						}
					}
				}
				st.put(mb, scopeMember);
				// basesize[j] tracks the largest member index among the scope members of position
				// j.
				if (basesize[j] < ((DMRMember)scopeMember).getIndex()){
					basesize[j] = ((DMRMember)scopeMember).getIndex();
				}
			}
			j++;
		}
		
		if (!hHasHigherScope){
			return true;
		}
		
		// use mb.getIndex() for looking up, address data will be correct since we only fetch cells.
		// index start from 1.  So needs to increment by 1.
		for (i=0;i<basesize.length;i++){
			basesize[i]++;
		}
		
		boolean bAllMeasuresFilled = true;
		for (IMember m: measures) {
			DMRMeasure dmrMeasure = (DMRMeasure)m;
			// List reports allocate constantly for every measure; otherwise only a CONSTANT
			// allocation rule does.
			boolean bNeedConstAllocation = ((DMRCube)dmrMeasure.getDimension().getCube()).isQueryListReport();
			
			if (!bNeedConstAllocation){
	        	AllocationRule rule = dmrMeasure.getAllocationRule();	        	
	        	bNeedConstAllocation = rule != null && rule.equals(AllocationRule.CONSTANT);
			} 

			if (!bNeedConstAllocation) {
				bAllMeasuresFilled = false;
			}
			if (bNeedConstAllocation) {
				TreeMap<Long, Value> feteched = new TreeMap<Long, Value>();
				// If any scope-level cell is missing from storage, it returns true so the caller
				// still queries the database; cells already added for earlier measures stay in the
				// result set.
				if (!fetchHigherScopeValues(feteched, measurePos, cubeHiers, dmrMeasure, map, basesize, storageManager)) {
					return true;
				}
				ForwardMembersFetcher fetcher = new ForwardMembersFetcher(nonMeasureSelections);

				IMember[] nonMeasureMembers = fetcher.getNext();
				while (nonMeasureMembers != null) {
					IMember[] newMembers = new IMember[selections.length];
					newMembers[measurePos] = dmrMeasure;

					IMember[] scopeMembers = new IMember[nonMeasureMembers.length];
					int pos = 0;
					for (pos = 0; pos < nonMeasureMembers.length; pos++) {
						HashMap<IMember, IMember> mp = map[pos];
						scopeMembers[pos] = mp.get(nonMeasureMembers[pos]);
						// Non-measure members are placed back around the measure slot. Example:
						// with measurePos 1, non-measure position 0 stays at 0 and position 1
						// moves to 2.
						if (pos >= measurePos) {
							newMembers[pos + 1] = nonMeasureMembers[pos];
						} else {
							newMembers[pos] = nonMeasureMembers[pos];
						}
					}
					//createTuple
					long ord = getOrdinal(scopeMembers, basesize);
					Value v = feteched.get(ord);
					Tuple dataTuple;
					dataTuple = new Tuple(newMembers, false);
					if (v != null) {
						resultSet.addCell(dataTuple, new Cell(v));
					}
					
					nonMeasureMembers = fetcher.getNext();
				}
			}
		}
		// True unless every measure used constant allocation.
		return !bAllMeasuresFilled;
	}

	/**
	 * Mixed-radix ordinal of one-based member indices. Example: scope indices (2, 3) with basesize
	 * (4, 5) give (2-1)*1 + (3-1)*4 = 9. The long product keeps large radix products from wrapping
	 * around as int.
	 */
	private long getOrdinal(IMember[] scopeMembers, int[] basesize) {
		long ord = 0;
		long baseTupleSize =1;
		for (int i=0; i < scopeMembers.length; i++){
			int memberIdx = ((DMRMember)scopeMembers[i]).getIndex()-1;
			ord += memberIdx * baseTupleSize;
			baseTupleSize *= basesize[i];
		}
		return ord;
	}

	/**
	 * Gathers the distinct scope members of each non-measure position plus the measure, and reads
	 * them from storage into a scratch result set. Returns false if any cell is unknown. Otherwise
	 * each value is stored under the ordinal of its non-measure members, matching the ordinals
	 * fetchCellsFromHigherScope computes.
	 */
	private boolean fetchHigherScopeValues(TreeMap<Long, Value> feteched, int measurePos, IHierarchy[] cubeHiers, DMRMeasure dmrMeasure, HashMap<IMember, IMember>[] map, int[] basesize,  AdaptiveCubeletStorageManager storageManager) throws InterpreterException {
		HashSet<IMember>[] sel = new HashSet[map.length+1];
		int pos=0;
		for (pos =0; pos < sel.length; pos++){
			sel[pos] = new HashSet<IMember>();
			if (pos == measurePos){
				sel[pos].add(dmrMeasure);
			} else {
				// Positions at or after measurePos map back one place into map, because map has no
				// measure slot.
				int p = pos;
				if (p >= measurePos) p--;
				sel[pos].addAll(map[p].values());
			}
		}
		
		IMember[][] selections = new IMember[sel.length][];
		for (pos=0;pos<sel.length;pos++){
			selections[pos] = sel[pos].toArray(new IMember[sel[pos].size()]);
		}
		CrossJoinedSet s = BlockTupleStorageUtil.createCjsFromMemberSelections(selections);
		
		ResultSet rs = new ResultSet(s);
		IMember[][] unknownMemberSet = storageManager.fetchSingleLevelCombination(measurePos, cubeHiers, selections, rs);
		if (unknownMemberSet != null && BlockTupleStorageUtil.hasUnknownMbrs(unknownMemberSet)) {
			return false;
		}
		int i=0;
		Iterator<TupleValue> it = rs.tupleValueIterator();
		while (it.hasNext()) {
			TupleValue tv = it.next();
			Tuple tp = tv.getTuple();
			IMember[] mbs = tp.getMembers();
			IMember[] m = new IMember[mbs.length-1];
			int j = 0;
			for (i =0; i< mbs.length;i++){
				// The measure member is dropped, so the ordinal uses the same member order as map
				// and basesize.
				if (i==measurePos) continue;
				m[j] = mbs[i];
				j++;
			}
			Cell cell = tv.getCell();
			long ord = getOrdinal(m, basesize);
			feteched.put(Long.valueOf(ord), (Value)(cell.getValue()));
		}
		return true;
	}

	/**
	 * Mirrors executeToCubeletForCombinations without running anything. Storage is probed with no
	 * result set, and each combination with unknown cells becomes a query group that keeps its
	 * unknown member set for later constant allocation and storage.
	 */
	private void setupV5QueryGroups(CJSPreloader cjsPreloader) throws InterpreterException {
		DMRCube cube = cjsPreloader.getCube();
		IMember[][] selections = cjsPreloader.getSelection();
		AdaptiveCubeletStorageManager storageManager = cjsPreloader.getStorageManager();
		int measurePos = cjsPreloader.getMeasurePosition();
		IHierarchy[] cubeHiers = cjsPreloader.getCubeHierarchies();
		
		List<Combination> combinations = getCombinationList(cube, storageManager, selections);
		List<ILevel> levelsForAllCombinations = new ArrayList<ILevel>();
		for(Combination onCom : combinations){
			for(Selection aSelection : onCom.getSelections()){
				levelsForAllCombinations.add(aSelection.getFirstMember().getLevel());
			}
		}
		
		boolean noLoadAfterPreLoading = notLoadMissingCellsAfterPreLoading(cube);
    	
    	int queryIndex=1;
    	List<V5QueryGroup> listOfV5QueryGroup = new ArrayList<V5QueryGroup>();
		for(Combination aCombination : combinations){
			IMember[][] selectionsOfTheCombination = aCombination.getSelectionAsArray(cubeHiers);
			IMember[][] unknownMemberSet = storageManager.fetchSingleLevelCombination(measurePos, cubeHiers, selectionsOfTheCombination, null);
			boolean unknownMemberSetNotNull = (unknownMemberSet != null);
			boolean hasUnknownMbrs = false;

			if ( unknownMemberSetNotNull){
				hasUnknownMbrs = BlockTupleStorageUtil.hasUnknownMbrs(unknownMemberSet);
			}

			if (unknownMemberSetNotNull && hasUnknownMbrs && !noLoadAfterPreLoading){
				DMRQueryStrategyPreCellLoading.log(unknownMemberSet, preLoadingStrategy);
				if (queryIndex == 1){
					setLowestAggregationLevel(cube, aCombination);
				}
				V5QueryGroup groupQuery = createV5QueryGroup(aCombination, levelsForAllCombinations, queryIndex, false);
				groupQuery.setUnknownMemberSet(unknownMemberSet);
				listOfV5QueryGroup.add(groupQuery);
				queryIndex++;
			} 
		}
		
		cjsPreloader.setV5QueryGroups(listOfV5QueryGroup);
	}
	
	/**
	 * Loads each precise selection by combinations. Lowest-level loading is switched off for the
	 * duration and switched back on in finally, even if loading fails.
	 */
	protected void executeToCubeletForCJS(DMRCube cube, CrossJoinedSet cjs, AbstractResultSet resultSet, 
			AdaptiveCubeletStorageManager storageManager, int measurePos,
			IHierarchy[] cubeHiers, boolean bIsFetchingCompleteTuple) throws InterpreterException {
		List<IMember[][]> preciseSelections = DMRQueryStrategyPreCellLoading.getPreciseSelectionsFromCJS(cjs, cube);
		if (preLoadingStrategy!=null) {
			preLoadingStrategy.setLoadLowestLevel(false);
		}
		try {
		for(IMember[][] sel : preciseSelections) {
			executeToCubeletForCombinations(cube, sel, resultSet, storageManager, measurePos, cubeHiers, bIsFetchingCompleteTuple);
		}
		} finally{
			if (preLoadingStrategy!=null) {
				preLoadingStrategy.setLoadLowestLevel(true);
			}
		}
	}
	
	/**
	 * Unions the projected hierarchies of every aggregation level info of the cube, then keeps the
	 * lowest projected level per hierarchy. populateKeyMapping later reads the result from the
	 * combination.
	 */
	protected void setLowestAggregationLevel(DMRCube cube, Combination aCombination){
		Map <IXQEQueryNode, MDXLevelInfo> summaryInfo = cube.getAggregationLevelInfo();
    	Collection<MDXLevelInfo> listOfLevelInfo = summaryInfo.values();
    	MDXLevelInfo lowestAggregationLevelInfo = new MDXLevelInfo();
    	MDXLevelInfo unionedAggregationLevelInfo = new MDXLevelInfo();
    	
    	for (MDXLevelInfo aLevelInfo : listOfLevelInfo) {
    		unionedAggregationLevelInfo.unionProjectedHierarchies(aLevelInfo);
    	}
    	
    	for (IHierarchy aHierarchy : unionedAggregationLevelInfo.getHierarchyInfo().getProjectedHierarchies()) {
    		ILevel lowestLevel = unionedAggregationLevelInfo.getLowestProjectedLevel(aHierarchy);
    		if (lowestLevel != null) {
    			lowestAggregationLevelInfo.addProjectedHierarchy(lowestLevel);
    		}
    	}
    	
    	aCombination.setLowestAggregationLevelInfo(lowestAggregationLevelInfo);
	}
	
    /**
     * The order matters. Rows are iterated into the result set and param first. Constant
     * allocation then reads values through that same param and expands the selections, parent
     * selections are registered from the expanded selections, and only then is the param written
     * to storage.
     */
    protected void executeToCubeletStorage(DMRCube cube, V5QueryGroup groupQuery, IMember[][] selections, AbstractResultSet resultSet, AdaptiveCubeletStorageManager storageManager) throws InterpreterException{

    	V5QueryResult result=groupQuery.execute();
		AdaptiveCubeletStorageManager.ParamDefinition param = getNewParamDefinition(cube, storageManager);
    	getExtraMeasures(groupQuery);
		iterateResults(groupQuery, resultSet, result, param);
		performConstantAllocationOnGroupQuery(groupQuery, selections, resultSet, param);
		includeAllTheParentSelections(groupQuery,selections,param);
		storageManager.putTupleValues(param);			
    }

	/**
	 * Collects the extra measures of every query in the group into a local set.
	 */
	public void getExtraMeasures(V5QueryGroup groupQuery){
		HashSet<IMember> extraMeasures = new HashSet<IMember>();
    	for( int i =0;i <groupQuery.queryCount();i++){
    		V5QueryOverTabularStream query = groupQuery.getQuery(i);
    		List<IMember> extra = query.getExtraMeasures();
    		if(extra != null){
    			extraMeasures.addAll(query.getExtraMeasures());
    		}
    	}
	}
    
	/*
	 * We want to have all parent member set to be ready in database for client side constant allocation.
	 */
	private void includeAllTheParentSelections(V5QueryGroup groupQuery,
			IMember[][] selections,
			AdaptiveCubeletStorageManager.ParamDefinition param){
	
		// For each measure/level entry, every selected member is rolled up to the entry's level
		// for its position, and the measure replaces the measure slot. The resulting cross product
		// is registered in the param through updateValueMapNoValue.
		for(int idx=0; idx<groupQuery.getListOfMeasures().size(); idx++) {
			List<Set<IMember>> updatedSelection = new ArrayList<Set<IMember>>();
			for (int idxSelection=0; idxSelection < selections.length; idxSelection++) {
				updatedSelection.add(new HashSet<IMember>());
			}
			DMRMeasure measure = (DMRMeasure) groupQuery.getListOfMeasures().get(idx).keySet().iterator().next();
			List<ILevel> levels = groupQuery.getListOfMeasures().get(idx).get(measure);
			int levelPos = 0;
			for (int idxSelection=0; idxSelection < selections.length; idxSelection++) {
				IMember[] selection = selections[idxSelection];
				Set<IMember> currentList = updatedSelection.get(idxSelection);
				// The measure slot is recognised by its first member, so every selection must be
				// non-empty. The levels are consumed only for non-measure slots.
				if(selection[0].isMeasure()) {
					currentList.add(measure);
				} else {
					ILevel levelTobeAt = levels.get(levelPos);
					levelPos++;
					for (IMember member: selection) {
						IMember currentMember = member;
						ILevel currentLevel = currentMember.getLevel();
						while (levelTobeAt.getIndex() < currentLevel.getIndex()) {
							currentMember = currentMember.getParent();
							currentLevel = currentMember.getLevel();
						}						
						currentList.add(currentMember);
					}
				}
			}
			IMember[][] newSelection = new IMember[updatedSelection.size()][];
			for (int idxUpdatedSelection = 0; idxUpdatedSelection < updatedSelection.size(); idxUpdatedSelection++) {
				Set<IMember> selection = updatedSelection.get(idxUpdatedSelection);
				newSelection[idxUpdatedSelection] = new IMember[selection.size()];
				Iterator<IMember> it = selection.iterator();
				for (int idxMember = 0 ; idxMember < selection.size(); idxMember++){
					newSelection[idxUpdatedSelection][idxMember]=it.next();
				}
			}
			addSelectionsToCubelet(param, newSelection, new HashSet<IMember>());
		}
	}
    
	/**
	 * Only the first query's key mappings are examined. For each mapping that added a lower level
	 * by optimization, the dimension's selection is replaced in place by members at that level. A
	 * lone default member becomes every member of the level, if the level has any; other
	 * selections become their descendants at that level.
	 */
	private void performConstantAllocationOnGroupQuery(V5QueryGroup groupQuery, IMember[][] selections, AbstractResultSet resultSet, AdaptiveCubeletStorageManager.ParamDefinition param) throws InterpreterException{
		// checks the report attribute and allocation rule
		if(groupQuery.queryCount() > 0){
			List<DMRCompoundKeyMapping> compoundKeyMappings = groupQuery.getQuery(0).getCompoundKeyMappings();
			for (int i=0; i< compoundKeyMappings.size(); i++){
				DMRCompoundKeyMapping keyMapping = compoundKeyMappings.get(i);
				ILevel level = keyMapping.getLowestLevelAddedByOptimization();
				if(level==null){
					continue;
				}
				
				// The selections array is indexed by dimension position; both callers pass the
				// same array on afterwards, so later steps see the expanded members.
				int dimIndex = getDimToIndexMap().get(level.getDimension());
				
				if(selections[dimIndex].length == 1 && selections[dimIndex][0] == level.getHierarchy().getDefaultMember() ) {
					if(((Level)level).getMembersOrderedMap().size()>0){
						selections[dimIndex] = (IMember[])((Level)level).getMembersOrderedMap().toArray(new IMember[0]);
					}
				}else{
					List<IMember> descendants = new ArrayList<IMember>();
					IMember[] membersFromCJS = selections[getDimToIndexMap().get(level.getDimension())];
					for(IMember aMember : membersFromCJS) {
						descendants.addAll( ((IMemberCubics)aMember).getDescendants(level) );
					}
					selections[getDimToIndexMap().get(level.getDimension())] = descendants.toArray(new IMember[0]);
				}
			}
			performConstantAllocationRule(groupQuery.getListOfMeasures(), param, selections, resultSet);
		}
	}
   
	/**
	 * Creates one param per loading step. All non-measure hierarchies are registered in cube order
	 * before initialLevelIndex is called.
	 */
	public AdaptiveCubeletStorageManager.ParamDefinition getNewParamDefinition(DMRCube cube,
			AdaptiveCubeletStorageManager storageManager){
		AdaptiveCubeletStorageManager.ParamDefinition param = storageManager.new ParamDefinition(
				storageManager);
		List<IHierarchy> cubeHiers= cube.getHierarchies(false);
		for (IHierarchy hier: cubeHiers){
			if (!hier.getDimension().isMeasuresDimension()){
				param.addNonMeasureHierarchy(hier);
			}
		}
		param.initialLevelIndex();
		return param;
	}
	
	/**
	 * Each query's result is looked up in the group by query name and fed row by row to a new
	 * RowHandler. A missing result is only logged. The group result is released in finally even if
	 * a row handler throws.
	 */
	public void iterateResults(V5QueryGroup groupQuery, AbstractResultSet resultSet, V5QueryResult result, AdaptiveCubeletStorageManager.ParamDefinition param){
		try{
		   for( int i =0;i <groupQuery.queryCount();i++){
		    	V5QueryOverTabularStream query = groupQuery.getQuery(i);
		    	// retrieve the resultset handle by the group
		    	V5ProviderQueryResult v5Result = groupQuery.getV5QueryResult(query.getName());
		    	RSAPIQueryResult queryResult =  v5Result.getRSAPIQueryResult();
				if (null != queryResult) {
					RowHandler rowHandler = new RowHandler(query, resultSet, param);
					queryResult.iterateResult(rowHandler);
				} else {
					XQEDebugLog.out.println("No result for the query "+query.getName());
				}
			}
		} finally {
			result.release();
			V5ProviderQueryResult v5Result = null;
		}
	}
    
	/**
	 * A group holds exactly one query: aggregate combinations get the aggregate form, all others
	 * the plain form. Complete-tuple fetches make the query ignore the slicer.
	 */
	private V5QueryGroup createV5QueryGroup(
			Combination combination, List<ILevel> levelsForAllCombinations, int queryIndex, boolean bIsFetchingCompleteTuple){
		V5QueryGroup groupQuery = new V5QueryGroup();
    	V5QueryOverTabularStream query = null;
    	if (combination instanceof AggregateCombination){
    		query = combinationAggregateToV5Query(groupQuery, queryIndex, (AggregateCombination)combination, levelsForAllCombinations);
    	} else {
    		query = combinationToV5Query(groupQuery, combination, levelsForAllCombinations);
    	}
    	query.setXmdxNodeId(getInfoData().getXmdxSelectId());
		if(bIsFetchingCompleteTuple){
			query.setIgnoreSlicerWhenFetchingCompleteTuple();
		}
		groupQuery.addQuery(query);
		return groupQuery;
	}
	
	/**
	 * selections must be indexed in the order of cube.getDimensions(). The decomposer splits them
	 * into combinations, optionally one measure per subquery, and adds extra report measures when
	 * allowed and a storage manager is given.
	 */
	private List<Combination> getCombinationList(ICube cube,
			AdaptiveCubeletStorageManager storageManager,
			IMember[][] selections) {
		List<IDimension> dimensions = cube.getDimensions();
		CrossJoinedSetDecomposer cb = null;
		cb = new CrossJoinedSetDecomposer(dimensions);
		for (int i = 0; i < dimensions.size(); i++) {
			IDimension dimension = dimensions.get(i);
			cb.addToSelectionsByDimension(dimension, selections[i], i);
		}
		cb.buildDimIndexToMemberGroups();
		cb.setOneMeasurePerSubquery(getInfoData().isOneMeasurePerSubquery());
		List<Combination> combinations = cb.getCombinationObjects();
		if (needLoadExtraMeasuresForReport() && storageManager != null){
			cb.addMeasuresForReport(storageManager, combinations);
		}
		return combinations;
	}
	
	/**
	 * Finds the measure slot, assuming exactly one slot holds measures and every selection is
	 * non-empty. firstTuple carries the first member of each non-measure slot; for each measure,
	 * including extras, the tuple and the full non-measure selections are registered without
	 * values.
	 */
	private void addSelectionsToCubelet(AdaptiveCubeletStorageManager.ParamDefinition param,
			IMember[][] selections, HashSet<IMember> extraMeasures) {
		IMember[] measureSelection = null;
		IMember[][] nonMeasureSelections = new IMember[selections.length-1][];
		IMember[] firstTuple = new IMember[selections.length];
		int measurePos = -1;
		int j=0;
		int i=0;
		
		// measure only appears once in all selections.
		for (i=0;i<selections.length;i++){
			if (selections[i][0].isMeasure()){
				measureSelection = selections[i];
				measurePos= i;
			} else {
				firstTuple[i] = selections[i][0]; 
				nonMeasureSelections[j]=selections[i];
				j++;
			}
		}
		
		// Add measures.
		ArrayList<IMember> allMeasures = new ArrayList<IMember>();
		for (i=0;i<measureSelection.length;i++){
			allMeasures.add(measureSelection[i]);
		}
		allMeasures.addAll(extraMeasures);
		for (IMember measure: allMeasures){
			firstTuple[measurePos] = measure;
			param.updateValueMapNoValue(firstTuple, nonMeasureSelections, true); 
		}
	}
	
	/**
	 * False for measures that use their native name. Otherwise the levels are scanned in order: a
	 * level that is not a DMRLevel ends the scan with false, and the first V5 wrapper level below
	 * the root gives true.
	 */
	private boolean needConstAllocationForRealDMRMeasureAndRelLevel(DMRMeasure measure, List<ILevel> levels){
		if (measure.useNativeV5Name()){
			return false;
		}
		
		for (ILevel lvl: levels)
		{
			if (! (lvl instanceof DMRLevel)){
				return false;
			}
			DMRLevel dmrLevel = (DMRLevel)lvl;
			if (dmrLevel.isV5LevelWrapper() && dmrLevel.getIndex()>0){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * For each measure/level entry that needs constant allocation, the values fetched at scope
	 * level are copied to the lower members of the selections. Each resulting cell is added to the
	 * param and, when allowed, to the result set. An entry is abandoned whenever a selection
	 * cannot be related to a listed level or to a fetched scope member.
	 */
	private void performConstantAllocationRule(
			List<Map<IMember, List<ILevel>>> xListofMeasures,
			AdaptiveCubeletStorageManager.ParamDefinition param, IMember[][] selections, AbstractResultSet resultSet) throws InterpreterException{
		IMember[] measureSelection = null;
		IMember[][] nonMeasureSelections = new IMember[selections.length-1][];
		int measurePos = -1;
		int j=0;
		int i=0;
		
		// measure only appears once in all selections.
		for (i=0;i<selections.length;i++){
			if (selections[i][0].isMeasure()){
				measureSelection = selections[i];
				measurePos= i;
			} else {
				nonMeasureSelections[j]=selections[i];
				j++;
			}
		}
		
		HashMap<AdaptiveCubeletStorageManager.StoreKey, Object[]> localIndexedValueMap = new HashMap<AdaptiveCubeletStorageManager.StoreKey, Object[]>();
		Map<Pair, ILevel> lowestLevelCache = new HashMap<Pair, ILevel>();
		ILevel scopeLevel = null;
		Pair key = new Pair(null, null);
		
		for (i=0; i< xListofMeasures.size(); i++){
			DMRMeasure measure = (DMRMeasure)(xListofMeasures.get(i).keySet().iterator().next());
			List<ILevel> levels = xListofMeasures.get(i).get(measure);
			if (!((DMRCube)measure.getDimension().getCube()).isQueryListReport()){
	        	AllocationRule rule = measure.getAllocationRule();
	        	// Outside list reports, a measure with no rule or the DEFAULT rule is skipped
	        	// unless it is a real DMR measure on a relational level.
	        	if ((rule == null || rule.compareTo(AllocationRule.DEFAULT) == 0)
	        			&& ! needConstAllocationForRealDMRMeasureAndRelLevel(measure, levels)){
	        		continue;
	        	}
			}
        
	        int[] scopeDistance = new int[levels.size()];
	        boolean bNeedConstAlloc = false;
	        
	        for (j=0; j<levels.size();j++){
	        	ILevel lvl = levels.get(j);
	        	key.setFirst(measure);
	        	IDimension dimension = lvl.getDimension();
	        	key.setSecond(dimension);
	        	
	        	scopeLevel = lowestLevelCache.get(key);
	        	
	        	if (scopeLevel == null){
	        		scopeLevel = V5QueryOverTabularStream.getLowestLevelFromScope(measure, lvl);
	        		if (scopeLevel == null) {
	        			scopeLevel = dimension.getLevel(0);
	        		}
	        		Pair storeKey = new Pair(measure, dimension);
	        		lowestLevelCache.put(storeKey, scopeLevel);
	        	}

	        	// The distance is the number of levels between the entry level and the measure's
	        	// scope level. Example: Month at index 2 with scope Year at index 1 gives 1.
	        	// Levels at or above the scope get 0, and allocation is needed only when some
	        	// distance is positive.
	        	int d = lvl.getIndex() - scopeLevel.getIndex();

	        	if (d > 0) {
	        		bNeedConstAlloc = true;
	        	} else if (d < 0){
	        		d=0;
	        	}
	        	
	        	scopeDistance[j]=d;
	        }
	        
	        if (bNeedConstAlloc) {
		        Object[] fetchedValues = null;
		        // The scope key is built from the first member of each non-measure selection
		        // rolled up to its scope member, with the measure placed last. dummyMembers is
		        // sized for the members other than the measure.
		        IMember[] aScopeMembers = new IMember[nonMeasureSelections.length+1]; 
		        IMember[] dummyMembers = new IMember[aScopeMembers.length-1];
		        for (j=0; j<nonMeasureSelections.length;j++) {
		        	IMember member = nonMeasureSelections[j][0];
		        	ILevel lvl = member.getLevel();
		        	int idx= levels.indexOf(lvl);
		        	if (idx == -1) {
		        		// A member whose level is not listed climbs until it reaches a listed
		        		// level; reaching the root without one abandons allocation for this entry.
		        		while(! levels.contains(lvl) && member.getParent() != null){
		        			member = member.getParent();
		        			lvl = member.getLevel();
		        		}
		        		
		        		idx= levels.indexOf(lvl);
		        		if (idx == -1) {
		        			// stitch is required.
		        			bNeedConstAlloc = false;
		        			break;
		        		}
		        	}
		        	
		        	for (int dd=0; dd<scopeDistance[idx];dd++){
		        		member = member.getParent();
		        	}
		        	aScopeMembers[j] = member;
		        }
		        
		        if (!bNeedConstAlloc) continue;
	
		        aScopeMembers[aScopeMembers.length-1] = measure;
		        AdaptiveCubeletStorageManager.StoreKey theKey = param.skipMeasure(aScopeMembers, dummyMembers);
		        // No fetched values under this scope key means nothing can be allocated for the
		        // entry.
		        fetchedValues = param.getFetchedValues().get(theKey);
		        
		        if (fetchedValues == null) continue;
		        
		        int[] indexPosition = new int[nonMeasureSelections.length];
		        IMember[][] nonMeasureSelectionsThisLevels = new IMember[nonMeasureSelections.length][];
		        for (j=0; j < nonMeasureSelections.length; j++){
		        	IMember[] sel = nonMeasureSelections[j];
		        	ArrayList<IMember> newSel = new ArrayList<IMember>();
		        	ILevel lvl = sel[0].getLevel();
		        	int idx= levels.indexOf(lvl);
		        	if (idx != -1) {
		        		// constant allocation doesn't apply
		        		if (scopeDistance[idx] == 0) {
		        			nonMeasureSelectionsThisLevels[j] = getFetchedMembers(fetchedValues, j); 
		        			if (nonMeasureSelectionsThisLevels[j] == null){
		        				bNeedConstAlloc=false;
		        				break;
		        			}
		        			continue;
		        		}
		        		for (IMember member: sel) {
		        			// Only members whose scope ancestor exists among the fetched values
		        			// are kept.
		        			if (scopeMemberExistsInFetchedValues(fetchedValues, j, member, scopeDistance[idx])){
		        				newSel.add(member);
		        			}
		        		}
		        	} else {
		        		IMember member = sel[0];
		        		int distance=0;
		        		while(! levels.contains(lvl) && member.getParent() != null){
		        			member = member.getParent();
		        			lvl = member.getLevel();
		        			distance++;
		        		}
		        		
		        		idx= levels.indexOf(lvl);
		        		if (idx == -1) {
		        			// stitch is required.
		        			bNeedConstAlloc = false;
		        			break;
		        		}
		        		
		        		// constant allocation doesn't apply
		        		if (scopeDistance[idx] == 0) {
		        			nonMeasureSelectionsThisLevels[j] = getFetchedMembers(fetchedValues, j); 
		        			if (nonMeasureSelectionsThisLevels[j] == null){
		        				bNeedConstAlloc=false;
		        				break;
		        			}
		        			continue;
		        		}
		        		
		        		// Members rolled up from an unlisted level often share an ancestor.
		        		// Deduplicating by member index keeps each ancestor once.
		        		HashSet<Integer> uniqueMembers = new HashSet<Integer>();
		        		
		        		for (IMember mb: sel) {
		        			member = mb;
		        			for (int d=0;d<distance;d++) {
		        				member = member.getParent();
		        			}
		        			Integer memberId = XQEIntegerPool.getInteger(((IDMRMember)member).getIndex()); 
		        			if (!uniqueMembers.contains(memberId)){
		    					// find the scope member which is on the same level of needed levels.
		    					uniqueMembers.add(memberId);
		    					if (scopeMemberExistsInFetchedValues(fetchedValues, j, member, scopeDistance[idx])){
		    						newSel.add(member);
		    					}
		        			}
		        		}
		        	}
		        	
		        	// A position left without members makes the cross product empty, so the entry
		        	// is abandoned.
		        	if (newSel.isEmpty()) {
		        		bNeedConstAlloc=false;
		        		break;
		        	}
		        	
		        	nonMeasureSelectionsThisLevels[j] = newSel.toArray(new IMember[newSel.size()]);
		        	indexPosition[j] = idx;
		        }
		        
		        if (!bNeedConstAlloc) continue;
		        // The local index is built once per scope key and reused by every later entry with
		        // the same key.
		        createLocalMemberIndexMap(theKey, localIndexedValueMap, fetchedValues);
		        
		        ForwardMembersFetcher fetcher = new ForwardMembersFetcher(nonMeasureSelectionsThisLevels);

		        IMember[] nonMeasureMembers = fetcher.getNext();
		        while(nonMeasureMembers!= null){
		        	
		        	IMember[] scopeMembers = new IMember[selections.length];
		        	IMember[] newMembers = new IMember[selections.length];
		        	j=0;
		        	for (int idxMember=0; idxMember < nonMeasureMembers.length; idxMember++){
		        		// Rebuilds full tuples with the measure reinserted at measurePos.
		        		// scopeMembers holds each member's ancestor at its position's scope
		        		// distance, which getValue uses to find the value to copy.
		        		if (idxMember == measurePos) {
			        		newMembers[j] = measure;
			        		scopeMembers[j] = measure;
			        		j++;
		        		}
		        		newMembers[j] = nonMeasureMembers[idxMember];
		        		int theScopeDistance = scopeDistance[indexPosition[idxMember]];
		        		IMember parentMember = newMembers[j];
		        		for (int d=0;d< theScopeDistance;d++) {
		        			parentMember = parentMember.getParent();
		        		}
		        		scopeMembers[j] = parentMember;
		        		
		        		j++;
		        		
		        	}
			        Tuple dataTuple = new Tuple(newMembers, false);
			        Value value = getValue(param, scopeMembers, localIndexedValueMap);
			        
			        if (value != null) {
			        	FormatId formatId = DMRUtilities.resolveFormatIdForMeasure(measure, value);
			        	value.setFormatId(formatId);
			        	
						if (i < measureSelection.length && resultSet != null){ // prevent adding constant measure to the result set
							resultSet.addCell(dataTuple, new Cell(value));
						}
						
						param.updateValueMap(new TupleValue(dataTuple,
	                            new Cell(value)), Boolean.FALSE);
			        }
			        
					nonMeasureMembers = fetcher.getNext();
				}
			}
		}	
	}
	
	/**
	 * values[0] holds the fetched members per non-measure position; an empty list yields null so
	 * the caller abandons allocation.
	 */
	private IMember[] getFetchedMembers(Object[] values, int pos){
		ArrayList<IMember>[] members = (ArrayList<IMember>[])values[0];
		if (!members[pos].isEmpty()){
			return members[pos].toArray(new IMember[members[pos].size()]);
		}
		return null;
	}
	
	/**
	 * values[2] holds, per non-measure position, the indices of fetched members. The member is
	 * first rolled up by the given distance.
	 */
	private boolean scopeMemberExistsInFetchedValues(Object[] values, int pos, IMember member, int distance){
		IMember scopeMember = member;
		for (int i=0;i<distance;i++){
			scopeMember = scopeMember.getParent();
		}
		Integer idxObj = XQEIntegerPool.getInteger(((IDMRMember)scopeMember).getIndex());
		HashSet<Integer>[] st = (HashSet<Integer>[])values[2]; 
		return st[pos].contains(idxObj);
	}
	
	// creates the local index only needed for searching on an memberselections of an non-scope level
	private void createLocalMemberIndexMap( AdaptiveCubeletStorageManager.StoreKey theKey, HashMap<AdaptiveCubeletStorageManager.StoreKey, Object[]> r, Object[] values){
		if (r.containsKey(theKey)) return;
		ArrayList<IMember>[] st = (ArrayList<IMember>[])values[0];
		int len = st.length;
		Object[] data = new Object[2];
		HashMap<Integer, Integer>[] localIdxMap = new HashMap[len];
		data[0] = localIdxMap;

		HashMap<Integer, Value> indexedValues = new HashMap<Integer, Value>();
		data[1] = indexedValues; 
		r.put(theKey, data);
		for (int i=0; i<len; i++) {
			localIdxMap[i] = new HashMap<Integer, Integer>();
			int j=0;
			for (IMember m: st[i]){
				localIdxMap[i].put(XQEIntegerPool.getInteger(((IDMRMember)m).getIndex()), XQEIntegerPool.getInteger(j));
				j++;
			}
		}
		
		for (TupleValue v: (ArrayList<TupleValue>)values[1]){
			Integer idx = getLocalIndex(v.getTuple().getMembers(), localIdxMap);
			indexedValues.put(idx, (Value)v.getCell().getValue());
		}
	}
	
	/**
	 * Mixed-radix ordinal over positions in the local lists. Example: lists of sizes 3 and 2 with
	 * positions (2, 1) give 2 + 1*3 = 5. Returns -1 as soon as a member is not in its local list.
	 */
	protected Integer getLocalIndex(IMember[] members, HashMap<Integer, Integer>[] localIdxMap){
		int ord = 0;
		int baseTupleSize =1;
		for (int i=0; i < members.length; i++){
			Integer idx = XQEIntegerPool.getInteger(((IDMRMember)members[i]).getIndex());
			if (! localIdxMap[i].containsKey(idx)){
				return -1;
			}
			Integer memberIdx = localIdxMap[i].get(idx);
			ord += memberIdx.intValue() * baseTupleSize;
			baseTupleSize *= localIdxMap[i].size();
		}
		return XQEIntegerPool.getInteger(ord);
	}
	
	// value is cached.
	protected Value getValue(AdaptiveCubeletStorageManager.ParamDefinition param, IMember[] scopeMembers, HashMap<AdaptiveCubeletStorageManager.StoreKey, Object[]> localIndexedValueMap){
		IMember[] newMembers = new IMember[scopeMembers.length-1];
		AdaptiveCubeletStorageManager.StoreKey key = param.skipMeasure(scopeMembers, newMembers);
		if (! localIndexedValueMap.containsKey(key)){
			return null;
		}
		
		Object[] s = localIndexedValueMap.get(key);
		HashMap<Integer, Integer>[] localIdxMap = (HashMap<Integer, Integer>[])s[0];
		HashMap<Integer, Value> indexedValues = (HashMap<Integer, Value>)s[1];
		Integer idx = getLocalIndex(newMembers, localIdxMap);
		if (idx.intValue() == -1){
			return null;
		}
		
		if (indexedValues.containsKey(idx)){
			return indexedValues.get(idx);
		}
		
		return null;
	}
	
	/**
	 * Returns a new adapter on every call.
	 */
	public IPushdownAdapter getPushdownAdapter() {
		return new DMRPushdownAdapter();
	}
	
	/**
	 * Odometer over per-position member arrays that yields every combination once, in order.
	 * getNext returns the same array instance each time, overwritten in place, so callers copy the
	 * members they keep. Every inner array must be non-empty.
	 */
	private final class ForwardMembersFetcher{
		
		private IMember[][] membersToFetch;
		private int[] currentPos;
		private IMember[] returnMembers;
		
		private ForwardMembersFetcher(IMember[][] membersPerDimension){
			membersToFetch=membersPerDimension;
			currentPos=new int[membersPerDimension.length];
			Arrays.fill(currentPos, -1);
			returnMembers=new IMember[membersPerDimension.length];
		}
		
		/**
		 * The first call sets every position to 0 and returns the first member of each array;
		 * later calls advance the odometer and return null once it is exhausted.
		 */
		private IMember[] getNext(){
			if (this.currentPos[0] == -1){
				Arrays.fill(currentPos, 0);
				for (int i=0; i< currentPos.length;i++){
					returnMembers[i] = membersToFetch[i][0];
				}
				
				return returnMembers;
			}
			
			boolean b = moveNext();
			if (b == false){
				return null;
			}
			
			return returnMembers;
		}
		
		/**
		 * Advances the rightmost position that can still move and resets every position to its
		 * right to 0. Example: lengths [2, 3] run (0,0), (0,1), (0,2), (1,0), (1,1), (1,2), then
		 * return false.
		 */
		private boolean moveNext(){
			boolean b = false;
			int i;
			for (i=currentPos.length-1; i>= 0; i--){
				if (currentPos[i]< membersToFetch[i].length-1){
					currentPos[i] = currentPos[i] + 1;
				    b = true;
					break;
				}
			}
			
			if (!b){
				return false;
			}
			
			if (i < currentPos.length-1){
				for(int j=i+1;j<currentPos.length;j++){
					this.currentPos[j] = 0;
				}
			}
			
			// Only positions from the advanced one rightward changed, so only those members are
			// refreshed.
			for (int u=i; u< currentPos.length;u++){
				returnMembers[u] = membersToFetch[u][currentPos[u]];
			}
			
			return true;
		}
	}
}
