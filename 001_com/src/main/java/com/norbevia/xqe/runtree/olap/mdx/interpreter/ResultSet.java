/*
 * Holds the cells of an MDX result as a sparse map from cell ordinal to Cell, stored in memory or,
 * for very large results backed by block storage, streamed. Cells go in through putCell and
 * addCell. They come out through ordinal lookups, which fill a lazily built two-level array cache
 * on first use, or through the cell and value iterators. Reshaping operations rebuild the storage
 * and move the cells to new ordinals: the deprecated context changes, the non-empty compaction and
 * merging another result set. Every one of them sets cellCache to null afterwards, because cached
 * entries are indexed by the old ordinals.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.runtree.olap.mdx.storage.ICellStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.InMemoryCellStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.InStreamCellStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.util.AdditiveCellCombiner;
import com.norbevia.xqe.runtree.olap.mdx.util.CellCombiner;
import com.norbevia.xqe.runtree.olap.mdx.util.CompareNumbers;
import com.norbevia.xqe.runtree.olap.mdx.util.ICellCombiner;
import com.norbevia.xqe.runtree.olap.mdx.util.MaxCellCombiner;
import com.norbevia.xqe.runtree.olap.mdx.util.MinCellCombiner;
import com.norbevia.xqe.runtree.olap.mdx.util.NoopCellCombiner;
import com.norbevia.xqe.runtree.olap.mdx.util.NumberOp;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQESoftLongPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class ResultSet
    extends AbstractResultSet
    implements ICompleteResultSet
{
    /**
     * Separator between a cell's ordinal and its string value in the trace output of print.
     */
    private static final String HTML_COLON = " : ";
    
    // Factor by which the ordinal cache block size grows
    private final static int MAGIC_NUMBER_10 = 10;
    
    private static final boolean USE_DISK_CELL_STORAGE = false;
    /**
     * Live cell storage, keyed by cell ordinal. It is replaced, not edited, by changeContext,
     * changeContextCMD and convertToNonEmptyResultSet, and getCellMap hands out this same object.
     */
    private ICellStorage cellMap;

    private ICellStorage createCellStorage(long numberOfCells, IBlockTupleStorage blockStorage)
    {
        // Streamed storage is chosen only when block storage exists and the cell count is unknown
        // or overflowed (zero or below) or has reached the in-memory threshold. With the default
        // threshold of 5,000,000, a count of 6,000,000 with block storage streams, while a count
        // of 10 stays in memory. With no block storage, storage is always in memory.
        if (blockStorage != null && (numberOfCells <= 0|| numberOfCells >= MAX_NUMBER_OF_CELLS_ALLOWED_IN_MEMORY)) {
            return new InStreamCellStorage(this, blockStorage);
        } else {
            return new InMemoryCellStorage(this);
        }    
    }
    
    /**
     * Ordinal cache, indexed first by ordinal / ordinalCacheBlockSize and then by ordinal %
     * ordinalCacheBlockSize. Rows are allocated only when a cell is written into them. Null means
     * the cache has not been built yet or has been invalidated.
     */
    private Cell[ /* blockIndex */]  /* in-block index */[ ] cellCache = null;
    
    private static final int DEFAULT_ORDINAL_CACHE_BLOCK_SIZE = 100;
    private static final double CELL_RATIO_FOR_SPARSE_CACHE = 0.6;
    private int ordinalCacheBlockSize = DEFAULT_ORDINAL_CACHE_BLOCK_SIZE;
    /**
     * Total potential cell count taken from size() when the cache is checked or built. It stays at
     * -1 until then.
     */
    private long ordinalCount = -1;
    /**
     * When true, changeContext and changeContextCMD return at once and leave the axes, slicer and
     * cells untouched.
     */
    private boolean ignoreChangeContext = false;

    /**
     * Evaluated once, when the class is initialised, so it uses the data source of whichever
     * execution environment is current on that thread at that moment.
     */
    private final static long MAX_NUMBER_OF_CELLS_ALLOWED_IN_MEMORY = getInStreamCellStorageThreshold(5000000);    
    /**
     * Shared placeholder with ordinal -1 and a null double value. During streamed non-empty
     * conversion it is passed in place of a real cell for every ordinal that is not a calculated
     * cell.
     */
    private final static ICell NULL_CELL_PLACE_HOLDER = new Cell(-1, DoubleValue.NULL_VALUE);
    
    private static long getInStreamCellStorageThreshold (long defaultValue){
        
        // Falls back to the default when there is no execution environment, no data source, or
        // when the capability is absent.
        long threshold = defaultValue;
        ExecutionEnvironment ee = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        if (ee != null) {
            IDataSource ds = ee.getDataSource();
            if (ds != null)
            {
                String thresholdString = ds.getCapabilities()
                        .getStringValue("mdx.cjs.maxCellsInMemory.threshold", Long.toString(threshold));
                
                try
                {
                	// The capability value must parse as a long. Any other text is reported as an
                	// XQERuntimeException naming the value and the property, instead of letting
                	// the NumberFormatException escape.
                	threshold = Long.valueOf(thresholdString);
                } 
                catch (NumberFormatException e)
                {
                    throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidPropertyValue, 
                                                  thresholdString,
                                                  "mdx.cjs.maxCellsInMemory.threshold",
                                                  Integer.class.getSimpleName()); 
                }
            }
        }     
        return threshold;
    }
    
    public void setIgnoreChangeContext(boolean ignoreChangeCtxt)
    {
    	this.ignoreChangeContext = ignoreChangeCtxt;
    }
    
    public ResultSet()
    {
        // Leaves cellMap unset, so storage must come from another path before cells are added.
        super();
    }

    public ResultSet(CrossJoinedSet querySet)
    {
        super(querySet);
        // Each of the following constructors sizes the storage with size() and passes no block
        // storage, so they always start with in-memory storage.
        initializeCellStorage(size(), null);     
    }

    public ResultSet(ISet[] axes, ISet slicer)
    {
        super(axes, slicer);
        initializeCellStorage(size(), null);     
    }
    
    public ResultSet(InterpreterContext interpreterContext)
    {
        super(interpreterContext);
        initializeCellStorage(size(), null);

    }
    
    protected ResultSet(AbstractResultSet rs) {
      super(rs);
      initializeCellStorage(size(), null);
      // Copies each cell object of the source into this result set through addCell. Each source
      // cell must therefore be a Cell.
      Iterator<ICell> iterator = rs.iterator();
      while (iterator.hasNext()) {
          ICell c = iterator.next();
          addCell((Cell) c);
      }
    }

	private void initializeCellStorage(long numberOfCells, IBlockTupleStorage storage) {
		cellMap = createCellStorage(numberOfCells, storage);
	}

	public IResultSet copy() {
        // The new result set gets the same axis and slicer set objects. The calculated members and
        // property lists are shared by reference, while each cell is rebuilt as a new Cell or
        // BCell.
        ISet[] axes = metadata.getAxes();
        ResultSet rs = new ResultSet(axes, metadata.getSlicer());
        rs.setDefaultValue(this.getDefaultValue());
        Iterator<Entry<String, CalculatedMember>> calcMemberIter = this.getCalcMembers().entrySet().iterator();
        while (calcMemberIter.hasNext()) {
            Entry<String, CalculatedMember> entry = calcMemberIter.next();
            rs.getCalcMembers().put(entry.getKey(), entry.getValue());
        }
        // Takes the raw per-axis property lists (unique = false), so duplicate property names
        // carry over unchanged.
        ArrayList<IProperty>[] propList = new ArrayList[axes.length];
        for (int i = 0; i < axes.length; i++) {
            propList[i] = getPropertiesOnAxis(i, false);
        } 
        rs.setPropertiesOnAxes(propList);
        rs.addCurrentMemberDimensions(this.getCurrentMemberDimensions());
        rs.setCellProperties(this.getCellProperties());
        Iterator<ICell> it = this.iterator();
        while(it.hasNext()) {
            Cell c = (Cell)it.next();
            // An ordinal of -123 marks a cell whose position is held as a BigInteger. Such a cell
            // is rebuilt as a BCell so that the big ordinal is kept.
            if(c.getOrdinal() == -123L) {
                //need to make sure to populate bigOrdinal
                rs.addCell(new BCell(c, c.getBigOrdinal()));
            } else {
                rs.addCell(new Cell(c));
            }

        }
        return rs;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<IProperty> getPropertiesOnAxis(int axisNumber)
    {
    
        // Deduplicates by property name by default.
        return getPropertiesOnAxis(axisNumber, true);
    
    }

    public ArrayList<IProperty> getPropertiesOnAxis(int axisNumber, boolean unique)
    {
        // Returns null when no per-axis property table has been stored, and an empty list when the
        // requested axis has no entry. With unique false, the stored list itself is returned, so
        // any change to it changes this result set.
        ArrayList<IProperty>[] axisToProperties = (ArrayList<IProperty>[])propertyMap.get("axisToProperties");
        if(axisToProperties != null)
        {
            HashSet<String> alreadySeenName = new HashSet<String>();
            ArrayList<IProperty> result = new ArrayList<IProperty>();
            ArrayList<IProperty> candidates = axisToProperties[axisNumber];
            if(candidates != null)
            {
                if(unique == false)
                {
                    result = candidates;
                }
                else
                {
                    // Keeps the first property of each name and skips null entries. For example,
                    // properties named A, B, A give A, B.
                    Iterator<IProperty> it = candidates.iterator();
                    while(it.hasNext())
                    {
                        Property prop = (Property)it.next();
                        if(prop != null)
                        {
                            String name = prop.getName();
                            if(alreadySeenName.contains(name)==false)
                            {
                                result.add(prop);
                                alreadySeenName.add(name);
                            }
                        }
                    }
                }
            }
            return result;
        }
        else
            return null;
    }
    
    /**
     * Put a cell using its ordinal
     * The ordinal can be a Long ordinal or a BigInteger ordinal
     * The ordinal value must represent the coordinates of the cell
     * in the tuple set
     * If the ordinal is null it is taken from the cell: its big ordinal
     * when the cell uses one, otherwise its long ordinal.
     */
    public void putCell(Number ordinal, Cell cell)
    {
        // A null ordinal means the key is read from the cell itself. A cell marked with -123 uses
        // its BigInteger ordinal; any other cell uses its long ordinal, boxed through the pool.
        if(ordinal == null)
        {
            if(cell.getOrdinal() == -123L)
                ordinal = cell.getBigOrdinal();
             else
                 ordinal = XQESoftLongPool.getLong(cell.getOrdinal());
        }
        cellMap.put(ordinal, cell);
    }
    
    public void addCell(ITuple tuple, Cell c)
    {
        // Passes a null third argument to the three-argument overload.
        addCell(tuple, c, null);
    }

    public void addCell(List<TupleValue> tupleValues)
    {
        // Adds each pair in list order by calling the two-argument addCell.
        for(TupleValue tupleValue:tupleValues)
        {
            addCell(tupleValue.getTuple(), tupleValue.getCell());
        }
    }

    /**
     * Removes a cell from the result set.
     * 
     * @param ordinal
     *            the unique ordinal of the cell
     */
    public void removeCell(long ordinal)
    {

        // This lookup can build the ordinal cache as a side effect. A missing cell returns early,
        // so neither the storage nor the cache is touched.
        Cell cell = getCellAtOrdinal(ordinal);
        if(cell == null)
            return;

        //remove cell from list, this may not actually remove the Cell, depending on the structure of the
        //resultSet
        cellMap.remove(ordinal);    
        // The cache must be dropped, or a later getCellAtOrdinal would still return the removed
        // cell.
        cellCache = null;
    }

    /**
     * Provides access to the number of cells in this result set
     * 
     * @return the number of cells in this result set
     */
    public int cellCount()
    {
        // Counts stored cells only, not the potential size() of the cross-joined axes, so it is at
        // most size() for a sparse result.
        return cellMap.size();
    }
    
    /**
     * Returns <code>true</code> if this result set is empty
     * 
     * @return <code>true</code> if this collection contains no cells otherwise <code>false</code>
     */
    public boolean isEmpty()
    {
        return cellMap.size() == 0;
    }

    public IResultSetIterator iterator()
    {
        // Cells come in the order the underlying storage produces them.
        return new ResultSetCellIteratorDecorator(cellMap.getCellIterator());
    }
    
    public ValueIterator valueIterator() {
        // Yields the default value first, then the value of each stored cell. See
        // ResultSetValueIterator.
        return new ResultSetValueIterator();
    }
    
    @SuppressWarnings("unchecked")
    public Dimension[] getCurrentMemberDimensions()
    {
        HashSet<IDimension> currentMemberDimensions = (HashSet<IDimension>)propertyMap.get("currentMemberDimensions");
        if (currentMemberDimensions == null) {
            // Returns an empty array, never null, when no current-member dimensions were recorded.
            return new Dimension[0];
        }
        return currentMemberDimensions.toArray(new Dimension[0]);
    }
    
    /**
     *  Print the resultSet piece by piece
     */
    public void printVerbose()
    {
        // Prints the metadata first and then every stored cell.
        metadata.printVerbose();
    	XQEDebugLog.out.println("Cellset ");
        this.print();
    }
    
    private Cell getCachedCell(long index)
    {
        // For example, with a block size of 100, ordinal 250 is read from block 2 at slot 50. A
        // block that was never allocated gives null, meaning no cell is cached there.
        int blockIndex = (int)(index/this.ordinalCacheBlockSize);
        Cell[] block = cellCache[blockIndex];
        if (block==null)
            return null;
            
        int cellInBlockIndex = (int)(index %this.ordinalCacheBlockSize);
        return block[cellInBlockIndex]; 
    }
    
    public void setCachedCell(long index, Cell c)
    {
        // Writes nothing while the cache does not exist. Only getCellAtOrdinal creates the cache,
        // after which this fills rows on demand.
        if (cellCache!=null)
        {
            Cell[] block;
            int blockIndex = (int)(index/this.ordinalCacheBlockSize);
            
            block = cellCache[blockIndex];
            if (block==null)
            {
                // A row is allocated in full the first time any ordinal in its range is written.
                block = new Cell[this.ordinalCacheBlockSize];
                cellCache[blockIndex]=block;
            }
                
            int cellInBlockIndex = (int)(index % this.ordinalCacheBlockSize);
            block[cellInBlockIndex] = c;
                    
        }

        return;
    }

    /**
     * We determine if it is worthy to use the ordinal cache based on two factors
     * 1) The number of total "potential" cells in the ordinalCache.
     * A negative count means the cache can't be used.
     * 2) The number of "real" cells in the cellMap. If there are at least Integer.MAX_VALUE
     * "potential cells" and the number of cells divided by the number of "potential cells"
     * is below CELL_RATIO_FOR_SPARSE_CACHE we don't use the ordinal cache
     */
    public boolean useCellCache()
    {
        // Runs the size checks only before the cache exists. Once built, the cache is used for
        // every lookup until something sets it back to null.
        if (this.cellCache==null)
        {
            this.ordinalCount = size();
            
            // A negative size() cannot index the cache, so lookups go straight to storage.
            if (ordinalCount<0)
                return false;
            
            int cellCount = this.cellCount();
            double cellRatio = cellCount/this.ordinalCount;
            
            if (ordinalCount >= Integer.MAX_VALUE && cellRatio < CELL_RATIO_FOR_SPARSE_CACHE){
                return false;      
            }
        }
        
        return true;
    }
    
    public Cell getCellAtOrdinal(long ordinal) 
    {
    	Cell result = null;
        // An empty storage returns null at once, without building a cache.
        if (cellMap.size()==0)
            return null;
        
        if(!useCellCache())
            return (Cell)cellMap.get(ordinal);
        
        if (this.cellCache==null)
        {
    
            this.ordinalCount = size();
            this.ordinalCacheBlockSize = DEFAULT_ORDINAL_CACHE_BLOCK_SIZE;
            int blocks = 1;
            
           
            if (this.ordinalCount > this.ordinalCacheBlockSize)
            {
                // Grows the block size by a factor of 10 until the block count fits in an int. For
                // example, 1,000 potential cells keep a block size of 100, and 1000/100 + 1 gives
                // 11 blocks.
                while (this.ordinalCount/this.ordinalCacheBlockSize +1 > Integer.MAX_VALUE)
                    this.ordinalCacheBlockSize*= MAGIC_NUMBER_10;
                
                blocks = (int)(this.ordinalCount/this.ordinalCacheBlockSize) + 1;                
            }
            
            this.cellCache = new Cell[blocks][];
           
            // Builds the whole cache in one pass over the stored cells and picks up the requested
            // cell along the way, so the first lookup costs a full scan and later lookups are
            // array reads.
            Iterator<ICell> it = this.iterator();
            while (it.hasNext())
            {
                Cell cell = (Cell)it.next();
                long cellOrdinal = cell.getOrdinal();
                this.setCachedCell(cellOrdinal, cell);
                
                if (ordinal == cellOrdinal)
                    result = cell; 
                    
            }
        }
        else
        {
            result = getCachedCell(ordinal);
        }
        
        return result;
    }

    public Cell getCellAtTupleOrdinal(long[] tupleOrdinal)
    {
        // Set sizes come in reverse axis order, which is the order computeCellOrdinal expects for
        // these tuple ordinals.
        long[] setSizes = this.getQuerySet().getSetSizesInReverseOrder();
        long aCellOrdinal = ResultSetMetadata.computeCellOrdinal(tupleOrdinal, setSizes);
        
        // Long.MIN_VALUE is the signal that the long cell ordinal overflowed.
        if(aCellOrdinal == Long.MIN_VALUE) {
           //The cell ordinal does not fit in a long,
           //so compute it again with Number ordinals
           Number[] numberTupleOrdinal = new Number[tupleOrdinal.length];
           Number[] numberSetSizes = this.getQuerySet().getSetSizesInReverseOrder(true);
           for(int j=0; j < tupleOrdinal.length; j++)
           {
               numberTupleOrdinal[j] = XQESoftLongPool.getLong(tupleOrdinal[j]);
           }
           Number numberCellOrdinal = ResultSetMetadata.computeCellOrdinal(numberTupleOrdinal, numberSetSizes);
           // Big ordinals are read straight from storage, because the array cache is indexed only
           // by long ordinals.
           return (Cell) cellMap.get(numberCellOrdinal);
        }
        // Lookups that fit in a long go through the ordinal cache.
        return getCellAtOrdinal(aCellOrdinal);
    }
    
    /**
     * Prints the cells for tracing.
     */
    public void print() {
        // Each line shows the long ordinal, so cells that use a big ordinal print their marker
        // value instead.
        XQEDebugLog.out.println("Result Set:");
                Iterator<ICell> it = this.iterator();
        while (it.hasNext()) 
        {
            Cell cell = (Cell)it.next();
            XQEDebugLog.out.println("\t" + cell.getOrdinal() + HTML_COLON + cell.getStringValue());
        }
    }

    @SuppressWarnings("unchecked")
	@Deprecated
    public void changeContext(Set theContext) throws InterpreterException
    {
    	// The single-tuple parts of the context are moved to the slicer first, so only the
    	// multi-tuple part below reshapes the axes.
    	if (ignoreChangeContext) {
    		return;
    	}
    	
        this.metadata.moveContextSingleSelectionsToSlicer(theContext);
        
        ISet multiTupleSet = theContext.getMultipleTupleSets();
        // Nothing else changes when the context has no multi-tuple set or its first tuple is
        // empty.
        if (multiTupleSet.size()>0 && multiTupleSet.getTuple(0).size() > 0)
        {
            ISet slicer = this.metadata.getSlicer();
            ISet[] axes = this.metadata.getAxes();
            IHierarchy[] hiers = multiTupleSet.getHierarchies();
            
            for (int i=0; i < hiers.length; i++)
            {
                // A hierarchy of the multi-tuple set is removed from the slicer. If it is already
                // on an axis, it is instead removed from the multi-tuple set, so it is not
                // cross-joined twice.
                if (slicer.contains(hiers[i])) {
                    slicer = slicer.removeHierarchy(hiers[i],true);
                    this.metadata.setSlicer(slicer);
                }
                for (int j = 0; j < axes.length; j++) {
                    if (axes[j].contains(hiers[i])) {
                        multiTupleSet = multiTupleSet.removeHierarchy(hiers[i], true);
                    }
                }
            }
            if (axes.length == 0) {
                // With no axes, the multi-tuple set becomes the only axis. Otherwise it is
                // cross-joined as the innermost part of axis 0.
                axes = new ISet[] { multiTupleSet };
                metadata.setAxes(axes);
            } else {
                axes[0] = ((Set) axes[0]).crossjoin(multiTupleSet);
            }
            Iterator<ICell> it = this.iterator();
            // Each cell is copied once for each tuple of the multi-tuple set into new in-memory
            // storage. For example, with 3 tuples, the cell at ordinal 2 is copied to ordinals 6,
            // 7 and 8.
            ICellStorage newCellSet = new InMemoryCellStorage(this);
            while (it.hasNext()) 
            {
                Cell c = (Cell)it.next();
                long ordinal = c.getOrdinal();
                ordinal = ordinal*multiTupleSet.size();
                for (long i = 0; i < multiTupleSet.size(); i++)
                {
                    Cell newCell = new Cell(c);
                    newCell.setOrdinal(ordinal++);
                    newCellSet.put(newCell.getOrdinal(),newCell);
                }   
            }
            // The old storage is dropped, and the cache is cleared because its indexes refer to
            // the old ordinals.
            this.cellMap = newCellSet;
            this.cellCache = null; 
        }
    }
    
    @SuppressWarnings("unchecked")
	@Deprecated
    public void changeContextCMD(Set theContext, Dimension[] theCurrentMemberDimensions) throws InterpreterException
    {
    	// Axis single selections on the current-member dimensions are moved to the slicer before
    	// the context's single selections.
    	if (ignoreChangeContext) {
    		return;
    	}
    	
        this.metadata.moveAxesSingleSelectionsToSlicer(theCurrentMemberDimensions);
        this.metadata.moveContextSingleSelectionsToSlicer(theContext);

        ISet multiTupleSet = theContext.getMultipleTupleSets();
        // Nothing else changes when the context has no multi-tuple set or its first tuple is
        // empty.
        if (multiTupleSet.size()>0 && multiTupleSet.getTuple(0).size() > 0)
        {
            ISet[] axes = this.metadata.getAxes();
            ISet[] sets = new Set[axes.length];
            // Reversing the order for the crossjoined set
            // to put the innermost dimensions of the axes
            // at the outermost of the crossjoin set 
            for ( int i = 0; i < axes.length; i++){
                sets[i] = axes[axes.length-i-1];
            }
            Set axisSet = new CrossJoinedSet(sets);
            
            // Keeps only those current-member dimensions that actually appear on some axis.
            ArrayList<IDimension> currentMemberMultiTupleDims = new ArrayList<IDimension>();
            
            axisSet.getDimensions();
            for ( int i = 0; i < theCurrentMemberDimensions.length; i++) {
                if ( axisSet.contains(theCurrentMemberDimensions[i]) ) {
                    currentMemberMultiTupleDims.add(theCurrentMemberDimensions[i]);
                } 
            }
            // Builds a parallel list of sets in the same order as the reversed axes. Each
            // component set is kept as is when none of its dimensions are current-member
            // dimensions. Otherwise the current-member dimensions are replaced by the members that
            // the multi-tuple set holds for them, and any other dimension in the same component is
            // extracted alone.
            ArrayList<ISet> mapSets = new ArrayList<ISet>(); 
            for (int setIdx = 0; setIdx < sets.length; setIdx++){
                ISet axesSet = sets[setIdx];
                ISet[] nextMapSets; 
                if ( axesSet instanceof CrossJoinedSet) {
                     nextMapSets = ((CrossJoinedSet)axesSet).getSets();
                } else {
                    nextMapSets = new ISet[] {axesSet}; 
                }
                for (int nextMapSetIdx = 0; nextMapSetIdx < nextMapSets.length; nextMapSetIdx++) {
                    IDimension[] nextMapSetDims = nextMapSets[nextMapSetIdx].getDimensions();
                    boolean[] isCmd = new boolean[nextMapSetDims.length];
                    int cmdCount = 0;
                    for (int dimIdx = 0; dimIdx < nextMapSetDims.length; dimIdx++) {
                        if ( currentMemberMultiTupleDims.contains(nextMapSetDims[dimIdx])) {
                            isCmd[dimIdx] = true;
                            cmdCount++;
                        } else {
                            isCmd[dimIdx] = false;
                        }
                    }
                    if ( cmdCount == 0 ) {
                        mapSets.add(nextMapSets[nextMapSetIdx]);
                    } else if ( cmdCount == nextMapSetDims.length ) {
                        IMember[][] currentMembers = ((Set)multiTupleSet).getMembers(nextMapSetDims);
                        for (int dimIdx = 0; dimIdx < nextMapSetDims.length; dimIdx++) {
                            mapSets.add(new Set(Tuple.createTupleList(currentMembers[dimIdx])));
                        }
                    } else {
                        for (int dimIdx = 0; dimIdx < nextMapSetDims.length; dimIdx++) {
                            if ( currentMemberMultiTupleDims.contains(nextMapSetDims[dimIdx])) {
                                IMember[] currentMembers = multiTupleSet.getMembers(nextMapSetDims[dimIdx]);
                                mapSets.add(new Set(Tuple.createTupleList(currentMembers)));
                            } else {
                                mapSets.add( ((Set)nextMapSets[nextMapSetIdx]).extract( new IDimension[] {nextMapSetDims[dimIdx]}, false) );
                            }
                        }
                    }
                }
                
            }
            // Cross-joining these sets gives a map set whose tuple at a cell's old ordinal names
            // the coordinates used to look up the new ordinals.
            Set mapSet = new CrossJoinedSet(mapSets.toArray(new ISet[0]));
            
            ISet slicer = this.metadata.getSlicer();
            Dimension[] mapDims = (Dimension[]) mapSet.getDimensions();
            IDimension[] dims = multiTupleSet.getDimensions();
            // Any dimension now carried by the new axis is removed from the slicer so it is not
            // constrained twice.
            for (int i=0; i < dims.length; i++) {
                if (slicer.contains(dims[i])) {
                        slicer = slicer.removeDimension(dims[i]); 
                        this.metadata.setSlicer(slicer);
                } 
            }

            // The multi-tuple set becomes the only axis
            axes = new ISet[] {multiTupleSet};
            // The multi-tuple set replaces all the old axes.
            this.metadata.setAxes(axes);
            
            // Collect tuple -> ordinals map
            HashMap<Tuple, long[]> tupleToIndexes = ((Set)multiTupleSet).getOrdinalsMap(mapDims);
            
            Iterator<ICell> it = this.iterator();
            ICellStorage newCellSet = new InMemoryCellStorage(this);
            long mapSetSize = mapSet.size();
            while (it.hasNext()) 
            {
                Cell c = (Cell)it.next();
                long ordinal = c.getOrdinal();
                // Only ordinals inside the map set are translated, unless the map set size is
                // zero. A cell whose restricted tuple has no entry in the map is dropped.
                if (mapSetSize==0 || ordinal<mapSetSize) {
                    // Convert mapSet tuple to tupleToIndexes indexes to get new ordinals
                    Tuple t = (Tuple)mapSet.getTuple(ordinal);
                    t = t.retain(mapDims);
                    long[] newOrdinals = tupleToIndexes.get(t);
                    if (newOrdinals != null) {
                        // One old cell may map to several new ordinals, and a copy is stored at
                        // each of them.
                        for (int i = 0; i < newOrdinals.length; i++)
                        {
                            Cell newCell = new Cell(c);
                            newCell.setOrdinal(newOrdinals[i]);
                            newCellSet.put(newOrdinals[i],newCell);
                        }   
                    }
                }
            }
            // The cache refers to the old ordinals, so it is cleared before the new storage is
            // installed.
            this.cellCache = null;
            this.cellMap = newCellSet;
        }
    }

    /**
     * Return a string (very simple for now) of this ResultSet
     */
    public String toString()
    {
       // Reports only the stored cell count.
       String str = "ResultSet: (" + this.cellCount() + " cells)";
       return str;
    }

    private final class ResultSetValueIterator implements ValueIterator
    {
    	/**
    	 * Source of the stored cells after the default value has been yielded.
    	 */
    	private final Iterator<ICell> cellSetIterator;
    	/**
    	 * Null until the first stored cell is returned, so setValue can tell whether the default
    	 * value is being replaced.
    	 */
    	private Cell currentCell;
    	private long currentOrdinal = -1;
    	private boolean returnedDefault = false;
    	
    	private ResultSetValueIterator()
    	{
    	    cellSetIterator=iterator();
    	    // When every potential cell is stored there is nothing for a default value to stand
    	    // for, so the default step is skipped.
    	    if (ResultSet.this.size()==ResultSet.this.cellMap.size()) returnedDefault=true;
    	}
    	
    	public boolean hasNext()
    	{
    		// Stays true until the default value has been yielded, even when there are no stored
    		// cells.
    		return !returnedDefault || cellSetIterator.hasNext();
    	}
    
        public Object next()
        {
        	// Checks for cancellation on every step so that long scans can be stopped.
        	if (cancelManager != null && cancelManager.isRequestCancelled()) {
	        	throw new OperationCanceledException();
        	}
        	currentOrdinal++;
        	if (!returnedDefault) 
        	{
        		returnedDefault=true;
        		// the default value stands for the cells that are not stored
        		return getDefaultValue();
        	}
            currentCell = (Cell)cellSetIterator.next();
            return currentCell.getObjectValue();
        }
       
        public void setValue(Object o)
        {
        	// Before any stored cell has been returned, the value being set is the default for all
        	// unstored cells.
        	if (currentCell==null) 
        	{
        		ResultSet.this.setDefaultValue(o);
        	} 
        	else if (o==ResultSet.this.getDefaultValue())
        	{
        		// A value identical (by reference) to the default needs no stored cell. The cell
        		// is removed through the storage iterator, and the cache is cleared so it does not
        		// return the removed cell.
        		cellSetIterator.remove();
        		ResultSet.this.cellCache=null;
        	}
        	else
        	{
        		currentCell.setValue(o);
        	}
        	
        }
        
        public void remove()
        {
        	// Cells are removed only through setValue with the default value.
        	throw new UnsupportedOperationException();
        }
        
    }

    /**
     * This method will return the result set after doing the following: 
     * (1) removing all the empty tuples on the result set 
     * (2) reordering the cells based on the after-empty-tuple-removal ordinals 
     * @param nonEmptyAxesFlags
     * @return this result set
     */
    @SuppressWarnings("unchecked")
    public ResultSet convertToNonEmptyResultSet(boolean[] nonEmptyAxesFlags) 
    {
        // If we do have empty cells to remove
        if ( cellMap.size() != this.size() && nonEmptyAxesFlags != null && nonEmptyAxesFlags.length > 0) { 
	        // Compaction runs only when some potential cells are not stored and at least one axis
	        // is flagged. A result set with every cell stored is returned unchanged.
	        XQEDebugLog.out.println("Computing non-empty ResultSet.");    
		    List<Integer> nonEmptyAxesNums = new ArrayList<Integer>();
		    
	    	for (int i = 0; i < nonEmptyAxesFlags.length; i++) {
	            if (nonEmptyAxesFlags[i]) {
	                nonEmptyAxesNums.add(i);
	            }
	        }
	    	
	    	if (nonEmptyAxesNums.size() == 0) {
	    		// If no non-empty axis, just return the result set as is
	    		return this;
	    	} 
	    	// get the original tuple and cell set sized
	        ISet[] axes = metadata.getAxes();
	        // A negative axis size signals overflow, so that axis's size is taken as a Number from
	        // noOverflowSize.
	        Number[] axesSizesWithEmpty = new Number[axes.length];
	        for (int i = 0; i < axes.length; i++) {
	        	long axesSize = axes[i].size();
	        	if (axesSize < 0 ) {
	        		axesSizesWithEmpty[i] = ((Set)axes[i]).noOverflowSize();
	        	} else {
	        		axesSizesWithEmpty[i] = axesSize; 
	        	}
	        }
	
	        // First loop into cells to: (1) find if a tuple is empty (2) identify which new ordinal everything should be mapped to
	        
	        // Initialize the axesIndexToNonEmptyTupleIndexSetMap
	        HashMap<Integer, TreeMap<Number, Long>> axesNumToNonEmptyTupleIndexSetMap = new HashMap<Integer, TreeMap<Number, Long>>();
	        for (int i = 0; i < nonEmptyAxesNums.size(); i++) {
	            int axesIndex = nonEmptyAxesNums.get(i);
	            // One sorted map per flagged axis, keyed by old tuple index. CompareNumbers orders
	            // Long and BigInteger keys together, so iteration order follows the old tuple
	            // order.
	            axesNumToNonEmptyTupleIndexSetMap.put(axesIndex, new TreeMap<Number, Long>(new CompareNumbers()));
	        } 
	        
	        Iterator<Number> itCellOrdinals = cellMap.getOrdinalIterator();        
	        while (itCellOrdinals.hasNext()) {
	            Number currentOrdinal = itCellOrdinals.next();   
	            // Splits the cell ordinal into one tuple ordinal per axis. Each flagged axis then
	            // records its tuple as non-empty, with the new index filled in later.
	            Number[] tupleOrdinalsOnAxes = ResultSetMetadata.computeTupleOrdinals(currentOrdinal, axesSizesWithEmpty);
	            // Add tuple index to non-empty tuple index set map
	            for (int i = 0; i < tupleOrdinalsOnAxes.length; i++) {
	                TreeMap<Number, Long> originalTupleIndexToNonEmptyTupleIndexMap = axesNumToNonEmptyTupleIndexSetMap.get(i);
	                if (originalTupleIndexToNonEmptyTupleIndexMap != null) {
	                    originalTupleIndexToNonEmptyTupleIndexMap.put(tupleOrdinalsOnAxes[i], null);
	                }
	            }
	        }
	        // tag member problem: add the tag member tuple index to the set. 
	        List<long[]> tagTupleOrdinals = this.getTagTupleOrdinalsList();
	        // Tag member tuples are marked non-empty on their edge even without a stored cell. The
	        // list is indexed by edge, and it is cleared once it has been used.
	        if (!tagTupleOrdinals.isEmpty()) {
	            for (int edgeid = 0; edgeid < tagTupleOrdinals.size(); ++edgeid) {
	                long[] tupleOrdinalsOnAxes = tagTupleOrdinals.get(edgeid);
	                 	                
	                TreeMap<Number, Long> originalTupleIndexToNonEmptyTupleIndexMap = axesNumToNonEmptyTupleIndexSetMap.get(edgeid);
	                for (int i = 0; i < tupleOrdinalsOnAxes.length; ++i) {
	                    if (originalTupleIndexToNonEmptyTupleIndexMap != null) {
	                        originalTupleIndexToNonEmptyTupleIndexMap.put(tupleOrdinalsOnAxes[i], null);
	                    }
	                }
	            }
	            tagTupleOrdinals.clear();
	        }
	        
	        ISet[] nonEmptyAxes = new ISet[axes.length];
	        for (int i = 0; i < axes.length; i++) {
	            nonEmptyAxes[i] = axes[i]; 
	        }
	        // Create non-empty set for specified nonempty axes
	        for (int i = 0; i < nonEmptyAxesNums.size();i++) {
	        	int axesIndex = nonEmptyAxesNums.get(i);
	        	Set axesToBeConverted = (Set)axes[axesIndex];
	
	        	//Traverse the map to find the set of non-empty tuples
	        	TreeMap<Number, Long> nonEmptyTupleIndexSet = axesNumToNonEmptyTupleIndexSetMap.get(axesIndex);
	        	ITuple[] nonEmptyTupleList = new ITuple[nonEmptyTupleIndexSet.size()];
	
	        	// New indexes are given in ascending old-index order and written back as the map
	        	// values. For example, if an axis of 5 tuples has cells only at tuples 1 and 3,
	        	// the map becomes 1→0 and 3→1, and the new axis has 2 tuples.
	        	Iterator<Number> itNonEmptyTuple = nonEmptyTupleIndexSet.keySet().iterator();
	        	int newTupleIndex = 0;
	        	while (itNonEmptyTuple.hasNext()) 
	        	{
	        		// Checks for cancellation once per tuple, since axes can be large.
	        		if (cancelManager != null && cancelManager.isRequestCancelled()) {
	                	throw new OperationCanceledException();
	            	}
	        		Number oldTupleIndex = itNonEmptyTuple.next();
	        		if(oldTupleIndex instanceof BigInteger){
	        			nonEmptyTupleList[newTupleIndex] = axesToBeConverted.getTuple((BigInteger)oldTupleIndex);
	        		} else {
	        		  nonEmptyTupleList[newTupleIndex] = axesToBeConverted.getTuple((Long)oldTupleIndex);
	        		}
	        		// Map the old tuple index to the newTupleIndex
	        		nonEmptyTupleIndexSet.put(oldTupleIndex, Long.valueOf(newTupleIndex));	
	        		newTupleIndex++;
	        	}
	        	// Convert the tuple array back into a Set
	        	Set nonEmptyAxesSet = new Set(nonEmptyTupleList);
	        	nonEmptyAxes[axesIndex] = nonEmptyAxesSet;
	        }    

        	Number[] axesSizesWithoutEmpty = new Number[axes.length];
        	for (int i = 0; i < nonEmptyAxes.length; i++) {
	        	long axesSize = nonEmptyAxes[i].size();
	        	if (axesSize < 0 ) {
	        		axesSizesWithoutEmpty[i] = ((Set)nonEmptyAxes[i]).noOverflowSize();
	        	} else {
	        		axesSizesWithoutEmpty[i] = axesSize; 
	        	}
	        }
        	
	        // The new potential cell count is the slicer size (0 counts as 1) times each new axis
	        // size. The multiply does not overflow.
	        long nonEmptyResultSetSize = metadata.getSlicer().size();
	        if (nonEmptyResultSetSize == 0) {
	        	nonEmptyResultSetSize = 1;
	        }
	        for (int i = nonEmptyAxes.length-1; i >= 0; i--) {
	        	nonEmptyResultSetSize = NumberOp.noOverflowMultiply(nonEmptyResultSetSize, nonEmptyAxes[i].size());
	        }
	
	        // Create a new cellSet for the resultSet to hold the cells according to the updated ordinals
	        ICellStorage oldCellStorage = cellMap;
	        // The new storage may stream if the old one had block storage and the compacted size
	        // is unknown or overflowed (zero or below) or still over the threshold.
	        initializeCellStorage(nonEmptyResultSetSize, oldCellStorage.getStreamStorage());

	        // Cells are moved in a second pass over the old ordinals, now using the index maps
	        // completed above.
	        itCellOrdinals = oldCellStorage.getOrdinalIterator();
	       
	        while (itCellOrdinals.hasNext()) {
	        	if (cancelManager != null && cancelManager.isRequestCancelled()) {
	                	throw new OperationCanceledException();
	            }
	        	Number currentOrdinal = itCellOrdinals.next();
	        	Number[] originalTupleOrdinalsOnAxes = ResultSetMetadata.computeTupleOrdinals(currentOrdinal, axesSizesWithEmpty);
	        	Number[] nonEmptyTupleOrdinalsOnAxes = new Number[originalTupleOrdinalsOnAxes.length];
	        	
	        	for (int i = 0; i < originalTupleOrdinalsOnAxes.length; i++) {
	                TreeMap<Number, Long> originalTupleIndexToNonEmptyTupleIndexMap = axesNumToNonEmptyTupleIndexSetMap.get(i);
	                if (originalTupleIndexToNonEmptyTupleIndexMap != null) {
	                    // Query the map to find the nonEmptyTupleOrdinals mapped from the original tuple ordinals
	                	nonEmptyTupleOrdinalsOnAxes[i] = axesNumToNonEmptyTupleIndexSetMap.get(i).get(originalTupleOrdinalsOnAxes[i]);
	                } else {
	                	nonEmptyTupleOrdinalsOnAxes[i] = originalTupleOrdinalsOnAxes[i];
	                }
	            }
	        	
	        	Number nonEmptyCellOrdinal = ResultSetMetadata.computeCellOrdinal(nonEmptyTupleOrdinalsOnAxes, axesSizesWithoutEmpty);
	
	        	Cell aCell = null;
	            // With InStreamCellStorage only calculated cells are taken from the old storage
	        	if(cellMap instanceof InStreamCellStorage) 
	            {
	                // If the ordinal translates to a calculated cell we need to use the original cell 
	                //as opposed to the null cell we add as the place holder
	                if(cellMap.isCalculationCell(currentOrdinal)) {
	                    aCell = (Cell)oldCellStorage.get(currentOrdinal);
	                } else {
	                    // Remove the entry at the original ordinal from the new storage
	                    cellMap.remove(currentOrdinal);
	                    
	                    // This is a place holder object, we don't really need this but it satisfies the method call
	                    aCell = (Cell)NULL_CELL_PLACE_HOLDER;
	                }
	            }
	        	else 
	        	{
	        		aCell = (Cell)oldCellStorage.get(currentOrdinal);
	        	}
	        	// Each old entry is removed through the iterator once it has been moved, so the
	        	// old storage empties as the new one fills.
	        	addCellIntoNonEmptyResultSet(aCell, nonEmptyCellOrdinal);
                itCellOrdinals.remove();
	        }
	        // The compacted axes are installed only after every cell has been moved, because the
	        // pass above still decomposes ordinals with the old axis sizes.
	        metadata.setAxes(nonEmptyAxes);
	        cellCache = null;
        }
        return this;
    }
    
        
    /**
     * For the specified cell ordinal, return the member array for the specified edge
     * @param currentOrdinal
     * @param axisIndex
     * @param axesSizesWithEmpty
     * @return Member array for the specified edge
     */
    public IMember[] getMembersOnAxis( long currentOrdinal, int axisIndex , long[] axesSizesWithEmpty){
    	// Forwards to the metadata, which works out the members from the cell ordinal and the
    	// given uncompacted axis sizes.
    	return metadata.getMembersOnAxis(currentOrdinal, axisIndex, axesSizesWithEmpty);
    }


    // ************************************************************************
    // IQRS Operations
    // ************************************************************************
    public void finalizeResultSet(boolean[] nonEmptyAxes) {
        // Compacts empty tuples first, because the conversion reads the tag tuple list. Only then
        // is that list cleared and the query set released.
        if (nonEmptyAxes != null) {
            if (cancelManager != null && cancelManager.isRequestCancelled()) {
                throw new OperationCanceledException();
            }
            convertToNonEmptyResultSet(nonEmptyAxes);
        }
        getTagTupleOrdinalsList().clear();
        getQuerySet().release();
    }

    public void delegate(boolean[] nonEmptyAxes)
    {
    	//Create the ResultSetGenericDelegate
        if (nonEmptyAxes != null) {
            // Uses the downsizing delegate when non-empty flags are given and the generic delegate
            // otherwise. Delegate mode stays on until undelegate.
            genericDelegate = new ResultSetDownsizeDelegate(this, nonEmptyAxes);
        } else {
            genericDelegate = new ResultSetGenericDelegate(this);
        }
        this.resultSetDelegateMode = true;
    }

    public void undelegate() throws InterpreterException
    {
    	//Get rid the ResultSetGenericDelegate
    	if (this.resultSetDelegateMode) {
            // Delegate mode is turned off first. The delegate then rebuilds the axes, and after
            // that the cells.
            this.resultSetDelegateMode = false;
            // Flush back everything
            this.genericDelegate.rebuildAxesList();
            this.genericDelegate.rebuildCellList();
    	}
    	// The delegate is dropped even when delegate mode was not on.
    	this.genericDelegate = null;
    }


    /**
     * Replaces the metadata with one built only from the current axes and slicer, so any other
     * state the old metadata held is not carried over.
     */
    @Override
    public void resetQuerySet() {
        // Copy the slicer set
        metadata = new ResultSetMetadata(metadata.getAxes(), metadata.getSlicer());
    }

    // ************************************************************************
    // IAddableResultSet Operations
    // ************************************************************************
    public void add(IResultSet other, boolean combineExistingCells) {
        // Fails first if the other result set's metadata structure does not match, before any cell
        // is merged.
        List<ICellStorage> cellStorageList = new ArrayList<ICellStorage>();
        
        validateSameMetadataStructure(other);
        
        cellStorageList.add(other.getCellMap());

        // The combiner decides what happens when both result sets hold a cell at the same ordinal.
        ICellCombiner cellCombiner = getCellCombiner(combineExistingCells);

        // Add cells into cell map
        cellMap.add(cellStorageList, cellCombiner, this);

        // Calc members
        Map<String, CalculatedMember> calcedMembers = this.getCalcMembers();
        // A calculated member missing here is adopted from the other set. A same-named member that
        // is not equal throws, but only after the cells have already been merged.
        for (Entry<String, CalculatedMember> otherEntry : other.getCalcMembers().entrySet()) {
            CalculatedMember myCalcMember = calcedMembers.get(otherEntry.getKey());
            if (myCalcMember == null) {
                calcedMembers.put(otherEntry.getKey(), otherEntry.getValue());
            } else {
                if (!myCalcMember.equals(otherEntry.getValue())) {
                    throw new UnsupportedOperationException("Cannot add resultSets if calcedMember values are different.");
                }
            }
        }

        // Cell Props
        this.getCellProperties().addAll(other.getCellProperties());

        // Tag members
        this.getTagTupleOrdinalsList().addAll(other.getTagTupleOrdinalsList());
        
        // Merged cells change the storage, so the ordinal cache is cleared.
        cellCache = null;
    }

    /**
     * Based on combineExistingCell and measures dimension member's aggregateTypeEnum, set corresponding CellCombiner
     * @param combineExistingCells
     * @return the cell combiner to use
     */
    private ICellCombiner getCellCombiner(boolean combineExistingCells) {
        // Without combineExistingCells, or with no measures dimension in the query set, the no-op
        // combiner is returned.
        ICellCombiner cellCombiner = NoopCellCombiner.getInstance();

        CrossJoinedSet myCJS = metadata.getQuerySet();
        if (combineExistingCells) 
        {  
            // check if existing cells need combine
            IDimension[] dimensions = myCJS.getDimensions();
            for (IDimension dimension : dimensions) {
                if (dimension.isMeasuresDimension()) {
                    IMember[] measures = myCJS.getMembers(dimension);

                    boolean bMixedTypes = false;
                    AggregateTypeEnum commonMeasureType = AggregateTypeEnum.UNSUPPORTED;
                    // With no measures, the common type stays UNSUPPORTED and falls to the
                    // additive combiner below.
                    if(measures.length > 0)
                    	commonMeasureType = measures[0].getRegularAggregate();
                    // Any difference between the measures' regular aggregates marks the set as
                    // mixed. For example, MAX and SUM give a CellCombiner bound to this result
                    // set, while SUM and SUM give the additive combiner.
                    for (IMember measure : measures) {
                        AggregateTypeEnum currentMeasureType = measure.getRegularAggregate();
                        if (commonMeasureType != currentMeasureType) {
                            bMixedTypes = true;
                            break;
                        }
                    }

                    if (bMixedTypes) {
                        cellCombiner = new CellCombiner();
                        ((CellCombiner) cellCombiner).setResultSet(this);
                    } else {
                    	switch(commonMeasureType){
                    	case MAX:
                    		cellCombiner = MaxCellCombiner.getInstance();
                    		break;
                    	case MIN:
                    		cellCombiner = MinCellCombiner.getInstance();
                    		break;
                    		// any other aggregate uses the additive combiner
                    	default:
                    		cellCombiner = AdditiveCellCombiner.getInstance();
                    	}                        
                    }
                    // Only the first measures dimension found is examined.
                    break;
                }
            }
        } 
        return cellCombiner;
    }
    
    public ICellStorage getCellMap()
    {
        // Returns the live storage, not a copy, so changes made through it bypass the ordinal
        // cache.
        return this.cellMap;
    }
    
    public boolean supportsRandomAccess()
    {
        // Always true, since cells can be looked up by ordinal.
        return true;
    }
}
