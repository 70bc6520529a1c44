/*
 * Runs one step of a client session on a pool thread. As a Callable, each call either reads and
 * dispatches the session's next incoming message, or writes the session's last output message
 * back, depending on the session's output flag. Input is unwrapped from a message box borrowed
 * from the shared ComCommon, then dispatched by message id to query handling (cubes, metadata,
 * status, member sets, MDX, loader and XMLA requests) or to admin commands. Most handlers store a
 * reply with setLastOutputMessage and call processOutput with the same box, which wraps the reply
 * and returns the box to the pool. Execute and some XMLA requests instead hand the box back with
 * returnQueryMsgBox and write no reply here. The worker records progress in the session's op code
 * (7 and 5 while reading, 9 and 8 while writing) and publishes the session as the thread's local
 * session during the call.
 */
package com.ibm.cubeservices.mdx.comms;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.compiler.ServerFunctions;
import com.norbevia.cubics.providers.cubingservices.CSCube;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.ibm.cubeservices.mdx.common.AdminException;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.logger.MDXLogger;
import com.ibm.cubeservices.mdx.protocol.CancelSessions;
import com.ibm.cubeservices.mdx.protocol.ChangeServerConsLog;
import com.ibm.cubeservices.mdx.protocol.ConnectAckMessage;
import com.ibm.cubeservices.mdx.protocol.ConnectMessage;
import com.ibm.cubeservices.mdx.protocol.CubeMetaDataMessage;
import com.ibm.cubeservices.mdx.protocol.CubeStatusMessage;
import com.ibm.cubeservices.mdx.protocol.CubesMessage;
import com.ibm.cubeservices.mdx.protocol.ErrorMessage;
import com.ibm.cubeservices.mdx.protocol.ExecuteMessage;
import com.ibm.cubeservices.mdx.protocol.ExecuteV5Message;
import com.ibm.cubeservices.mdx.protocol.FunctionsMessage;
import com.ibm.cubeservices.mdx.protocol.MemberSetMessage;
import com.ibm.cubeservices.mdx.protocol.Message;
import com.ibm.cubeservices.mdx.protocol.Ready4queryMessage;
import com.ibm.cubeservices.mdx.protocol.RefreshServerLogger;
import com.ibm.cubeservices.mdx.protocol.RefreshServerSecurity;
import com.ibm.cubeservices.mdx.protocol.RollLogFileCmd;
import com.ibm.cubeservices.mdx.protocol.SetServerTrace;
import com.ibm.cubeservices.mdx.protocol.ShowSessions;
import com.ibm.cubeservices.mdx.protocol.ShutdownServerMessage;
import com.ibm.cubeservices.mdx.protocol.StatJVMMessage;
import com.ibm.cubeservices.mdx.protocol.SuccessMessage;
import com.ibm.cubeservices.mdx.protocol.UpdateServerConfigMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAResponseMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAStartMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAStatusMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAStopMessage;
import com.ibm.cubeservices.mdx.security.SecInfo;
import com.ibm.cubeservices.mdx.server.CubeServer;
import com.ibm.cubeservices.mdx.server.CubingEngine;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequest;

import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Cloneable so a configured worker can be copied; a copy refers to the same Session object and to
 * the same static ComCommon.
 */
public class ComWorker implements Callable<Session>, Cloneable {

	/**
	 * Status that unwrapMsg and wrapMsg return on success; any other value is stored as the
	 * session's error code.
	 */
	private static int OK = 0; 
	/**
	 * Session this worker serves, set through setSession before call. Every op, task and output
	 * accessor reads or writes through it, so they throw NullPointerException while it is unset.
	 */
	private Session session =null;

	/**
	 * Static, so every ComWorker shares one instance, and each constructor call replaces it for
	 * all workers.
	 */
	private static ComCommon comCommon;
	
	/**
	 * Reply text sent with error -109 when XMLA start, XMLA stop or a config update arrives before
	 * the server is ready for queries.
	 */
	private static final String NOT_READY_MSG = "Cannot proccess command at this time, try again later.";
	
	/**
	 * Assigns the shared static field, not a per-instance one.
	 */
	public ComWorker(ComCommon comCommon) {
		this.comCommon = comCommon;
	}

	/**
	 * Shallow copy via Object.clone: the copy holds the same Session, so op, task and output
	 * changes made through either worker are visible to both. The catch cannot be reached because
	 * the class implements Cloneable.
	 */
	@Override
	public Object clone() {
		try {
			ComWorker newWork =(ComWorker)super.clone();
			return newWork;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	
	protected void setSession(Session p_session) {
		session=p_session;
	}

	/**
	 * Op code, task and output flag are kept on the Session rather than the worker, so anything
	 * holding the session sees this worker's progress.
	 */
	protected int getComWorkerOp() {
		return session.getOp();
	}

	protected void setComWorkerOp(int op) {
		session.setOp(op);
	}
	
	protected FutureTask<Session> getComTask() {
		return session.getTask();
	}
	
	protected void setComTask(FutureTask<Session> comTask) {
		session.setTask(comTask);
	}
	/**
	 * The result selects the message-box pool in getComMsgBox and is tested with
	 * Session.isQueryType in execRejected.
	 */
	protected int getComWorkerType() {
		// 4: admin worker, 2: query worker
		int t = 4;
		if (session.isQuerySession())
			t = 2;
		
		return t;
	}

	protected boolean isOutput() {
		return (session.isOutput());
	}

	protected void setOutput(boolean flag) {
		session.setOutput(flag);
	}

	/**
	 * Publishes the session as the thread's local session and stamps the current thread id on it.
	 * resetLocalSessionInfo undoes both, and the process methods call it on each of their return
	 * paths.
	 */
	private void setLocalSessionInfo() {
		comCommon.getCommon().setLocal(session);
		session.setThreadID(comCommon.getCommon().getServerInfo().getTID());
	}

	private void resetLocalSessionInfo() {
		comCommon.getCommon().setLocal(null);
		session.setThreadID(0);
	}


	/**
	 * Sets the thread-local info first. It then takes the output path when the session's output
	 * flag is set, otherwise the input path; both return the same session object.
	 */
	public Session call() throws Exception {

		setLocalSessionInfo();
		
		if (isOutput()) {
			if (this.comCommon.traceEnabled())
				ComCommon.traceStartOutput(session);
			return processOutput(null); 
		}
		else {
			if (this.comCommon.traceEnabled())
				ComCommon.traceStartInput(session);
			return processInput(); 
		}
	}

	/**
	 * Reports a rejected worker: unless shutting down, it logs a summary line, then a detail line
	 * with the session's ids and state, and finally terminates the session.
	 */
	protected void execRejected() {
		
		// server is shutting down, abort any further processing
		if ( this.comCommon.isShutDown() )
			return;
		
		// 2209 for query workers, 2210 for admin workers.
		if (Session.isQueryType(getComWorkerType())) 
			comCommon.getLog().print(2209);
		else 
			comCommon.getLog().print(2210);
		
		// Snapshot of the session fields for the detail line; a null command is logged as '?'.
		long id = session.getId();
		int sId = session.getStatmentId();
		int status = session.getStatus();
		int currentOp = session.getOp();
		int lastError = session.getError();
		int unav = session.getTimesUnavailable();
		String command = session.getCommand();
		String c = (command == null) ? "?" : command;

		// Four detail messages: 2211 query output, 2212 query input, 2213 admin output, 2214 admin
		// input.
		if (session.isQuerySession()) {
			if (isOutput())
				comCommon.getLog().print(2211, id, sId, status, currentOp, lastError, unav, c);
			else
				comCommon.getLog().print(2212, id, sId, status, currentOp, lastError, unav, c);
		}
		else {
			if (isOutput())
				comCommon.getLog().print(2213, id, sId, status, currentOp, lastError, unav, c);
			else
				comCommon.getLog().print(2214, id, sId, status, currentOp, lastError, unav, c);
		}

		// clean up
		
		this.comCommon.terminateSession(session);
	} 
	
	/**
	 * Reads one message. Every failure path terminates the session and clears the thread-local
	 * info before returning. On success the message is dispatched according to whether the session
	 * is a query or an admin session.
	 */
	private Session processInput() {

		setComWorkerOp(7);
		// test if shutdown is in process
		
		if ( this.comCommon.isShutDown() )
		{
			session.setStatus(Session.FLAGS_SHUTDOWN);
			this.comCommon.terminateSession(session);
			resetLocalSessionInfo();
			return(session);
		}
		// Borrows a box from the pool chosen by worker type; a null result is recorded as error 46
		// under op 7.
		ComMsgBox inBox = this.comCommon.getComMsgBox(getComWorkerType());
		if (inBox == null) {
			// mark session terminal
			session.setSessError(7, 46);
			this.comCommon.terminateSession(session);
			resetLocalSessionInfo();
			return(session);
		}

		// Op 5 marks the unwrap in progress; XMLA query sessions use their own unwrap routine.
		setComWorkerOp(5);
		int inStatus=0;
		if ( session.isXMLAquerySession())
			inStatus = inBox.unwrapXMLAMsg(session);
		else
			inStatus = inBox.unwrapMsg(session);
		
		
		// Unwrap can leave the session op at 10. In that case the box is returned and the session
		// ended, with no error code recorded.
		if ( getComWorkerOp() == 10 ) {
			// return msg box and terminate session
			this.comCommon.returnMsgBox(inBox);
			this.comCommon.terminateSession(session);
			
			resetLocalSessionInfo();
			return(session);
		}

		// A non-zero unwrap status becomes the session error under op 7, and the box still goes
		// back to the pool.
		if (inStatus != OK) {
			// mark session terminal
			session.setSessError(7, inStatus);
			this.comCommon.returnMsgBox(inBox);
			this.comCommon.terminateSession(session);
			resetLocalSessionInfo();
			return(session);
		}

		// From here the handlers own the box: each either passes it to processOutput or returns it
		// themselves.
		session.setStatus(Session.FLAGS_UNWRAPPED);

		if (session.isQuerySession()) 
			processQueryInputMsg(inBox); 
		else 
			processAdminInputMsg(inBox); 

		// Handlers that called processOutput have already reset the local info; resetting again
		// only sets null and zero once more.
		resetLocalSessionInfo();
		return(session);
	}
	
	/**
	 * Wraps the session's pending reply into a box. A box passed in by an input handler is reset
	 * and reused; with null, one is borrowed from the pool. Every exit resets the thread-local
	 * info, so an input handler that calls this mid-branch leaves the thread without a local
	 * session afterwards.
	 */
	private Session processOutput(ComMsgBox usedBox) {
		setComWorkerOp(9);
		
		// test if shutdown is in process
		if ( this.comCommon.isShutDown() )
		{
			session.setStatus(Session.FLAGS_SHUTDOWN);
			this.comCommon.terminateSession(session);
			resetLocalSessionInfo();
			return(session);
		}
		
		ComMsgBox outBox = usedBox;
		// A passed box is reset before reuse; a null from the pool is recorded as error 46 under
		// op 9.
		if ( outBox == null )outBox = this.comCommon.getComMsgBox(getComWorkerType());
		else outBox.reset();
		if (outBox == null) {
			// mark session terminal
			session.setSessError(9, 46);
			this.comCommon.terminateSession(session);
			resetLocalSessionInfo();
			return(session);
		}

		// Op 8 marks wrapping in progress; XMLA query sessions use their own wrap routine.
		setComWorkerOp(8);
		int outStatus=0;
		if ( session.isXMLAquerySession())
			outStatus =outBox.wrapXMLAMsg(session);
		else 
			outStatus = outBox.wrapMsg(session);

		// A non-zero wrap status is stored as the session error under op 9 and the session ends;
		// the box still goes back to the pool.
		if (outStatus != OK) {
			// mark session terminal
			session.setSessError(9, outStatus);
			this.comCommon.returnMsgBox(outBox);
			this.comCommon.terminateSession(session);
			resetLocalSessionInfo();
			return(session);
		}

		session.setStatus(Session.FLAGS_WRAPPED);

		// The box is back in the pool from this point, and the input handlers that passed it in do
		// not touch it after processOutput returns.
		this.comCommon.returnMsgBox(outBox);

		if (this.comCommon.traceEnabled())
			ComCommon.traceOutMsg(session);
		
		// Sessions the admin handlers marked terminated keep their status; only other sessions
		// have it cleared by zeroutStatus.
		if ( session.isTerminated() ){
			resetLocalSessionInfo();
			return(session);
		}
		 
		session.zeroutStatus();
		resetLocalSessionInfo();
		return(session);
		
	} 

	/**
	 * Dispatches a query-session message by id. Each branch builds a reply or an ErrorMessage,
	 * stores it as the last output and writes it through processOutput with the same box.
	 * Exceptions from access checks and cube lookups become ErrorMessage replies rather than
	 * propagating.
	 */
	private void processQueryInputMsg(ComMsgBox inBox) {
		Message msg = session.getLastInputMessage();
		byte msgId = msg.getMsgID();

		// forwarded and isQuery only feed the trace line written after the switch.
		boolean forwarded = false;
		boolean isQuery = false;
		
		switch (msgId) {
		case Message.MSG_CONNECT: { // connect
			ConnectMessage imsg = (ConnectMessage) msg;
			// session.connect builds the acknowledgement. A refusal caused by a bad protocol
			// version is replaced by a ProtocolMismatchError reply carrying the client's version;
			// any other outcome sends the ack itself.
			ConnectAckMessage omsg = session.connect(imsg);
			
			if ( !omsg.acknowleged()  && omsg.badVersion() ) {
				Exception e = new CubeException.ProtocolMismatchError (
						((ConnectMessage) msg).getProtocolVersion(),
						7);
				
				Message emsg = new ErrorMessage(e);
				session.setLastOutputMessage(emsg);
			}
			else {
				session.setLastOutputMessage(omsg);
			}

			// Clears the thread-local session before the reply is written; processOutput also
			// resets it on every exit.
			comCommon.getCommon().setLocal(null);
			processOutput(inBox);

			// A refused connect ends the session after the reply is sent; an accepted one leaves
			// it open for further requests.
			if ( !omsg.acknowleged() ) {
				this.comCommon.terminateSession(session);
				resetLocalSessionInfo();
			}
			break;
		}
		case Message.MSG_DISCONNECT: { // disconnect
			// Disconnect only replies with success; the session is not terminated in this branch.
			Message disconnMsg = new SuccessMessage ();
			
			session.setLastOutputMessage(disconnMsg);
			
			processOutput(inBox);
			break;
		}
		case Message.MSG_GET_CUBES: { // list deployed cubes
			Message cubesMsg = null;

			// get deployed cube names
			Exception ex = null;
			String[] cubeNames=null;
			try {
				// getCubics is called before the static provider lookup and its result is
				// discarded. Any exception, or a null name array, becomes an ErrorMessage built
				// from the caught exception.
				comCommon.getCubics();
				cubeNames = CSProvider.getDeployedCubeNames();
			} catch (Exception e) {
				cubeNames= null;
				ex = e;
			}
			if (cubeNames==null) {
				cubesMsg = new ErrorMessage(ex);
			}
			else {
				cubesMsg = new CubesMessage(cubeNames); 
			}
			session.setLastOutputMessage(cubesMsg);
			processOutput(inBox);
			break;
		}
		case Message.MSG_CUBE_METADATA: { // cube metadata

			CubeMetaDataMessage md = (CubeMetaDataMessage) msg;

			String cubeName = md.getCubeName();
			CSCube cube = null;
			Exception ex  = null;
			Message cubeMsg = null;

			// check access right
			try {
				// A failed read-access check leaves cubeMsg set to the error, which skips the cube
				// lookup below.
				comCommon.getSec().cubeAccess(SecInfo.CUBE_ACCESS_READ, cubeName);
			} catch (Exception e1) {
				cubeMsg = new ErrorMessage(e1);
			}

			if (cubeMsg==null) {
				// get this cube metadata
				try {
					// Looks up the cube and prepares the session for queries on it. Either call
					// failing leaves cube null, and the reply becomes an ErrorMessage of the
					// caught exception.
					cube = (CSCube) comCommon.getCubics().getCubeByName(
									cubeName);
					comCommon.getCubics().initializeSessionForQuery(session,
							cube);
				} catch (Exception e) {
					cube = null;
					ex = e;
				}
				if (cube != null) {
					cubeMsg = new CubeMetaDataMessage(cube);
				}
				else {
					cubeMsg = new ErrorMessage(ex);
				}
			}
			session.setLastOutputMessage(cubeMsg);
			processOutput(inBox);
			break;
		}
		case Message.MSG_CUBE_STATUS: { // cube status

			CubeStatusMessage cubeStatus = (CubeStatusMessage) msg;

			String cubeName = cubeStatus.getCubeName();
			Message cubeStatusMsg = null;

			// check access right
			try {
				comCommon.getSec().cubeAccess(SecInfo.CUBE_ACCESS_READ, cubeName);
			} catch (Exception e) {
				cubeStatusMsg = new ErrorMessage(e);
			}

			if (cubeStatusMsg==null) {

				// The client's start date and last schema update are passed, with the cube, to
				// CubingEngine.getCubeStatus, which builds the reply.
				Date startDateOnClient = cubeStatus.getStartDate();

				Date lastSchemaUpdateOnClient = cubeStatus.getLastSchemaUpdate();

				// get the cube status
				try {
					// getConnection is called and its result discarded before the lookup. Any
					// exception from it, the lookup, session setup or the status call becomes the
					// reply.
					this.session.getConnection();
					CSCube cube = (CSCube) comCommon.getCubics()
							.getCubeByName(cubeName);
					comCommon.getCubics().initializeSessionForQuery(
							session, cube);
					cubeStatusMsg = CubingEngine.getCubeStatus(cube,
							startDateOnClient, lastSchemaUpdateOnClient);
				} catch (Exception e) {
					cubeStatusMsg = new ErrorMessage(e);
				}
			}
			
			session.setLastOutputMessage(cubeStatusMsg);
			processOutput(inBox);
			break;
		}
		case Message.MSG_MEMBERSET: { // member set
			MemberSetMessage ms = (MemberSetMessage) msg;

			String cubeName = ms.getCubeName();

			Message msMsg = null;

			// check access right
			try {
				comCommon.getSec().cubeAccess(SecInfo.CUBE_ACCESS_READ, cubeName);
			} catch (Exception e) {
				msMsg = new ErrorMessage(e);
			}

			if (msMsg==null) {
				
				// Relation, calculated-member flag and metadata object name come from the request
				// and go unchanged to getMemberSet.
				int relation = ms.getRelation();

				boolean includeCalcMembers = ms.getIncludeCalcMembers();

				String mdObjName = ms.getmetadataObjectName();

				try {
					CSCube cube = (CSCube) comCommon.getCubics()
							.getCubeByName(cubeName);
					comCommon.getCubics().initializeSessionForQuery(
							session, cube);
					msMsg = CubingEngine.getMemberSet(cube, relation,
							includeCalcMembers, mdObjName);
				} catch (Exception ex) {
					msMsg = new ErrorMessage(ex);
				}
			}
			session.setLastOutputMessage(msMsg);

			processOutput(inBox);
			break;
		}
		case Message.MSG_EXECUTE: { // execute
			ExecuteMessage emsg = (ExecuteMessage) msg;
			
			String command = emsg.getQuery();
			session.setCommand(command);
			
			boolean launched = false;
			
			// A leading '+' routes the command to the loader service with op 9 set on the session;
			// anything else goes to the query service. For example, '+x' is loaded and 'SELECT
			// ...' is queried.
			if ( ! command.startsWith(("+")) ) {
				launched= comCommon.getQueryService().execQuery(session);
				isQuery =true;
			}
			else {
				ComCommon.getLoader();
				session.setOp(9);
				launched= comCommon.getLoaderService().execLoader(session);
			}
			
			// On a failed launch the task is cleared and the reply says why. A cancelled session
			// gets its cube context reset and a CancelException; otherwise it gets a
			// LaunchException naming QUERY or LOAD.
			if (!launched) {
				session.setTask(null);
				Exception exm = null;
				if (session.isCancelled()) {
					session.resetCubeContext();
					exm = new CubeException.CancelException(session);
				} else if (isQuery )
					exm = new CubeException.LaunchException("QUERY");
				else 
					exm = new CubeException.LaunchException("LOAD");

				session.setLastOutputMessage(new ErrorMessage(exm));
				processOutput(inBox);
			}
			else {
				// A launched statement gets no reply from this worker: the box goes back through
				// returnQueryMsgBox, not processOutput.
				this.comCommon.returnQueryMsgBox(inBox);
				forwarded=true;
			}
			break;
		}
		case Message.MSG_FETCH_AXES: { // fetch axis info
			// Axis and cell-data fetches are not answered with data here; both always reply with
			// error -102 naming the request.
			Message fetchAxesMsg = new ErrorMessage(-102, "fetch axis info");
			session.setLastOutputMessage(fetchAxesMsg);
			processOutput(inBox);
			break;
		}
		case Message.MSG_FETCH_CELLDATA: { // fetch cell data
			Message fetcCellsMsg = new ErrorMessage(-102, "fetch cell data");
			session.setLastOutputMessage(fetcCellsMsg);

			processOutput(inBox);
			break;
		}

		case Message.MSG_FUNCTIONS: { // server functions
			// Replies with the static function list from ServerFunctions.
			Message functionsMsg = new FunctionsMessage(ServerFunctions.FUNCTIONS);
			session.setLastOutputMessage(functionsMsg);

			processOutput(inBox);
			break;
		}
		case Message.MSG_EXECUTE_V5: { // execute from V5 stream
			ExecuteV5Message emsg = (ExecuteV5Message) msg;
			InputStream v5Stream = emsg.getV5Stream();
			// The V5 request carries its statement as a stream. It always goes to the query
			// service, and a failed launch is reported as in the execute branch, with
			// LaunchException QUERY.
			session.setCommandStream(v5Stream);
			 
	       	boolean launched= comCommon.getQueryService().execQuery(session);
	       	if (!launched) {
				session.setTask(null);
				Exception exm = null;
				if (session.isCancelled()) {
					session.resetCubeContext();
					exm = new CubeException.CancelException(session);
				} else
					exm = new CubeException.LaunchException("QUERY");

				session.setLastOutputMessage(new ErrorMessage(exm));
				processOutput(inBox);
			}
			else {
				this.comCommon.returnQueryMsgBox(inBox);
				forwarded=true;
			}
			break;
		}
		case Message.MSG_XMLA_MESSAGE: { // XMLA
			XMLAMessage m = (XMLAMessage) msg;
			XMLAResponseMessage rm = null;
            
			if ( m.getStatus() != XMLAMessage.OK )
				// there's an error when processing header. return fault immediately
				rm = new XMLAResponseMessage(m);
			else {
				// Checks run in order, and the first failure sets a status on the request and
				// echoes it back as the response. The order is: unknown servlet, null or empty
				// SOAP action, then an action the servlet does not support.
				Servlet servlet = comCommon.getServlet(m.getServletName());
				if (servlet==null) {
					m.setStatus(ComInfo.COMSYS_HTTP_UNKNOWN_SERVLET);
					rm = new XMLAResponseMessage(m);
				}
				else {
					// check header
					String action = m.getSOAPaction();
					if (action==null || action.length()==0) {
						m.setStatus(ComInfo.COMSYS_HTTP_NO_SOAP_ACTION);
						rm = new XMLAResponseMessage(m);
					}
					else {
						if( ! servlet.isSupportedAction(action) ) {
							m.setStatus(ComInfo.COMSYS_HTTP_BAD_SOAP_ACTION);
							rm = new XMLAResponseMessage(m);
						}
						else {
							// Only this path takes isQuery from the message. The servlet may
							// return null, which the code below treats as handed off.
							isQuery = m.isQueryMessage(); 
							// process query
							rm = servlet.processMessage(m, session);

						}
					}
				}
			}
			// A response is written now; a null one sends the box back to the query pool and marks
			// the message forwarded.
			if (rm!= null) {
				session.setLastOutputMessage(rm);
				processOutput(inBox);
			}
			else {
				this.comCommon.returnQueryMsgBox(inBox);
				forwarded=true;
			}
			
			break;
		}
		default: {
			// Unknown ids only trip the assertion; with assertions disabled the switch does
			// nothing and only the trace line below runs.
			assert (false);
		}
		}
		
		if (this.comCommon.traceEnabled())
			ComCommon.traceQueryInMsg(session, forwarded, isQuery);
		
		return;

	}

	/**
	 * Handles one admin command. When security is active, most commands first copy the request's
	 * user and password (null becomes empty) into the session and call
	 * authenticateAdminConnection. A negative result sends error -105, logs 1081 with the user and
	 * a command code, terminates the session and returns before the trace. Replies are marked
	 * terminated before processOutput so it keeps their status; ping and ready-for-query skip
	 * authentication.
	 */
	private void processAdminInputMsg(ComMsgBox inBox) {
		Message msg = session.getLastInputMessage();
		byte msgId = msg.getMsgID();
		
		switch (msgId) {
		case Message.MSG_ADMIN_SHUTDOWN_SERVER: { // shutdown
			Message shut =null;
			
			// Code 5 identifies shutdown in log 1081; codes 6 to 16 identify the other admin
			// commands.
			if ( comCommon.getSec().isActive()) {
				ShutdownServerMessage ssm = (ShutdownServerMessage)msg;
				String ssmu = ssm.getUid(); if (ssmu == null) ssmu = "";
				String ssmp = ssm.getPwd(); if (ssmp == null) ssmp = "";
				session.setUserName(ssmu);
				session.setPassword(ssmp);
				if (comCommon.getSec().authenticateAdminConnection() < 0) {
					shut = new ErrorMessage(-105, "Cannot shutdown because of user: " + ssmu 
							+ " authentication failure.");
					session.setLastOutputMessage(shut);
					session.setTerminated();
					processOutput(inBox);
					
					comCommon.getLog().print(1081, ssmu, 5);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
			}
			
			// On a server ready for queries, shutdown is refused while other sessions remain.
			// Stale XMLA connections and terminated sessions are purged first, then the count may
			// be at most 1, since this admin session is counted. For example, three remaining
			// sessions give error -103 'has 3 active sessions'.
			if ( this.comCommon.isReady4query()) {
				int numOfSess = 0;

				// remove stale connections
				XMLARequest.removeStaleConnections();
				
				//first check if there is only this admin session
				//remove stale (by termination) session
				this.comCommon.removeTerminatedSessions();
				 
				numOfSess = this.comCommon.getNumOfSessions();
				
				//only this shutdown session may be left
				if ( numOfSess > 1 ) {
					shut = new ErrorMessage(-103, "Cannot shutdown because cube server has "+ numOfSess + " active sessions");
					session.setLastOutputMessage(shut);
					session.setTerminated();
					processOutput(inBox);

					comCommon.getLog().print(2239, numOfSess);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();

					// The refusal breaks out of the switch, so the admin trace still runs, unlike
					// the authentication failures that return.
					break;
				}
				
				// Success is written before shutting down. The one-second sleep separates the
				// reply from comCommon.shutdown, and an interrupt only cuts the pause short.
				shut = new SuccessMessage();

				session.setLastOutputMessage(shut);
				session.setTerminated();
				processOutput(inBox);
				

				comCommon.getLog().print(2240, 
						new Object[] {comCommon.getCommon().getServerName()});

				try {Thread.sleep(1000);}
				catch (InterruptedException ie){/*nothing */}
				
				//shutdown the sever
				comCommon.shutdown();
				
				break;
			}
				
	     	//set inactive during shutdown
			this.comCommon.setInactive();
			// Reached only when the server is not ready for queries, so no session count is
			// checked. This path ends with CubeServer.shutdownServer rather than
			// comCommon.shutdown.
			shut = new SuccessMessage();

			session.setLastOutputMessage(shut);
			session.setTerminated();
			processOutput(inBox);
			

			comCommon.getLog().print(2240, 
					new Object[] {comCommon.getCommon().getServerName()});

			try {Thread.sleep(1000);}
			catch (InterruptedException ie){/*nothing */}
			
			//shutdown the sever
			CubeServer.shutdownServer();
			 
			break;
		}
		case Message.MSG_ADMIN_REFRESH_LOGGER: { // refresh loggers
			Message refreshSuccess =null;
			
			if ( comCommon.getSec().isActive()) {
				RefreshServerLogger arl = (RefreshServerLogger)msg;
				String arlu = arl.getUid(); if (arlu == null) arlu = "";
				String arlp = arl.getPwd(); if (arlp == null) arlp = "";
				session.setUserName(arlu); 
				session.setPassword(arlp);
				if (comCommon.getSec().authenticateAdminConnection() < 0) {
					refreshSuccess = new ErrorMessage(-105, "Cannot refresh log because of user: " + arlu 
							+ " authentication failure.");
					session.setLastOutputMessage(refreshSuccess);
					session.setTerminated();
					processOutput(inBox);
					
					comCommon.getLog().print(1081, arlu, 6);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
			}
			// The success reply goes out before 90048 is logged and updateLoggers runs, so nothing
			// that happens in them changes what the client received.
			refreshSuccess = new SuccessMessage ();
			session.setLastOutputMessage(refreshSuccess);
			session.setTerminated();
			processOutput(inBox);
			
			comCommon.getLog().send(
					90048, new Object[] {comCommon.getCommon().getServerName()});
			
			comCommon.getLog().updateLoggers();
			this.comCommon.terminateSession(session);

			resetLocalSessionInfo();
			break;
		}
		case Message.MSG_ADMIN_CONSOLE_LOG: { // toggle console log
			Message consoleSuccess =null;
			
			if ( comCommon.getSec().isActive()) {
				ChangeServerConsLog acl = (ChangeServerConsLog)msg;
				String aclu = acl.getUid(); if (aclu == null) aclu = "";
				String aclp = acl.getPwd(); if (aclp == null) aclp = "";
				
				session.setUserName(aclu); 
				session.setPassword(aclp);
				if (comCommon.getSec().authenticateAdminConnection() < 0) {
					consoleSuccess = new ErrorMessage(-105, "Cannot toggle console log for user: " + aclu 
							+ " due to authentication failure.");
					session.setLastOutputMessage(consoleSuccess);
					session.setTerminated();
					processOutput(inBox);
					
					comCommon.getLog().print(1081, aclu, 7);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
			}
			consoleSuccess = new SuccessMessage ();
			session.setLastOutputMessage(consoleSuccess);
			session.setTerminated();
			processOutput(inBox);
			
			// The destination both selects the logger and gives the direction: negative turns
			// console output off, zero or positive turns it on. The logger changes, and 90051 is
			// logged, only when its console state differs; for example, ON for a logger already on
			// does nothing.
			ChangeServerConsLog cLog = (ChangeServerConsLog)msg;
			int dest = cLog.getDestination();
			boolean turnOn = true;
			if (dest < 0) {
				turnOn = false;
			}
			
			LogCommon lc = comCommon.getLog();
			MDXLogger lgr = lc.getLogger(dest);
			boolean con = lgr.isConsoleOn();
			
			String fn = lgr.getLoggerFileName();
			
			if (turnOn) {
				if (!con) {
					lgr.consoleOn();
					LogCommon.print(90051, fn,"ON");
				}
			}
			else {
				if (con) {
					lgr.consoleOff();
					LogCommon.print(90051, fn,"OFF");
				}
			}
			
			this.comCommon.terminateSession(session);

			resetLocalSessionInfo();
			break;
		}
		case Message.MSG_ADMIN_ROLL_LOG: { // roll log file
			Message rollSuccess =null;
			
			if ( comCommon.getSec().isActive()) {
				RollLogFileCmd axl = (RollLogFileCmd)msg;
				String axlu = axl.getUid(); if (axlu == null) axlu = "";
				String axlp = axl.getPwd(); if (axlp == null) axlp = "";
				session.setUserName(axlu); 
				session.setPassword(axlp);
				if (comCommon.getSec().authenticateAdminConnection() < 0) {
					rollSuccess = new ErrorMessage(-105, "Cannot roll log because of user: " + axlu 
							+ " authentication failure.");
					session.setLastOutputMessage(rollSuccess);
					session.setTerminated();
					processOutput(inBox);
					
					comCommon.getLog().print(1081, axlu, 8);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
			}
			rollSuccess = new SuccessMessage ();
			session.setLastOutputMessage(rollSuccess);
			session.setTerminated();
			processOutput(inBox);
			
			// rollFileOver reports whether the file was rolled; 90053 with the file name is logged
			// only then.
			RollLogFileCmd roll = (RollLogFileCmd)msg;
			int dst = roll.getDestination();
			
			LogCommon l = comCommon.getLog();
			MDXLogger lg = l.getLogger(dst);
			
			if ( lg.rollFileOver()) {
				LogCommon.print(90053, lg.getLoggerFileName());
			}
			
			this.comCommon.terminateSession(session);

			resetLocalSessionInfo();
			break;
		}
		case Message.MSG_ADMIN_TRACE_CMD: { // set trace
			Message traceSuccess =null;
			
			if ( comCommon.getSec().isActive()) {
				SetServerTrace atl = (SetServerTrace)msg;
				String atlu = atl.getUid(); if (atlu == null) atlu = "";
				String atlp = atl.getPwd(); if (atlp == null) atlp = "";
				session.setUserName(atlu); 
				session.setPassword(atlp);
				if (comCommon.getSec().authenticateAdminConnection() < 0) {
					traceSuccess = new ErrorMessage(-105, "Cannot change trace because of user: " + atlu 
							+ " authentication failure.");
					session.setLastOutputMessage(traceSuccess);
					session.setTerminated();
					processOutput(inBox);
					
					comCommon.getLog().print(1081, atlu, 9);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
			}
			traceSuccess = new SuccessMessage ();
			session.setLastOutputMessage(traceSuccess);
			session.setTerminated();
			processOutput(inBox);
			
			// The command's first character picks the subsystem; for every letter but P, the
			// second character switches it, '0' off and anything else on. For example, 'S0'
			// disables SQL trace and 'E1' enables engine trace. An unrecognised letter changes
			// nothing.
			SetServerTrace trcCMD = (SetServerTrace)msg;
			String tcmd = trcCMD.getCommand();
			
			char ttype = tcmd.charAt(0);
			
			if ( ttype == 'C' ) { //CS trace 
				if ( tcmd.charAt(1) == '0' ) {
					ComCommon.disableTrace();
					comCommon.getLog().print(90073, "OFF");
				}
				else {
					ComCommon.enableTrace();
					comCommon.getLog().print(90073, "ON");
				}
			}
			else if ( ttype == 'E' ) { //Engine trace 
				if ( tcmd.charAt(1) == '0' ) {
					comCommon.getCubics().disableTrace();
					comCommon.getLog().print(90166, "OFF");
				}
				else {
					comCommon.getCubics().enableTrace();
					comCommon.getLog().print(90166, "ON");
				}
			}
			else if ( ttype == 'A' ) { //Security trace 
				if ( tcmd.charAt(1) == '0' ) {
					comCommon.getSec().disableTrace();
					comCommon.getLog().print(90157, "OFF");
				}
				else {
					comCommon.getSec().enableTrace();
					comCommon.getLog().print(90157, "ON");
				}
			}
			else if ( ttype == 'Q' ) { // query trace 
				if ( tcmd.charAt(1) == '0' ) {
					comCommon.getCommon().getQuery().disableTrace();
					comCommon.getLog().print(90074, "OFF");
				}
				else {
					comCommon.getCommon().getQuery().enableTrace();
					comCommon.getLog().print(90074, "ON");
				}
			}
			else if ( ttype == 'L' ) { //Loader trace 
				if ( tcmd.charAt(1) == '0' ) {
					comCommon.getCommon().getLoader().disableTrace();
					comCommon.getLog().print(90075, "OFF");
				}
				else {
					comCommon.getCommon().getLoader().enableTrace();
					comCommon.getLog().print(90075, "ON");
				}
			}
			else if ( ttype == 'M' ) { //MDX trace 
				if ( tcmd.charAt(1) == '0' ) {
					comCommon.getCommon().getQuery().disableMDXTrace();
					comCommon.getLog().print(90076, "OFF");
				}
				else {
					comCommon.getCommon().getQuery().enableMDXTrace();
					comCommon.getLog().print(90076, "ON");
				}
			}
			else if ( ttype == 'S' ) { //SQL trace 
				if ( tcmd.charAt(1) == '0' ) {
					comCommon.getCommon().getQuery().disableSQLTrace();
					comCommon.getLog().print(90077, "OFF");
				}
				else {
					comCommon.getCommon().getQuery().enableSQLTrace();
					comCommon.getLog().print(90077, "ON");
				}
			}
			else if ( ttype == 'T' ) { //Cron trace
				if ( tcmd.charAt(1) == '0' ) {
					comCommon.getCommon().getCron().disableTrace();
					comCommon.getLog().print(90124, "OFF");
				}
				else {
					comCommon.getCommon().getCron().enableTrace();
					comCommon.getLog().print(90124, "ON");
				}
			}
			else if (ttype == 'P' ) { //statistics level
				// The rest is parsed as an int and accepted only when it fits the low six bits, 0
				// to 63. 'P5' sets level 5; 'P64' is ignored because bit 6 is set. Non-numbers
				// keep the -1 marker and are ignored, and other negatives fail the mask.
				String flgval = tcmd.substring(1);
				int ival = -1;
				
				try {int m = -1;m = Integer.parseInt(flgval);ival = m;} 
				catch (NumberFormatException e) {/*nothing to do*/}
				
				if ( ival != -1 && ((ival&(~0x3F)) == 0) ) {
					comCommon.getCommon().getQuery().putStatsLevel(ival);
					comCommon.getLog().print(90078, ival);
				}
			}
			
			this.comCommon.terminateSession(session);

			resetLocalSessionInfo();
			break;
		}
		// The numeric server status is sent as the success text; for example, status 3 is sent as
		// '3'.
		case Message.MSG_PING_SERVER: { // ping
			Message pingreturn =null;
			
			//no need for security check
			int ping_status = this.comCommon.getCommon().getServerStatus();
			//returning status
			pingreturn = new SuccessMessage (Integer.toString(ping_status));
			
			session.setLastOutputMessage(pingreturn);
			session.setTerminated();
			processOutput(inBox);
			
			this.comCommon.terminateSession(session);

			resetLocalSessionInfo();
			break;
		}
		case Message.MSG_ADMIN_REFRESH_SECURITY: { // refresh security
			Message refreshSec =null;
			
			// Security is reinitialized only when it is active and the admin authenticates. 90158
			// is logged first, and a false reinitialized() becomes error -106. With security
			// inactive the reply is plain success and nothing is refreshed.
			if ( comCommon.getSec().isActive()) {
				RefreshServerSecurity rss = (RefreshServerSecurity)msg;
				String rssu = rss.getAdminUser(); if (rssu == null) rssu = "";
				String rssp = rss.getAdminPassword(); if (rssp == null) rssp = "";
				session.setUserName(rssu); 
				session.setPassword(rssp);
				if (comCommon.getSec().authenticateAdminConnection() < 0) {
					refreshSec = new ErrorMessage(-105, "Cannot refresh security for user: " + rssu 
							+ " due to authentication failure.");
					session.setLastOutputMessage(refreshSec);
					session.setTerminated();
					processOutput(inBox);
					
					comCommon.getLog().print(1081, rssu, 10);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
				comCommon.getLog().print(
						90158, new Object[] {comCommon.getCommon().getServerName()});
				if ( ! comCommon.getSec().reinitialized()) 
					refreshSec = new ErrorMessage(-106, "Security refresh failed.");
				else {
					refreshSec = new SuccessMessage ();
				}
			}
			else {
				refreshSec = new SuccessMessage ();
			}
			session.setLastOutputMessage(refreshSec);
			session.setTerminated();
			processOutput(inBox);
			
			this.comCommon.terminateSession(session);

			resetLocalSessionInfo();
			break;
		}
		case Message.MSG_ADMIN_START_XMLA_PROVIDER: { // start XMLA service
			Message xmlaStart =null;
			
			// Readiness is checked before authentication; when not ready, the request ends with
			// -109, NOT_READY_MSG and log 102 with code 11.
			if ( !comCommon.isReady4query()) {
				xmlaStart = new ErrorMessage(-109, NOT_READY_MSG);
				session.setLastOutputMessage(xmlaStart);
				session.setTerminated();
				processOutput(inBox);
				comCommon.getLog().print(102, 11);
				this.comCommon.terminateSession(session);
				resetLocalSessionInfo();
				return;
			}
			
			if ( comCommon.getSec().isActive()) {
				XMLAStartMessage xsm = (XMLAStartMessage)msg;
				String xsmu = xsm.getAdminUser(); if (xsmu == null) xsmu = "";
				String xsmp = xsm.getAdminPassword(); if (xsmp == null) xsmp = "";
				session.setUserName(xsmu); 
				session.setPassword(xsmp);
				if (comCommon.getSec().authenticateAdminConnection() < 0) {
					xmlaStart = new ErrorMessage(-105, "Cannot start XMLA service for user: " + xsmu 
							+ " due to authentication failure.");
					session.setLastOutputMessage(xmlaStart);
					session.setTerminated();
					processOutput(inBox);
					
					comCommon.getLog().print(1081, xsmu, 11);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
			}
			// A missing Jetty is raised as an exception so it shares the catch; any failure to
			// start becomes an ErrorMessage reply.
			try {
				if (! this.comCommon.getCommon().isJettyOK()) {
					throw new CubeException.UnexpectedException("Jetty is not loaded");
				}
				this.comCommon.getCommon().getJettyFacade().startJettyServer();
				xmlaStart = new SuccessMessage ();
			} catch (Exception e) {
				xmlaStart = new ErrorMessage(e);
			}

			session.setLastOutputMessage(xmlaStart);
			session.setTerminated();
			processOutput(inBox);
			
			this.comCommon.terminateSession(session);

			resetLocalSessionInfo();
			break;
		}
		case Message.MSG_ADMIN_STOP_XMLA_PROVIDER: { // stop XMLA service
			Message xmlaStop =null;
			
			// Same readiness, authentication and Jetty checks as the start command, with code 12.
			if ( !comCommon.isReady4query()) {
				xmlaStop = new ErrorMessage(-109, NOT_READY_MSG);
				session.setLastOutputMessage(xmlaStop);
				session.setTerminated();
				processOutput(inBox);
				comCommon.getLog().print(102, 12);
				this.comCommon.terminateSession(session);
				resetLocalSessionInfo();
				return;
			}
			
			if ( comCommon.getSec().isActive()) {
				XMLAStopMessage xsm = (XMLAStopMessage)msg;
				String xsmu = xsm.getAdminUser(); if (xsmu == null) xsmu = "";
				String xsmp = xsm.getAdminPassword(); if (xsmp == null) xsmp = "";
				session.setUserName(xsmu); 
				session.setPassword(xsmp);
				if (comCommon.getSec().authenticateAdminConnection() < 0) {
					xmlaStop = new ErrorMessage(-105, "Cannot stop XMLA service for user: " + xsmu 
							+ " due to authentication failure.");
					session.setLastOutputMessage(xmlaStop);
					session.setTerminated();
					processOutput(inBox);
					
					comCommon.getLog().print(1081, xsmu, 12);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
			}
			try {
				if (! this.comCommon.getCommon().isJettyOK()) {
					throw new CubeException.UnexpectedException("Jetty is not loaded");
				}
				this.comCommon.getCommon().getJettyFacade().stopJettyServer();
				xmlaStop = new SuccessMessage ();
			} catch (Exception e) {
				xmlaStop = new ErrorMessage(e);
			}
			session.setLastOutputMessage(xmlaStop);
			session.setTerminated();
			processOutput(inBox);
			
			this.comCommon.terminateSession(session);

			resetLocalSessionInfo();
			break;
		}
		case Message.MSG_XMLA_STATUS: { // XMLA service status
			Message xmlaStatus =null;
			
			if ( comCommon.getSec().isActive()) {
				XMLAStatusMessage xsm = (XMLAStatusMessage)msg;
				String xsmu = xsm.getAdminUser(); if (xsmu == null) xsmu = "";
				String xsmp = xsm.getAdminPassword(); if (xsmp == null) xsmp = "";
				session.setUserName(xsmu); 
				session.setPassword(xsmp);
				if (comCommon.getSec().authenticateAdminConnection() < 0) {
					xmlaStatus = new ErrorMessage(-105, "Cannot get XMLA status for user: " + xsmu 
							+ " due to authentication failure.");
					session.setLastOutputMessage(xmlaStatus);
					session.setTerminated();
					processOutput(inBox);
					
					comCommon.getLog().print(1081, xsmu, 13);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
			}
			try {
				// XMLA status needs no readiness check; any exception from getXMLAStatus becomes
				// the reply.
				xmlaStatus = CubeServer.getXMLAStatus();
			} catch (Exception e) {
				xmlaStatus = new ErrorMessage(e);
			}
			session.setLastOutputMessage(xmlaStatus);
			session.setTerminated();
			processOutput(inBox);
			
			this.comCommon.terminateSession(session);

			resetLocalSessionInfo();
			break;
		}
		case Message.MSG_ADMIN_SHOW: { // show sessions
			Object o = null;
			if ( comCommon.getSec().isActive()) {
				ShowSessions xshow = (ShowSessions)msg;
				String showU = xshow.getAdminUser(); if (showU == null) showU = "";
				String showP = xshow.getAdminPassword(); if (showP == null) showP = "";
				session.setUserName(showU); 
				session.setPassword(showP);
				if (comCommon.getSec().authenticateAdminConnection() < 0) {
					Message showM = new ErrorMessage(-105, "Cannot run show command for user: " + showU 
							+ " due to authentication failure.");
					session.setLastOutputMessage(showM);
					session.setTerminated();
					processOutput(inBox);
					
					comCommon.getLog().print(1081, showU, 14);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
				// With security active o is the authenticated request, otherwise msg itself, so
				// both paths read and answer the same object.
				o = xshow;
			}
			if (o==null)
				o=msg;
			
			Session sess = null;
			String sessRow=null;
			String reply="";
			
			// 'all' (any case) lists every session, this one included, joining non-null rows with
			// '!!' and logging each as 90171; rows A and B give 'A!!B'. Any other value must parse
			// as a session id: a non-number gets -107, and an unknown id leaves the reply empty.
			String request = ((ShowSessions)o).getRequest();
			if (request!=null) {
				if (request.equalsIgnoreCase("all")) {
					Enumeration<Session>allSess = this.comCommon.getAllSessions();
					while( allSess.hasMoreElements()) {
						sess = allSess.nextElement();
						sessRow = sess.toString();
						if (sessRow!=null) {
							if (reply.length()>0)
								reply+="!!"+sessRow;
							else
								reply+=sessRow;
							
							comCommon.getLog().printASCII(90171, sessRow);
							
						}
					}
				}
				else {
					long sessId = -1;
					
					try {long m = -1;m = Long.parseLong(request);sessId = m;} 
					catch (Exception e) {
						Message showM = new ErrorMessage(-107, "Show: invalid session id: " + request);
						session.setLastOutputMessage(showM);
						session.setTerminated();
						processOutput(inBox);
						this.comCommon.terminateSession(session);
						resetLocalSessionInfo();
						return;
					}
					
					sess = this.comCommon.getSession(sessId);
					if (sess != null) {
						sessRow = sess.toString();
						if (sessRow!=null) {
							reply =sessRow;
						}
						
						comCommon.getLog().printASCII(90171, sessRow);
					}
				}
				
				((ShowSessions)o).setMsgType((byte) 2);
				((ShowSessions)o).setReply(reply);
				// The request message itself is the reply: its type is set to 2 and the reply text
				// attached before it is written back.
				session.setLastOutputMessage((Message)o);
				session.setTerminated();
				processOutput(inBox);
				this.comCommon.terminateSession(session);
	
				resetLocalSessionInfo();
			}
			else {
				Message showM = new ErrorMessage(-107, "Show: no request specified");

				session.setLastOutputMessage(showM);
				session.setTerminated();
				processOutput(inBox);
				
				this.comCommon.terminateSession(session);

				resetLocalSessionInfo();
				return;
			}
			break;
		}
		
		case Message.MSG_ADMIN_CANCEL: { // cancel sessions or queries
			Object o = null;
			if ( comCommon.getSec().isActive()) {
				CancelSessions xcancel = (CancelSessions)msg;
				String cancelU = xcancel.getAdminUser(); if (cancelU == null) cancelU = "";
				String cancelP = xcancel.getAdminPassword(); if (cancelP == null) cancelP = "";
				session.setUserName(cancelU); 
				session.setPassword(cancelP);
				if (comCommon.getSec().authenticateAdminConnection() < 0) {
					Message cancelM = new ErrorMessage(-105, "Cannot run cancel command for user: " + cancelU 
							+ " due to authentication failure.");
					session.setLastOutputMessage(cancelM);
					session.setTerminated();
					processOutput(inBox);
					
					comCommon.getLog().print(1081, cancelU, 15);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
				o = xcancel;
			}
			if (o==null)
				o=msg;
			
			Session sess = null;
			String sessRow=null;
			String reply="";
			
			// After the level letter, the rest is 'all' or a session id. For example, 'Q12'
			// cancels the query of session 12, and 'Sall' terminates every other session.
			String request = ((CancelSessions)o).getRequest();
			if (request!=null) {
				boolean sesLvl=false;
				
				// 'S' terminates sessions, 'Q' cancels queries
				if (request.charAt(0)=='S') 
					sesLvl =true;
				else if (request.charAt(0)=='Q')
					sesLvl=false;
				else {
					Message cancelM = new ErrorMessage(-107, "Cancel: invalid request: " + request);
					session.setLastOutputMessage(cancelM);
					session.setTerminated();
					processOutput(inBox);
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
				
				String reqPrm = request.substring(1);
				if (reqPrm.equalsIgnoreCase("all")) {
					long sId;
					long stId;
					
					// Each session other than this admin one is passed to comCommon.cancel, and
					// each result adds a row with session and statement ids, joined by '!!'. For
					// example: 'cancelled query: 12, 3!!cancel query: 15, 0 failed'.
					Enumeration<Session>allSess = this.comCommon.getAllSessions();
					while( allSess.hasMoreElements()) {
						boolean succ;
						sess = allSess.nextElement();
						sId = sess.getId();
						
						//do not terminate this admin session
						if (sId == session.getId())
							continue;
						
						stId = sess.getStatmentId();
						succ = this.comCommon.cancel(sess, sesLvl);

						if ( succ ) {
							if (sesLvl)
								sessRow = String.format("terminated session: %d, %d", sId, stId);
							else 
								sessRow = String.format("cancelled query: %d, %d", sId, stId);
						}
						else {
							if (sesLvl)
							sessRow= String.format("terminate: %d, %d failed", sId,stId);
							else 
							sessRow= String.format("cancel query: %d, %d failed", sId,stId);
						}

						if (reply.length()>0)
							reply+="!!"+sessRow;
						else
							reply+=sessRow;
					}
				}
				else {
					long sessId = -1;
					try {long m = -1;m = Long.parseLong(reqPrm);sessId = m;}
					catch (Exception e) {
						Message cancelM = new ErrorMessage(-107, "Cancel: invalid session id: " + request);
						session.setLastOutputMessage(cancelM);
						session.setTerminated();
						processOutput(inBox);
						this.comCommon.terminateSession(session);
						resetLocalSessionInfo();
						return;
					}
					
					// An unknown id is an error here, unlike show, which replies with an empty
					// text.
					sess = this.comCommon.getSession(sessId);
					if (sess==null) {Message cancelM = new ErrorMessage(-107, "Cancel: unknown session id: " + request);
					session.setLastOutputMessage(cancelM);
					session.setTerminated();
					processOutput(inBox);
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
					}
						
					// Naming this admin session is not rejected as invalid; it is reported as a
					// failed terminate or cancel.
					long sId = sess.getId();
					long stId = sess.getStatmentId();
					boolean succ;
					//do not cancel/terminate this admin session
					if (sId == session.getId())
						succ = false;
					else
						succ = this.comCommon.cancel(sess, sesLvl);

					if ( succ ) {
						if (sesLvl)
							sessRow = String.format("terminated session: %d, %d", sId, stId);
						else 
							sessRow = String.format("cancelled query: %d, %d", sId, stId);
					}
					else {
						if (sesLvl)
						sessRow= String.format("terminate: %d, %d failed", sId,stId);
						else 
						sessRow= String.format("cancel query: %d, %d failed", sId,stId);
					}

					// A single id yields exactly one row as the reply.
					reply=sessRow;
				}
				
				((CancelSessions)o).setMsgType((byte) 2);
				((CancelSessions)o).setReply(reply);
				session.setLastOutputMessage((Message)o);
				session.setTerminated();
				processOutput(inBox);
				this.comCommon.terminateSession(session);
	
				resetLocalSessionInfo();
			}
			else {
				Message cancelM = new ErrorMessage(-107, "Cancel: no request specified");

				session.setLastOutputMessage(cancelM);
				session.setTerminated();
				processOutput(inBox);
				
				this.comCommon.terminateSession(session);

				resetLocalSessionInfo();
				return;
			}
			break;
		}
			
			
		case Message.MSG_READY_4_QUERY: { // ready for query
			Message readyret =null;
			
			Ready4queryMessage rfq = (Ready4queryMessage)msg;
			boolean isReady=false;
			
			// The port type picks the readiness check: MDX, XML or SSL, with any other value
			// checking that all cubes are loaded. Either way the reply is a success carrying 'Ok!'
			// or 'Nok'.
			if ( rfq.getPortType().equals("MDX") ) {
				isReady = comCommon.isReady4query();
			}
			else if ( rfq.getPortType().equals("XML") ) {
				isReady = comCommon.isReady4XMLAquery();
			}
			else if ( rfq.getPortType().equals("SSL") ) {
				isReady = comCommon.isReady4SSLquery();
			}
			else {
				//ALL
				isReady = comCommon.areAllCubesLoaded();
			}
			
			if ( isReady )
				readyret = new SuccessMessage ("Ok!");
			else
				readyret = new SuccessMessage ("Nok");
			
			session.setLastOutputMessage(readyret);
			session.setTerminated();
			processOutput(inBox);
			
			this.comCommon.terminateSession(session);

			resetLocalSessionInfo();
			break;
		}
		case Message.MSG_ADMIN_UPDATE_SERVER_CONFIG: // update cube server config
		{
			Message updateServerCfg = null;
			
			// Config updates need the server ready for queries; code 16 identifies this command in
			// logs 102 and 1081.
			if ( ! comCommon.isReady4query()) {
				updateServerCfg = new ErrorMessage(-109, NOT_READY_MSG);
				session.setLastOutputMessage(updateServerCfg);
				session.setTerminated();
				processOutput(inBox);
				comCommon.getLog().print(102, 16);
				this.comCommon.terminateSession(session);
				resetLocalSessionInfo();
				return;
			}
			
			if ( comCommon.getSec().isActive()) {
				UpdateServerConfigMessage uscm = (UpdateServerConfigMessage)msg;
				String uscmu = uscm.getAdminUser(); if (uscmu == null) uscmu = "";
				String uscmp = uscm.getAdminPassword(); if (uscmp == null) uscmp = "";
				session.setUserName(uscmu); 
				session.setPassword(uscmp);
				if (comCommon.getSec().authenticateAdminConnection() < 0) {
					updateServerCfg = new ErrorMessage(-105, "Cannot update cube server config for user: " + uscmu 
							+ " due to authentication failure.");
					session.setLastOutputMessage(updateServerCfg);
					session.setTerminated();
					processOutput(inBox);
					
					comCommon.getLog().print(1081, uscmu, 16);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
			}
			try {
				UpdateServerConfigMessage uscmsg = (UpdateServerConfigMessage)msg;
				// Only commands starting with max_cells or max_nonempty_cells change anything; any
				// other command still gets a success reply.
				String cmd = uscmsg.getCommand();
				
				DataSource dataSource = this.comCommon.getCommon().getDataSource();
				
				if(cmd.startsWith("max_cells"))
				{
					// The value starts one character after the name, skipping a separator, so
					// 'max_cells 500' yields '500'. 'default' in any case means 1,000,000. A
					// command that is exactly 'max_cells' throws from substring, and the catch
					// turns that into an error reply.
					String paramName = "max_cells";
					// change maximum value for maxcells
					String paramValue = cmd.substring(paramName.length()+1);
					Long lValue = null;
					if (paramValue.equalsIgnoreCase("default"))
					{
						// reset to default
						lValue = 1000000L;
					}
					else
					{
						StringBuffer reason = new StringBuffer();
						// validateParamValue returns null on rejection and writes why into reason.
						// That is logged as 90169 and thrown, and the catch turns it into the
						// reply, leaving the setting unchanged.
						lValue = (Long)DataSource.validateParamValue(paramName, paramValue, reason);
						if (lValue == null)
						{
							comCommon.getLog().print(90169, 
									new Object[] {comCommon.getCommon().getServerName(), paramName, paramValue, reason.toString()});
							throw new AdminException.	
							SrvInvalidParamValueException(comCommon.getCommon().getClientLocale(null), paramName, paramValue, reason.toString());
						}
					}
					// The value is stored as a decimal string, and 90168 logs the setting as read
					// back from the data source.
					dataSource.setMaxCells(lValue.toString());
					comCommon.getLog().print(90168, 
							new Object[] {comCommon.getCommon().getServerName(), paramName, dataSource.getMaxCells()});				
				}
				else if (cmd.startsWith("max_nonempty_cells"))
				{
					// Same parsing, default and validation as max_cells, applied to the non-empty
					// cell limit.
					String paramName = "max_nonempty_cells";
					// change maximum value for max_nonempty_cells
					String paramValue = cmd.substring(paramName.length()+1);
					Long lValue = null;
					if (paramValue.equalsIgnoreCase("default"))
					{
						// reset to default
						lValue = 1000000L;
					}
					else
					{
						StringBuffer reason = new StringBuffer();
						lValue = (Long)DataSource.validateParamValue(paramName, paramValue, reason);
						if (lValue == null)
						{
							comCommon.getLog().print(90169, 
									new Object[] {comCommon.getCommon().getServerName(), paramName, paramValue, reason.toString()});
							throw new AdminException.SrvInvalidParamValueException(comCommon.getCommon().getClientLocale(null), paramName, paramValue, reason.toString());
						}
					}
					dataSource.setMaxNonemptyCells(lValue.toString());
					comCommon.getLog().print(90168, 
							new Object[] {comCommon.getCommon().getServerName(), paramName, dataSource.getMaxNonemptyCells()});							
				}
				
				updateServerCfg = new SuccessMessage ();
			}
			catch (Exception e)
			{
				updateServerCfg = new ErrorMessage(e);
			}
			
			session.setLastOutputMessage(updateServerCfg);
			session.setTerminated();
			processOutput(inBox);
			
			this.comCommon.terminateSession(session);
			resetLocalSessionInfo();
			break;			
		}
		case Message.MSG_ADMIN_STAT_JVM: { // JVM memory statistics
			// Memory figures are taken before authentication and shown in whole megabytes by
			// integer division; for example, 3,670,016 used bytes show as 3 Mb.
			CommonFunctions.printMemoryUsage("recv_stat_jvm_msg");
			long total = java.lang.Runtime.getRuntime().totalMemory();
			long free = java.lang.Runtime.getRuntime().freeMemory();
			long used = total - free;
			long max = java.lang.Runtime.getRuntime().maxMemory();
			String retString =  
				"Used Memory  : " + (used/(1024*1024)) + " Mb\n"+
				"Free Memory  : " + (free/(1024*1024)) + " Mb\n"+
				"Total Memory : " + (total/(1024*1024)) + " Mb\n"+
				"Max Memory   : " + (max/(1024*1024)) + " Mb\n";
			
			Message jvmStat =null;
			// Sets the thread-local session again before authenticating; call() had already set
			// it.
			this.comCommon.getCommon().setLocal(this.session);
			if ( comCommon.getSec().isActive()) {
				StatJVMMessage rss = (StatJVMMessage)msg;
				String rssu = rss.getUid(); if (rssu == null) rssu = "";
				String rssp = rss.getPwd(); if (rssp == null) rssp = "";
				session.setUserName(rssu); 
				session.setPassword(rssp);
				if (comCommon.getSec().authenticateAdminConnection() < 0) {
					jvmStat = new ErrorMessage(-105, "Cannot return memory usage because of user: " + rssu 
							+ " authentication failure.");
					session.setLastOutputMessage(jvmStat);
					session.setTerminated();
					processOutput(inBox);
					
					comCommon.getLog().print(1081, rssu, 10);
					
					this.comCommon.terminateSession(session);
					resetLocalSessionInfo();
					return;
				}
			}
			jvmStat = new SuccessMessage (retString);
			
			session.setLastOutputMessage(jvmStat);
			session.setTerminated();
			processOutput(inBox);
			
			this.comCommon.terminateSession(session);

			resetLocalSessionInfo();
			break;
		}

		default: {
			// Unknown admin ids only trip the assertion; with assertions disabled the switch does
			// nothing and only the trace runs.
			assert (false);
		}
		}
		
		// Branches that return early, such as failed authentication or invalid show and cancel
		// requests, skip this trace.
		if (this.comCommon.traceEnabled())
			ComCommon.traceAdminInMsg(session);
		
		return;

	}
}
