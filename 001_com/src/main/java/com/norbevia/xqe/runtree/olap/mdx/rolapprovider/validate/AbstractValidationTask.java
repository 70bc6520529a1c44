package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.validate;

import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.trace.LogLevel;

import java.util.concurrent.Callable;

/**
 * Base class for cube validation tasks. Concrete implementations should
 * implement the given callImpl method.
 */
public abstract class AbstractValidationTask implements Callable<ValidationTaskResult>
{
    private static final String CUBE_VALIDATION_TASK_LOG_MSG = "Cube validation task ";

    /**
     * Not final, so a subclass may replace the result object; call() returns and logs whatever
     * this field holds once callImpl() ends.
     */
    protected ValidationTaskResult result;
    protected final ROLAPCube cube;

    protected AbstractValidationTask(ROLAPCube theCube)
    {
        // Starts as a failure with no summary, so a task whose callImpl() never calls setSuccess
        // is reported as not successful.
        this.result = new ValidationTaskResult();
        this.cube = theCube;
    }

    /**
     * Do the actual work of the task. We set up the CM "rel query" senstive environment
     * here so that we can do validation queries against the source database.
     *
     * {@inheritDoc}
     */
    @Override
    public ValidationTaskResult call() throws Exception
    {
        ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPCubes.Validation",
            CUBE_VALIDATION_TASK_LOG_MSG + getName() + " starting.");
        QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
        try
        {
            // The environment must be fully configured before setUpEnvironment, and before
            // callImpl runs any query against the source database.
            envHelper.setCMRequestExecutor(cube.getAccountManager());
            envHelper.setInternalUse(true);
            envHelper.setUpEnvironment(true);
            // Marks this thread as running relational queries; it is set after the environment is
            // up and before callImpl.
            ROLAPContext.setRelQueryExecuting();
            callImpl();
        }
        finally
        {
            // Runs even when callImpl throws, so the environment is always torn down and the end
            // of the operation always logged; a thrown exception still reaches the caller, which
            // then never sees the result.
            envHelper.tearDownEnvironment();
            ROLAPLog.logOpEnd(LogLevel.INFO, "ROLAPCubes.Validation",
                CUBE_VALIDATION_TASK_LOG_MSG + getName() + " finished with success = " +
                    result.isSuccess());
        }
        return result;
    }

    /**
     * Get the name of this task.
     *
     * @return name of the task, will be written to the log.
     */
    public abstract String getName();

    /**
     * Concrete classes must implement this to do the actual work of the task.
     *
     * @throws Exception
     */
    public abstract void callImpl() throws Exception;

}
