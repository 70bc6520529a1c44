/*
 * Represents a named set from a metadata model and answers metadata questions about it through
 * queries on its request handles, caching most answers in fields after the first query. Its
 * dimension and hierarchy come from single reference handles bound through the connection, and
 * each can fall back on the other. Its levels come from a stored levels property, from the whole
 * hierarchy for ROLAP, or from an OLAP metadata provider query. getSet turns the stored expression
 * text into an MDX AST, then either reuses a matching named set reference already in the query or
 * adds a new named set definition to it. Names found inside the expression are resolved by a
 * depth-first search over the measures hierarchy, the dimension and the hierarchy.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.transformation.olap.XQEOlapPlanningException;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.util.LinkedStack;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.xml.XMLEscCharacter;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class MFWHierarchyNamedSet extends MFWMetadata implements INamedSet {

    /**
     * Used by getSet to rewrite every ".&" in the expression to a plain "." before parsing.
     */
    protected static final String PERIOD = ".";
    
    /**
     * Path queried relative to this object's handle; its value is an XML fragment of level
     * elements that queryLevels parses.
     */
    private static final String QUERY_LEVELS = "/property[name='levels']/__Value";
    
    /**
     * Lazily filled by getUniqueName; because null means "not fetched", a query that yields null
     * is repeated on every call.
     */
    protected String uniqueName = null;	
    /**
     * Filled once by getLevels; queryLevels never returns null, so the query runs only once.
     */
    protected List<ILevel> levels = null;

    /**
     * Lazily filled caches; while null, the getters repeat their reference lookups on each call.
     */
    IDimension dimension;
    IHierarchy hierarchy;
    
    /**
     * A separate flag is needed because the fetched expression may itself be null, and the null
     * check alone would then query again each time.
     */
    private boolean exprFetchedFromMFW4J=false;
    private String expression = null;
    // cached properties
    private String v5UniqueName = null;
    /**
     * Lazily filled caches for getID and getName; a null answer is re-queried on the next call.
     */
    private String id = null;
    private String name = null;
	
    MFWHierarchyNamedSet(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
    }

    @Override
    public MetadataType getObjectType() {
        return MetadataType.NAMED_SET;
    }

    @Override
    public String getExpression() {
        // The query runs at most once; later calls return the cached value, even when that value
        // is null.
        if (exprFetchedFromMFW4J==false){
        	this.expression = queryExpression();
            exprFetchedFromMFW4J=true;
        }
        return this.expression;
    }

    @Override
    public IDimension getDimension() {
        if (dimension == null) {
            IDimension namedsetDimension = null;
            // Zero reference handles means no explicit dimension, exactly one is bound through the
            // connection, and more than one goes to throwInvalidObject.
            MFWMultiRequestHandle[] dimensionRef = queryHandles(MFWModelRes.getInstance().RID_dimensions, new short[] { MFWModelRes.getInstance().RID_refobj });
            if (dimensionRef != null) {
                switch( dimensionRef.length ) {
                case 0:
                    // nothing to do
                    break;
                case 1:
                    String dimensionRefValue = queryValue(dimensionRef[0]);
                    namedsetDimension = (IDimension) getConnection().bindMetadataReference(dimensionRefValue);
                    break;
                default:
                    throwInvalidObject();
                    break;
                }
            }
            // Without an explicit reference the dimension is taken from the named set's hierarchy,
            // so getHierarchy may run from inside this method.
            if (namedsetDimension == null) {
                IHierarchy namedsetHierarchy = getHierarchy();
                if (namedsetHierarchy != null) {
                    namedsetDimension = namedsetHierarchy.getDimension();
                }
            }
            // Only the first cube's data source decides the case: for ROLAP a missing dimension is
            // allowed and null is returned, otherwise planning fails with a named set dimension
            // error.
            if (namedsetDimension == null && !getConnection().getCubes()[0].getModelDataSource().isROLAP()) {
                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailGetNamedSetDimension);
            }
            dimension = namedsetDimension;
        }
        return dimension;
    }

    @Override
    public IHierarchy getHierarchy() {
        if (hierarchy == null) {
            IHierarchy namedsetHierarchy = null;
            // Same rule as for dimensions: zero references leaves the hierarchy unset, one is
            // bound, more than one is treated as an invalid object.
            MFWMultiRequestHandle[] hierarchyRef = queryHandles(MFWModelRes.getInstance().RID_hierarchies, new short[] { MFWModelRes.getInstance().RID_refobj });
            if (hierarchyRef != null) {
                switch( hierarchyRef.length ) {
                case 0:
                    // nothing to do
                    break;
                case 1:
                    String hierarchyRefValue = queryValue(hierarchyRef[0]);
                    namedsetHierarchy = (IHierarchy) getConnection().bindMetadataReference(hierarchyRefValue);
                    break;
                default:
                    throwInvalidObject();
                    break;
                }
            }
            // Reads the dimension field instead of calling getDimension first, so this fallback
            // runs only when the dimension is already cached; this keeps getDimension and
            // getHierarchy from calling each other endlessly when neither has a reference.
            if (namedsetHierarchy == null && dimension != null && getDimension().isMeasuresDimension()) {
                namedsetHierarchy = getDimension().getDefaultHierarchy();
            }
            hierarchy = namedsetHierarchy;
        }
        return hierarchy;
    }

    /**
     * Returns the expression for this namedset, parsed and transformed
     * to an AST expression.  This method may return null.
     * 
     * @param environment the planning environment.
     * @param mdConnection the metadata connection for other metadata objects.
     * @param mdxQuery the query we are planning.
     * 
     * @return an AST expression for this namedset or null
     */
    @Override
    public IXQEQueryNode getSet(PlanningEnvironment environment, MetadataConnection mdConnection, MDXQuery mdxQuery) throws XQEOlapPlanningException {
        AbstractMDXNode result = null;
        // The same encoding name is used to turn the text into bytes and to tell the parser how to
        // read them.
        String utf8 = "UTF-8"; //$NON-NLS-1$
        // The stored expression is XML-escaped, so it is unescaped before anything else is done
        // with it.
        String mdxStringOrginal =  XMLEscCharacter.unescapeString(getExpression());

        // A null or empty expression means the named set has nothing to expand; null is returned
        // without parsing.
        if (mdxStringOrginal == null || mdxStringOrginal.isEmpty()) {
            return result;
        }
 
	 // For example "[H].&[K1]" becomes "[H].[K1]"; only the parser sees the rewritten text, while
	 // the visitor below still receives the original.
	 String mdxString = mdxStringOrginal.replace(PERIOD + "&", PERIOD);
 
        ByteArrayInputStream bais;
        try {
        	// getBytes with a charset name declares UnsupportedEncodingException, an IOException,
        	// which is reported as an expansion failure.
        	bais = new ByteArrayInputStream(mdxString.getBytes(utf8));
        }
        catch (IOException e) {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailedToExpandNamedSet, e, getName(), mdxString);
        }
        // Set parses the whole text as one set and fails on any trailing input, which is
        // reported as a named set expansion failure.
        MDXParser parser = new MDXParser(bais, utf8);
        parser.setNodeFactory(environment.getNodeFactory());
        try {
            parser.Set();
        } catch (ParseException e) {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailedToExpandNamedSet, e, getName(), mdxString);
        }
        
        try {
            // The visitor walks what the parser built, using the planning environment, metadata
            // connection and query, and interpretObject(this) gives the expanded set node.
            MFWNamedSetParserVisitor namedSetParserVisitor = new MFWNamedSetParserVisitor(parser, environment, mdConnection, mdxQuery, mdxStringOrginal);
            result =  (AbstractMDXNode) namedSetParserVisitor.interpretObject(this);            
        } catch(InterpreterException e) {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailedToExpandNamedSet, e, getName(), mdxString);
        }
        // A null expansion is treated as a failure, so after this point result is always non-null.
        if (result == null) {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailedToExpandNamedSet, getName(), mdxString);
        }
        
        // Reusing existing definition if it exists (1014: named set reference node type)
        boolean includeSelf = false;
        // Searches the whole query, not counting the query node itself, for named set references;
        // the first one whose definition has the same expression is reused.
        IXQEQueryNode existingMDXNamedSetReferences[] = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, includeSelf);
        MDXNamedSetReference existingMDXNamedSetReference = null;
        for (int i=0; i < existingMDXNamedSetReferences.length; i++) {
            MDXNamedSetReference currMDXNamedSetReference = (MDXNamedSetReference) existingMDXNamedSetReferences[i];
            // The definition's first child is taken as the set expression that is compared with
            // the new result.
            AbstractMDXSet currDefintion = (AbstractMDXSet) currMDXNamedSetReference.getDefinition().getChild(0);
            if (currDefintion.isSameExpression(result, false)) {
                existingMDXNamedSetReference = currMDXNamedSetReference;
                break;
            }
        }
        
        // if there is an existing definition resolve the reference, else add NamedSet to query
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        if (existingMDXNamedSetReference != null) {
            // A deep copy is returned so that the new reference node does not share structure with
            // the reference already in the tree.
            result = (AbstractMDXNode)nodeFactory.deepCopyNode(existingMDXNamedSetReference);
        } else {
            // With no match, a new named set is built from the expression and added through the
            // builder; its definition is then marked as a database named set, and the cast relies
            // on the builder returning a reference node.
            result = MDXBuilder.buildMDXNamedSet(nodeFactory, mdxQuery, "_DB", result);
            ((MDXNamedSetReference) result).getDefinition().setDBNamedSet();
        }
        return result;
    }
    
    /**
     * Binds to the external name references in this hierarchy namedset by
     * searching the measures hierarchy, the dimension and the hierarchy of
     * this namedset for an object with the given unique name.
     * @param metadataUniqueName the external name of the object.
     * 
     * @return fully formed metadata object or null if it can't be found
     */
    protected IMetadata bindMetadataToExternalNameInExpression(String metadataUniqueName) {
        IMetadata metadataObject = null;
        // Requires getDimension to return a dimension. Objects are popped in last-in order, so the
        // hierarchy is checked first, then the dimension, then the measures hierarchy, and each
        // object's children are searched before the remaining starting points.
        LinkedStack<IMetadata> stack = new LinkedStack<IMetadata>();
        // Populate stack with dimension, so that we can iterate over all objects for binding
        stack.push(this.getDimension().getCube().getMeasuresHierarchy());
        stack.push(this.getDimension());
        stack.push(this.getHierarchy());
        // The loop stops at the first object whose unique name matches; if the stack empties
        // first, null is returned.
        while(stack.size() > 0 && metadataObject == null) {
            IMetadata metadata = stack.pop();
            // Skips missing starting points, such as a named set with no hierarchy.
            if (metadata == null) {
                continue;
            }
            if (metadataUniqueName.equals(metadata.getUniqueName())) {
                metadataObject = metadata;
            } else if (metadata instanceof MFWDimension) {
            	for (IMetadata child : ((MFWDimension)metadata).getHierarchies()){
                	stack.push(child);
                }
            } 
        	else if (metadata instanceof MFWMeasureHierarchy) {
		         for (IMember child : ((MFWMeasureHierarchy)metadata).getMembers()) {
		             stack.push(child);
		         }
            }
            else if (metadata instanceof MFWHierarchy) {
            	for (IMetadata child : ((IHierarchy)metadata).getLevels()) {
            		stack.push(child);
            	}   
            } else if (metadata instanceof MFWMeasure) {
            	for (IMetadata child : ((MFWMeasure)metadata).getChildMembers()) {
            		stack.push(child);
            	}   
            }
        }
        return metadataObject;
    }
    
    @Override
    public List<ILevel> getLevels() {
        if (this.levels == null) {
            this.levels = queryLevels();
        }
        return this.levels;
    }
    
    /**
     * Retrieve the unique name of this hierarchy namedset.
     * 
     * @return The unique name.
     */
    @Override
    public String getUniqueName() {
        if (uniqueName == null){
        	// An empty path array asks for the external name property on this object's own handle.
        	uniqueName = queryValue(MFWModelRes.getInstance().RID_externalName, new short[0]);
        }
        return uniqueName;
    }  
   
    @Override
    public String getV5UniqueName() {
        if (v5UniqueName == null) {
            // Built by appending this set's name to the unique name of the nearest parent that is
            // not a folder.
            String parentV5UniqueName = ((MFWMetadata)getParentObjectSkipFolders()).getV5UniqueName();
            v5UniqueName = UniqueNameGenerator.appendUniqueName(parentV5UniqueName, getName());
     	}
        return v5UniqueName;
    }  
    
    @Override
    public String getID() {
        if (id == null) {
            id = queryValue(MFWModelRes.getInstance().RID_ID, new short[0]);
        }
        return id;
    }	
    
    @Override
    public String getName() {
        if (name == null) {
            name = queryName();
        }
        return name;
    }
    
    // Retrieves levels as part of metadata query
    private List<ILevel> queryLevels() {
        // Three sources are tried in order: the stored levels property, then, for a ROLAP first
        // cube, every level of the hierarchy, and otherwise the data provider; each branch returns
        // an unmodifiable list.
        List<ILevel> queryLevels = new ArrayList<ILevel>();
        
        String levelsInfo = queryValue(QUERY_LEVELS);
        if (levelsInfo != null) {
            List<String> levelUniqueNames = new ArrayList<String>();
            try {
                XMLStreamReader xmlReader = StaxUtil.createXMLStreamReader(levelsInfo);
                // For each level element, only its externalName child text is kept, in document
                // order, and every other child element is skipped whole.
                while(xmlReader.hasNext() && StaxUtil.moveToElement(xmlReader, "level")) {
                    ChildElementIterator childIter = new ChildElementIterator(xmlReader);
                    while (childIter.next()) {
                        if (xmlReader.getLocalName().equals("externalName")) {
                            levelUniqueNames.add(xmlReader.getElementText());
                        } else {
                        	StaxUtil.skipElement(xmlReader);
                        }
                    }
                    // Moves to the level's end tag when the child loop stops elsewhere, so the
                    // next search starts after this level.
                    if (!StaxUtil.testOnEndElement(xmlReader, "level")) {
                    	StaxUtil.moveToEndElement(xmlReader, "level");
                    }
                }
                xmlReader.close();
            } catch (XMLStreamException ex) {
                // XML read errors become unchecked runtime exceptions.
                throw new XQERuntimeException(ex);
            }
            
            for (String levelUniqueName : levelUniqueNames) {
                // Each name is resolved on the named set's hierarchy and added as returned, even
                // when the lookup finds nothing.
                ILevel level = getHierarchy().getLevel(levelUniqueName);
                queryLevels.add(level);
            }
            queryLevels = Collections.unmodifiableList(queryLevels);
        } else if (getConnection().getCubes()[0].getModelDataSource().isROLAP()) {
            // for ROLAP we just return the levels in the hierarchy
            queryLevels.addAll(getHierarchy().getLevels());
            queryLevels = Collections.unmodifiableList(queryLevels);
        } else {
            // else we query for the levels of the named set
            List<String> levelUniqueNames = queryLevelUniqueNames();
            // A null answer from the provider yields an empty list, not null.
            if (levelUniqueNames == null) {
                queryLevels = Collections.unmodifiableList(new ArrayList<ILevel>());
            } else {
                queryLevels = new ArrayList<ILevel>(levelUniqueNames.size());
                for (String levelUniqueName : levelUniqueNames) {
                    ILevel level = getHierarchy().getLevel(levelUniqueName);
                    queryLevels.add(level);
                }
                queryLevels = Collections.unmodifiableList(queryLevels);
            }
        }
        return queryLevels;
    }
    
    // Queries for the level unique names using the metadata provider APIs
    List<String> queryLevelUniqueNames() {
        // Finds the data source for the cube's model data source in the current execution
        // environment, picks the OLAP provider for that source's type, and asks its metadata
        // provider for this set's level names.
        ICube cube = getDimension().getCube();
        IModelDataSource modelDS = cube.getModelDataSource();
        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        IDataSource ds = executionEnvironment.getOrAddDataSource(modelDS);
        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(ds.getType());
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(ds, executionEnvironment, modelDS.getConnection().getExpressionLocale());
        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);
        
        MetadataRestriction restrictions = new MetadataRestriction();
        // The catalog restriction is added only when the model data source has a catalog; cube and
        // set restrictions are always added.
        if (modelDS.getCatalog() != null) {
            restrictions.add(RestrictionType.CATALOG, modelDS.getCatalog().getUniqueName());
        }
        restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
        restrictions.add(RestrictionType.SET, getUniqueName());
        addProjectLocalesRestriction(restrictions, ds);
                
        List<String> levelUniqueNames = null;
        try {
            levelUniqueNames = metadataProvider.getNamedSetLevelUniqueNames(restrictions);
        } finally {
            // Released in finally, so the provider is freed even when the query throws.
            metadataProvider.release();
        }
        return levelUniqueNames;
    }
    
    private void addProjectLocalesRestriction(IRestrictions restrictions, IDataSource dataSource ) {
        Map<String, Object> metadataProperties = dataSource.getMetadataProperties();
        @SuppressWarnings("unchecked")
        Set<String> projectLocales = (Set<String>) metadataProperties.get("project_locales");
        if (projectLocales != null && !projectLocales.isEmpty()) {
            List<String> aliases = new ArrayList<String>(projectLocales);
            restrictions.add(RestrictionType.PROJECT_LOCALES, aliases);
        }
    }

    @Override
    public IDataType getDataType(){
        return MemberType.MEMBERTYPE;
    }

}
