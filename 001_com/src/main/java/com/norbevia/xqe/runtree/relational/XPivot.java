/*
 * Turns a flat source rowset into a two-axis cube result. executeImpl runs the first child for the
 * source rows and the second for the column-header values, and XPivotCubeResult reads both fully
 * in its constructor. Header rows become axis 0 tuples, runs of rows with equal grouping values
 * become axis 1 tuples, and each source row becomes one cell holding the measure value. The
 * measure column's name becomes a single Measures member used as the slicer. capture must set the
 * column indexes before execution, and the persist and restore overrides carry the same indexes.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.provider.Cube;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.provider.Hierarchy;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.metadata.provider.SimpleModelDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.Cell;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.resultsets.md.Set;
import com.norbevia.xqe.resultsets.md.SetBase;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XIteratorAdaptor;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.runtree.olap.XCubeResultSet;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The Pivot stage performs a relational pivot on a source tabular resultset (one with no hierarchies)
 */
public class XPivot extends XNode {

	private static final long serialVersionUID = 1L;
	/**
	 * Counts the configuration elements in the plan XML that come before the child nodes; capture
	 * passes one less when the optional GroupingAggregates element is absent.
	 */
	private static final int N_CHILD_ELEMENTS = 4;
	private static final String ATTRIBUTE_COLUMNNO = "columnNo";
	private static final String MEASURES = "Measures";
	private static final String MEASURES_LEVEL = "MeasuresLevel";
	/**
	 * Separator placed between a level's unique name and a member key when member unique names are
	 * built.
	 */
	private static final String DOT_AMPERSAND = ".&";

	// persist property names (elements and attributes)
	private static final String ELEMENT_GROUPING_COLUMNS = "groupingColumns";
	private static final String ELEMENT_PIVOT_COLUMNS = "pivotColumns";
	private static final String ATTRIBUTE_MEASURE_COLUMN = "measureColumn";
	private static final String ELEMENT_GROUPING_AGGREGATES = "groupingAggregates";
	private static final String ELEMENT_GROUPING_VALUES = "groupingValues";


	/**
	 * Source column indexes whose values define each axis 1 tuple; one level is built per index.
	 */
	private int[] groupingColumns;
	/**
	 * Source column indexes that each get their own dimension; the last one's level holds all axis
	 * 0 members.
	 */
	private int[] pivotColumns;
	/**
	 * Source column whose value is copied into each cell and whose name becomes the slicer member.
	 */
	private int measureColumn;
	/**
	 * Source column indexes holding integer flags for each row; null when capture found no
	 * GroupingAggregates element.
	 */
	private int[] groupingAggregates;
	/**
	 * Flag values read from groupingAggregates for each row. Index i below groupingColumns.length
	 * set to 1 marks a summary row for grouping column i, and index groupingColumns.length set to
	 * 1 marks a summary cell for the pivot column. The array is overwritten row by row during
	 * generateCubeData.
	 */
	private int[] groupingValues;

	public int getType() {
		return XNodeTypeEnum.XPIVOT;
	}

	protected IValue executeImpl(XDataContext context)
			throws XQERuntimeException {

		// The source result is read once, while the XPivotCubeResult constructor runs.
		IHybridResultSet iResultSet = (IHybridResultSet) ((IExecutable) getChild(0)).execute(context);
		IHybridResultSet pValueResultSet = null;
		try {
			pValueResultSet = (IHybridResultSet) ((IExecutable) getChild(1)).execute(context);
		} catch (XQERuntimeException e) {			
			throw e;
		}
		
        // The cube is fully built before this returns, and the wrapping result set always caches
        // its cells.
        return new CubeHybridResultSet(context, new XPivotCubeResult(context, iResultSet, pValueResultSet), getId(), CacheHints.cacheCellsAlways());
	}

    // Should suggested member names be locale specific?
    private Member buildMember(String name, Level level) {
    	// The caption is the raw name, and the unique name is the level's unique name, then ".&",
    	// then the key generated from the name.
    	Member member = new Member(name);
		member.setLevel(level);
		member.setCaption(name);
		member.setUniqueName(level.getUniqueName() + DOT_AMPERSAND + UniqueNameGenerator.createUniqueName(name));
		return member;
    }
    
    private String buildSummaryMemberName(String name) {
    	// For example, a column named Region gives the summary name Total(Region).
    	return "Total(" + name + ")";
    }

    private static boolean hasControlBreak(boolean[] controlBreak) {
    	// True as soon as any grouping column changed since the previous row.
    	for (int i = 0; i < controlBreak.length; i++) {
    		if (controlBreak[i])
    			return true;
    	}
    	return false;
    }

    /**
     * Expects the grouping columns, the pivot columns, the measure column and an optional
     * GroupingAggregates element, in that order, before the child nodes.
     */
    public void capture(PlanningEnvironment env, Element inputNode) {

    	// Element 0 lists the grouping columns, one child per column carrying a columnNo
    	// attribute; a missing or non-numeric attribute makes Integer.valueOf throw
    	// NumberFormatException.
    	Element child = (Element) inputNode.elements().get(0);
    	List<Element> exprList = child.elements();
		groupingColumns = new int[exprList.size()];
		for (int i =0; i < exprList.size(); i++) {
			child = exprList.get(i);
			groupingColumns[i] = Integer.valueOf(child.attributeValue(ATTRIBUTE_COLUMNNO));
		}
		
		child = (Element) inputNode.elements().get(1);		
		exprList = child.elements();
		pivotColumns = new int[exprList.size()];
		for (int i =0; i < exprList.size(); i++) {
			child = exprList.get(i);
			pivotColumns[i] = Integer.valueOf(child.attributeValue(ATTRIBUTE_COLUMNNO));
		}
		
		child = (Element) inputNode.elements().get(2);
		// Element 2 carries the measure column index directly on itself.
		measureColumn = Integer.valueOf(child.attributeValue(ATTRIBUTE_COLUMNNO));
		
		child = (Element) inputNode.elements().get(3);
		// Element 3 is consumed as configuration only when it is named GroupingAggregates;
		// otherwise super.capture treats it as the first child node.
		if(child.getName().equals("GroupingAggregates")) {			
			exprList = child.elements();
			groupingAggregates = new int[exprList.size()];
			// groupingValues matches groupingAggregates in length because each row fills one slot
			// per aggregate column.
			groupingValues = new int[exprList.size()];
			for (int i =0; i < exprList.size(); i++) {
				child = exprList.get(i);
				groupingAggregates[i] = Integer.valueOf(child.attributeValue(ATTRIBUTE_COLUMNNO));
			}
			super.capture(env, inputNode, N_CHILD_ELEMENTS);
		}
		else {
			// Without aggregates the flags stay zero, so no Total members or summary cells are
			// produced.
			groupingValues = new int[groupingColumns.length + pivotColumns.length];
			super.capture(env, inputNode, N_CHILD_ELEMENTS - 1);
		}
    }
    
    /**
     * Hands out the prebuilt cells in the iteration order of the given set, checking for
     * cancellation before each one.
     */
    private class XPivotCellIterator extends XCellIterator {
		private Iterator<ICell> it;

		XPivotCellIterator(XDataContext context, java.util.Set<ICell> cells) {
			super(context, XPivot.this.getId());
			it = cells.iterator();
			
		}
		
		public boolean hasNext() {
			return it.hasNext();
		}

		public ICell nextImpl() {
	        if (context.isCanceled()) {
	            throw new OperationCanceledException(context.getCancelSource());
	        }
			ICell result = it.next();
			// currentOrdinal counts only the cells actually returned.
			if (null != result)
				currentOrdinal++;
			return result;
		}
		
		public void release() {
			super.release();
		}

		public boolean hasPipelineIterator() {
			// Reports no pipeline iterator, since the cells come from an in-memory set.
			return false;
		}
    }

	/**
	 * Only forward cell and axis access through XPivotCubeResult is provided; these node-level
	 * queries throw.
	 */
	public XScrollableCellIterator getScrollableCellIterator() {
		throw new UnsupportedOperationException();
	}

	public XScrollableIterator getScrollableAxisIterator(int axisNumber) {
		throw new UnsupportedOperationException();
	}

	public IDimension[] getDimensions(int axisNumber) {
        throw new UnsupportedOperationException();
	}

	public long getAxisSize(int axisNumber) {
        throw new UnsupportedOperationException();
	}

	public int getMeasureColumn() {
		return measureColumn;
	}

	public void setMeasureColumn(int theMeasureColumn) {
		this.measureColumn = theMeasureColumn;
	}
	
	/**
	 * Builds the axes, slicer and cells eagerly in its constructor, then serves them from memory
	 * until released.
	 */
	private class XPivotCubeResult extends XCubeResultSet {

		/**
		 * Index 0 holds the pivot value tuples and index 1 the grouping tuples; both are filled at
		 * the end of generateCubeData.
		 */
		private transient SetBase[] axes;
		private transient SetBase slicer;
		/**
		 * Cells kept in the set's sorted order, which getCellIterator follows.
		 */
		private transient TreeSet<ICell> cells = new TreeSet<ICell>();
		private transient IHybridResultSet sourceResult;
		private IHybridResultSet columnHeaders;

		XPivotCubeResult(XDataContext dataContext, IHybridResultSet sourceResultSet, IHybridResultSet headers) {
			super(dataContext, sourceResultSet, XPivot.this.getId());
			sourceResult = sourceResultSet;
			columnHeaders = headers;
			generateCubeData();
		}
		
		private void generateCubeData() {
			// First get the first axis data (the pivot values)
			List<Tuple> tupleListForAxis0 = new ArrayList<Tuple>();
			List<Tuple> tupleListForAxis1 = new ArrayList<Tuple>();

			// Both iterators are released in finally blocks, so an exception while building still
			// frees them.
			ITabularIterator input = sourceResult.getTabularIterator();
			try
			{
				IRowsetInfo cRowsetInfo = sourceResult.getTabularRowsetInfo();
				IIterator tabIt = columnHeaders.getTabularIterator();
				Cube cube = null;
				Level level = null;
				try
				{
					// The metadata lives in a throwaway in-memory data source: a Measures
					// dimension, one dimension per pivot column, and later one per grouping
					// column.
					SimpleModelDataSource dataSource = new SimpleModelDataSource("Transient Database");
					cube = dataSource.addCube("Transient Cube");
					cube.setInitialised();
					Dimension dimension = new Dimension(MEASURES);
					cube.addDimension(dimension);
					dimension.setInitialised();
					Hierarchy hierarchy = dimension.addHierarchy(MEASURES);
					hierarchy.setInitialised();
					hierarchy.setUniqueName(UniqueNameGenerator.createUniqueName(MEASURES));
					level = hierarchy.addLevel(MEASURES_LEVEL);
					level.setInitialised();
					IColumnInfo columnInfo = cRowsetInfo.getColumnInfo(measureColumn);
					Member measure = level.addMember(columnInfo.getName(), null);
					measure.setCaption(columnInfo.getName());
					measure.setUniqueName(UniqueNameGenerator.createUniqueName(MEASURES,columnInfo.getName()));
					// The slicer is the single measure tuple, and getSlicer returns it.
					slicer = new Set(new Tuple(measure));
					// After this loop, level refers to the last pivot column's level, or to the
					// Measures level when there are no pivot columns; all axis 0 members go on it.
					for (int i = 0; i < pivotColumns.length; i++)
					{
						columnInfo = cRowsetInfo.getColumnInfo(pivotColumns[i]);
						dimension = new Dimension(columnInfo.getName());
						cube.addDimension(dimension);
						dimension.setInitialised();
						hierarchy = dimension.addHierarchy(columnInfo.getName());
						hierarchy.setUniqueName(UniqueNameGenerator.createUniqueName(columnInfo.getName()));
						level = hierarchy.addLevel(columnInfo.getName());
						level.setInitialised();
					}

					axes = new SetBase[2];
					while (true)
					{
						IRow row = (IRow) tabIt.next();
						if (row == null)
							break;
						// Each header row contributes one axis 0 member from its first column, in
						// the order the header result returns them.
						String name = row.getColumn(0).toString(); 
						Member member = new Member(name);
						member.setLevel(level);
						member.setUniqueName(level.getUniqueName() + DOT_AMPERSAND + UniqueNameGenerator.createUniqueName(name));
						member.setCaption(name);
						tupleListForAxis0.add(new Tuple(member));
					}
				}
				finally {
					tabIt.release();
					tabIt = null;
				}

				// The number of real pivot values, taken before any summary tuple is appended to
				// axis 0.
				int nPivotValuesOnAxis0 = tupleListForAxis0.size();
				Level[] levelsForAxis1 = new Level[groupingColumns.length];

				IColumnInfo columnInfo;
				for (int i = 0; i < groupingColumns.length; i++)
				{
					columnInfo = cRowsetInfo.getColumnInfo(groupingColumns[i]);
					Dimension dimension = new Dimension(columnInfo.getName());
					cube.addDimension(dimension);
					dimension.setInitialised();
					Hierarchy hierarchy = dimension.addHierarchy(columnInfo.getName());
					hierarchy.setUniqueName(UniqueNameGenerator.createUniqueName(columnInfo.getName()));
					levelsForAxis1[i] = hierarchy.addLevel(columnInfo.getName());
					levelsForAxis1[i].setInitialised();
				}

				// baseOrdinal is the first ordinal of the current grouping block and j is the
				// position within it. With 3 pivot values and no summary, the first group's rows
				// get ordinals 0, 1 and 2, and a control break moves baseOrdinal to 3.
				long baseOrdinal = 0;
				long ordinal = 0;
				long j = 0;

				boolean isFirstTuple = true;
				// Iterate over each row in the source resultset and build the cell that corresponds to it
				Member[] members = new Member[groupingColumns.length];
				// The first axis 1 tuple is added with an empty members array, which the first row
				// then fills in place.
				tupleListForAxis1.add(new Tuple(members));
				boolean[] controlBreak = new boolean[groupingColumns.length];
				// Holds copies of the previous row's key values; it is null until the first row,
				// so that row never causes a break.
				IValue[] kValues = new IValue[groupingColumns.length];

				while (true)
				{
					// Don't clone values
					IRow iValues = (IRow) input.next();
					if (iValues == null)
						break;
					if (isFirstTuple)
					{
						for (int i = 0; i < groupingColumns.length; i++)
						{
							members[i] = buildMember(iValues.getColumn(groupingColumns[i]).toString(), levelsForAxis1[i]);
						}
						isFirstTuple = false;
					}
					// Get values of grouping aggregate columns (if any)
					if (groupingAggregates != null)
					{
						//Integer value
						for (int i = 0; i < groupingValues.length; i++)
						{
							// Each aggregate flag column must hold a Value with integer content.
							Value gValue = (Value) iValues.getColumn(groupingAggregates[i]);
							groupingValues[i] = gValue.getInteger();
						}
					}

					//Check for control breaks
					if (kValues[0] != null)
					{
						// Two nulls count as equal, and a null against a non-null is a break;
						// otherwise compareTo decides.
						for (int i = 0; i < groupingColumns.length; i++)
						{
							IValue iValue = iValues.getColumn(i);
							// If current column is null
							if (iValue.isNull())
							{
								if (kValues[i].isNull())
									controlBreak[i] = false;
								else
									controlBreak[i] = true;
							}
							else if (kValues[i].isNull())
								controlBreak[i] = true;
							else
								controlBreak[i] = kValues[i].compareTo(iValue) != 0;
						}

					}

					// A change in any grouping column starts a new ordinal block.
					if (hasControlBreak(controlBreak))
					{
						// Increment by the number of pivot values
						baseOrdinal += tupleListForAxis0.size();
						// baseOrdinal grows by the current axis 0 size, which includes the Total
						// tuple once it exists. With 3 values plus Total, blocks then start 4
						// apart.
						j = 0;
					}
					
					// A summary row for the pivot column puts its cell in the slot after all pivot
					// values of the block, without advancing j. For example, baseOrdinal 4 with 3
					// pivot values gives ordinal 7.
					if (groupingValues[groupingColumns.length] == 1)
					{
						// The size check appends the Total tuple to axis 0 only the first time a
						// summary row appears.
						if (tupleListForAxis0.size() == nPivotValuesOnAxis0)
						{
							columnInfo = cRowsetInfo.getColumnInfo(pivotColumns[0]);
				    		Member member = buildMember(buildSummaryMemberName(columnInfo.getName()), level);
							// Add summary member to axis 0 if it hasn't been added yet
							tupleListForAxis0.add(new Tuple(member));
						}
						ordinal = (baseOrdinal + nPivotValuesOnAxis0);
					}
					else
					{
						// Regular rows take the next slot in arrival order, so a row's axis 0
						// position comes from its place within the group, not from its pivot
						// value.
						ordinal = baseOrdinal + j++;
					}

					// The measure value is copied so the cell does not share the value object of
					// the uncloned input row.
					Cell cell = new Cell(ordinal, (IValue)iValues.getColumn(measureColumn).copy());
					cells.add(cell);

					for (int i = 0; i < groupingColumns.length; i++)
					{
						kValues[i] = (IValue)iValues.getColumn(i).copy();
					}

					// Start a new tuple if current row is a control break
					boolean generateTuple = false;
					// A row without a break only adds a cell, and the current axis 1 tuple is
					// kept.
					for (int i = 0; i < groupingColumns.length && !generateTuple; i++)
					{
						generateTuple = controlBreak[i];
					}
					if (!generateTuple)
					{
						continue;
					}

					// On a break a new tuple starts. Columns that broke get new members, named
					// Total(...) when that column's flag is 1, and the other columns reuse the
					// previous tuple's members.
					Member[] oldMembers = members;
					members = new Member[groupingColumns.length];
					tupleListForAxis1.add(new Tuple(members));
					for (int i = 0; i < groupingColumns.length; i++)
					{
						if (controlBreak[i])
						{
							String name;

							// Add the current member to members array
							if (groupingValues[i] == 1)
							{
								columnInfo = cRowsetInfo.getColumnInfo(groupingColumns[i]);
								name = buildSummaryMemberName(columnInfo.getName()); 
							}
							else 
							{
								name = iValues.getColumn(groupingColumns[i]).toString();
							}
				    		members[i] = buildMember(name, levelsForAxis1[i]);
						}
						else
						{
							// reuse old member
							members[i] = oldMembers[i];
						}
					}

				}
			}
			finally {
				input.release();
				input = null;
			}

			Tuple[] tuples;
			tuples =  new Tuple[tupleListForAxis0.size()];
			tupleListForAxis0.toArray(tuples);
			// The tuple lists are turned into Sets only after all rows are read, so a Total tuple
			// ends up last on axis 0.
			axes[0] = new Set(tuples);
			tuples = new Tuple[tupleListForAxis1.size()];
			tupleListForAxis1.toArray(tuples);
			axes[1] = new Set(tuples);
		}
		
		public XIterator getAxisIterator(int axisNumber) {
			// An out-of-range axis number gives null rather than an exception.
			if (axisNumber >= 0 && axisNumber < axes.length)
				return new XIteratorAdaptor(getDataContext(), axes[axisNumber].iterator(), XPivot.this.getId());
			return null;
		}

		public XCellIterator getCellIterator() {
			return new XPivotCellIterator(getDataContext(), cells);
		}

		public int getNumAxes() {
			return axes.length;
		}

		public ITuple getSlicer() {
			return slicer.getTuple(0);
		}

		public void releaseImpl() {
			// Drops the in-memory cube and releases the header result; super.releaseImpl still
			// runs if that release throws.
			try
			{
				axes = null;

				if (cells != null) 
				{
					cells.clear();
					cells = null;
				}

				slicer = null;

				if (columnHeaders != null)  {
					columnHeaders.release();
					columnHeaders = null;
				}
			} 
			finally {
				super.releaseImpl();
			}		
		}
	}

    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {
    	super.persistAttributeProperties(ctx);
    	// measureColumn is the only attribute; the index arrays are written as element properties.
    	ctx.property(ATTRIBUTE_MEASURE_COLUMN, Integer.valueOf(measureColumn));
    }

    @Override
    protected void persistElementProperties(XQEPersistContext ctx) {
    	super.persistElementProperties(ctx);

    	// Null arrays are skipped, so restore does not set those fields.
    	if (groupingColumns != null)
           	ctx.elementProperty(ELEMENT_GROUPING_COLUMNS, groupingColumns);
    	if (pivotColumns != null)
    		ctx.elementProperty(ELEMENT_PIVOT_COLUMNS, pivotColumns);
    	if (groupingAggregates != null)
    		ctx.elementProperty(ELEMENT_GROUPING_AGGREGATES, groupingAggregates);
    	if (groupingValues != null)
    		ctx.elementProperty(ELEMENT_GROUPING_VALUES, groupingValues);
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
    	String attname = att.getName(); 

    	// The stored value must be an Integer; any other attribute goes to the superclass.
    	if (attname.equals(ATTRIBUTE_MEASURE_COLUMN)) {
    		Object val = ctx.attributeValue(att);
    		measureColumn = ((Integer)val).intValue();
    	} else {
    		super.restoreAttributeProperty(ctx, att, inputNode);
    	}
    }

    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
    	// Each element property is matched by its pname attribute and cast back to int[]; unknown
    	// names go to the superclass.
    	String pname = node.attributeValue("pname");

    	if (pname.equals(ELEMENT_GROUPING_COLUMNS)) {
    		Object val = ctx.elementValue(node);
    		groupingColumns = (int[]) val;

    	} else if (pname.equals(ELEMENT_PIVOT_COLUMNS)) {
    		Object val = ctx.elementValue(node);
    		pivotColumns = (int[]) val;
    		
    	} else if (pname.equals(ELEMENT_GROUPING_AGGREGATES)) {
    		Object val = ctx.elementValue(node);
    		groupingAggregates = (int[]) val;

    	} else if (pname.equals(ELEMENT_GROUPING_VALUES)) {
    		Object val = ctx.elementValue(node);
    		groupingValues = (int[]) val;
      	} else {
    		super.restoreElementProperty(ctx, node, inputNode);
    	}
    }
}
