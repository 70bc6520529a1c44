/*
 * Stores the cells of an MDX query result by cell ordinal and returns them as tuple/value pairs.
 * The query's cross-joined set turns a tuple into per-set ordinals, and these are folded into one
 * cell ordinal. When that ordinal overflows long, the BigInteger path and BCell are used, and a
 * long ordinal of -123 marks such a cell. Each add ends in addCell(Cell), which checks the range
 * and hands the cell to the subclass's putCell and setCachedCell. Axes, slicer and query set live
 * in the metadata, while named settings such as the default value, calculated members and tag
 * ordinals sit in the property map. The two inner iterators read the stored cells back, and one of
 * them fills gaps with default-valued cells.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.util.NumberOp;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQELongPool;
import com.norbevia.xqe.util.pool.XQESoftLongPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

abstract public class AbstractResultSet                                                               
    implements IResultSet, IStatementResult                                                                   
{                                                                                                             
    /**
     * Fragments joined into the exception texts thrown by addCell(Cell),
     * addCellIntoNonEmptyResultSet and validateSameMetadataStructure.
     */
    private static final String ERROR_ADDING_CELL_TO_RESULTSET = "Error adding cell to ResultSet. Ordinal too large : ";
    private static final String THIS_QUERY_SET_HAS = "  This querySet has ";
    private static final String THIS_QUERY_SET_HAS_A_SIZE_OF = " This querySet has a size of ";
    private static final String WHILE_THE_ONE_BEING_ADDED_HAS_A_SIZE_OF = " while the one being added has a size of ";
    private static final String NEED_SAME_STRUCTURE_ERROR_MSG = "ResultSets can only be added if the underlying querySets have the same structure.  ";
    protected ResultSetMetadata metadata;
    protected ResultSetPropertyMap propertyMap;
    /**
     * When true, addCell(ITuple, Cell, TupleOrdinalCalculationCache) hands tuples to
     * genericDelegate instead of computing ordinals and storing cells here.
     */
    protected boolean resultSetDelegateMode = false;
    
    public boolean getResultSetDelegateMode()
    {
    	return resultSetDelegateMode;
    }
    
    public abstract void delegate (boolean[] mdResultSetModes);
    public abstract void undelegate () throws InterpreterException;
    public abstract void resetQuerySet ();

    /**
     * Must be set before resultSetDelegateMode is turned on, because delegate-mode adds call it
     * without a null check.
     */
    protected ResultSetGenericDelegate genericDelegate = null;
    /**
     * Taken from the execution environment once per result set. Both iterators test it at the
     * start of next() and throw OperationCanceledException when the request is cancelled.
     */
    protected final CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager(); 

    @Override
    public boolean isPipelining () { return false; }
    @Override
    public boolean supportsParallelAccess () { return false; }
    @Override
    public boolean isDDLResult() {return false;}
    @Override
    public boolean isDrillThroughResultSet() {return false;}
    @Override
    public boolean isMDResultSet() {return true;}

    public AbstractResultSet ()
    {
        metadata = null;
        propertyMap = new ResultSetPropertyMap(); 
    }

    /**
     * Builds metadata from the interpreter's current context set. A non-empty multiple-tuple set
     * becomes the only axis, an empty one gives zero axes, and the single-tuple set becomes the
     * slicer.
     */
    public AbstractResultSet (InterpreterContext interpreterContext)
    {
        Set currentContextSet = interpreterContext.getContextSet();
        ISet rsAxes = currentContextSet.getMultipleTupleSets();
        ISet[] axes = null;
        if (!rsAxes.isEmpty()) {
            axes = new ISet[] { rsAxes };
        } else {
            axes = new Set[0];
        }
        ISet slicer = currentContextSet.getSingleTupleSet();
        metadata = new ResultSetMetadata(axes, slicer);
        propertyMap = new ResultSetPropertyMap(); 
    }
    
    public AbstractResultSet(ISet[] axes, ISet slicer)
    {
        // Don't need to copy the querySet since we're going to use it.
        metadata = new ResultSetMetadata(axes,slicer);
        propertyMap = new ResultSetPropertyMap(); 
    }

    public AbstractResultSet (CrossJoinedSet qs)
    {
        metadata = new ResultSetMetadata(qs);
        propertyMap = new ResultSetPropertyMap(); 
    }

    /**
     * Shares the other result set's metadata and property map by reference, so a property set
     * through either object is seen by both.
     */
    public AbstractResultSet(AbstractResultSet rs) {
        this.metadata = rs.metadata;
        this.propertyMap = rs.propertyMap;
              
        // @todo copy the properties as well cloning members, use propertyFactory.
    }
    
    public ResultSetMetadata getMetadata ()
    {
    	return metadata;
    }
    
    public CrossJoinedSet getQuerySet ()
    {
    	return metadata.getQuerySet();
    }
    
    public int getNumberOfAxes () {
        return getMetadata().getAxes().length;
    }
    
    public ISet getAxis(int index) {
        return getMetadata().getAxes()[index];
    }
    
    public ISet[] getAxes() {
        return getMetadata().getAxes();
    }
    
    public ISet getSlicer() {
        return getMetadata().getSlicer();
    }
     
    public long size() {
        // A negative value means the cell count did not fit in a long; methods below then fall
        // back to noOverflowSize.
        return metadata.size();
    }
    
    public BigInteger noOverflowSize() {
        return metadata.noOverflowSize();
    }
    
    public final ITupleValueIterator tupleValueIterator ()
    {
        // Uses the plain iterator when there is no default value, or when the cell map holds as
        // many cells as the set has ordinals, since then nothing needs filling. For example, size
        // 6 with 6 mapped cells uses TupleValueIterator even with a default value, while size 6
        // with 2 mapped cells and a default value walks all 6 ordinals with
        // DefaultTupleValueIterator.
        if (getDefaultValue() == null || size() == getCellMap().size())
        {
            return new TupleValueIterator();
        }
        else
        {
            return new DefaultTupleValueIterator();
        }
    }
    
    public final ITupleValueIterator tupleValueIterator (IHierarchy[] hierarchyOrder) 
    throws InterpreterException
    {
        // Same choice as the no-argument form, but the returned tuples list their members in
        // hierarchyOrder.
        if (getDefaultValue() == null || size() == getCellMap().size())
        {
            return new TupleValueIterator(hierarchyOrder);
        }
        else
        {
            return new DefaultTupleValueIterator(hierarchyOrder);
        }
    }

    /// Database and guts of the resultSet

    public CrossJoinedSet getAxisCrossJoinedSet() throws InterpreterException {
        // Source of the tuples both iterators return for each cell ordinal.
        return metadata.getAxisCrossJoinedSet();
    }

    ////
    // The following methods set properties on a ResultSet

    public void setSlicerEmpty() {  
        metadata.setSlicerEmpty(); 
    }

    public void setPropertiesOnAxes(ArrayList<IProperty>[] axisToProps) {
        // Stored under the key axisToProperties, one property list per axis index.
        propertyMap.put(
            "axisToProperties",
            axisToProps);
    }

    /**
     * Copies only entries of type QUERY_CALCULATION, keeping their keys. It writes straight into
     * the map returned by getCalcMembers, so setCalcMembers must have stored one first.
     */
    public void addLocalScopedCalculatedMembers(Map<String, CalculatedMember> calcMemberList){
        // keep only the query calculation members
        Iterator<Map.Entry<String, CalculatedMember>> calcMemberIter = calcMemberList.entrySet().iterator();
        while (calcMemberIter.hasNext()){
            Map.Entry<String, CalculatedMember> entry = calcMemberIter.next();
            CalculatedMember cm = entry.getValue();
            if (cm.getType()== MemberTypeEnum.QUERY_CALCULATION){
                getCalcMembers().put(entry.getKey(),entry.getValue());
            }
        }
    }
    
    /**
     * One tag tuple can match several tuple ordinals in the query set. Each is converted to the
     * result set's own ordinal layout with the reversed set sizes and appended to the stored tag
     * ordinal list.
     */
    public void addTagTupleOrdinal(Tuple tagTuple){
        long[] setSizes = getQuerySet().getSetSizesInReverseOrder();
        List<long[]> tupleOrdinals = getQuerySet().getTupleOrdinals(tagTuple,null,null);
        for (int i = 0; i < tupleOrdinals.size(); i++) {
            long[] aTupleOrdinal = tupleOrdinals.get(i);
            long[] aResultSetTupleOrdinal = metadata.convertCrossJoinedSetTupleOrdinalToResultSetTupleOrdinal(
                aTupleOrdinal,setSizes);
            getTagTupleOrdinalsList().add(aResultSetTupleOrdinal);
        }
    }

    /**
     * Keeps one ordinal array per axis, indexed by edgeId, so edgeId must be below the number of
     * axes.
     */
    public void addTagTupleOrdinal(int edgeId, List<Number> tagTupleOrdinals){
        
        long[] tagOrdinals = new long[tagTupleOrdinals.size()];
        for (int i = 0; i < tagTupleOrdinals.size(); i ++){
            tagOrdinals[i] = tagTupleOrdinals.get(i).longValue();
        }
      
        long[] existingOrdinals;
        List<long[]> tagTupleOrdinalsList = getTagTupleOrdinalsList();          
        // On the first call the list is padded with one empty array per axis, so that set(edgeId)
        // below has a slot to replace; the new ordinals then fill that slot as they are.
        if(tagTupleOrdinalsList.isEmpty()){
            for(int i=0 ; i < getNumberOfAxes() ; i++){
                tagTupleOrdinalsList.add(i, new long[0]);
            }
        } else {
            // Later calls append to the edge's existing array: existing {3, 5} plus new {7}
            // becomes {3, 5, 7}. Duplicates are kept.
            existingOrdinals = tagTupleOrdinalsList.get(edgeId);
            long[] mergedOrdinals = new long[existingOrdinals.length + tagOrdinals.length];
            System.arraycopy(existingOrdinals, 0, mergedOrdinals, 0, existingOrdinals.length);
            System.arraycopy(tagOrdinals, 0, mergedOrdinals, existingOrdinals.length, tagOrdinals.length);
            
            tagOrdinals = mergedOrdinals;
        }
        
        tagTupleOrdinalsList.set(edgeId, tagOrdinals);
    }
    
    /// Properties accessors
    public IMember getCalculatedMemberResult() {
        // The accessors below read and write fixed string keys in propertyMap and cast the stored
        // value to the expected type.
        return (IMember)propertyMap.get("calculatedMemberResult");
    }

    public void setCalculatedMemberResult(IMember member)
    {
        propertyMap.put( "calculatedMemberResult", member);
    }
    public ArrayList<String> getCellProperties()
    {
        return (ArrayList<String>)propertyMap.get("cellProperties");
    }

    public Object getDefaultValue() {
        return propertyMap.get("defaultValue");
    }

    public void setDefaultValue(Object val)
    {
        propertyMap.put("defaultValue", val);
    }

    public Map<String, CalculatedMember> getCalcMembers(){
        // Raw cast of the value stored under calcedMembers; in this class only setCalcMembers
        // writes that key.
        return (Map)propertyMap.get("calcedMembers");
    }
    
    public void setCalcMembers( Map<String, CalculatedMember> calcMembers){
        propertyMap.put("calcedMembers", calcMembers);
    }    
    
    public List<long[]> getTagTupleOrdinalsList(){
        // Both addTagTupleOrdinal methods add to the returned list in place, so it must already be
        // stored.
        return (List<long[]>)propertyMap.get("tagTupleOrdinals");
    }    

    // Should accept the long and should hide the index decoding
    public Tuple getTupleByCellOrdinal(long cellOrdinal) {
        // The metadata decodes the cell ordinal into per-axis positions.
        return metadata.getTupleByCellOrdinal(cellOrdinal);
    }

    public Tuple getTupleByCellOrdinal(BigInteger cellOrdinal) {
        return metadata.getTupleByCellOrdinal(cellOrdinal);
    }

    // Construct a tuple ordinal that corresponds to this tuple
    // result should really return the result set's ordinal
    public List<long[]> getTupleOrdinals(ITuple tuple, TupleOrdinalCalculationCache cache, List<long[]> result) {
        // The cache and result arguments are passed straight through to the query set.
        return metadata.getQuerySet().getTupleOrdinals(tuple,cache,result);
    }

    public void setCellProperties(ArrayList<String> cellProps)
    {
        propertyMap.put("cellProperties", cellProps);
    }

    public boolean isTupleValueVisible(Number cellOrdinal) {
        // The visibility and secured-ordinal hooks accept every value here. With these defaults
        // and isSecurityEnabled false, addCell(Cell) stores each cell it is given.
        return true;
    }

    public boolean isTupleValueVisible(ITuple tuple) {
        return true;
    }
    public void captureSecuredOrdinal(Number cellOrdinal)
    {
    	return;
    }
    public boolean isSecuredOrdinal(Number ordinal)
    {
    	return false;
    }

    protected void validateSameMetadataStructure(IResultSet other)
        throws UnsupportedOperationException
    {
        // Throws unless other's query set has the same hierarchies, as identical objects in the
        // same order, and the same size. It returns at once when neither result set has metadata.
        if ((metadata == null) && (other.getMetadata() == null)) return ;
        CrossJoinedSet myCJS = getMetadata().getQuerySet();
        CrossJoinedSet otherCJS = other.getMetadata().getQuerySet();
        IHierarchy[] myHiers   = myCJS.getHierarchies();
        IHierarchy[] otherHiers   = otherCJS.getHierarchies();
        if (myHiers.length != otherHiers.length) {
          throw new UnsupportedOperationException(
              AbstractResultSet.NEED_SAME_STRUCTURE_ERROR_MSG  + AbstractResultSet.THIS_QUERY_SET_HAS + myHiers.length + 
              " hierarchies while the one being added has " + otherHiers.length);
        }
        for (int i = 0; i < myHiers.length; i++) {
          if (myHiers[i] != otherHiers[i]) {
              throw new UnsupportedOperationException(
                  AbstractResultSet.NEED_SAME_STRUCTURE_ERROR_MSG + AbstractResultSet.THIS_QUERY_SET_HAS + myHiers[i].getUniqueName() + 
                  " in position " + i + " while the one being added has " +
                  otherHiers[i].getUniqueName());
          }
        }
        
        // Sizes are compared as longs while both fit; a negative value means overflow, and then
        // the BigInteger sizes decide. For example, 10 vs 12 throws at the first check, and -1 vs
        // -1 falls to the BigInteger comparison. 0 vs 5 skips the first check, which needs both
        // sizes positive, but fails the BigInteger one.
        long mySize = myCJS.size();
        long otherSize = otherCJS.size();
        if ((mySize < 0) || (otherSize < 0) ||
            (otherSize != mySize)) {
            if ((mySize != otherSize) && (mySize > 0) && (otherSize > 0))
            throw new UnsupportedOperationException(
                    AbstractResultSet.NEED_SAME_STRUCTURE_ERROR_MSG + 
                    AbstractResultSet.THIS_QUERY_SET_HAS_A_SIZE_OF + myCJS.size() + 
                    AbstractResultSet.WHILE_THE_ONE_BEING_ADDED_HAS_A_SIZE_OF + otherCJS.size());
            BigInteger myBigSize = myCJS.noOverflowSize();
            BigInteger otherBigSize = otherCJS.noOverflowSize();
            if (myBigSize.compareTo(otherBigSize) != 0) {
                throw new UnsupportedOperationException(
                        AbstractResultSet.NEED_SAME_STRUCTURE_ERROR_MSG + 
                        AbstractResultSet.THIS_QUERY_SET_HAS_A_SIZE_OF + myBigSize + 
                        AbstractResultSet.WHILE_THE_ONE_BEING_ADDED_HAS_A_SIZE_OF + otherBigSize);
            }
            
        }
    }

    public void addCurrentMemberDimensions(IDimension [] ds) {
        // The set under currentMemberDimensions is created only when ds is non-empty, so an empty
        // array leaves the property unset. A dimension added twice is kept once.
        HashSet<IDimension> currentMemberDimensions = (HashSet<IDimension> )propertyMap.get("currentMemberDimensions");
        if (ds.length > 0 ) {
            if(currentMemberDimensions == null){
                currentMemberDimensions = new HashSet<IDimension>();
                propertyMap.put("currentMemberDimensions",currentMemberDimensions);

            }
            currentMemberDimensions.addAll(Arrays.asList(ds));
        }
    }

    protected void addCellHelper(ITuple tuple, Cell c, TupleOrdinalCalculationCache cache) {
        // The cast requires tuple to be a Tuple. A query set whose size overflowed long goes
        // through the Number-based addCell; others use long ordinals with the cache. alwaysDupCell
        // is true there, so only copies of c are stored, never c itself.
        boolean isCalc = ( (Tuple) tuple).containsCalculation();
        long querySize = getQuerySet().size();
        if (querySize < 0) {
            addCell(tuple, c, isCalc);
        }
        else {
            List<long[]> tupleOrdinals = getQuerySet().getTupleOrdinals(tuple,cache,null);
            addCell(tupleOrdinals, c, isCalc, true);
        }
    }
    
    /**
     * Each long[] in tupleOrdinals is one position of the same tuple in the query set, and each
     * yields its own stored cell. Only the first may reuse c, and only when alwaysDupCell is
     * false.
     */
    public void addCell(List<long[]> tupleOrdinals,         //ordinals for one tuple only
                        Cell        c,
                        boolean     isCalc,
                        boolean     alwaysDupCell)
    {
        long[] setSizes = getQuerySet().getSetSizesInReverseOrder();
        long theSize = size();
        for (int i = 0; i < tupleOrdinals.size(); i++) {
            long[] aTupleOrdinal = tupleOrdinals.get(i);
            long aCellOrdinal = ResultSetMetadata.computeCellOrdinal(aTupleOrdinal, setSizes);         

            // Branch on the computed ordinal. With size 100, ordinal 42 is stored as a Cell and
            // 100 throws. A negative value is the overflow case and is recomputed as a BigInteger
            // below. When theSize itself is negative, every non-negative ordinal is accepted.
            if (aCellOrdinal >= 0 && (aCellOrdinal < theSize || theSize < 0)) {
                Cell cell;
                if ( alwaysDupCell || i > 0)
                    cell = new Cell(c);
                else
                    cell = c;
                cell.setOrdinal(aCellOrdinal);
                cell.setIsCalculation(isCalc);
                addCell(cell);
            }
            else {
                if (aCellOrdinal >= 0) {
                    throw new IllegalArgumentException("Error: A tupleOrdinal generated an ordinal greater than the set size");
                }
                // the overflow cellOrdinal is negative
                Number[] numberTupleOrdinal = new Number[aTupleOrdinal.length];
                // The tuple ordinal is rebuilt as pooled Long objects, so the Number overload of
                // computeCellOrdinal can return a BigInteger, which the cast below expects.
                Number[] numberSetSizes = getQuerySet().getSetSizesInReverseOrder(true);
                for (int j=0; j<aTupleOrdinal.length; j++){
                    numberTupleOrdinal[j]=XQESoftLongPool.getLong(aTupleOrdinal[j]);
                }
                Number numberCellOrdinal = ResultSetMetadata.computeCellOrdinal(numberTupleOrdinal, numberSetSizes);

                // The copy is wrapped in a BCell carrying the BigInteger ordinal; setOrdinal is
                // not called on this path.
                BCell bCell = new BCell(c, ((BigInteger)numberCellOrdinal));  
                bCell.setIsCalculation(isCalc);
                addCell(bCell);
            }
        }
    }

    public void addCell(ITuple tuple, Cell c, boolean isCalc)
    {

        // Number-based path for sizes that may exceed long. Each ordinal comes back as a Long or a
        // BigInteger, and c is always copied: into a BCell for a BigInteger, into a Cell
        // otherwise.
        List<Number[]> tupleOrdinals = getQuerySet().getTupleOrdinals(tuple, true);        
        Number[] setSizes = getQuerySet().getSetSizesInReverseOrder(true);
        for (int i = 0; i < tupleOrdinals.size(); i++) {
            Number[] aTupleOrdinal = tupleOrdinals.get(i);
            metadata.convertCrossJoinedSetTupleOrdinalToResultSetTupleOrdinal(
                aTupleOrdinal, setSizes);           
         
            Number bOrdinal = ResultSetMetadata.computeCellOrdinal(aTupleOrdinal, setSizes);

            
            Cell cell = null;;
            if(bOrdinal instanceof BigInteger)
            {
                 cell = new BCell (c, (BigInteger)bOrdinal);
                 cell.setIsCalculation(isCalc);
                 addCell(cell);
            }
            else
            {
                cell = new Cell(c);
                // Any ordinal that is not a BigInteger must be a Long for this cast.
                cell.setOrdinal((Long)bOrdinal);
                cell.setIsCalculation(isCalc);
                addCell(cell);
            }
        }    
    }

    public void addCell(ITuple tuple, Cell c, TupleOrdinalCalculationCache cache)
    {
        // Delegate mode skips ordinal computation and local cell storage entirely.
        if (resultSetDelegateMode)
        {
    		genericDelegate.addTupleValue(tuple, c);
        }
        else
        {
        	addCellHelper(tuple, c, cache);
        	
        	
        }

        // Enable further performance here in the case where
        // the querySet isn't infinite but is too huge to fill the Hashtable
        
        // If the number of uniqueTuples < size of the card set
        // then instead of the Hashtable, maybe we can use a cache of
        // size number of uniqueTuples Double key instead and map it to
        // a significantly smaller slot in the long Hashtable                        
    }
    /**
     * Subclasses own the storage. putCell receives the ordinal key, which is null on the default
     * path of addCell(Cell), and setCachedCell is called only for long ordinals.
     */
    public abstract void putCell(Number ordinal, Cell cell);
    public abstract void setCachedCell(long ordinal, Cell cell);
    
    public void addCell(Cell c)
    {
        // Range check first. With a known size, a long ordinal at or beyond it throws only if the
        // cell also carries a BigInteger ordinal at or beyond noOverflowSize.
        long longOrdinal = c.getOrdinal();
        if(size() >= 0 && longOrdinal >= size())
        {
            BigInteger bigOrdinal = c.getBigOrdinal();
            if(bigOrdinal != null && bigOrdinal.compareTo(noOverflowSize()) >= 0)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,ERROR_ADDING_CELL_TO_RESULTSET + c.getOrdinal());
            }
        }
        
        // -123 marks a cell whose ordinal is held as a BigInteger
        if(longOrdinal == -123L)
        {
            // A cell with a BigInteger ordinal is stored once per ordinal, keyed by the
            // BigInteger, and never goes to the long-keyed cache.
            BigInteger bigCellOrdinal = c.getBigOrdinal(); 
            if(!isSecuredOrdinal(bigCellOrdinal))
            {
            	captureSecuredOrdinal(bigCellOrdinal);
            	putCell(bigCellOrdinal, c);
            }
        }
        else if(isSecurityEnabled())
        {
        	// With security on, each ordinal is captured when first stored, so a later cell with
        	// the same ordinal is ignored rather than replacing the first.
        	Long tempLongCellOrdinal = XQESoftLongPool.getLong(longOrdinal);
        	if(!isSecuredOrdinal(tempLongCellOrdinal))
        	{
                captureSecuredOrdinal(tempLongCellOrdinal);
        		putCell(tempLongCellOrdinal, c);
        		setCachedCell(longOrdinal, c);
        	}
        }
        else
        {
            // Default path: no ordinal key is given and no repeat check is made, so the subclass
            // decides how a repeated ordinal is handled.
            putCell(null, c);
            setCachedCell(longOrdinal, c);
        }
    }
    
    public void addCellIntoNonEmptyResultSet(Cell c, Number nonEmptyCellOrdinal)
    {
        // Stores c at an ordinal supplied by the caller rather than one derived from a tuple. The
        // bound is a pooled Long while the size fits, otherwise noOverflowSize; for example, size
        // 10 accepts 0 to 9 and throws on 10.
        long longSize = size();
        Number numSize;
        if(longSize < 0)
        {
            numSize = noOverflowSize();
        }
        else
        {
            numSize = XQELongPool.getLong(longSize);
        }
        
        
        
        
        if(NumberOp.compare(nonEmptyCellOrdinal, numSize) >= 0)
        {
           throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,ERROR_ADDING_CELL_TO_RESULTSET + nonEmptyCellOrdinal);
        }
        
        // A BigInteger ordinal is set as the cell's big ordinal and skips the long cache; any
        // other Number must be a Long for the cast below.
        if(nonEmptyCellOrdinal instanceof BigInteger)
        {
            c.setBigOrdinal((BigInteger)nonEmptyCellOrdinal);
            putCell(nonEmptyCellOrdinal, c);
        }
        else
        {
            c.setOrdinal(((Long)nonEmptyCellOrdinal).longValue());
            putCell(nonEmptyCellOrdinal,c);
            setCachedCell(c.getOrdinal(), c);
        }
    }
    
    public boolean isSecurityEnabled()
    {
    	// Off here, so addCell(Cell) takes its default branch unless a subclass turns it on.
    	return false;
    }

    /**
     * An implementation of a ITupleValueIterator that does special handling when the default
     * value is being used.  
     *
     */

    protected final class DefaultTupleValueIterator
        implements ITupleValueIterator {
        private IHierarchy[] hierarchyOrder;
        /**
         * Stays null unless an order is given, in which case getTuple reorders members.
         */
        private HashMap<IHierarchy, Integer> hierarchyToIndex;
        private final CrossJoinedSet crossJoinedSet;
        private final Iterator<ICell> cellSetIterator;
        /**
         * Next ordinal to produce, running from 0 to size - 1.
         */
        private long counter = 0;
        /**
         * Value fetched by peek() and returned by the following next(); counter has already moved
         * past it.
         */
        private TupleValue peekedValue;
        private final long size;
        /**
         * Next stored cell not yet matched. A cell is matched only when counter reaches its
         * ordinal, so the walk needs iterator() to yield stored cells in ascending ordinal order.
         */
        private Cell currentCell;

        /**
         * Primes currentCell with the first stored cell. A set larger than a long cannot be walked
         * ordinal by ordinal, so a negative size throws.
         */
        private  DefaultTupleValueIterator() {
            CrossJoinedSet tmp = null;
            try {
                tmp = getAxisCrossJoinedSet();
            }
            catch (InterpreterException e) {
            }

            crossJoinedSet = tmp;
            size = crossJoinedSet.size();
            if (size < 0) {
                throw new UnsupportedOperationException(
                    "The set is too big for a DefaultTupleValueIterator.");
            }
            cellSetIterator = iterator();
            if (cellSetIterator.hasNext()) {
                currentCell = (Cell)cellSetIterator.next();
            }
        }

        /**
         * Maps each requested hierarchy to its position in the cross-joined set; hierarchies the
         * set does not contain are left out of the map.
         */
        private  DefaultTupleValueIterator(IHierarchy[] hierarchyOrder) throws
            InterpreterException {
            this();
            this.hierarchyOrder = hierarchyOrder;
            hierarchyToIndex = new HashMap<IHierarchy, Integer> ();
            for (int i = 0; i < hierarchyOrder.length; i++) {
                IHierarchy h = hierarchyOrder[i];
                if (crossJoinedSet.contains(h)) {
                    hierarchyToIndex.put(h,
                                         new Integer(crossJoinedSet.
                        getHierarchyIndex(h)));
                }
            }
        }

        public final boolean hasNext() {
            // The peeked check keeps the last element reachable after peek() has already moved
            // counter to size.
            return (counter < size) || (peekedValue != null);
        }

        public final TupleValue next() {
             if (cancelManager != null && cancelManager.isRequestCancelled()) {
              throw new OperationCanceledException();
           }            

            if (peekedValue != null) {
                TupleValue tmp = peekedValue;
                peekedValue = null;
                return tmp;
            }

            // Merges stored cells into the ordinal walk. With size 4 and stored cells at ordinals
            // 1 and 3: 0 gets a default cell, 1 the stored one (currentCell moves to 3), 2 a
            // default cell, and 3 the stored one.
            Cell cell = getCellForCurrentCounter();
            if (cell != null) {
                // When the stored cells run out, currentCell keeps the last one; it cannot match
                // again because counter only grows.
                if (cellSetIterator.hasNext()) {
                    currentCell = (Cell)cellSetIterator.next();
                }
            }
            else {
                // Gap cell built from the current counter and the result set's default value.
                cell = new Cell(counter, getDefaultValue(), false);
            }

            final ITuple t = getTuple(counter);
            counter++;
            final TupleValue result = new TupleValue(t, cell);
            return result;
        }

        /**
         * See if the next Cell is actually the cell for the current
         * counter value, and if so, return it, otherwise
         * return null.
         * @return Cell
         */
        private final Cell getCellForCurrentCounter() {
            // A -123 ordinal means the cell's ordinal is held only as a BigInteger, which a long
            // counter cannot reach, so it throws.
            Cell cell = null;
            if (currentCell != null) {
                long ordinal = currentCell.getOrdinal();
                if (ordinal == -123L) {
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,"Ordinal too large for a DefaultTupleValueIterator: " +
                        currentCell.getBigOrdinal());
                }
                if (counter == ordinal) {
                    cell = currentCell;
                }
            }
            return cell;
        }

        /**
         * Retrieve the Tuple for the current value of the iterator counter.
         * @return ITuple
         */
        private final ITuple getTuple(long counter) {
            //TODO The ResultSetMetadata object should have some sort of hook
            //for doing this.
            ITuple t = crossJoinedSet.getTuple(counter);
            // Rebuilds the tuple in hierarchyOrder, dropping members of hierarchies not in the
            // order and skipping ordered hierarchies the set lacks. A set over (H1, H2) with order
            // (H2, H1) yields (m2, m1).
            if (hierarchyToIndex != null) {
                ArrayList<IMember> al = new ArrayList<IMember> ();
                for (int i = 0; i < hierarchyOrder.length; i++) {
                    Integer idx = hierarchyToIndex.get(hierarchyOrder[
                        i]);

                    if (idx != null) {
                        IMember m = t.getMember(idx.intValue());
                        al.add(m);
                    }
                }
                t = new Tuple(al.toArray(new IMember[al.size()]), false);
            }
            return t;
        }

        public final void remove() {
            throw new UnsupportedOperationException();
        }

        public Object peek() {
            // Stores the value, so a second peek returns the same one. It still advances counter
            // and checks cancellation through next().
            if (peekedValue == null) {
                peekedValue = next();
            }
            return peekedValue;
        }
    }


    /**
     * An implementation of a ITupleValueIterator that delegates to a
     * cell set iterator and reorders the Members in the Tuple if needed.
     *
     */
    protected final class TupleValueIterator
        implements ITupleValueIterator {
        private IHierarchy[] hierarchyOrder;
        private HashMap<IHierarchy, Integer> hierarchyToIndex; //would like to see this becoming an arrayList instead of hashmap (faster)
        private final CrossJoinedSet crossJoinedSet;
        private final IResultSetIterator cellSetIterator;

        /**
         * No priming here; a tuple is looked up for each cell as next() returns it.
         */
        private  TupleValueIterator() {

            CrossJoinedSet tmp = null;
            try {
                tmp = getAxisCrossJoinedSet();
            }
            catch (InterpreterException e) {
            }

            crossJoinedSet = tmp;
            cellSetIterator = iterator();
        }

        /**
         * The index source depends on the set. With multiple-hierarchy support it is the
         * hierarchy's own ordinal, so h must be a Hierarchy; otherwise it is the containing
         * dimension's index, matched by dimension.
         */
        private  TupleValueIterator(IHierarchy[] hierarchyOrder) throws
            InterpreterException {
                this();
            this.hierarchyOrder = hierarchyOrder;
            hierarchyToIndex = new HashMap<IHierarchy, Integer> ();
            for (int i = 0; i < hierarchyOrder.length; i++) {
                IHierarchy h = hierarchyOrder[i];

                if(crossJoinedSet.multipleHierarchySupport()){
                    if (crossJoinedSet.contains(h)) {
                        hierarchyToIndex.put(h,
                                             new Integer(((Hierarchy) h).
                                    getOrdinal()));
                    }
                }else{
                    if (crossJoinedSet.contains(h.getDimension())) {                    
                        hierarchyToIndex.put(h,
                                             new Integer(h.getDimension().getIndex()));
                    }
                }
            }
        }

        public final boolean hasNext() {
            return cellSetIterator.hasNext();
        }

        public final TupleValue next() {
             if (cancelManager != null && cancelManager.isRequestCancelled()) {
              throw new OperationCanceledException();
           }

            // Only stored cells are returned; unlike DefaultTupleValueIterator, ordinals without a
            // cell are skipped.
            final Cell c = (Cell)cellSetIterator.next();
            final ITuple t = getTupleForCellOrdinal(c);
            final TupleValue result = new TupleValue(t, c);
            return result;
        }

        /**
         * Retrieve the tuple for the given cell's ordinal.  The cell's ordinal is the index
         * of the cell itself, not the index of the corresponding tuple.
         * @param c Cell
         * @return ITuple
         */
        private final ITuple getTupleForCellOrdinal(Cell c) {
            //TODO The ResultSetMetadata object should have some sort of hook
            //for doing this.
            long ord = c.getOrdinal();
            ITuple t = null;
            // The -123 marker means the tuple must be looked up with the cell's BigInteger
            // ordinal.
            if (ord == -123L) {
            	t = crossJoinedSet.getTuple(c.getBigOrdinal());
            }
            else {
            	t = crossJoinedSet.getTuple(ord);
            }
            // Same reordering rule as DefaultTupleValueIterator.getTuple, but indexed by the map
            // built in the constructor.
            if (hierarchyToIndex != null) {
                ArrayList<IMember> al = new ArrayList<IMember> ();
                for (int i = 0; i < hierarchyOrder.length; i++) {
                    Integer index = hierarchyToIndex.get(
                        hierarchyOrder[i]);

                    if (index != null) {
                        IMember m = t.getMember(index.intValue());
                        al.add(m);
                    }
                }
                t = new Tuple(al.toArray(new IMember[al.size()]), false);
            }
            return t;
        }

        public final void remove() {
            throw new UnsupportedOperationException();
        }

        public Object peek() {
            // Builds a fresh TupleValue from the peeked cell on each call without advancing the
            // cell iterator.
            Cell c = (Cell) cellSetIterator.peek();
            ITuple t = getTupleForCellOrdinal(c);
            final TupleValue result = new TupleValue(t, c);
            return result;

        }
    }
}
