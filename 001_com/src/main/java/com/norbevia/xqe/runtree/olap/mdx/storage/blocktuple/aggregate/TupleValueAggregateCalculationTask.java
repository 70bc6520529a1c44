package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.trace.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * Collects rollup cells in one tuple-to-cell map per calculation description. Maps are merged
 * across tasks by combineResults.
 */
public class TupleValueAggregateCalculationTask extends AbstractAggregateCalculationTask {

	private HashMap<Tuple, Cell>[] tupleToCellMaps;

	private final Tuple[] commonTuples;
	private static final int ONE_HUNDRED = 100;
	private static final int TEN = 10;
	private static final int FOUR = 4;
	private static final int TEN_MILLION = 10000000;
	private static final int ONE_MILLION = 1000000;
	private static final int ONE_HUNDRED_THOUSAND = 100000;

	public TupleValueAggregateCalculationTask(ROLAPCube cube,
			BlockingQueue<AggregateCalculationResult> aResultQueue, IHierarchy[] hierarchies,
			List<CalculationDescription> calculcationDescriptions, int numSourceTuples,
			List<Set<IMember>> filterMeasures) {

		super(cube, aResultQueue, hierarchies, calculcationDescriptions, filterMeasures);

		// One reusable lookup tuple per calculation, so a new Tuple is not built for every probe.
		this.commonTuples = new Tuple[calculcationDescriptions.size()];

		/*
		 * Don't start the maps out too big; the initial size is estimated from
		 * the number of source tuples and shared by all of the maps.
		 */
		int hashMapSize = guessMapSize(numSourceTuples);

		this.tupleToCellMaps = new HashMap[calculcationDescriptions.size()];
		for (int i = 0; i < tupleToCellMaps.length; i++) {
			tupleToCellMaps[i] = new HashMap<Tuple, Cell>(hashMapSize);
		}
	}

	/**
	 * Sizing grows more slowly as the input gets larger: 50,000 gives 25,000, 500,000 gives
	 * 125,000, 5,000,000 gives 500,000, and 20,000,000 gives 1,000,000 + 100,000 = 1,100,000.
	 */
	private int guessMapSize(int numSourceTuples) {
		int hashMapSize;
		if (numSourceTuples == 0) {
			hashMapSize = 1;
		} else if (numSourceTuples < ONE_HUNDRED_THOUSAND) {
			hashMapSize = numSourceTuples / 2;
		} else if (numSourceTuples < ONE_MILLION) {
			hashMapSize = numSourceTuples / FOUR;
		} else if (numSourceTuples < TEN_MILLION) {
			hashMapSize = numSourceTuples / TEN;
		} else {
			hashMapSize = ONE_MILLION + (numSourceTuples - TEN_MILLION) / ONE_HUNDRED;
		}
		return hashMapSize;
	}

	@Override
	protected void combineResults(AggregateCalculationResult otherResult) {
		HashMap<Tuple, Cell>[] otherTupleToCellMaps = otherResult.getTupleToCellMaps();
		for (int i = 0; i < tupleToCellMaps.length; i++) {
			// Keeps whichever map the merge returns, which may be the other task's map instead of
			// this one.
			this.tupleToCellMaps[i] = TupleValueAggregateCalculationTask.combineResults(this.tupleToCellMaps[i],
					otherTupleToCellMaps[i]);
		}
	}

	/**
	 * Combines each pair of maps at the same index. For each pair, the entries
	 * of the smaller map are merged into the larger map, which is returned.
	 * 
	 * @param maps1
	 *            an array of Tuple.Cell HashMaps to process
	 * @param maps2
	 *            an array of Tuple.Cell HashMaps to process, with at least as
	 *            many entries as maps1
	 * @return the combined maps
	 */
	public static HashMap<Tuple, Cell>[] combineResults(HashMap<Tuple, Cell>[] maps1, HashMap<Tuple, Cell>[] maps2) {
		@SuppressWarnings("unchecked")
		HashMap<Tuple, Cell>[] combinedMaps = new HashMap[maps1.length];
		// Only maps1.length pairs are merged; maps2 must have at least that many entries.
		for (int i = 0; i < combinedMaps.length; i++) {
			combinedMaps[i] = combineResults(maps1[i], maps2[i]);
		}
		return combinedMaps;
	}

	private static HashMap<Tuple, Cell> combineResults(HashMap<Tuple, Cell> map1, HashMap<Tuple, Cell> map2) {
		HashMap<Tuple, Cell> smallerMap;
		HashMap<Tuple, Cell> largerMap;
		if (map1.size() > map2.size()) {
			smallerMap = map2;
			largerMap = map1;
		} else {
			smallerMap = map1;
			largerMap = map2;
		}

		/*
		 * Reuse the array list every time to avoid creating an array list
		 * instance for each cell being updated.
		 */
		ArrayList<Cell> cellList = new ArrayList<Cell>();

		int measuresIndex = -1;
		/*
		 * Now check each cell in the smaller map to see if it is also in the
		 * larger map. If it is, apply the aggregate rules until only unique
		 * entries are left.
		 */
		for (Map.Entry<Tuple, Cell> entry : smallerMap.entrySet()) {
			Tuple t = entry.getKey();

			// The smaller map's cell replaces the larger map's cell, then the old cell is merged
			// into it, so the merged value ends up under the key.
			Cell origCell = largerMap.put(t, entry.getValue());
			if (origCell != null) {
				// Need to merge the value(s) and add the result as needed to
				// the thread
				if (measuresIndex == -1) {
					// The measure position is looked up once, from the first colliding tuple, on
					// the assumption that all tuples in the map share it.
					measuresIndex = Tuple.getMeasureIndex(entry.getKey(), true);
				}
				cellList.clear();
				cellList.add(entry.getValue());
				// Aggregates using the measure's regular aggregate rule, taken from the colliding
				// tuple.
				updateExistingCells(cellList, origCell, t.getMembers()[measuresIndex].getRegularAggregate());

			}
		}
		// The larger map is changed in place and returned. The smaller map is left as it was but
		// its cells are now shared.
		return largerMap;
	}

	@Override
	protected AggregateCalculationResult createResult() {
		return new AggregateCalculationResult(tupleToCellMaps);
	}

	@Override
	protected boolean calcRollupCellsToUpdate(int calculationIndex, IMember[] rollupMembers, Cell aggregateCell,
			ArrayList<Cell> cellList) {

		boolean addedCell = false;
		Tuple commonTuple = commonTuples[calculationIndex];
		if (commonTuple == null) {
			commonTuple = new Tuple(rollupMembers, false);
			commonTuples[calculationIndex] = commonTuple;
		} else {
			// The cached tuple is probed with a recalculated hash because it appears to share the
			// rollupMembers array, whose contents change between calls.
			commonTuple.recalcHashcode();
		}

		Cell c = this.tupleToCellMaps[calculationIndex].get(commonTuple);
		if (c != null) {
			cellList.add(c);
		} else {
			/*
			 * Create a copy of the aggregate to set in the result Maps. This is
			 * required to avoid old copies of the aggregate being left around.
			 * You can't keep putting on the same object over and over.
			 */

			IMember[] mbrs = new IMember[rollupMembers.length];
			System.arraycopy(rollupMembers, 0, mbrs, 0, rollupMembers.length);
			Tuple t = new Tuple(mbrs, false);

			Cell newCell = new Cell(0L, aggregateCell.getValue().copy());
			IValue newCellValue = newCell.getValue();
			if (newCellValue == null || newCellValue instanceof NullValue || newCellValue.isNull()) {
				String errorMsg = "Error, added a cell with a null value for tuple " + t;
				errorMsg += "  Value is " + newCellValue + "  copied from " + aggregateCell.getValue();
				errorMsg += " on aggregateCell " + aggregateCell;
				// A null value is logged but the cell is still stored.
				ROLAPLog.logError("ROLAPCubes.IncrementalUpdates", errorMsg);
			}
			this.tupleToCellMaps[calculationIndex].put(t, newCell);

			addedCell = true;
		}

		return addedCell;
	}

	@Override
	protected int getResultSize() {
		int size = 0;
		for (int i = 0; i < this.tupleToCellMaps.length; i++) {
			size += this.tupleToCellMaps[i].size();
		}
		return size;
	}

	@Override
	protected String extendLogMsg(String logMsg) {
		if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE)) {
			for (int i = 0; i < this.tupleToCellMaps.length; i++) {
				logTupleValueSet("Thread final values for calculation " + i + " : ", this.tupleToCellMaps[i]);
			}
		}
		return logMsg.replace("%additional_text%", ".");
	}

	public static void logTupleValueSet(String additionalLogMsgTxt, Map<Tuple, Cell> cellMap) {
		NumberFormat nf = NumberFormat.getNumberInstance();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		ps.println("Num values = " + cellMap.size());
		int count = 1;
		for (Map.Entry<Tuple, Cell> entry : cellMap.entrySet()) {
			ps.print(nf.format(count));
			ps.print(": ");
			ps.print(entry.getKey());
			ps.print(" --> ");
			ps.println(entry.getValue());
			count++;
		}
		ps.close();
		// Converts the bytes with the platform default charset.
		String cellMapText = new String(os.toByteArray());
		ROLAPLog.logTrace("ROLAPCubes.AggregateCache", additionalLogMsgTxt + cellMapText);
	}

}
