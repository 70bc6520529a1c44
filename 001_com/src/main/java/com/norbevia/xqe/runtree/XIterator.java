/*
 * Base class for result-set iterators that adds optional per-iterator XML tracing on top of
 * BaseIterator. openIteratorTrace decides once, from the environment's logging switch for this
 * class's simple name, whether to trace. If tracing is on, it opens a UTF-8 file in the configured
 * logs folder and starts a root element. Until closeIteratorTrace ends that element, subclasses
 * can wrap calls in openNextImplTrace and closeNextImplTrace and record tuples, rows and source
 * counts as child elements. traceOpen is the shared flag: a trace write that throws logs the error
 * and clears it, and the methods that check it then write nothing.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.BaseIterator;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Abstract Iterator that provides base functionality.
 */
public abstract class XIterator extends BaseIterator {

	protected static final String QUERY_NODES = "queryNodes";
	protected static final String NEXT_IMPL = "nextImpl";
	public static final int UNKNOWN_INT_VALUE = -1;
	protected int callId = -1; // used to mark xql iterator nextImpl call when trace is on.

	protected static final String TUPLE_IN = "tupleIn";
	protected static final String MAPPING_TREE_STATE = "mappingTreeState";
	protected static final String TUPLE_OUT = "tupleOut";
	protected static final String OLD_COORD = "oldCoordinate";
	protected static final String NEW_COORD = "newCoordinate";
	protected static final String APPLIED_COLUMNS = "appliedColumns";
	protected static final String IN_ROW = "inRow";
	protected static final String OUT_ROW = "outRow";
	
	/**
	 * Starts at -1 and is returned unchanged by getIndex.
	 */
	protected long currentIndex = -1;
	/**
	 * Stays null until openIteratorTrace gets past the logging switch; traceRow tests this field
	 * instead of traceOpen.
	 */
	protected XQETrace iteratorTrace = null;
	/**
	 * Once true, openIteratorTrace returns at once without creating another file; it is set back
	 * to false when the file cannot be opened or the encoding is refused.
	 */
	protected boolean traceEnabled = false;
	protected boolean traceOpen = false;
	/**
	 * One static logger shared by every iterator; every caught trace failure is reported through
	 * it.
	 */
	protected static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);


	/**
	 * Constructor.
	 * @param context    the context in which this iterator belongs
	 * @param id         the node id that creates this iterator.
	 */
	public XIterator(XDataContext context, Integer id) {
		super(context, id);
		
		if( context.profileIterators() ) {
			// Start profiling immediately
			enableProfiling();
		}
		
	}    

	/**
	 * Uses the dummy node id and, unlike the other constructor, never enables profiling.
	 */
	public XIterator(XDataContext context) {
		super(context, TransformationEngine.DUMMY_NODEID);
	}

	@Override
	public final boolean hasNext()
	{
		// Final, so no subclass can change this answer of false.
		return false;
	}

	@Override
	public long getIndex()
	{
		return this.currentIndex;
	}

	/**
	 * Returns whether tracing ended up open. aParentXNode must not be null, because its id goes
	 * into both the file name and the root element. A second call after tracing was enabled opens
	 * nothing new and only reports the current flag.
	 */
	protected boolean openIteratorTrace(XNode aParentXNode, int edgeOrdinal, String edgeName, boolean addQueryNodes) {
		if (traceEnabled) {
			return isTraceOpen();
		}
		setTraceOpen(false);
		// The switch is looked up by this class's simple name, so each iterator class is switched
		// on or off separately.
		traceEnabled = context.getEnvironment().getXIteratorLogging(this.getClass().getSimpleName());
		if (!traceEnabled) {
			return isTraceOpen();
		}
		// The flag is raised before the file exists; each failure path below lowers it again.
		setTraceOpen(true);
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		String iteratorName = this.getClass().getSimpleName();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmssSSS");
		iteratorTrace = new XQETrace();
		OutputStream outputStream = null;

		String xqeLogsFolder = configuration.getXqeLogsDirectory();
		
		File logFile = null;
		StringBuilder stringBuilder = new StringBuilder();
		// The file name is the logs folder, the class name, the parent node id, a dash and the
		// millisecond timestamp, with the report name added when one exists. For example:
		// logs/Foo12-240101-093015123.xml. Path separators in the report name are replaced so the
		// file stays in the logs folder.
		stringBuilder.append(xqeLogsFolder).append(File.separator).append(iteratorName) ;
		stringBuilder.append(aParentXNode.getId());
		String dash = "-";
		stringBuilder.append(dash);
		long currentTime = System.currentTimeMillis();
		stringBuilder.append(dateFormat.format(new Date(currentTime)));
		// The report name is read twice, once for the null test and once to build the suffix.
		if (context.getEnvironment().getRequestEnvironment().getReportName() != null) {
			stringBuilder.append(dash).append(context.getEnvironment().getRequestEnvironment().getReportName().replace('/', '_').replace('\\', '_'));
		}
		stringBuilder.append(".xml");

		String fileName = stringBuilder.toString();
		logFile = new File(fileName);
		Writer logWriter;

		// If the folder is missing or not writable, the error is logged, tracing is turned off and
		// false is returned instead of failing the query.
		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(logFile));
		} catch (FileNotFoundException e) {
			mErrorLogger.log(e);
			setTraceOpen(false);
			traceEnabled = false;
			return isTraceOpen();
		}


		// An unsupported encoding is not swallowed: the stream is closed and the error is rethrown
		// as an unexpected-exception runtime error.
		try {
			logWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			iteratorTrace.addStream(logWriter);
		} catch (UnsupportedEncodingException uee) {
			traceEnabled = false;
			setTraceOpen(false);
			try {
				outputStream.close();
			} catch (IOException e) {
				// close failed; the original encoding error is still thrown below
				mErrorLogger.log(e);
			}

			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, uee);
		}	

		// This root element, named after the class and carrying the parent node id, stays open
		// until closeIteratorTrace ends it.
		iteratorTrace.beginElement(iteratorName, aParentXNode.getId());
		iteratorTrace.attribute("edgeOrdinal", edgeOrdinal);
		iteratorTrace.attribute("edgeName", edgeName);
		// When asked, a queryNodes child holds a dump of every XMDX and XMDXLOCAL descendant of
		// the parent node; each one is cast to XMdx. A failure here logs the error and lowers the
		// flag, but the file stays in use.
		if (addQueryNodes) {
			try {
				iteratorTrace.beginElement(QUERY_NODES, -1);
				int[] mdxQuerytypes = new int[] {XNodeTypeEnum.XMDX, XNodeTypeEnum.XMDXLOCAL};  
				IXQEQueryNode[] xMdxNodes = aParentXNode.getDescendantsOfTypes(mdxQuerytypes, true);
				for (IXQEQueryNode xMdxNode : xMdxNodes) {
					XMdx tmpXMdx = (XMdx)xMdxNode;
					tmpXMdx.dump(iteratorTrace);
				}
				iteratorTrace.endElement();
				iteratorTrace.flush();
			} catch(Throwable t) {
				mErrorLogger.log(t);
				setTraceOpen(false);
			}
		}
		return isTraceOpen();
	}

	/**
	 * Ends the root element opened by openIteratorTrace and flushes it. After a successful close
	 * this returns false, so a later call writes nothing.
	 */
	protected boolean closeIteratorTrace() {
		if (isTraceOpen()) {
			try {
				iteratorTrace.endElement();
				iteratorTrace.flush();
				setTraceOpen(false);
			} catch(Throwable t) {
				mErrorLogger.log(t);
				setTraceOpen(false);
			}
		}
		return isTraceOpen();
	}

	public boolean isTraceOpen() {
		return this.traceOpen;
	}
	
	public void setTraceOpen(boolean value) {
		this.traceOpen = value;
	}

	/**
	 * The nextImpl element opened here stays open; each call must be paired with
	 * closeNextImplTrace or later elements nest inside it.
	 */
	protected boolean openNextImplTrace(int callId) {
		if (isTraceOpen()) {
			try {
				iteratorTrace.beginElement(NEXT_IMPL, XQEIntegerPool.getInteger(callId));
				iteratorTrace.flush();
			} catch(Throwable t) {
				mErrorLogger.log(t);
				setTraceOpen(false);
			}
		}
		return isTraceOpen();
	}

	/**
	 * Ends the element opened by openNextImplTrace. The flag stays up on success, so the next
	 * nextImpl call can be traced too.
	 */
	protected boolean closeNextImplTrace() {
		if (isTraceOpen()) {
			try {
				iteratorTrace.endElement();
				iteratorTrace.flush();
			} catch(Throwable t) {
				mErrorLogger.log(t);
				setTraceOpen(false);
			}
		}
		return isTraceOpen();
	}

	/**
	 * Unlike the other trace methods, this one does not lower traceOpen on failure; it only logs.
	 * A null row still writes an empty element named rowName.
	 */
	protected void traceRow(String rowName, IRow aRow) {
		if (iteratorTrace == null) {
			return;
		}
		try {
			iteratorTrace.beginElement(rowName, UNKNOWN_INT_VALUE);
			if (aRow != null) {
				for (int j = 0; j < aRow.getNumColumns(); j++) {
					// The type tests pick which toXML to call through a cast. Any other column
					// uses its own toXML.
					if (aRow.getColumn(j) instanceof ContextMember) {
						((ContextMember)aRow.getColumn(j)).toXML(iteratorTrace);
					} else if (aRow.getColumn(j) instanceof ContextBase) {
						((ContextBase)aRow.getColumn(j)).toXML(iteratorTrace);
					} else {
						aRow.getColumn(j).toXML(iteratorTrace);
					}
				}
			}
			iteratorTrace.endElement();
			iteratorTrace.flush();
		} catch(Throwable t) {
			mErrorLogger.log(t);
		}
	}

	/**
	 * Writes a tupleIn element carrying the old coordinate; a null tuple gives the element with
	 * only that attribute.
	 */
	protected boolean traceInTuple(ITuple inTuple, long oldCoord) {
		if( isTraceOpen() ) {
			try {
				iteratorTrace.beginElement(TUPLE_IN, UNKNOWN_INT_VALUE);
				iteratorTrace.attribute(OLD_COORD, oldCoord);
				if (inTuple != null) {
					inTuple.toXML(iteratorTrace);
				}
				iteratorTrace.endElement();
				iteratorTrace.flush();

			} catch ( Throwable t ) {	
				// Close trace if an exception occurs.
				mErrorLogger.log(t);
				setTraceOpen(false);
			}
		}
		return isTraceOpen();
	}

	/**
	 * Writes a tupleOut element with both coordinates. For a non-null tuple it also writes the
	 * appliedColumns attribute and the tuple's own XML.
	 */
	protected boolean traceOutTuple(ITuple outTuple, long outTupleOldCoord, long newCoord) {
		if( isTraceOpen() ) {
			try {
				iteratorTrace.beginElement(TUPLE_OUT, UNKNOWN_INT_VALUE);
				iteratorTrace.attribute(OLD_COORD, outTupleOldCoord);
				iteratorTrace.attribute(NEW_COORD, newCoord);
				if (outTuple != null) {
					// Collects the OLAP edge mapping column ids of the context members in bracket
					// form. For example, two context members whose id strings are x and y give
					// "[x, y]".
					StringBuilder sRuleIds = new StringBuilder("[");
					IMember[] members = outTuple.getMembers();
					for (int i=0; i<members.length; i++) {
						if (members[i].isContextMember()) {
							sRuleIds.append(((ContextMember)members[i]).getOlapEdgeMappingColumnIdsAsString());
							if (i != members.length-1) {
								sRuleIds.append(", ");
							}
						}
					}
					sRuleIds.append("]");
					iteratorTrace.attribute(APPLIED_COLUMNS, sRuleIds);
					outTuple.toXML(iteratorTrace);
				}
				iteratorTrace.endElement();
				iteratorTrace.flush();

			} catch ( Throwable t ) {	
				// Close trace if an exception occurs.
				mErrorLogger.log(t);
				setTraceOpen(false);
			}
		}
		return isTraceOpen();
	}

	/**
	 * Writes a single sourceTupleCount element whose value attribute holds the count.
	 */
	protected boolean traceCountOfSourceTuples(long aSourceTupleCount) {
		if( isTraceOpen() ) {
			try {
				iteratorTrace.beginElement("sourceTupleCount", UNKNOWN_INT_VALUE);
				iteratorTrace.attribute("value", aSourceTupleCount);
				iteratorTrace.endElement();
				iteratorTrace.flush();
			} catch ( Throwable t ) {	
				// Close trace if an exception occurs.
				mErrorLogger.log(t);
				setTraceOpen(false);
			}
		}
		return isTraceOpen();
	}
	
	
}
