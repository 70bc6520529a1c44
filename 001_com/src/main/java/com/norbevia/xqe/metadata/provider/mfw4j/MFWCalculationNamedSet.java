/*
 * Represents a named-set calculation: it finds the set's dimension and hierarchy from model
 * references, expands the set's MDX expression into a query node, and works out which levels the
 * set spans. getSet unescapes and parses the stored expression and interprets it through
 * MFWNamedSetParserVisitor. It then reuses a matching named-set reference already in the query, or
 * builds a new one. bindMetadataToExternalNameInExpression resolves a unique name by searching
 * outward from the set's hierarchy, dimension and measures. Levels come from the model's levels
 * property when present, otherwise from the OLAP data provider, and are cached once computed.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.transformation.olap.XQEOlapPlanningException;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.util.Stack;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.xml.XMLEscCharacter;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MFWCalculationNamedSet extends MFWCalculation implements INamedSet

{
    /**
     * Cached on the first getUniqueName call from the model's external name, which is also the set
     * restriction sent to the metadata provider.
     */
    protected String uniqueName = null;
    protected List<ILevel> levels = null;      // never null after queryLevels

    public MFWCalculationNamedSet(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
        // Construction fails unless the model marks this calculation as a named set, so instances
        // can rely on the named-set properties below.
        if (!"namedSet".equals(getCalcType())) {
            throwInvalidObject();
        }
    }

    /**
     * Never returns null: a direct dimension reference wins, then the hierarchy's dimension is
     * used, and if both are missing an unsupported query exception is thrown.
     */
    public IDimension getDimension() {
        IDimension dimension = null;
        MFWMultiRequestHandle[] dimensionRef =
                queryHandles( MFWModelRes.getInstance().RID_dimensions,
                              new short[]{ MFWModelRes.getInstance().RID_refobj } );
        if( dimensionRef != null ) {
            // Zero references means no direct dimension, one reference is bound through the
            // connection, and two or more make the object invalid.
            switch( dimensionRef.length ) {
                case 0:
                    // dimension will be null
                    break;
                case 1:
                    // dimensionRef is a multiref, it has only one child
                    String dimensionRefValue = queryValue( dimensionRef[0] );
                    // The cast assumes the reference names a dimension; any other metadata type
                    // causes ClassCastException.
                    dimension = (IDimension)
                            getConnection().bindMetadataReference( dimensionRefValue );
                    break;
                default:
                    throwInvalidObject();
            }
        }

        if (null == dimension)
        {
            // Fallback: with no direct dimension, the hierarchy reference is queried and its
            // dimension is used.
            IHierarchy hierarchy = getHierarchy();

            if (null != hierarchy)
            {
                dimension = hierarchy.getDimension();
            }
        }

        if (null == dimension)
        {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailGetNamedSetDimension);
        }

        return dimension;
    }

    /**
     * Unlike getDimension, this can return null when the model holds no hierarchy reference or the
     * handle query returns null; more than one reference makes the object invalid.
     */
    public IHierarchy getHierarchy() {
        IHierarchy hierarchy = null;
        MFWMultiRequestHandle[] hierarchyRef =
                queryHandles( MFWModelRes.getInstance().RID_hierarchies,
                              new short[]{ MFWModelRes.getInstance().RID_refobj } );
        if( hierarchyRef != null ) {
            switch( hierarchyRef.length ) {
                case 0:
                    // hierarchy will be null
                    break;
                case 1:
                    // hierarchyRef is a multiref, it has only one child
                    String hierarchyRefValue = queryValue( hierarchyRef[0] );
                    hierarchy = (IHierarchy)
                            getConnection().bindMetadataReference( hierarchyRefValue );
                    break;
                default:
                    throwInvalidObject();
            }
        }
        return hierarchy;
    }
    
    /**
     * A named set always yields members here, so the data type is the member type from
     * DataTypeFactory rather than a type read from the model.
     */
    public IDataType getDataType() {
        if (dataType == null) {
            dataType = DataTypeFactory.getMemberType();
        }
        return dataType;
    }
    
    public IXQEQueryNode getSet( PlanningEnvironment environment, MetadataConnection mdConnection, MDXQuery mdxQuery ) throws XQEOlapPlanningException
    {
        IXQEQueryNode result = null;
        AbstractMDXNode mdxNode = null;
        final String utf8       = "UTF-8";
        // The stored expression is XML-unescaped first, and then every ".&" is collapsed to ".";
        // for example "[A].&[B]" becomes "[A].[B]" before parsing. The visitor still receives the
        // unescaped text without this collapse.
        String mdxStringOrginal = XMLEscCharacter.unescapeString(getExpression());
        /* If something was used for escaping, it is fine there, now remove it */        
        String mdxString = mdxStringOrginal.replace(".&", ".");
        ByteArrayInputStream bais;
        try
        { 
            // getBytes with a charset name declares UnsupportedEncodingException, which is an
            // IOException; that is why this catch exists, and it is reported as a named-set
            // expansion failure.
            bais = new ByteArrayInputStream( mdxString.getBytes( utf8 ) );
        } 
        catch (IOException e)
        {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailedToExpandNamedSet,e,getName(),mdxString);
        }

        // Create parser, note that we're assuming there's one MDX Statement here.
        MDXParser parser = new MDXParser( bais, utf8 );
        // The parser takes the environment's node factory, the same factory used later to copy or
        // build the result node.
        parser.setNodeFactory(environment.getNodeFactory());
        try
        {
            // Parse errors, like the encoding and interpreter errors, are wrapped in the same
            // PLN_FailedToExpandNamedSet exception together with the set name and the cleaned MDX
            // text.
            parser.Set_EOF();
        }
        catch (ParseException e)
        {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailedToExpandNamedSet,e,getName(),mdxString);
        }

        try
        {
            // Create MDX Parser Interpreter
            MFWNamedSetParserVisitor namedSetParserVisitor =
                new MFWNamedSetParserVisitor(parser, environment, mdConnection, mdxQuery,mdxStringOrginal);
            // The visitor walks the parse result with this named set as its argument; a null
            // result is treated as an expansion failure just below.
            mdxNode = (AbstractMDXNode)namedSetParserVisitor.interpretObject(this);
        }
        catch (InterpreterException e)
        {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailedToExpandNamedSet,e,getName(),mdxString);
        }

        if( mdxNode ==null )
          throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailedToExpandNamedSet,getName(),mdxString);
        
        /*
         * Check for existence of the namedSetReferenceDef in mdxQuerys definition expression.   
         * Use the ref node found otherwise add a new one. 
        */
        
        boolean includeSelf = false; 
        // 1014 is the node type of MDXNamedSetReference
        IXQEQueryNode[] existingMDXNamedSetReferences = mdxQuery.getDescendantsOfType(1014,includeSelf);
        MDXNamedSetReference currMDXNamedSetReference = null;
        MDXNamedSetReference existingMDXNamedSetReference = null;
        AbstractMDXSet currDefintion =null;
        // Each named-set reference already in the query is compared by expression with the parsed
        // set, using the first child of its definition; the first match ends the search.
        for (int i=0;i<existingMDXNamedSetReferences.length;i++)
        {
            currMDXNamedSetReference = (MDXNamedSetReference)existingMDXNamedSetReferences[i];
            currDefintion = (AbstractMDXSet)(currMDXNamedSetReference.getDefinition()).getChild(0);
            if(currDefintion.isSameExpression(mdxNode))
            {
                existingMDXNamedSetReference = currMDXNamedSetReference;
                break;
            }
        }
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        if(existingMDXNamedSetReference != null)
        {
            // Reusing a matching reference keeps one definition per expression in the query; the
            // returned node is a deep copy, not the existing node itself.
            result =  (AbstractMDXNode)nodeFactory.deepCopyNode(existingMDXNamedSetReference);
        }
        else
        {
            // With no match, a new named set is built with the "_DB" name argument and its
            // definition is flagged as a database named set.
            result = MDXBuilder.buildMDXNamedSet(nodeFactory,mdxQuery,"_DB",mdxNode);
            ((MDXNamedSetReference)result).getDefinition().setDBNamedSet();
        }
        return result;
    }

    /**
     * Searches depth-first with an explicit stack, starting from the hierarchy, then the
     * dimension, then the cube's measures hierarchy, because they pop in reverse of the push
     * order. Returns the first object whose unique name equals the argument, or null when none
     * matches; getDimension throws if the set has no dimension.
     */
    protected IMetadata bindMetadataToExternalNameInExpression( String metadataUniqueName){
        IMetadata metadataObject = null;
        Stack<IMetadata> stack = new Stack<IMetadata>();

        // Add starting points in our search
        stack.push( getDimension().getCube().getMeasuresHierarchy() );
        stack.push( getDimension() );
        // getHierarchy may return null; such an entry is popped and skipped by the null check in
        // the loop.
        stack.push( getHierarchy() );

        IMetadata metadata;
        IMetadata child;
        
        while( (stack.size() > 0 ) && ( metadataObject == null ) ) {
            metadata = stack.pop();
            if( metadata == null ) {
                continue;
            }
            // Setting metadataObject ends the loop at its next condition check.
            if( metadataUniqueName.equals( metadata.getUniqueName() ) ) {
                metadataObject = metadata;
                continue;
            }
            // This our way of getting children so that we don't have to build
            // or get unnecessary childern
            if( metadata instanceof MFWDimension ) {
                // push all hierarchies to the stack
                Iterator  iterator = ((MFWDimension)metadata).getHierarchies().iterator();
                while ( iterator.hasNext() ) {
                    child = (IHierarchy)iterator.next();
                    stack.push( child );
                }
                continue;
            }
            // This check comes before the MFWHierarchy check, so a measure hierarchy pushes its
            // members instead of levels even if it is also an MFWHierarchy.
            if( metadata instanceof MFWMeasureHierarchy ) {
                // push all measures to the stack
                IMember[] members = ((MFWMeasureHierarchy)metadata).getMembers();
                int count = members.length;
                for (int i = 0; i < count; i++) {
                    child = (IMember)members[i];
                    stack.push( child );
                }
                continue;
            }
            if( metadata instanceof MFWHierarchy ) {
                // push all levels to the stack
                Iterator  iterator = ((IHierarchy)metadata).getLevels().iterator();
                while ( iterator.hasNext() ) {
                    child = (ILevel)iterator.next();
                    stack.push( child );
                }
                continue;
            }
            if( metadata instanceof MFWMeasure ) {
                // push all child members to the stack
                IMember[] members = ((MFWMeasure)metadata).getChildMembers();
                int count = members.length;
                for (int i = 0; i < count; i++) {
                    child = (IMember)members[i];
                    stack.push( child );
                }
                continue;
            }
        }

        return metadataObject;
    }

    private static final String QUERY_LEVELS =
        "/property[name='levels']/__Value";
    
    /**
     * Gets the List of Levels this set operates on
     * @return list of levels, never null but may be empty
     */
    public List<ILevel> getLevels() {
        // This null check runs without a lock; queryLevels repeats it while synchronized, so
        // concurrent callers compute the list only once.
        if( levels == null ) {
            queryLevels();
        }
        return levels;
    }

    public String getUniqueName() {
        if( uniqueName == null ) {
            uniqueName = queryValue( MFWModelRes.getInstance().RID_externalName );
        }
        return uniqueName;
    }

    /**
     * Fills levels first from the XML held in the model's levels property, and only when that
     * property is absent does it use the data provider's named-set metadata. Afterwards levels is
     * an unmodifiable list, which is empty when neither source reports any level.
     */
    synchronized void queryLevels( ) {
        if( levels == null ) {
            // lookup for this query which doesn't have to have a result.
            String levelsInfo = queryValue( QUERY_LEVELS );
            ArrayList<ILevel> queryLevels = new ArrayList<ILevel>();
           
            if( levelsInfo != null ){
                XQEDebugLog.out.println(levelsInfo);
                
                List<String> levelUniqueNames = new ArrayList<String>();
              //XML parsing
                try
                {
                    XMLStreamReader xmlReader = StaxUtil.createXMLStreamReader(levelsInfo);
                    
                    // Each level element is scanned child by child; only the externalName text is
                    // kept and other children are skipped whole, so for example two level elements
                    // yield two names in document order.
                    while( xmlReader.hasNext() && StaxUtil.moveToElement(xmlReader,"level") )
                    {  
                                ChildElementIterator childIter = new ChildElementIterator(xmlReader);
                                while (childIter.next())
                                {
                                    // Externalname should be the uniquename of the level
                                    if (xmlReader.getLocalName().equals("externalName"))
                                    
                                    {
                                        levelUniqueNames.add(xmlReader.getElementText());
                                    }
                                    else
                                    {
                                        StaxUtil.skipElement(xmlReader);
                                    }
                                }
                                // If the child loop did not end on the level end tag, the reader
                                // is moved there so that the next search starts after this level.
                                if(!StaxUtil.testOnEndElement(xmlReader,"level"))
                                {
                                    StaxUtil.moveToEndElement(xmlReader,"level");
                                }
                        }
                    xmlReader.close();
                }    
                catch (XMLStreamException ex)
                {
                    // Malformed XML is rethrown unchecked, which leaves levels null, so a later
                    // call tries again.
                    throw new XQERuntimeException(ex);
                }
                queryLevels.ensureCapacity( levelUniqueNames.size() );
                for (String levelUniqueName : levelUniqueNames ) {
                    // A name that is not found adds whatever findLevel returns.
                    ILevel level = findLevel(levelUniqueName);
                    queryLevels.add(level);
                }
                // A levels property with no level elements gives an empty list here, and the
                // provider fallback below is then not used.
                levels = Collections.unmodifiableList(queryLevels);
            }
        }
        
        if( levels == null ) {
            // Fall back to asking the data provider for the set's level unique names
            List<String> levelUniqueNames = queryLevelUniqueNames();
            if( levelUniqueNames == null ) {
                // No levels known, use an empty list
                levels = Collections.unmodifiableList(new ArrayList<ILevel>());
            } else {
                
                List<ILevel> queryLevels = new ArrayList<ILevel>( levelUniqueNames.size() );
                for (String levelUniqueName : levelUniqueNames ) {
                    ILevel level = findLevel(levelUniqueName);
                    queryLevels.add(level);
                }
                levels = Collections.unmodifiableList(queryLevels);
            }
        }
    }
    
    /**
     * Looks the level up in the hierarchy, or through the dimension when there is no hierarchy.
     */
    private ILevel findLevel( String levelUniqueName ) {
        // When the set has a hierarchy, the lookup is left to it; otherwise the name goes through
        // the wider metadata search, and a match that is not a level yields null.
        IHierarchy hierarchy = getHierarchy();
        if( hierarchy != null ) {
            return hierarchy.getLevel(levelUniqueName);
        }
        IMetadata metadata = bindMetadataToExternalNameInExpression(levelUniqueName);
        return (metadata instanceof ILevel) ? (ILevel)metadata : null;
    }

    /**
     * Asks the OLAP metadata provider of the set's cube for the level unique names, restricted by
     * catalog when the data source has one, by cube, and by this set's unique name. It may return
     * null, which queryLevels treats as no levels.
     */
    List<String> queryLevelUniqueNames( ) {
        ICube cube = getDimension().getCube();
        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(cube.getDatasource().getInterface());
        
        // Requires an execution environment in the current context; its data source for the cube
        // and the connection's expression locale build the metadata query arguments.
        ExecutionEnvironment executionEnvironment = ExecutionEnvironmentContext.getExecutionEnvironment();     
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(executionEnvironment.getDataSource( cube ), executionEnvironment, cube.getDatasource().getConnection().getExpressionLocale());
        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);        
       
        MetadataRestriction restrictions = new MetadataRestriction();
        if (cube.getDatasource().getCatalog() != null){
            restrictions.add(RestrictionType.CATALOG, cube.getDatasource().getCatalog().getUniqueName());
        }
        restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
        restrictions.add(RestrictionType.SET, getUniqueName());
        List<String> levelUniqueNames = null;
        try{
            levelUniqueNames = metadataProvider.getNamedSetLevelUniqueNames(restrictions);
        }finally{
            // The provider is released in finally, so it is freed even when the named-set lookup
            // throws.
            metadataProvider.release();
        }
        return levelUniqueNames;     
    }

}
