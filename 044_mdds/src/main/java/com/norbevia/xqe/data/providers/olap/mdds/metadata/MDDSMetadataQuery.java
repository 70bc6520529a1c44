/*
 * Builds the XML text of one MDDS metadata request. The caller picks a QueryType at construction,
 * which also chooses a default property list. The caller then narrows the request with
 * restrictions, a result range, PPDS codes, a member search, alias tables or its own property
 * list, and finally calls getQueryString. That method writes the query start, the connection
 * parameters, a metadata element, an aliasTableMap when aliases are set, an optional requestID and
 * the query end, in that order. All of these pieces come from the instance fields filled by the
 * setters, so the setters must run before serialization to have any effect.
 */
package com.norbevia.xqe.data.providers.olap.mdds.metadata;

import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.mdds.MDDSMessageKeys;
import com.norbevia.xqe.data.providers.olap.mdds.connection.ConnectionParameterHelper;
import com.norbevia.xqe.data.providers.olap.mdds.connection.RequestIdParameter;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSException;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSLogger;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSUtils;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * class represent the metadata query request.
 * 
 *
 */
public class MDDSMetadataQuery
{
    private static final String CONDITION_SUFFIX = "']";
    private static final String CONDITION_MIDDLE = "='";
    private static final String CONDITION_PREFIX = ".[@";
    private static final String PROPERTY_PREFIX = "./@";

    /**
     * the MDDS xml constants.
     */
    private static final String XML_ELEM_METADATA = "metadata";
    /**
     * Element and attribute names of the request XML, written verbatim by the methods below.
     */
    private static final String XML_ELEM_CONSTRAINTS = "constraints";
    private static final String XML_ELEM_CONSTRAINT = "constraint";
    private static final String XML_ELEM_PROVIDER_CONSTRAINTS = "providerConstraints";
    private static final String XML_ELEM_PROPERTY = "property";
    private static final String XML_ELEM_PROPERTIES = "properties";
    private static final String XML_ELEM_INCLUDE_CALC_MEMBERS = "includeCalculatedMembers";
    private static final String XML_ELEM_ALIASTABLEMAP = "aliasTableMap";
    private static final String XML_ELEM_ALIASTABLE = "aliasTable";
    private static final String XML_ATTR_NAME = "name";
    private static final String XML_ATTR_VALUE = "value";
    private static final String XML_ATTR_RETURN_SCHEMA = "returnSchema";
    private static final String XML_ATTR_RESULT_START = "resultStart";
    private static final String XML_ATTR_RESULT_COUNT = "resultCount";
    private static final String XML_ATTR_DEPTH = "depth";
    private static final String XML_ATTR_CLASS = "class";
    private static final String XML_ATTR_CONDITION = "condition";
    private static final String XML_ATTR_LANG = "lang";
    
   
    //  Support for OR predicate
    private static final String XML_ATTR_OPERATION = "Operation";
    /**
     * Set as the Operation attribute on every PPDS code constraint except the last one, so that
     * the codes are alternatives.
     */
    private static final String XML_ATTR_OPERATION_OR = "OR";

    // Provider constraints for member search
    private static final String XML_ATTR_CASE_INSENSITIVE = "caseInsensitive";
    /**
     * Attribute names used only on the provider constraint written for a member search.
     */
    private static final String XML_ATTR_CONDITION_TYPE = "conditionType";
    private static final String XML_ATTR_OPERATION1 = "operation";

    /**
     * Maps each restriction type to the attribute name used in its condition. addRestriction looks
     * names up here, and a type without an entry yields a null name. The PPDS_CODES entry is also
     * read directly when the PPDS constraints are written.
     */
    private static EnumMap<RestrictionType, String> constraintsMap =
        new EnumMap<RestrictionType, String>(RestrictionType.class);

    //aliastableMap
    private Map<Object, String> aliasMap = null;

    /**
     * the constants for query type.
     * 
     *
     */
    public static enum QueryType {
        /**
         * Each constant's name is written as the class attribute of the metadata element, for
         * example class="Members". Each constant also carries the record type that getRecordType
         * reports.
         */
        Catalog(RecordType.CATALOG), Cube(RecordType.CUBE), Dimensions(RecordType.DIMENSION), Hierarchies(RecordType.HIERARCHY), Levels(RecordType.LEVEL), Measures(RecordType.MEASURE), Members(RecordType.MEMBER), Attributes(
            RecordType.PROPERTY), AliasTable(RecordType.ALIAS);       

        /**
         * Record type tied to this query type, fixed by the constructor.
         */
        private RecordType recordType;

        /**
         * Stores the record type handed in by the constant declaration.
         */
        QueryType(RecordType type) {
            // Assigned once per constant when the enum initializes.
            this.recordType = type;
        }        
      
        /**
         * get the record type.
         * 
         * @return RecordType
         *            the record type
         */
        public RecordType getRecordType() {
            // Returned unchanged to MDDSMetadataQuery.getRecordType.
            return this.recordType;
        }
    };

    
    static {
        // The static block runs when the class initializes, so every restriction name is present
        // before any query is built.
        constraintsMap.put(RestrictionType.CATALOG, "Catalog_Name");
        constraintsMap.put(RestrictionType.SCHEMA, "Schema_Name");
        constraintsMap.put(RestrictionType.CUBE, "Cube_Name");
        constraintsMap.put(RestrictionType.DIMENSION_UNIQUE_NAME, "Dimension_Unique_Name");
        constraintsMap.put(RestrictionType.HIERARCHY_UNIQUE_NAME, "Hierarchy_Unique_Name");
        constraintsMap.put(RestrictionType.LEVEL_UNIQUE_NAME, "Level_Unique_Name");
        constraintsMap.put(RestrictionType.LEVEL_NUMBER, "Level_Number");
        constraintsMap.put(RestrictionType.MEASURE_UNIQUE_NAME, "Measure_Unique_Name");
        constraintsMap.put(RestrictionType.TREEOP, "Tree_Operator");
        constraintsMap.put(RestrictionType.MEMBER_UNIQUE_NAME, "Member_Unique_Name");
        constraintsMap.put(RestrictionType.PROPERTY, "Attribute_Unique_Name");
        constraintsMap.put(RestrictionType.PPDS_CODES, "PPDS_CODE");
    }
    

    /**
     * Written into the request by ConnectionParameterHelper and also read for the request ID.
     */
    private final ConnectionParameters connectionParams;

    /**
     * Keyed by the constraint attribute name, so a second restriction of the same type replaces
     * the first. Output order follows HashMap iteration, not the order of the addRestriction
     * calls.
     */
    private final Map<String, String> constraints = new HashMap<String, String>();
    /**
     * Starts as one of the shared static lists chosen by initializeProperties, and setProperties
     * can replace it with a caller's list.
     */
    private List<MetadataAttributes> properties;
    private final QueryType queryType;
    /**
     * Always written as the depth attribute; this class never changes it from 0.
     */
    private int depth = 0;
    /**
     * setResultRange only stores non-negative values, so these keep 0 until a valid value arrives.
     */
    private int resultStart = 0;
    private int resultCount = 0;
    /**
     * A Boolean, so until setIncludeCalculatedMembers is called the Members request carries the
     * text value "null".
     */
    private Boolean includeCalculatedMembers = null;
    /**
     * Written as the returnSchema attribute, false unless set.
     */
    private boolean returnSchema = false;

    //  PPDS Related meta data.  A member is considered valid if any of the PPDS code values are 
    //  encountered
    private Collection<Object> ppdsCodes = null;

    //  MA Member Search Information
    private MASearchCriteria memberSearchCondition = null;

    /**
     * 
     * constructor
     * 
     * @param theExecEnv
     *            the execution environment for the query.
     * 
     * @param connectionParameters
     *            the connection parameters
     * @param type
     *            PARAM query Type
     * 
     */
    public MDDSMetadataQuery(ExecutionEnvironment theExecEnv, ConnectionParameters connectionParameters,
        final QueryType type) {

        // Stored before initializeProperties, because the switch in that method reads queryType.
        this.connectionParams = connectionParameters;
        this.queryType = type;
        // The static property lists are already built at class initialization, so this assignment
        // always finds them.
        initializeProperties();
    }

 
    /**
     * 
     * add a restriction
     * 
     * @param restriction
     *            type of constraint
     * @param value
     *            value of the restriction
     */
    public void addRestriction(final RestrictionType restriction, final String value) {

        // A null type or value is ignored silently, leaving any earlier constraint untouched.
        if (restriction != null && value != null) {
            // Example: CUBE with Sales stores Cube_Name to Sales, which later becomes
            // .[@Cube_Name='Sales'].
            this.constraints.put(constraintsMap.get(restriction), value);
        }
    }

    
    /**
     * Set PPDS codes that need to be considered when using optimized metadata
     * 
     * @param thePPDSCodes One or more PPDS codes
     */
    public void setPPDSCodeConstraints(Collection<Object> thePPDSCodes) {
        // The collection is held by reference, not copied; a non-empty one causes a
        // providerConstraints element to be written.
        this.ppdsCodes = thePPDSCodes;
    }
    
    /**
     * Add a member search criteria
     * 
     * @param criteria type of MA search criteria
     */
    public void setMAMemberSearchCriteria(MASearchCriteria criteria) {
        // A non-null criteria object alone opens providerConstraints. A constraint is written
        // inside it only when the search condition is defined.
        memberSearchCondition = criteria;
    }

    /**
     * Add aliasMap
     * 
     * @param alias alias map
     */
    public void setAliases(Map<Object, String> alias) {
        // Held by reference; it is read only when the request is serialized.
        aliasMap = alias;
    }

    /**
     * Replaces the list chosen from the query type; each entry becomes one property element.
     */
    public void setProperties(List<MetadataAttributes> theProperties) {
        properties = theProperties;
    }

    /**
     * 
     * set the result range
     * 
     * @param start
     *            start pos
     * @param count
     *            count
     */
    public void setResultRange(int start, int count) {

        // A negative start is ignored rather than rejected. Example: setResultRange(-1, 50) keeps
        // start 0 and sets count 50.
        if (start >= 0) {
            this.resultStart = start;
        }

        if (count >= 0) {
            this.resultCount = count;
        }
    }

    /**
     * 
     * get the result count
     * 
     * @return the result count requested for this request.
     */
    public int getResultCount() {
        // Returns the stored count, 0 unless a non-negative count was set.
        return resultCount;
    }

    /**
     * set include calculated members
     * 
     * @param isInclude
     *            boolean flag
     */
    public void setIncludeCalculatedMembers(boolean isInclude) {
        // Autoboxed into the Boolean field, so the value written becomes true or false instead of
        // null.
        this.includeCalculatedMembers = isInclude;

    }
   
    /**
     * set return schema
     * 
     * @param isReturnSchema
     *            boolean flag
     */
    public void setReturnSchema(boolean isReturnSchema) {
        this.returnSchema = isReturnSchema;

    }

  
    /**
     * 
     * get the XML string for the request.
     * 
     * @param filterSecretInfo
     *            filter secret information
     * @return String
     *            xml string
     */
    public String getQueryString(boolean filterSecretInfo) {
        // The writer collects the whole request in memory; its text is returned after the finally
        // block.
        java.io.StringWriter sw = new java.io.StringWriter();

        XMLStreamWriter xw = null;
        try {
            // Each step writes into the same stream, so their order fixes the element order of the
            // request.
            xw = StaxUtil.createXMLStreamWriter(sw);
            MDDSUtils.writeStartMDQuery(xw);
            // The filterSecretInfo flag is passed straight to the helper, which decides how
            // connection values are written.
            ConnectionParameterHelper.writeXML(this.connectionParams, xw, filterSecretInfo);
            writeMetadataElement(xw);

            // Write the request ID
            String requestID = connectionParams.valueOf(RequestIdParameter.class, String.class);
            // The requestID element is written only when the lookup yields a non-null value, and
            // it comes after the metadata element and any aliasTableMap.
            if (requestID != null) {
                xw.writeEmptyElement("requestID");
                xw.writeAttribute(XML_ATTR_VALUE, requestID);
            }

            MDDSUtils.writeEndMDQuery(xw);

            // Closing here and then nulling the reference keeps the finally block from closing the
            // stream a second time.
            xw.close();
            xw = null;
        } catch (Exception ex) {
            // Any failure, including a runtime one from the setters' data, is wrapped in an
            // MDDSException with the unexpected-error key.
            throw new MDDSException(MDDSMessageKeys.MET_UNEXPECTED_ERROR, ex);
        } finally {
            // Reached with a non-null writer only when an exception interrupted the normal path; a
            // failed close is logged, not rethrown.
            if (xw != null) {
                try {
                    xw.close();
                } catch (XMLStreamException ex) {
                    MDDSLogger.getLogger("Metadata", LogLevel.WARN).log("Failed to close XMLStreamWriter when generating MDDS metadata query: " + ex);
                }
            }

            if (sw != null) {
                // A StringWriter keeps its buffer after close, so the toString below still returns
                // the written text.
                try {
                    sw.close();
                } catch (IOException e) {
                    MDDSLogger.getLogger("Metadata", LogLevel.WARN).log("Failed to close StringWriter when generating MDDS metadata query.");
                }
            }
        }
        return sw.toString();
    }

    @SuppressWarnings("deprecation")
    public RecordType getRecordType() {
        // Delegates to the record type stored on the chosen QueryType constant.
        return this.queryType.getRecordType();
    }

    private void writeMetadataElement(XMLStreamWriter xw) throws XMLStreamException {
        // Attributes must be written right after the start element, before any child element, or
        // the XML stream writer cannot attach them.
        xw.writeStartElement(XML_ELEM_METADATA);

        // write the metadata class type.
        xw.writeAttribute(XML_ATTR_CLASS, this.queryType.toString());
        xw.writeAttribute(XML_ATTR_DEPTH, String.valueOf(depth));
        xw.writeAttribute(XML_ATTR_RESULT_COUNT, String.valueOf(resultCount));
        xw.writeAttribute(XML_ATTR_RESULT_START, String.valueOf(resultStart));
        xw.writeAttribute(XML_ATTR_RETURN_SCHEMA, String.valueOf(returnSchema));

        // The includeCalculatedMembers child is written only for member queries, however the flag
        // was set.
        if (this.queryType.equals(QueryType.Members)) {
            xw.writeEmptyElement(XML_ELEM_INCLUDE_CALC_MEMBERS);
            xw.writeAttribute(XML_ATTR_VALUE, String.valueOf(this.includeCalculatedMembers));
        }

        // output properties
        xw.writeStartElement(XML_ELEM_PROPERTIES);
        // The properties element is always written, and it is empty when the list is empty.
        for (MetadataAttributes attr : properties) {
            xw.writeEmptyElement(XML_ELEM_PROPERTY);
            xw.writeAttribute(XML_ATTR_NAME, PROPERTY_PREFIX + attr.toString());
        }
        xw.writeEndElement();

        // output restrictions
        xw.writeStartElement(XML_ELEM_CONSTRAINTS);
        // Each stored restriction becomes one empty constraint element whose condition is built by
        // conditionOf.
        for (String c : constraints.keySet()) {
            xw.writeEmptyElement(XML_ELEM_CONSTRAINT);
            xw.writeAttribute(XML_ATTR_CONDITION, conditionOf(c, constraints.get(c)));
        }

        //  Write provider constraints if there are PPDS codes or a member search condition.
        if ((this.ppdsCodes != null && !this.ppdsCodes.isEmpty()) || (this.memberSearchCondition != null)) {
            // providerConstraints is nested inside the constraints element, which stays open until
            // the end element below.
            xw.writeStartElement(XML_ELEM_PROVIDER_CONSTRAINTS);
            
            //  Support the Write Member Search Constraints
            writeMemberSearchConstraint(xw);
            
            //  Support the Write for PPDS
            writePPDSCodeConstraints(xw);
            
            // Closes providerConstraints. If only a search with an undefined condition is set,
            // this element stays empty.
            xw.writeEndElement();
            
        }
        // Closes the constraints element opened before the restriction loop.
        xw.writeEndElement();

        // aliasTableMap is written after this point, so it is a sibling of metadata, not a child.
        xw.writeEndElement(); // end metadata.

        //Serialise aliastableMap
        if (aliasMap != null && !aliasMap.isEmpty()) {
            xw.writeStartElement(XML_ELEM_ALIASTABLEMAP);
            for (Object key : aliasMap.keySet()) {
                String lang;
                String name;
                
                // A null language key is skipped, so nothing is written for it.
                if (key == null) {
                    continue;
                }
                lang = key.toString();
                
                name = aliasMap.get(key);
                // A null table name still produces one aliasTable element, with an empty name and
                // the key as lang.
                if (name == null) {
                    name = "";
                    xw.writeStartElement(XML_ELEM_ALIASTABLE);
                    xw.writeAttribute(XML_ATTR_NAME, name);
                    xw.writeAttribute(XML_ATTR_LANG, lang);
                    xw.writeEndElement();
                } else {
                    // Names are separated by semicolons, one element per name. Example: en mapped
                    // to A;B gives two aliasTable elements, A and B, both with lang en. Trailing
                    // empty parts such as in A; are dropped by split.
                    String[] arr = name.split(";");
                    for (String s : arr) {
                        xw.writeStartElement(XML_ELEM_ALIASTABLE);
                        xw.writeAttribute(XML_ATTR_NAME, s);
                        xw.writeAttribute(XML_ATTR_LANG, lang);
                        xw.writeEndElement();
                    }
                }
            }
            xw.writeEndElement();

        }
    }

    /**
     * Build a constraint condition; a value containing an apostrophe is put in double quotes.
     */
    private static String conditionOf(String name, String value) {
        // Without an apostrophe the value is single-quoted: Cube_Name and Sales give
        // .[@Cube_Name='Sales'].
        if (value.indexOf('\'') < 0) {
            return CONDITION_PREFIX + name + CONDITION_MIDDLE + value + CONDITION_SUFFIX;
        }
        // With an apostrophe the value is double-quoted instead: O'Neil gives
        // .[@Cube_Name="O'Neil"].
        return CONDITION_PREFIX + name + "=\"" + value + "\"]";
    }

    /**
     * Provide support for MA Member Search Criteria.  Provider constraints are used to pass
     * information about how to perform the MA member search.
     * 
     * @param xw XMLStream Writer 
     * @throws XMLStreamException
     */
    private void writeMemberSearchConstraint(XMLStreamWriter xw) throws XMLStreamException {

        // This is called whenever providerConstraints is opened, which can be for PPDS codes
        // alone, so a null search must write nothing.
        if (memberSearchCondition != null) {
            // All attributes below go on one empty constraint element, so they must be written
            // before the next element starts.
            MASearchCriteria.SearchCondition condition = memberSearchCondition.getSearchCondition();
            
            //  make sure to write a constraint only if a constraint has been defined.
            if (condition != MASearchCriteria.SearchCondition.NOT_DEFINED) {
                xw.writeEmptyElement(XML_ELEM_CONSTRAINT);
                
                //  Set the case related searching.
                boolean caseInsentitive = memberSearchCondition.getCaseInsensitive(); 
                // The case flag from the criteria is written as true or false text.
                xw.writeAttribute(XML_ATTR_CASE_INSENSITIVE, Boolean.toString(caseInsentitive));

                //  Set the operation.  
                switch (condition) {
                    case STARTS_WITH:
                        xw.writeAttribute(XML_ATTR_OPERATION1, "startsWith");  
                        break;
                        
                    case EQUALS:
                        xw.writeAttribute(XML_ATTR_OPERATION1, "equals");
                        break;
                        
                    case ENDS_WITH:
                        xw.writeAttribute(XML_ATTR_OPERATION1, "endsWith");
                        break;
                        
                    // Any defined condition other than the three above is sent as contains.
                    default:
                        xw.writeAttribute(XML_ATTR_OPERATION1, "contains");
                        break;
                    
                }
                
                //  Set the values
                List<String> values = memberSearchCondition.getSearchValues();
                // Values are joined with single spaces and trimmed. Example: a and b give "a b",
                // and an empty list gives an empty value.
                StringBuilder value = new StringBuilder();
                for (String s : values) {
                    value.append(s).append(" ");
                }                
                
                //  Add the values
                xw.writeAttribute(XML_ATTR_VALUE, value.toString().trim());
                
                //  Determine whether the values specified use AND or OR and write the attribute
                if (values.size() > 1) {
                    // conditionType is written only when there are at least two values and the
                    // operator is AND or OR; any other operator adds no attribute.
                    MABlockConstraint.Operation op = memberSearchCondition.getOperator();
                    if (op == MABlockConstraint.Operation.AND) {
                        xw.writeAttribute(XML_ATTR_CONDITION_TYPE, "and");
                    } else if (op == MABlockConstraint.Operation.OR) {
                        xw.writeAttribute(XML_ATTR_CONDITION_TYPE, "or");
                    }
                }

                //  There is no way to currently identify the caption for a member.  Use a 
                //  constraint to say it is "MEMBER"
                StringBuilder buffer = new StringBuilder();
                // This piece and the next one build the fixed condition
                // .[@_memberCaption='MEMBER'].
                buffer.append(CONDITION_PREFIX).append("_memberCaption").append(CONDITION_MIDDLE);

                buffer.append("MEMBER").append(CONDITION_SUFFIX);
   
                xw.writeAttribute(XML_ATTR_CONDITION, buffer.toString());
            }
        }

    }
    
    /**
     * Provide support for PPDS.
     * 
     * @param xw XMLStream writer
     * @throws XMLStreamException
     */
    private void writePPDSCodeConstraints(XMLStreamWriter xw) throws XMLStreamException {
        
        // Does nothing for a null or empty collection, which is possible when providerConstraints
        // was opened only for a member search.
        if ((this.ppdsCodes != null) && (!this.ppdsCodes.isEmpty())) {
            int count = 0;
            // The size is taken once, so count can tell which code is the last.
            int size = ppdsCodes.size();
            
            //  Now iterate through all of the possible PPDS codes
            for (Object o : ppdsCodes) {
                count++;
                // Each code is written through its toString, inside single quotes.
                String conditionValue = o.toString();
                xw.writeEmptyElement(XML_ELEM_CONSTRAINT);
                xw.writeAttribute(XML_ATTR_CONDITION, CONDITION_PREFIX + constraintsMap.get(RestrictionType.PPDS_CODES) 
                    + CONDITION_MIDDLE + conditionValue + CONDITION_SUFFIX);
                
                // Example: codes 10, 20 and 30 give three constraints, and the first two carry
                // Operation="OR".
                if (count < size) {
                    xw.writeAttribute(XML_ATTR_OPERATION, XML_ATTR_OPERATION_OR);  
                }
            }
        }
    }
    
    /**
     * initialize the properties based on query type.
     * 
     */
    private void initializeProperties() {
        // The lists assigned here are static and shared by all instances of the same query type,
        // so each of those queries holds the same list object.
        switch (this.queryType) {
        case AliasTable:
            properties = PROP_ALIA;
            break;
        case Catalog:
            properties = PROP_CATA;
            break;
        case Cube:
            properties = PROP_CUBE;
            break;
        case Dimensions:
            properties = PROP_DIME;
            break;
        case Hierarchies:
            properties = PROP_HIER;
            break;
        case Levels:
            properties = PROP_LEVE;
            break;
        case Measures:
            properties = PROP_MEAS;
            break;
        case Members:
            properties = PROP_MEMB;
            break;
        case Attributes:
            properties = PROP_PROP;
            break;
        default:
            // should never happen
            break;
        }
    }
    /**
     * Fixed-size lists built once from Arrays.asList. The order of each list is the order in which
     * property elements are written.
     */
    private static final List<MetadataAttributes> PROP_ALIA = Arrays.asList(MetadataAttributes.Alias_Table_Name, MetadataAttributes.Dimension_Unique_Name);
    private static final List<MetadataAttributes> PROP_CATA = Arrays.asList(MetadataAttributes.Catalog_Name, MetadataAttributes.Description);
    private static final List<MetadataAttributes> PROP_CUBE = Arrays.asList(MetadataAttributes.Cube_Name,
        MetadataAttributes.Description, MetadataAttributes.Created_On, MetadataAttributes.Last_Data_Update,
        MetadataAttributes.Last_Schema_Update, MetadataAttributes.Is_Optimized, MetadataAttributes.Default_Measure,
        MetadataAttributes.Current_Period, MetadataAttributes.Suppression);
    private static final List<MetadataAttributes> PROP_DIME = Arrays.asList(MetadataAttributes.Dimension_Name,
        MetadataAttributes.Dimension_Unique_Name, MetadataAttributes.Dimension_Group_Name, MetadataAttributes.Caption,
        MetadataAttributes.Measure_Dimension, MetadataAttributes.Regular_Dimension,
        MetadataAttributes.Time_Dimension, MetadataAttributes.Description, MetadataAttributes.Default_Hierarchy,
        MetadataAttributes.Cardinality, MetadataAttributes.PPDS_CODE, MetadataAttributes.PPDS_KEY,
        MetadataAttributes.Type, MetadataAttributes.Is_Hidden);
    private static final List<MetadataAttributes> PROP_HIER = Arrays.asList(MetadataAttributes.Dimension_Unique_Name,
        MetadataAttributes.Hierarchy_Unique_Name, MetadataAttributes.Hierarchy_Name, MetadataAttributes.Caption,
        MetadataAttributes.Balanced_Hierarchy,
        MetadataAttributes.Ragged_Hierarchy, MetadataAttributes.Description, MetadataAttributes.PPDS_CODE,
        MetadataAttributes.PPDS_KEY, MetadataAttributes.Cardinality, MetadataAttributes.Is_Hidden, MetadataAttributes.Parent_Child_Hierarchy,
        MetadataAttributes.Default_Member);
    private static final List<MetadataAttributes> PROP_LEVE = Arrays.asList(MetadataAttributes.Dimension_Unique_Name,
        MetadataAttributes.Hierarchy_Unique_Name, MetadataAttributes.Level_Unique_Name,
        MetadataAttributes.Level_Name, MetadataAttributes.Caption, MetadataAttributes.Level_Number,
        MetadataAttributes.Is_Unique, MetadataAttributes.Description, MetadataAttributes.PPDS_CODE,
        MetadataAttributes.PPDS_KEY, MetadataAttributes.Is_Hidden, MetadataAttributes.Cardinality, MetadataAttributes.Base_Attribute_Hierarchy);
    private static final List<MetadataAttributes> PROP_MEAS = Arrays.asList(MetadataAttributes.Measure_Unique_Name,
        MetadataAttributes.Caption, MetadataAttributes.Measure_Name, MetadataAttributes.Aggregator,
        MetadataAttributes.Timestate_Aggregator, MetadataAttributes.Description, MetadataAttributes.Data_Type,
        MetadataAttributes.PPDS_CODE, MetadataAttributes.PPDS_KEY, MetadataAttributes.Precision,
        MetadataAttributes.Scale, MetadataAttributes.Units);
    private static final List<MetadataAttributes> PROP_MEMB = Arrays.asList(MetadataAttributes.Dimension_Unique_Name,
        MetadataAttributes.Hierarchy_Unique_Name, MetadataAttributes.Member_Name,
        MetadataAttributes.Member_Unique_Name, MetadataAttributes.Caption, MetadataAttributes.Level_Number,
        MetadataAttributes.Level_Unique_Name, MetadataAttributes.Parent_Level,
        MetadataAttributes.Parent_Unique_Name, MetadataAttributes.Description,
        MetadataAttributes.Number_Of_Parents, MetadataAttributes.Has_Children, MetadataAttributes.PPDS_CODE,
        MetadataAttributes.PPDS_KEY, MetadataAttributes.Type, MetadataAttributes._rollupType);
    private static final List<MetadataAttributes> PROP_PROP = Arrays.asList(MetadataAttributes.Attribute_Unique_Name,
        MetadataAttributes.Attribute_Name, MetadataAttributes.Caption, MetadataAttributes.Data_Type,
        MetadataAttributes.Role,
        MetadataAttributes.Description);
}
