/*
 * Reads a named intermediate result defined by an enclosing XWith node. Each execution wraps a new
 * XScanResultSet in a TabularHybridResultSet. That result set's constructor climbs XWith ancestors
 * until one defines a child with the scan's name, executes the child and adopts its rowset info.
 * Its iterator then delegates to the child's tabular iterator, copying each row and checking for
 * cancellation, and release passes through to the child's iterator and result set.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XScan extends XTabularResultSet
{
	private static final long serialVersionUID = 1L;

	private static final String ATTRIBUTE_NAME = "name";
	/**
	 * The name of the XWith child to read; it is set by capture, setName or restore.
	 */
	private String name;

	@Override
	protected IValue executeImpl(XDataContext context)
	{
		// Every execution builds a new result set, so the named child is looked up and executed
		// again on each call.
		return new TabularHybridResultSet(context, new XScanResultSet(context), getId());
	}
	public int getType()
	{
		return (XNodeTypeEnum.XSCAN);
	}
	public void setName(String theName)
	{
			name = theName;
	}
	public String getName()
	{
		return name;
	}
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		trace.attribute(ATTRIBUTE_NAME, name);
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}	
	@Override
	public XVectorContext getVectorizationContext()
	{
		return vContext;
	}
	/**
	 * Only the name is captured, and the name attribute must be present.
	 */
	public void capture(PlanningEnvironment env, Element inputNode)
	{
		name = inputNode.attribute(ATTRIBUTE_NAME).getValue();
	}

	private final class XScanResultSet extends XResultSetBase implements ITabularResultSet
	{
		private IHybridResultSet iResultSet;

		XScanResultSet(XDataContext theContext)
		{
			super(theContext, XScan.this.getId());
			// walk up the XWith ancestors (type 501105) until one defines the scanned child
			IXQEQueryNode tmpNode = XScan.this;
			XNode child = null;
			// Each pass moves to the next XWith ancestor, so the nearest ancestor that defines the
			// name wins, and an inner definition shadows an outer one with the same name.
			do
			{
				tmpNode = tmpNode.getAncestorOfType(XNodeTypeEnum.XWITH);
				child = ((XWith)tmpNode).getChild(XScan.this.name);
			} while (child == null);
			// The child runs with this scan's context, and its rowset info becomes this result
			// set's info, so the columns match the source.
			iResultSet = (IHybridResultSet)child.execute(theContext);
			super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
		}
	
		public ITabularIterator getTabularIterator()
		{
			return new XScanIterator(getDataContext());
		}
	
		/**
		 * The null check makes a repeated release skip the child; the rowset info is cleared each
		 * time.
		 */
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
		 * Iterator over the scanned result set
		 */
		private final class XScanIterator extends XTabularIterator
		{
			private XTabularIterator tabIt;

			/**
			 * Timing covers iterator creation. On a RuntimeException the partly built iterator is
			 * released before the exception is rethrown.
			 */
			private XScanIterator(XDataContext context)
			{
				super(context, XScan.this.getId());
				try
				{
					startTimer();
					tabIt = (XTabularIterator) XScanResultSet.this.iResultSet.getTabularIterator();
				}
				catch (RuntimeException e)
				{ // if an exception is thrown attempt to close iterators and rethrow
					release();
					throw e;
				}
				finally
				{
					stopTimer();
				}
			}
			
			/**
			 * A null row means the end and is returned as is. Each other row is copied before
			 * being returned, with RowValue using copy(false), and nRows counts only those rows.
			 */
			public Object nextImpl()
			{
				if(context.isCanceled())
					throw new OperationCanceledException(context.getCancelSource());
				IRow result = (IRow)tabIt.next();
				if (result!=null)
				{
					if (result instanceof RowValue)
					{
						// figure out which type of row we need
						result = (IRow) ((RowValue)result).copy(false);
					}
					else
					{
						result = (IRow)result.copy();
					}
					nRows++;
				}
				return result;
			}
			
			/**
			 * Batches pass through without copying and without updating nRows.
			 */
			public Object nextBatch()
			{
				if(context.isCanceled())
					throw new OperationCanceledException(context.getCancelSource());
				return tabIt.nextBatch();
			}
			
			public long getIndex()
			{
				return tabIt.getIndex();
			}
			
			/**
			 * An exception from the child iterator is logged rather than thrown, and tabIt is
			 * cleared in finally, so super.release still runs.
			 */
			public void release()
			{
				if (tabIt != null)
				{
					try
					{
						tabIt.release();
					}
					catch(Exception ex)
					{
						mErrorLogger.log(ex);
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

	@Override
	protected void persistAttributeProperties(XQEPersistContext ctx)
	{
		super.persistAttributeProperties(ctx);
		ctx.property(ATTRIBUTE_NAME, name);
	}

	/**
	 * Only the name attribute is handled here; every other attribute is restored by the
	 * superclass.
	 */
	@Override
	protected void restoreAttributeProperty(XQERestoreContext ctx,
			Attribute att, Element inputNode)
	{
		String attname = att.getName();
		if (attname.equals(ATTRIBUTE_NAME))
		{
			Object val = ctx.attributeValue(att);
			name = (String)val;
		}
		else
		{
			super.restoreAttributeProperty(ctx, att, inputNode);
		}
	}
}
