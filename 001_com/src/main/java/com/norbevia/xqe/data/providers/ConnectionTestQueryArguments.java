package com.norbevia.xqe.data.providers;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;

import java.util.Locale;

/**
 * Implements {@link QueryArguments} to satisfy the needs of connection checking service.
 */
public class ConnectionTestQueryArguments implements QueryArguments
{
    private final IDataSource dataSource;

    private final IExecutionEnvironment executionEnvironment;

    /**
     * Construct query arguments from specific elements
     * @param theDataSource the datasource instance for the query
     * @param theExecutionEnvironment the IExecutionEnvironment instance
     */
    public ConnectionTestQueryArguments(IDataSource theDataSource, IExecutionEnvironment theExecutionEnvironment)
    {
        // Both references are stored as given with no null check; a null environment only fails
        // later, when a locale is requested.
        this.dataSource = theDataSource;
        // Fixed for the life of the arguments object, so both locales follow whichever environment
        // was supplied here.
        this.executionEnvironment = theExecutionEnvironment;
    }

    /**
     * Return the public data source model instance for the query that is being executed
     * @return the IDataSource instance
     */
    @Override
    public IDataSource getDataSource()
    {
        return dataSource;
    }

    /**
     * Return the IExecutionEnvironment instance for the query that is being run.
     * @return the IExecutionEnvironment instance
     */
    public IExecutionEnvironment getExecutionEnvironment()
    {
        return executionEnvironment;
    }
    
    /**
     * Return the design locale that is to be passed to the provider; this is always
     * the runtime locale.
     * @return the primary locale for the query
     */
    @Override
    public Locale getDesignLocale()
    {
        // No separate design locale exists for connection tests, so both locales always come from
        // the request environment.
        return getRunLocale();
    }

    /**
     * Return the runtime locale of the request environment.
     * @return the run locale for the query
     */
    @Override
    public Locale getRunLocale()
    {
        // Read on every call rather than cached, so a change in the request environment is seen by
        // later calls.
        return executionEnvironment.getRequestEnvironment().getRunLocale();
    }

}
