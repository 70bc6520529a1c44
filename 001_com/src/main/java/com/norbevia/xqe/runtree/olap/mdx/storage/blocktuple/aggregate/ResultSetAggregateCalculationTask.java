/*
 * Computes rollup cells for an aggregate calculation into two result sets: one laid out by the
 * result-set query set and an overfetch one laid out by the requested set. For each rollup tuple,
 * calcRollupCellsToUpdate looks up the tuple's ordinals in the caller's result set first and the
 * overfetch one second. It hands back cells already there for updating, or seeds copies of the
 * aggregate cell where none exist. createResult packages both result sets together, and
 * combineResults merges another task's pair into this one.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleOrdinalCalculationCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.trace.LogLevel;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class ResultSetAggregateCalculationTask extends AbstractAggregateCalculationTask {

	private final CrossJoinedSet requestSetQuerySet;
	private final CrossJoinedSet resultSetQuerySet;

	private final TupleOrdinalCalculationCache ordinalCalcCacheForCallersResultSet;
	private final TupleOrdinalCalculationCache ordinalCalcCacheForOverfetchResultSet;
	private final List<long[]> cachedTupleOrdinalsList;
	private ResultSet resultSet;
	private ResultSet overfetchResultSet;

	public ResultSetAggregateCalculationTask(ROLAPCube cube,
			BlockingQueue<AggregateCalculationResult> aResultQueue, IHierarchy[] hierarchies,
			CrossJoinedSet theRequestedSet, CrossJoinedSet theResultSetQuerySet,
			List<CalculationDescription> calculcationDescriptions) {

		super(cube, aResultQueue, hierarchies, calculcationDescriptions, null);

		this.resultSetQuerySet = theResultSetQuerySet;
		this.requestSetQuerySet = theRequestedSet;

		// Each ordinal cache is built from the same query set as the result set it is used with
		// below: the caller's cache with resultSetQuerySet and the overfetch cache with
		// requestSetQuerySet.
		this.ordinalCalcCacheForCallersResultSet = new TupleOrdinalCalculationCache(this.resultSetQuerySet);
		this.ordinalCalcCacheForOverfetchResultSet = new TupleOrdinalCalculationCache(this.requestSetQuerySet);
		this.cachedTupleOrdinalsList = new ArrayList<long[]>();

		resultSet = new ResultSet(resultSetQuerySet);
		overfetchResultSet = new ResultSet(requestSetQuerySet);
	}

	@Override
	protected boolean calcRollupCellsToUpdate(int calculationIndex, IMember[] rollupMembers, Cell aggregateCell,
			ArrayList<Cell> cellList) {

		/*
		 * Look up the cells for the rollup tuple in the caller's result set,
		 * falling back to the overfetch result set. Existing cells are returned
		 * for updating; if none exist, copies of the aggregate cell are added
		 * at each ordinal location.
		 */

		boolean addedCell = false;
		Tuple tuple = new Tuple(rollupMembers, false);

		ResultSet resultSetForCells = this.resultSet;
		List<long[]> resultSetTupleOrdinals = this.resultSet.getTupleOrdinals(tuple,
				this.ordinalCalcCacheForCallersResultSet, this.cachedTupleOrdinalsList);
		// The overfetch set is used only when the caller's result set has no ordinal for the
		// tuple, and resultSetForCells follows it so cells are read and added in the same set.
		if (resultSetTupleOrdinals.size() == 0) {
			resultSetForCells = this.overfetchResultSet;
			resultSetTupleOrdinals = overfetchResultSet.getTupleOrdinals(tuple, this.ordinalCalcCacheForOverfetchResultSet,
					this.cachedTupleOrdinalsList);
		}

		boolean cellsExist = false;
		for (long[] resultSetTupleOrdinal : resultSetTupleOrdinals) {
			Cell originalQueryCell = resultSetForCells.getCellAtTupleOrdinal(resultSetTupleOrdinal);
			if (originalQueryCell != null) {
				cellList.add(originalQueryCell);
				cellsExist = true;
			} else {
				// Only a missing cell after a found one throws; missing cells before the first
				// found one are passed over, and cellList keeps what was found.
				if (cellsExist) {
					Exception e = new Exception("Cells existed in some ordinal locations, and not in others");
					throw new XQERuntimeException(e);
				}
			}
		}

		// Example: a tuple with two ordinals and no cells at either gets two new cells, each with
		// its own copied value, and the method returns true; if both already held cells, they go
		// into cellList and it returns false.
		if (!cellsExist) {
			List<long[]> tempResultSetOrdinals = new ArrayList<long[]>();
			for (long[] resultSetTupleOrdinal : resultSetTupleOrdinals) {
				tempResultSetOrdinals.clear();

				tempResultSetOrdinals.add(resultSetTupleOrdinal);
				Cell newCell = new Cell(0L, aggregateCell.getValue().copy());
				resultSetForCells.addCell(tempResultSetOrdinals, newCell, false, false);
				addedCell = true;
			}
		}

		return addedCell;
	}

	@Override
	protected AggregateCalculationResult createResult() {
		return new AggregateCalculationResult(resultSet, overfetchResultSet);
	}

	@Override
	protected void combineResults(AggregateCalculationResult otherResult) {
		this.resultSet.add(otherResult.getResultSet(), true);
		this.overfetchResultSet.add(otherResult.getOverfetchResultSet(), true);
	}

	@Override
	protected int getResultSize() {
		// Counts only the caller's result set; overfetch cells are reported separately by
		// extendLogMsg.
		return this.resultSet.cellCount();
	}

	@Override
	protected String extendLogMsg(String logMsg) {
		if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE)) {
			AggregateUtilities.logResultSet("Aggregate task result: ", this.resultSet);
			AggregateUtilities.logResultSet("Overfetch task result: ", this.overfetchResultSet);
		}
		NumberFormat nf = NumberFormat.getInstance();
		return logMsg.replace("%additional_text%", "with " + nf.format(this.overfetchResultSet.cellCount())
				+ " cells in the overfetchResultSet.");
	}

}
