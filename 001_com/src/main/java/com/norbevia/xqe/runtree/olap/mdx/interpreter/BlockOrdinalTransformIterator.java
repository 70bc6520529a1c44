/*
 * Rewrites the ordinal of each cell drawn from a source iterator so that it addresses the context
 * sets instead of the evaluation sets, changing the cell in place. The cell ordinal is split into
 * one ordinal per evaluation set. When sets are given, the last of those is looked up in
 * blockOrdMap and the value found is split again over the sets. The combined list is reordered by
 * mapSetsToEvalSets and recombined against the context sets. next hands the changed source cell
 * on, while peek works on a copy.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.olap.mdx.util.OrdinalMath;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqe.util.primitive.LongArrayList;

import java.math.BigInteger;
import java.util.Iterator;

public class BlockOrdinalTransformIterator extends AbstractBlockOrdinalTransformIterator {

    private Iterator<ICell> previousIterator = null;

    private final LongArrayList blockOrdMap;
    private final OrdinalMath.SetArrayInfo setsInfo;
    private final OrdinalMath.SetArrayInfo contextSetsInfo;
    private final OrdinalMath.SetArrayInfo evalSetsInfo;
    private final Set[] sets;
    private final Set[] evalSets;
    private final ArrayListInt mapSetsToEvalSets;
    private final OrdinalMath ordinalMath;

    public BlockOrdinalTransformIterator(final Iterator<ICell> previousIter, final Set[] theContextSets,
                                         final Set[] theEvalSets, final Set[] theSets,
                                         LongArrayList theBlockOrdMap, ArrayListInt theMapSetsToEvalSets,
                                         OrdinalMath theOrdinalMath) {
        super();

        previousIterator = previousIter;
        ordinalMath = theOrdinalMath;
        final Set[] contextSets = theContextSets;
        contextSetsInfo = ordinalMath.getSetArrayInfo(contextSets);
        evalSets = theEvalSets;
        evalSetsInfo = ordinalMath.getSetArrayInfo(evalSets);
        sets = theSets;
        setsInfo = ordinalMath.getSetArrayInfo(theSets);
        blockOrdMap = theBlockOrdMap;
        mapSetsToEvalSets = theMapSetsToEvalSets;
    }

    @Override
    public boolean hasNext() {
        return previousIterator.hasNext();
    }

    @Override
    public ICell next() {

        // Only next counts fetched cells; peek transforms a copy and leaves numFetchedCells alone.
        iterationStarted();

        final Cell cell = (Cell) previousIterator.next();

        transformCell(cell);

        numFetchedCells++;
        return cell;
    }

    @Override
    protected Cell transformCell(Cell cell) {
        if (cell == null) {
            return null;
        }

        long evalSetOrds[] = null;
        long lCellOrdinal = cell.getOrdinal();
        if (lCellOrdinal == -123L) {        // ordinal is held as a BigInteger
            BigInteger bigCellOrdinal = cell.getBigOrdinal();
            // The big ordinal is folded into a long surrogate id so that every later step works on
            // longs only.
            lCellOrdinal = ordinalMath.createSurrogateId(bigCellOrdinal);
        }

        evalSetOrds = ordinalMath.getSetOrdinals(lCellOrdinal, evalSetsInfo);

        final long[] rsSetOrdinals;
        // With no sets, the evaluation-set ordinals are used as they are and blockOrdMap is never
        // read.
        if (sets.length == 0) {
            rsSetOrdinals = evalSetOrds;
        } else {
            long tmpOrdinal = evalSetOrds[evalSetOrds.length - 1];
            // blockOrdMap takes an int index, so any value that is negative or at least
            // Integer.MAX_VALUE raises XQERuntimeException instead of being looked up.
            if (tmpOrdinal >= 0 && tmpOrdinal < Integer.MAX_VALUE) {
                long ordNumberSurrogateId = blockOrdMap.get((int) tmpOrdinal);
                evalSetOrds[evalSetOrds.length - 1] = ordNumberSurrogateId;
                final long[] setsOrds = ordinalMath.getSetOrdinals(evalSetOrds[evalSetOrds.length - 1], setsInfo);
                // The last evaluation ordinal is replaced by the per-set ordinals. For example,
                // with 3 evaluation ordinals [e0,e1,e2] and 2 set ordinals [s0,s1] the result is
                // [e0,e1,s0,s1], and i=2 reads setsOrds[2-3+1]=setsOrds[0].
                rsSetOrdinals = new long[evalSetOrds.length - 1 + setsOrds.length];
                for (int i = 0; i < rsSetOrdinals.length; i++) {
                    if (i < evalSetOrds.length - 1) {
                        rsSetOrdinals[i] = evalSetOrds[i];
                    } else {
                        rsSetOrdinals[i] = setsOrds[i - evalSetOrds.length + 1];
                    }
                }
            } else {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Ordinal: " + tmpOrdinal
                                + " out of range.");
            }
        }

        /*
         * Now rearrange the array.
         */
        final long[] newSetsOrdinals = new long[rsSetOrdinals.length];

        /*
         * newSetsOrdinals array will be indexed by where the set is relative to the
         * context evaluation sets.
         */
        for (int i = 0; i < rsSetOrdinals.length; i++) {
            // mapSetsToEvalSets gives the target slot of each entry. For example, map [1,0]
            // applied to [7,9] gives [9,7]. The map must hold each index from 0 to length-1 once,
            // or slots are overwritten or left at zero.
            newSetsOrdinals[mapSetsToEvalSets.get(i)] = rsSetOrdinals[i];
        }

        final long ordinal = ordinalMath.getBlockOrdinal(newSetsOrdinals, contextSetsInfo);
        // A result that is a surrogate id is stored as the matching BigInteger; any other result
        // is stored directly as the long ordinal.
        if (OrdinalMath.isSurrogateId(ordinal)) {
            cell.setBigOrdinal(ordinalMath.getBigInteger(ordinal));
        } else {
            cell.setOrdinal(ordinal);
        }

        return cell;
    }

    @Override
    public ICell peek() {
        if (!(previousIterator instanceof IResultSetIterator)) {
            throw new UnsupportedOperationException("The underlying iterator is a " + previousIterator.getClass()
                            + " which does not support peek()");
        }

        Cell peekCell = (Cell) ((IResultSetIterator) previousIterator).peek();
        // transformCell writes into the cell it is given, so peek passes it the result of
        // nullSafeClone rather than the cell the source will return again on next.
        peekCell = nullSafeClone(peekCell);
        return transformCell(peekCell);
    }
}
