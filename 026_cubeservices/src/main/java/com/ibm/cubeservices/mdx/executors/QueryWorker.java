package com.ibm.cubeservices.mdx.executors;

import com.zalnenex.mdx.CubeException;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqebifw.cubingservices.IV5Provider;
import com.norbevia.xqe.runtree.olap.mdx.util.ChainedRuntimeException;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.comms.ComService;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.protocol.ErrorMessage;
import com.ibm.cubeservices.mdx.protocol.ResultSetMessage;
import com.ibm.cubeservices.mdx.protocol.V5ResultSetMessage;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;
import com.ibm.cubeservices.mdx.sapi.IServerResultSet;
import com.ibm.cubeservices.mdx.sapi.IServerStatement;
import com.ibm.cubeservices.mdx.server.V5Result;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Runs one session's query on a pool thread, then delivers the outcome, or hands it back directly
 * when the session is embedded. The query task wraps this Callable and yields the same session.
 */
public class QueryWorker implements Callable <Session>, Cloneable
{

	/**
	 * This is a shallow copy, so the clone shares the session, task and result set references with
	 * the original.
	 */
	public Object clone() 
	{
		try
		{
			QueryWorker newWorker = (QueryWorker) super.clone();
			return newWorker;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	/**
	 * This field is static, so every worker uses the QueryCommon passed to the most recently
	 * constructed worker.
	 */
	private static QueryCommon queryCommon;
	private Session session;
	private FutureTask<Session> queryTask;

	@SuppressWarnings("unused")
	private QueryWorker() 
	{
	}

	protected void setSession(Session p_session)
	{
		this.session = p_session;
	}

	public Session getSession()
	{
		return session;
	}

	protected void setQueryTask (FutureTask<Session> p_queryTask)
	{
		this.queryTask = p_queryTask;
	}

	public FutureTask<Session> getQueryTask()
	{
		return queryTask;
	}
	/**
	 * Create a worker to execute query at exclusively off server processing tasks.
	 *
	 *	@param p_queryCommon
	 */
	public QueryWorker(QueryCommon p_queryCommon)
	{
		queryCommon = p_queryCommon;
	}


	// Set local variables to this session:
	private void setLocalSessionInfo()
	{

		queryCommon.getCommon().setLocal(session);
		session.setThreadID(queryCommon.getCommon().getServerInfo().getTID());
		session.setExecQuery();
	}

	// Unset local variables to this session:
	private void resetLocalSessionInfo()
	{
		session.resetExecQuery();
		queryCommon.getCommon().setLocal(null);
		session.setThreadID(0L);
		session.allowCancel();
	}

	
	private void allocCushion() 
	{
		// This reserves 16384 ints, about 64 KiB, which is released when memory runs out.
		int	size = 16*1024;								// 16k
		// Dropping this reference on OutOfMemoryError frees room to build the exception object and
		// its message.
		cushion					= new int[size];	// Cushion up the heap for OutOfMemory exception mapping
	}

	
	//	WORKER FOR SYSTEM
	private Object  cushion  	= null;
	private IServerResultSet	rs; 
	
	public Session call() throws Exception 
	{	
		setLocalSessionInfo();

		if (session.hasV5Query()) 
		{
	
			InputStream v5Stream = session.getCommandStream();
			// The handler is loaded by name at run time. If the class is absent, response stays
			// null and V5Result is still built from it.
			String v5ProviderClassName = "com.norbevia.xqebifw.cubingservices.V5QueryHandler";
							
			Class<?> v5Class = null;
			try {
				v5Class = Class.forName(v5ProviderClassName);
			} catch (Exception e) {
				v5Class = null;
			}
				
				
			ResponseAdapter response = null;

			if (v5Class != null)
			{
				System.out.println("Class " + v5ProviderClassName + " found!!!");
				try {
					IV5Provider v5Provider = (IV5Provider)v5Class.newInstance();
					response = v5Provider.execute(v5Stream);
				} catch (Exception e) {
					session.freeCacheLock();
					resetLocalSessionInfo();
					throw e;
				}

                               
			}
		
			V5Result result = new V5Result(response);
			session.setLastOutputMessage(new V5ResultSetMessage(result));
		} else {
			
			
			try 
			{
			
				rs 					= 	null;

				// The cushion must exist before execution so that an OutOfMemoryError thrown there
				// can release it.
				allocCushion();																			// Allocate memory for OutOfMemory processing

				IServerConnection conn = session.getConnection();
			
				IServerStatement stmt = conn.getStatement();
				
				if (session.hasV5Query()) {
					InputStream v5Stream = session.getCommandStream();
					rs 	= stmt.execute(v5Stream,session.getClientLocale().toString());
				} else {
					rs 	= stmt.execute(session.getCommand());
				}
					
								
				if(queryCommon.traceEnabled()) queryCommon.traceResults(rs); 
			}
			catch (OutOfMemoryError oom)
			{ 
				cushion = null;																			// Free memory and allocate new memory exception object
				rs 		= null;																			// Session failed with Error: local rs 
				session.setExcepted(new CubeException.QueryMemException(session.getCommand()));
				if(queryCommon.traceEnabled()) queryCommon.traceExcepted(session);
			}
			catch (ChainedRuntimeException runtimeException)
			{ 
				// reason is false when there is no cause, or when the message already contains the
				// caused-by text. That case is logged as 99012 instead of 99009.
				boolean reason = true;
				Exception cSexception;
				cushion = null;																			// Free memory and allocate new memory exception object
				CubeException cce = null;
				if (runtimeException.isCSexception()) {
					cSexception = runtimeException.getCSexception();

				}
				else {
					if (runtimeException.getCause() == null) {
						reason = false;
						cSexception = new CubeException.CubicsCRTException(runtimeException,reason);
					} 
					else {
						if (CommonFunctions.containsStringIgnoreWhitespace(runtimeException.getLocalizedMessage(),runtimeException.getCausedByString())) {
							reason = false;
							cSexception = new CubeException.CubicsCRTException(runtimeException,reason);
						} 
						else {
							cSexception = new CubeException.CubicsCRTException(runtimeException);
						}
					}
				}

				session.setExcepted(cSexception);
				if (reason) {
					queryCommon.getLog().logStackTrace(cSexception,"99009");
				} else {
					queryCommon.getLog().logStackTrace(cSexception,"99012");
				}
			}
			catch (Throwable t)  
			{ 
				cushion = null;																			// Free memory and allocate new memory exception object
				// A cancelled session reports a cancel rather than the underlying throwable.
				if (session.isCancelled()) {
					session.resetCacheContext();
					session.setExcepted(new CubeException.CancelException(session));
				}
				else  
				{
					session.setExcepted(new CubeException.UnexpectedException(t));
				}
				
				if(queryCommon.traceEnabled()) queryCommon.traceExcepted(session);
				
				// Code 99013 marks a throwable with no cause, and 99010 one with a cause.
				if (t.getCause() == null) {
					queryCommon.getLog().logStackTrace(t,"99013");
				}
				else {
					queryCommon.getLog().logStackTrace(t,"99010");
				}
			} 
			finally
			{
				cushion = null;																			// Always release the cushion
				// A failed query must not leave partial cache context behind.
				if (session.isExcepted()) session.resetCacheContext();									// If session has errors, reset 			 
			 }
	
			// NO CANCEL: Session has finished - cancellation no longer allowed
			session.preventCancel();
			if (session.isExcepted())
			{
				// Embedded callers keep the exception flag and read it themselves. Other clients
				// get it turned into an ErrorMessage and the flag is cleared.
				if (session.isEmbedded()) 
				{
	
					session.setResultSet(null);
				} 
				else 
				{
					session.setLastOutputMessage(new ErrorMessage(session.getTaskException()));
					session.resetExcepted();
					session.setResultSet(null);
				}
			}
			else 
			{
				if(session.isEmbedded()) 
				{
					session.setResultSet(rs);
					session.setLastOutputMessage(Session.getSuccessMessage());
				}
				else									
				{
					session.setResultSet(null);
					if (session.hasV5Query()) 
					{
						session.setLastOutputMessage(new V5ResultSetMessage(rs));
					} 
					else 
					{
						session.setLastOutputMessage(new ResultSetMessage(rs));
					}
				}
			}
			
			// The result set now belongs to the session or the output message, so the worker stops
			// holding it.
			rs = null;
		}
		
		session.setOutput(true);
	
		session.freeCacheLock();
		
		queryCommon.getLog();
		
		// A cancelled session gets no delivery. It is cut loose from its channel instead.
		if ( session.isFlaggedCancelled() )
		{
			session.resetCacheContext();
			LogCommon.print(59992,session.getId(),session.getStatmentId(),session.getUserName());		// Cancel requested
			
			session.setSelKey(null);																// Detach the session from its channel
			session.setChannel(null);
			return session;
		}
	
		if (! session.isEmbedded())																// No communication necessary if embedded
		{
			ComService comService = queryCommon.getComService();									// Attempt result delivery on first previously dead worker queue
			int retries   = 0;
			// There are at most 100 attempts with a 10 ms pause, so about one second of waiting
			// before the session is failed.
			while ( ! comService.execCom(session, true) && retries < 100) 
			{
				 
				try 
				{
					// Queue full: Hold up query worker for a while before retry:
					Thread.sleep(10L);
					retries++;
				} 
				catch (InterruptedException e) 
				{ 
					// Interrupted while waiting to retry
					if (session.isCancelled()) {
						session.resetCacheContext();
						LogCommon.print(59999,session.getId(),session.getStatmentId(),session.getUserName());	
					}
					session.eraseCubeCache();
	
					LogCommon.print(90118,session.getId(),session.getStatmentId());						
					resetLocalSessionInfo();
					// Interruption abandons delivery and drops the session's cube cache.
					return session;																	// Attempt to hastily exit gracefully
				}
			}
			if ( retries >= 100)												// Else FAIL: fail session and delete session
			{
				session.setSessError(13, 3);
				LogCommon.print(2229, 100, session.getId(), session.getStatmentId(), session.getStatus(), session.getOp(), session.getError(), session.getTimesUnavailable(), queryCommon.getComSys().getNumOfSessions(), session.getCommand());
				
				queryCommon.getComSys().terminateSession(session);
			} 
			else 
			{
				if(queryCommon.traceEnabled()) 
				{
					queryCommon.traceDelivery(session,--retries,queryCommon.getQueryService().getQueryStation().size());	// Trace successful dispatch
				}
			}
		}	
		else
		{					
			// This releases whoever waits on the embedded session's dispatch latch.
			session.getDispatched().countDown();
		}
		
	
		resetLocalSessionInfo();
		return session;
	}

	
	// SESSION HAS A PROBLEM -- TRY A PASSIVE RETRY BEFORE DISCARDING WORK
	protected void execRejected(Session s) 
	{ 
		QueryService queryService 	= queryCommon.getQueryService(); 													// Try to insert into the first dead worker queue between retries:
		queryCommon.getLog();
		int retries   = 0;
		while ( ! queryService.execQuery(s) &&  (retries < 100) ) 
		{ 
			try 
			{
				// Queue full: Hold up query worker for a while before retry:
				Thread.sleep(10L);
				retries++;
			} 
			catch (InterruptedException e) 
			{ 
				// Interrupted while waiting to retry
				if (s.isCancelled()) {
					s.resetCacheContext();
					LogCommon.print(59999,s.getId(),s.getStatmentId(),s.getUserName());		// Cancel requested
				}
				LogCommon.print(90119,s.getId(),s.getStatmentId());						
				queryCommon.getComSys().terminateSession(s);
				return;
			}
		}															
	
		if ( retries >= 100) 											// Else FAIL: fail session and delete session
		{
			s.setSessError(12, 2);
			LogCommon.print(2232, 100, s.getId(), s.getStatmentId(), s.getStatus(), s.getOp(), s.getError(), s.getTimesUnavailable(), queryCommon.getComSys().getNumOfSessions(), s.getCommand());
			
			queryCommon.getComSys().terminateSession(s);
		}
		else 
		{
			if(queryCommon.traceEnabled()) 
			{
				queryCommon.traceReceipt(s,--retries,queryService.getQueryStation().size());							// Trace successful reception
			}
		}
	}
}
