/*
 * Raised when a request is canceled. It starts from the general cancellation message key and
 * switches to a more specific key when the cancel source is the resource monitor or excessive
 * garbage collection. When no source is given, it is read from the cancel manager of the execution
 * environment bound to the current context, with USER as the fallback. The exception is logged at
 * info level, reports a fixed fault code, and builds its fault from the envelope.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

public class OperationCanceledException extends XQERuntimeException {
	static final long serialVersionUID = 1L;

	/**
	 * Passes null so the constructor looks up the cancel source from the context.
	 */
	public OperationCanceledException() {
	    this(null);	    
	}

	public OperationCanceledException(CancelRequestSourceEnum cancelSource) {
		super(XQEMessageKeys.GEN_RequestCancelled);
        
        IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
        if (cancelSource == null){
            cancelSource = getCancelSource(execEnv);
        }
        
        switch (cancelSource)
        {
            case RESOURCE_MONITOR :
                XQELogger resourceMonitorLogger = ROLAPLog.getLogger("Resources.Monitor");
                // For a resource-monitor cancel, the request ID is written to the
                // Resources.Monitor logger before the message key is replaced.
                resourceMonitorLogger.log("Canceled request " + execEnv.getRequestID() + " due to low memory condition.");
                setMessageKey(new Object[]{}, XQEMessageKeys.GEN_RequestCancelledByResourceMonitor);
                break;
            case EXCESSIVE_GARBAGE_COLLECTION:
                setMessageKey(new Object[]{}, XQEMessageKeys.GEN_RequestCancelledByExcessiveGarbageCollection);
                break;
            // Every other source, USER included, keeps the general cancellation key.
            default:
                break;
        }
		setLogLevel(LogLevel.INFO);
    }
    
    private CancelRequestSourceEnum getCancelSource(IExecutionEnvironment execEnv){
        if (execEnv != null){
            CancelManager cancelManager = execEnv.getCancelManager();
            if (cancelManager != null){
                return cancelManager.getCancelSource();
            }
        }
        // Assume it was the user that really started this, in case the execEnv is not correct.
        return CancelRequestSourceEnum.USER;
    }
	
    @Override
    public String getFaultCode() {
    	return "RSA-ERR-0007";
    }

	@Override
	public Fault getFault(){
		return getFaultFromEnvelope();
	}
}
