/*
 * Builds a table from a fixed list of child nodes, each of which executes to one row, and delivers
 * those rows as vectorized batches. Capture reads the column layout from the first child element
 * of the plan and the vectorization context from the second. At run time each iterator executes
 * the row children in order. It copies each column value into the matching column vector until the
 * batch is full or the children run out. The column layout is also persisted and restored with the
 * plan.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

import org.dom4j.Element;

public class XVectorTableValueConstructor extends XTabularResultSet
{
	private static final long serialVersionUID = 1L;
	private static final String ELEMENT_ROWSETINFO = "rowsetInfo";

	/**
	 * Column layout of the constructed table, used by every result set and iterator built from
	 * this node.
	 */
	private RowsetInfo cRowsetInfo;


	protected IValue executeImpl(XDataContext dctx)
	{
		return new TabularHybridResultSet(dctx,new XVectorTableConstructorResultSet(dctx),getId());
	}

	public int getType()
	{
		return XNodeTypeEnum.XVECTORTABLEVALUECONSTRUCTOR;
	}

	@Override
	public XVectorContext getVectorizationContext()
	{
		return vContext;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
		cRowsetInfo.dumpExtraInfo(trace);
	}

	public void setRowsetInfo(RowsetInfo rowsetInfo)
	{
		cRowsetInfo =rowsetInfo;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void capture(PlanningEnvironment env, Element inputNode)
	{
		// The first child element is the rowset layout and the second is the vectorization
		// context; 2 is passed to the base capture.
		List<Element> children = (List<Element>) inputNode.elements();
		cRowsetInfo= new RowsetInfo();
		cRowsetInfo.capture(env,children.get(0));
		vContext= new XVectorContext();
		vContext.capture(env,children.get(1));

		super.capture(env, inputNode,2);
	}

	private final class XVectorTableConstructorResultSet extends XResultSetBase implements ITabularResultSet
	{
		XVectorTableConstructorResultSet(XDataContext dataContext)
		{
			super(dataContext, XVectorTableValueConstructor.this.cRowsetInfo, XVectorTableValueConstructor.this.getId());
		}

		public ITabularIterator getTabularIterator()
		{

			return new XVectorTableConstructorIterator(getDataContext());
		}

		/**
		 * Nothing to free here: rows are produced on demand by executing child nodes.
		 */
		public void releaseImpl()
		{
		}


		private final class XVectorTableConstructorIterator extends XVectorTabularIterator
		{
			/**
			 * Set once every child has been executed, so the next call returns an end-of-data
			 * batch without touching the children.
			 */
			private boolean eod;

			private XVectorTableConstructorIterator(XDataContext dataContext)
			{
				super(dataContext, XVectorTableValueConstructor.this.getId(),XVectorTableConstructorResultSet.this.rowsetInfo);
				// nRows is used as the index of the next child node to execute, starting at the
				// first child.
				nRows = 0;
				batch =  XVectorRowBatchUtil.createRowBatch(vContext, XVectorTableConstructorResultSet.this.rowsetInfo, dataContext.getLocalCollator());
			}

			public Object nextBatch()
			{

				if ( context.isCanceled() )
				{
					throw new OperationCanceledException(context.getCancelSource());
				}

				if (eod)
				{
					batch.reset();
					batch.eod= true;
					return batch;
				}

				batch.reset();

				ColumnVector[] columns = batch.columns;
				int size=0;
				// Fills at most maxBatchSize rows. Example with maxBatchSize 4 and 4 children: the
				// first call fills rows 0 to 3 and leaves by the loop bound without setting eod.
				// The second call finds nRows equal to 4 when i is 0, sets eod, and returns an
				// empty batch flagged eod.
				for(int i=0; i<batch.maxBatchSize; i++)
				{
					if (nRows== getNumberChildren()) 
					{
						eod=true;
						break;
					}

					// Each child is executed to produce one row, whose columns are read by
					// position from 0 to getNumColumns()-1 into the vector of the same position.
					IRow row = (IRow)((XNode)getChild(nRows++)).execute(context);

					for (int j=0; j<XVectorTableConstructorResultSet.this.rowsetInfo.getNumColumns(); j++)
					{
						Value	value = (Value)row.getColumn(j);

						ColumnVector vector = columns[j];

						// A null value only marks slot i as null and clears noNulls, leaving the
						// slot's data untouched. Any other value is written with assign.
						if(value.isNull())
						{
							vector.isNull[i]=true;
							vector.noNulls=false;
						}
						else
						{
							vector.assign(i, value);
						}
					}
					size++;
				}

				batch.size=size;

				// An empty batch means end of data; for example, with no children at all, the very
				// first call returns eod. A non-empty batch is finalized with complete.
				if(batch.size == 0)
					batch.eod= true;
				else
					batch.complete(size);

				return batch;
			}

			/**
			 * Reports how many child rows have been executed so far.
			 */
			public long getIndex()
			{
				return nRows;
			}

			public void release()
			{
				super.release();
			}

			public Object getVectorizationContext()
			{
				return vContext;
			}
		}
	}



	protected void persistElementProperties(XQEPersistContext ctx)
	{
		super.persistElementProperties(ctx);
		if (cRowsetInfo != null)
		{
			ctx.elementProperty(ELEMENT_ROWSETINFO, cRowsetInfo);
		}
	}


	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
	{
		String pname = node.attributeValue("pname");
		if (pname.equals(ELEMENT_ROWSETINFO))
		{
			Object val = ctx.elementValue(node);
			cRowsetInfo= (RowsetInfo)val;
		}
		else
		{
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}	
	
	
	
	
}
