/*
 * Computes a difference of two vectorized inputs: rows of the first child filtered against a table
 * built from the second, using the intersect iterator machinery with the roles set here. The
 * iterator probes with child 0 and builds a VectorBuildTable from child 1, and the count that
 * matchAndDecrement returns decides for each probe row whether it is kept. When all is false,
 * probe rows first pass through a VectorDuplicateEliminator, so no row comes out twice.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.util.VectorDuplicateEliminator;

public class XVectorExcept extends XVectorIntersect {
    private static final long serialVersionUID = 1L;

    @Override
    protected IValue executeImpl(XDataContext context) {
        return new TabularHybridResultSet(context, new XVectorExceptResultSet(context), getId());
    }

    @Override
    public int getType() {
        return XNodeTypeEnum.XVECTOREXCEPT;
    }

    private final class XVectorExceptResultSet extends XVectorIntersect.XVectorIntersectResultSet {

        XVectorExceptResultSet(XDataContext theContext) {
            super(theContext);
        }

        @Override
        public ITabularIterator getTabularIterator() {
            return new XVectorExceptIterator(getDataContext());
        }

        private final class XVectorExceptIterator extends XVectorIntersectIteratorOther {
            /**
             * Child 1 feeds the build table and child 0 is probed, so output rows come only from
             * the first input.
             */
            private static final int BUILD_INDEX = 1;
            private static final int PROBE_INDEX = 0;
            // Underlying probe iterator, released after the duplicate eliminator wrapping it.
            private ITabularIterator closeMeToo = null;

            private XVectorExceptIterator(XDataContext context) {
                super(context);
                // In the non-all case the probe iterator is wrapped in a duplicate eliminator, and
                // the original is kept so that release can close it as well.
                if (!all) {
                    closeMeToo = probeIterator;
                    probeIterator = new VectorDuplicateEliminator(context, (XTabularIterator) closeMeToo,
                            probeRowsetInfo, vContext);
                }
            }

            @Override
            protected void initProbeIteratorAndBuildTable() {
                probeRowsetInfo = iResultSets[PROBE_INDEX].getTabularRowsetInfo();
                probeIterator = iResultSets[PROBE_INDEX].getTabularIterator();
                buildTable = new VectorBuildTable(BUILD_INDEX);
            }

            @Override
            public Object nextBatch() {
                result.reset();
                // Fills result until it is full or the probe input ends; probeBatch is null only
                // before the first probe row has been read.
                while (result.size < result.maxBatchSize && (probeBatch == null || !probeBatch.eod)) {
                    getNextProbeRow();

                    if (probeBatch.eod) {
                        break;
                    }

                    // The returned count decides the row: 0 keeps it, 1 drops it, and any other
                    // value emits it only on the last partition, otherwise passing it to
                    // writeProbeRow without emitting it.
                    int match = buildTable.matchAndDecrement();
                    if (match == 0) {
                        // no match: keep the probe row
                        XVectorRowBatchUtil.copyRow(probeBatch.index, probeBatch, result.size, result, true);
                        result.size++;
                        continue;
                    }
                    if (match == 1) {
                        continue;
                    }
                    if (!buildTable.lastPartition()) {
                        writeProbeRow();
                        continue;
                    }
                    XVectorRowBatchUtil.copyRow(probeBatch.index, probeBatch, result.size, result, true);
                    result.size++;
                }

                // if we have reached end of input stream, an empty batch signals end of data
                if (probeBatch.eod && result.size == 0) {
                    result.eod = true;
                }

                return result;
            }

            @Override
            public void release() {
                super.release();
                try {
                    if (closeMeToo != null) {
                        closeMeToo.release();
                    }
                }
                catch (Exception ex) {
                    mErrorLogger.log(ex);
                } finally {
                    closeMeToo = null;
                }
            }
        }
    }
}
