package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.QueryArguments;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;

import java.util.Locale;

/**
 * Arguments for a metadata query.
 * 
 * Design notes:
 *   Don't keep any metadata query information in this class.  It's just a
 *   wrapper.
 */
public class MetadataQueryArguments implements QueryArguments {
	
	private final IDataSource dataSource;
	private final IExecutionEnvironment executionEnvironment;	
	private Locale designLocale = null;
	
	public MetadataQueryArguments(IDataSource theDataSource,
			                          IExecutionEnvironment theExecutionEnvironment,
			                          Locale theDesignLocale) {
		this.dataSource = theDataSource;
		this.executionEnvironment = theExecutionEnvironment;
		this.designLocale = theDesignLocale;
	}
	
	/**
	 * @return see superclass
	 */
	public IDataSource getDataSource() {
		return dataSource;
	}
	
	/**
	 * @return the execution environment of the query
	 */
	public IExecutionEnvironment getExecutionEnvironment() {
		return executionEnvironment;
	}
	
	/**
	 * @return see superclass
	 */
	public Locale getDesignLocale() {
		// An explicit design locale wins; with none given, the design locale falls back to the run
		// locale, so callers never see null from here unless the run locale itself is null.
		if (null != designLocale) {
			return designLocale;
		}
		
		return getRunLocale();
	}

	/**
	 * @return see superclass
	 */
	public Locale getRunLocale() {
		// Read through the execution environment on every call, so a null environment passed to
		// the constructor only fails here.
		return this.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
	}
	
	public static MetadataQueryArguments buildArguments(IDataSource dataSource,
	                                                    ExecutionEnvironment execEnv,
	                                                    Locale locale) {
		return new MetadataQueryArguments(dataSource, execEnv, locale);
	}
	
	@Override
	public String toString() {
		// Delegates to the data source connection; passing null to getConnectionString is part of
		// the call as written.
		return this.dataSource.getDataSourceConnection().getConnectionString(null);
	}
	
}
