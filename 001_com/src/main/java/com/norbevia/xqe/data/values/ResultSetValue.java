/*
 * Abstract base for values that stand for a whole result set rather than a single datum. Each
 * instance holds a reference on its XDataContext: construction increments the context's ref count
 * and the first release call decrements it. A subclass either passes its own resource tracker or
 * is registered in a JVM-wide static tracker, which can report and clean up instances never
 * released. The data-holding operations setNull, copy, copyFrom and toJSON throw instead of
 * working.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ResultSetValue implements IValue {

    protected Integer nodeId;

    private final XDataContext context;

    private final AtomicBoolean isReleased = new AtomicBoolean(false);

    // a static global resource tracker for instances that are not released.
    // this tracker is only used by subclasses which do not pass in a tracker in the constructor.
    // note that this is a global static and the lifetime is the entire Java Virtual Machine.
    private static final ReleasableResourceTracker TRACKER = new ReleasableResourceTracker(true);

    /**
     * Final, so no subclass can make a result set count as SQL null.
     */
    @Override
    public final boolean isNull() {
        return false;
    }

    /**
     * Uses the caller's tracker and does not register here, so release will not touch the static
     * tracker.
     */
    protected ResultSetValue(XDataContext theContext, Integer theNodeId, ReleasableResourceTracker tracker) {
        context = theContext;
        context.incrementRefCount();
        nodeId = theNodeId;
        mTracker = tracker;
        releaseFromStaticTracker = false;
    }

    protected ResultSetValue(XDataContext theContext, Integer theNodeId) {
        context = theContext;
        context.incrementRefCount();
        nodeId = theNodeId;
        mTracker = TRACKER;
        releaseFromStaticTracker = true;

        // The creation stack trace is recorded so a leak report can show where an unreleased
        // instance came from.
        TRACKER.addInstance(this, Thread.currentThread().getStackTrace());
    }

    public final XDataContext getDataContext() {
        return context;
    }

    @Override
    public void setNull() throws ValueMethodNotImplementedException
    {
        throw new ValueMethodNotImplementedException(this.getClass().getName() + ".setNull()");
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    @Override
    public boolean isMetadata() {
        return false;
    }

    @Override
    public boolean isResultSet() {
        return true;
    }

    @Override
    public IDataType getDataType() {
        return DataTypeFactory.getMultisetType();
    }
    
    @Override
    public void toXML(XMLWriter xmlWriter) {}

    @Override
    public Object toJSON()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int compareTo(Object arg0) {
        // Always -1, so these values never compare equal or greater to anything.
        return -1;
    }

    @Override
    public Object copy() throws ValueMethodNotImplementedException
    {
        throw new ValueMethodNotImplementedException(this.getClass().getName() + ".clone()");
    }

    @Override
    public void copyFrom(IValue value) throws ValueMethodNotImplementedException
    {
        throw new ValueMethodNotImplementedException(this.getClass().getName() + ".copyFrom(Value dValue)");
    }

    @Override
    public int fastHash() {
        return hashCode();
    }

    @Override
    public Object hashKey() {
        return this;
    }

    @Override
    public Object hashKey(Collator collator) {
        // The collator is ignored; the instance itself serves as the hash key.
        return hashKey();
    }

    @Override
    public int sizeOf() {
        return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.DEFAULT);
    }

    public long getRowCount() {
        return -1;
    }

    @Override
    public void release() {
        // compareAndSet lets only the first caller, on any thread, run cleanup; later calls return
        // at once, so the context count is decremented just once.
        if (isReleased.compareAndSet(false, true)) {
            try {
                releaseImpl();
            } catch (OutOfMemoryError e) {
                // Sink Error but don't do anything
            } catch (Throwable t) {
                // Other failures are logged and swallowed so the tracker removal and the ref-count
                // decrement below still run.
                XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Resources", LogLevel.ERROR).log(t);
            }
            finally {
                try {
                    if (releaseFromStaticTracker) { TRACKER.removeInstance(this); }
                }
                finally
                {
                    // Nested finally keeps the context decrement even if removal from the tracker
                    // throws.
                    context.decrementRefCount();
                }
            }
        }
    }

    protected abstract void releaseImpl();

    private final boolean releaseFromStaticTracker;
    private final ReleasableResourceTracker mTracker;

    public final ReleasableResourceTracker getResourceTracker() {
        return mTracker;
    }

    /**
     * Acts only on the static tracker, so instances built with their own tracker are not covered.
     */
    public static void reportAndCleanup(boolean excludeCaching) {
        TRACKER.reportAndCleanup(excludeCaching);
    }

    public static int getNumberOfUnreleasedInstances(boolean excludeCaching) {
        return TRACKER.getNumberOfUnreleasedInstances(excludeCaching);
    }

    public static ReleasableResourceTracker getStaticResourceTracker() {
        return TRACKER;
    }
}
