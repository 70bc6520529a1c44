package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.ast.mdx.parser.ASTIfExpression;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.trace.XQELogger;
import java.util.ArrayList;
import java.util.Iterator;

public class Interpreter extends MDXParserVisitorBase {
	private static XQELogger logger = CommonClassesFactory.createXQELogger("MDXEngine");
	private final InterpreterContext interpreterContext;
	
	// Evaluates an IIF expression. For a result set condition the tuples are split into true,
	// false and error groups, each branch is evaluated in its own context and the results are merged.
	private Object processIfExpression(ASTIfExpression node, int childCount, Object data) throws InterpreterException{
		Object result = null;
		logger.log("ASTIf...");
		logger.log("Childcount: " + childCount);
		if( data == null ){
			logger.log("data: null");
		}else{
			logger.log("data: " + data.getClass() );
		}
		
		Object o;
		// Under a search condition the condition is evaluated with a new evaluator over the
		// caller's subject, so the caller's evaluator object is not handed to the child.
		if (data instanceof SearchConditionEvaluator) {
			SearchConditionEvaluator dataSce = (SearchConditionEvaluator) data;					
			SearchConditionEvaluator ifSce = new SearchConditionEvaluator(dataSce.getSubject(),interpreterContext);
			o = node.jjtGetChild(0).accept(this, ifSce);
		} else {
			o = node.jjtGetChild(0).accept(this, data);	
		}
		
		SearchConditionEvaluator sce;
		// Normalises the condition: a NullObject counts as false, and a Double is turned into a
		// boolean by the context. Any other type is cast to SearchConditionEvaluator and fails
		// with ClassCastException if it is not one.
		if( o instanceof Boolean){
			sce = new SearchConditionEvaluator(o, interpreterContext);
		}else if( o instanceof NullObject){
			sce = new SearchConditionEvaluator(Boolean.FALSE, interpreterContext);
		}else if( o instanceof Double ){
			sce = new SearchConditionEvaluator(interpreterContext.getBooleanOperand(o), interpreterContext);
		}else{ 
			sce = (SearchConditionEvaluator)o;
		}
				
		Object subject = sce.getSubject();
		// A scalar condition evaluates only the chosen branch, with the original data and in the
		// current context.
		if (subject instanceof Boolean){
			if (((Boolean) subject)){
				result = node.jjtGetChild(1).accept(this, data);
			}else{
				result = node.jjtGetChild(2).accept(this, data);
			}
		}else if((subject instanceof Boolean [])
				&& (((Boolean[]) subject).length == 1)){
			if(((Boolean[]) subject)[0]){
				result = node.jjtGetChild(1).accept(this, data);
			}else{
				result = node.jjtGetChild(2).accept(this, data);
			}
		}else{
			if( !(subject instanceof ResultSet) ){
				throw new InterpreterException("X01461", new String[]{subject.getClass().toString(), "..."});
			}
			ResultSet rs = (ResultSet) subject;
			ArrayList<Tuple> trueTuples = new ArrayList<Tuple>();
			ArrayList<Tuple> falseTuples = new ArrayList<Tuple>();
			ArrayList<Tuple> errorTuples = new ArrayList<Tuple>();
			// Splits the condition's tuples by cell value. A non-boolean cell that is not an error
			// cell falls into no group, so its tuple gets no output cell.
			for( Iterator<TupleValue> it = rs.tupleValueIterator(); it.hasNext(); ){
				TupleValue tv = it.next();
				Cell cell = tv.getCell();
				if (cell.isBoolean()){
					if (cell.getBooleanValue()){
						trueTuples.add( tv.getTuple() );
					}else{
						falseTuples.add( tv.getTuple() );
					}
				}else{
					Object cellValue = cell.getObjectValue();
					if( ErrorCell.isErrorCell( cellValue )){
						errorTuples.add( tv.getTuple() );
					}
				}
			}
			Set trueSet = new Set(trueTuples.toArray(new Tuple[0]));
			Set falseSet = new Set(falseTuples.toArray(new Tuple[0]));						
			Set errorSet = new Set(errorTuples.toArray(new Tuple[0]));
			ResultSet trueResults = null;
			ResultSet falseResults = null;
			ResultSet errorResults = null;
			boolean trueResultInFullContext = false;
			boolean falseResultInFullContext = false;
			CrossJoinedSet outputCJS = rs.getAxisCrossJoinedSet();
			ISet contextSet = interpreterContext.getContextSet();
			IDimension axisDims[] = outputCJS.getDimensions();
			// The context's axis dimensions are removed before rebuilding rs, so they are not also
			// carried in its slicer.
			contextSet = contextSet.removeDimensions(axisDims);
			rs = new ResultSet(new Set[]{outputCJS}, contextSet);
			boolean returnSearchCondition = false;
			// A branch is evaluated only when some tuple selects it. Its tuple group is pushed as
			// the context so the branch sees only those tuples, and it is popped once the result
			// has been converted.
			if (trueSet.size() > 0){
				interpreterContext.pushContext(trueSet);
				Object trueObj;
				if (data instanceof SearchConditionEvaluator) {
					SearchConditionEvaluator dataSce = (SearchConditionEvaluator) data;					
					SearchConditionEvaluator ifSce = new SearchConditionEvaluator(dataSce.getSubject(),interpreterContext);
					trueObj = node.jjtGetChild(1).accept(this, ifSce);						
				} else {
					trueObj = node.jjtGetChild(1).accept(this, data);	
				}
				
				// Only the true branch sets returnSearchCondition. The false branch just unwraps
				// its evaluator.
				if (trueObj instanceof SearchConditionEvaluator) {				
					trueObj = ((SearchConditionEvaluator) trueObj).getSubject();
					returnSearchCondition = true;
				}
				
				// A member or dimension result is spread over the whole context set rather than
				// just trueSet. It is flagged so the full-context merge below is used.
				if (trueObj instanceof IMember) {
					trueObj = Caster.cast(trueObj, Set.class);
					trueResults = setToResultSet((Set)trueObj);
					trueResults.changeContextCMD(interpreterContext.getContextSet(), new Dimension[0]);
					trueResultInFullContext = true;
				}else if( trueObj instanceof IDimension){
					// A dimension stands for the default member of its default hierarchy.
					Object defaultMember = ((Dimension)trueObj).getDefaultHierarchy().getDefaultMember();
					trueObj = Caster.cast(defaultMember, Set.class);
					trueResults = setToResultSet((Set)trueObj);
					
					trueResults.changeContextCMD(interpreterContext.getContextSet(), new Dimension[0]);
					trueResultInFullContext = true;
				}else if(trueObj instanceof Tuple []){
					trueObj = Caster.cast(trueObj, Set.class);
					trueResults = setToResultSet((Set)trueObj);
					
					// Tuples that refer to current-member dimensions depend on the full context.
					// Otherwise the result is restricted to the true tuples.
					Dimension[] cmDimensions = ((Set)trueObj).getCurrentMemberDimensions();
					if (cmDimensions != null && cmDimensions.length != 0){
						trueResults.changeContextCMD(interpreterContext.getContextSet(), cmDimensions);
						trueResultInFullContext = true;
					}else{
						trueResults.changeContext(trueSet);
					}
				}else if( trueObj instanceof IMember []){
					trueObj = Caster.cast(trueObj, Set.class);
					trueResults = setToResultSet((Set)trueObj);
					trueResults.changeContext(trueSet);
				}else if(trueObj instanceof ResultSet){
					trueResults = (ResultSet) trueObj;					
					trueResults.changeContext(trueSet);
				}else if( trueObj instanceof Set){
					trueResults = setToResultSet((Set)trueObj);
					trueResults.changeContext(trueSet);
				}else if((trueObj instanceof Set [])
						&& (((Set[]) trueObj).length == 1)){
					trueResults = setToResultSet(((Set[]) trueObj)[0]);
					trueResults.changeContext(trueSet);
				}else if( trueObj instanceof TupleValue [] ){
					trueResults = (ResultSet) Caster.cast(trueObj, ResultSet.class);
					trueResults.changeContext(trueSet);

				}else if (trueObj instanceof String || trueObj instanceof Double ) {
					
					// A scalar becomes one cell per true tuple with ordinal j equal to that
					// tuple's position. For example, 3 true tuples with value 5.0 give cells 0, 1
					// and 2, all 5.0.
					trueResults = new ResultSet(new Set[]{trueSet}, new Set(new Tuple[0]));
					for( int j = 0; j < trueSet.size(); ++j ){
						trueResults.addCell(new Cell(j, trueObj));
					}
				}else	if (trueObj instanceof Integer) {
					// integer values are stored as doubles
					trueResults = new ResultSet(new Set[]{trueSet}, new Set(new Tuple[0]));
					for( int j = 0; j < trueSet.size(); ++j ){
						trueResults.addCell(new Cell(j, Double.valueOf((Integer)trueObj)));
					}
				}else	if (trueObj == null || trueObj instanceof NullObject) {
					// empty cells: a result set without any cells
					trueResults = new ResultSet(new Set[]{trueSet}, new Set(new Tuple[0]));
				} else {
					// Any other branch result type is rejected with X01490, naming the type found.
					throw new InterpreterException("X01490",new String [] {trueObj.getClass().toString(),"IIF","CMP_TYPENUMERIC, CMP_TYPESTRING, CMP_TYPESET, ..."});
				}
				interpreterContext.popContext();
				logger.log("true results: " + trueResults.getClass() );
			}
			
			if (falseSet.size() > 0){
				interpreterContext.pushContext(falseSet);
				Object falseObj;
				if (data instanceof SearchConditionEvaluator) {
					SearchConditionEvaluator dataSce = (SearchConditionEvaluator) data;					
					SearchConditionEvaluator ifSce = new SearchConditionEvaluator(dataSce.getSubject(),interpreterContext);
					falseObj = node.jjtGetChild(2).accept(this, ifSce);						
				} else {
					falseObj = node.jjtGetChild(2).accept(this, data);	
				}
				
				if (falseObj instanceof SearchConditionEvaluator) {				
					falseObj = ((SearchConditionEvaluator) falseObj).getSubject();
				}
				
				if (falseObj instanceof IMember) {
					falseObj = Caster.cast(falseObj, Set.class);
					falseResults = setToResultSet((Set)falseObj);
					
					falseResults.changeContextCMD(interpreterContext.getContextSet(), new Dimension[0]);
					falseResultInFullContext = true;
				}else if( falseObj instanceof IDimension){
					Object defaultMember = ((Dimension)falseObj).getDefaultHierarchy().getDefaultMember();
					falseObj = Caster.cast(defaultMember, Set.class);
					falseResults = setToResultSet((Set)falseObj);
					falseResults.changeContextCMD(interpreterContext.getContextSet(), new Dimension[0]);
					falseResultInFullContext = true;
				}else if(falseObj instanceof Tuple []){
					falseObj = Caster.cast(falseObj, Set.class);
					falseResults = setToResultSet((Set)falseObj);
					
					Dimension[] cmDimensions = ((Set)falseObj).getCurrentMemberDimensions();
					if (cmDimensions != null && cmDimensions.length != 0){
						falseResults.changeContextCMD(interpreterContext.getContextSet(), cmDimensions);
						falseResultInFullContext = true;
					}else{
						falseResults.changeContext(falseSet);
					}
				}else if( falseObj instanceof IMember []){
					falseObj = Caster.cast(falseObj, Set.class);
					falseResults = setToResultSet((Set)falseObj);
					falseResults.changeContext(falseSet);
				}else if(falseObj instanceof ResultSet){
					falseResults = (ResultSet) falseObj;					
					falseResults.changeContext(falseSet);
				}else if( falseObj instanceof Set){
					falseResults = setToResultSet((Set)falseObj);
					falseResults.changeContext(falseSet);
				}else if( falseObj instanceof TupleValue [] ){
					falseResults = (ResultSet) Caster.cast(falseObj, ResultSet.class);
					falseResults.changeContext(falseSet);
				}else if (falseObj instanceof String || falseObj instanceof Double) {
					falseResults = new ResultSet(new Set[]{falseSet}, new Set(new Tuple[0]));
					for( int j = 0; j < falseSet.size(); ++j ){
						falseResults.addCell(new Cell(j, falseObj));
					}
				}else	if (falseObj instanceof Integer) {
					// integer values are stored as doubles
					falseResults = new ResultSet(new Set[]{falseSet}, new Set(new Tuple[0]));
					for( int j = 0; j < falseSet.size(); ++j ){
						falseResults.addCell(new Cell(j, Double.valueOf((Integer) falseObj)));
					}
				}else	if (falseObj == null || falseObj instanceof NullObject) {
					// empty cells: a result set without any cells
					falseResults = new ResultSet(new Set[]{falseSet}, new Set(new Tuple[0]));
				} else {
					throw new InterpreterException("X01490",new String [] {falseObj.getClass().toString(),"IIF","CMP_TYPENUMERIC, CMP_TYPESTRING, CMP_TYPESET, ..."});
				}				
				interpreterContext.popContext();				
				logger.log("false results: " + falseResults.getClass() );
			}
			
			if (errorSet.size() > 0){
				// Every error tuple gets an ERROR_VALUE cell with ordinal equal to its position in
				// errorSet.
				errorResults = new ResultSet(new Set[]{errorSet}, new Set(new Tuple[0]));
				for( int i = 0; i < errorSet.size(); ++i ){
					Cell errorCell = new Cell( i, TextValue.ERROR_VALUE );
					errorResults.addCell(errorCell);
				}
			}
			
			ICube cube = interpreterContext.getCube();			
			IDimension trueDims[] = new Dimension[]{};
			IDimension falseDims[] = new Dimension[]{};
			IDimension errorDims[] = new Dimension[]{};
			cube.getDimensions();
			// The cube's hierarchy order is used for every iterator and rebuilt tuple below, so
			// tuples from all branches list their members in the same order.
			IHierarchy dimensionOrder[] = ((Cube)cube).getHierarchies().toArray(new Hierarchy[]{});
			if (trueResults != null){
				trueDims = trueResults.getAxisCrossJoinedSet().getDimensions();
			}else{
				trueDims = trueSet.getDimensions();
			}
			if (falseResults != null){
				falseDims = falseResults.getAxisCrossJoinedSet().getDimensions();
			}else{
				falseDims = falseSet.getDimensions();
			}
			if (errorResults != null){
				errorDims = errorSet.getDimensions();
				// The error results take their context from a branch's axis set, minus the
				// dimensions the error set already has.
				if (trueResults != null){
					Set s = trueResults.getAxisCrossJoinedSet();
					s = (Set)s.removeDimensions(errorDims);
					errorResults.changeContext(s);
				}
				if (falseResults != null){
					Set s = falseResults.getAxisCrossJoinedSet();
					s = (Set)s.removeDimensions(errorDims);
					errorResults.changeContext(s);
				}
			}
					
			long ordinal = 0;
			ArrayList<ITuple> tuples = new ArrayList<ITuple>();
			ArrayList<ICell> cells = new ArrayList<ICell>();
			CrossJoinedSet context = interpreterContext.getContextSet();
			long contextSize = context.size();
			long rsSize = 0;
			CrossJoinedSet xjs = null;
			// xjs and rsSize are set only when exactly one branch produced results. If both did,
			// rsSize stays 0 and the single-branch merge below cannot apply.
			if (trueResults != null && falseResults == null){
				xjs = trueResults.getAxisCrossJoinedSet();
				rsSize = xjs.size();
			}
			if (falseResults != null && trueResults == null){
				xjs = falseResults.getAxisCrossJoinedSet();
				rsSize = xjs.size();
			}
			
			// Each cell's tuple is cut down to the context's multi-tuple dimensions and looked up
			// in the context set. The cell is copied once for each ordinal returned, so a tuple
			// matching two context positions yields two cells.
			if (trueResultInFullContext || falseResultInFullContext){
				// branch results are in the full context: map their cells onto the context ordinals
				ResultSet rsz = new ResultSet(interpreterContext);
				ISet mapSet = interpreterContext.getContextSet().getMultipleTupleSets();
				Dimension mapDims[] = (Dimension[])mapSet.getDimensions();
				if (trueResults != null && !trueResults.isEmpty()){
					for(Iterator<TupleValue> it = trueResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						Cell c = tv.getCell();
						long []newOrdinals = mapSet.getOrdinals(tv.getTuple().retain(mapDims));
						for (int i = 0; i < newOrdinals.length; ++i){
							Cell newCell = new Cell(c);
							newCell.setOrdinal(newOrdinals[i]);
							rsz.addCell(newCell);
						}
					}
				}
				if (falseResults != null && !falseResults.isEmpty()){
					for(Iterator<TupleValue> it = falseResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						Cell c = tv.getCell();
						long []newOrdinals = mapSet.getOrdinals(tv.getTuple().retain(mapDims));
						for (int i = 0; i < newOrdinals.length; ++i){
							Cell newCell = new Cell(c);
							newCell.setOrdinal(newOrdinals[i]);
							rsz.addCell(newCell);
						}
					}
				}
				if (errorResults != null && !errorResults.isEmpty()){
					for(Iterator<TupleValue> it = errorResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						Cell c = tv.getCell();
						long []newOrdinals = mapSet.getOrdinals(tv.getTuple().retain(mapDims));
						for (int i = 0; i < newOrdinals.length; ++i){
							Cell newCell = new Cell(c);
							newCell.setOrdinal(newOrdinals[i]);
							rsz.addCell(newCell);
						}
					}
				}
				result = rsz;
				
			}else if ( ((trueResults != null && falseResults == null) && rsSize == contextSize)
					|| ((falseResults != null && trueResults == null) && rsSize == contextSize)){
				// the single branch result covers the full context, so the ordinals stay as they are;
				// only the tuple members are reordered by hierarchy
				ArrayList<IMember> al = new ArrayList<IMember>();
				// Each rebuilt tuple has one member per cube hierarchy, in dimensionOrder.
				for (int n = 0; n < xjs.size(); ++n){
					ITuple t = xjs.getTuple(n);
					
					for (int m = 0; m < dimensionOrder.length; ++m){
						IMember mem = t.getMember(dimensionOrder[m]);
						al.add(mem);
					}
					ITuple orderedTuple = new Tuple(al.toArray(new IMember[]{}));
					al.clear();
					tuples.add(orderedTuple);
				}
				
				if (errorResults != null){
					xjs = errorResults.getAxisCrossJoinedSet();
					for (int n = 0; n < xjs.size(); ++n){
						ITuple t = xjs.getTuple(n);
						
						for (int m = 0; m < dimensionOrder.length; ++m){
							IMember  mem = t.getMember(dimensionOrder[m]);
							al.add(mem);
						}
						ITuple orderedTuple = new Tuple(al.toArray(new IMember[]{}));
						al.clear();
						tuples.add(orderedTuple);
					}
				}				
				
				Set s = new Set(tuples.toArray(new Tuple [] {}));
				rs = new ResultSet(new Set[]{s}, new Set(new Tuple[0]));
				if (trueResults != null){
					for(Iterator<TupleValue> it = trueResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						rs.addCell(tv.getCell());
					}
				}else if (falseResults != null){
					for(Iterator<TupleValue> it = falseResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						rs.addCell(tv.getCell());
					}
				}
				if (errorResults != null){
					for(Iterator<TupleValue> it = errorResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						rs.addCell(tv.getCell());
					}
				}
				result = rs;
				
			}else{
				if (trueResults != null){
					if (!trueResults.isEmpty()){
						for(Iterator<TupleValue> it = trueResults.tupleValueIterator(dimensionOrder); it.hasNext();){
							TupleValue tv = it.next();
							tuples.add(tv.getTuple());						
							Cell c = tv.getCell();
							// setOrdinal changes the branch result's own cell, not a copy.
							c.setOrdinal(ordinal++);
							cells.add(c);
						}
					}else{
						xjs = trueResults.getAxisCrossJoinedSet();
						ArrayList<IMember> al = new ArrayList<IMember>();
						for (int n = 0; n < xjs.size(); ++n){
							ITuple t = xjs.getTuple(n);
							
							for (int m = 0; m < dimensionOrder.length; ++m){
								IMember mem = t.getMember(dimensionOrder[m]);
								al.add(mem);
							}
							ITuple orderedTuple = new Tuple(al.toArray(new IMember[]{}));
							al.clear();
							tuples.add(orderedTuple);
							ordinal++;
						}
					}
				}
				if (falseResults != null){
					if (!falseResults.isEmpty()){
						for(Iterator<TupleValue> it = falseResults.tupleValueIterator(dimensionOrder); it.hasNext();){
							TupleValue tv = it.next();
							tuples.add(tv.getTuple());						
							Cell c = tv.getCell();
							c.setOrdinal(ordinal++);
							cells.add(c);
						}
					}else{
						xjs = falseResults.getAxisCrossJoinedSet();
						ArrayList<IMember> al = new ArrayList<IMember>();
						for (int n = 0; n < xjs.size(); ++n){
							ITuple t = xjs.getTuple(n);
							
							for (int m = 0; m < dimensionOrder.length; ++m){
								IMember mem = t.getMember(dimensionOrder[m]);
								al.add(mem);
							}
							ITuple orderedTuple = new Tuple(al.toArray(new IMember[]{}));
							al.clear();
							tuples.add(orderedTuple);
							ordinal++;
						}
					}
				}
				if (errorResults != null){
					for(Iterator<TupleValue> it = errorResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						tuples.add(tv.getTuple());						
						Cell c = tv.getCell();
						c.setOrdinal(ordinal++);
						cells.add(c);
					}
				}
								
				Set s = new Set(tuples.toArray(new Tuple [] {}));
				rs = new ResultSet(new Set[]{s}, new Set(new Tuple[0]));
				
				for (Iterator<ICell> it = cells.iterator(); it.hasNext();){
					rs.addCell((Cell) it.next());
				}
				

				IDimension rsMultiSetDims[] = new Dimension[0];
				IDimension removeDims[] = interpreterContext.getContextSet().getDimensions();
				if (rs != null){
					rsMultiSetDims = rs.getAxisCrossJoinedSet().getMultipleTupleSets().getDimensions();
				}
				
				ISet rsSet = interpreterContext.getContextSet().removeDimensions(removeDims);
				Dimension mapDims[] = (Dimension[])rsSet.getDimensions();
				ISet rsAxes = rsSet.getMultipleTupleSets();
				ISet mapAxes[];
				if (!rsAxes.isEmpty()){
					mapAxes = new ISet []{rsAxes};
				}else{
					mapAxes = new Set[0];
				}
				ISet mapSlicer = rsSet.getSingleTupleSet();
				if (rs != null){
					mapSlicer = rs.getAxisCrossJoinedSet().getSingleTupleSet();
				}
				ResultSet rsz = new ResultSet(mapAxes, mapSlicer);
				CrossJoinedSet mapSet = new CrossJoinedSet(mapAxes);
				if (trueResults != null && !rs.isEmpty()){				
					for(Iterator<TupleValue> it = rs.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						Cell c = tv.getCell();
						long []newOrdinals = mapSet.getOrdinals(tv.getTuple().retain(mapDims)); 
						for (int i = 0; i < newOrdinals.length; ++i){
							Cell newCell = new Cell(c);
							newCell.setOrdinal(newOrdinals[i]);
							rsz.addCell(newCell);	
						}
						rs = rsz;
					}
				}
				result = rs;
			}
			
			// The result is re-wrapped as a search condition only when the caller passed one and
			// the true branch returned one. The wrapped value is rs, not result.
			if (returnSearchCondition && data instanceof SearchConditionEvaluator) {				
				result = new SearchConditionEvaluator(rs, interpreterContext);
			}
		}

		logger.log("o:"+o.getClass());
		if(result!=null){
			logger.log("IIF result:"+ result.getClass());
		}else{
			logger.log("IIF result:null");
		}

		return result;
	}
}
