/*
 * Builds the catalogue of format types and format property definitions for the format service from
 * two XML inputs, and also loads one transformation library. An XML Schema is read first: each
 * xs:element becomes a FormatType and each xs:attribute becomes a FormatPropertyDefinition, with
 * attribute groups expanded into the types that reference them. A second property-definitions
 * document is read next; it refines existing definitions or adds new ones and attaches them to
 * format types already loaded, so it must come after the schema. Both inner parsers write into the
 * same outer maps, which the getters hand out only after loadExternalResources has succeeded.
 */
package com.norbevia.xqe.format;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.formatter.Library;
import com.norbevia.xqe.format.formatter.TransformationLibraryParser;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.xml.stax.ForwardingChildElementIterator;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;

/**
 * One instance owns the maps it fills; once loadExternalResources has succeeded, later calls
 * return at once without parsing again.
 */
class FormatServiceLoader {

    /**
     * Schema handler. As an inner class it writes straight into the outer formatTypes and
     * formatPropertyDefinitions maps and logs through the outer resourceParsingLogger.
     */
    private class PropertyDefinitionParser implements IStaxComponentHandler {
        
        /**
         * Keys are compared with the schema's type attribute as whole strings, so a type written
         * with another prefix, such as xsd:int, is not found and falls back to TEXT.
         */
        private Map<String, PropertyTypeEnum> xsSchemaTypeMap = new HashMap<String, PropertyTypeEnum>();
        
        /**
         * Registers 17 entries: xs:boolean as BOOLEAN and the 16 numeric schema types, integer and
         * floating alike, as NUMBER.
         */
        PropertyDefinitionParser() {
            xsSchemaTypeMap.put(XS_BOOLEAN, PropertyTypeEnum.BOOLEAN);
            xsSchemaTypeMap.put(XS_UNSIGNED_SHORT, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_UNSIGNED_BYTE, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_SHORT, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_POSITIVE_INTEGER, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_UNSIGNED_LONG, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_INT, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_NEGATIVE_INTEGER, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_NON_NEGATIVE_INTEGER, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_LONG, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_NON_POSITIVE_INTEGER, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_INTEGER, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_BYTE, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_UNSIGNED_INT, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_DECIMAL, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_DOUBLE, PropertyTypeEnum.NUMBER);
            xsSchemaTypeMap.put(XS_FLOAT, PropertyTypeEnum.NUMBER);
        }
        
        /**
         * Walks the children of xs:schema once, building format types and attribute groups, and
         * only afterwards copies group contents into groups and types, so a group may be declared
         * after the element or group that references it. A reader not on a schema start tag in the
         * XML Schema namespace makes require throw XMLStreamException; the xs prefix takes no part
         * in that match.
         */
        @Override
        public void consume(
                XMLStreamReader reader)
                throws XMLStreamException {
            // FIXME Error handling if the current element is not schema or we
            // can't find the elements we need.
            reader.require(
                    javax.xml.stream.XMLStreamReader.START_ELEMENT,
                    SCHEMA_QNAME.getNamespaceURI(),
                    SCHEMA_QNAME.getLocalPart());

            // For each attribute group name, the format types that reference it.
            Map<String, List<FormatType>> agFormatTypeReferenceMap = new HashMap<String, List<FormatType>>();
            // A set of property definitions that are associated
            // with the given attribute group
            Map<String, Set<FormatPropertyDefinition>> agContentMap = new HashMap<String, Set<FormatPropertyDefinition>>();
            // For each attribute group name, the attribute groups that reference it.
            Map<String, List<String>> agReferenceMap = new HashMap<String, List<String>>();

            // Each successful next() leaves the reader on a child of schema, and the branches
            // below read from that current element.
            ForwardingChildElementIterator schemaChildIter = new ForwardingChildElementIterator(reader);
            while (schemaChildIter.next()) {
                if (reader.isStartElement() && reader.getName().equals(ELEMENT_QNAME)) {
                    // FIXME Error handling and skip elements we should be
                    // ignoring.
                    String formatTypeName = reader.getAttributeValue(null, NAME_ATTR);

                    // A type with no nested complexType holds no properties except those added
                    // later by the property-definitions document.
                    FormatType formatType = new FormatType(formatTypeName);

                    ForwardingChildElementIterator fmtTypeChildIter = new ForwardingChildElementIterator(reader);
                    while (fmtTypeChildIter.next()) {
                        // Only complexType children are searched for attributes; any other child
                        // of the element adds nothing to the type.
                        if (reader.getName().equals(COMPLEX_TYPE_QNAME)) {
                            ForwardingChildElementIterator fmtTypeAttrIter = new ForwardingChildElementIterator(reader);
                            while (fmtTypeAttrIter.next()) {
                                if (reader.getName().equals(ATTRIBUTE_QNAME)) {
                                    // A name seen before returns the same definition object, so
                                    // two types that declare the same attribute share one
                                    // FormatPropertyDefinition.
                                    FormatPropertyDefinition propDef = parsePropertyDefinition(reader);
                                    if (null != propDef) {
                                        formatType.addProperty(propDef);
                                    }
                                } else if (reader.getName().equals(ATTRIBUTE_GROUP_QNAME)) {
                                    // The ref value is used exactly as written, so it must equal
                                    // the referenced group's name attribute character for
                                    // character.
                                    String attributeGroupName = reader.getAttributeValue(
                                            null,
                                            REF_ATTR);
                                    // The type is recorded against the group name instead of being
                                    // expanded now, because the group's contents may not have been
                                    // read yet; a type that references two groups appears in two
                                    // lists.
                                    if (!agFormatTypeReferenceMap.containsKey(attributeGroupName)) {
                                        agFormatTypeReferenceMap.put(attributeGroupName, new LinkedList<FormatType>());
                                    }

                                    agFormatTypeReferenceMap.get(attributeGroupName).add(formatType);
                                }
                            }
                        }
                    }

                    // A later element with the same name replaces the earlier FormatType in the
                    // map, although group references already recorded still point at the earlier
                    // object.
                    formatTypes.put(formatTypeName, formatType);
                } else if (reader.isStartElement() && reader.getName().equals(ATTRIBUTE_GROUP_QNAME)) {
                    // FIXME Error handling
                    String agName = reader.getAttributeValue(null, NAME_ATTR);
                    // The set starts empty, so a group with no attributes of its own still
                    // resolves to a set when referenced; a repeated group name starts its set
                    // over.
                    agContentMap.put(agName, new HashSet<FormatPropertyDefinition>());

                    ForwardingChildElementIterator attributeGroupChildIter = new ForwardingChildElementIterator(reader);
                    while (attributeGroupChildIter.next()) {
                        if (reader.getName().equals(ATTRIBUTE_QNAME)) {
                            FormatPropertyDefinition propDef = parsePropertyDefinition(reader);
                            if (null != propDef) {
                                agContentMap.get(agName).add(propDef);
                            }
                        } else if (reader.getName().equals(ATTRIBUTE_GROUP_QNAME)) {
                            // This map is keyed by the referenced group, not the referencing one:
                            // for example, group A containing ref="B" produces the entry B -> [A].
                            String agReferenceName = reader.getAttributeValue(null, REF_ATTR);
                            if (!agReferenceMap.containsKey(agReferenceName)) {
                                agReferenceMap.put(agReferenceName, new LinkedList<String>());
                            }

                            agReferenceMap.get(agReferenceName).add(agName);

                        }
                    }
                } else {
                    // Log a warning
                    String[] expectedElementNames = {ELEMENT_QNAME.getLocalPart(), ATTRIBUTE_GROUP_QNAME.getLocalPart()};
                    // Top-level children other than element or attributeGroup are logged and
                    // skipped, so an unknown declaration does not stop the parse.
                    handleUnexpectedElement(reader, expectedElementNames);
                }
            }

            // Copies each referenced group's current contents into every group that references it;
            // with B -> [A], A gains all of B's definitions. Keys are visited in HashMap order in
            // a single pass, so a group receives whatever its referenced group held at the moment
            // that key was visited.
            for (String agRefName : agReferenceMap.keySet()) {
                Set<FormatPropertyDefinition> agContentSet = agContentMap.get(agRefName);

                List<String> agToCompleteList = agReferenceMap.get(agRefName);
                for (String agToComplete : agToCompleteList) {
                    agContentMap.get(agToComplete).addAll(agContentSet);
                }
            }

            // Runs after the group-to-group copying, so each type receives the expanded contents
            // of every group it references.
            for (String agRefName : agFormatTypeReferenceMap.keySet()) {
                Set<FormatPropertyDefinition> agContentSet = agContentMap.get(agRefName);

                List<FormatType> ftToComplete = agFormatTypeReferenceMap.get(agRefName);

                for (FormatType type : ftToComplete) {
                    type.addProperties(agContentSet);
                }
            }
        }

        /**
         * Returns the mapped type for a known schema type string; any other value, including a
         * missing type attribute passed as null, gives TEXT because the map holds no null key.
         */
        private PropertyTypeEnum getPropertyTypeEnumForXSType(String xsType) {
            if (xsSchemaTypeMap.containsKey(xsType)) {
                return xsSchemaTypeMap.get(xsType);
            } else {
                // Default to text
                return PropertyTypeEnum.TEXT;
            }
        }
                

        /**
         * Logs a WARN message naming the element, its line and the expected names, then passes the
         * reader to StaxUtil.skipElement so the element is not treated as a format type or group.
         */
        private void handleUnexpectedElement(
                XMLStreamReader reader,
                String[] expectedElementNameList) throws XMLStreamException {
            LogLevel logLevel = LogLevel.WARN;
            if (resourceParsingLogger.isOn(logLevel)) {
                // Produces text such as "{ element attributeGroup }" from the expected names; none
                // of this work is done unless WARN is enabled.
                StringBuilder sb = new StringBuilder();
                sb.append("{ ");
                for (String expectedElement : expectedElementNameList) {
                    sb.append(expectedElement);
                    sb.append(SPACE);
                }
                sb.append("}");
                // A Formatter created with no argument writes into its own StringBuilder, so
                // toString returns the formatted message; the finally block closes it even if
                // formatting throws.
                Formatter formatter = new Formatter();
                // FIXME This should be a runtime exception with no expected elements.
                try {
                    // The line number comes from the reader's Location, which reports -1 when it
                    // is not available.
                    formatter.format(
                            "Unexpected element '%s' at line %d. Expecting, one of %s.",
                            reader.getLocalName(),
                            reader.getLocation().getLineNumber(),
                            sb.toString());

                    resourceParsingLogger.log(logLevel, formatter.toString());
                } finally {
                    formatter.close();
                }
            }

            // Skip the unknown element
            StaxUtil.skipElement(reader);
        }
        
        /**
         * Turns one xs:attribute into a definition, reusing the entry in the shared
         * formatPropertyDefinitions map when the name is already known. A missing name is logged
         * and yields null, which both callers skip. For a known name whose type attribute maps to
         * a different type, a warning is logged and the existing type is kept: an earlier xs:int
         * (NUMBER) followed by xs:boolean leaves the definition NUMBER. A known name with no type
         * attribute is returned unchanged without any comparison.
         */
        private FormatPropertyDefinition parsePropertyDefinition(
                XMLStreamReader reader)
                throws XMLStreamException {
            reader.require(
                    javax.xml.stream.XMLStreamReader.START_ELEMENT,
                    ATTRIBUTE_QNAME.getNamespaceURI(),
                    ATTRIBUTE_QNAME.getLocalPart());

            String name = reader.getAttributeValue(null, NAME_ATTR);
            String type = reader.getAttributeValue(null, TYPE_ATTR);

            if (null == name) {
                resourceParsingLogger.log(LogLevel.WARN,
                        "Skipping property definition with no name.");
                return null;
            }
            
            PropertyTypeEnum valueType = getPropertyTypeEnumForXSType(type);

            FormatPropertyDefinition propDef = formatPropertyDefinitions.get(name);
            if (null == propDef) {
                propDef = new FormatPropertyDefinition(name, valueType);
                formatPropertyDefinitions.put(name, propDef);
            } else if (null != type) {
                // Property definition already exists.
                if (!propDef.getPropertyType().equals(valueType)) {
                    // TODO There should be a way of checking this to see if this
                    // has already been logged.
                    if (resourceParsingLogger.isOn(LogLevel.WARN)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("A property definition for ");
                        sb.append(name);
                        sb.append(" already exists but the property types do not match.");
                        resourceParsingLogger.log(LogLevel.WARN, sb.toString());
                    }
                }
            }

            return propDef;
        }
    }

    /**
     * Handler for the property-definitions document, whose elements carry no namespace; it depends
     * on formatTypes having been filled by the schema parser.
     */
    private final class XQEPropertyDefinitionParser implements IStaxComponentHandler {

        XQEPropertyDefinitionParser() {
        }

        @Override
        public void consume(
                XMLStreamReader reader)
                throws XMLStreamException {
            // The root must be formatPropertyDefinitions in no namespace; anything else throws
            // XMLStreamException, which the calling method turns into a false result.
            reader.require(
                    javax.xml.stream.XMLStreamReader.START_ELEMENT,
                    FORMAT_PROPERTY_DEFINITIONS_QNAME.getNamespaceURI(),
                    FORMAT_PROPERTY_DEFINITIONS_QNAME.getLocalPart());

            ForwardingChildElementIterator propDefIter = new ForwardingChildElementIterator(reader);
            while (propDefIter.next()) {
                // Every child must be propertyDefinition; any other element aborts the whole parse
                // with an exception instead of being skipped.
                reader.require(
                        XMLStreamReader.START_ELEMENT,
                        PROPERTY_DEFINITION_QNAME.getNamespaceURI(),
                        PROPERTY_DEFINITION_QNAME.getLocalPart());

                String name = reader.getAttributeValue(null, NAME_ATTR);
                String valueType = reader.getAttributeValue(null, VALUE_TYPE_ATTR);
                String defaultValue = reader.getAttributeValue(null, DEFAULT_VALUE_ATTR);
                String hidden = reader.getAttributeValue(null, HIDDEN_ATTR);

                // A missing valueType leaves NO_TYPE without a message, while an unrecognized one
                // also gives NO_TYPE but is logged; matching is case-sensitive, so "Number" counts
                // as unrecognized.
                PropertyTypeEnum dataType = PropertyTypeEnum.NO_TYPE;
                if (null != valueType) {
                    // Do mapping here
                    if (valueType.equals(NUMBER_VAL)) {
                        dataType = PropertyTypeEnum.NUMBER;
                    } else if (valueType.equals(TEXT_VAL)) {
                        dataType = PropertyTypeEnum.TEXT;
                    } else if (valueType.equals(BOOLEAN_VAL)) {
                        dataType = PropertyTypeEnum.BOOLEAN;
                    } else {
                        dataType = PropertyTypeEnum.NO_TYPE;

                        if (resourceParsingLogger.isOn(LogLevel.WARN)) {
                            Formatter formatter = new Formatter();
                            try {
                                resourceParsingLogger.log(LogLevel.WARN, formatter.format(
                                        "The property defintion %s has an invalid property type %s.",
                                        name,
                                        valueType).toString());
                            } finally {
                                formatter.close();
                            }
                        }
                    }
                }

                boolean isHidden = false;
                // Only the exact string "true" marks a definition hidden; "TRUE", "yes" or a
                // missing attribute all give false.
                if (null != hidden && hidden.equals(TRUE_VAL)) {
                    isHidden = true;
                }

                FormatPropertyDefinition definition = null;
                // For a name already defined, type, default and hidden flag are updated here;
                // child type elements are read only in the new-name branch below, so an existing
                // definition keeps the format types the schema gave it.
                if (formatPropertyDefinitions.containsKey(name)) {
                    definition = formatPropertyDefinitions.get(name);
                    // NO_TYPE means the type is left as it was, so a schema-typed definition keeps
                    // its type when valueType is absent or unrecognized.
                    if (dataType != PropertyTypeEnum.NO_TYPE) {
                        definition.setPropertyType(dataType);
                    }
                    // The default is parsed with the property's current type. This happens after
                    // any new valueType is applied above, so a type change here also applies to
                    // how this default is parsed.
                    definition.setDefaultValue(createFormatPropertyValue(definition, defaultValue));
                    // Assigned unconditionally, so a repeated entry for the same name without
                    // hidden="true" sets the flag back to false.
                    definition.setIsHidden(isHidden);
                } else {
                    // WARNING -- If the name is [A-Za-z]|[A-Za-z]:[A-Za-z]? then
                    // we might have clashes that make a difference as we append throughout
                    definition = new FormatPropertyDefinition(
                            name,
                            dataType,
                            createFormatPropertyValue(name, dataType, defaultValue),
                            isHidden);
                    // Registered before its children are read, so a later propertyDefinition with
                    // the same name takes the update branch above.
                    formatPropertyDefinitions.put(name, definition);
                    
                    // Each child names one format type in its type attribute, and the definition
                    // is added to that type.
                    ForwardingChildElementIterator fmtTypeIter = new ForwardingChildElementIterator(reader);
                    while (fmtTypeIter.next()) {
                        String strType = reader.getAttributeValue(null, TYPE_ATTR);

                        // The literal "all" adds the definition to every type loaded so far and
                        // then stops reading this element's remaining children.
                        if (strType.equals("all")) {
                            // We need to add this property definition to all format types.
                            Collection<FormatType> types = formatTypes.values();
                            for (FormatType type : types) {
                                type.addProperty(definition);
                            }

                            fmtTypeIter.skipToEnd();
                        } else {
                            // Find the format type in the master collection
                            FormatType type = formatTypes.get(strType);
                            // An unknown type name is logged at WARN and ignored; the definition
                            // stays registered in formatPropertyDefinitions.
                            if (null != type) {
                                type.addProperty(definition);
                            } else {
                                if (resourceParsingLogger.isOn(LogLevel.WARN)) {
                                    Formatter formatter = new Formatter();
                                    try {
                                        resourceParsingLogger.log(LogLevel.WARN, formatter.format(
                                                "Unknown format type '%s'.",
                                                strType).toString());
                                    } finally {
                                        formatter.close();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * FIXME This needs to be generified and moved to PropertyTypeEnum. This is only done here
     *  to facilitate figuring out how this is all going to fit together.
     */
    static FormatPropertyValue createFormatPropertyValue(
            FormatPropertyDefinition definition,
            String strValue) {
        // Parses with the definition's name and type as they stand at call time, so a type changed
        // just before this call governs how the string is read.
        return createFormatPropertyValue(
                definition.getPropertyName(),
                definition.getPropertyType(),
                strValue);
    }


    /**
     * Turns a raw string into a typed value for one property, chosen by propertyType. NUMBER gives
     * null for a null string; TEXT wraps the string as given, null included. NO_TYPE, or any
     * constant without a case, reaches the code after the switch and yields null, with an ERROR
     * log when that level is on.
     */
    static FormatPropertyValue createFormatPropertyValue(
            String propertyName,
            PropertyTypeEnum propertyType,
            String strValue) {
        switch (propertyType) {

            case NUMBER:
                if (null == strValue) {
                    return null;
                }
                try {
                    // Every number is held as a double whatever its schema type: "2.5" gives 2.5
                    // and "1e3" gives 1000.0.
                    return new NumberFormatPropertyValue(
                            propertyName,
                            Double.parseDouble(strValue));
                } catch (NumberFormatException e) {
                    if (FormatService.FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.ERROR)) {
                        Formatter formatter = new Formatter();
                        formatter.format(LOGMSG_FMT_VALUE_NOT_A_NUMBER, strValue, propertyName);
                        FormatService.FSLOGGER_FORMAT_SERVICE.log(LogLevel.ERROR, formatter.toString());
                        return null;
                    }
                }

            case TEXT:
                return new TextFormatPropertyValue(
                            propertyName,
                            strValue);
            case BOOLEAN:
                // Boolean.parseBoolean is true only for "true" ignoring case, so null, "yes" or
                // "1" give a false value rather than null; a boolean property with no default
                // therefore still gets a value.
                return new BooleanFormatPropertyValue(
                        propertyName,
                        Boolean.parseBoolean(strValue));

        }

            if (FormatService.FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.ERROR)) {
                Formatter formatter = new Formatter();
                formatter.format(LOGMSG_UNKNOWN_PROPERTY_TYPE, propertyType);
                FormatService.FSLOGGER_FORMAT_SERVICE.log(LogLevel.ERROR, formatter.toString());
                return null;
            }
        return null;
    }

    /**
     * The format message for a number value that is not valid.
     */
    private static final String LOGMSG_FMT_VALUE_NOT_A_NUMBER
            = "The value [%s] for property [%s] could not be parsed as a number.";

    /**
     * The format message for a property type that cannot be used when we are trying to create a
     * property value of the specified type.
     */
    private static final String LOGMSG_UNKNOWN_PROPERTY_TYPE
            = "Cannot create a property of type [%s].";

    /**
     * QNames built with this namespace match only unqualified elements, so the
     * property-definitions document must not put its elements in a namespace.
     */
    private static final String EMPTY_NAMESPACE = "";

    /**
     * Reader names are compared through QName.equals, which checks namespace URI and local part;
     * the xs prefix given to the QNames below is ignored there.
     */
    private static final String NAMESPACE = "http://www.w3.org/2001/XMLSchema";

    private static final String XS_PREF = "xs";

    private static final QName FORMAT_PROPERTY_DEFINITIONS_QNAME = new QName(
            EMPTY_NAMESPACE,
            "formatPropertyDefinitions");
    private static final QName PROPERTY_DEFINITION_QNAME = new QName(
            EMPTY_NAMESPACE,
            "propertyDefinition");

    private static final QName SCHEMA_QNAME = new QName(
            NAMESPACE,
            "schema",
            XS_PREF);

    private static final QName ELEMENT_QNAME = new QName(
            NAMESPACE,
            "element",
            XS_PREF);

    private static final QName ATTRIBUTE_QNAME = new QName(
            NAMESPACE,
            "attribute",
            XS_PREF);

    private static final QName ATTRIBUTE_GROUP_QNAME = new QName(
            NAMESPACE,
            "attributeGroup",
            XS_PREF);

    private static final QName COMPLEX_TYPE_QNAME = new QName(
            NAMESPACE,
            "complexType",
            XS_PREF);

    /**
     * Attributes of a propertyDefinition element, all read with a null namespace URI, which in
     * StAX means the attribute's namespace is not checked.
     */
    private static final String DEFAULT_VALUE_ATTR = "defaultValue";

    private static final String HIDDEN_ATTR = "hidden";

    private static final String VALUE_TYPE_ATTR = "valueType";

    private static final String NAME_ATTR = "name";

    private static final String TYPE_ATTR = "type";

    private static final String REF_ATTR = "ref";

    /**
     * Accepted valueType spellings, compared with equals, so letter case must match.
     */
    private static final String NUMBER_VAL = "number";

    private static final String TEXT_VAL = "text";

    private static final String BOOLEAN_VAL = "boolean";
    
    private static final String TRUE_VAL = "true";
    
    /**
     * Matched against the schema's type attribute as whole strings, prefix included.
     */
    private static final String XS_DOUBLE = "xs:double"; 
    private static final String XS_FLOAT = "xs:float";
    private static final String XS_DECIMAL = "xs:decimal";
    private static final String XS_INTEGER = "xs:integer";
    private static final String XS_NON_POSITIVE_INTEGER = "xs:nonPositiveInteger";
    private static final String XS_LONG = "xs:long";
    private static final String XS_NON_NEGATIVE_INTEGER = "xs:nonNegativeInteger";
    private static final String XS_NEGATIVE_INTEGER = "xs:negativeInteger";
    private static final String XS_INT = "xs:int";
    private static final String XS_UNSIGNED_LONG = "xs:unsignedLong";
    private static final String XS_POSITIVE_INTEGER = "xs:positiveInteger";
    private static final String XS_SHORT = "xs:short";
    private static final String XS_UNSIGNED_INT = "xs:unsignedInt";
    private static final String XS_BYTE = "xs:byte";
    private static final String XS_UNSIGNED_SHORT = "xs:unsignedShort";
    private static final String XS_UNSIGNED_BYTE = "xs:unsignedByte";
    private static final String XS_BOOLEAN = "xs:boolean";
    
    /**
     * Message prefixes for ERROR logs when a stream cannot be opened or closed; the exception is
     * logged together with them.
     */
    private static final String LOGMSG_HANDLING_FORMAT_FILE = "Handling the format definition file: ";

    private static final String LOGMSG_HANDLING_PROPERTY_DEFINITION_FILE = "Handling the XQE format definition file: ";

    private static final String SPACE = " ";

    /**
     * Handed to TransformationLibraryParser when the core library is loaded.
     */
    private final FormatService mService;

    /**
     * Schema file name; looked up first on disk below the configured bin directory and then as a
     * classpath resource.
     */
    private final String mFormatFile;

    /**
     * The format property definitions that are loaded from the format definition file.
     */
    private Map<String, FormatPropertyDefinition> formatPropertyDefinitions = new HashMap<String, FormatPropertyDefinition>();

    /**
     * The format types that are loaded from the format definition file.
     */
    private Map<String, FormatType> formatTypes = new HashMap<String, FormatType>();

    /**
     * The libraries loaded from the xml format library file.
     */
    private Map<String, Library> libraries = new HashMap<String, Library>();

    /**
     * The logger used while parsing the resource files; created in the constructor.
     */
    private XQELogger resourceParsingLogger = null;

    /**
     * Classpath resource name of the property-definitions document; unlike mFormatFile it is never
     * looked up on disk.
     */
    private final String mPropertyDefinitionFile;

    /**
     * Service constructor.
     */
    FormatServiceLoader(FormatService service, String formatFile, String propertyDefinitionFile) {
        mService = service;
        mFormatFile = formatFile;
        mPropertyDefinitionFile = propertyDefinitionFile;
        // Every parser and dump method logs through this logger, so it has to be set before any
        // load method runs.
        resourceParsingLogger = XQELog.getLogger(ServiceEnumeration.XQE,
                "XQE",
                "FormatService.Parser.Resource",
                LogLevel.INFO);
    }

    /**
     * Parses the schema stream, then the property-definitions stream, logging and returning false
     * if either throws. A return inside a finally block replaces whatever the try produced, so a
     * failed close also gives false. Called on its own it fills the maps but does not set
     * loadedExternalResources, so the getters still return null.
     */
    public boolean loadPropertyDefinitions(InputStream formatFile, InputStream formatDefinitionFile) {
    
        resourceParsingLogger.log(LogLevel.INFO, "Loading the format types and property definitions from the format definition file.");
    
        // Parse the OOB format definitions file first
        XMLStreamReader formatStreamReader = null;
        try {
            formatStreamReader = StaxUtil.createXMLStreamReader(formatFile);
    
            PropertyDefinitionParser propertyDefinitionsParser = new PropertyDefinitionParser();
            // FIXME Throw and log an exception if we cannot find the first element (entites)
            StaxUtil.moveToElement(formatStreamReader, SCHEMA_QNAME);
            // consume requires the reader to sit on the schema start tag, which the moveToElement
            // call above provides.
            propertyDefinitionsParser.consume(formatStreamReader);
        } catch (Exception ex) {
            // Any exception, including one from a require check, ends loading with false, and the
            // second stream is then not parsed.
            resourceParsingLogger.log(LogLevel.ERROR, "Exception while parsing the format definition file.");
            resourceParsingLogger.log(LogLevel.ERROR, ex);
            return false;
        } finally {
            // Both closes are skipped when the reader was never created; the caller's closeQuietly
            // still covers the stream in that case.
            if (null != formatStreamReader) {
                try {
                    formatStreamReader.close();
                } catch (Exception ex) {
                    resourceParsingLogger.log(LogLevel.ERROR, LOGMSG_HANDLING_FORMAT_FILE, ex);
                    return false;
                }
                try {
                    formatFile.close();
                } catch (Exception ex) {
                    resourceParsingLogger.log(LogLevel.ERROR, LOGMSG_HANDLING_FORMAT_FILE, ex);
                    return false;
                }
            }
        }
    
        // Load the XQE property definitions next.
        resourceParsingLogger.log(LogLevel.INFO, "Loading the format types and property definitions from " + mPropertyDefinitionFile + ".");
        XMLStreamReader xqePropertyDefinitonStreamReader = null;
        try {
            xqePropertyDefinitonStreamReader =
                    StaxUtil.createXMLStreamReader(formatDefinitionFile);
    
            XQEPropertyDefinitionParser xqePropertyDefinitionsParser = new XQEPropertyDefinitionParser();
            StaxUtil.moveToElement(xqePropertyDefinitonStreamReader, FORMAT_PROPERTY_DEFINITIONS_QNAME);
            // Runs after the schema parse so that format types already exist when definitions name
            // them.
            xqePropertyDefinitionsParser.consume(xqePropertyDefinitonStreamReader);
        } catch (Exception ex) {
            resourceParsingLogger.log(LogLevel.ERROR, "Exception while parsing the xqe.propertyDefinitions.xml file.");
            resourceParsingLogger.log(LogLevel.ERROR, ex);
            return false;
        } finally {
            if (null != xqePropertyDefinitonStreamReader) {
                try {
                    xqePropertyDefinitonStreamReader.close();
                } catch (Exception ex) {
                    resourceParsingLogger.log(LogLevel.ERROR, LOGMSG_HANDLING_PROPERTY_DEFINITION_FILE, ex);
                    return false;
                }
                try {
                    formatDefinitionFile.close();
                } catch (Exception ex) {
                    resourceParsingLogger.log(LogLevel.ERROR, LOGMSG_HANDLING_PROPERTY_DEFINITION_FILE, ex);
                    return false;
                }
            }
        }
    
        // Reached only when both parses succeeded; each dump produces text only when INFO logging
        // is on.
        dumpPropertyDefinitions();
        dumpFormatTypes();
    
        resourceParsingLogger.log(LogLevel.INFO, "Loaded the format types and property definitions.");
    
        return true;
        }

    /**
     * Returns the live map, not a copy, so a change by one caller is seen by all; null until
     * loadExternalResources succeeds.
     */
    Map<String, FormatPropertyDefinition> getFormatPropertyDefinitions() {
        if (loadedExternalResources) {
            return formatPropertyDefinitions;
        }
        return null;
    }

    /**
     * Same rule as getFormatPropertyDefinitions: the live map once loaded, null before.
     */
    Map<String, FormatType> getFormatTypes() {
        if (loadedExternalResources) {
            return formatTypes;
        }
        return null;
    }

    /**
     * Same rule again, for the library map filled by loadTransformationLibraries.
     */
    Map<String, Library> getLibraries() {
        if (loadedExternalResources) {
            return libraries;
        }
        return null;
    }

    /**
     * Loads definitions, then the core library, only once. A failure returns false and leaves the
     * flag clear, so a later call tries again; the maps are not cleared first, so a retry parses
     * into whatever an earlier attempt left. An XQERuntimeException thrown when a resource cannot
     * be found propagates out instead of producing false.
     */
    boolean loadExternalResources() {
        if (loadedExternalResources) {
            return true;
        }

        if (!loadPropertyDefinitions()) {
            loadedExternalResources = false;
            return false;
        }

        if (!loadTransformationLibraries()) {
            loadedExternalResources = false;
            return false;
        }

        loadedExternalResources = true;

        return true;
    }

    /**
     * Set only by loadExternalResources and read by all three getters.
     */
    private boolean loadedExternalResources = false;

    /**
     * Copies formatTypes into a TreeMap so the log lists types in name order; nothing is built
     * unless INFO is on.
     */
    private void dumpFormatTypes() {
        if (resourceParsingLogger.isOn(LogLevel.INFO)) {
            StringBuilder sb = new StringBuilder();

            sb.append("Format types::");

            Map<String, FormatType> sortedMap = new TreeMap<String, FormatType>(formatTypes);

            for (FormatType type : sortedMap.values()) {
                sb.append(type.toString());
            }

            resourceParsingLogger.log(LogLevel.INFO, sb.toString());
        }
    }

    /**
     * Works like dumpFormatTypes, listing definitions sorted by name.
     */
    private void dumpPropertyDefinitions() {
        if (resourceParsingLogger.isOn(LogLevel.INFO)) {
            StringBuilder sb = new StringBuilder();

            sb.append("Format property Definitions::");

            Map<String, FormatPropertyDefinition> sortedMap = new TreeMap<String, FormatPropertyDefinition>(formatPropertyDefinitions);

            for (FormatPropertyDefinition definition : sortedMap.values()) {
                sb.append(definition.toString());
            }

            resourceParsingLogger.log(LogLevel.INFO, sb.toString());
        }
    }


    /**
     * Loads the property definitions from the format definition and xqe definition files.
     */
    private boolean loadPropertyDefinitions() {

        // The schema is opened on disk at the bin directory plus "/../schemas/rspec/15.5/" plus
        // the file name, for example <bin>/../schemas/rspec/15.5/<mFormatFile>.
        XQEConfiguration config =
                XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        // Parse the OOB format definitions file first
        InputStream formatFile = null;
        InputStream propertyDefinitionFile = null;
        try {
            try {
                formatFile = new FileInputStream(config.getBinDirectory() + "/../schemas/rspec/15.5/" + mFormatFile);
            } catch (Exception openEx) {
                // Any failure to open the file on disk is logged, then the name is tried as a
                // classpath resource, resolved against this class's package unless it starts with
                // a slash.
                resourceParsingLogger.log(LogLevel.ERROR, LOGMSG_HANDLING_FORMAT_FILE, openEx);
                formatFile = this.getClass().getResourceAsStream(mFormatFile);
                if (formatFile == null) {
                    // Found neither way: this unchecked exception leaves this method and
                    // loadExternalResources instead of becoming a false result.
                    XQERuntimeException ex =
                            new XQERuntimeException(XQEMessageKeys.GEN_ErrorLoadingFormatDefinitions);
                    resourceParsingLogger.log(LogLevel.ERROR, LOGMSG_HANDLING_FORMAT_FILE, ex);
                    throw ex;
                }
            }
        
            // Opened only from the classpath, with the same name-resolution rule as the fallback
            // above.
            propertyDefinitionFile =
                   this.getClass().getResourceAsStream(mPropertyDefinitionFile);
            if (propertyDefinitionFile == null) {
                XQERuntimeException ex =
                        new XQERuntimeException(XQEMessageKeys.GEN_ErrorLoadingFormatDefinitions);
                resourceParsingLogger.log(LogLevel.ERROR, LOGMSG_HANDLING_PROPERTY_DEFINITION_FILE, ex);
                throw ex;
            }
            
            return loadPropertyDefinitions(formatFile, propertyDefinitionFile);
        }
        finally {
            // closeQuietly ignores null and any IOException, so streams the overload already
            // closed, or never opened here, are handled without error.
            IOUtils.closeQuietly(formatFile);
            IOUtils.closeQuietly(propertyDefinitionFile);
        }
    }

    /**
     * Loads the core transformation library.
     *
     * @return false if the core library could not be loaded, true otherwise.
     */
    private boolean loadTransformationLibraries() {
        // A null result means the core library could not be loaded, and the whole resource load
        // then fails.
        Library coreLibrary = new TransformationLibraryParser(mService).loadLibrary("core.library");

        if (null == coreLibrary) {
            return false;
        } else {
            // Stored under the same name that was passed to the parser.
            libraries.put("core.library", coreLibrary);
            resourceParsingLogger.log(LogLevel.INFO, "Loaded the external format library 'core.library.xml'.");
        }

        return true;
    }
}
