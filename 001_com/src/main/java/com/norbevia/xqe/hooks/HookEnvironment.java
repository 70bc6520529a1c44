/*
 * Gives hook code read-only access to the current request's package name, model path and report
 * name, all taken from the execution environment's request environment, and to the data source's
 * name and connection name. It also hands out an info logger and an error logger that are shared
 * by every instance.
 */
package com.norbevia.xqe.hooks;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

public class HookEnvironment implements IHookEnvironment
{
    private IExecutionEnvironment executionEnv;
    private IDataSource dataSource;
    /**
     * Both loggers are static and use the same service and component names, differing only in
     * level, so all hook environments write to the same pair.
     */
    private static XQELogger infoLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Hooks", LogLevel.INFO);
    private static XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Hooks", LogLevel.ERROR);

    /**
     * The references are stored without checks, and each getter reads through them when called, so
     * a null argument fails only when the matching getter is called.
     */
    public HookEnvironment(IExecutionEnvironment execEnv, IDataSource dSource)
    {
        executionEnv = execEnv;
        dataSource = dSource;
    }

    @Override
    public String getPackageName()
    {
        return executionEnv.getRequestEnvironment().getPackageName();
    }

    @Override
    public String getModelPath()
    {
        return executionEnv.getRequestEnvironment().getModelPath();
    }

    @Override
    public String getDataSourceName() {
        return dataSource.getName();
    }

    @Override
    public String getDataSourceConnectionName() {
        return dataSource.getDataSourceConnection().getName();
    }

    @Override
    public String getReportName()
    {
        return executionEnv.getRequestEnvironment().getReportName();
    }

    @Override
    public XQELogger getInfoLogger() {
        return infoLogger;
    }

    @Override
    public XQELogger getErrorLogger() {
        return errorLogger;
    }

}
