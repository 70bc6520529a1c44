package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.ExchangeBuffer;
import com.norbevia.xqe.resultsets.ExchangeQueue;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.concurrent.ThreadPool;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import org.dom4j.Element;

/**
 * Collect operator merges dop streams of its child into one stream, using a single
 * queue of (ExchangeBuffer) packets. Each stream is read by its own producer submitted
 * to the thread pool.
 *
 */
public class XCollect extends XTabularResultSet 
{

	private static final long serialVersionUID = 1L;
	private static final String ATTRIBUTE_PACKETSIZE = "packetSize";
	private static final String ATTRIBUTE_DOP = "dop";
	
	//Default Packet Size
	private static final int PACKET_SIZE = 50;
	//POISON object is the EOD signal.
	private static final IRow POISON = DataValueFactory.createRowValue(new IDataType[0]);
	//Packet Size - No. of Rows batched in each packet. 
	private int packetSize = PACKET_SIZE;
	//Main thread 
	private final Thread mainThread = Thread.currentThread();
	//Degree of parallelism - defaults to the number of available processors.
	private int dop = Runtime.getRuntime().availableProcessors();
	//Logger
	private static XQELogger mErrorLogger = XQELog.getLogger(
			ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	@Override
	protected IValue executeImpl(XDataContext context) throws XQERuntimeException {
		return new TabularHybridResultSet(context, new XCollectResultSet(context), getId());
	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XCOLLECT;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(ATTRIBUTE_DOP, dop);
		trace.attribute(ATTRIBUTE_PACKETSIZE, packetSize);
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

	public void setDop(int theDop) {
		this.dop = theDop;
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		String aPacketSize = inputNode.attributeValue(ATTRIBUTE_PACKETSIZE);
		String aDop = inputNode.attributeValue(ATTRIBUTE_DOP);
		if (aPacketSize != null)
			packetSize = Integer.valueOf(aPacketSize);
		if (aDop != null)
			dop = Integer.valueOf(aDop);
		super.capture(env, inputNode);
	}

	//Entry point for the multithreaded collect operator
	private final class XCollectResultSet extends XResultSetBase
	implements ITabularResultSet {

		//Result set for the child of the XCollect node
		//It must be a hybrid result set.
		private IHybridResultSet iResultSet;

		XCollectResultSet(XDataContext context) 
		{
			super(context, XCollect.this.getId());
			IExecutionEnvironment execEnv = context.getEnvironment();
			try 
			{
				// The first child instance runs in its own pushed data context, which is popped
				// even if execute throws.
				context = execEnv.pushDataContext();
				iResultSet = (IHybridResultSet) ((IExecutable) XCollect.this.getChild(0))
				.execute(context);
			} 
			finally 
			{
				execEnv.popDataContext(context);
			}
			super.setTabularRowsetInfo(iResultSet
					.getTabularRowsetInfo());
		}

		public ITabularIterator getTabularIterator() {
			return new XCollectIterator(getDataContext());
		}
		
		private final class XCollectIterator extends XTabularIterator 
		{
			
			//No. of different sub-trees (under the XCollect node) on which iterators will be created
			private IHybridResultSet[] resultSets;
			//Counting the End-Of-Data signal from all the producers
			private int eodCounter = 0;
			//The inter-threading queue for the XCollect consumer and the producers
			private ExchangeQueue queue;
			//Main packet on which the consumer thread is iterating and extracting rows from.
			private ExchangeBuffer packet;
			
			private XCollectIterator(XDataContext xContext) 
			{
				super(xContext, XCollect.this.getId());
				//Start the stop watch for each iterator
				startTimer();
				IExecutionEnvironment execEnv = xContext.getEnvironment();
				//Initialize the inter-threading queue
				queue = new ExchangeQueue(dop);
				resultSets = new IHybridResultSet[dop];
				IExecutable child = (IExecutable) XCollect.this.getChild(0);
				//dop : no. of different sub-trees (under the XCollect node) on which iterators will be created
				for (int i = 0; i < dop; i++) 
				{
					if (i == 0)
						resultSets[i] = iResultSet;
					else
					{
						XDataContext subContext = execEnv.pushDataContext();
						try {
							resultSets[i] = (IHybridResultSet) child
									.execute(subContext);
						} finally {
							execEnv.popDataContext(subContext);
						}
					}
					//Producer implements Runnable and we submit each one of these to
					//a thread pool for execution of underlying sub-tree
					ThreadPool.getInstance().submit(
							new Producer(xContext, resultSets[i]
									.getTabularIterator(), queue));
				}
				//Fetch first packet for the consumer
				try 
				{
					// Blocks until a producer delivers a packet; if interrupted here, the
					// iterator cannot be created.
					packet = queue.take();
				} 
				catch (InterruptedException ex)
				{
					mErrorLogger.log(ex);
					throw new RuntimeException(ex);
				}
				stopTimer();
			}

			
			public Object nextImpl() {
				if (context.isCanceled()){
					throw new OperationCanceledException(context.getCancelSource());
					
				}
					
				IRow result = null;
				try 
				{
					while (true) 
					{
						//Packet empty, fetch another packet from queue 
						if (packet.isEmpty()) 
							packet = queue.take();
						else 
						{
							//Return the first row
							result = packet.removeFirst();
							//EOD signal flows in the last row
							if (result.getNumColumns() <= 0) 
							{
								// End of data is reached only after one POISON row arrives from
								// each of the dop producers; earlier ones are skipped.
								if (++eodCounter == dop)
								{
									//we have reached the POISON object in every producer's 
									//buffer
									result = null;
									break;
								}
								continue;
							}
							break;
						}
					}
				} 
				catch (InterruptedException e) 
				{
					//Handle exception for the thread
					mErrorLogger.log(e);
					throw new RuntimeException(e);
				}
				return result;
			}

			public long getIndex() {
				return nRows;
			}

			public void release() 
			{
				super.release();
				//Release the sub-trees
				for (int i = 0; i < dop; i++) 
				{
					IHybridResultSet resultSet = resultSets[i];
					if(resultSet != null) 
					{
						resultSet.release();
					}

				}
			}
		}

		public void releaseImpl() {
			
		}

	}

	private class Producer implements Runnable 
	{
		private XDataContext context;
		private ITabularIterator tabIt;
		private ExchangeQueue queue;
		private ExchangeBuffer buffer = new ExchangeBuffer(packetSize);

		Producer(XDataContext theContext, ITabularIterator theTabIt,
				ExchangeQueue theQueue) 
		{
			this.context = theContext;
			this.tabIt = theTabIt;
			this.queue = theQueue;
		}

		void pushPacket() 
		{
			try 
			{
				// A copy is queued so the producer can clear and refill its own buffer while the
				// consumer reads the copy.
				queue.put(buffer.copy());
				//Clear the buffer, so that new rows can be added to it, before 
				//pushing to the queue.
				buffer.clear();
			} 
			catch (InterruptedException e) 
			{
				//Handle exception for the thread
				mErrorLogger.log(e);
			}
		}

		public void run() {
			//Setting Execution Environment for each thread
			ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(context.getEnvironment());
			try
			{
				while (true) 
				{
					IRow row = (IRow) tabIt.next();
					if (row == null) 
					{
						//Append the POISON (EOD) row at the end of the packet - basically when the underlying
						//tree generates an end of data signal
						buffer.add(POISON);
						// The final partial packet carries POISON so every producer signals end of
						// data exactly once.
						pushPacket();
						break;
					}

					//Copy the row, so it stays valid after the producer moves on
					if (row instanceof RowValue) {
						RowValue rowValue = (RowValue) row; 
						buffer.add((IRow) rowValue.copy(false));
					} else {
						buffer.add((IRow) row.copy());
					}
					if(buffer.isFull())
						pushPacket();
				}
			}
			catch (XQERuntimeException ex) 
			{
				//Handle exception for the thread
				mainThread.interrupt();
				//Still signal end of data so the consumer does not wait for this producer
				buffer.add(POISON);
				pushPacket();
			}
			finally
			{
				executionEnvironmentContext.exit();
			}
		}

	}
}
