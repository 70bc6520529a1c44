package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorCancelHandler;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorRunTimeLimitEnforcerTask;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.XQELogger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks the aggregate advisor to recommend aggregates asynchronously.
 */
public class AdvisorRecommendTask implements Callable<Object> {

    /**
     * Constructs a new object that asks the advisor to recommend aggregates asynchronously.
     * @param theAdvisor the aggregate advisor.
     * @param theSessionID the session identifier.
     */
    public AdvisorRecommendTask(Advisor theAdvisor, String theSessionID) {
        advisor = theAdvisor;
        sessionID = theSessionID;
    }

    /**
     * Asks the advisor to recommend aggregates.
     */
    public Object call() throws Exception {
        recommendAggregates();
        return null;
    }

    /**
     * Starts a timer before running the advisor and stops it after.
     */
    private void recommendAggregates() throws Exception {

        // The trace context is entered first and exited last so that every log line of the run
        // carries the cube name.
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", advisor.getCubeName());

        AdvisorCancelHandler advisorCancelHandler = advisor.getAdvisorCancelHandler();

        boolean traceFlush = false;
        try{
            // Set inside the try so that unregister still runs if registration throws, in which
            // case false is passed.
            traceFlush = advisorCancelHandler.registerAdvisorThread();

            LOGGER.log(String.format("The %s started.", this));

            // The enforcer is started before the state becomes EXECUTING and stopped only after
            // COMPLETED is set, so the limit covers the whole recommend call.
            startRunTimeLimitEnforcerTask();

            try {
                advisor.setState(AggregateAdvisorState.EXECUTING);
                advisor.startProgressTimer();
                try {
                    advisor.recommend();
                } finally {
                    // COMPLETED is set even when recommend throws or is cancelled, so the state
                    // never stays at EXECUTING.
                    advisor.setState(AggregateAdvisorState.COMPLETED);
                    advisor.stopProgressTimer();
                }
            } finally {
                stopRunTimeLimitEnforcerTask();
            }

            LOGGER.log(String.format("The %s stopped.", this));
        } finally {
            advisorCancelHandler.unregisterAdvisorThread(traceFlush);
            traceContext.exit();
        }
    }

    /**
     * Starts the task that enforces the run time limit of the advisor (if one was specified).
     */
    private void startRunTimeLimitEnforcerTask() {

        int runTimeLimit = advisor.getRequestParameters().getRunTimeLimit();
        LOGGER.log(String.format("The run time limit of the advisor is %d minute(s).", runTimeLimit));

        // A limit of zero or less means no limit, and no enforcer thread is created.
        if (runTimeLimit > 0) {
            AdvisorRunTimeLimitEnforcerTask runTimeLimitEnforcerTask =
                new AdvisorRunTimeLimitEnforcerTask(advisor, sessionID, runTimeLimit);
            // A single-thread pool is made per run, so the enforcer's thread lives only as long as
            // this run.
            executorService = Executors.newFixedThreadPool(1);
            executorService.submit(runTimeLimitEnforcerTask);
            LOGGER.log("The task that enforces the run time limit of the advisor was submitted for execution.");
        }
    }

    /**
     * Stops the task that enforces the run time limit of the advisor.
     */
    private void stopRunTimeLimitEnforcerTask() {

        if (executorService != null) {
            // Interrupts the enforcer, which is normally still waiting out the limit, so it does
            // not act after the advisor has already finished.
            executorService.shutdownNow();
            executorService = null;
            LOGGER.log("The task that enforces the run time limit of the advisor was stopped.");
        }
    }

    /**
     * Returns a string representation of this task.
     * @return a string representation of this task.
     */
    public String toString() {
        return String.format("task that asks the advisor to recommend aggregates for session %s", sessionID);
    }

    /** The advisor logger. */
    private static final XQELogger LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor.Management");

    /** The advisor. */
    private Advisor advisor;

    /** The task that enforces the run time limit of the advisor. */
    private ExecutorService executorService;

    /** The session identifier */
    private String sessionID;

}
