package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.validate;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.util.SingletonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manager class for managing the validation of cube models prior to deploy.
 * Validation is broken up into separate tasks that can be run in parallel. Each
 * validation task runs parts of CBN query engine to verify a particular aspect of
 * the model.
 *
 * The results of the tasks is returned in a list. Callers are responsible
 * for displaying the results of the validation.
 */
public class ValidationManager
{
    /**
     * Lifecycle goes through SingletonHelper, which calls initialize and release on the single
     * instance.
     */
    private static SingletonHelper<ValidationManager> singletonHelper = new SingletonHelper<ValidationManager>()
        {
        @Override
        protected ValidationManager newInstance()
            {
            return new ValidationManager();
            }

        @Override
        protected void initializeImpl(ValidationManager theInstance)
            {
            theInstance.initialize();
            }

        @Override
        protected void releaseImpl(ValidationManager theInstance)
            {
            theInstance.release();
            }
        };

    public static ValidationManager getInstance()
        {
        return singletonHelper.getInstance();
        }

    public static void releaseInstance()
        {
        singletonHelper.releaseInstance();
        }

    /**
     * Protected constructor, get instances via static
     * {@linkplain ValidationManager#getInstance()}
     */
    protected ValidationManager()
        {
        super();
        }

    protected void initialize()
        {
        }

    private void release()
        {
        }

    /**
     * Execute validation on a cube, blocks until validation has completed.
     *
     * @param cube cube to validate
     * @param maxConcurrentTasks maximum number of validation tasks
     *        that can be running at the same time.
     *
     * @return list of validation results, maybe an empty list if no
     *      validation tasks were created.
     */
    public List<ValidationTaskResult> validate(ROLAPBaseCube cube, int maxConcurrentTasks)
        {
        RelationalMetadata relMD = new RelationalMetadata(cube);
            // createTasks returns no tasks here; subclasses supply them. An empty list leaves the
            // wait loop below with nothing to do.
            List<AbstractValidationTask> validationTasks = createTasks(relMD, cube);

            // The pool size is the task count capped by maxConcurrentTasks, and never below one;
            // for example 5 tasks with a limit of 2 give 2 threads.
            ExecutorService executorService = createExecutorService(validationTasks.size(),
                maxConcurrentTasks);

            CompletionService<ValidationTaskResult> ecs = new ExecutorCompletionService<ValidationTaskResult>(
                executorService);

            for (AbstractValidationTask task : validationTasks)
            {
            ecs.submit(task);
            }

            List<ValidationTaskResult> results = new ArrayList<ValidationTaskResult>();
            int numFailedTasks = 0;
            // A task that throws is counted as failed and adds no result, so the returned list can
            // be shorter than the task count; the loop ends once every task has either produced a
            // result or failed.
            while (numFailedTasks + results.size() < validationTasks.size())
            {
            try
                {
                // Block on a single result in a loop, this results in the caller
                // having to wait for the longest running task before they get
                // errors come back from *all* the tasks. Could make it so
                // that we don't block on a single result - e.g. when the
                // caller asks for it.
                results.add(ecs.take().get());
                }
            catch (InterruptedException e)
                {
                // Cancels the running tasks before the interrupt is rethrown as an
                // XQERuntimeException.
                executorService.shutdownNow();
                // We got interrupted, just shut everything down and bubble up
                // error.
                ROLAPLog.log("ROLAPCubes.Validation", "Validation was interrrupted.");
                throw new XQERuntimeException(e);
                }
            catch (ExecutionException e)
                {
                // this particular task failed, log it and loop back to get
                // the result of others.
                numFailedTasks++;
                ROLAPLog.logError("ROLAPCubes.Validation", "Validation task failed.", e);
                }
            }

            // All tasks are done, release the pool's threads.
            executorService.shutdown();

            return results;
        }

    /**
     * Create a new list of tasks that still need to run to validate
     * the cube. Some tasks may not need to run if the related part
     * of the model has not been modified by the caller. Subclasses
     * should override this method to create any tasks that need to run.
     *
     * @param relMD Access to the relational metadata.
     * @param cube Cube that is being validated
     *
     * @return list of tasks, an empty list maybe returned to indicate that there
     *      are no tasks to run.
     */
    protected List<AbstractValidationTask> createTasks(RelationalMetadata relMD, ROLAPBaseCube cube)
        {
        List<AbstractValidationTask> tasks = new ArrayList<AbstractValidationTask>();
        // Tasks added in subclasses. No tasks to turn-up here.
        return tasks;
        }

    private ExecutorService createExecutorService(int taskCount, int maxTasks)
        {
        int concurrencyLevel = Math.min(taskCount, maxTasks);
        // Make sure there is at least one thread.
        concurrencyLevel = Math.max(concurrencyLevel, 1);
        // A new pool is created on each validate call and shut down once all tasks have finished.
        return Executors.newFixedThreadPool(concurrencyLevel);
        }

}
