package com.norbevia.xqe.data.providers.olap.tm1rest.restclient;

import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.RESTStateEnum;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Asynchronous REST request handling. */
class RESTClientAsyncRequest<T extends Callable<IJsonObject>> {

    /** milliseconds to wait between checking on whether or not task has been cancelled */
    private static final int ITERATION_WAIT_TIME = 5000;

    /**
     * Reference to Rest client object
     */
    private final RESTClient mClient;

    /**
     * Callable task. This is the worker object that does the requested work
     */
    private final T mTask;

    /**
     * Reference to execution environment
     */
    private final ExecutionEnvironment mEnvironment;

    /**
     * Parameterized constructor
     * 
     * @param client
     * @param task
     * @param executionEnvironment
     */
    RESTClientAsyncRequest(final RESTClient client, final T task, final ExecutionEnvironment executionEnvironment) {
        mClient = client;
        mTask = task;
        mEnvironment = executionEnvironment;
    }

    /**
     * Runs the task on the service executor and waits for its result, checking for cancellation.
     * 
     * @return JSON Object
     * @throws IOException
     */
    IJsonObject call() throws IOException {
        IJsonObject jsonObject = null;
        FutureTask<IJsonObject> task = new FutureTask<IJsonObject>(mTask);
        // Runs on the shared executor so this thread can wake up and check for cancellation while
        // waiting.
        RESTClientFactory.getInstance().getServiceExecutor().execute(task);

        // Allow request to run for 5 seconds at a time. If request not done, or cancelled, keep running.
        boolean bContinue = true;
        // Block for a maximum of 'ITERATION_WAIT_TIME'
        do {
            try {
                // Waits at most 5 seconds at a time; a timeout just loops again, so an uncancelled
                // request has no overall limit.
                jsonObject = task.get(ITERATION_WAIT_TIME, TimeUnit.MILLISECONDS);
                bContinue = false;
            }
            catch (InterruptedException e) {
                jsonObject = mClient.createFailureObject(e);
                bContinue = false;
            }
            catch (ExecutionException e) {
                jsonObject = mClient.createFailureObject(e);
                bContinue = false;
            }
            catch (TimeoutException e) {
                // Timeout is not a failure; the loop goes on and the cancellation check below
                // runs.
                jsonObject = null;
            }
            // Check request has been cancelled by outside user
            if ((mEnvironment != null) && (mEnvironment.getCancelManager().isRequestCancelled())) {
                // The task is not cancelled here and may keep running on the executor.
                return mClient.createFailureObject(RESTStateEnum.CANCELLED);
            }
        }
        while (bContinue);

        RESTStateEnum state = RESTStateEnum.getState(jsonObject);
        // A result with no known state is replaced with a failure object.
        if (RESTStateEnum.UNKNOWN == state) {
            jsonObject = mClient.createFailureObject(RESTStateEnum.UNKNOWN);
        }
        else if (RESTStateEnum.FAILED != state) {
            // Any state other than failed, including a running one, is stamped as completed.
            RESTStateEnum.setState(RESTStateEnum.COMPLETED, jsonObject);
        }

        return jsonObject;
    }
}
