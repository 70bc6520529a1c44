/*
 * Builds an in-memory Library of formatting transformations by pulling events from a StAX reader
 * over an XML library document. loadLibrary creates a fresh Library, opens the bundled core
 * library resource, positions a reader on "<formatLibrary>" and hands it to consume. consume walks
 * the four layers in a fixed order and files each parsed Transformation into the
 * TransformationPass selected by its pass number. parseTransformation, parseCase, parseCondition,
 * parseAction and parseCriterion form a recursive-descent parser over the shared currentReader
 * cursor: each is entered with the cursor on its own start tag and returns once that element is
 * consumed, so the caller's child iterator can step to the next sibling. currentLibrary must be
 * set before any parse method runs, because consume does nothing without it and every error
 * message reads its name.
 */
package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatResourceParsingException;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.xml.stax.ForwardingChildElementIterator;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.InputStream;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Acts as a StAX component handler: consume is the entry point, and the public parse methods can
 * also be called directly once currentLibrary and currentReader are set.
 */
public class TransformationLibraryParser implements IStaxComponentHandler {

    private static final String EMPTY_NAMESPACE = "";
    /**
     * Namespace of the "xsi:type" attribute that selects which kind of condition or transformation
     * an element holds.
     */
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * Element names in no namespace; reader.require and QName.equals compare both namespace and
     * local part, so a prefixed element in the document would not match.
     */
    private static final QName FORMAT_LIBRARY_QNAME = new QName(EMPTY_NAMESPACE, "formatLibrary");
    private static final QName DEFAULT_TRANS_LAYER_QNAME = new QName(EMPTY_NAMESPACE, "defaultTransformationLayer");
    private static final QName PROPERTY_TRANS_LAYER_QNAME = new QName(EMPTY_NAMESPACE, "propertyTransformationLayer");
    private static final QName TYPE_TRANS_LAYER_QNAME = new QName(EMPTY_NAMESPACE, "typeTransformationLayer");
    private static final QName EXPRESSION_TRANS_LAYER_QNAME = new QName(EMPTY_NAMESPACE, "expressionTransformationLayer");
    private static final QName TRANSFORMATION_QNAME = new QName(EMPTY_NAMESPACE, "transformation");
    private static final QName DESCRIPTION_QNAME = new QName(EMPTY_NAMESPACE, "description");
    private static final QName FORMAT_TYPE_QNAME = new QName(EMPTY_NAMESPACE, "formatType");
    private static final QName ACTION_QNAME = new QName(EMPTY_NAMESPACE, "action");
    private static final QName CASE_QNAME = new QName(EMPTY_NAMESPACE, "case");
    private static final QName UNARY_CONDITION_QNAME = new QName(EMPTY_NAMESPACE, "unaryCondition");
    private static final QName CRITERION_QNAME = new QName(EMPTY_NAMESPACE, "criterion");
    private static final QName PROPERTY_QNAME = new QName(EMPTY_NAMESPACE, "property");

    /**
     * Attribute names, always looked up in the empty namespace unless they are the xsi "type"
     * attribute.
     */
    private static final String ALWAYS_APPLY_ATTR = "alwaysApply";
    private static final String PASS_NUMBER_ATTR = "passNumber";
    private static final String TARGET_PROPERTY_ATTR = "targetProperty";
    private static final String VALUE_ATTR = "value";
    private static final String TYPE_ATTR = "type";
    private static final String STATE_ATTR = "state";
    private static final String OPERAND_STATE_ATTR = "operandState";
    private static final String COMPARISON_ATTR = "comparison";
    private static final String FIRST_OPERAND_STATE_ATTR = "firstOperandState";
    private static final String SECOND_OPERAND_STATE_ATTR = "secondOperandState";
    private static final String SET_STATE_ATTR = "setState";
    private static final String OPERAND_INDEX_ATTR = "operandIndex";
    private static final String PROPERTY_NAME_ATTR = "propertyName";
    private static final String LOGICAL_OPERATOR_ATTR = "logicalOperator";
    private static final String NAME_ATTR = "name";

    /**
     * Accepted values of the xsi:type attribute on "<transformation>" and on condition elements;
     * the string comparisons against them are case-sensitive.
     */
    private static final String UNARY_TRANSFORMATION_VAL = "unaryTransformation";
    private static final String BINARY_TRANSFORMATION_VAL = "binaryTransformation";
    private static final String SET_TRANSFORMATION_VAL = "setTransformation";
    private static final String CASE_TRANSFORMATION_VAL = "caseTransformation";
    private static final String TYPE_TRANSFORMATION_VAL = "typeTransformation";
    private static final String ASSIGNMENT_TRANSFORMATION_VAL = "assignmentTransformation";
    /**
     * Taken from the element name so that a "<unaryCondition>" without an xsi:type can be given
     * this type by default in parseCondition.
     */
    private static final String UNARY_CONDITION_VAL = UNARY_CONDITION_QNAME.getLocalPart();
    private static final String BINARY_PATTERN_CONDITION_VAL = "binaryPatternCondition";
    private static final String BINARY_COMPARISON_CONDITION_VAL = "binaryComparisonCondition";
    private static final String SET_PATTERN_CONDITION_VAL = "setPatternCondition";
    private static final String SET_COMPARISON_CONDITION_VAL = "setComparisonCondition";
    private static final String VALUE_CONDITION_VAL = "valueCondition";
    private static final String SEARCH_CONDITION_VAL = "searchCondition";
    private static final String AND_CONDITION_VAL = "andCondition";
    private static final String OR_CONDITION_VAL = "orCondition";
    private static final String NOT_CONDITION_VAL = "notCondition";

    private static final String CORE_LIBRARY_FILE = "/com/norbevia/xqe/format/formatter/core.library.xml";
    private static final String LOGMSG_UNKNOWN_TRANSFORMATION_TYPE = "Unknown transformation element type ";
    /**
     * Templates with four arguments in this order: node kind (element, attribute or condition),
     * node name, the element being parsed, and the library name.
     */
    private static final String LOGMSG_UNEXPECTED_NODE = "Unexpected %s: \"%s\" while parsing '%s' in library %s.";
    private static final String LOGMSG_MISSING_NODE = "Missing %s: \"%s\" while parsing element '%s' in library %s.";
    private static final String LOGMSG_HANDLING_CORE_LIBRARY_FILE = "Handling the core.library.xml file: ";
    private static final String DOT = ".";
    private static final String CONDITION = "condition";
    private static final String ELEMENT = "element";
    private static final String ATTRIBUTE = "attribute";

    /**
     * Passed unchanged into the constructor of every Transformation built by parseTransformation.
     */
    private final FormatService mService;

    /**
     * Target of all parsed transformations and source of the library name in error messages;
     * loadLibrary replaces it on each call and sets it to null if closing the stream fails.
     */
    protected Library currentLibrary;
    /**
     * Cursor shared by all parse methods; consume sets it, so the parse methods depend on consume
     * having been called with the same reader.
     */
    protected XMLStreamReader currentReader;

    public TransformationLibraryParser(final FormatService formatService) {
        mService = formatService;
    }

    @Override
    public void consume(final XMLStreamReader reader) throws XMLStreamException {
        // Without a library to fill there is nowhere to put the results, so the whole subtree is
        // left unread and the reader is not moved.
        if (null == currentLibrary) {
            return;
        }

        // Stored before any parsing because the helper methods read currentReader rather than
        // taking the reader as a parameter.
        currentReader = reader;
        // Ensure the current element is "<formatLibrary>".
        reader.require(
                        XMLStreamConstants.START_ELEMENT,
                        FORMAT_LIBRARY_QNAME.getNamespaceURI(),
                        FORMAT_LIBRARY_QNAME.getLocalPart());

        // Iterate over the 4 expected children of "<formatLibrary>"
        // "<defaultTransformationLayer>", "<propertyTransformationLayer>", "<typeTransformationLayer>",
        // and "<expressionTransformationLayer>", in that order.
        ForwardingChildElementIterator libraryLayerIterator = new ForwardingChildElementIterator(reader);

        // Only FormatResourceParsingException is translated here; unchecked exceptions, such as
        // NumberFormatException from a bad passNumber, propagate unchanged to the caller.
        try {
            // Parse "<defaultTransformationLayer>".
            // <defaultTransformationLayer>
            libraryLayerIterator.next();
            // The iterator's boolean result is ignored; this require is what rejects a missing or
            // out-of-order layer, throwing XMLStreamException if the cursor is not on the expected
            // start tag.
            reader.require(XMLStreamConstants.START_ELEMENT,
                    DEFAULT_TRANS_LAYER_QNAME.getNamespaceURI(),
                    DEFAULT_TRANS_LAYER_QNAME.getLocalPart());

            // Parse the 0..N "<transformation>" children of "<defaultTransformationLayer>".
            // <transformation ..>, ...
            ForwardingChildElementIterator defaultLayerItr = new ForwardingChildElementIterator(reader);
            // Each default transformation is routed by its own passNumber attribute, so
            // transformations in one layer can land in different passes; getTransformationPass is
            // relied on to return a usable pass for any number read.
            while (defaultLayerItr.next()) {
                Transformation transformation = parseTransformation();
                TransformationPass pass = currentLibrary.getTransformationPass(transformation.getPassNumber());
                pass.addDefaultTransformation(transformation);
            }
            // </defaultTransformationLayer>

            // Parse "<propertyTransformationLayer>".
            // <propertyTransformationLayer>
            libraryLayerIterator.next();
            reader.require(XMLStreamConstants.START_ELEMENT,
                    PROPERTY_TRANS_LAYER_QNAME.getNamespaceURI(),
                    PROPERTY_TRANS_LAYER_QNAME.getLocalPart());

            // Parse the 0..N "<property>" children of "<propertyTransformationLayer>".
            // <property name=..>, ...
            ForwardingChildElementIterator propertyItr = new ForwardingChildElementIterator(reader);
            // Only "<property>" children are allowed in this layer; any other element name fails
            // the require below.
            while (propertyItr.next()) {
                reader.require(XMLStreamConstants.START_ELEMENT,
                        PROPERTY_QNAME.getNamespaceURI(),
                        PROPERTY_QNAME.getLocalPart());
                // The property name is read from the start tag before the inner iterator advances,
                // because attributes can only be read while the cursor is on a START_ELEMENT.
                String propertyName = parseAttributeValue(PROPERTY_QNAME, NAME_ATTR);

                // Parse the 0..N "<transformation" children of "<property>".
                // <transformation ..>, ...
                ForwardingChildElementIterator propertyTransItr = new ForwardingChildElementIterator(reader);
                // Every transformation under one "<property>" is registered under that same
                // property name, each in the pass given by its own passNumber.
                while (propertyTransItr.next()) {
                    Transformation transformation = parseTransformation();
                    TransformationPass pass = currentLibrary.getTransformationPass(transformation.getPassNumber());
                    pass.addPropertyTransformation(propertyName, transformation);
                }
            }
            // </propertyTransformationLayer>

            // Parse "<typeTransformationLayer>".
            // <typeTransformationLayer>
            libraryLayerIterator.next();
            reader.require(XMLStreamConstants.START_ELEMENT,
                    TYPE_TRANS_LAYER_QNAME.getNamespaceURI(),
                    TYPE_TRANS_LAYER_QNAME.getLocalPart());

            // Parse the 0..1 "<transformation>" child of "<typeTransformationLayer>".
            // <transformation ..>, ...
            ForwardingChildElementIterator typeLayerItr = new ForwardingChildElementIterator(reader);
            // At most one type transformation is taken; once it is parsed, the cursor is moved to
            // "</typeTransformationLayer>" so that any further children are skipped rather than
            // parsed.
            if (typeLayerItr.next()) {
                Transformation transformation = parseTransformation();
                TransformationPass pass = currentLibrary.getTransformationPass(transformation.getPassNumber());
                pass.setDefaultTypeTransformation(transformation);
                // Consume the remaining "</transformation>" events, if any, and the "</typeTransformationLayer>".
                StaxUtil.moveToEndElement(reader, TYPE_TRANS_LAYER_QNAME, -1);
            }
            // </typeTransformationLayer>

            // Parse "<expressionTransformationLayer>".
            // <expressionTransformationLayer>
            libraryLayerIterator.next();
            reader.require(XMLStreamConstants.START_ELEMENT,
                    EXPRESSION_TRANS_LAYER_QNAME.getNamespaceURI(),
                    EXPRESSION_TRANS_LAYER_QNAME.getLocalPart());

            // Parse the 0..N expression children of "<expressionTransformationLayer>".
            // <... name=".." type="..">, ...
            ForwardingChildElementIterator expressionItr = new ForwardingChildElementIterator(reader);
            // Expression elements may have any name; only their "name" and "type" attributes
            // matter, and the element's own QName is passed along just for error messages.
            while (expressionItr.next()) {
                // Parse the expression name and type attributes from the expression element.
                String expressionName = parseAttributeValue(reader.getName(), NAME_ATTR);
                String expressionTypeStr = parseAttributeValue(reader.getName(), TYPE_ATTR);
                // The expression type is registered before the children are parsed, so it is
                // recorded even for an expression that has no children.
                currentLibrary.setExpressionType(expressionName, ExpressionType.parseExpressionType(expressionTypeStr));

                // Parse the "<property>" and "<transformation>" children of the expression element.
                // <property name=""></property>
                // <transformation></transformation>
                propertyItr = new ForwardingChildElementIterator(reader);
                while (propertyItr.next()) {
                    // Children are told apart by name: "<transformation>" becomes the expression's
                    // type transformation and every other child must be a "<property>", or the
                    // require below throws.
                    if (reader.getName().equals(TRANSFORMATION_QNAME)) {
                        // Parse the expression type transformation.
                        // <transformation ..>, ...

                        Transformation typeTransformation = parseTransformation();
                        TransformationPass pass = currentLibrary.getTransformationPass(typeTransformation.getPassNumber());
                        // Each call replaces or adds the type transformation for this expression
                        // within the chosen pass, so two transformations with the same pass number
                        // target the same slot.
                        pass.setExpressionTypeTransformation(expressionName, typeTransformation);
                    }
                    else {
                        reader.require(XMLStreamConstants.START_ELEMENT,
                                PROPERTY_QNAME.getNamespaceURI(),
                                PROPERTY_QNAME.getLocalPart());
                        String propertyName = parseAttributeValue(PROPERTY_QNAME, NAME_ATTR);

                        // Parse the 0..N "<transformation" children of "<property>".
                        // <transformation ..>, ...
                        ForwardingChildElementIterator propertyTransItr = new ForwardingChildElementIterator(reader);
                        // Unlike the property layer, expression transformations also hand over
                        // their alwaysApply flag, read from the already parsed transformation.
                        while (propertyTransItr.next()) {
                            Transformation transformation = parseTransformation();
                            boolean alwaysApply = transformation.getAlwaysApply();
                            TransformationPass pass = currentLibrary.getTransformationPass(transformation.getPassNumber());
                            pass.addExpressionTransformation(expressionName, propertyName, transformation, alwaysApply);
                        }
                    }
                }
            }
            // </expressionTransformationLayer>
            // </formatLibrary>
        }
        catch (FormatResourceParsingException e) {
            // Wrapped so that consume keeps the XMLStreamException-only signature required by
            // IStaxComponentHandler.
            throw new XMLStreamException(e);
        }
    }

    /**
     * Loads the given library name into memory. The given library name is not
     * currently used. Instead the predefined core XQE library is used.
     */
    public Library loadLibrary(final String libraryName) {
        // The entire XQE transformation library currently consists of the core one.
        currentLibrary = new Library(libraryName);

        // Declared outside the try blocks so the finally clause can close it.
        InputStream libraryFile = null;
        final XQELogger logger = FormatService.FSLOGGER_RESOURCE_PARSING;
        XMLStreamReader libraryReader;
        try
        {
            // The libraryName argument is ignored for loading; the core resource is always read
            // from the classpath, and getResourceAsStream returns null rather than throwing when
            // the resource is absent.
            libraryFile = getClass().getResourceAsStream(CORE_LIBRARY_FILE);
            // The reader stays null until createXMLStreamReader succeeds, which decides whether
            // the finally block below runs its close calls.
            libraryReader = null;
        }
        catch (Exception openEx)
        {
            logger.log(LogLevel.ERROR, LOGMSG_HANDLING_CORE_LIBRARY_FILE, openEx);
            // Returns null and leaves currentLibrary holding the new, empty Library.
            return null;
        }
        try
        {
            libraryReader = StaxUtil.createXMLStreamReader(libraryFile);
            // Skips any prolog and leading content so that consume finds the cursor on the
            // "<formatLibrary>" start tag that it requires.
            StaxUtil.moveToElement(libraryReader, FORMAT_LIBRARY_QNAME);
            consume(libraryReader);
        }
        catch (Exception ex)
        {
            logger.log(LogLevel.ERROR, "Exception while parsing the core.format.xml file.");
            logger.log(LogLevel.ERROR, ex);
            // The finally block still runs after this return, so the reader and stream are closed
            // even when parsing fails.
            return null;
        }
        finally
        {
            // Both closes sit inside this check, so they run only when the reader was created.
            if (null != libraryReader)
            {

                try
                {
                    libraryReader.close();
                }
                catch (Exception ex)
                {
                    logger.log(LogLevel.ERROR, LOGMSG_HANDLING_CORE_LIBRARY_FILE, ex);
                    // A failed close discards the library: currentLibrary becomes null and so does
                    // the value returned below.
                    currentLibrary = null;
                }
                try
                {
                    libraryFile.close();
                }
                catch (Exception ex)
                {
                    logger.log(LogLevel.ERROR, LOGMSG_HANDLING_CORE_LIBRARY_FILE, ex);
                    currentLibrary = null;
                }
            }
        }
        // Returns the same object held in currentLibrary, so later direct calls to the parse
        // methods keep adding to it.
        return currentLibrary;
    }

    /**
     * Parses an action element into an {@link Action}.
     *
     * @return the parsed action.
     * @throws XMLStreamException . If the parsing should be aborted.
     * @throws FormatResourceParsingException
     *         if the required "state" attribute is missing.
     */
    public Action parseAction() throws XMLStreamException, FormatResourceParsingException {
        // Verify the current stream's location is "<action>"
        currentReader.require(
                XMLStreamConstants.START_ELEMENT,
                ACTION_QNAME.getNamespaceURI(),
                ACTION_QNAME.getLocalPart());

        // targetProperty is optional and stays null when the attribute is absent, whereas "state"
        // is required and its absence throws.
        final String targetProperty = currentReader.getAttributeValue(EMPTY_NAMESPACE, TARGET_PROPERTY_ATTR);
        final String state = parseAttributeValue(currentReader.getName(), STATE_ATTR);
        // Conversion of the state string to an ActionType, including what happens on an unknown
        // value, is left to parseActionType.
        final Action.ActionType actionType = Action.ActionType.parseActionType(state);

        // Moves the cursor to "</action>" so the caller's child iterator resumes after this
        // element.
        StaxUtil.moveToEndElement(currentReader, ACTION_QNAME);

        return new Action(actionType, targetProperty);
    }

    /**
     * Parses the child elements of a case element: an optional description, a condition
     * and one or more transformations.
     *
     * @return the parsed case.
     * @throws XMLStreamException . If the parsing should be aborted.
     * @throws FormatResourceParsingException
     *         if the case is malformed or has no transformation.
     */
    public Case parseCase() throws XMLStreamException, FormatResourceParsingException {
        // The caller must already have advanced the cursor to the "<case>" start tag.
        currentReader.require(
                XMLStreamConstants.START_ELEMENT,
                CASE_QNAME.getNamespaceURI(),
                CASE_QNAME.getLocalPart());

        // Iterate through the <case> element's children
        // (i.e. <description>, <condition>, and 1..N <transformations>)
        ForwardingChildElementIterator childItr = new ForwardingChildElementIterator(currentReader);

        // Obtain the optional "<description>" from "<case>".
        String description = null;
        // Moves to the first child; if it is a "<description>", getElementText reads its text and
        // leaves the cursor on "</description>", and the next call moves on to the condition.
        childItr.next();
        if (currentReader.getName().equals(DESCRIPTION_QNAME)) {
            description = currentReader.getElementText();
            childItr.next();
        }

        // Parse the condition.
        ICondition condition = parseCondition();

        // Parse the 1..N "<transformation>" children.
        List<Transformation> transformations = new LinkedList<Transformation>();
        // The condition was parsed from the current child, so this loop starts with the following
        // sibling and treats every remaining child as a "<transformation>"; parseTransformation's
        // require rejects any other element.
        while (childItr.next()) {
            transformations.add(parseTransformation());
        }

        // A case with a condition but no transformation is rejected, e.g. "<case><unaryCondition
        // .../></case>" fails here.
        if (transformations.isEmpty()) {
            throw new FormatResourceParsingException("Cases must contain at least one transformation.");
        }

        return new Case(condition, transformations, description);
    }

    /**
     * Parses a criterion element from its property name, comparison and value attributes.
     *
     * @return the parsed criterion.
     * @throws XMLStreamException . If the parsing should be aborted.
     * @throws FormatResourceParsingException if a required attribute is missing. */
    private Criterion parseCriterion() throws XMLStreamException, FormatResourceParsingException {
        // Verify that the current element is "<criterion>".
        currentReader.require(
                XMLStreamConstants.START_ELEMENT,
                CRITERION_QNAME.getNamespaceURI(),
                CRITERION_QNAME.getLocalPart());

        // All three attributes are required and are checked in this order, so the first missing
        // one is the one named in the error.
        final String propertyNameStr = parseAttributeValue(CRITERION_QNAME, PROPERTY_NAME_ATTR);
        final String comparisonStr = parseAttributeValue(CRITERION_QNAME, COMPARISON_ATTR);
        final Criterion.CriterionComparisonOperator criterionComparator = Criterion.CriterionComparisonOperator.parseCriterionComparatorEnum(
                comparisonStr);
        final String valueStr = parseAttributeValue(CRITERION_QNAME, VALUE_ATTR);

        // Skips to "</criterion>" so the search condition's iterator can move to the next
        // criterion.
        StaxUtil.moveToEndElement(currentReader, CRITERION_QNAME);

        return new Criterion(propertyNameStr, criterionComparator, valueStr);
    }

    /**
     * Parses one condition element recursively and returns the cursor at its end, e.g. an
     * "<andCondition>" holding a "<unaryCondition>" and an "<orCondition>" calls itself once per
     * nested element and builds the tree bottom-up.
     */
    public ICondition parseCondition() throws XMLStreamException, FormatResourceParsingException {
        final QName conditionElement = currentReader.getName();
        String conditionType;

        // Verify that the local part of the current element's QName contains "condition".
        if (!conditionElement.getLocalPart().toLowerCase().contains(CONDITION)) {
            final Formatter formatter = new Formatter();
            formatter.format(LOGMSG_UNEXPECTED_NODE, ELEMENT, conditionElement.getLocalPart(), CONDITION, currentLibrary
                    .getName());
            final String sErr = formatter.toString();
            formatter.close();
            throw new FormatResourceParsingException(sErr);
        }

        // Determine the condition type from the "xsi:type" attribute.
        conditionType = currentReader.getAttributeValue(XSI_NAMESPACE, TYPE_ATTR);
        if (null == conditionType) {
            // The type may only be missing on a "<unaryCondition>".
            if (!conditionElement.equals(UNARY_CONDITION_QNAME)) {
                final Formatter formatter = new Formatter();
                formatter.format(LOGMSG_UNEXPECTED_NODE, ELEMENT, conditionElement.getLocalPart(), CONDITION,
                        currentLibrary.getName());
                final String sErr = formatter.toString();
                formatter.close();
                throw new FormatResourceParsingException(sErr);
            }
            conditionType = UNARY_CONDITION_VAL;
        }

        ICondition condition = null;
        // Each leaf condition (unary, binary, set, value) reads its attributes first and then
        // moves to its own end tag, since attributes are only readable on the start tag.
        if (conditionType.equals(UNARY_CONDITION_VAL)) {
            final String operandTypeStr = parseAttributeValue(conditionElement, OPERAND_STATE_ATTR);
            final UnaryCondition.UnaryOperandState state = UnaryCondition.UnaryOperandState.parseUnaryOperandState(operandTypeStr);
            condition = new UnaryCondition(state);
            StaxUtil.moveToEndElement(currentReader, conditionElement);
        }
        else if (conditionType.equals(BINARY_COMPARISON_CONDITION_VAL)) {
            final String comparisonStr = parseAttributeValue(conditionElement, COMPARISON_ATTR);
            final BinaryComparisonCondition.BinaryComparatorEnum comparator = BinaryComparisonCondition.BinaryComparatorEnum.parseBinaryComparatorEnum(comparisonStr);
            condition = new BinaryComparisonCondition(comparator);
            StaxUtil.moveToEndElement(currentReader, conditionElement);
        }
        else if (conditionType.equals(BINARY_PATTERN_CONDITION_VAL)) {
            final String firstOperandStateStr = parseAttributeValue(conditionElement, FIRST_OPERAND_STATE_ATTR);
            final BinaryPatternCondition.BinaryOperandState firstOperandState = BinaryPatternCondition.BinaryOperandState.parseOperandState(firstOperandStateStr);

            final String secondOperandStateStr = parseAttributeValue(conditionElement, SECOND_OPERAND_STATE_ATTR);
            final BinaryPatternCondition.BinaryOperandState secondOperandState = BinaryPatternCondition.BinaryOperandState.parseOperandState(secondOperandStateStr);

            condition = new BinaryPatternCondition(firstOperandState, secondOperandState);
            StaxUtil.moveToEndElement(currentReader, conditionElement);
        }
        else if (conditionType.equals(SET_COMPARISON_CONDITION_VAL)) {
            final String comparisonStr = parseAttributeValue(conditionElement, COMPARISON_ATTR);
            final SetComparisonCondition.SetComparatorEnum comparator = SetComparisonCondition.SetComparatorEnum.parseSetComparatorEnum(comparisonStr);
            condition = new SetComparisonCondition(comparator);
            StaxUtil.moveToEndElement(currentReader, conditionElement);
        }
        else if (conditionType.equals(SET_PATTERN_CONDITION_VAL)) {
            final String setOperandStateStr = parseAttributeValue(conditionElement, SET_STATE_ATTR);
            final SetPatternCondition.SetOperandState setOperandState = SetPatternCondition.SetOperandState.parseSetOperandState(setOperandStateStr);
            condition = new SetPatternCondition(setOperandState);
            StaxUtil.moveToEndElement(currentReader, conditionElement);
        }
        else if (conditionType.equals(VALUE_CONDITION_VAL)) {
            final String operandIndexStr = parseAttributeValue(conditionElement, OPERAND_INDEX_ATTR);
            // A non-numeric value raises NumberFormatException, which is not a
            // FormatResourceParsingException; e.g. "2" gives 2, and "-1" is parsed and then
            // rejected below.
            final int operandIndex = Integer.parseInt(operandIndexStr);
            if (operandIndex < 0) {
                throw new FormatResourceParsingException("The 'operandIndex' attribute cannot be negative.");
            }

            final String propertyNameStr = parseAttributeValue(conditionElement, PROPERTY_NAME_ATTR);
            final String valueStr = parseAttributeValue(conditionElement, VALUE_ATTR);

            condition = new ValueCondition(operandIndex, propertyNameStr, valueStr);
            StaxUtil.moveToEndElement(currentReader, conditionElement);
        }
        else if (conditionType.equals(SEARCH_CONDITION_VAL)) {
            final String logicalOperatorStr = parseAttributeValue(conditionElement, LOGICAL_OPERATOR_ATTR);
            // Only "and" in any letter case gives true; every other value, including "or", gives
            // false.
            boolean logicalOperator; // true for AND, false otherwise.
            if ("and".equalsIgnoreCase(logicalOperatorStr)) {
                logicalOperator = true;
            }
            else {
                logicalOperator = false;
            }

            // Consume all "<criterion>".
            final List<Criterion> searchCriteria = new LinkedList<Criterion>();
            // Each child is handed to parseCriterion, whose require accepts only "<criterion>"
            // elements.
            ForwardingChildElementIterator criterionItr = new ForwardingChildElementIterator(currentReader);
            while (criterionItr.next()) {
                Criterion criterion = parseCriterion();
                searchCriteria.add(criterion);
            }

            // An empty search condition is rejected, so every SearchCondition built here has at
            // least one criterion.
            if (searchCriteria.isEmpty()) {
                throw new FormatResourceParsingException("A searchCondition must have at least"
                        + " one search criterion.");
            }

            // No explicit move to the end tag here; the criterion iterator has consumed the
            // children when its next() returns false.
            condition = new SearchCondition(logicalOperator, searchCriteria);
        }
        else if (conditionType.equals(AND_CONDITION_VAL)) {
            // Iterate through each of the <and> element's n conditions (<unaryCondition>, <andCondition>, etc.).
            // When an element's call to "parseCondition()" returns, the cursor will be on the next element.
            final List<ICondition> innerConditions = new LinkedList<ICondition>();
            ForwardingChildElementIterator condItr = new ForwardingChildElementIterator(currentReader);
            while (condItr.next()) {
                // Recursion works because each nested call leaves the cursor at that nested
                // element's end, letting condItr find the next sibling.
                innerConditions.add(parseCondition());
            }

            if (innerConditions.isEmpty()) {
                throw new FormatResourceParsingException("An andCondition must have at least one"
                        + " nested condition.");
            }
            condition = new AndCondition(innerConditions);
            // The cursor is already on </andCondition>.
        }
        else if (conditionType.equals(OR_CONDITION_VAL)) {
            // Iterate through each of the <or> element's n conditions (<unaryCondition>, <andCondition>, etc.).
            // When an element's call to "parseCondition()" returns, the cursor will be on the next element.
            final List<ICondition> innerConditions = new LinkedList<ICondition>();
            ForwardingChildElementIterator condItr = new ForwardingChildElementIterator(currentReader);
            while (condItr.next()) {
                innerConditions.add(parseCondition());
            }

            if (innerConditions.isEmpty()) {
                throw new FormatResourceParsingException("An orCondition must have at least one"
                        + " nested condition.");
            }
            // Built the same way as an andCondition; the two branches differ only in the condition
            // class constructed.
            condition = new OrCondition(innerConditions);
            // The cursor is already on </orCondition>.
        }
        else if (conditionType.equals(NOT_CONDITION_VAL)) {
            // Iterate through the <not> element's condition child (<unaryCondition>, <andCondition>, etc.).
            final ForwardingChildElementIterator itr = new ForwardingChildElementIterator(currentReader);
            // At least one nested element is required; only the first one is parsed.
            if (!itr.next()) {
                throw new FormatResourceParsingException("A notCondition must have exactly"
                        + " one nested condition.");
            }
            ICondition innerCondition = parseCondition();
            condition = new NotCondition(innerCondition);
            // Called with the notCondition's own name so the cursor ends on "</notCondition>"
            // after the single inner condition.
            StaxUtil.moveToEndElement(currentReader, conditionElement);
        }

        return condition;
    }

    /**
     * Reads a required unqualified attribute from the current start tag; currentElement is used
     * only to name the element in the error message, e.g. Missing attribute: "name" while parsing
     * element 'property' in library core.
     */
    private String parseAttributeValue(final QName currentElement, final String attribute) throws FormatResourceParsingException {
        final String attributeValue = currentReader.getAttributeValue(EMPTY_NAMESPACE, attribute);
        if (null == attributeValue) {
            final Formatter formatter = new Formatter();
            formatter.format(LOGMSG_MISSING_NODE, ATTRIBUTE, attribute, currentElement.getLocalPart(),
                    currentLibrary.getName());
            final String sErr = formatter.toString();
            formatter.close();
            throw new FormatResourceParsingException(sErr);
        }
        return attributeValue;
    }


    /**
     * Reads the optional passNumber attribute, falling back to
     * TransformationPass.DEFAULT_PASS_NUMBER when it is absent.
     */
    private Integer parsePassNumber() {
        Integer passNumber = TransformationPass.DEFAULT_PASS_NUMBER;
        final String passNumberAttr = currentReader.getAttributeValue(EMPTY_NAMESPACE, PASS_NUMBER_ATTR);
        if (null != passNumberAttr) {
            // Integer.decode accepts decimal, hex and octal forms, so "12" gives 12, "0x10" gives
            // 16 and "010" gives 8; any other text throws NumberFormatException.
            passNumber = Integer.decode(passNumberAttr);
        }
        return passNumber;
    }

    /**
     * Parses one "<transformation>" whose xsi:type decides its layout, and returns it with the
     * cursor at its end so the caller's iterator can continue.
     */
    public Transformation parseTransformation() throws XMLStreamException,
            FormatResourceParsingException {

        // Verify the current stream's location is "<transformation>"
        currentReader.require(
                XMLStreamConstants.START_ELEMENT,
                TRANSFORMATION_QNAME.getNamespaceURI(),
                TRANSFORMATION_QNAME.getLocalPart());
        // Obtain the value of the "type" attribute, expecting to receive one of "unaryTransformation",
        // "binaryTransformation", "setTransformation", "caseTransformation", "typeTransformation",
        // or "assignmentTransformation".
        String transformationType = currentReader.getAttributeValue(XSI_NAMESPACE, TYPE_ATTR);
        // The type must be given as xsi:type; an unqualified "type" attribute is not consulted
        // here.
        if (null == transformationType) {
            throw new FormatResourceParsingException(LOGMSG_UNKNOWN_TRANSFORMATION_TYPE
                    + transformationType + ".");
        }

        // Obtain the optional "alwaysApply" and "passNumber" attributes from "<transformation>".
        boolean alwaysApply = false;
        // alwaysApply defaults to false; Boolean.parseBoolean gives true only for "true" in any
        // letter case, so "TRUE" gives true and "yes" gives false.
        if (null != currentReader.getAttributeValue(EMPTY_NAMESPACE, ALWAYS_APPLY_ATTR)) {
            String alwaysApplyStr = parseAttributeValue(currentReader.getName(), ALWAYS_APPLY_ATTR);
            alwaysApply = Boolean.parseBoolean(alwaysApplyStr);
        }
        // Read here while the cursor is still on the start tag; the value is stored in the
        // transformation and used by consume to pick the pass.
        Integer passNumber = parsePassNumber();

        // Assignment attributes are read while the reader is still on the "<transformation>" start tag.
        final String assignmentTargetProperty = currentReader.getAttributeValue(EMPTY_NAMESPACE, TARGET_PROPERTY_ATTR);
        // The value attribute is required only for assignment transformations, so its absence
        // fails for them alone.
        final String assignmentValue = transformationType.equals(ASSIGNMENT_TRANSFORMATION_VAL)
                ? parseAttributeValue(currentReader.getName(), VALUE_ATTR) : null;

        // Iterate through the <transformation> element's children (i.e. <description>, <condition>, <action>,
        // 1..N <cases>).
        ForwardingChildElementIterator childElemsItr = new ForwardingChildElementIterator(currentReader);

        // Obtain the optional "<description>" from "<transformation>".
        String description = null;
        // Moves to the first child and handles the optional description as in parseCase; for an
        // assignment with no children the cursor may already sit on "</transformation>", which the
        // getName comparison handles.
        childElemsItr.next();
        if (currentReader.getName().equals(DESCRIPTION_QNAME)) {
            description = currentReader.getElementText();
            childElemsItr.next();
        }

        // <transformation> may contain an unary, binary, set, case, type or assignment transformation.
        Transformation transformation;
        // The unary, binary and set branches share one layout: description, one condition, one
        // action, and then a move to "</transformation>".
        if (transformationType.equals(UNARY_TRANSFORMATION_VAL)) {
            // There shall exist only one condition.
            final ICondition condition = parseCondition();
            // A unary transformation accepts a UnaryCondition or any ILogicalCondition; any other
            // condition kind is reported through its toString.
            if (!(condition instanceof UnaryCondition) && !(condition instanceof ILogicalCondition)) {
                final Formatter formatter = new Formatter();
                formatter.format(LOGMSG_UNEXPECTED_NODE, CONDITION, condition.toString(),
                        transformationType, currentLibrary.getName());
                final String sErr = formatter.toString();
                formatter.close();
                throw new FormatResourceParsingException(sErr);
            }
            // There shall exist only one action.
            childElemsItr.next();
            final Action action = parseAction();
            // Create the XQL transformation.
            transformation = new UnaryTransformation(
                    mService, condition, action, description, alwaysApply, passNumber);
            // Consume the cursor past the </transformation>
            StaxUtil.moveToEndElement(currentReader, TRANSFORMATION_QNAME);
        }
        else if (transformationType.equals(BINARY_TRANSFORMATION_VAL)) {
            // There shall exist only one condition.
            final ICondition condition = parseCondition();
            // Binary transformations accept an IBinaryCondition or an ILogicalCondition.
            if (!(condition instanceof IBinaryCondition) && !(condition instanceof ILogicalCondition)) {
                final Formatter formatter = new Formatter();
                formatter.format(LOGMSG_UNEXPECTED_NODE, CONDITION, condition.toString(),
                        transformationType,
                        currentLibrary.getName());
                final String sErr = formatter.toString();
                formatter.close();
                throw new FormatResourceParsingException(sErr);
            }
            // There shall exist only one action.
            childElemsItr.next();
            final Action action = parseAction();
            // Create the XQL transformation.
            transformation = new BinaryTransformation(
                    mService, condition, action, description, alwaysApply, passNumber);
            // Consume the cursor past the </transformation>
            StaxUtil.moveToEndElement(currentReader, TRANSFORMATION_QNAME);
        }
        else if (transformationType.equals(SET_TRANSFORMATION_VAL)) {
            // There shall exist only one condition.
            final ICondition condition = parseCondition();
            // Set transformations accept an ISetCondition or an ILogicalCondition.
            if (!(condition instanceof ISetCondition) && !(condition instanceof ILogicalCondition)) {
                final Formatter formatter = new Formatter();
                formatter.format(LOGMSG_UNEXPECTED_NODE, CONDITION, condition.toString(),
                        transformationType,
                        currentLibrary.getName());
                final String sErr = formatter.toString();
                formatter.close();
                throw new FormatResourceParsingException(sErr);
            }
            // There shall exist only one action.
            childElemsItr.next();
            final Action action = parseAction();
            // Create the XQL transformation.
            transformation = new SetTransformation(
                    mService, condition, action, description, alwaysApply, passNumber);
            // Consume the cursor past the </transformation>
            StaxUtil.moveToEndElement(currentReader, TRANSFORMATION_QNAME);
        }
        else if (transformationType.equals(CASE_TRANSFORMATION_VAL)) {
            // A do-while because the cursor is already on the first child after the optional
            // description; that child must be a "<case>", or parseCase's require throws, so at
            // least one case is always present.
            final List<Case> cases = new LinkedList<Case>();
            do {
                Case cse = parseCase();
                cases.add(cse);
            }
            while (childElemsItr.next());
            // Create the XQL transformation.
            transformation = new CaseTransformation(
                    mService, cases, description, alwaysApply, passNumber);
        }
        else if (transformationType.equals(TYPE_TRANSFORMATION_VAL)) {
            final List<String> formatTypeNames = new LinkedList<String>();
            do {
                // Every child must be a "<formatType>"; any other name raises an Unexpected
                // element message naming the transformation type.
                if (!currentReader.getName().equals(FORMAT_TYPE_QNAME)) {
                    final Formatter formatter = new Formatter();
                    formatter.format(LOGMSG_UNEXPECTED_NODE, ELEMENT, currentReader.getLocalName(), transformationType,
                            currentLibrary.getName());
                    final String sErr = formatter.toString();
                    formatter.close();
                    throw new FormatResourceParsingException(sErr);
                }

                final String type = parseAttributeValue(currentReader.getName(), TYPE_ATTR);
                formatTypeNames.add(type);
            }
            while (childElemsItr.next());
            // Fewer than two types is rejected, e.g. a single "<formatType type=.../>" throws
            // while two are accepted.
            if (formatTypeNames.size() < 2) {
                throw new FormatResourceParsingException(
                        "Type transformations must list at least two format types.");
            }
            // Create the XQL transformation.
            transformation = new TypeTransformation(mService, formatTypeNames, description, alwaysApply, passNumber);
        }
        else if (transformationType.equals(ASSIGNMENT_TRANSFORMATION_VAL)) {
            // Uses the attributes captured on the start tag, since by this point the cursor may
            // already have left it; targetProperty can be null while value cannot.
            final String targetProperty = assignmentTargetProperty;
            final String value = assignmentValue;

            transformation = new AssignmentTransformation(mService, value, targetProperty,
                    description, alwaysApply, passNumber);

            // With no children, or only a description, the cursor is already on "</transformation>".
            childElemsItr.skipToEnd();
        }
        else {
            // Reached when xsi:type names none of the six kinds, e.g. "UnaryTransformation" with a
            // capital letter, because the comparisons are case-sensitive.
            throw new FormatResourceParsingException(LOGMSG_UNKNOWN_TRANSFORMATION_TYPE
                    + transformationType + ".");
        }

        return transformation;
    }
}
