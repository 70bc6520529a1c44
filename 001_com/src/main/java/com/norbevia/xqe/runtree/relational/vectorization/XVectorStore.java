/*
 * Stores the output of one child plan in a shared forward-only columnar cache, so several
 * consumers of this node read the same data without running the child again. The first result set
 * built under the write lock executes the child and creates the cache; with fetchAll it also
 * drains the cache at once. Later result sets reuse the cache and raise a reference count. Each
 * iterator reads through its own cache iterator. When the count drops back to zero, the child
 * result set and the cache are released, and the next result set built executes the child again.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.caching.ForwardOnlyColumnarCache;
import com.norbevia.xqe.resultsets.caching.ForwardOnlyTabularCache;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XVectorStore extends XTabularResultSet
{
	private static final long		serialVersionUID		= 1L;
	private static final String		ATTRIBUTE_FETCHALL		= "fetchAll";


	/**
	 * Shared by every result set of this node. It is null before the first result set is built and
	 * again after the last one is released.
	 */
	protected ForwardOnlyTabularCache cache;
	/**
	 * Guards the creation and teardown of cache, iResultSet and the reference count, so two result
	 * sets built at the same time cannot both execute the child.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Number of live result sets using the cache; the release that brings it to zero does the
	 * teardown.
	 */
	protected AtomicInteger refCount = new AtomicInteger(0);	
	private ITabularResultSet iResultSet;
	private boolean fetchAll;
	
	protected static XQELogger		mErrorLogger		= XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
	
	@Override
	protected IValue executeImpl(XDataContext dctx)
	{
		return new TabularHybridResultSet(dctx,new XVectorStoreResultSet(dctx),getId());
	}

	@Override
	public int getType()
	{
		return XNodeTypeEnum.XVECTORSTORE;
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
	{
		// A missing fetchAll attribute gives false, because Boolean.valueOf(null) returns false.
		fetchAll = Boolean.valueOf(inputNode.attributeValue(ATTRIBUTE_FETCHALL));
		List<Element> elements = (List<Element>)inputNode.elements();
		// The first child element holds the vectorization context, and elements.size()-1 is passed
		// to the base capture.
		Element child = elements.get(0);
		vContext= new XVectorContext();
		vContext.capture(env,child);
		super.capture(env, inputNode,elements.size()-1);
	}

	private final class XVectorStoreResultSet extends XResultSetBase implements ITabularResultSet
	{
		/**
		 * Page count used for the cache when the configuration gives no value.
		 */
		private static final int MAX_PAGES_DEFAULT=6; 
		
		XVectorStoreResultSet(XDataContext dataContext)
		{
			super(dataContext, XVectorStore.this.getId());
			
			try
			{
				// lockInterruptibly lets a waiting request be abandoned. The interrupt comes out
				// as RequestCanceledException, and the reference count is not raised.
				lock.writeLock().lockInterruptibly();
				try
				{
					if (cache== null)
					{
						iResultSet = (ITabularResultSet) ((IExecutable)getChild(0)).execute(dataContext);
						XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
						int nPages = config.getIntProperty("general.queryReuse.data[@maxMemory]",MAX_PAGES_DEFAULT);
						cache =	new ForwardOnlyColumnarCache(dataContext, iResultSet, XVectorStore.this.getId(),nPages);
						if (fetchAll)
						{
							// Drain the cache so every batch is fetched up front
							ITabularIterator tabIt  = cache.getTabularIterator(dataContext,vContext);
							XVectorRowBatch batch;
							// Reads until the end-of-data batch, so the child is fully consumed
							// while the write lock is held. The loop keeps none of the batches
							// itself.
							do
							{
								batch= (XVectorRowBatch)tabIt.nextBatch();
							}
							while (!batch.eod);
							tabIt.release();							
						}	
					}
					
					// The rowset layout is read from the shared child result set on every
					// construction. The count is raised under the same lock, so a concurrent
					// release cannot free the cache in between.
					IRowsetInfo rowsetInfo = iResultSet.getTabularRowsetInfo();
					
					refCount.incrementAndGet();
					setTabularRowsetInfo(rowsetInfo);
				}
				finally
				{
					lock.writeLock().unlock();
				}
			}
			catch (InterruptedException e)
			{
				throw new RequestCanceledException();
			}

		}

		public ITabularIterator getTabularIterator()
		{
			return new XVectorStoreIterator(getDataContext());
		}

		public void releaseImpl()
		{
			// Uses a plain lock rather than lockInterruptibly, so a release always gets to do its
			// decrement.
			lock.writeLock().lock();
			try
			{
				// Only the last result set to be released frees the child result set and the shared cache.
				if (refCount.decrementAndGet()== 0)
				{
					if (iResultSet!= null )
					{
						iResultSet.release();
						iResultSet=null;
					}

					if (cache != null )
					{
						try
						{
							cache.release();
						}
						catch (Exception e)
						{
							XVectorStore.mErrorLogger.log(e);
						}
						finally
						{
							cache = null;
						}
					}
				}
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			// Cleared for this result set only, outside the lock, whether or not the shared cache
			// was freed.
			rowsetInfo = null; 
		}


		private final class XVectorStoreIterator extends XVectorTabularIterator
		{
			private ITabularIterator tabIt;

			/**
			 * Each consumer gets a separate iterator over the shared cache instead of sharing one
			 * cursor.
			 */
			protected XVectorStoreIterator(XDataContext dataContext)
			{
				super(dataContext, XVectorStore.this.getId(),XVectorStoreResultSet.this.rowsetInfo);

				try
				{
					startTimer();
					tabIt = cache.getTabularIterator(dataContext,vContext);
				}
				catch (RuntimeException e)
				{
					release();
					throw e;
				}
				finally
				{
					stopTimer();
				}

			}

			public Object nextBatch()
			{
				if ( context.isCanceled() )
				{
					throw new OperationCanceledException(context.getCancelSource());
				}

				return tabIt.nextBatch();
			}

			public long getIndex()
			{
				return tabIt.getIndex();
			}

			/**
			 * A second call finds tabIt null and only reaches the base release.
			 */
			public void release()
			{
				if(tabIt != null)
				{
					try
					{
						tabIt.release();
					}
					catch ( Exception e)
					{
						mErrorLogger.log(e);
					}
					finally
					{
						tabIt = null;
					}

				}
				super.release();
			}
		}
	}


	protected void persistAttributeProperties(XQEPersistContext ctx)
	{
		super.persistAttributeProperties(ctx);
	}


	protected void persistElementProperties(XQEPersistContext ctx)
	{
		super.persistElementProperties(ctx);
	}

	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
	{
		super.restoreAttributeProperty(ctx, att, inputNode);
	}


	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
	{
		super.restoreElementProperty(ctx, node, inputNode);
	}	
	
}
