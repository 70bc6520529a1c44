/*
 * Runtime node that samples the rows of its first child's tabular result, keeping a fraction given
 * either as a percentage or derived from a requested row count, with an optional seed. Execution
 * wraps an inner result set in a TabularHybridResultSet. The inner set executes child 0 once in
 * its constructor and copies that child's rowset info. Each request for a tabular iterator builds
 * a new sampling iterator over a fresh child iterator, reading the current settings from this
 * node. Settings come from capture or restoreAttributeProperty, are written back by
 * persistAttributeProperties and traced by dumpExtraInfo, and a computed fraction below one flags
 * the ancestor dataset as holding sampled data.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.exception.XRuntimeException;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Provides sampling of the input tabular result set, either by a percentage or by a
 * requested row count, optionally with a fixed seed.
 */
public class XTabularResultSetSample extends XTabularResultSet
{
    /**
     * Fraction above which a fraction derived from a row count is inflated by ONE_POINT_ONE, that
     * is by ten percent.
     */
    private static final double ONE_TENTH = .1;
    private static final double ONE_POINT_ONE = 1.1;
    /**
     * Divisor that turns a percentage into a fraction, so 25 becomes 0.25.
     */
    private static final double ONE_HUNDRED = 100.0;
    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_SAMPLE_PERCENT = "samplePercent";
    private static final String ATTRIBUTE_SAMPLE_ROW_COUNT = "sampleRowCount";
    private static final String ATTRIBUTE_SAMPLE_SEED = "sampleSeed";
    /**
     * Each of the three settings stays null until set; only non-null values are traced and
     * persisted.
     */
    private Double samplePercent = null;
    private Integer sampleRowCount = null;
    private Long sampleSeed = null;

    /**
     * Locates the enclosing dataset node so the sampling iterator can mark it as sampled; building
     * XResultSetSample executes the child immediately.
     */
    @Override
    protected IValue executeImpl(final XDataContext context) throws XRuntimeException
    {
        // 401005: RSAPI dataset node type
        final RSAPIDataset dataset = (RSAPIDataset) getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        return new TabularHybridResultSet(context, new XResultSetSample(context, dataset), getId());
    }

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XTABULARRESULTSETSAMPLE;
    }

    public Double getSamplePercent()
    {
        return samplePercent;
    }

    /**
     * The primitive argument is boxed, so once a value is set these setters cannot clear it back
     * to null.
     */
    public void setSamplePercent(final double theSamplePercent)
    {
        samplePercent = theSamplePercent;
    }

    public Integer getSampleRowCount()
    {
        return sampleRowCount;
    }

    public void setSampleRowCount(final int theSampleRowCount)
    {
        sampleRowCount = theSampleRowCount;
    }

    public Long getSampleSeed()
    {
        return sampleSeed;
    }

    public void setSampleSeed(final long theSampleSeed)
    {
        sampleSeed = theSampleSeed;
    }

    /**
     * Emits only the sampling settings that are set, then always emits the context number before
     * the superclass attributes.
     */
    @Override
    public void dumpExtraInfo(final XQETrace trace, final boolean includeRuntimeSpecifics)
    {
        if (getSamplePercent() != null)
        {
            trace.attribute(ATTRIBUTE_SAMPLE_PERCENT, getSamplePercent());
        }

        if (getSampleRowCount() != null)
        {
            trace.attribute(ATTRIBUTE_SAMPLE_ROW_COUNT, getSampleRowCount());
        }

        if (getSampleSeed() != null)
        {
            trace.attribute(ATTRIBUTE_SAMPLE_SEED, getSampleSeed());
        }

        trace.attribute("contextNo", getContextNo());

        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }

    /**
     * Each attribute is optional and an absent one leaves its field unchanged; a malformed number
     * throws NumberFormatException from the valueOf call.
     */
    @Override
    public void capture(final PlanningEnvironment env, final Element inputNode)
    {
        final Attribute samplePercentAttr = inputNode.attribute(ATTRIBUTE_SAMPLE_PERCENT);
        if (samplePercentAttr != null)
        {
            setSamplePercent(Double.valueOf(samplePercentAttr.getValue()));
        }
        final Attribute sampleRowCountAttr = inputNode.attribute(ATTRIBUTE_SAMPLE_ROW_COUNT);
        if (sampleRowCountAttr != null)
        {
            setSampleRowCount(Integer.valueOf(sampleRowCountAttr.getValue()));
        }
        final Attribute sampleSeedAttr = inputNode.attribute(ATTRIBUTE_SAMPLE_SEED);
        if (sampleSeedAttr != null)
        {
            setSampleSeed(Long.valueOf(sampleSeedAttr.getValue()));
        }

        super.capture(env, inputNode);
    }

    /**
     * Result set whose rows are a sample of the child's rows; it owns the child's hybrid result
     * set until releaseImpl.
     */
    private final class XResultSetSample extends XResultSetBase implements ITabularResultSet
    {
        private IHybridResultSet iResultSet;

        private RSAPIDataset dataset;

        XResultSetSample(final XDataContext context, final RSAPIDataset theDataset)
        {
            super(context, XTabularResultSetSample.this.getId());
            // Child 0 is executed once here, and every iterator created later reads from this
            // single result.
            iResultSet = (IHybridResultSet) ((IExecutable) XTabularResultSetSample.this.getChild(0)).execute(context);
            dataset = theDataset;
            // Reuses the input's rowset info, so the sampled output has the same columns as the
            // input.
            super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
        }

        /**
         * A new iterator is built on each call, so changes to the outer node's settings apply to
         * iterators created afterwards.
         */
        @Override
        public ITabularIterator getTabularIterator()
        {
            return new XTableSampleIterator(getDataContext(), XTabularResultSetSample.this.getSamplePercent(),
                XTabularResultSetSample.this.getSampleRowCount(), XTabularResultSetSample.this.getSampleSeed());
        }

        /**
         * Nulling the input after releasing it makes a second call skip the release.
         */
        @Override
        public void releaseImpl()
        {
            if (iResultSet != null)
            {
                iResultSet.release();
                iResultSet = null;
            }

            rowsetInfo = null;
        }

        /**
         * Iterator that checks for cancellation and delegates row selection to an
         * XSamplingTabularIterator over a child iterator.
         */
        public final class XTableSampleIterator extends XTabularIterator
        {
            private XSamplingTabularIterator samplingIt;
            private ITabularIterator tabIt;

            private XTableSampleIterator(final XDataContext context, final Double percent,
                final Integer rowCount, final Long seed)
            {
                super(context, XTabularResultSetSample.this.getId());
                try
                {
                    // With a percentage, 25 gives 0.25. With a row count, 50 of 1000 input rows
                    // gives 0.05 and is not inflated, while 200 of 1000 gives 0.2, which exceeds
                    // 0.1 and becomes 0.22. An empty input makes the division yield an infinite
                    // fraction, or NaN for a zero row count.
                    double adjustedPercent;
                    if (percent == null)
                    {
                        // Derive the sampling fraction from the requested row count. Above 10%
                        // the fraction is inflated a little so the sample is less likely to
                        // fall short of the requested number of rows.
                        adjustedPercent = (double)rowCount/ (double)getResultRowCount();
                        if (adjustedPercent > ONE_TENTH)
                        {
                            adjustedPercent *= ONE_POINT_ONE;
                        }
                    }
                    else
                    {
                        adjustedPercent = percent / ONE_HUNDRED;
                    }
                    // Only a fraction below one marks the dataset as sampled. For example, 950 of
                    // 1000 rows gives 0.95, which is inflated to 1.045 and leaves the dataset
                    // unmarked, as does a percentage of 100.
                    if (adjustedPercent < 1.0)
                    {
                        XResultSetSample.this.dataset.setHasSampledData();
                    }

                    // This iterator is separate from the one used for counting, so the row-count
                    // path reads the input twice.
                    tabIt = XResultSetSample.this.iResultSet.getTabularIterator();
                    // The seeded constructor is used only when a seed was set; otherwise the
                    // unseeded form is called with the same fraction.
                    if (seed == null)
                    {
                        samplingIt =
                            new XSamplingTabularIterator(context, (XTabularIterator) tabIt,
                                XResultSetSample.this.rowsetInfo, adjustedPercent);
                    }
                    else
                    {
                        samplingIt =
                            new XSamplingTabularIterator(context, (XTabularIterator) tabIt,
                                XResultSetSample.this.rowsetInfo, adjustedPercent, seed);
                    }
                }
                catch (RuntimeException e)
                {
                    // Releases the child iterator if it was already obtained, then rethrows the
                    // original exception.
                    release();
                    throw e;
                }

            }

            /*
             * Counts the rows of the input result set using a separate iterator.
             */
            private long getResultRowCount()
            {
                // Makes a full pass over a dedicated iterator, counting until next returns null;
                // the finally block releases that iterator even if next throws.
                long resultRowCount = 0;
                ITabularIterator countTabIt = XResultSetSample.this.iResultSet.getTabularIterator();
                try
                {
                    while(countTabIt.next() != null)
                    {
                        ++resultRowCount;
                    }
                }
                finally
                {
                    countTabIt.release();
                }
                return resultRowCount;
            }

            @Override
            public Object nextImpl()
            {
                // Cancellation is checked before every row, so a cancelled request stops on the
                // next call rather than at the end of the sample.
                if (context.isCanceled())
                {
                    throw new OperationCanceledException(context.getCancelSource());
                }
                return samplingIt.next();
            }

            @Override
            public long getIndex()
            {
                // The index comes from the sampling iterator, so it reflects its own position
                // rather than the child iterator's.
                return samplingIt.getIndex();
            }

            /**
             * Failures while releasing are logged, not thrown, so both iterators are always
             * attempted and the superclass release always runs. Nulling the fields makes a
             * repeated call skip them.
             */
            @Override
            public void release()
            {
                if (tabIt != null)
                {
                    try
                    {
                        tabIt.release();
                    }
                    catch (final Exception e)
                    {
                        mErrorLogger.log(e);
                    }
                    finally
                    {
                        tabIt = null;
                    }
                }
                if (samplingIt != null)
                {
                    try
                    {
                        samplingIt.release();
                    }
                    catch (final Exception e)
                    {
                        mErrorLogger.log(e);
                    }
                    finally
                    {
                        samplingIt = null;
                    }
                }

                super.release();
            }
        }
    }

    /**
     * Only settings that are set are written, matching the null checks in dumpExtraInfo.
     */
    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx)
    {
        super.persistAttributeProperties(ctx);
        if (samplePercent != null)
        {
            ctx.property(ATTRIBUTE_SAMPLE_PERCENT, samplePercent);
        }
        if (sampleRowCount != null)
        {
            ctx.property(ATTRIBUTE_SAMPLE_ROW_COUNT, sampleRowCount);
        }
        if (sampleSeed != null)
        {
            ctx.property(ATTRIBUTE_SAMPLE_SEED, sampleSeed);
        }
    }

    /**
     * The casts expect the restore context to return Double, Integer and Long values for the three
     * names; any other attribute goes to the superclass.
     */
    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
    {
        String attname = att.getName();
        if (attname.equals(ATTRIBUTE_SAMPLE_PERCENT))
        {
            Object val;
            val = ctx.attributeValue(att);
            samplePercent = (Double) val;
        }
        else if (attname.equals(ATTRIBUTE_SAMPLE_ROW_COUNT))
        {
            Object val;
            val = ctx.attributeValue(att);
            sampleRowCount = (Integer) val;
        }
        else if (attname.equals(ATTRIBUTE_SAMPLE_SEED))
        {
            Object val;
            val = ctx.attributeValue(att);
            sampleSeed = (Long) val;
        }
        else
        {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }

}
