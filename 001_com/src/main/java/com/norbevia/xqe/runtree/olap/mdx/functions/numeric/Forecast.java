package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.ast.mdx.parser.SimpleNode;
import com.norbevia.xqe.ast.v5Exp.parser.ASTValuePropertyFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.set.ForecastAggregator;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNode;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SelectQuery;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.function.ArgumentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Forecast implements Function {

	private static final String FORECAST_FUNCTION_NAME = "Forecast";
	static public enum Parameter {
		/**
		 * -1 marks parameters that are resolved here as sets or tuples and never passed to the
		 * aggregator by ordinal.
		 */
		CONTEXT_TUPLE(-1),
		HISTORICAL_SET(-1),
		VALUEY(ForecastAggregator.Parameter.VALUEY.ordinal()),
		VALUEX(ForecastAggregator.Parameter.VALUEX.ordinal()),
		MODEL_SPEC(ForecastAggregator.Parameter.MODEL_SPEC.ordinal()),
		STARTS_AT(ForecastAggregator.Parameter.STARTS_AT.ordinal()),
		HISTORY_VALUES(ForecastAggregator.Parameter.HISTORY.ordinal());
		private final int aggregatorOrdinal;
		Parameter(int fAggregatorOrdinal) {
			aggregatorOrdinal = fAggregatorOrdinal;
		}
		public int getAggregatorOrdinal() {
			return aggregatorOrdinal;
		};
	}
	/*
	 * Result properties
	 */
	static enum Property {
		ERROR("ERROR"),
		UPPER_CONFIDENCE_LIMITS(ASTValuePropertyFunction.StandardProperty.UPPER_CONFIDENCE_LIMITS.getName()),
		LOWER_CONFIDENCE_LIMITS(ASTValuePropertyFunction.StandardProperty.LOWER_CONFIDENCE_LIMITS.getName());

		private final String name;

		Property(String fName) {
			name = fName;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * This is the position of VALUEY in this enum, compared against Parameter.ordinal(), not
	 * against the aggregator ordinal. Only the Y cells decide the result format.
	 */
	public static final int PARAM_IMPACTING_RESULT_FORMAT = Parameter.VALUEY.ordinal();

	ForecastAggregator aggregator = new ForecastAggregator();
	
	public Class<?> getSubjectType() {
		return String.class;
	}
	
	public Class<?>[][] getArguments() {
		return new Class[][] { { String.class }};
	}

	public int getMaxNumberOfArguments() {
		// Every parameter in the enum may be passed, so the maximum equals the number of enum
		// constants.
		return Parameter.values().length;
	}

	public Class<?> getReturnType() {
		return ResultSet.class;
	}
	
	public String getName() {
		return FORECAST_FUNCTION_NAME;
	}

	public Object execute(Object subject, ParameterFetcher paramFetcher) throws InterpreterException {

		CallInstance functionCall = new CallInstance(paramFetcher);
		
		return functionCall.execute();

	}
	/********************************************************************************************
	 * 
	 * Function execution flow descriptions.
	 * There are 3-steps: 
	 *  1. The value parameters as well as the context are examined to create a set of
	 *  	scalar separate calculations for each tuple in the X-dimension  
	 *  2. A query is re-executed to get the data on which the forecast model execution 
	 *  	aggregates.
	 *  3. The result data and all the parameters are iterated over to calculate the 
	 *  	functions for every tuple in the context of other dimension members.
	 *   
	 ********************************************************************************************/


	private class CallInstance {
		private static final String MEASURES_DIM = "Measures";
		ParameterFetcher paramFetcher;
		InterpreterContext interpreterContext;
		CrossJoinedSet contextSet;
		/*
		 * The context of the function execution has 3 portions:
		 *  (1) Those dimensions for which the driving set results in "all" members
		 *  (2) Those who have an effect on the driving set - the "drivingSetParam"
		 *      this portion is the target of iteration
		 *  (3) The rest of the context
		 */
		SetParameter drivingSetParam;
		TupleParameter predictContextParam;
		TupleParameter startsAtContextParam;
		Set valueParams;
		ArrayList<Parameter> valueParamOrdinals  = new ArrayList<Parameter>();
		ArrayList<ITuple> currentMemberTuples;
		long []currentMemberTuplesSpreads;
		CrossJoinedSet sameDimensionSetsCJ;
		public CallInstance(ParameterFetcher fParamFetcher){
			paramFetcher = fParamFetcher;
			interpreterContext = paramFetcher.getInterpreterContext();
			// Take the context set without its Measures dimension
			contextSet = interpreterContext.getContextSet();
			// The Measures member of the context is removed. The value expressions are supplied as
			// calculated Measures members on the query axis instead.
			contextSet = (CrossJoinedSet)compensateForCalcMemberLeftInContext(contextSet);
		}
		public Object execute() throws InterpreterException {
			
	/*
	 * Each value calculation expression (Y and X) is replaced by a calculated member which
	 * 	will be used as part of the query that will be issued to the server.
	 * The X dimension must be grouped and have a result set that represents the result
	 *  after the function ran. 
	 */
	// (1) parse parameters and generate initial aggregation set
	drivingSetParam = new SetParameter(paramFetcher, Parameter.HISTORICAL_SET.ordinal());
	predictContextParam = new TupleParameter(paramFetcher, Parameter.CONTEXT_TUPLE.ordinal());
	// StartsAt is optional. When it is absent, or passed as null, startsAtContextParam stays null
	// and no StartsAt constant is given to the aggregator.
	if (paramFetcher.getParameterCount() > Parameter.STARTS_AT.ordinal() &&
			paramFetcher.getParameter(Parameter.STARTS_AT.ordinal()) != null) {
		startsAtContextParam = new TupleParameter(paramFetcher, Parameter.STARTS_AT.ordinal());
	}
	valueParams = generateValueMemberSet(paramFetcher, new Parameter[]{Parameter.VALUEY, Parameter.VALUEX});
	Set axis0 = generateInputAggregatedDataSet();
	// With axis0 carrying the full context, the query needs no where-tuple.
	ITuple slicer = null;  // Once axis0 provides the drivers, no slicer tuple is needed
	// (2) re-execute a query to have the data ready for aggregation
	ResultSet dataToAggregate = queryAggregationData(interpreterContext, axis0, slicer);
	// (3) do the per-drivemembers aggregation loop
	ResultSet outputResultSet = aggregateOverAggregationData(dataToAggregate);
	
	return outputResultSet;
			
		}
		private Set generateValueMemberSet(ParameterFetcher theParamFetcher,
				Parameter[] theValueParams) throws InterpreterException {
			ArrayList<Object> valueCalcMembers = new ArrayList<Object>();
			for ( Parameter param : theValueParams ) {
				// Optional value parameters beyond the supplied count are skipped.
				// valueParamOrdinals stays aligned by index with the members in valueParams.
				if ( theParamFetcher.getParameterCount() > param.ordinal() ) {
					Object calculationNode = theParamFetcher.getParameterDefinition(param.ordinal());
					Object valueCalc = generateValueCalculationMember(calculationNode);
					if ( valueCalc != null ) {
						valueCalcMembers.add(valueCalc);
						valueParamOrdinals.add(param);
					}
				}
			}
			CalculatedMember[] memberArray = new CalculatedMember[valueCalcMembers.size()];
			valueCalcMembers.toArray(memberArray);
			ITuple []calcMemberTuples = Tuple.createTuplePerMember(memberArray);
			return new Set(calcMemberTuples);
		}
		private Set generateInputAggregatedDataSet() {
			ArrayList<ISet> resultContextCJSets = new ArrayList<ISet>();
			ArrayList<ISet> currentMemberContextCJSets = new ArrayList<ISet>();
			ArrayList<ISet> sameDimensionInputCJSets = new ArrayList<ISet>();
			splitContextByCurrentMemberDependancy(resultContextCJSets, currentMemberContextCJSets, sameDimensionInputCJSets);
			sameDimensionSetsCJ = new CrossJoinedSet(sameDimensionInputCJSets.toArray(new Set[0]));
			currentMemberTuples = 
					convertCrossjoinToTupleSet(currentMemberContextCJSets);
			/*
			 * For each tuple of the context used by the current members
			 * generate the list of tuples the functions are calculated for
			 */
			currentMemberTuplesSpreads = new long[currentMemberTuples.size()];
			ArrayList<ITuple> currentMemberDependendTuples = new ArrayList<ITuple>();
			for ( int iTuple=0; iTuple < currentMemberTuples.size(); iTuple++ ) {
				ITuple cmTuple = currentMemberTuples.get(iTuple);
				Set drivingSet4CurrentMemberTuple = (Set)drivingSetParam.valuesForCurrentMemberTuple(cmTuple);
				// Records how many driving tuples this current-member tuple expands to. The
				// aggregation loop uses it to know where one slice ends.
				currentMemberTuplesSpreads[iTuple] = drivingSet4CurrentMemberTuple.size();
				ArrayList<ITuple> dependentTuples = 
						generateCrossjoinAsTupleset(cmTuple, drivingSet4CurrentMemberTuple);
				currentMemberDependendTuples.addAll(dependentTuples);
			}
			/*
			 * Finally, we need to create a set to represent castesian expansion of current members' context and 
			 * used within calculation functions [X]
			 */
			ISet currentMemberDependendSet = new Set(
					currentMemberDependendTuples.toArray(new ITuple[0]));
			// The current-member dependent set goes after the other context sets. For each outer
			// context tuple, the rows then run through every current-member slice in turn, which
			// is the cycling that aggregateOverAggregationData expects.
			resultContextCJSets.add(currentMemberDependendSet);
			/*
			 * Create the initial set to aggregate over by the combining parameters of objects as well as 
			 * 	the context with which they are used.
			 */
			resultContextCJSets.add(valueParams);
			/*
			 * The cross join of these sets gives the tuples, each combined with the
			 * Measures [calculation params] dimension members, that are used to execute a query. 
			 * The query results in a result set that can be used to aggregate over.
			 */
			CrossJoinedSet resultDataset = new CrossJoinedSet(
					resultContextCJSets.toArray(new ISet[0]));
			return resultDataset;
		}
		private Set compensateForCalcMemberLeftInContext(Set resultDataset) {
			/*
			 *  The context Measures member needs to be removed
			 */
			ICube cube = interpreterContext.getCube();
			Set resultDatasetUpdatedContext = (Set) resultDataset.removeDimension (
					cube.getDimension(MEASURES_DIM));
			return resultDatasetUpdatedContext;
		}
		private ArrayList<ITuple> generateCrossjoinAsTupleset(ITuple tuple,
				Set set) {
			ArrayList<ITuple> resultTuples = new ArrayList<ITuple>();
			IIterator setIt = set.iterator();
			while (setIt.hasNext()) {
				ITuple setTuple = (ITuple)setIt.next();
				// everything is done tuple-wise
				ITuple combinedTuple = combineTuples(tuple, setTuple);
				resultTuples.add(combinedTuple);
			}
			return resultTuples;
		}
		/*
		 * Creates a calculated Measures member for the value expression, or null if it is empty
		 */
		private Object generateValueCalculationMember(Object calculationNode) {
			ICube cube = interpreterContext.getCube();
			IHierarchy measureHierarchy = cube.getDimension("Measures").getDefaultHierarchy();
			ILevel level  = measureHierarchy.getLevel(0);
			// The calculated member is named from the expression node's hash code. Two different
			// nodes with equal hash codes would get the same name.
			String calcName = (new Integer(calculationNode.hashCode())).toString();
			if ( calculationNode instanceof XMdxNode ) {
				// An expression with no children means the parameter was left empty. Null makes
				// generateValueMemberSet drop it, so valueParamOrdinals lists only the members
				// that were created.
				if ( ((XMdxNode)calculationNode).getNumberChildren() == 0 ) {
					return null;
				}
				return new CalculatedMember(calcName,
														 level, null, null, (XMdxNode)calculationNode);
			} else {
				if ( ((SimpleNode)calculationNode).jjtGetNumChildren() == 0 ) {
					return null;
				}
				return new CalculatedMember(calcName,
						 level, ((SimpleNode)calculationNode));
			}
		}
		private ResultSet queryAggregationData(InterpreterContext theInterpreterContext,
				Set axis0, ITuple slicer) throws InterpreterException {
			SelectQuery sq = theInterpreterContext.createSelectQuery();
			sq.setNumberOfAxes(1);
			sq.setWhereTuple(slicer);
			sq.setAxis(0, axis0);
			sq.execute(theInterpreterContext);
			ResultSet aggregationDataResultSet = (ResultSet) sq.getResultSet();
			ICube cube = theInterpreterContext.getCube();
			// Missing cells return the null Measures member instead of failing the lookup.
			aggregationDataResultSet.setDefaultValue(
					NullMember.getNullMember(cube.getDimension(MEASURES_DIM))
			);
			return aggregationDataResultSet;
		}
	
		
		private ResultSet aggregateOverAggregationData(ResultSet dataToAggregate) throws InterpreterException {
			ResultSet outputResultSet = new ResultSet(interpreterContext);
			AggregatorAdaptor aggrAdaptor = new AggregatorAdaptor(paramFetcher, aggregator);
			passConstantParamValues(aggrAdaptor);
			/*
			 * Repeatedly iterate over the data set
			 */
			Iterator<Object> dataToAggregateIt = (Iterator) dataToAggregate.tupleValueIterator();
			int sliceOrdinal = 0;
			while (dataToAggregateIt.hasNext()) {
				aggrAdaptor.clear();
				Tuple currentResultTuple = aggregateOverCurrentMemberSlice(dataToAggregateIt, sliceOrdinal, aggrAdaptor);
				createResultCells4SameDimMembers(outputResultSet, aggrAdaptor, currentResultTuple);
				// remember to return to beginning of tuples ...
				sliceOrdinal = (sliceOrdinal +1 ) % currentMemberTuples.size();
			}
			return outputResultSet;
		}
		private Tuple aggregateOverCurrentMemberSlice(
				Iterator<Object> dataToAggregateIt, int sliceOrdinal,
				AggregatorAdaptor theAggrAdaptor) {
			Tuple sliceTuple = null;
			// The slice size is the driving-set size recorded for this current-member tuple.
			// Exactly that many driving tuples are consumed from the iterator.
			long sliceSize = currentMemberTuplesSpreads[sliceOrdinal];
			for (int iWithinSlice = 0; iWithinSlice < sliceSize; iWithinSlice++) {
				Tuple curTuple =
						aggregateItemsInValueParamSet(dataToAggregateIt,
								theAggrAdaptor);
				if (iWithinSlice==0) {
					sliceTuple = curTuple;
					// The first row's tuple stands for the slice. Its current-member dimensions
					// are reset to the slice's own context tuple.
					replaceTupleMembers(sliceTuple, currentMemberTuples.get(sliceOrdinal));
				}
			}
			return sliceTuple;
		}
		private Tuple aggregateItemsInValueParamSet(
				Iterator<Object> dataToAggregateIt,
				AggregatorAdaptor aggrAdaptor) {
			Tuple curTuple = null;
			// Each driving tuple takes exactly valueParams.size() consecutive TupleValues, one per
			// value calculated member. That works because valueParams is the last, innermost set
			// of the axis cross join.
			for (int iValueParam=0; iValueParam < valueParams.size(); iValueParam++) {
				TupleValue curTupleValue = (TupleValue)dataToAggregateIt.next();
				if (iValueParam==0) {
					curTuple = curTupleValue.getTuple();
				}
				Cell curCell = curTupleValue.getCell();
				IValue curValue = curCell.getValue();
				aggrAdaptor.addParamValue(valueParamOrdinals.get(iValueParam), curValue);
				if ( valueParamOrdinals.get(iValueParam).ordinal() == PARAM_IMPACTING_RESULT_FORMAT ) {
					aggrAdaptor.addResultRelatedParamFormat(curCell.getCellFormat());
				}
			}
			return curTuple;
		}
		private void createResultCells4SameDimMembers(
				ResultSet outputResultSet, AggregatorAdaptor aggrAdaptor, Tuple currentResultTuple) {
			/*
			 * The PredictContext param - the first of the Forecast parameters - affects the selection of the tuples within the
			 * set of the driving member (parameter 2).
			 * It needs to be used to generate all the target cells - the same-dimensional (to the driving set) members
			 */
			IDimension[] sameDims = sameDimensionSetsCJ.getDimensions();
			ISet curDrivingSet = (ISet)drivingSetParam.valuesForCurrentMemberTuple(currentResultTuple);
			// When StartsAt does not vary with the same-dimension members, one aggregator run
			// serves all of them. Otherwise each member needs its own StartsAt ordinal and run.
			boolean execute4EverySameDimMember = startsAtContextParam != null && startsAtContextParam.depends(sameDims);
			//  optimization: if the result is not affected by the StartsAt param per same-dim member, execute only once
			if ( !execute4EverySameDimMember ) {
				if ( !setStartsAtParamValue(aggrAdaptor, curDrivingSet,
						currentResultTuple) ) {
					/*
					 * Since there is no same-dim dependency
					 * This means the whole execution would fail
					 */
					return;
				}
				aggrAdaptor.execute();
			}
			IIterator sameDimSetIt = sameDimensionSetsCJ.iterator();
			while (sameDimSetIt.hasNext()) {
				ITuple sameDimSetTuple = (ITuple)sameDimSetIt.next();
				// This is the same Tuple object as currentResultTuple, not a copy.
				// replaceTupleMembers changes it in place, so each same-dimension tuple overwrites
				// the members the previous one set.
				ITuple completeCurrentResultTuple=currentResultTuple;
				replaceTupleMembers((Tuple)completeCurrentResultTuple, sameDimSetTuple);
				if ( execute4EverySameDimMember ) {
					if ( !setStartsAtParamValue(aggrAdaptor, curDrivingSet,
							completeCurrentResultTuple) ) {
						continue;
					}
					aggrAdaptor.execute();
				}
				/*
				 *  find the drivingSet ordinal of the prediction (it is likely a single tuple)
				 */
				ITuple predictContextTuple = (ITuple)predictContextParam.valuesForCurrentMemberTuple(completeCurrentResultTuple);
				long predictContextOrdinal = findTupleOrdinalInSet(predictContextTuple, curDrivingSet);
				RowValue resultValue = (RowValue) aggrAdaptor.getValue(predictContextOrdinal);
				if ( resultValue == null || resultValue.isNull() ) {
					continue;
				}
				String resultFormat = aggrAdaptor.getFormat();
				// A result tuple may map to several context cells. Each gets its own copy of the
				// cell built from the same result value.
				long [] cellOrdinals = contextSet.getOrdinals(completeCurrentResultTuple);
				for ( long cellOrdinal: cellOrdinals ) {
					Cell newCell = convertRowValue2Cell(resultValue, resultFormat, cellOrdinal);
					outputResultSet.addCell(newCell);
				}
			}
		}
		private boolean setStartsAtParamValue(AggregatorAdaptor aggrAdaptor,
				ISet curDrivingSet, ITuple curResultTuple) {
			if ( startsAtContextParam != null ) {
				ITuple startAtTuple = (ITuple)startsAtContextParam.valuesForCurrentMemberTuple(curResultTuple);
				int startsAtContextOrdinal = findTupleOrdinalInSet(startAtTuple, curDrivingSet);
				aggrAdaptor.setConstantValue(Parameter.STARTS_AT, startsAtContextOrdinal);
				/*
				 * TODO: investigate a real mapping of the null-value behavior from Transformer
				 */
				return (startsAtContextOrdinal >= 0);
			}
			return true;
		}
		private void passConstantParamValues(AggregatorAdaptor aggrAdaptor) throws InterpreterException {
			// The model and history specifications are the same for every slice, so they are set
			// once before the aggregation loop. clear does not reset them.
			if ( paramFetcher.getParameterCount() > Parameter.MODEL_SPEC.ordinal() &&
					paramFetcher.getParameter(Parameter.MODEL_SPEC.ordinal()) != null ) {
				String modelSpec = (String)paramFetcher.getParameter(Parameter.MODEL_SPEC.ordinal(), String.class);
				aggrAdaptor.setConstantValue(Parameter.MODEL_SPEC, modelSpec);
			}
			if ( paramFetcher.getParameterCount() > Parameter.HISTORY_VALUES.ordinal() &&
					paramFetcher.getParameter(Parameter.HISTORY_VALUES.ordinal()) != null) {
				String historySpec = (String)paramFetcher.getParameter(Parameter.HISTORY_VALUES.ordinal(), String.class);
				aggrAdaptor.setConstantValue(Parameter.HISTORY_VALUES, historySpec);
			}
		}
		
		private Cell convertRowValue2Cell(RowValue rowValue, String cellFormat,
				long cellOrdinal) {
			// The format string of the Y cells is registered once per cell and attached to the
			// forecast value.
			FormatId cellFormatId = FormatService.getInstance().registerV5Format(cellFormat, null);
			Value forecastValue = (Value)rowValue.getColumn(0);
			forecastValue.setFormatId(cellFormatId);
			Cell newCell = new Cell(cellOrdinal, forecastValue);
			// Column 1 holds the error. The limit properties are only set when the aggregator
			// produced a non-null error.
			if ( rowValue.getColumn(1) != null && !rowValue.getColumn(1).isNull() ) {
				/*
				 * We have CI values.
				 * TODO: need to see if there is formatting to apply to these properties
				 */
				Value forecastError = (Value)rowValue.getColumn(1);
				newCell.setCellProperty(Property.ERROR.getName(), forecastError);
				Value v = DataValueFactory.createDoubleValue();
				// The confidence limits are the forecast plus or minus two errors. For example, a
				// forecast of 100 with an error of 5 gives a lower limit of 90 and an upper limit
				// of 110.
				v.set(forecastValue.getDouble() - forecastError.getDouble() * 2.0);
				List<FormatId> idList = new ArrayList<FormatId>();
				idList.add( forecastValue.getFormatId() );
				idList.add( forecastError.getFormatId() );
				// The limit format is derived from the forecast and error formats as the format of
				// a subtraction. The upper limit does the same with an addition.
				v.setFormatId(FormatService.getInstance().formatResult("Subtract", idList));
				newCell.setCellProperty(Property.LOWER_CONFIDENCE_LIMITS.getName(), v);
				v = DataValueFactory.createDoubleValue();
				v.set(forecastValue.getDouble() + forecastError.getDouble() * 2.0);
				v.setFormatId(FormatService.getInstance().formatResult("Add", idList));
				newCell.setCellProperty(Property.UPPER_CONFIDENCE_LIMITS.getName(), v);
			}
			return newCell;
		}
		private int findTupleOrdinalInSet(ITuple tuple, ISet set) {
			long []ordinals = set.getOrdinals(tuple);
			// Returns -1 when the tuple is not in the set. Only the first match is used when the
			// tuple occurs more than once.
			if ( ordinals.length == 0 ) {
				return -1;
			}
			return (int)ordinals[0];
		}
		private void replaceTupleMembers(Tuple tuple, ITuple withMembersFromTuple) {
			for ( int iFrom=0; iFrom < withMembersFromTuple.size(); iFrom++ ) {
				for ( int iTuple=0; iTuple < tuple.size(); iTuple++ ) {
					if ( withMembersFromTuple.getMember(iFrom).getDimension() ==
							tuple.getMember(iTuple).getDimension() ) {
						tuple.replaceMember(iTuple, withMembersFromTuple.getMember(iFrom));
					}
				}
			}
		}
		private void splitContextByCurrentMemberDependancy(
				ArrayList<ISet> contextCJSets,
				ArrayList<ISet> currentMemberContextCJSets, 
				ArrayList<ISet> sameDimensionInputCJSets) {
			for (Set cjSet : contextSet.getSets()) {
				IDimension []cjSetDims = cjSet.getDimensions();
				// The order of the tests matters. A set the driving set depends on is iterated
				// even if the driving set also covers all its dimensions. Sets covering every
				// result dimension are expanded later per output cell. Sets covering only some of
				// them are iterated. The rest pass straight into the query.
				if ( drivingSetParam.depends(cjSetDims) ) {
					currentMemberContextCJSets.add(cjSet);
				} else if (  drivingSetParam.resultsInAll(cjSetDims) ) {
					sameDimensionInputCJSets.add(cjSet);
				} else if ( drivingSetParam.resultsInOneOf(cjSetDims) ) {
					currentMemberContextCJSets.add(cjSet);
				} else {
					contextCJSets.add(cjSet);
				}
			}
		}
		private ITuple combineTuples(ITuple tuple1, ITuple tuple2) {
			IMember []members1 = tuple1.getMembers();
			IMember []members2 = tuple2.getMembers();
			IMember []combinedMembers = new IMember[members1.length + members2.length];
			System.arraycopy(members1, 0, combinedMembers, 0, members1.length);
			System.arraycopy(members2, 0, combinedMembers, members1.length, members2.length);
			return new Tuple(combinedMembers);
		}
		private ArrayList<ITuple> convertCrossjoinToTupleSet(
				ArrayList<ISet> sets) {
			ArrayList<ITuple> crjResult = new ArrayList<ITuple>();
			ISet[] setArray = new ISet[sets.size()];
			sets.toArray(setArray);
			CrossJoinedSet crj = new CrossJoinedSet(setArray);
			IIterator crjTupleIt = crj.iterator();
			while ( crjTupleIt.hasNext() ) {
				ITuple crjTuple = (ITuple)crjTupleIt.next();
				crjResult.add(crjTuple);
			}
			return crjResult;
		}
	}
	
	private abstract class MemberParameter {
		ParameterFetcher paramFetcher;
		InterpreterContext interpreterContext;
		int ordinal;
		Class<?> type;
		Object []values;
	
		/*
		 * The context of the calling function
		 */
		CrossJoinedSet contextSet;
		
		/*
		 * Flavors of how the parameter depends on the context
		 */
		IDimension[] cmDimensions;
		IDimension[] resultDimensions;
		
		Tuple cmTupleTemp;
		HashMap<ITuple,Object> contextCurrentMember2Value;
		public MemberParameter(ParameterFetcher theParamFetcher, int parameterOrdinal, Class<?> parameterType) throws InterpreterException {
			paramFetcher = theParamFetcher;
			ordinal = parameterOrdinal;
			type = parameterType;
			values = (Object[])theParamFetcher.getParameter(parameterOrdinal, parameterType);
			interpreterContext = theParamFetcher.getInterpreterContext();
			contextSet = interpreterContext.getContextSet();
			cmDimensions = getCurrentMemberDimensions();
			resultDimensions = getResultDimensions();
			// The temporary tuple has one slot per current-member dimension, filled by
			// extractCurrentMemberTuple.
			cmTupleTemp = new Tuple(new IMember[cmDimensions.length], false);
			contextCurrentMember2Value = new HashMap<ITuple,Object>();
			relateParamterValuesToCurrentMemberContext();
		}
		public String toString() {
			if ( contextCurrentMember2Value == null ) {
				return "";
			}
			return contextCurrentMember2Value.toString();
		}

		public boolean depends(IDimension[] oneOfDimensions) {
			for ( IDimension cmDim : cmDimensions ) {
				for ( IDimension dim : oneOfDimensions ) {
					if ( cmDim == dim ) {
						return true;
					}
				}
			}
			return false;
		}
		public boolean resultsInOneOf(IDimension[] dimensions) {
			for ( IDimension cmDim : resultDimensions ) {
				for ( IDimension dim : dimensions ) {
					if ( cmDim == dim ) {
						return true;
					}
				}
			}
			return false;
		}
		/**
		 * This is true when every result dimension appears in the given dimensions. It is also
		 * true when there are no result dimensions.
		 */
		public boolean resultsInAll(IDimension[] dimensions) {
			for ( IDimension cmDim : resultDimensions ) {
				boolean found = false;
				for ( IDimension dim : dimensions ) {
					if ( cmDim == dim ) {
						found = true;
						break;
					}
				}
				if ( !found ) {
					return false;
				}
			}
			return true;
		}
		/**
		 * NOTE: since for Forecast this depends_on fact only takes into consideration
		 * 	the current members -> the context sets - which we iterate the filtering by - is
		 * 		based only on the current members dimensions
		 */
		void relateParamterValuesToCurrentMemberContext() throws InterpreterException {
			Set cmContextMembers = contextSet.extract(cmDimensions, false);
			/*
			 * It is assumed the values collection and the tuples of the context set match
			 */
			for ( int iTuple = 0; iTuple < cmContextMembers.size(); iTuple++ ) {
				ITuple cmContextTuple = cmContextMembers.getTuple(iTuple);
				// The values are paired by position with the context tuples of the current-member
				// dimensions. Value i belongs to context tuple i, so both must come in the same
				// order.
				contextCurrentMember2Value.put(cmContextTuple, values[iTuple]);
			}
		}
		/**
		 * Fills the reused temporary tuple with the tuple's members of the current member dimensions
		 */
		public ITuple extractCurrentMemberTuple(ITuple tuple) {
			for ( int iDim=0; iDim< cmDimensions.length; iDim++ ) {
				for ( int iTupleMember = 0; iTupleMember < tuple.size(); iTupleMember++ ) {
					IMember tupleMember = tuple.getMember(iTupleMember);
					if ( tupleMember.getDimension() == cmDimensions[iDim] ) {
						cmTupleTemp.replaceMember(iDim, tupleMember);
					}
					
				}
			}
			return cmTupleTemp;
		}
		/*
		 * This method lets the hash-map provide the answer
		 */
		public Object valuesForCurrentMemberTuple(ITuple tuple) {
			ITuple cmTuple = extractCurrentMemberTuple(tuple);
			// The returned tuple is the shared cmTupleTemp. It is only valid until the next
			// extract call, so it must not be kept or stored as a map key.
			Object retVal = contextCurrentMember2Value.get(extractCurrentMemberTuple(cmTuple));
			
			return retVal;
		}
		
		protected abstract IDimension[] getCurrentMemberDimensions();
		
		protected abstract IDimension[] getResultDimensions();
	}
	
	private class SetParameter extends MemberParameter {
		public SetParameter(ParameterFetcher paramFetcher, int parameterOrdinal) throws InterpreterException {
			super(paramFetcher, parameterOrdinal, Set[].class);
		}
		@Override
		protected IDimension[] getCurrentMemberDimensions() {
			// An empty value list yields no dimensions. With no dimensions the parameter depends
			// on nothing and covers all of any dimension list.
			if ( values.length == 0 ) {
				return new Dimension[0];
			}
			return ((Set)values[0]).getCurrentMemberDimensions();
		}
		@Override
		protected IDimension[] getResultDimensions() {
			if ( values.length == 0 ) {
				return new Dimension[0];
			}
			return ((Set)values[0]).getDimensions();
		}
	}
	
	private class TupleParameter extends MemberParameter {
		public TupleParameter(ParameterFetcher paramFetcher, int parameterOrdinal) throws InterpreterException {
			super(paramFetcher, parameterOrdinal, Tuple[].class);
		}
		@Override
		protected IDimension[] getCurrentMemberDimensions() {
			if ( values.length == 0 ) {
				return new Dimension[0];
			}
			IDimension [] cmDims = ((Tuple)values[0]).getCurrentMemberDimensions();
			// When no member is a current-member expression but the tuples still differ per
			// context, all tuple dimensions are used as the lookup key.
			if ( cmDims.length == 0 && values.length > 1 ) {
				/*
				 * None of the members are expressions but the tuples vary;
				 * fall back to all dimensions of the tuple
				 */
				cmDims = ((ITuple)values[0]).getDimensions();
			}
			return cmDims;
		}
		@Override
		protected IDimension[] getResultDimensions() {
			if ( values.length == 0 ) {
				return new Dimension[0];
			}
			return ((Tuple)values[0]).getDimensions();
		}
	}
	
	/****************************************************************************************
	 * Collects the per-row parameter values and the constant parameters, runs the
	 * forecast aggregator over them and keeps a result for each row.
	 */
	private class AggregatorAdaptor {
		 ParameterFetcher paramFetcher;
		 XDataContext dataContext;
		 ArrayList<IValue> aggregationResults;
		 ArrayList<ArrayList<IValue>> iterationParamValues;
		 ArrayList<IValue> constParamValues;
		 String format;
		 
		 ForecastAggregator aggregator;
		public AggregatorAdaptor(ParameterFetcher fParamFetcher, ForecastAggregator fAggregator) {
			paramFetcher = fParamFetcher;
			aggregator = fAggregator;
			dataContext = fParamFetcher.getInterpreterContext().getXDataContext();
			iterationParamValues = new ArrayList<ArrayList<IValue>>();
			constParamValues = new ArrayList<IValue>();
		}
		public String getFormat() {
			return format;
		}
		public IValue getValue(long resultOrdinal) {
			// An ordinal outside the results, including the -1 from a tuple not found, yields
			// null. The caller then skips the cell.
			if ( resultOrdinal < aggregationResults.size() && resultOrdinal >= 0 ) {
				return aggregationResults.get((int)resultOrdinal);
			}
			return null;
		}
		public void execute() {
			// A new aggregator state is created on every execute. Results from one slice or one
			// StartsAt value never carry into the next.
			ISetFunctionState aggregateState = aggregator.initialize(dataContext, null, DataTypeFactory.getDoubleType());
			ArgumentList constArgList = new ArgumentList(constParamValues.toArray(new Value[0]));
			aggregator.setConstantParameters(dataContext, aggregateState, constArgList);
			/*
			 * get the data
			 */
			long aggrSetSize = getAggrSetSize();
			Value []args = new Value[iterationParamValues.size()];
			for ( int iRow=0 ; iRow < aggrSetSize; iRow++ ) {
				for ( int iParam = 0; iParam< iterationParamValues.size(); iParam++ ) {
					// A null slot leaves args[iParam] unchanged. It is null on the first row and
					// keeps its earlier value after that, since args is reused across rows.
					if ( iterationParamValues.get(iParam) != null ) {
						args[iParam] = (Value)iterationParamValues.get(iParam).get(iRow);
					}
					
				}
				ArgumentList argList = new ArgumentList(args);
				aggregator.iterate(dataContext, aggregateState, argList);
			}
			/*
			 * Now get an answer that has two columns - the predict value and the error
			 */
			aggregationResults = 
					new ArrayList<IValue>();
			IDataType []aggrColumnTypes = new IDataType[]{
					DataTypeFactory.getDoubleType(),
					DataTypeFactory.getDoubleType()
			};
			// getResult is called once per input row, giving one two-column result per driving-set
			// ordinal. getValue indexes by that ordinal.
			for ( int iResult = 0; iResult< aggrSetSize; iResult++ ) {
				Value aggrResultValue = DataValueFactory.createRowValue(dataContext.getLocalCollator(), aggrColumnTypes);
				aggregator.getResult(dataContext, aggregateState, aggrResultValue);
				aggregationResults.add(aggrResultValue);
			}
		}
		public void setConstantValue(Parameter param, IValue value) {
			// Pads the list with nulls so each constant sits at its aggregator ordinal, whatever
			// order the setters are called in. Unset slots stay null.
			while ( constParamValues.size() <= param.getAggregatorOrdinal() ) {
				constParamValues.add(null);
			}
			constParamValues.set(param.getAggregatorOrdinal(), value);
		}
		public void setConstantValue(Parameter param, int value) {
			IntegerValue valueObj = DataValueFactory.createIntegerValue();
			valueObj.set(value);
			setConstantValue(param, valueObj);
		}
		public void setConstantValue(Parameter param, String value) {
			StringValue valueObj = DataValueFactory.createStringValue();
			valueObj.set(value);
			setConstantValue(param, valueObj);
		}
		/**
		 * The row count is taken from the first non-null parameter list. All lists are assumed to
		 * have the same length, one entry per driving tuple.
		 */
		private long getAggrSetSize() {
			for ( ArrayList<IValue> paramValues : iterationParamValues ) {
				if ( paramValues != null ) {
					return paramValues.size();
				}
			}
			return 0;
		}
		public void addParamValue(Parameter param, IValue  value) {
			// Creates the per-parameter value list lazily at the aggregator ordinal. Parameters
			// never added leave a null slot, which execute skips.
			while ( iterationParamValues.size() <= param.getAggregatorOrdinal() ) {
				iterationParamValues.add(null);
			}
			if ( iterationParamValues.get(param.getAggregatorOrdinal()) == null ) {
				iterationParamValues.set(param.getAggregatorOrdinal(), new ArrayList<IValue>());
			}
			iterationParamValues.get(param.getAggregatorOrdinal()).add(value);
		}
		public void addResultRelatedParamFormat(String fFormat) {
			if ( format == null ) {
				format = fFormat;
				return;
			}
			if ( fFormat == null || format.equals(fFormat)) {
				return;
			}
			// When two rows carry different formats, no single format applies, so the empty string
			// is kept. Null formats never change the one already set.
			format = "";
		}
		public void clear() {
			// The lists are emptied but not removed, so the ordinal positions stay valid for the
			// next slice. aggregationResults becomes null until the next execute.
			for ( ArrayList<IValue> paramValues : iterationParamValues ) {
				if ( paramValues != null ) {
					paramValues.clear();
				}
			}
			format = null;
			aggregationResults = null;
		}
		
	}
}
