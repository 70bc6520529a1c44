package com.norbevia.xqe.data.providers.olap.mdds.query;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.olap.mdds.MDDSConnection;
import com.norbevia.xqe.data.providers.olap.mdds.MDDSDataProvider;
import com.norbevia.xqe.data.providers.olap.mdds.MDDSMessageKeys;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSException;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSLogger;
import com.norbevia.xqe.data.providers.qfwbridge.QFWConnection;
import com.norbevia.xqe.data.providers.qfwbridge.QFWQuery;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

/**
 *
 * Base class file for all executions
 *
 * This is an abstract base class for queries executed by a Provider. On error,
 * throws MDDSExceptions. They are unchecked, assuming that the top-level
 * executor will be able to use the generated Message Key etc. to do whatever
 * is necessary.
 */
public abstract class ProviderDataQuery implements IReleasable
{
    /**
     * Routes Velocity's own log output to the XQEODP "3rdParty" logger, mapping Velocity's integer
     * level onto LogLevel.
     */
    private static final class MyVelocityLogger implements LogSystem
    {
        public void init(RuntimeServices services)
        {
            // nothing to set up: messages go to the XQE logger
        }

        public void logVelocityMessage(int level, String message)
        {
            LogLevel logLevel = convertLevel(level);
            XQELogger xqeLogger =
                XQELog.getLogger(
                    ServiceEnumeration.XQEODP, "XQEODP", "3rdParty",
                    LogLevel.TRACE);
            if (xqeLogger.isOn(logLevel))
            {
                xqeLogger.log(logLevel, message);
            }
        }

        private static LogLevel convertLevel(int level)
        {
            return LogLevel.valueOf(level);
        }
    }

    /**
     * Velocity is set up once per class load, and the log system must be registered before init so
     * that it takes effect. Any failure here leaves the class unusable.
     */
    static
    {
        try
        {
            Velocity.setProperty(
                Velocity.RUNTIME_LOG_LOGSYSTEM, new MyVelocityLogger());
            Velocity.init();
        }
        catch (Exception ex)
        {
            /**
             * Create XQE exception
             */
            throw new XQERuntimeException();
        }

        // This logger is used by compileTemplate when closing the template stream fails.
        logger =
            XQELog.getLogger(
                ServiceEnumeration.XQEODP, "MDDS", "Exception", LogLevel.ERROR);
    }

    private static final String MDDS_CONNECTION = "MDDSConnection";

    /**
     * Returns the template path. This particular Provider could be used for any
     * kind of query, so we force the derived class to tell us where the
     * template for the query is for Velocity Engine.
     *
     *
     * @return template path
     */
    protected abstract String getTemplatePath();

    /**
     * getContext gives us the parameters that we want to pass in to the
     * Velocity engine.
     *
     * @return the VelocityContext object with all the parameters
     */
    protected abstract VelocityContext getContext();

    /**
     * Returns the string name for the query.
     *
     * @return The query name
     */
    protected abstract String getQueryName();

    private String mdQuerySpec;
    private final ExecutionEnvironment execEnv;
    private final String reqId;
    private final MDDSConnection connection;
    private boolean executed;
    private QFWQuery qfwQuery;
    private final String cubeName;

    private static XQELogger logger;

    /**
     * getQueryName is virtual and runs before the subclass constructor body, so subclass fields
     * are not yet set; the overrides shown return constants. The constructor rejects a missing or
     * disconnected connection and needs an execution environment bound to the current thread.
     */
    public ProviderDataQuery(MDDSConnection conn, String aCubeName)
    {
        connection = conn;

        if (connection == null)
        {
            throw new MDDSException(
                MDDSMessageKeys.ERR_PROVIDER_QUERY_NULL_PARAM,
                getQueryName(), MDDS_CONNECTION);
        }

        if (!connection.isConnected())
        {
            throw new MDDSException(
                MDDSMessageKeys.ERR_PROVIDER_QUERY_INVALID_PARAM,
                getQueryName(), MDDS_CONNECTION);
        }

        execEnv =
            (ExecutionEnvironment) ExecutionEnvironmentContext
                .getExecutionEnvironment();

        if (execEnv == null)
        {
            throw new XQERuntimeException(
                XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }

        reqId = execEnv.getRequestID();

        executed = false;
        cubeName = aCubeName;
    }

    /**
     * Hide the internals of preparing the executing the QFW query.
     */
    protected QFWQuery execute()
    {
        // Execution happens at most once; later calls return the cached query. On failure the flag
        // stays false, so a later call compiles and executes again.
        if (!executed)
        {
            String querySpec = compileTemplate();
            mdQuerySpec =
                MDDSDataProvider.generateMDQuerySpec(execEnv, connection
                    .getConnectionParameters(), reqId, querySpec, false);

            // The spec is rebuilt with the last argument set to true only for trace output, and
            // only when trace is on; the spec that is actually executed uses false.
            if (MDDSLogger.DATA_MDX.isOn(LogLevel.TRACE))
            {
                String msg =
                    MDDSDataProvider.generateMDQuerySpec(execEnv, connection
                        .getConnectionParameters(), reqId, querySpec, true);
                MDDSLogger.DATA_MDX.log(
                    LogLevel.TRACE, OperationEnum.START,
                    "Executing MDQuerySpec: \n" + msg);
            }

            QFWConnection qfwConn = connection.getConnection();
            qfwQuery =
                qfwConn.createQuery(execEnv
                    .getRequestEnvironment().getProductLocale());
            try
            {
                qfwQuery.execute(mdQuerySpec);
                executed = true;
            }
            catch (final Throwable ex)
            {
                MDDSLogger.DATA_MDX.log(LogLevel.ERROR, ex);
                // The failed query is released here, but the field still refers to it, so
                // release() will call release on it again.
                qfwQuery.release();
                throw new MDDSException(
                    MDDSMessageKeys.ERR_PROVIDER_QUERY_EXEC_ERROR, ex, ex
                        .getLocalizedMessage());
            }
            finally
            {
                MDDSLogger.DATA_MDX.log(
                    LogLevel.TRACE, OperationEnum.END,
                    "Finished executing MDQuerySpec.");
            }
        }
        return qfwQuery;
    }

    private InputStream loadTemplate()
    {
        ClassLoader classLoader = this.getClass().getClassLoader();
        InputStream stream = classLoader.getResourceAsStream(getTemplatePath());
        return stream;
    }

    /**
     * Returns the MD Query Spec generated from this query.
     * 
     * @return the query spec
     * @throws Exception if could not build the query spec
     */
    public String getMDQuerySpec() throws Exception
    {
        // The spec is compiled without executing anything, and only if execute has not already
        // cached it.
        if (mdQuerySpec == null)
        {
            String query = compileTemplate();
            mdQuerySpec =
                MDDSDataProvider.generateMDQuerySpec(execEnv, connection
                    .getConnectionParameters(), reqId, query, false);
        }
        return mdQuerySpec;
    }

    /**
     * Renders the subclass template with its context plus CUBE_NAME, reading it as UTF-8, and
     * strips C-style comments from the output. Any failure is reported as a template error, and
     * the original exception is not attached.
     */
    private String compileTemplate()
    {
        InputStream inStream = loadTemplate();
        InputStreamReader reader;
        try
        {
            {
                reader = new InputStreamReader(inStream, "UTF-8");

                StringWriter writer = new StringWriter();

                VelocityContext context = getContext();
                // CUBE_NAME is added after getContext, so it overrides any CUBE_NAME value the
                // subclass put into the context.
                context.put("CUBE_NAME", this.cubeName);

                Velocity.evaluate(
                    context, writer, "MDQuerySpec Template", reader);

                writer.flush();

                return StringSubstitutionEngine.removeCStyleComments(writer
                    .toString());
            }
        }
        catch (Exception e)
        {
            throw
                new MDDSException(
                    MDDSMessageKeys.ERR_PROVIDER_QUERY_TEMPLATE,
                    getQueryName());
        }
        finally
        {
            try
            {
                // If the resource is not found, inStream is null and this line throws
                // NullPointerException from the finally block, which replaces the template
                // exception.
                inStream.close();
            }
            catch (IOException ex)
            {
                logger.log("Failed to close input stream: " + ex);
            }
        }
    }

    /**
     * @return the executed QFWQuery
     */
    protected QFWQuery getQFWQuery()
    {
        // The query is executed lazily on first access.
        if (executed)
        {
            return qfwQuery;
        }

        return execute();
    }

    /**
     * Releases the QFWQuery, if one was created.
     * 
     */
    public void release()
    {
        // The executed flag is not reset, so the query must not be used again after release.
        if (qfwQuery != null)
        {
            qfwQuery.release();
        }
    }
}
