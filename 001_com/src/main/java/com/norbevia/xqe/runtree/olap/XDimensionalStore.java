package com.norbevia.xqe.runtree.olap;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Query node that executes a child to get a cube/tabular resultset. That result set is used
 * to execute subsequent requests. After all requests complete, the cube resultset is released.
 */
public class XDimensionalStore extends XNode {

	private static final long serialVersionUID = 1L;
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE,
			"XQE", "Exception", LogLevel.ERROR);

	/**
	 * Shared, reference-counted wrapper around the cached cube result set.
	 */
	public class XStorage extends XCubeResultSet implements ICubeResultSet {
		/**
		 * The source set is always wrapped in a CubeHybridResultSet with cacheNone hints, so this
		 * storage layer adds no caching of its own.
		 */
		public XStorage(final XDataContext theDataContext,
				final ICubeResultSet sourceResultSet,
				final Integer theNodeId) {
			super(theDataContext, new CubeHybridResultSet(theDataContext, sourceResultSet, 
			        theNodeId, CacheHints.cacheNone()), theNodeId);
		}

		@Override
		public void release() {
			// Every consumer returned by executeImpl must call release once; the underlying set is
			// released only when the count reaches zero.
			lock.writeLock().lock();
			try {
				refCount.decrementAndGet();
				// The count and the cacheResult check run under the same lock as executeImpl, so a
				// concurrent executeImpl cannot increment between them.
				if ( cacheResult != null && refCount.get() == 0 ) {
					try {
						super.release();
					} catch (final Exception e) {
						mErrorLogger.log(e);
					} finally {
					    // Clearing the reference in finally makes the next executeImpl build a new
					    // storage even if releasing the old one threw.
					    cacheResult = null;
					}
				}
			} finally {
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Only the write lock is used, serializing creation and release of the shared storage.
	 */
	private ReadWriteLock				lock = new ReentrantReadWriteLock();
	/**
	 * Number of consumers still holding cacheResult; incremented once per successful executeImpl.
	 */
	private AtomicInteger				refCount   = new AtomicInteger(0);
	private XStorage      cacheResult;

	/**
	 * Execute child and get a tabular resultset for us to iterate over
	 */
	@Override
    protected IValue executeImpl(final XDataContext context) {
	    XStorage result = null;
	    try {
			try {
				// Take the resultset (to allow multiple consumers of it).
				lock.writeLock().lockInterruptibly();
				try {
					// The child is executed only once; later callers reuse the same storage until
					// the count drops to zero.
					if (cacheResult == null) {
						final ICubeResultSet cubeResultSet =
								(ICubeResultSet) ((IExecutable) getChild(0)).execute(context);
						cacheResult = new XStorage(context, cubeResultSet, getId());
					}
					// One more thing to release.
					refCount.incrementAndGet();
					result = cacheResult;
				} finally {
					lock.writeLock().unlock();
				}
			} catch (final InterruptedException e) {
			    // An interrupt while waiting is reported as a cancelled request.
			    throw new RequestCanceledException();
			}
		} catch (final RuntimeException e) {
			// On failure the storage gets a release only if the count was incremented for it.
			if (result != null) {
				result.release();
			}
			throw e;
		}

		// Captured under the lock together with the increment, so a concurrent release cannot
		// clear it for this consumer.
		return result;
    }

	@Override
    public int getType() {
        // Type code that isOfCategory also reports as a category.
        return XNodeTypeEnum.XDIMENSIONALSTORE;
    }

    @Override
    public boolean isOfCategory(final int category) {
        if(category == XNodeTypeEnum.XDIMENSIONALSTORE) {
            return true;
        }
        return super.isOfCategory(category);
    }
    
    @Override
    protected void persistAttributeProperties(final XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
    }

    @Override
    protected void persistElementProperties(final XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
    }

    @Override
    protected void restoreAttributeProperty(final XQERestoreContext ctx,
            final Attribute att,
            final Element inputNode) {
        super.restoreAttributeProperty(ctx, att, inputNode);
    }

    @Override
    protected void restoreElementProperty(final XQERestoreContext ctx,
            final Element node,
            final Element inputNode) {
        super.restoreElementProperty(ctx, node, inputNode);
    }

}
