/*
 * Declares what a metadata session to a model must offer: connection and staleness checks, model
 * identity, lookups of namespaces, cubes, data sources, relationships and joins, locales, and ID
 * resolution for metadata objects. Metadata objects hold one of these in their connection field,
 * set through setConnection and read through getConnection.
 */
package com.norbevia.xqe.metadata.provider;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IMultiRequestGateway;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IPhysicalTable;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.aggregateAwareness.IAggregateAwareness;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.IMetadataContextManager;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.IUndirectedGraph;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.IParameterMaps;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MetadataConnection models a session to a Datasource and provides access to metadata.
 */
public interface MetadataConnection extends IMetadataConnection
{
	public boolean isConnected();
	/**
	 * Both flags are passed through unchanged, so each caller chooses which kinds of staleness to
	 * check.
	 */
	public boolean isStale(boolean dmr, boolean oo);

	public String getModelName();
	public String getModelPath();
	public String getModelType();

    public List<IMetadata> queryMetadata( String xpathExpression );

	public IMetadata getParentObject(IMetadata metadata);
	/**
	 * Both initialisers return an IMetadata, so callers can take the returned object instead of
	 * relying on the argument being filled in place.
	 */
	public IMetadata initialiseObjectProperties(IMetadata metadata);
	public IMetadata initialiseObjectChildren(IMetadata metadata);
	public List<IModelDataSource> getModelDataSources();
	public List<String> getModelFunctionSetVendorIDs();
	
	public IModelDataSource getModelDataSource(String mDataSourceName);
	public INamespace getRootNamespace();
	public ICube getCube();
	public ICube getCube(String nsPath);
	public ICube[] getCubes();
	public Map<String,String> getDataSourceProperties( );
	
	public IParameterMaps getParameterMapsModel();	
	public IParameterMaps getQIParameterMapsModel();	
	public IMetadata getFunction(String function);
	public IScopeRelationship[] getScopeRelationships(String cube);
	public List<IMetadata> getRelationships();
	public List<IMetadata> getRelationshipShortcuts();
    /**
     * Join, relationship and graph lookups take Governors, so their results may vary with the
     * governor settings the caller passes in.
     */
    public List<IMetadata> getJoins( Governors governors );
	public List<IMetadata> getDummyRelationships( Governors governors );
	public List<IMetadata> getEntities();

    public IUndirectedGraph getGraph( Governors governors );
    public HashMap<String, IMetadata> getIdToJoinMap( Governors governors );

	/**
	 * @return Our cached expression locale for the model.
	 */
	public Locale getExpressionLocale();

	public Locale getContentLocale();

    /**
     * @return Our cached product locale for the model.
     */
    public Locale getProductLocale();

    /**
     * Takes the metadata object, so the default locale can differ per object, unlike the cached
     * model-wide locales above.
     */
    public Locale getDefaultLocale(IMetadata metadata);

    public List<IShortcut> getAllShortcuts(IMetadata target);
    public String getDefaultLocaleString();

    /**
     * A physical table is identified by four parts: the data source reference, then catalog,
     * schema and table name.
     */
    public IPhysicalTable getPhysicalTable(String iDataSourceRef,
                                               String catalog,
                                               String schema,
                                               String table);
    public String getPackageName();
    public long getModelModificationTime(String path, BIBusEnvelope biBusHeader);

	public boolean isTreatedAsAlias(IShortcut candidate, Governors governors);
	public IMetadata getTargetOfReferenceShortcut(IMetadata shortcut);
	
    /**
     * Redeclared from a supertype; it resolves an ID string to the metadata object it refers to.
     */
    @Override
    public IMetadata bindMetadataReference(String id);
	/**
	 * Pairs with bindMetadataReference: it replaces the object an ID resolves to and returns an
	 * IMetadata.
	 */
	public IMetadata updateIDToMetadataReferenceMap(String id, IMetadata newMetadataReference);
    
	public String verifyModelPath(String modelPath);
	public boolean toFile();
	public IMultiRequestGateway getGateway();

	/**
	 * Interface members are implicitly public, so the missing modifier does not narrow access.
	 */
	Object getModelConnectionItem(String key);

	public IAggregateAwareness getAggregateAwareness();

	public IMetadataContextManager getMetadataContextManager();

	public void refreshMetadata();

	public void transferNags(IExecutionEnvironment executionEnvironment);

    /**
     * Retrieve the "V5-style" ID for the argument metadata object.
     */
    String getID(IMetadata metadata);

	/**
	 * Metadata.getID returns the object's own v5UniqueName field; this variant resolves the name
	 * through the connection instead.
	 */
	public String getV5UniqueName( IMetadata metadata );
	
	/**
	 * The join graph is held as a plain string and is set and read through this pair.
	 */
	public String getJoinGraph();
	public void   setJoinGraph(String joinGraph);

}
