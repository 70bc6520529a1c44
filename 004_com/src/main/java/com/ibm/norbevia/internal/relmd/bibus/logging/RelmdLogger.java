/*
 * Writes MDSRV audit and trace indications through two static typed loggers held by a singleton
 * that the static initializer creates. Public methods check that the relevant logger is set, then
 * call a private factory that returns an indication only when initialization succeeded and the
 * logger is enabled at the requested level, so a null result means nothing is written. Request and
 * response audit entries come in pairs: an access indication at level 30000 with a status, and an
 * audit indication at level 20000 carrying the SOAP body on a single line. Both entries take
 * request and session IDs from the envelope's tracking header.
 */
package com.ibm.norbevia.internal.relmd.bibus.logging;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.ibm.norbevia.internal.relmd.bibus.BuildVersionInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.dom4j.Element;

/*
 * Writes audit and trace indications for the MDSRV service.
 */
public final class RelmdLogger {
	
	/**
	 * Audit logger for request, response and runtime-error entries; each audit method returns
	 * early or skips its work when it is null.
	 */
	private static LogTypedLogger MDSRV_AUDIT_USAGE_LOGGER = null;
	/**
	 * Trace logger for method, exception and informative entries; the enabled checks and most
	 * trace methods treat null as disabled.
	 */
	private static LogTypedLogger MDSRV_TRACE_LOGGER = null;

	private static RelmdLogger M_INSTANCE = null;
	
	/**
	 * Set when the singleton constructor throws; once true, every create helper returns null, so
	 * no indication is built.
	 */
	private static boolean ERROR_ON_INIT = false;
	
	static {
		try {
			M_INSTANCE = new RelmdLogger();
		} catch (Exception e) {
			ERROR_ON_INIT = true;
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the shared instance, which is null if the static initializer failed.
	 */
	public static final RelmdLogger GetLogUtilInstance() {
		return M_INSTANCE;
	}

	private RelmdLogger() {
	}

	public void startMDSRVRequest(final BIBusEnvelope request) {
		if(MDSRV_AUDIT_USAGE_LOGGER == null)
			return;
		// Access entry at level 30000 with an empty status, since the outcome is not known when
		// the request starts.
		LogAuditIndication li = createLogAuditAccessIndication("Request", 30000, "", MDSRV_AUDIT_USAGE_LOGGER);
		if(li != null) MDSRV_AUDIT_USAGE_LOGGER.log(li);
		// The second entry at level 20000 carries the request's SOAP body, so the body is
		// serialized only when that level is enabled.
		LogAuditIndication li2 = createLogAuditIndication("Request", request, 20000, MDSRV_AUDIT_USAGE_LOGGER);
    	if(li2 != null) {
            String requestBody = getSoapBody(request);
            setLogData(requestBody, li2);
			MDSRV_AUDIT_USAGE_LOGGER.log(li2);
    	}
	}
	
	public void endMDSRVRequest(BIBusEnvelope response) {
		// A null response writes nothing, because both entries read the fault code and tracking
		// header from it.
		if(response == null)
			return;
		
		if(MDSRV_AUDIT_USAGE_LOGGER != null) {
			String fault = response.getFaultCode();
			// Status is Failure whenever the response has a fault code, and Success otherwise.
			LogAuditAccessIndication li = createLogAuditAccessIndication("Response", 30000, (fault != null) ? "Failure" : "Success", MDSRV_AUDIT_USAGE_LOGGER);
			if(li != null) {
				populateRequestParameters(li, response);
				MDSRV_AUDIT_USAGE_LOGGER.log(li);
			}
			LogAuditIndication li2 = createLogAuditIndication("Response", response, 20000, MDSRV_AUDIT_USAGE_LOGGER);
	    	if(li2 != null) {
	            String responseBody = getSoapBody(response);
	            setLogData(responseBody, li2);
				MDSRV_AUDIT_USAGE_LOGGER.log(li2);
	    	}
		}
	}
	
	public void runtimeError(Throwable e, BIBusEnvelope envelope) {
		
		if(MDSRV_AUDIT_USAGE_LOGGER != null) {
			LogAuditAccessIndication li = createLogAuditAccessIndication("Execute", 50000, "Failure", MDSRV_AUDIT_USAGE_LOGGER);
			if(li != null) {
				// Wraps the throwable's message in a messages/message/messageString XML fragment
				// for the error field; a null message appears as the text null.
				StringBuffer errors = new StringBuffer();
				errors.append("<messages><message><messageString>");
				errors.append(e.getMessage());
				errors.append("</messageString></message></messages>");
				li.setErrorMessage(errors.toString());
				populateRequestParameters(li, envelope);
				MDSRV_AUDIT_USAGE_LOGGER.log(li);
			}
		}
	}
	
	/**
	 * @return true if <code>MDSRV_TRACE_LOGGER</code> will write a method trace message.
	 */
	public boolean isMethodTraceEnabled() {
		return (MDSRV_TRACE_LOGGER != null) ? MDSRV_TRACE_LOGGER.isEnabled(20000) : false;
	}
	
	public void methodStart(String method) {
		if(MDSRV_TRACE_LOGGER != null) {
			LogTraceIndication li = createLogTraceIndication(20000, (byte) 5, method);
			MDSRV_TRACE_LOGGER.log(li);
		}
	}
	
	public void methodEnd(String method) {
		
		if(MDSRV_TRACE_LOGGER != null) {
			LogTraceIndication li = createLogTraceIndication(20000, (byte) 6, method);
			if(li != null) MDSRV_TRACE_LOGGER.log(li);
		}
	}
	
	public void rethrownException(String message, Throwable th) {
		
		if(MDSRV_TRACE_LOGGER != null) {
			// Level 50000 entry with an empty message; the text is set below once the stack trace
			// has been appended.
			LogTraceIndication li = createLogTraceIndication(50000, (byte) 11, "");
			if(li != null) {
				StringBuffer res = new StringBuffer();
				
				// Record the message and the stack trace of the rethrown exception.
				res.append("Unhandled exception being rethrown: " + message);
				res.append("\n");		
				appendThrowable(res, th);
		
		        li.setMessage(res.toString());
				MDSRV_TRACE_LOGGER.log(li);
			}
		}
	}
	/**
	 * Write the message and the stack trace of an exception that was caught
	 * but not expected to the trace log.
	 */
	public void unexpectedHandledException(String message, Throwable th) {
		
		if(MDSRV_TRACE_LOGGER != null) {
			LogTraceIndication li = createLogTraceIndication(50000, (byte) 11, "");
			if(li != null) {
				StringBuffer res = new StringBuffer();
				
				res.append(message);
				res.append("\n");		
				appendThrowable(res, th);
		
		        li.setMessage(res.toString());
				MDSRV_TRACE_LOGGER.log(li);
			}
		}
	}
	
	public void unexpectedSituation(String message) {
		if(MDSRV_TRACE_LOGGER != null) {
			// Level 40000 sits between the informative 10000 and the error 50000 levels used
			// elsewhere in this class.
			LogTraceIndication li = createLogTraceIndication(40000, (byte) 11, message);
			MDSRV_TRACE_LOGGER.log(li);
		}
	}
	
	/**
	 * @return true if <code>MDSRV_TRACE_LOGGER</code> will write a trace message at the INFORMATIVE level.
	 */
	public boolean isTraceInformativeEnabled() {
		return (MDSRV_TRACE_LOGGER != null) ? MDSRV_TRACE_LOGGER.isEnabled(10000) : false;
	}
	
	public void traceInformative(String message) {
		LogTraceIndication li = createLogTraceIndication(10000, (byte) 11, message);
		MDSRV_TRACE_LOGGER.log(li);
	}
	
	public void logEnv() {
		// Checked first so that the external env or set command runs only when informative tracing
		// would record the result.
		if(isTraceInformativeEnabled()) {
			StringBuffer buf = new StringBuffer();
            		String[] env = getEnv();
			if(env != null) {
				// Each entry gets an ENV VAR: prefix with no separator between entries, producing
				// one trace message for the whole environment.
				for (int i=0; i<env.length; i++) {
					buf.append("ENV VAR: ");
					buf.append(env[i]);
				}
				traceInformative(buf.toString());
			}
		}
	}
	
	/*
	 * ========================= Helper methods to get the loggers and other logging objects. ========================
	 */

	private LogAuditAccessIndication createLogAuditAccessIndication(String operation, final int level, String success, LogTypedLogger logger) {
		LogAuditAccessIndication ind = null;

		// The logger is asked about the level before anything is built, so a disabled level costs
		// only this check.
		if(ERROR_ON_INIT == false && logger.isEnabled(level)) {
			ind = new LogAuditAccessIndication("MDSRV", BuildVersionInfo.getBuildNumber());
			ind.setOperation(operation);
			ind.setLevel(level);
			ind.setStatus(success);
		}
		return ind;
	}

	private LogAuditIndication createLogAuditIndication(String operation, BIBusEnvelope envelope, final int level, LogTypedLogger logger) {
		LogAuditIndication ind = null;

		if(ERROR_ON_INIT == false && logger.isEnabled(level)) {
			ind = new LogAuditIndication("MDSRV", BuildVersionInfo.getBuildNumber());
			ind.setOperation(operation);
			ind.setLevel(level);
                        
			// Copies request and session IDs from the envelope's tracking header, so the envelope
			// must be non-null here.
			populateRequestParameters(ind, envelope);
		}
		return ind;
	}

	private static String[] getEnv() {
        String[] env = null;

        Process nativeProcess = null;

        try
        {
            // Uses the set command on Windows and env elsewhere; if the command cannot be started,
            // null is returned.
            if (System.getProperty("os.name").startsWith("Windows")) 
            {
                nativeProcess = Runtime.getRuntime().exec("set");
            } 
            else 
            {
                nativeProcess = Runtime.getRuntime().exec("env");
            }
        }
        catch (Exception e)
        {
            return env;
        }
        
        if (nativeProcess == null)
        {
            return env;
        }
        
        // Lines collect in a fixed 100-slot buffer and are then copied into an array sized to the
        // number of lines read.
        String[] env1= new String[100];
        int size = 0;
        
        try {
            BufferedReader aReader = new BufferedReader(new InputStreamReader(nativeProcess.getInputStream()));
            String line;
            try {
                // Reading stops at the end of output or at the first empty line; a read error
                // keeps the lines gathered so far.
                while( (line=aReader.readLine()) != null && line.length() > 0) {
                    env1[size++] = line;
                }
            } catch (Exception e) {
                // ignore
            } finally {
                // Closes the output reader and the error stream whether or not reading succeeded.
                aReader.close();
                nativeProcess.getErrorStream().close();
            }
            env = new String[size];
            for (int i=0; i<size; i++) {
                env[i] = env1[i];
            }
        } catch (Exception e) {
            // ignore
        }

        return env;
	}
	
	private LogTraceIndication createLogTraceIndication(final int level, byte action, String message) {
		LogTraceIndication ind = null;
		// Also checks the trace logger for null here, since not every caller checks it first.
		if(ERROR_ON_INIT == false && MDSRV_TRACE_LOGGER != null && MDSRV_TRACE_LOGGER.isEnabled(level)) {
			ind = new LogTraceIndication("MDSRV", BuildVersionInfo.getBuildNumber());
			ind.setAction(action);
			ind.setLevel(level);
			ind.setMessage(message);
		}
		return ind;
	}
	
	private void appendThrowable(StringBuffer out, Throwable th) {
		StackTraceElement[] st = th.getStackTrace();
		// Appends the message, then one line per stack frame, each ending in a newline; causes are
		// not followed.
		out.append(th.getMessage());
		out.append("\n");
		for(int i = 0; i < st.length; i++) {
			out.append(st[i].toString());
			out.append("\n");
		}
	}
	
	/**
	 * Returns the body element as XML text, or an empty string when the envelope has no body.
	 */
	private String getSoapBody(BIBusEnvelope envelope){
		Element body = envelope.getBody();
		if (body != null){
			return body.asXML();
		}
		return "";
	}
	
	private void setLogData(String data, LogAuditIndication li){
        if(data != null) {
            // Removes CR and LF and turns tabs into spaces so the body fits on one log line; for
            // example a, CR, LF, tab, b becomes "a b".
            data = data.replaceAll("(\n|\r)", ""); //strip newlines
            data = data.replaceAll("\t", " "); //replace tabs with spaces
        }
        li.setLogData(data);
	}

	private void populateRequestParameters(LogAuditIndication li, BIBusEnvelope requestEnvelope) {
		// Request and session IDs come from the text of the requestContext and sessionContext
		// children of the tracking element; a missing element leaves that ID unset.
		Element tracking = requestEnvelope.getTracking();
		if(tracking != null) {
	        Element requestContextElement = tracking.element("requestContext");
	        if(requestContextElement != null) {
	        	li.setRequestID(requestContextElement.getText());
	        }
	
	        Element sessionContextElement = tracking.element("sessionContext");
	        if(sessionContextElement != null) {
	        	li.setSessionID(sessionContextElement.getText());
	        }
		}
	}
}
