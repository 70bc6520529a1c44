/*
 * Abstract base for runtree nodes, which are executed through execute(), captured from dom4j
 * elements and persisted with a context number. execute() wraps the subclass's executeImpl() with
 * optional trace output and timing, and the trace elements are closed even when executeImpl()
 * throws. Elapsed time, CPU time and row count are kept per thread in ThreadLocal counters. Own
 * times are worked out by subtracting the totals of XNode children. Status checks, background
 * loading and profiling resets recurse through the children, and the null ordering and
 * vectorization context are taken from the first child.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.IProfiled;
import com.norbevia.xqe.metrics.IteratorProfilingManager;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.resultset.interfaces.IBackgroundLoadable;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Timer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class XNode extends XQEBaseQueryNode implements Serializable, IExecutable, IBackgroundLoadable, IProfiled,
	IVectorContext
{
	private static final long serialVersionUID = 1L;

	protected static final String ID = "id";
	/**
	 * Attribute name read by capture and written and read by persistAttributeProperties and
	 * restoreAttributeProperty, so all of these paths use one key.
	 */
	protected static final String ATTRIBUTE_CONTEXTNO = "contextNo";

	// status returned when a query is supported by RSAPI
	public static final int RSAPI_SUPPORTED_QUERY = -1;

	/**
	 * Stays 0 unless capture, setContextNo or restoreAttributeProperty sets it.
	 */
	protected int contextNo;
	/**
	 * Written only by setVectorizationContext; getVectorizationContext in this class reads the
	 * first child instead of this field.
	 */
	protected XVectorContext vContext;

	public static final String ZIPI_RUNTREE_ACTION = "DQExecuteRuntree"; //$NON-NLS-1$

	// Profiling counters are kept per thread

	private transient ThreadLocal<Long> elapsedTime = new ThreadLocal<Long>() {
	    @Override
	    protected Long initialValue() {
	        return Long.valueOf(0);
	    }
	};

	/**
	 * Holds the thread CPU time at startTimer, which stopTimer then replaces with the measured
	 * difference; being transient, it is recreated by readObject.
	 */
	private transient ThreadLocal<Long> cpuTime = new ThreadLocal<Long>() {
	    @Override
	    protected Long initialValue() {
	        return Long.valueOf(0);
	    }
	};

	/**
	 * Per-thread row total, changed only through setRowCount and addRowCount and cleared by
	 * resetProfilingInfo.
	 */
	private transient ThreadLocal<Long> rowCount = new ThreadLocal<Long>() {
	    @Override
	    protected Long initialValue() {
	        return Long.valueOf(0);
	    }
	};

	public XNode() {
		// Default Constructor
		super();
	}

	/**
	 * Builds the same zero-initialised counter as the field initialisers, for use after
	 * deserialization.
	 */
	private static ThreadLocal<Long> newCounter() {
		return new ThreadLocal<Long>() {
		    @Override
		    protected Long initialValue() {
		        return Long.valueOf(0);
		    }
		};
	}

	/**
	 * Field initialisers of a Serializable class do not run on deserialization, so without this
	 * the three transient counters would be null and every profiling getter would throw a
	 * NullPointerException.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.elapsedTime = newCounter();
		this.cpuTime = newCounter();
		this.rowCount = newCounter();
	}

	/**
	 * Writes this node and every object reachable through its serializable fields; the transient
	 * profiling counters are not written. Any IOException is rethrown unchecked as an
	 * XQERuntimeException.
	 */
	public void serialize(String fileName) {
		try {
			OutputStream os = new FileOutputStream(fileName);
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(this);
			oos.flush();
			os.close();
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
	}


 	/**
 	 * Runs only when the global profiling manager is on, and writes each value only when it is
 	 * positive, so counters that are zero never appear in the trace.
 	 */
 	protected void dumpProfilingInfo(XQETrace trace) {
		if (!(IteratorProfilingManager.getInstance().isProfilingEnabled())) {
			return;
		}
		long totalElapsedTime = this.getTotalElapsedTime();
		if (totalElapsedTime > 0) {
			trace.attribute("totalElapsedTime", totalElapsedTime);
		}
		long ownElapsedTime = this.getOwnElapsedTime();
		if (ownElapsedTime > 0) {
			trace.attribute("ownElapsedTime", ownElapsedTime);
		}
		long totalCPUTime = this.getTotalCPUTime();
		if (totalCPUTime > 0) {
			trace.attribute("totalCPUTime", totalCPUTime);
		}
		long ownCPUTime = this.getOwnCPUTime();
		if (ownCPUTime > 0) {
			trace.attribute("ownCPUTime", ownCPUTime);
		}
		long nRows = this.getRowCount();
		if (nRows > 0) {
			trace.attribute("nRows", nRows);
		}
	}

	/**
	 * Clears the counters of the calling thread only. Children that are not XNode are skipped
	 * together with their whole subtrees.
	 */
	public void resetProfilingInfo(IRequestEnvironment reqEnv) {
		if (!QueryEngineLoggingUtils.isProfilingEnabled(reqEnv)) {
			return;
		}
		this.elapsedTime.set(Long.valueOf(0));
		this.cpuTime.set(Long.valueOf(0));
		this.rowCount.set(Long.valueOf(0));
		for (IXQEQueryNode child : this.getChildren()) {
			if (child instanceof XNode) {
				((XNode) child).resetProfilingInfo(reqEnv);
			}
		}
	}

	/**
	 * The single-argument form that older nodes override; the two-argument form below calls it,
	 * so their attributes are dumped too.
	 */
	public void dumpExtraInfo(XQETrace trace)
	{
	}

	/**
	 * The single-argument form runs first, so node-specific attributes come before the profiling
	 * attributes in the trace.
	 */
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		dumpExtraInfo(trace);
		if (includeRuntimeSpecifics) {
			this.dumpProfilingInfo(trace);
		}
	}

	/** used to check if this node has any dq postprocessing. Override in node as necessary */
	public boolean hasDQPostProcessing() {
		return false;
	}

	/** used to get the jdbc result set for this node. Override in node as necessary */
	public IValue getJDBCTabularResultSet(XDataContext context) {
		return null;
	}
	/**
	 * Builds children from the child elements of inputNode, starting at index start. For example,
	 * with 3 elements and start 1, nChildren is 2 and j visits 1 and 2. Each child is added before
	 * its own capture recurses. A name the factory does not know gives null, and that element's
	 * subtree is skipped.
	 */
	protected void capture(PlanningEnvironment env, Element inputNode, int start) {
		XQENodeFactory nodeFactory = env.getNodeFactory();
		List<Element> childList = inputNode.elements();
		int nChildren = childList.size() - start;
		int j = start;
		for (int i = 0; i < nChildren; i++) {
			Element child = childList.get(j++);
			// The cast throws a ClassCastException if the factory returns a node that is not an
			// XNode.
			XNode xChild = (XNode) nodeFactory.createNodeByName(child.getName());
			if (xChild != null) {
				this.addChild(xChild);
				xChild.capture(env, child);
			}
		}
		// This is read after the children are built and replaces any id set earlier. A value that
		// is not numeric throws a NumberFormatException.
		Attribute nodeIdAttribute = inputNode.attribute(ID);
		if (nodeIdAttribute != null) {
			this.setNodeId(Integer.parseInt(nodeIdAttribute.getValue()));
		}
		Attribute cxtNoAttribute = inputNode.attribute(ATTRIBUTE_CONTEXTNO);
		if (cxtNoAttribute != null) {
			this.setContextNo(Integer.valueOf(cxtNoAttribute.getValue()));
		}
	}

	public void capture(PlanningEnvironment env, Element inputNode) {
		this.capture(env, inputNode, 0);
	}

	public void dumpFormattedXMLQuery(XQETrace trace){
		// RSAPI_SUPPORTED_QUERY is passed as the element id, then the children are written in
		// order inside the element.
		trace.beginElement(getNodeTypeName(), RSAPI_SUPPORTED_QUERY);

		for ( int i = 0; i < this.getNumberChildren(); i++){
			this.getChild(i).dumpFormattedXMLQuery(trace);
		}

		trace.endElement();
	}

	/**
	 * Depth-first search that stops at the first non -1 status. A node with no children returns
	 * -1.
	 */
	public int isValidPlannedQuery() {
		// return the status of the first query node that has a different status
		// return RSAPI_SUPPORTED_QUERY if all query nodes are supported
		int status = XNode.RSAPI_SUPPORTED_QUERY;

		for (int i = 0; i < this.getNumberChildren(); i++) {
			status = this.getChild(i).isValidPlannedQuery();
			if (status != XNode.RSAPI_SUPPORTED_QUERY) {
				return status;
			}
		}

		return status;
	}


	/**
	 * Children are scanned in order. A query node ends the search at once with its id, and any
	 * other child is cast to XNode and searched recursively. For example, with children [D, Q]
	 * where D's subtree reports -1 and Q is a query node with id 7, the result is 7.
	 */
	public int isRSAPISupportedQuery() {
		// Internal logic is similar to isValidPlannedQuery() except that a child query node
		// is detected by calling ((IXQEQueryNode)childNode).isQueryNode()
		for (int i = 0; i < this.getNumberChildren(); i++) {
			IXQEQueryNode childNode = this.getChild(i);


			if(childNode.isQueryNode()){
				// If a query is found, then return its id
				int queryID = childNode.getId();
				return queryID;
			}else {
				int status = ((XNode)childNode).isRSAPISupportedQuery();
				if (status != XNode.RSAPI_SUPPORTED_QUERY) {
					return status;
				}
			}

		}

		return XNode.RSAPI_SUPPORTED_QUERY;
	}


	/**
	 *	Print out node name as string
	 */
	@Override
	public String toString() {
		return this.getNodeTypeName();
	}

	public int getContextNo(){
		return contextNo;
	}

	public void setContextNo(int theContextNo){
		contextNo = theContextNo;
	}

	/**
	 *	Method to accomodate the fact that all children of the runtree are actually
	 *not queries.  Some are decoration nodes...
	 */
	public boolean isQueryNode() {
		return false;
	}

	/**
	 *	Method to accomodate the fact that all children of the runtree are actually
	 *not decoration nodes.
	 */
	public boolean isDecorationNode() {
		return false;
	}

	/**
	 * The counters hold start values until stopTimer runs. Nothing is recorded unless profiling is
	 * on for this trace.
	 */
	protected void startTimer(XQETrace traceObj)
	{
		if (!QueryEngineLoggingUtils.isProfilingEnabled(traceObj)) {
		    return;
		}
		this.elapsedTime.set(Long.valueOf(System.nanoTime()));
		this.cpuTime.set(Timer.getCurrentThreadCpuTime());
	}

	/**
	 * Overwrites each start value with the difference; for example, a start of 1000 and a stop of
	 * 4500 give 3500 ns. Because it sets rather than adds, repeated runs on one thread keep only
	 * the last duration.
	 */
	protected void stopTimer(XQETrace traceObj)
	{
		if (!QueryEngineLoggingUtils.isProfilingEnabled(traceObj)) {
		    return;
		}
		this.cpuTime.set(Timer.getCurrentThreadCpuTime() - (this.cpuTime.get().longValue()));
		this.elapsedTime.set(Long.valueOf(System.nanoTime() - (this.elapsedTime.get().longValue())));
	}

	/** @see com.norbevia.xqe.resultset.interfaces.IExecutable#execute(XDataContext) */
	public final IValue execute(XDataContext context) {
		// Set to null first, so endTrace writes no output value if executeImpl throws. The finally
		// block always stops the timer and closes the open trace elements.
		IValue result = null;
		try {
			this.beginTrace(context);
			result = this.executeImpl(context);
		}
		finally {
			this.endTrace(context, result);
		}
		return result;
	}

	/**
	 * Any subclass that is executed must override this method.
	 */
	protected IValue executeImpl(XDataContext context) {
		// Default behavior is to throw for sub-classes.
		throw new UnsupportedOperationException();
	}

	/**
	 * The trace is opened before the timer starts, and endTrace stops the timer before writing.
	 * Trace writing is therefore kept out of the measured time.
	 */
	private void beginTrace(XDataContext context) {
		XQETrace traceObj = context.getTrace();
		this.beginTrace(traceObj);
		this.startTimer(traceObj);
	}

	private void endTrace(XDataContext context, IValue result) {
		XQETrace traceObj = context.getTrace();
		this.stopTimer(traceObj);
		this.endTrace(traceObj, result);
	}

	protected  void beginTrace(XQETrace trace) {
		if(QueryEngineLoggingUtils.isRuntreeExecutionLoggingEnabled(trace)) {
			this.beginTrace(trace, this.getNodeTypeName(), this.getId());
		}
	}

	/**
	 * Opens the node element and writes a closed "in" element holding traceInParameters. It then
	 * leaves "exec" open for nested output. endTrace closes these under the same flag, so the
	 * nesting matches only if the flag does not change in between.
	 */
	protected  void beginTrace(XQETrace trace, String nodeTypeName, Integer id) {
		if(QueryEngineLoggingUtils.isRuntreeExecutionLoggingEnabled(trace)) {
			trace.beginElement(nodeTypeName,id.intValue());
			trace.beginElement("in", -1);
			traceInParameters(trace);
			trace.endElement();
			trace.beginElement( "exec", -1);
		}
	}

	/**
	 * Closes "exec", writes "out" with the result when there is one, then closes the node element.
	 */
	protected  void endTrace(XQETrace trace, IValue retVal) {
		if(QueryEngineLoggingUtils.isRuntreeExecutionLoggingEnabled(trace)) {
			trace.endElement();
			trace.beginElement( "out", -1);
			if(retVal!=null) retVal.toXML( trace );
			trace.endElement();
			trace.endElement();
		}
	}

	protected void traceInParameters(XQETrace trace) {}

	/**
	 * Returns a new empty map on each call for overriders to fill; its sorted keys give a stable
	 * order.
	 */
	public SortedMap<String, String> getCheckSumPropertiesMap() {
		SortedMap<String, String> propertiesMap = new TreeMap<String, String>();
		return propertiesMap;
	}


	/**
	 * The elapsed time is captured in nanosecond precison. Defaults to 0.
	 */
	public long getTotalElapsedTime() {
		return this.elapsedTime.get().longValue();
	}

	public void setTotalElapsedTime(long time) {
		this.elapsedTime.set(Long.valueOf(time));
	}

	public void addTotalElapsedTime(long time) {
		long tmp = this.elapsedTime.get().longValue();
		this.elapsedTime.set(Long.valueOf(tmp + time));
	}

	/**
	 * Total time minus the totals of XNode children on this thread. For example, 10 minus children
	 * of 3 and 4 gives 3. A total of 0 means no profiling, so 0 is returned.
	 */
	public long getOwnElapsedTime() {
		if (this.getTotalElapsedTime() == 0) {
			return 0;
		}
		long time = 0;
		for (IXQEQueryNode child : this.getChildren()) {
			if (child instanceof XNode) {
				time += ((XNode) child).getTotalElapsedTime();
			}
		}
		return (this.getTotalElapsedTime() - time);
	}

	/**
	 * The CPU time of the current thread, in nanosecond precison.
	 */
	public long getTotalCPUTime() {
		return this.cpuTime.get().longValue();
	}

	public void setTotalCPUTime(long time) {
		this.cpuTime.set(Long.valueOf(time));
	}

	public void addTotalCPUTime(long time) {
		long tmp = this.cpuTime.get().longValue();
		this.cpuTime.set(Long.valueOf(tmp + time));
	}

	public long getOwnCPUTime() {
		if (this.getTotalCPUTime() == 0) {
			return 0;
		}
		long time = 0;
		for (IXQEQueryNode child : this.getChildren()) {
			if (child instanceof XNode) {
				time += ((XNode) child).getTotalCPUTime();
			}
		}
		return (this.getTotalCPUTime() - time);
	}

	public void setRowCount(long count) {
		this.rowCount.set(Long.valueOf(count));
	}

	public void addRowCount(long count) {
		long tmp = this.rowCount.get().longValue();
		this.rowCount.set(Long.valueOf(tmp + count));
	}

	public long getRowCount() {
		return this.rowCount.get().longValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean loadInBackground() {
		// The child's call is placed before || so that every child is asked, even after one has
		// returned true. The result is true if any child returned true.
		boolean ret = false;
		for (IXQEQueryNode child : this.getChildren()) {
			if (child instanceof IBackgroundLoadable) {
				ret = ((IBackgroundLoadable) child).loadInBackground() || ret;
			}
		}
		return ret;
	}

	public SQLSortKey.NullOrdering[] getNullOrdering() {
		// Delegates to the first child, which must exist and be an XNode.
		return ((XNode) this.getChild(0)).getNullOrdering();
	}

	/**
	 * Clears the planning environment for this node.
	 */
	@Override
	public void clearPlanningEnvironment() {
		// Marks planning inactive and clears the level cache before the base class clears its own
		// state. The cast needs environment to be a PlanningEnvironment.
		environment.setPlanningInactive();
	    ( (PlanningEnvironment) environment).clearLevelInfoCache();

	    super.clearPlanningEnvironment();
	}

	@Override
	public void recursiveSetPlanningEnvironment(IPlanningEnvironment theEnvironment) {
		// Stored on this node before the base class passes it down to the children.
		this.environment = theEnvironment;
		super.recursiveSetPlanningEnvironment(theEnvironment);
	}

	/**
	 * implement the IVectorContext interface
	 * @see IVectorContext
	 * {@inheritDoc}
	 */
	@Override
	public XVectorContext getVectorizationContext() {
		// Comes from the first child, which must implement IVectorContext. A node with no children
		// returns null.
		if (this.getNumberChildren() == 0) {
			return null;
		}
		return ((IVectorContext)this.getChild(0)).getVectorizationContext();
	}

	public void setVectorizationContext(XVectorContext vectorContext) {
		this.vContext = vectorContext;
	}

	/**
	 * @see com.norbevia.xqe.ast.XQEBaseQueryNode#persistAttributeProperties(com.norbevia.xqe.ast.XQEPersistContext)
	 */
	@Override
	protected void persistAttributeProperties(XQEPersistContext ctx) {
	    super.persistAttributeProperties(ctx);
	    // contextNo is added after the base properties, under the same attribute name that capture
	    // reads.
	    ctx.property(ATTRIBUTE_CONTEXTNO, Integer.valueOf(contextNo));
	}

	/**
	 * @see com.norbevia.xqe.ast.XQEBaseQueryNode#restoreAttributeProperty(com.norbevia.xqe.ast.XQERestoreContext, org.dom4j.Attribute, org.dom4j.Element)
	 */
	@Override
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
		// Only the contextNo attribute is handled here, and its restored value must be an Integer;
		// every other attribute goes to the base class.
		String name = att.getName();
	    if ( name.equals( ATTRIBUTE_CONTEXTNO ) ) {
	        Object value = ctx.attributeValue( att );
	        contextNo = ( (Integer)value).intValue();
	    } else {
	        super.restoreAttributeProperty( ctx, att, inputNode );
	    }
	}
}
