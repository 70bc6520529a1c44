package com.norbevia.portal.fragment.producer.stage;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.xml.pipeline.PipelineException;

/**
 * One stage of a fragment pipeline. The pipeline calls {@link #execute(StageContext)}; a stage
 * that can serve several requests at once says so through {@link #canShare()}.
 */
public abstract class Stage
{
    private final ServiceLogger serviceLogger;

    protected Stage(ServiceLogger serviceLogger)
    {
        this.serviceLogger = serviceLogger;
    }

    protected ServiceLogger getServiceLogger()
    {
        return serviceLogger;
    }

    public void execute(StageContext context) throws PipelineException
    {
        try
        {
            executeImpl(context);
        }
        catch (PipelineException e)
        {
            // A stage built without a logger still rethrows; only the log entry is skipped.
            if (serviceLogger != null)
            {
                serviceLogger.error(getClass().getName() + " failed: " + e.getMessage(), e);
            }
            // Rethrown so the pipeline still sees the failure; only PipelineException is logged
            // here, and other exceptions pass through unlogged.
            throw e;
        }
    }

    protected abstract void executeImpl(StageContext context) throws PipelineException;

    /** True when one instance may serve concurrent requests. */
    public boolean canShare()
    {
        // A subclass that keeps per-request state in fields must return false.
        return true;
    }
}
