/*
 * Defines a query result that is iterated as cells and filled through several addCell overloads,
 * keyed by a tuple, by a list of long[] ordinal arrays, or by neither. Alongside the cells it
 * exposes the axes, the slicer, the combined query set, a default value, calculated members, cell
 * properties and the backing cell storage. Capability flags report pipelining, parallel access and
 * random access. A further group of methods checks whether values or tuples are visible and
 * records secured ordinals.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.storage.ICellStorage;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IResultSet extends Iterable<ICell> {

    public boolean isPipelining();

    public boolean supportsParallelAccess();

    public boolean supportsRandomAccess();

    public void addCell(ITuple tuple, Cell cell);

    public long size();

    /**
     * Gives the size as a BigInteger, next to the long form that size() returns.
     */
    public BigInteger noOverflowSize();

    public ISet[] getAxes();

    public ISet getSlicer();

    public CrossJoinedSet getQuerySet();

    public void add(IResultSet rs, boolean isRightToLeft);

    public Object getDefaultValue();

    public void setDefaultValue(Object defaultValue);

    public ResultSetMetadata getMetadata();

    public Map<String, CalculatedMember> getCalcMembers();

    public void setCalcMembers(Map<String, CalculatedMember> calcMembers);

    public ICellStorage getCellMap();

    public ArrayList<String> getCellProperties();

    /**
     * @return List of long[] tagTupleOrdinals
     */
    public List<long[]> getTagTupleOrdinalsList();

    /**
     * Keys the cell by ordinal arrays that were already computed, instead of deriving them from a
     * tuple.
     */
    public void addCell(List<long[]> tagTupleOrdinalsList, Cell cell, boolean convertTagTupleOrdinalsListToArray, boolean allowAdd);

    public void addCell(ITuple tuple, Cell cell, boolean convertTagTupleOrdinalsListToArray);

    /**
     * Takes a cache object in place of the boolean flag used by the other tuple overload.
     */
    public void addCell(ITuple tuple, Cell cell, TupleOrdinalCalculationCache tupleOrdinalCache);

    public List<long[]> getTupleOrdinals(ITuple tuple, TupleOrdinalCalculationCache cache, List<long[]> tagTupleOrdinalsList);

    public ITupleValueIterator tupleValueIterator();

    public ITupleValueIterator tupleValueIterator(IHierarchy[] querySetDimensionsMdxStatement) throws InterpreterException;

    public boolean getResultSetDelegateMode();

    public boolean isEmpty();

    public int cellCount();

    /**
     * Narrows the return type inherited from Iterable, so callers get an IResultSetIterator and
     * its peek method without a cast.
     */
    @Override
    public IResultSetIterator iterator();

    public void setSlicerEmpty();

    public int getNumberOfAxes();

    public ISet getAxis(int i);

    public void finalizeResultSet(boolean[] isEmptyAxis);

    public CrossJoinedSet getAxisCrossJoinedSet() throws InterpreterException;

    public void addCell(Cell cell);

    public void setPropertiesOnAxes(ArrayList<IProperty>[] properties);

    public void addLocalScopedCalculatedMembers(Map<String, CalculatedMember> calcMembers);

    public void addTagTupleOrdinal(Tuple tagTuple);

    public IMember getCalculatedMemberResult();

    public void setCalculatedMemberResult(IMember calculatedMemberResult);

    public Tuple getTupleByCellOrdinal(long cellOrdinal);

    /**
     * Same lookup as the long overload, but for ordinals given as a BigInteger.
     */
    public Tuple getTupleByCellOrdinal(BigInteger cellOrdinal);

    /**
     * Because it is deprecated, the compiler warns at each new call site.
     */
    @Deprecated
    public Cell getCellAtOrdinal(long ordinal);

    public void setCellProperties(ArrayList<String> cellProps);

    public boolean isTupleValueVisible(Number value);

    /**
     * Visibility can be checked either for a single numeric value or for a whole tuple.
     */
    public boolean isTupleValueVisible(ITuple tuple);

    public void captureSecuredOrdinal(Number value);

    public boolean isSecuredOrdinal(Number value);

    public void addCurrentMemberDimensions(IDimension[] hierarchiesWithCurrent);

    public boolean isSecurityEnabled();
}
