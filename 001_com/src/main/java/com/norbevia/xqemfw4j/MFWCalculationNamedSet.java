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
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.transformation.olap.XQEOlapPlanningException;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.util.LinkedStack;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.xml.XMLEscCharacter;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Represents the named set of a caclulated measure object
 */
class MFWCalculationNamedSet extends MFWCalculation implements INamedSet {

    private static final String QUERY_LEVELS = "/property[name='levels']" // NOI18N
            + "/__Value"; // NOI18N
    /**
     * The named set external name
     */
    protected String uniqueName = null;
    /**
     * The array of levels that this set is involved with
     */
    protected List<ILevel> levels = null;
    /**
     * The dimension containing this object
     */
    IDimension dimension;
    /**
     * The hierarchy containing this object
     */
    IHierarchy hierarchy;

    /**
     * Constructor
     *
     * @param mfwConnection the connection in which this object is located
     * @param mfwHandle the handle to access this object
     */
    MFWCalculationNamedSet(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        // The superclass constructor must run first so that getCalcType can read the calculation
        // type; any other type is rejected at construction.
        super(mfwConnection, mfwHandle);
        if (!"namedSet".equals(getCalcType())) { // NOI18N
            throwInvalidObject();
        }
    }

    // ----------------------------------
    // ---- IPropertyObject Methods -----
    // ----------------------------------
    @Override
    public IDimension getDimension() {
        // The resolved dimension is cached; a null result is not cached, so the lookup repeats on
        // each call until a dimension is found.
        if (dimension == null) {
            IDimension namedsetDimension = null;
            MFWMultiRequestHandle[] dimensionRef = queryHandles(
                    MFWModelRes.getInstance().RID_dimensions,
                    new short[]{MFWModelRes.getInstance().RID_refobj});
            if (dimensionRef != null) {
                // Zero dimension references means none was given and the hierarchy is tried next;
                // more than one reference makes the object invalid.
                switch (dimensionRef.length) {
                    case 0:
                        // namedsetDimension is null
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
            // With no explicit dimension, the dimension is taken from the hierarchy. getHierarchy
            // reads this.dimension, which is still null here, so the two getters do not recurse
            // into each other.
            if (namedsetDimension == null) {
                IHierarchy namedsetHierarchy = getHierarchy();
                if (namedsetHierarchy != null) {
                    namedsetDimension = namedsetHierarchy.getDimension();
                }
            }

            // A named set on a non-ROLAP cube must be associated with either a dimension or a hierarchy.
            if (namedsetDimension == null && !getConnection().getCubes()[0].getModelDataSource().isROLAP()) {
                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailGetNamedSetDimension);
            }
            this.dimension = namedsetDimension;
        }
        return this.dimension;
    }

    @Override
    public IHierarchy getHierarchy() {
        // Caching works as in getDimension: a null hierarchy is looked up again on each call.
        if (hierarchy == null) {
            IHierarchy namedsetHierarchy = null;
            MFWMultiRequestHandle[] hierarchyRef = queryHandles(MFWModelRes.getInstance().RID_hierarchies,
                    new short[]{MFWModelRes.getInstance().RID_refobj});
            if (hierarchyRef != null) {
                // The same arity rule as for dimensions applies: zero references means none, one
                // is bound, and more than one makes the object invalid.
                switch (hierarchyRef.length) {
                    case 0:
                        // namedsetHierarchy is null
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

            // if the named set is not associated with a hierarchy and the dimension
            // is Measures then associate the named set with the Measures Hierarchy
            if (namedsetHierarchy == null && this.dimension != null && getDimension().isMeasuresDimension()) {
                namedsetHierarchy = getDimension().getDefaultHierarchy();
            }
            this.hierarchy = namedsetHierarchy;
        }
        return this.hierarchy;
    }

    /**
     * Get the data type of the named set which is member type for named set
     *
     * @return the data type of the named set which is likely to be member type
     */
    @Override
    public IDataType getDataType() {
        // A named set always evaluates to members, so the type is fixed and is never queried.
        if (dataType == null) {
            dataType = DataTypeFactory.getMemberType();
        }
        return dataType;
    }

    /**
     * Gets the query node for set object
     *
     * @param environment the planning environment
     * @param mdConnection the metadata connection
     * @param mdxQuery the mdx query
     * @return the query node for set object
     * @throws XQEOlapPlanningException if cannot find a named set object
     */
    @Override
    public IXQEQueryNode getSet(PlanningEnvironment environment,
            MetadataConnection mdConnection,
            MDXQuery mdxQuery) throws XQEOlapPlanningException {

        AbstractMDXNode result = null;
        String utf8 = "UTF-8"; //NOI18N
        // The stored expression is XML-escaped and must be unescaped before parsing. The unescaped
        // original text is kept for the visitor.
        String mdxStringOrginal = XMLEscCharacter.unescapeString(getExpression());
        // replace ".&" with "." for member key references
        String mdxString = mdxStringOrginal.replace(".&", "."); //NOI18N

        ByteArrayInputStream bais;
        try {
            bais = new ByteArrayInputStream(mdxString.getBytes(utf8));
        } catch (IOException e) {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailedToExpandNamedSet, e, getName(), mdxString);
        }
        MDXParser parser = new MDXParser(bais, utf8);
        parser.setNodeFactory(environment.getNodeFactory());

        //Is it valid according to syntax only
        try {
            // Set parses the whole text as one set expression with nothing left over. This
            // checks syntax only; names are resolved later by the visitor.
            parser.Set();
        } catch (ParseException e) {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailedToExpandNamedSet, e, getName(), mdxString);
        }
        try {
            MFWNamedSetParserVisitor namedSetParserVisitor = new MFWNamedSetParserVisitor(parser, environment, mdConnection, mdxQuery, mdxStringOrginal);
            result = (AbstractMDXNode) namedSetParserVisitor.interpretObject(this);
        } catch (InterpreterException e) {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailedToExpandNamedSet, e, getName(), mdxString);
        }
        // The visitor returns null instead of throwing for some failed interpretations, so null is
        // treated as a failure.
        if (result == null) { //Null signifies something wrong with interpretation
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_FailedToExpandNamedSet, getName(), mdxString);
        }
        boolean includeSelf = false;
        // 1014 is the node type of MDXNamedSetReference
        IXQEQueryNode[] existingMDXNamedSetReferences = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, includeSelf);
        MDXNamedSetReference existingMDXNamedSetReference = null;
        for (int i = 0; i < existingMDXNamedSetReferences.length; i++) {
            MDXNamedSetReference currMDXNamedSetReference = (MDXNamedSetReference) existingMDXNamedSetReferences[i];
            AbstractMDXSet currDefintion = (AbstractMDXSet) currMDXNamedSetReference.getDefinition().getChild(0);
            if (currDefintion.isSameExpression(result, false)) {
                existingMDXNamedSetReference = currMDXNamedSetReference;
                break;
            }
        }

        XQENodeFactory nodeFactory = environment.getNodeFactory();
        if (existingMDXNamedSetReference != null) {
            // A copy is returned because the found reference already sits in the query tree, and
            // the caller attaches the result somewhere else.
            result = (AbstractMDXNode) nodeFactory.deepCopyNode(existingMDXNamedSetReference);

        } else {
            // New definitions are built with the "_DB" name part and marked as database named
            // sets.
            result = MDXBuilder.buildMDXNamedSet(nodeFactory, mdxQuery, "_DB", result); //NOI18N

            ((MDXNamedSetReference) result).getDefinition().setDBNamedSet();
        }
        return result;
    }

    /**
     * Finds the metadata object with the given unique name by searching the hierarchy, the dimension and the
     * measures hierarchy of the cube, together with their hierarchies, levels and members.
     *
     * @param metadataUniqueName the unique name reference to search for
     * @return returns a corresponding MFW object, might be null
     */
    @Override
    protected IMetadata bindMetadataToExternalNameInExpression(String metadataUniqueName) {
        // Search is depth-first from the named set's own hierarchy, then its dimension, then the
        // cube's measures hierarchy. The first unique-name match wins.
        IMetadata metadataObject = null;
        LinkedStack<IMetadata> stack = new LinkedStack<IMetadata>();
        // Push order is the reverse of search order, because the stack pops the last item pushed
        // first.
        stack.push(getDimension().getCube().getMeasuresHierarchy());
        stack.push(getDimension());
        stack.push(getHierarchy());

        while (stack.size() > 0 && metadataObject == null) {
            IMetadata metadata = stack.pop();
            // getHierarchy may return null; such entries are skipped.
            if (metadata == null) {
                continue;
            }

            if (metadataUniqueName.equals(metadata.getUniqueName())) {
                metadataObject = metadata;
            } else if (metadata instanceof MFWDimension) {
                for (IMetadata child : ((MFWDimension) metadata).getHierarchies()) {
                    stack.push(child);
                }
            } else if (metadata instanceof MFWMeasureHierarchy) {
                IMember[] members = ((MFWMeasureHierarchy) metadata).getMembers();
                for (int i = 0, length = members.length; i < length; i++) {
                    IMetadata child = members[i];
                    stack.push(child);
                }
            } else if (metadata instanceof MFWHierarchy) {
                for (IMetadata child : ((IHierarchy) metadata).getLevels()) {
                    stack.push(child);
                }
            } else if (metadata instanceof MFWMeasure) {
                IMember[] childMembers = ((MFWMeasure) metadata).getChildMembers();
                for (int i = 0, length = childMembers.length; i < length; i++) {
                    IMetadata child = childMembers[i];
                    stack.push(child);
                }
            }
        }
        return metadataObject;
    }

    /**
     * Get the levels of this object as IMetadata objects
     *
     * @return the levels of this object as IMetadata objects
     */
    @Override
    public List<ILevel> getLevels() {
        // Levels are computed once and cached. queryLevels never returns null, so the cache always
        // takes effect.
        if (levels != null) {
            return levels;
        }
        List<ILevel> queryLevels;
        queryLevels = queryLevels();
        levels = queryLevels;
        return levels;
    }

    /**
     * Get the unique name (external name) of the named set.
     *
     * @return Returns the uniqueName.
     */
    @Override
    public String getUniqueName() {
        if (uniqueName == null) {
            uniqueName = queryValue(MFWModelRes.getInstance().RID_externalName, new short[0]);
        }
        return uniqueName;
    }

    /**
     * Returns the levels of this set. They are read from the "levels" property if it exists; otherwise all levels of
     * the hierarchy are used for ROLAP cubes, and the back end is queried for other cubes.
     *
     * @return an unmodifiable list of the levels, empty if none are found
     */
    private List<ILevel> queryLevels() {
        List<ILevel> queryLevels = new ArrayList<ILevel>();

        // The "levels" property takes precedence over both the ROLAP fallback and the back-end
        // query.
        String levelsInfo = queryValue(QUERY_LEVELS);
        if (levelsInfo != null) { // found the value
            List<String> levelUniqueNames = new ArrayList<String>();
            try {
                XMLStreamReader xmlReader = StaxUtil.createXMLStreamReader(levelsInfo);
                // Each <level> element contributes the text of its <externalName> children; other
                // children are skipped.
                while (xmlReader.hasNext()
                        && StaxUtil.moveToElement(xmlReader, "level")) { //NOI18N
                    ChildElementIterator childIter = new ChildElementIterator(xmlReader);
                    while (childIter.next()) {
                        if (xmlReader.getLocalName().equals("externalName")) { //NOI18N
                            levelUniqueNames.add(xmlReader.getElementText());
                        } else {
                            StaxUtil.skipElement(xmlReader);
                        }
                    }
                    // This advances to the </level> end tag so the next moveToElement does not
                    // pick up elements nested in the current level.
                    if (!StaxUtil.testOnEndElement(xmlReader, "level")) { //NOI18N
                        StaxUtil.moveToEndElement(xmlReader, "level"); // move to end //NOI18N
                    }
                }
                xmlReader.close();
            } catch (XMLStreamException ex) {
                throw new XQERuntimeException(ex);
            }

            for (String levelUniqueName : levelUniqueNames) {
                // Levels are resolved in document order. A name that cannot be resolved is added
                // as findLevel returns it.
                ILevel level = findLevel(levelUniqueName);
                queryLevels.add(level);
            }
            queryLevels = Collections.unmodifiableList(queryLevels);

        } else { // levels not found
            if (getConnection().getCubes()[0].getModelDataSource().isROLAP()) { //sql cube
                queryLevels.addAll(getHierarchy().getLevels());
                queryLevels = Collections.unmodifiableList(queryLevels);
            } else {
                List<String> levelUniqueNames = queryLevelUniqueNames();
                // A null answer from the provider is turned into an empty list.
                if (levelUniqueNames == null) {
                    queryLevels = Collections.unmodifiableList(new ArrayList<ILevel>());
                } else {
                    queryLevels = new ArrayList<ILevel>(levelUniqueNames.size());
                    for (String levelUniqueName : levelUniqueNames) {
                        ILevel level = findLevel(levelUniqueName);
                        queryLevels.add(level);
                    }
                    queryLevels = Collections.unmodifiableList(queryLevels);
                }
            }
        }

        return queryLevels;
    }

    /**
     * Looks the level up in the hierarchy, or through the dimension when there is no hierarchy.
     */
    private ILevel findLevel(String levelUniqueName) {
        IHierarchy namedsetHierarchy = getHierarchy();
        if (namedsetHierarchy != null) {
            return namedsetHierarchy.getLevel(levelUniqueName);
        }
        IMetadata metadata = bindMetadataToExternalNameInExpression(levelUniqueName);
        return (metadata instanceof ILevel) ? (ILevel) metadata : null;
    }

    /**
     * Retrieves the unique names of the levels that this set is involved in from the OLAP metadata provider
     *
     * @return the unique names of the levels that this set is involved in
     */
    List<String> queryLevelUniqueNames() {
        ICube cube = getDimension().getCube();
        IModelDataSource modelDS = cube.getModelDataSource();

        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        IDataSource ds = executionEnvironment.getOrAddDataSource(modelDS);
        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(ds.getType());
        // The metadata provider is created for the current execution environment's data source,
        // using the model connection's expression locale.
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(ds, executionEnvironment, modelDS.getConnection().getExpressionLocale());
        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);

        MetadataRestriction restrictions = new MetadataRestriction();
        // A catalog restriction is only added when the data source has a catalog.
        if (modelDS.getCatalog() != null) {
            restrictions.add(RestrictionType.CATALOG, modelDS.getCatalog().getUniqueName());
        }
        restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
        restrictions.add(RestrictionType.SET, getUniqueName());
        List<String> levelUniqueNames = null;
        try {
            levelUniqueNames = metadataProvider.getNamedSetLevelUniqueNames(restrictions);
        } finally {
            // The provider is released even when the query throws.
            metadataProvider.release();
        }
        return levelUniqueNames;
    }
}
