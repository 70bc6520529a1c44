package com.norbevia.xqe.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQEQueryNodeCheckSum;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.olap.MDXDimensionProperties;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.ProviderException;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.runtree.IXDataSource;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQuery;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQueryFactory;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.Flat3Map;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class XMdx extends XNode implements IXDataSource {
    private static final long serialVersionUID = 23472835723L;

    protected static final String	ATTRIBUTE_DATASOURCE			= "dataSource";
    protected static final String	ATTRIBUTE_CMDATASOURCE			= "cmDataSourceName";
    protected static final String	ATTRIBUTE_DATASOURCETYPE		= "dataSourceType";
    protected static final String	ATTRIBUTE_CUBE					= "cube";
    protected static final String	ATTRIBUTE_CATALOG				= "catalog";
    protected static final String   ATTRIBUTE_AXISCOUNT             = "axisCount";
    protected static final String   ATTRIBUTE_ISCONSTANTQUERY       = "isConstantQuery";
    protected static final String  ELEMENT_MDXTEXT = "MdxText";       

    private boolean isConstantQuery;
    
    protected IDataSource           dataSource;
    protected String                catalogName;
    protected String                cubeName;
    
	protected String                attributeDimensionsAsProperties;
    protected int                   axisCount;

    protected MDXQuery mdxQuery;

    /** Whether natural-language decoration rules are used. */
    private boolean useNLDecorationRules = false;

    public boolean useNLDecorationRules() {
        return useNLDecorationRules;
    }

    /**
     * The MDXDimensionProperties of the MDXQuery
     */
    List<MDXDimensionProperties> dimPropertiesForAncestorQuery = null;
    

    private CacheHints cachingHints = CacheHints.cacheAll();
        
    @Override
	protected IValue executeImpl(final XDataContext context)
    {
        // ZipiBridge may return null, so stop is called only when a timer was started.
        final ZipiTimer zipiTimer = ZipiBridge.startTimer("DQExecuteRuntree",
                                                    getNodeTypeName(),
                                                    ZipiContext.getQRDName());
        try {
            return tryToExecute(context);
        } finally {
            if (zipiTimer != null) {
                zipiTimer.stop();
    }
        }
    }

    private IValue tryToExecute(final XDataContext context) {
        ICubeResultSet result = null;
        final ExecutionEnvironment execEnv = (ExecutionEnvironment) context.getEnvironment();

        // Needs dataSource and mdxQuery to be set, as capture does; otherwise this throws
        // NullPointerException.
        final MDXQueryArguments arguments = new MDXQueryArguments(dataSource, mdxQuery,
            execEnv.getRequestEnvironment().getRunLocale(),
            mdxQuery.getReferencedCube().getModelDataSource()
                .getConnection()
                .getContentLocale());
        
        // Debug output of the MDX text, controlled by the execution environment.
        if (execEnv.getDumpMDX()) {
            XQEDebugLog.out.println(mdxQuery.getMDX());
        }
        final IOLAPDataProvider provider =
            ProviderManager.getInstance().getOLAPProvider(dataSource.getType());
        // A data source type with no registered OLAP provider fails here, before any data context
        // is pushed.
        if (provider == null) {
            throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_DataProviderNotFound,
                                                dataSource.getType());
        }

        // The provider runs in its own context tagged with this node's id; finally pops it even
        // when the query throws.
        final XDataContext subContext = execEnv.pushDataContext();
        subContext.setNodeId(getId());
        try {
            result = provider.query(subContext,arguments);
        } catch (final ProviderException xre) {
            // During member validation the provider error is rethrown as is, so validateMissingMun
            // is not re-entered.
            if (context.isForValidateMUN()) {
                throw xre;
            }
            // When validateMissingMun returns without throwing, result stays null and the check
            // below raises an invalid result set error.
            validateMissingMun(xre,execEnv);
        } finally {
            execEnv.popDataContext(subContext);
        }

        if (null == result) {
            throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_InvalidMDXResultSet,
                                                dataSource.getType());
        }

        // The raw provider result is wrapped with this node's cache hints, which default to
        // cacheAll.
        final CubeHybridResultSet resultSet = new CubeHybridResultSet(context, result, getId(), 
                                                                      cachingHints); 
        return resultSet ;
    }

    public void validateMissingMun(final XQERuntimeException xre,final ExecutionEnvironment execEnv) {
        // The nearest ancestor of type 501117 handles the error; with none, the original exception
        // is rethrown.
        final XMissingMemberValidate xMMVNode =
            (XMissingMemberValidate)getAncestorOfType(XNodeTypeEnum.XMISSINGMUNVALIDATE);
        if (xMMVNode==null) {
            throw xre;
        } else {
            xMMVNode.validateMuns(xre,execEnv);
        }

    }

    @Override
	public int getType() {
        return XNodeTypeEnum.XMDX;
    }

    @Override
    public boolean isOfCategory(final int category) {
        if(category == XNodeTypeEnum.XMDX) {
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * Get the non-formatted MDX text of this query.
     *
     * @return  String containing the MDXText for this OLAPNode
     */
    public String getMdxText() {
        return getMdxText(false);
    }

	/**
	 * Return the MDX text for this node.
	 * @param forMasterComparison - true if for master/slave comparison
	 * @return MDX
	 */
	public String getMdxText(final boolean forMasterComparison) {
		// The forMasterComparison flag is passed to the query's own text rendering; dumpExtraInfo
		// requests that form.
		return mdxQuery.getMDX(forMasterComparison);
	}

	@Override
	public String getQueryText() {
		return getMdxText();
	}

    /** getDataSource() method
     * @return the datasource type object for this OLAP node
     */
    public IDataSource getDataSource() {
        return dataSource;
    }

    /** setDataSource method
     * @param theDataSource - the datasource type for this OLAP node
     */    
    public void setDataSource(final IDataSource theDataSource) {
        dataSource = theDataSource;    
    }

    /** getCatalog() method
     *
     * @return the catalog for this MDX text
     */
    public String getCatalog() {
        return catalogName;
    }

    /** setCatalog() method
     * @param theCatalog the catalog to set
     */
    public void setCatalog(final String theCatalog) {
        catalogName = theCatalog;
    }

    /** getCube() method
     *
     * @return the cube name for this MDX text
     */
    public String getCube() {
        return cubeName;
    }

    /** setCube method
     * @param theCubeName the cube name to set
     */
    public void setCube(final String theCubeName) {
        cubeName = theCubeName;
    }        


    /**
     * getAttributeDimensionsAsProperties
     * @return returns the attr dims as properties
     */
    public String getAttributeDimensionsAsProperties() {
    	return attributeDimensionsAsProperties;
    }

    /**
     * setAttributeDimensionsAsProperties
     * @param theAttributeDimensionsAsProperties
     */
    public void setAttributeDimensionsAsProperties(
            final String theAttributeDimensionsAsProperties) {
    	attributeDimensionsAsProperties =
            theAttributeDimensionsAsProperties;
    }

    /** getMDXQuery() method
     * @return the MDX query for this
     */
    public MDXQuery getMDXQuery() {
        return mdxQuery;
    }

    /** setMDXQuery method
     * @param theQuery - the MDXQuery
     */    
    public void setMDXQuery(final MDXQuery theQuery) {
        mdxQuery = theQuery;
    }

    /** setAxisCount() method
     * @param theAxisCount is the number of axes for this OLAPNode
     */
    public void setAxisCount(final int theAxisCount)
    {
        axisCount = theAxisCount;
    }

    /** getAxisCount() method
     *
     * @return - the number of axes for this OLAPNode
     */
    public int getAxisCount()
    {
        return axisCount;
    }

    /**
     * Write the formatted xml query as a fragment to the trace.
     * @param trace 
	 */
	@Override
    public void dumpFormattedXMLQuery(final XQETrace trace) {
        trace.beginElement(getNodeTypeName(), -1);
        mdxQuery.dumpFormattedXMLQuery(trace);
        trace.endElement();
    }

	/**
	 * Dumps the attributes of this node to the specified trace.
	 * 
	 * @param trace the trace to write to
	 * @param includeRuntimeSpecifics whether runtime information is included
	 */
	@Override
    public void dumpExtraInfo (final XQETrace trace, final boolean includeRuntimeSpecifics)
    {
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        // Requires a data source; a node that was not captured or configured throws
        // NullPointerException here.
        trace.attribute(ATTRIBUTE_DATASOURCE, dataSource.getName());
        trace.attribute(ATTRIBUTE_CMDATASOURCE, dataSource.getCMDataSourceName());
        trace.attribute(ATTRIBUTE_CATALOG, catalogName);
        trace.attribute(ATTRIBUTE_CUBE, cubeName);
        trace.attribute(ATTRIBUTE_DATASOURCETYPE, dataSource.getType());
        trace.attribute(ATTRIBUTE_AXISCOUNT, axisCount);
        // Written only when true, matching capture, where the attribute's presence alone means
        // true.
        if (isConstantQuery)
        {
            trace.attribute(ATTRIBUTE_ISCONSTANTQUERY, isConstantQuery);
        }
        
        // Custom queries write their own trace; other queries are written as MdxText elements.
        if(mdxQuery instanceof CustomQuery)
        {
            // A custom query traces its own content
            mdxQuery.dump(trace);
        }
        else
        {
	        trace.beginElement(ELEMENT_MDXTEXT, -1);
	        trace.data(getMdxText(true));
	        trace.endElement();  
        }
    }

	/**
	 * dump the xml content of this <code>IXQEQueryNode</code>.
	 * 
	 * @param trace
	 * @param includeRuntimeSpecifics 
	 *          <code>true</code> if runtime
	 *          information should be added
	 */
	@Override
    public void dump(final XQETrace trace, final boolean includeRuntimeSpecifics) {
        Integer nodeID = -1;
        if (includeRuntimeSpecifics) {
            nodeID = getId();
        }
        trace.beginElement(getNodeTypeName(), nodeID);
        dumpProperties(trace);
        dumpExtraInfo(trace, includeRuntimeSpecifics);
        trace.endElement();
    }

    @Override
	public void capture(final PlanningEnvironment env, final Element inputNode) {
        final ExecutionEnvironment execEnv = env.getExecutionEnvironment();

        // Catalog and cube are optional; a null value leaves that part out of the model name and
        // property map.
        catalogName = inputNode.attributeValue(ATTRIBUTE_CATALOG);
        cubeName = inputNode.attributeValue(ATTRIBUTE_CUBE);
        // The isConstantQuery attribute is optional; its presence means 'true'
        isConstantQuery = inputNode.attributeValue(ATTRIBUTE_ISCONSTANTQUERY) != null;
        
        final String dataSourceType = inputNode.attributeValue(ATTRIBUTE_DATASOURCETYPE);
        // The data source type is required because it selects the provider at execution time.
        if (dataSourceType == null) {
            throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_DataSourceTypeNotFound);
        }

        // find or create the datasource.
        String dataSourceName = inputNode.attributeValue(ATTRIBUTE_DATASOURCE);
        String cmDataSourceName = inputNode.attributeValue(ATTRIBUTE_CMDATASOURCE);

        // Fall back to the data source name when no CM data source is given.
        if (null == cmDataSourceName || cmDataSourceName.length() == 0) {
            // An empty or missing cmDataSourceName falls back to dataSourceName, which may itself
            // be null.
            cmDataSourceName = dataSourceName;
        }

        // The model name is %TMP%_<cmDataSource>[_<catalog>][_<cube>]
        final StringBuilder modelNameBuffer = new StringBuilder("%TMP%_");
        // Flat3Map stores up to three entries inline; this map gets two to four.
        final Map<String, Object> metadataProps =
                    new Flat3Map();

        // Example: cmDataSource "DS", catalog "C", no cube gives "%TMP%_DS_C".
        modelNameBuffer.append(cmDataSourceName);

        if (null != catalogName) {
            metadataProps.put("catalog", catalogName);
            modelNameBuffer.append('_').append(catalogName);
        }

        if (null != cubeName) {
            metadataProps.put("cube", cubeName);
            modelNameBuffer.append('_').append(cubeName);
        }

        metadataProps.put("interface", dataSourceType);
        metadataProps.put("name", modelNameBuffer.toString());

        final IDataSource ds = execEnv.getOrAddDataSource(dataSourceName, cmDataSourceName, dataSourceType, metadataProps);
        setDataSource(ds);

        int numberOfEdges = 0;
        final Attribute attribute = inputNode.attribute(ATTRIBUTE_AXISCOUNT);
        if (attribute != null) {
            // Throws NumberFormatException on a non-integer value; without the attribute the count
            // is 0.
            numberOfEdges = Integer.parseInt(attribute.getValue());
        }

        // Now hook up our MDXQuery member
        final Element child = (Element) inputNode.elements().get(0);
		String childName = child.getName();

        // If we are a custom query, we need to create a Custom Query object.

        final MetadataConnection connection =
                MetadataService.getInstance().getConnection(
                        "MFW4J", env.getModelPath(), env.getExecutionEnvironment(), true);

        // A cube missing from the model connection stops capture; a null cubeName is passed to
        // getCube unchanged.
        final ICube cube = connection.getCube(cubeName);
		if (cube == null) {
			throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_CubeNotFound, cubeName);
		}

		// attempt to create a custom query implementation
		CustomQuery aQuery = CustomQueryFactory.createCustomQuery(childName, cube);

		// A child name with no known template is kept as raw text, and only this fallback receives
		// the axis count.
		if (aQuery == null) {
			// unrecognized query template, manufacture a fake
			MDXQueryFake aFake = new MDXQueryFake(child.getStringValue(), cube);
			aFake.setNumberOfEdges(numberOfEdges);
			this.mdxQuery = aFake;
		} else {
			// perform load on the implementation
			aQuery.capture(env, child);
			this.mdxQuery = aQuery;
		}

        final Attribute nodeIdAttribute = inputNode.attribute("id");
        if (nodeIdAttribute != null) {
            // The id is optional; when present it must parse as an integer.
            setNodeId(XQEIntegerPool.getInteger(Integer.parseInt(nodeIdAttribute.getValue())));
        }        
    }

    public void computeCheckSum(final XQEQueryNodeCheckSum checkSum)
    {
        checkSum.compute(mdxQuery);
    }
    
    @Override
    public int isValidPlannedQuery()
    {
        // Always -1, the same value isRSAPISupportedQuery returns when supported.
        return -1;
    }

    @Override
    public int isRSAPISupportedQuery()
    {
        // Returns this node's id when the query cannot be executed, otherwise -1.
        if (mdxQuery.isExecutionNotSupported()) {
            return getId();
        }
        return -1;
    }

    @Override
    protected void endTrace(final XQETrace trace, final IValue retVal)
    {
        // Metadata-intent queries skip begin and end tracing, so both checks must stay the same.
        if (mdxQuery.isQueryIntentMetadata() == false) {
            super.endTrace(trace, retVal);
        }
    }

    @Override
    protected void beginTrace(final XQETrace trace, final String nodeTypeName, final Integer id)
    {
        if (mdxQuery.isQueryIntentMetadata() == false) {
            super.beginTrace(trace, nodeTypeName, id);
        }
    }

    /**
     * Copies the content of this node into the given node.
     * 
     * @param nodeFactory
     * @param node the node to copy into
     */
    @Override
	public void copyContentTo(final IXQENodeFactory nodeFactory, final IXQEQueryNode node) {
        super.copyContentTo(nodeFactory, node);

        // The target must be an XMdxLocal, or this cast throws ClassCastException.
        final XMdxLocal copy = (XMdxLocal) node;
        copy.setCube(cubeName);
        copy.setDataSource(dataSource);
        copy.setCatalog(catalogName);
        // The MDXQuery is shared by reference between this node and the copy.
        copy.setMDXQuery(mdxQuery);
        copy.setAxisCount(axisCount);
                
        copy.setAttributeDimensionsAsProperties(attributeDimensionsAsProperties);
        
        // isConstantQuery, cache hints and dimPropertiesForAncestorQuery are not copied.
        copy.setDataSource(dataSource);
    }

   /** Set our CacheHints; null is ignored. */ 
    public void setCacheHints(final CacheHints hints) {
        if (hints != null ) { cachingHints = hints; }
    }

	/**
	 * Set the DimensionProperties for the ancestor query
	 * @param aDimensionPropertiesList - the DimensionProperties of the MDXQuery of this node
	 */
	public void setDimPropertiesForAncestorQuery(final List<MDXDimensionProperties> aDimensionPropertiesList ) {
		dimPropertiesForAncestorQuery = aDimensionPropertiesList;
	}

	/**
	 * Get the DimensionProperties for the ancestor query
	 * @return - the DimensionProperties associated of the MDXQuery of this node
	 */
	public List<MDXDimensionProperties> getDimPropertiesForAncestorQuery() {
		return dimPropertiesForAncestorQuery;
	}

	/**
	 * isConstantQuery
	 * @return - true if this is a constant query
	 */
    public boolean isConstantQuery() {
    	return isConstantQuery;
    }

    /** set whether this is a constant query */
    public void setIsConstantQuery(final boolean b) {
    	this.isConstantQuery = b;
    }

	@Override
    protected void persistAttributeProperties(final XQEPersistContext ctx) {
		super.persistAttributeProperties(ctx);
	}

	@Override
    protected void restoreAttributeProperty(final XQERestoreContext ctx,
			final Attribute att, final Element inputNode) {
		super.restoreAttributeProperty(ctx, att, inputNode);
	}

	@Override
    protected void persistElementProperties(final XQEPersistContext ctx) {
		super.persistElementProperties(ctx);
	}

	@Override
    protected void restoreElementProperty(final XQERestoreContext ctx, final Element node,
			final Element inputNode) {
		super.restoreElementProperty(ctx, node, inputNode);
	}	
}
