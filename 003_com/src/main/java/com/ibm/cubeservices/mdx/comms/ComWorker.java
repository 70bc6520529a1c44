/*
 * Runs one step of a client session's exchange as a Callable: call() either reads and dispatches
 * an incoming message or writes the reply the session already holds. Input is unwrapped into a
 * message box borrowed from the pool that the shared ComCommon keeps for the worker's type. The
 * decoded message then goes by id to the query handler or the admin handler, depending on whether
 * the session is a query session. Handlers store a reply as the session's last output message and
 * call processOutput, which wraps it into a box, hands the box back and clears the per-thread
 * session binding. Query executions that launch, and XMLA requests whose servlet gives no
 * response, hand their box to the query pool instead of replying here.
 */
package com.ibm.cubeservices.mdx.comms;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.compiler.ServerFunctions;
import com.norbevia.cubics.providers.cubingservices.CSCube;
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
import com.ibm.cubeservices.mdx.server.CubeServer;
import com.ibm.cubeservices.mdx.server.CubingEngine;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequest;

import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Implements Callable so a FutureTask can run it, and the Session returned is the one set through
 * setSession. clone() copies fields one by one, so a clone shares the original's session reference
 * until setSession replaces it.
 */
public class ComWorker implements Callable<Session>, Cloneable {
	/**
	 * Unwrap and wrap results are compared against this value, and any other value is stored as
	 * the session error. It is static and not final, so all workers share one value.
	 */
	private static int OK = 0;
	
	/**
	 * All accessors below delegate to this session: op, task and output flag live on the Session,
	 * not on the worker, so they throw NullPointerException while it is still null.
	 */
	private Session session = null;
	/**
	 * Static, so every ComWorker uses whichever ComCommon the most recent constructor call stored;
	 * it supplies the box pools, log, security, services and the shared current-session slot.
	 */
	private static ComCommon com;
	/**
	 * Reply text for the XMLA start, XMLA stop and config update commands when the server is not
	 * ready for queries.
	 */
	private static final String NOT_READY_MSG = "Cannot proccess command at this time, try again later.";
    
	/**
	 * Assigns the static field, so this replaces the ComCommon seen by every existing instance as
	 * well.
	 */
	public ComWorker(ComCommon comCommon) {
		com = comCommon;
	}

	@Override
	public Object clone() {
        try {
        	ComWorker newWork = (ComWorker) super.clone();
			return newWork;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
	}

	protected void setSession(final Session p_session) {
		session = p_session;
	}
	
	/**
	 * The op code is stored on the session, so processInput can reread it after unwrapping and see
	 * a value set during the unwrap.
	 */
	protected int getComWorkerOp() {
		return session.getOp();
	}
	protected void setComWorkerOp(final int op) {
		session.setOp(op);
	}
	
	protected FutureTask<Session> getComTask() {
		return session.getTask();
	}

	protected void setComTask(FutureTask<Session> comTask) {
		session.setTask(comTask);
	}
	
	/**
	 * Picks the box pool and the log wording: 2 for a query session, 4 for any other (admin)
	 * session. An admin session therefore gets its box from com.getComMsgBox(4).
	 */
	protected int getComWorkerType() {
		int t = 4;
		if (session.isQuerySession()) {
			t = 2;
		}
		return t; 
	}

	/**
	 * True when this run should write the session's pending reply rather than read new input;
	 * call() branches on it.
	 */
	protected boolean isOutput() {
		return session.isOutput();
	}
	
	protected void setOutput(boolean flag) {
		session.setOutput(flag);
	}
	
	/**
	 * Registers the session as current in the shared common object and stamps it with this
	 * thread's id from server info. Each exit of processInput and processOutput undoes this
	 * through resetLocalSessionInfo.
	 */
	private void setLocalSessionInfo() {
		com.getCommon().setLocal(session);
		session.setThreadID(com.getCommon().getServerInfo().getTID());
	}
	
	private void resetLocalSessionInfo() {
		// Clears the current-session slot so later work on the same thread does not pick up this
		// session.
		com.getCommon().setLocal(null);
		session.setThreadID(0); // reset tid to disassociate it from this session 
	}

	/* process a com call asyncronously
	 * @see java.util.concurrent.Callable#call()
	 */
	public Session call() throws Exception {
		// Binding comes first so that both paths run with the session registered and carrying this
		// thread's id.
		setLocalSessionInfo();
		if (isOutput()) {
			if (com.traceEnabled()) {
				ComCommon.traceStartOutput(session);
			}
			// Passing null makes processOutput take a fresh box from the pool instead of reusing
			// an input box.
			return processOutput(null);
		}
			
		if (com.traceEnabled()) {
		    ComCommon.traceStartInput(session);
	    }
		// Returns the same session object after reading and dispatching one message.
		return processInput();
	}
	
	/**
	 * Unless the server is shutting down, logs a general line (2209 for query-type workers, 2210
	 * otherwise), then a detail line with id, statement id, status, op, last error, unavailable
	 * count and command, and terminates the session.
	 */
	protected void execRejected() {
	    if (ComCommon.isShutDown()) {
			return;
	    }
		if (Session.isQueryType(getComWorkerType())) {
			com.getLog().print(2209);
		} else {
			com.getLog().print(2210);
		}
		long id = session.getId();
		int sId = session.getStatmentId();
		int status = session.getStatus();
		int currentOp = session.getOp();
		int lastError = session.getError();
		int unav = session.getTimesUnavailable();
		String command = session.getCommand();
		// A null command is logged as "?" so the detail message still gets its last argument.
		String c = command == null ? "?" : command;
		// The detail code comes from two flags, query or admin and output or input; for example,
		// an admin session on an output run logs 2213.
		if (session.isQuerySession()) {
			if (isOutput()) {
				com.getLog().print(2211, id, sId, status, currentOp, lastError, unav, c);
			} else {
				com.getLog().print(2212, id, sId, status, currentOp, lastError, unav, c);
			}
		} else {
			if (isOutput()) {
				com.getLog().print(2213, id, sId, status, currentOp, lastError, unav, c);
			} else {
				com.getLog().print(2214, id, sId, status, currentOp, lastError, unav, c);
			}
		}
		
		com.terminateSession(session);
		
	}
	
	/**
	 * Reads one request. It marks op 7 and stops with status 1024 during shutdown, borrows a box
	 * and unwraps the wire data into the session's last input message. On success it sets status
	 * 256 and dispatches to the query or admin handler. Failures terminate the session, and every
	 * exit clears the thread binding.
	 */
	private Session processInput() {
		setComWorkerOp(7);
        if (ComCommon.isShutDown()) {
		     // During shutdown no box is taken, so nothing has to be returned before terminating.
		     session.setStatus(1024);
		     com.terminateSession(session);
		     resetLocalSessionInfo();
		     return session;
	     }
		
		// The box comes from the pool for this worker's type and must go back through returnMsgBox
		// or returnQueryMsgBox once used.
		ComMsgBox inBox = com.getComMsgBox(getComWorkerType());
		// If the pool gives no box, error 46 is recorded under op 7 and the session ends; there is
		// no box to return.
		if (inBox == null) {
			session.setSessError(7, 46);
			com.terminateSession(session);
		    resetLocalSessionInfo();
			return session;
		}
		// Op moves to 5 just before unwrapping, so reading 10 afterwards means something set it
		// during the unwrap.
		setComWorkerOp(5);
		int inStatus = 0;
		// XMLA query sessions use the XMLA-specific unwrap; either unwrap returns OK (0) or an
		// error code.
		if (session.isXMLAquerySession()) {
			inStatus = inBox.unwrapXMLAMsg(session);
		} else {
			inStatus = inBox.unwrapMsg(session);
		}
	    // An op of 10 after unwrapping abandons the request: the box goes back to the pool and the
	    // session ends without a recorded error.
	    if (getComWorkerOp() == 10) {
			com.returnMsgBox(inBox);
			com.terminateSession(session);
		    resetLocalSessionInfo();
			return session;
	    }
		// A nonzero unwrap status becomes the session error under op 7; for example, status 12
		// gives setSessError(7, 12). The box is returned first.
		if (inStatus != OK) {
			session.setSessError(7, inStatus);
		    com.returnMsgBox(inBox);
			com.terminateSession(session);
		    resetLocalSessionInfo();
			return session;
		}
	    // Status 256 marks the input as accepted before the handler runs; processOutput later sets
	    // 512 once a reply is wrapped.
	    session.setStatus(256);
		if (session.isQuerySession()) {
	    	processQueryInputMsg(inBox);
	    } else {
	    	processAdminInputMsg(inBox);
	    }
	    resetLocalSessionInfo();
	    return session;
	}
	
	/**
	 * Writes the session's last output message. Handlers pass their input box, which is reset and
	 * reused so one box serves both directions; call() passes null, and a box is then taken from
	 * the pool. After wrapping, the box is returned, and a session not marked terminated has its
	 * status zeroed.
	 */
	private Session processOutput(ComMsgBox usedBox) {
		// Op 9 while a box is obtained and op 8 once wrapping starts; failures are recorded under
		// op 9.
		setComWorkerOp(9);
	    if (ComCommon.isShutDown()) {
			session.setStatus(1024);
			com.terminateSession(session);
		    resetLocalSessionInfo();
			return session;
	    }
		
		ComMsgBox outBox = usedBox;
		if (outBox == null) {
			outBox = com.getComMsgBox(getComWorkerType());
		} else {
			outBox.reset();
		}
		// Only reachable when the pool returned null; error 46 is recorded under op 9.
		if (outBox == null) {
			session.setSessError(9, 46);
			com.terminateSession(session);
		    resetLocalSessionInfo();
			return session;
		}
			
		setComWorkerOp(8);
		int outStatus = 0;
		if (session.isXMLAquerySession()) {
			outStatus = outBox.wrapXMLAMsg(session);
		} else {
		    outStatus = outBox.wrapMsg(session);	
		}
		// On wrap failure the box is still handed back before the session is terminated.
		if (outStatus != OK) {
			session.setSessError(9, outStatus);
			com.returnMsgBox(outBox);
			com.terminateSession(session);
		    resetLocalSessionInfo();
			return session;
		}
		// Status 512 records a written reply. The box is returned before tracing because the trace
		// call takes only the session.
		session.setStatus(512);
		com.returnMsgBox(outBox);
		
		if (com.traceEnabled()) {
		    ComCommon.traceOutMsg(session);
		}
		
		// Terminated sessions keep their final status; live ones have it zeroed before their next
		// request.
		if (session.isTerminated()) {
			resetLocalSessionInfo();
			return session;
		} else {	
		    session.zeroutStatus();
		}
		resetLocalSessionInfo();
		return session;
    }
    
	/**
	 * Handles one message from a query session, chosen by message id. Most cases build a reply,
	 * store it as last output and write it with the same box through processOutput. A launched
	 * execution, or an XMLA request that yields no response, instead hands the box to the query
	 * pool and sets forwarded. The forwarded and isQuery flags feed only the trace line at the
	 * end.
	 */
	private void processQueryInputMsg(ComMsgBox inBox) {
		Message msg = session.getLastInputMessage();
		byte msgId = msg.getMsgID();
		boolean forwarded = false;
		boolean isQuery = false;
		switch(msgId) {
		    // Connect: the session checks the ConnectMessage and builds an acknowledgment. A
		    // refusal flagged as a bad version is replaced by a ProtocolMismatchError reply naming
		    // the client's protocol version.
		    case 11:
		    	ConnectMessage imsg = (ConnectMessage) msg; // connect message
		    	ConnectAckMessage omsg = session.connect(imsg);
		    	if (!omsg.acknowleged() && omsg.badVersion()) {
					Exception e = new CubeException.ProtocolMismatchError(imsg.getProtocolVersion(), 7);
					ErrorMessage emsg  = new ErrorMessage(e);
					session.setLastOutputMessage(emsg);
				} else {
					session.setLastOutputMessage(omsg);
				}
		    	com.getCommon().setLocal(null);
		    	processOutput(inBox);
		    	
		        // A refused connect is terminated only after processOutput has written the reply,
		        // so the client still receives the refusal or version error.
		        if (!omsg.acknowleged()) {
		        	com.terminateSession(session);
				    resetLocalSessionInfo();
		        }
				break;
		    // Disconnect: replies with a plain success message; the session is not terminated in
		    // this case.
		    case 13:
		    	Message disconnMsg = new SuccessMessage();
		    	session.setLastOutputMessage(disconnMsg);
		    	processOutput(inBox);
		    	break;
		    // Cube list: an exception from the cube provider becomes an ErrorMessage carrying it;
		    // otherwise the deployed cube names are sent.
		    case 21:
		    	Message cubesMsg;
		    	Exception ex = null;
		        String[] cubes;
				try {
					cubes = com.getCubics().getDeployedCubeNames();
				} catch (Exception e) {
					cubes = null;
					ex = e;
				}
				
		        if (cubes == null) {
					cubesMsg = new ErrorMessage(ex);
		        } else {
		        	cubesMsg = new CubesMessage(cubes);
		        }
		        session.setLastOutputMessage(cubesMsg);
		        processOutput(inBox);
		    	break;
		    // Metadata: the security check on the cube name runs first, and its exception becomes
		    // the reply. Only when it passes is the cube looked up and the session prepared for
		    // querying it.
		    case 26:
		    	CubeMetaDataMessage md = (CubeMetaDataMessage) msg;
		    	String cubeName = md.getCubeName();
		    	CSCube cube = null;
		    	ex = null;
				Message mdMsg = null;
				try {
					com.getSec().cubeAccess(0, cubeName);
				} catch (Exception ie) {
					mdMsg = new ErrorMessage(ie);
				}
				// A still-null mdMsg means access was granted.
				if (mdMsg == null) {
					try {
						cube = (CSCube)com.getCubics().getCubeByName(cubeName);
						com.getCubics().initializeSessionForQuery(session, cube);
					} catch (Exception ie) {
						cube = null;
						ex = ie;
					}
					if (cube != null) {
						mdMsg = new CubeMetaDataMessage(cube);
					} else {
						mdMsg = new ErrorMessage(ex);
					}
				}
				session.setLastOutputMessage(mdMsg);
		        processOutput(inBox);
		    	break;
		    // Cube status: after the same access check, the cube is looked up, the session
		    // prepared, and the client's start date and last schema update are passed to
		    // CubingEngine.getCubeStatus; any failure becomes an ErrorMessage.
		    case 28:
		    	CubeStatusMessage cubeStatus = (CubeStatusMessage) msg;
				Message cubeStatusMsg = null;
		    	cubeName = cubeStatus.getCubeName();
				try {
					com.getSec().cubeAccess(0, cubeName);
				} catch (Exception ie) {
					cubeStatusMsg = new ErrorMessage(ie);
				}
				if (cubeStatusMsg == null) {
					Date startDateOnClient = cubeStatus.getStartDate();
					Date lastSchemaUpdateOnClient = cubeStatus.getLastSchemaUpdate();
					
					try {
						session.getConnection();
						cube = (CSCube)com.getCubics().getCubeByName(cubeName);
						com.getCubics().initializeSessionForQuery(session, cube);						
						cubeStatusMsg = CubingEngine.getCubeStatus(cube, startDateOnClient, lastSchemaUpdateOnClient);
					} catch (Exception ie) {
						cubeStatusMsg = new ErrorMessage(ie);
					}
				}
				session.setLastOutputMessage(cubeStatusMsg);
		        processOutput(inBox);
		    	break;
		    // Member set: after the access check, the relation, calculated-member flag and
		    // metadata object name from the request go to CubingEngine.getMemberSet; a failure in
		    // the lookup or the call becomes an ErrorMessage.
		    case 29:
		    	MemberSetMessage ms = (MemberSetMessage) msg;
				Message msMsg = null;
		    	cubeName = ms.getCubeName();
				try {
					com.getSec().cubeAccess(0, cubeName);
				} catch (Exception ie) {
					msMsg = new ErrorMessage(ie);
				}
				if (msMsg == null) {
					int relation = ms.getRelation();
					boolean includeCalcMembers = ms.getIncludeCalcMembers();
					String mdObjName = ms.getmetadataObjectName();
					
					try {
						cube = (CSCube)com.getCubics().getCubeByName(cubeName);
						com.getCubics().initializeSessionForQuery(session, cube);	
						msMsg = CubingEngine.getMemberSet(cube, relation, includeCalcMembers, mdObjName);
					} catch (Exception ex2) {
						msMsg = new ErrorMessage(ex2);
					}
				}
				session.setLastOutputMessage(msMsg);
		        processOutput(inBox);
		    	break;
		    // Execute: the command text is stored on the session. Text starting with "+" goes to
		    // the loader service with op 9; anything else goes to the query service and counts as
		    // a query. For example, "+abc" is a load and "SELECT ..." is a query.
		    case 31:
		    	String command = ((ExecuteMessage) msg).getQuery();
		    	session.setCommand(command);
		    	boolean launched;
		    	if (!command.startsWith("+")) {
		    		launched = com.getQueryService().execQuery(session);
		    		isQuery = true;
		    	} else {
		    		com.getLoader();
		    		session.setOp(9);
		    		launched = com.getLoaderService().execLoader(session);
		    	}
		    	
		    	// A failed launch clears the session's task and replies with an error. If the
		    	// session was cancelled, its cube context is reset and a cancel error is sent;
		    	// otherwise it is a launch error tagged QUERY or LOAD.
		    	if (!launched) {
		    		session.setTask(null);
			    	CubeException exm = null;
			    	if (session.isCancelled()) {
			    		session.resetCubeContext();
			    		exm = new CubeException.CancelException(session);
			    	} else {
			    		if (isQuery) {
			    			exm = new CubeException.LaunchException("QUERY");
			    		} else {
			    			exm = new CubeException.LaunchException("LOAD");
			    		}
			    	}
					session.setLastOutputMessage(new ErrorMessage(exm));
					processOutput(inBox);
		    	} else {
					com.returnQueryMsgBox(inBox);
			    	forwarded = true;
		    	}
		    	break;
		    // Requests for axis info, and below for cell data, are answered with error -102 naming
		    // the operation.
		    case 33:
		    	Message fetchAxesMsg = new ErrorMessage(-102, "fetch axis info");
		    	session.setLastOutputMessage(fetchAxesMsg);
		        processOutput(inBox);
		        break;
		    case 34:
		    	Message fetcCellsMsg = new ErrorMessage(-102, "fetch cell data");
		    	session.setLastOutputMessage(fetcCellsMsg);
		        processOutput(inBox);
		        break;					
		    // Replies with the server's function list from ServerFunctions.FUNCTIONS.
		    case 42:
		    	Message functionsMsg = new FunctionsMessage(ServerFunctions.FUNCTIONS);
				session.setLastOutputMessage(functionsMsg);
				processOutput(inBox);
		    	break;
		    // V5 execute: the request arrives as an input stream and always goes to the query
		    // service, with the same failure handling as the query branch of execute. isQuery
		    // stays false here, so the trace line does not count it as a query.
		    case 52:
		    	InputStream v5Stream = ((ExecuteV5Message) msg).getV5Stream();
		    	session.setCommandStream(v5Stream);
		    	launched = com.getQueryService().execQuery(session);
		    	
		    	if (!launched) {
		    		session.setTask(null);
			    	CubeException exm = null;
			    	if (session.isCancelled()) {
			    		session.resetCubeContext();
			    		exm = new CubeException.CancelException(session);
			    	} else {
			    		exm = new CubeException.LaunchException("QUERY");
			    	}
			    	session.setLastOutputMessage(new ErrorMessage(exm));
			    	processOutput(inBox);
		    	} else {
					com.returnQueryMsgBox(inBox);
			    	forwarded = true;
		    	}
		    	break;
		    // XMLA: a message already carrying a nonzero status is echoed back as a response.
		    // Otherwise the named servlet must exist (else status 63), and the SOAP action must be
		    // non-empty (else 65) and supported by that servlet (else 66) before the servlet
		    // processes it.
		    case 55:
				XMLAMessage m = (XMLAMessage)msg;
				XMLAResponseMessage rm = null;
				if (m.getStatus() != 0) {
					rm = new XMLAResponseMessage(m);
				} else {
					Servlet servlet = com.getServlet(m.getServletName());
					if (servlet == null) {
						m.setStatus(63);
						rm = new XMLAResponseMessage(m);
					} else {
						String action = m.getSOAPaction();
						if (action == null || action.length() == 0) {
							m.setStatus(65);
							rm = new XMLAResponseMessage(m);
						} else if (!servlet.isSupportedAction(action)) {
							m.setStatus(66);
							rm = new XMLAResponseMessage(m);
						} else {
							isQuery = m.isQueryMessage();
							rm = servlet.processMessage(m, session);
						}
					}
				}
				
				// A null response from the servlet means no reply is written now; the box returns
				// to the query pool and the request counts as forwarded.
				if (rm != null) {
					session.setLastOutputMessage(rm);
					processOutput(inBox);
				} else {
					com.returnQueryMsgBox(inBox);
			    	forwarded = true;
				}
		    	break;
		    // Unknown ids fail the assertion only when assertions are enabled; otherwise no reply
		    // is written.
		    default:
		    	assert(false);
		}
		
		if (com.traceEnabled()) {
			ComCommon.traceQueryInMsg(session, forwarded, isQuery);
	    }
	}

	
	/**
	 * Handles one message from an admin session. Most commands share one shape. When security is
	 * active, the message's user and password (null read as empty) are put on the session and
	 * checked with authenticateAdminConnection. A negative result sends error -105, logs 1081 with
	 * the user and a per-command number, ends the session and returns. Otherwise the command runs,
	 * and its reply is sent with setTerminated called first.
	 */
	private void processAdminInputMsg(ComMsgBox inBox) {
		Message msg = session.getLastInputMessage();
		byte msgId = msg.getMsgID();
		switch(msgId) {
		    case 36:
		    	Message shut = null;
		    	if (com.getSec().isActive()) {
		    		ShutdownServerMessage ssm = (ShutdownServerMessage)msg; 
		    		String ssmu = ssm.getUid();
		    		if (ssmu == null) {
		    			ssmu = "";
		    		}
		    		String ssmp = ssm.getPwd();
		    		if (ssmp == null) {
		    			ssmp = "";
		    		}
		    		session.setUserName(ssmu);
		    		session.setPassword(ssmp);	
					// Here the refusal is logged with the number 5; the shutdown itself never
					// runs.
					if (com.getSec().authenticateAdminConnection() < 0) {
						shut = new ErrorMessage(-105, "Cannot shutdown because of user: " + ssmu + " authentication failure.");
						session.setLastOutputMessage(shut);
						session.setTerminated();
						processOutput(inBox);
						com.getLog().print(1081, ssmu, 5);	
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
		    		}				
		    	}
		    	
		    	// When ready for queries, stale XMLA connections and terminated sessions are
		    	// cleared first so they are not counted. Shutdown goes ahead only if at most one
		    	// session remains; otherwise error -103 quotes the count, for example "has 3
		    	// active sessions".
		    	if (com.isReady4query()) {
			    	// before shutting down we clean up all stale connections.
					XMLARequest.removeStaleConnections();
		    		
			    	com.removeTerminatedSessions();

		    		int numOfSess = com.getNumOfSessions();
		    		if (numOfSess > 1) {
						shut = new ErrorMessage(-103, "Cannot shutdown because cube server has " + numOfSess + " active sessions");
						session.setLastOutputMessage(shut);
						session.setTerminated();
						processOutput(inBox);
						com.getLog().print(2239, numOfSess);
						com.terminateSession(session);
					    resetLocalSessionInfo();
						break;
		    		}
					shut = new SuccessMessage();
					session.setLastOutputMessage(shut);
					session.setTerminated();
					processOutput(inBox);
		    		com.getLog().print(2240, com.getCommon().getServerName());
					// The success reply is already written; the thread waits one second before
					// com.shutdown(), and an interrupt only cuts the wait short.
					try {
			        	Thread.sleep(1000L);
			        } catch (InterruptedException ie) {}
				    com.shutdown();
				    break;
		    	}
		    	// Not ready for queries: the server is marked inactive and stopped through
		    	// CubeServer.shutdownServer rather than com.shutdown().
		    	com.setInactive();
				shut = new SuccessMessage();
				session.setLastOutputMessage(shut);
				session.setTerminated();
				processOutput(inBox);
		    	com.getLog().print(2240, com.getCommon().getServerName());	
				try {
		        	Thread.sleep(1000L);
		        } catch (InterruptedException ie) {
		        }
		    	CubeServer.shutdownServer();
		    	break;
		    // Refresh logger: after the reply, message 90048 is sent with the server name and
		    // updateLoggers is called.
		    case 37:
		    	Message refreshSuccess = null;
		    	if (com.getSec().isActive()) {
			    	RefreshServerLogger arl = (RefreshServerLogger)msg; 
		    		String arlu = arl.getUid();
		    		if (arlu == null) {
		    			arlu = "";
		    		}
		    		String arlp = arl.getPwd();
		    		if (arlp == null) {
		    			arlp = "";
		    		}
		    		session.setUserName(arlu);
		    		session.setPassword(arlp);	
			    	if (com.getSec().authenticateAdminConnection() < 0) {
						refreshSuccess = new ErrorMessage(-105, "Cannot refresh log because of user: " + arlu + " authentication failure.");
						session.setLastOutputMessage(refreshSuccess);
						session.setTerminated();
						processOutput(inBox);					
						com.getLog().print(1081, arlu, 6);	
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
			    	}
		    	}
				refreshSuccess = new SuccessMessage();
				session.setLastOutputMessage(refreshSuccess);
				session.setTerminated();
				processOutput(inBox);
		    	com.getLog().send(90048, com.getCommon().getServerName());	
				com.getLog().updateLoggers();
				com.terminateSession(session);
			    resetLocalSessionInfo();
		    	break;
		    // Console log toggle: the reply is written before the change is applied. The
		    // destination picks the logger, and its sign sets the direction: negative turns
		    // console output off, zero or positive turns it on.
		    case 38:
		    	Message consoleSuccess = null;
		    	if (com.getSec().isActive()) {
			    	ChangeServerConsLog acl = (ChangeServerConsLog)msg; 
		    		String aclu = acl.getUid();
		    		if (aclu == null) {
		    			aclu = "";
		    		}
		    		String aclp = acl.getPwd();
		    		if (aclp == null) {
		    			aclp = "";
		    		}
		    		session.setUserName(aclu);
		    		session.setPassword(aclp);	
			    	if (com.getSec().authenticateAdminConnection() < 0) {
			    		consoleSuccess = new ErrorMessage(-105, "Cannot toggle console log for user: " + aclu + " due to authentication failure.");
						session.setLastOutputMessage(consoleSuccess);
						session.setTerminated();
						processOutput(inBox);						
						com.getLog().print(1081, aclu, 7);	
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
			    	}
		    	}
				consoleSuccess = new SuccessMessage();
				session.setLastOutputMessage(consoleSuccess);
				session.setTerminated();
				processOutput(inBox);
		    	ChangeServerConsLog cLog = (ChangeServerConsLog)msg; 
		    	int dest = cLog.getDestination();
		    	boolean turnOn = true;
		    	if (dest < 0) {
		    		turnOn = false;
		    	}   
		    	LogCommon lc = com.getLog();
		        MDXLogger lgr = lc.getLogger(dest);
		        boolean con = lgr.isConsoleOn();
		        String fn = lgr.getLoggerFileName();
		    	// Only a real change is logged as 90051 with the logger's file name; turning on a
		    	// console that is already on does nothing.
		    	if (turnOn) {
		    		if (!con) {
		    			lgr.consoleOn();
		    			com.getLog().print(90051, fn, "ON");
		    		}
		    	} else {
		    		if (con) {
		    			lgr.consoleOff();
		    			com.getLog().print(90051, fn, "OFF");
		    		}		    		
		    	}
				com.terminateSession(session);
			    resetLocalSessionInfo();
		    	break;
		    // Roll log file: after the reply, the destination's logger is rolled over. 90053 with
		    // its file name is logged only when rollFileOver returns true.
		    case 39:
		    	Message rollSuccess = null;
		    	if (com.getSec().isActive()) {
			    	RollLogFileCmd axl = (RollLogFileCmd)msg; 
		    		String axlu = axl.getUid();
		    		if (axlu == null) {
		    			axlu = "";
		    		}
		    		String axlp = axl.getPwd();
		    		if (axlp == null) {
		    			axlp = "";
		    		}
		    		session.setUserName(axlu);
		    		session.setPassword(axlp);	
			    	if (com.getSec().authenticateAdminConnection() < 0) {
			    		rollSuccess = new ErrorMessage(-105, "Cannot roll log because of user: " + axlu + " authentication failure.");
						session.setLastOutputMessage(rollSuccess);
						session.setTerminated();
						processOutput(inBox);						
						com.getLog().print(1081, axlu, 8);	
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
			    	}
		    	}
				rollSuccess = new SuccessMessage();
				session.setLastOutputMessage(rollSuccess);
				session.setTerminated();
				processOutput(inBox);
		    	RollLogFileCmd roll = (RollLogFileCmd)msg; 
		    	int dst = roll.getDestination();
		    	LogCommon l = com.getLog();
		        MDXLogger lg = l.getLogger(dst);
		    	if (lg.rollFileOver()) {
		    		String fnr = lg.getLoggerFileName();
		    		com.getLog().print(90053, fnr);	
		    	}
				com.terminateSession(session);
			    resetLocalSessionInfo();
		    	break;
		    // Trace change: the command's first character picks the component and its second the
		    // state, '0' for off and anything else for on. For example, "Q0" disables the query
		    // trace and "E1" enables the trace of com.getCubics().
		    case 40:
		    	Message traceSuccess = null;
		    	if (com.getSec().isActive()) {
			    	SetServerTrace atl = (SetServerTrace)msg; 
		    		String atlu = atl.getUid();
		    		if (atlu == null) {
		    			atlu = "";
		    		}
		    		String atlp = atl.getPwd();
		    		if (atlp == null) {
		    			atlp = "";
		    		}
		    		session.setUserName(atlu);
		    		session.setPassword(atlp);	
			    	if (com.getSec().authenticateAdminConnection() < 0) {
			    		traceSuccess = new ErrorMessage(-105, "Cannot change trace because of user: " + atlu + " authentication failure.");
						session.setLastOutputMessage(traceSuccess);
						session.setTerminated();
						processOutput(inBox);
						com.getLog().print(1081, atlu, 9);	
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
			    	}
		    	}
				traceSuccess = new SuccessMessage();
				session.setLastOutputMessage(traceSuccess);
				session.setTerminated();
				processOutput(inBox);

		    	SetServerTrace trcCMD = (SetServerTrace)msg; 
		    	String tcmd = trcCMD.getCommand();
		    	char ttype = tcmd.charAt(0); 
		    	if (ttype == 'C') {
			    	if (tcmd.charAt(1) == '0') {
			    		com.disableTrace();
				    	com.getLog().print(90073, "OFF");
			    	} else {
			    		com.enableTrace();
				    	com.getLog().print(90073, "ON");	
			    	}		    		
		    	} else if (ttype == 'E') {
			    	if (tcmd.charAt(1) == '0') {
			    		com.getCubics().disableTrace();
						com.getLog().print(90166, "OFF");
			    	} else {
			    		com.getCubics().enableTrace();
						com.getLog().print(90166, "ON");	
			    	}		    		
		    	} else if (ttype == 'A') {
			    	if (tcmd.charAt(1) == '0') {
			    		com.getSec().disableTrace();
						com.getLog().print(90157, "OFF");
			    	} else {
			    		com.getSec().enableTrace();
						com.getLog().print(90157, "ON");	
			    	}		    		
		    	} else if (ttype == 'Q') {
			    	if (tcmd.charAt(1) == '0') {
				    	com.getCommon().getQuery().disableTrace();
						com.getLog().print(90074, "OFF");
			    	} else {
				    	com.getCommon().getQuery().enableTrace();
						com.getLog().print(90074, "ON");	
			    	}		    		
		    	} else if (ttype == 'L') {
			    	if (tcmd.charAt(1) == '0') {
				    	com.getCommon().getLoader().disableTrace();
						com.getLog().print(90075, "OFF");
			    	} else {
				    	com.getCommon().getLoader().enableTrace();
						com.getLog().print(90075, "ON");	
			    	}		    		
		    	} else if (ttype == 'M') {
			    	if (tcmd.charAt(1) == '0') {
						com.getCommon().getQuery().disableMDXTrace();
						com.getLog().print(90076, "OFF");
			    	} else {
			    		com.getCommon().getQuery().enableMDXTrace();
						com.getLog().print(90076, "ON");	
			    	}		    		
		    	} else if (ttype == 'S') {
			    	if (tcmd.charAt(1) == '0') {
						com.getCommon().getQuery().disableSQLTrace();
						com.getLog().print(90077, "OFF");
			    	} else {
			    		com.getCommon().getQuery().enableSQLTrace();
						com.getLog().print(90077, "ON");	
			    	}		    		
		    	} else if (ttype == 'T') {
			    	if (tcmd.charAt(1) == '0') {
						com.getCommon().getCron().disableTrace();
						com.getLog().print(90124, "OFF");
			    	} else {
			    		com.getCommon().getCron().enableTrace();
						com.getLog().print(90124, "ON");	
			    	}		    		
		    	} else if (ttype == 'P') {
			    	String flgval = tcmd.substring(1);
			    	int ival = -1;
			    	try {
			    		ival = Integer.parseInt(flgval);
			    	} catch (NumberFormatException nfe) {
			    	}
			    	if (ival != -1 && ((ival & (~0x3F)) == 0)) {
						com.getCommon().getQuery().putStatsLevel(ival);
						com.getLog().print(90078, ival);
			    	}
		    	}
				com.terminateSession(session);
			    resetLocalSessionInfo();
		    	break;
		    // Ping: no authentication; the server status number is sent back as the success text,
		    // so status 3 gives "3".
		    case 41:
		    	Message pingreturn = null;
		    	int ping_status = com.getCommon().getServerStatus();
				pingreturn = new SuccessMessage(Integer.toString(ping_status));
				session.setLastOutputMessage(pingreturn);
				session.setTerminated();
				processOutput(inBox);
				com.terminateSession(session);
			    resetLocalSessionInfo();
		    	break;
		    // Refresh security: only with security active is the caller authenticated and security
		    // reinitialized, and a failed reinitialization answers -106. With security off the
		    // reply is success and nothing is reloaded.
		    case 43:
		    	Message refreshSec = null;
		    	if (com.getSec().isActive()) {
			    	RefreshServerSecurity rss = (RefreshServerSecurity)msg; 
		    		String rssu = rss.getAdminUser();
		    		if (rssu == null) {
		    			rssu = "";
		    		}
		    		String rssp = rss.getAdminPassword();
		    		if (rssp == null) {
		    			rssp = "";
		    		}
		    		session.setUserName(rssu);
		    		session.setPassword(rssp);	
			    	if (com.getSec().authenticateAdminConnection() < 0) {
			    		refreshSec = new ErrorMessage(-105, "Cannot refresh security for user: " + rssu + " due to authentication failure.");
						session.setLastOutputMessage(refreshSec);
						session.setTerminated();
						processOutput(inBox);						
						com.getLog().print(1081, rssu, 10);	
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
			    	}
			    	
					com.getLog().print(90158, com.getCommon().getServerName());	
					if (!com.getSec().reinitialized()) {
						refreshSec = new ErrorMessage(-106, "Security refresh failed.");
					} else {
						refreshSec = new SuccessMessage();
					}
		    	} else {
		    		refreshSec = new SuccessMessage();
		    	}
				session.setLastOutputMessage(refreshSec);
				session.setTerminated();
				processOutput(inBox);
				com.terminateSession(session);
			    resetLocalSessionInfo();
		    	break;
		    // XMLA start: readiness is checked before authentication and refused with -109 plus
		    // log 102. If the web server is not loaded, an exception is thrown and becomes the
		    // reply.
		    case 44:
		    	Message xmlaStart = null;
		    	if (!com.isReady4query()) {
		    		xmlaStart = new ErrorMessage(-109, NOT_READY_MSG);
					session.setLastOutputMessage(xmlaStart);
					session.setTerminated();
					processOutput(inBox);	
					com.getLog().print(102, 11);
					com.terminateSession(session);
				    resetLocalSessionInfo();
					return;
		    	}
		    	if (com.getSec().isActive()) {
			    	XMLAStartMessage xsm = (XMLAStartMessage)msg; 
		    		String xsmu = xsm.getAdminUser();
		    		if (xsmu == null) {
		    			xsmu = "";
		    		}
		    		String xsmp = xsm.getAdminPassword();
		    		if (xsmp == null) {
		    			xsmp = "";
		    		}
		    		session.setUserName(xsmu);
		    		session.setPassword(xsmp);	
			    	if (com.getSec().authenticateAdminConnection() < 0) {
			    		xmlaStart = new ErrorMessage(-105, "Cannot start XMLA service for user: " + xsmu + " due to authentication failure.");
						session.setLastOutputMessage(xmlaStart);
						session.setTerminated();
						processOutput(inBox);						
						com.getLog().print(1081, xsmu, 11);	
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
			    	}
		    	}
		    	try {
					if (!com.getCommon().isJettyOK()) {
						throw new CubeException.UnexpectedException("Jetty is not loaded");
					}
					com.getCommon().getJettyFacade().startJettyServer();
					xmlaStart = new SuccessMessage();
				} catch (Exception e) {
			    	xmlaStart = new ErrorMessage(e);
				}
				session.setLastOutputMessage(xmlaStart);
				session.setTerminated();
				processOutput(inBox);
				com.terminateSession(session);
			    resetLocalSessionInfo();
		    	break;
		    // XMLA stop follows the same readiness, authentication and loaded checks as start,
		    // then stops the same web server.
		    case 45:
		    	Message xmlaStop = null;
		    	if (!com.isReady4query()) {
		    		xmlaStop = new ErrorMessage(-109, NOT_READY_MSG);
					session.setLastOutputMessage(xmlaStop);
					session.setTerminated();
					processOutput(inBox);
					com.getLog().print(102, 12);
					com.terminateSession(session);
				    resetLocalSessionInfo();
					return;
		    	}
		    	if (com.getSec().isActive()) {
			    	XMLAStopMessage xsm = (XMLAStopMessage)msg; 
		    		String xsmu = xsm.getAdminUser();
		    		if (xsmu == null) {
		    			xsmu = "";
		    		}
		    		String xsmp = xsm.getAdminPassword();
		    		if (xsmp == null) {
		    			xsmp = "";
		    		}
		    		session.setUserName(xsmu);
		    		session.setPassword(xsmp);	
			    	if (com.getSec().authenticateAdminConnection() < 0) {
			    		xmlaStop = new ErrorMessage(-105, "Cannot stop XMLA service for user: " + xsmu + " due to authentication failure.");
						session.setLastOutputMessage(xmlaStop);
						session.setTerminated();
						processOutput(inBox);						
						com.getLog().print(1081, xsmu, 12);	
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
			    	}
		    	}
		    	try {
					if (!com.getCommon().isJettyOK()) {
						throw new CubeException.UnexpectedException("Jetty is not loaded");
					}
					com.getCommon().getJettyFacade().stopJettyServer();
					xmlaStop = new SuccessMessage();
				} catch (Exception e) {
			    	xmlaStop = new ErrorMessage(e);
				}
				session.setLastOutputMessage(xmlaStop);
				session.setTerminated();
				processOutput(inBox);
				com.terminateSession(session);
			    resetLocalSessionInfo();
		    	break;
		    // XMLA status: no readiness check; the status message from CubeServer is the reply,
		    // and any exception becomes an ErrorMessage.
		    case 46:
		    	Message xmlaStatus = null;
		    	if (com.getSec().isActive()) {
			    	XMLAStatusMessage xsm = (XMLAStatusMessage)msg; 
		    		String xsmu = xsm.getAdminUser();
		    		if (xsmu == null) {
		    			xsmu = "";
		    		}
		    		String xsmp = xsm.getAdminPassword();
		    		if (xsmp == null) {
		    			xsmp = "";
		    		}
		    		session.setUserName(xsmu);
		    		session.setPassword(xsmp);	
			    	if (com.getSec().authenticateAdminConnection() < 0) {
			    		xmlaStatus = new ErrorMessage(-105, "Cannot get XMLA status for user: " + xsmu + " due to authentication failure.");
						session.setLastOutputMessage(xmlaStatus);
						session.setTerminated();
						processOutput(inBox);						
						com.getLog().print(1081, xsmu, 13);	
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
			    	}
		    	}
		    	try {
					xmlaStatus = CubeServer.getXMLAStatus();
				} catch (Exception e) {
			    	xmlaStatus = new ErrorMessage(e);
				}
				session.setLastOutputMessage(xmlaStatus);
				session.setTerminated();
				processOutput(inBox);
				com.terminateSession(session);
			    resetLocalSessionInfo();
		    	break;
		    // Show sessions: the incoming message itself is reused as the reply, with type 2 and
		    // the reply text filled in.
		    case 47:
		    	Message showM = null;
		    	if (com.getSec().isActive()) {
			    	ShowSessions xshow = (ShowSessions)msg; 
		    		String showU = xshow.getAdminUser();
		    		if (showU == null) {
		    			showU = "";
		    		}
		    		String showP = xshow.getAdminPassword();
		    		if (showP == null) {
		    			showP = "";
		    		}
		    		session.setUserName(showU);
		    		session.setPassword(showP);	
			    	if (com.getSec().authenticateAdminConnection() < 0) {
			    		showM = new ErrorMessage(-105, "Cannot run show command for user: " + showU + " due to authentication failure.");
						session.setLastOutputMessage(showM);
						session.setTerminated();
						processOutput(inBox);						
						com.getLog().print(1081, showU, 14);	
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
			    	} else {
			    		showM = xshow;
			    	}
		    	}
		    	if (showM == null) {
		    		showM = msg;
		    	}

		    	Session sess = null;
		    	String sessRow = null;
		    	String reply = "";
		    	String request = ((ShowSessions)showM).getRequest();
		    	if (request != null) {
			    	// "all" (any case) joins the string form of every session with "!!" between
			    	// rows, so rows r1 and r2 give "r1!!r2"; each row is logged as 90171 and null
			    	// rows are skipped.
			    	if (request.equalsIgnoreCase("all")) {
		        		Enumeration<Session> allSess = com.getAllSessions();
		        		while (allSess.hasMoreElements()) {
		        			sess = allSess.nextElement();
		        			sessRow = sess.toString();
		    	        	if (sessRow != null) {
		    	        		if (reply.length() > 0) {
		    	        			reply += "!!" + sessRow;
		    	        		} else {
		    	        			reply += sessRow;
		    	        		}
				    	        com.getLog().printASCII(90171, sessRow);	
		    	        	}
		        		}
			    	} else {
			    		// Any other request must parse as a session id, or -107 is sent. An
			    		// unknown id still gets a type-2 reply with empty text.
			    		long sessId = -1;
			    		try {
			    			sessId = Long.parseLong(request);
			    		} catch (Exception e) {
							showM = new ErrorMessage(-107, "Show: invalid session id: " + request);
							session.setLastOutputMessage(showM);
							session.setTerminated();
							processOutput(inBox);
							com.terminateSession(session);
						    resetLocalSessionInfo();
							return;
			    		}
			    		
			    		sess = com.getSession(sessId);
		    			if (sess != null) {
		    				sessRow = sess.toString();
		    	        	if (sessRow != null) {
		    	        		reply = sessRow;
		    	        	}
				    	    com.getLog().printASCII(90171, sessRow);	
		        		}
			    	}
			    	((ShowSessions)showM).setMsgType((byte)2);
			    	((ShowSessions)showM).setReply(reply);
			    	session.setLastOutputMessage(showM);
					session.setTerminated();
					processOutput(inBox);
					com.terminateSession(session);
				    resetLocalSessionInfo();
			    } else {
		    		showM = new ErrorMessage(-107, "Show: no request specified");
			    	session.setLastOutputMessage(showM);
					session.setTerminated();
					processOutput(inBox);
					com.terminateSession(session);
				    resetLocalSessionInfo();
					return;
		    	}
		    	break;
		    // Cancel: the request's first character picks the level, 'S' to terminate sessions and
		    // 'Q' to cancel their query, and the rest is "all" or a session id. For example, "Q42"
		    // cancels session 42's query and "Sall" terminates every other session.
		    case 48:
		    	Message cancelM = null;
		    	if (com.getSec().isActive()) {
			    	CancelSessions xcancel = (CancelSessions)msg; 
		    		String cancelU = xcancel.getAdminUser();
		    		if (cancelU == null) {
		    			cancelU = "";
		    		}
		    		String cancelP = xcancel.getAdminPassword();
		    		if (cancelP == null) {
		    			cancelP = "";
		    		}
		    		session.setUserName(cancelU);
		    		session.setPassword(cancelP);	
			    	if (com.getSec().authenticateAdminConnection() < 0) {
			    		cancelM = new ErrorMessage(-105, "Cannot run cancel command for user: " + cancelU + " due to authentication failure.");
						session.setLastOutputMessage(cancelM);
						session.setTerminated();
						processOutput(inBox);
						com.getLog().print(1081, cancelU, 15);	
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
			    	} else {
			    		cancelM = xcancel;
			    	}
		    	}
		    	if (cancelM == null) {
		    		cancelM = msg;
		    	}
		    	sess = null;
		    	sessRow = null;
		    	reply = "";
		    	request = ((CancelSessions)cancelM).getRequest();
		    	// A null request answers -107; any first character other than 'S' or 'Q' answers
		    	// -107 as an invalid request.
		    	if (request != null) {
		    		boolean sesLvl;
		    		if (request.charAt(0) == 'S') {
		    			sesLvl = true;
		    		} else if (request.charAt(0) == 'Q'){
		    			sesLvl = false;
		    		} else {
		    			cancelM = new ErrorMessage(-107, "Cancel: invalid request: " + request);
				    	session.setLastOutputMessage(cancelM);
						session.setTerminated();
						processOutput(inBox);
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
		    		}
		    		// Drops the level letter, so "S7" leaves "7".
		    		String reqPrm = request.substring(1);
			    	if (reqPrm.equalsIgnoreCase("all")) {
		        		Enumeration<Session> allSess = com.getAllSessions();
		        		while (allSess.hasMoreElements()) {
		        			boolean succ;
		        			sess = allSess.nextElement();
		        			long sId = sess.getId();
		        			// The requesting session is skipped, so a bulk cancel never ends
		        			// itself.
		        			if (sId == session.getId()) {
		        				continue;
		        			}
		        			long stId = sess.getStatmentId();
	    	        		// Each attempt adds one row naming the session id and statement id and
	    	        		// whether it succeeded, joined with "!!" as in the show reply.
	    	        		succ = com.cancel(sess, sesLvl);
	    	        		if (succ) {
	    	        			if (sesLvl) {
		    	        			sessRow = String.format("terminated session: %d, %d", sId, stId);
	    	        			} else {
		    	        			sessRow = String.format("cancelled query: %d, %d", sId, stId);
	    	        			}
	    	        		} else {
	    	        			if (sesLvl) {
	    	        				sessRow = String.format("terminate: %d, %d failed", sId, stId);
	    	        			} else {
	    	        				sessRow = String.format("cancel query: %d, %d failed", sId, stId);
	    	        			}	    	        			
	    	        		}
		    	        	if (reply.length() > 0) {
		    	        		reply += "!!" + sessRow;
		    	        	} else {
		    	        		reply += sessRow;
		    	        	}
		        		}
			    	} else {
			    		long sessId = -1;
			    		try {
			    			sessId = Long.parseLong(reqPrm);
			    		} catch (Exception e) {
			    			cancelM = new ErrorMessage(-107, "Cancel: invalid session id: " + request);
					    	session.setLastOutputMessage(cancelM);
							session.setTerminated();
							processOutput(inBox);
							com.terminateSession(session);
						    resetLocalSessionInfo();
							return;
			    		}
			    		sess = com.getSession(sessId);
			    		if (sess == null) { 
			    			cancelM = new ErrorMessage(-107, "Cancel: unknown session id: " + request);
					    	session.setLastOutputMessage(cancelM);
							session.setTerminated();
							processOutput(inBox);
							com.terminateSession(session);
						    resetLocalSessionInfo();
							return;
			    		} else {
    	        			boolean succ;
		    				long sId = sess.getId();
		    				long stId = sess.getStatmentId();
		    				// Naming the requester's own id is not acted on and is reported as
		    				// failed.
		    				if (sId == session.getId()) {
		    					succ = false;
		    				} else {
		    	        		succ = com.cancel(sess, sesLvl);
		    	        	}
		    	        	if (succ) {
		    	        		if (sesLvl) {
			    	        		sessRow = String.format("terminated session: %d, %d", sId, stId);
		    	        		} else {
			    	        		sessRow = String.format("cancelled query: %d, %d", sId, stId);
		    	        		}
		    	        	} else {
	    	        			if (sesLvl) {
	    	        				sessRow = String.format("terminate: %d, %d failed", sId, stId);
	    	        			} else {
	    	        				sessRow = String.format("cancel query: %d, %d failed", sId, stId);
	    	        			}	    	        			
		    	        	}
		    	        	reply = sessRow;
				    	}
			    	}
			    	((CancelSessions)cancelM).setMsgType((byte)2);
			    	((CancelSessions)cancelM).setReply(reply);
			    	session.setLastOutputMessage(cancelM);
					session.setTerminated();
					processOutput(inBox);
					com.terminateSession(session);
				    resetLocalSessionInfo();
			    } else {
		    		cancelM = new ErrorMessage(-107, "Cancel: no request specified");
			    	session.setLastOutputMessage(cancelM);
					session.setTerminated();
					processOutput(inBox);
					com.terminateSession(session);
				    resetLocalSessionInfo();
					return;
		    	}
		    	break;
		    case 51:
                // JVM stats: sizes are read before authentication and divided by 1048576 with
                // integer division, so 1572864 bytes shows as 1 Mb. Used is total minus free
                // within the current heap, while max is the most the heap may grow to.
                CommonFunctions.printMemoryUsage("recv_stat_jvm_msg");
		    	long totalMemory =  Runtime.getRuntime().totalMemory();
		    	long freeMemory = Runtime.getRuntime().freeMemory();
		    	long usedMemory = totalMemory - freeMemory;
		    	long maxMemory = Runtime.getRuntime().maxMemory();
		    	String retString = 
		    		"Used Memory  : " + (usedMemory/1048576L) + " Mb\n" +
		    		"Free Memory  : " + (freeMemory/1048576L) + " Mb\n" +
		    		"Total Memory : " + (totalMemory/1048576L) + " Mb\n" +
		    		"Max Memory   : " + (maxMemory/1048576L) + " Mb\n";
		    	Message jvmStat = null;

		    	com.getCommon().setLocal(session);
		    	if (com.getSec().isActive()) {
			    	StatJVMMessage rss = (StatJVMMessage)msg; 
		    		String rssu = rss.getUid();
		    		if (rssu == null) {
		    			rssu = "";
		    		}
		    		String rssp = rss.getPwd();
		    		if (rssp == null) {
		    			rssp = "";
		    		}
		    		session.setUserName(rssu);
		    		session.setPassword(rssp);	
			    	if (com.getSec().authenticateAdminConnection() < 0) {
			    		jvmStat = new ErrorMessage(-105, "Cannot return memory usage because of user: " + rssu + " authentication failure.");
						session.setLastOutputMessage(jvmStat);
						session.setTerminated();
						processOutput(inBox);						
						com.getLog().print(1081, rssu, 10);	
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
			    	}
		    	}
				jvmStat = new SuccessMessage(retString);
				session.setLastOutputMessage(jvmStat);
				session.setTerminated();
				processOutput(inBox);
				com.terminateSession(session);
			    resetLocalSessionInfo();
		    	break;
		    // Config update: after the readiness and authentication checks, the command is a
		    // parameter name, one separator character and a value. With "max_cells=5000", the name
		    // length is 9 and substring(10) gives "5000". "default" means 1000000. Any other value
		    // must pass DataSource.validateParamValue, or the reason is logged as 90169 and
		    // thrown, becoming the reply.
		    case 54:
		    	Message updateServerCfg = null;
		    	if (!com.isReady4query()) {
		    		updateServerCfg = new ErrorMessage(-109, NOT_READY_MSG);
					session.setLastOutputMessage(updateServerCfg);
					session.setTerminated();
					processOutput(inBox);
					com.getLog().print(102, 16);
					com.terminateSession(session);
				    resetLocalSessionInfo();
					return;
		    	}
		    	if (com.getSec().isActive()) {
			    	UpdateServerConfigMessage uscm = (UpdateServerConfigMessage)msg;
		    		String uscmu = uscm.getAdminUser();
		    		if (uscmu == null) {
		    			uscmu = "";
		    		}
		    		String uscmp = uscm.getAdminPassword();
		    		if (uscmp == null) {
		    			uscmp = "";
		    		}
		    		session.setUserName(uscmu);
		    		session.setPassword(uscmp);	
			    	if (com.getSec().authenticateAdminConnection() < 0) {
			    		updateServerCfg = new ErrorMessage(-105, "Cannot update cube server config for user: " + uscmu + " due to authentication failure.");
						session.setLastOutputMessage(updateServerCfg);
						session.setTerminated();
						processOutput(inBox);						
						com.getLog().print(1081, uscmu, 16);	
						com.terminateSession(session);
					    resetLocalSessionInfo();
						return;
			    	}
		    	}
		    	try {
		    		UpdateServerConfigMessage uscmsg = (UpdateServerConfigMessage)msg;
		    		String cmd = uscmsg.getCommand();
		    		DataSource dataSource = com.getCommon().getDataSource();
		    		
		    		if (cmd.startsWith("max_cells")) {
		    			String paramName = "max_cells";
		    			String paramValue = cmd.substring(paramName.length()+1);
		    			Long lValue = null;
		    			if (paramValue.equalsIgnoreCase("default")) {
		    				lValue = 1000000L;
		    			} else {
		    				StringBuffer reason = new StringBuffer(); 
		    				lValue = (Long)DataSource.validateParamValue(paramName, paramValue, reason);
		    				if (lValue == null) {
		    					com.getLog().print(90169, com.getCommon().getServerName(), paramName, paramValue, reason.toString());
		    					throw new AdminException.SrvInvalidParamValueException(com.getCommon().getClientLocale(null), paramName, paramValue, reason.toString());
		    				}
		    			}
						dataSource.setMaxCells(lValue.toString());
						com.getLog().print(90168, com.getCommon().getServerName(), paramName, dataSource.getMaxCells());				
				    } else if (cmd.startsWith("max_nonempty_cells")) {
		    			String paramName = "max_nonempty_cells";
		    			String paramValue = cmd.substring(paramName.length()+1);
		    			Long lValue = null;
		    			if (paramValue.equalsIgnoreCase("default")) {
		    				lValue = 1000000L;
		    			} else {
		    				StringBuffer reason = new StringBuffer(); 
		    				lValue = (Long)DataSource.validateParamValue(paramName, paramValue, reason);
		    				if (lValue == null) {
		    					com.getLog().print(90169, com.getCommon().getServerName(), paramName, paramValue, reason.toString());
		    					throw new AdminException.SrvInvalidParamValueException(com.getCommon().getClientLocale(null), paramName, paramValue, reason.toString());
		    				}
		    			}
						dataSource.setMaxNonemptyCells(lValue.toString());
						com.getLog().print(90168, com.getCommon().getServerName(), paramName, dataSource.getMaxNonemptyCells());				
		    		}
					updateServerCfg = new SuccessMessage();
		        } catch (Exception e) {
		        	updateServerCfg = new ErrorMessage(e);
		        }
				session.setLastOutputMessage(updateServerCfg);
				session.setTerminated();
				processOutput(inBox);
				com.terminateSession(session);
			    resetLocalSessionInfo();
		    	break;
		    // Readiness probe: port type "MDX", "XML" or "SSL" picks the matching readiness check,
		    // and any other type asks whether all cubes are loaded. The answer is "Ok!" or "Nok",
		    // sent as a success message either way, with no authentication.
		    case 57:
		    	Message readyret = null;
		    	Ready4queryMessage rfq = (Ready4queryMessage)msg; 
		    	boolean isReady = false;
		    	if (rfq.getPortType().equals("MDX")){
		    		isReady = com.isReady4query();
		    	}else if (rfq.getPortType().equals("XML")){
		    		isReady = com.isReady4XMLAquery();
		    	}else if (rfq.getPortType().equals("SSL")){
		    		isReady = com.isReady4SSLquery();

		    	}else{
		    		isReady = com.areAllCubesLoaded();
		    	}
		    	if (isReady) {
					readyret = new SuccessMessage("Ok!");
				} else {
					readyret = new SuccessMessage("Nok");
				}
				session.setLastOutputMessage(readyret);
				session.setTerminated();
				processOutput(inBox);
				com.terminateSession(session);
			    resetLocalSessionInfo();
		    	break;
		   // Unknown admin ids fail the assertion only when assertions are enabled; no reply is
		   // written.
		   default:
		    	assert(false);
		}
		if (com.traceEnabled()) {
			ComCommon.traceAdminInMsg(session);
	    }
	}
}
