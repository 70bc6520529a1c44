/*
 * Lets several consumers of one execution share a single run of child 0 and a single scrollable
 * cache built over its rows. Each executeImpl call wraps a new XStoreResultSet, which raises the
 * shared reference count and, under the write lock, executes child 0 only if no result set exists
 * yet. Every iterator handed out builds the cache the same lazy way and then reads rows through
 * its own iterator on that cache. When a release brings the count back to zero, the cache and the
 * underlying result set are both released and cleared. The fetchAll flag captured from the plan
 * node is passed to the cache when it is built.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.caching.ScrollableTabularCache;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XStore extends XTabularResultSet {
    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_FETCHALL = "fetchAll";
    protected ScrollableTabularCache cache;
    private ITabularResultSet iResultSet;
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Counts live XStoreResultSet instances. It is raised in the constructor and lowered in
     * releaseImpl, and the shared cache and result set are dropped only when it returns to zero.
     */
    protected AtomicInteger refCount = new AtomicInteger(0);
    private boolean fetchAll;
    protected static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    
    @Override
    protected IValue executeImpl(XDataContext context) {
        return new TabularHybridResultSet(context, new XStoreResultSet(context), getId());
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType() {
        return XNodeTypeEnum.XSTORE;
    }

    @Override
    protected void capture(PlanningEnvironment env, org.dom4j.Element node, int i) {

        // Boolean.valueOf returns false for a missing attribute or for any text other than "true"
        // in any case, so fetchAll defaults to false.
        fetchAll = Boolean.valueOf(node.attributeValue(ATTRIBUTE_FETCHALL));
        super.capture(env, node, i);
    }

    /**
     * the result set that is used to return all queries on this CachedResultSet This will share 
     * the lock from underneath it
     */
    private final class XStoreResultSet extends XResultSetBase implements ITabularResultSet {
        
        
        
        XStoreResultSet(XDataContext context) {
            super(context, XStore.this.getId());
            
            // The count is raised before taking the lock so that release() on the failure paths
            // below, which lowers it again, keeps it balanced.
            refCount.incrementAndGet();
            try {
                lock.writeLock().lockInterruptibly();
                try {
                    if (iResultSet == null) {
                        // Only the first result set executes child 0 and the others reuse it. For
                        // example, two consumers cause one execution and leave refCount at 2.
                        iResultSet = (ITabularResultSet)((IExecutable)getChild(0)).execute(context);
                    }
                }
                finally {
                    lock.writeLock().unlock();
                }
                
            }
            catch (InterruptedException e) {
                // An interrupt while waiting for the lock is turned into a request cancellation,
                // and release() first undoes the count increment made above.
                release();
                throw new RequestCanceledException();
            }
            catch (RuntimeException e) {
                release();
                throw e;
            }
            
            // This runs after the lock is released and relies on iResultSet having been set,
            // either by this constructor or by an earlier one.
            IRowsetInfo rowsetInfo = iResultSet.getTabularRowsetInfo();
            super.setTabularRowsetInfo(rowsetInfo);

            
        }

        public ITabularIterator getTabularIterator() {
            // return an iterator on the Cache
            return new XStoreIterator(this.getDataContext());
        }

        public void releaseImpl() {
            // The decrement happens outside the lock, but the zero test runs inside it, so only a
            // release that finds zero while holding the lock frees the shared resources.
            refCount.decrementAndGet();
            
            // clear the ScrollableCache object
            try {
                lock.writeLock().lockInterruptibly();
                try {
                    if (refCount.get() == 0) {
                            
                        if (cache != null) {
                            try {
                                // A failure here is only logged, so the underlying result set
                                // below is still released. The finally block clears the field so
                                // that the next iterator builds a new cache.
                                cache.release();
                            } catch(Exception e) {
                                mErrorLogger.log(e);
                            } finally {
                                cache = null;
                            }
                        }
                        if (iResultSet != null) {
                            iResultSet.release();
                            iResultSet = null;
                        }
                    }
                } finally {
                    lock.writeLock().unlock();
                }
            } catch (InterruptedException e) {
                throw new RequestCanceledException();
            }
            // This runs on every release, even when other holders keep the shared cache and result
            // set alive.
            rowsetInfo=null;
        }

        private final class XStoreIterator extends XTabularIterator {
            // data field to hold a cached ITabularIterator for this writer
            private ITabularIterator tabIt;

            /**
             * Constructor.
             */
            protected XStoreIterator(XDataContext context) {
                super(context, XStore.this.getId());
                try {
                    startTimer();
                    try {
                        lock.writeLock().lockInterruptibly();
                        try {
                            if (cache == null) {
                                // The first iterator, from any XStoreResultSet of this node,
                                // builds the cache over the shared result set, and later iterators
                                // reuse it.
                                cache = new ScrollableTabularCache(context, iResultSet, fetchAll);
                            }
                        }
                        finally {
                            lock.writeLock().unlock();
                        }
                    }
                    catch (InterruptedException e) {
                        throw new RequestCanceledException();
                    }
                    // get a tabular iterator on the cache
                    tabIt = cache.getTabularIterator(context);
                }
                catch (RuntimeException e) {
                    // This releases whatever this iterator already holds (tabIt may still be null)
                    // before rethrowing, and the finally block stops the timer on every path.
                    release();
                    throw e;
                }
                finally {
                    stopTimer();
                }
            }
            
            public Object nextImpl() {
                // Cancellation is checked before each row, so a canceled request stops at the next
                // fetch.
                if (context.isCanceled()) {
                    throw new OperationCanceledException(context.getCancelSource());
                }
                IRow inputRow = (IRow)tabIt.next();
                if (inputRow == null) {
                    // reset the iterator
                    tabIt.reset();
                } else {
                    nRows++;
                }
                return inputRow;
            }
            
            /* (non-Javadoc)
             * @see com.norbevia.xqe.resultset.interfaces.ITabularIterator#getIndex()
             */
            public long getIndex() {
                return tabIt.getIndex();
            }
            
            @Override
            public void release() {
                // The null check makes a second release, or one that follows a failed constructor,
                // skip the cache iterator. A failure there is logged, and super.release() still
                // runs.
                if (tabIt != null) {
                    try {
                        tabIt.release();
                    } catch (Exception e) {
                        mErrorLogger.log(e);
                    } finally {
                        tabIt = null;
                    }
                }
                super.release();
            }
        }
    }
    
    /**
     * These persist and restore overrides only delegate; XStore adds no properties of its own to
     * them.
     */
    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
    }

    @Override
    protected void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        super.restoreAttributeProperty(ctx, att, inputNode);
    }

    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, org.dom4j.Element node, Element inputNode) {
        super.restoreElementProperty(ctx, node, inputNode);
    }
    

}
