package com.norbevia.xqe.metadata.mdquery.parser;

import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.mdquery.MDMetadataQuery;
import com.norbevia.xqe.util.xml.stax.DelegatingComponentHandler;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Handles metadata node.
 * <br>
 */
public class MetadataHandler extends DelegatingComponentHandler {
    /** The namespace for the tag attributes */
    private static final String NAMESPACE = "";

    /** The names for the tag attributes */
    private static final String XML_ATTR_CLASS = "class";
    private static final String XML_ATTR_RETURN_SCHEMA = "returnSchema";
    private static final String XML_ATTR_RESULT_START = "resultStart";
    private static final String XML_ATTR_RESULT_COUNT = "resultCount";
    private static final String XML_ATTR_DEPTH = "depth";
    private static final String EMPTY_STRING = "";

    private static final QName CONSTRAINTS = new QName(NAMESPACE,
            "constraints");
    private static final QName PROPERTIES = new QName(NAMESPACE, "properties");

    /** Maps the class attribute value to the metadata operation. */
    private static final Map<String, MetadataOperation> MD_OP_MAP;

    static {
        MD_OP_MAP = new HashMap<String, MetadataOperation>();

        // populate metadata map for the metadata request types
        // that are passed for the class attribute of the metadata element

        MD_OP_MAP.put("AliasTable", MetadataOperation.ALIASES);
        MD_OP_MAP.put("Attributes", MetadataOperation.PROPERTIES);
        MD_OP_MAP.put("Cube", MetadataOperation.CUBES);
        MD_OP_MAP.put("Macro", MetadataOperation.MACROS);
        MD_OP_MAP.put("Named_Sets", MetadataOperation.NAMEDSETS);
        MD_OP_MAP.put("Hierarchy_Named_Sets",
                MetadataOperation.HIERARCHYNAMEDSETS);
        MD_OP_MAP.put("Catalog", MetadataOperation.CATALOGS);
        MD_OP_MAP.put("Dimensions", MetadataOperation.DIMENSIONS);
        MD_OP_MAP.put("Hierarchies", MetadataOperation.HIERARCHIES);
        MD_OP_MAP.put("Levels", MetadataOperation.LEVELS);
        MD_OP_MAP.put("Members", MetadataOperation.MEMBERS);
        MD_OP_MAP.put("Measures", MetadataOperation.MEASURES);
        MD_OP_MAP.put("Actions", MetadataOperation.ACTIONS);
        MD_OP_MAP.put("Variables", MetadataOperation.VARIABLES);
        MD_OP_MAP.put("Locales", MetadataOperation.DATASOURCELOCALES);
    }

    /** Handler for 'constraints' node */
    private final ConstraintsHandler constraintsHandler;

    /** Handler for 'properties' node */
    private final PropertiesHandler propertiesHandler;

    /** The generated metadata query */
    private MDMetadataQuery query;

    /**
     * Constructor.
     */
    public MetadataHandler() {
        this.constraintsHandler = new ConstraintsHandler();
        this.propertiesHandler = new PropertiesHandler();
        this.query = null;

        registerDelegate(CONSTRAINTS, this.constraintsHandler);
        registerDelegate(PROPERTIES, this.propertiesHandler);
    }

    /**
     * Consumes reader from StAX stream that is positioned at the Metadata
     * node element.
     * <p>
     * For post condition, all the attributes and the delegated elements had
     * been consumed, and the reader pointer is pointing to the event
     * XMLEvent.END_ELEMENT.
     * <p>
     * For pre condition, the reader pointer is pointing to the event
     * XMLEvent.START_ELEMENT.
     * </p>
     *
     * @param reader the XMLStreamReader which is the input reader
     * @throws XMLStreamException a parsing error occurs
     */
    public void consume(XMLStreamReader reader) throws XMLStreamException {
        // Clears the previously generated query.
        reset();

        // A fresh query for every element, so attributes from a previous element never carry over
        // into this one.
        this.query = new MDMetadataQuery();

        // handling metadata node
        processCurrent(reader);

        // handling all the delegated elements
        consumeChildren(reader);

        // getting the restrictions from the constraints, plus from and size
        MetadataRestriction restrictions = this.constraintsHandler.getRestrictions();

        // Read only after processCurrent has run, because that is where resultStart is parsed from
        // the attributes.
        Integer from = this.query.getResultStart();
        if (from != null) {
            // Paging goes in as restrictions next to the ones from the constraints element; for
            // example resultStart="10" and resultCount="50" add FROM 10 and SIZE 50.
            restrictions.add(RestrictionType.FROM, from);
        }

        Integer size = this.query.getResultCount();
        if (size != null) {
            restrictions.add(RestrictionType.SIZE, size);
        }

        // Set after the children are consumed, because the constraints handler fills its
        // restrictions while reading its child element.
        this.query.setRestriction(restrictions);

        // getting all properties added to the query
        this.query.setProperties(this.propertiesHandler.getProperties());
    }

    /**
     * Processes the attributes of this element only. It should be called before
     * calling delegate for the child elements.
     *
     * @param reader the XMLStreamReader which is the input reader
     * @throws XMLStreamException a parsing error occurs
     */
    protected void processCurrent(XMLStreamReader reader)
            throws XMLStreamException {
        // A missing or unknown class value maps to null, so the query then has a null operation
        // and no error is raised here.
        String value = reader.getAttributeValue(NAMESPACE, XML_ATTR_CLASS);
        MetadataOperation mdOp = getMetadataOperation(value);
        this.query.setMetadataOperation(mdOp);

        value = EMPTY_STRING;

        value = reader.getAttributeValue(NAMESPACE, XML_ATTR_RETURN_SCHEMA);
        // A missing or empty attribute leaves the query default untouched; Boolean.valueOf gives
        // false for any text other than "true", ignoring case.
        if (value != null && !value.equals(EMPTY_STRING)) {
            this.query.setReturnSchema(Boolean.valueOf(value));
        }

        value = reader.getAttributeValue(NAMESPACE, XML_ATTR_RESULT_START);
        if (value != null && !value.equals(EMPTY_STRING)) {
            // Integer.valueOf throws NumberFormatException on non-numeric text such as "abc"; that
            // exception is not an XMLStreamException.
            this.query.setResultStart(Integer.valueOf(value));
        }

        value = reader.getAttributeValue(NAMESPACE, XML_ATTR_RESULT_COUNT);
        if (value != null && !value.equals(EMPTY_STRING)) {
            this.query.setResultCount(Integer.valueOf(value));
        }

        value = reader.getAttributeValue(NAMESPACE, XML_ATTR_DEPTH);
        if (value != null && !value.equals(EMPTY_STRING)) {
            this.query.setDepth(Integer.valueOf(value));
        }
    }

    /**
     * Convert a String to enum: MDDS metadata class attribute value.
     *
     * @param mddsMetadataClass the value of metadata class attribute
     * @return MDDS metadata request type
     */
    private static MetadataOperation getMetadataOperation(
            String mddsMetadataClass) {
        // The lookup is case-sensitive, so "cube" gives null while "Cube" gives CUBES.
        return MD_OP_MAP.get(mddsMetadataClass);
    }

    /**
     * Consumes the child elements of this MetadataNode.
     *
     * @param reader the XMLStreamReader which is the input reader
     * @throws XMLStreamException a parsing error occurs
     */
    protected void consumeChildren(XMLStreamReader reader)
            throws XMLStreamException {
        super.consume(reader);
    }

    /**
     * Returns the metadata query object generated by this handler.
     *
     * @return the metadata query object generated by this handler
     */
    public MDMetadataQuery getMetadataQuery() {
        return this.query;
    }

    /**
     * Called at the start of consume so that a failed parse leaves getMetadataQuery() returning
     * null instead of a stale query.
     */
    void reset() {
        this.query = null;
    }
}
