/*
 * Holds one parameter value as three strings (a display value, an internal "use" value and a
 * derived external value) and turns them into typed values, query nodes and text for XML, JSON,
 * SQL and SAP variables. The internal value arrives through parse, parseJSON, setAll or restore.
 * setExternalValue then derives the external form from the parameter's data type, and getValue,
 * asSQLString and asSAPVariablesString read that external value. bind builds the node used in
 * planning, and getAdjustedDataType is shared by every path that turns text into a Value, choosing
 * a type that fits the text. asSAPVariablesString computes the external value itself when it is
 * still empty, but getValue does not, so it sees an empty external value until setExternalValue
 * has run.
 */
package com.norbevia.xqe.query.parameters;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.util.SQLAbstractFormattedQueryFormatter;
import com.norbevia.xqe.ast.sql.util.SQLPlainQueryFormatter;
import com.norbevia.xqe.ast.v5.V5SyntaxException;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.ast.v5Exp.V5LiteralNull;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.util.V5MunUtil;
import com.norbevia.xqe.ast.v5Exp_new2.parser.TokenMgrError;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.data.types.HierarchyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.types.LevelType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.MemberUniqueNameType;
import com.norbevia.xqe.data.types.SmallintType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParserException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5.binding.BindV5MemberUniqueName;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.ibm.json.java.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * V5 Parameter Value Item. This stores all the display, use and external
 * values. It will also perform the query binding if this is to be used in MDX
 * query. It will call the Expression package for V5 parsing if it is a MUN.
 * 
 * @see SimpleParameterValueItem
 * 
 */
public class V5ParameterValueItem extends SimpleParameterValueItem {
    public static final String ELEMENT_TYPE_NAME_DISPLAY                 = "display";
    public static final String ELEMENT_TYPE_NAME_USE                     = "use";
    public static final String ELEMENT_EXTERNAL_VALUE                    = "externalValue";
    /**
     * Threshold for zero-padding: convertDateToMUN writes a 0 before any month or day below ten.
     */
    public static final int    TEN                                       = 10;
    public static final String UPPER_CASE_E                              = "E";
    public static final String LOWER_CASE_E                              = "e";
    /**
     * Regex, not a plain string: the dot is escaped because String.split takes a pattern, so
     * "12.5" splits into "12" and "5".
     */
    public static final String SPLIT_CHARACTER                           = "\\.";
    /**
     * Text between two bracketed parts of a unique name; the SAP helpers use its position to cut
     * an external name into its first or later parts.
     */
    public static final String UNIQUENAME_SEPARATOR                      = "].[";

    static final Pattern       PATTERN_NUMBER                            = Pattern
                                                                                 .compile("^[0-9]+$"); 
    static final Pattern       PATTERN_SCI_FLOAT                         = Pattern
                                                                                 .compile("^[E|e]?[0-9]+[.|,]?[0-9]+$"); 
    /**
     * Matches an optional sign and either digits with an optional fraction or a fraction alone:
     * "-12.50", "+7", "3." and ".5" match, while "1e5", "1,5" and "" do not. Used with matches(),
     * so the whole text must fit.
     */
    static final Pattern       PATTERN_FIXED_POINT                       = Pattern
                                                                                 .compile("(-|\\+)?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)"); 

    /**
     * Represent the actual use value of this parameter internally
     */
    protected String           internalValue;

    /**
     * Display value for this parameter
     */
    protected String           displayValue                              = new String();

    /**
     * Represents the external value of this parameter
     */
    protected String           externalValue                             = new String();

    /**
     * Constructor
     * 
     * @param theAssociatedParameter
     *            Associated Parameter
     */
    public V5ParameterValueItem(Parameter theAssociatedParameter) {
        super(theAssociatedParameter);
    }

    /**
     * Constructor
     */
    public V5ParameterValueItem() {
        super();
    }

    /**
     * Set all the properties
     * 
     * @param inclusive
     *            is inclusive
     * @param theDisplayValue
     *            display value
     * @param theInternalValue
     *            internal value
     */
    public void setAll(boolean inclusive, String theDisplayValue,
        String theInternalValue) {
        setInclusive(inclusive);
        setDisplayValue(theDisplayValue);
        setInternalValue(theInternalValue);
    }

    /**
     * Accessor method for the Display value of this parameter
     * 
     * @return the Display String
     */
    public String getDisplayValue() {
        return displayValue;
    }

    /**
     * Accessor method for the Display value of this parameter
     * 
     * @param value
     *            the Display String value to be set
     */
    public void setDisplayValue(String value) {
        displayValue = value;
    }

    /**
     * Accessor method for the internal value of this parameter
     * 
     * @return the internal String
     */
    public String getInternalValue() {
        return internalValue;
    }

    /**
     * Accessor method for the internal value of this parameter
     * 
     * @param value
     *            the internal String value to be set
     */
    public void setInternalValue(String value) {
        internalValue = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNullValue() {
        // The internal value stays null until a use value is set, parsed or restored; parse and
        // parseJSON skip nil or empty use values, so those leave it null too.
        return internalValue == null;
    }

    /**
     * Builds a Value from the internal value, not the external one. Interval types first try to
     * read a qualifier from the text; if none is found, or the type is not an interval, the
     * generic path picks a type with getAdjustedDataType and sets the text on a new value of that
     * type.
     */
    @Override
    public Value getValueFromInternalValue() {
        IDataType dataType = associatedParameter.getDataType();
        Value dataValue = null;
        String stringValue = internalValue;
        if (dataType instanceof IntervalYearMonthType) {
            // The qualifier decides the exact interval type; when the text carries the qualifier's
            // descriptor after the number, the descriptor is cut off before the text is set on the
            // value.
            IntervalQualifier qualifier = IntervalQualifier
                .getQualifierFromValue(stringValue);
            if (qualifier != IntervalQualifier.INTERVAL_UNKNOWN) {
                int idx = stringValue.toLowerCase().indexOf(
                    qualifier.getDescriptor());
                if (idx != -1) {
                    // Drops the descriptor and the one character before it, the separator: for "12
                    // " followed by the descriptor, idx is 3 and "12" is kept.
                    stringValue = stringValue.substring(0, idx - 1);
                }
                dataValue = (Value) DataTypeFactory
                    .getIntervalYearMonthType(qualifier).createValue();
                dataValue.set(stringValue);
            }
        } else if (dataType instanceof IntervalDayTimeType) {
            IntervalQualifier qualifier = IntervalQualifier
                .getQualifierFromValue(stringValue);
            if (qualifier != IntervalQualifier.INTERVAL_UNKNOWN) {
                int idx = stringValue.toLowerCase().indexOf(
                    qualifier.getDescriptor());
                if (idx != -1) {
                    stringValue = stringValue.substring(0, idx - 1);
                }
                dataValue = (Value) DataTypeFactory.getIntervalDayTimeType(
                    qualifier).createValue();
                dataValue.set(stringValue);
            }
        }
        // Reached for non-interval types and for interval text whose qualifier is unknown.
        if (dataValue == null) {
            if (dataType == null) {
                // With no declared type, the value is treated as a varchar exactly as long as the
                // text.
                dataType = DataTypeFactory.getVarcharType(stringValue.length());
            }
            // May replace the type with one derived from the text, such as a decimal with the
            // precision and scale of the digits.
            dataType = getAdjustedDataType(dataType, stringValue);
            dataValue = (Value) dataType.createValue();
            dataValue.set(stringValue);
        }
        return dataValue;
    }

    /**
     * @param dt
     *            data type
     * @return boolean
     */
    private boolean isDataTypeThatCanHaveDecimalSeparatorInValue(IDataType dt) {
        // True only for a non-null type whose base type is numeric; the callers use it to turn a
        // comma into a dot before the value is read.
        if (dt != null && dt.getBaseDataType().isNumeric()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * adjust data type
     * 
     * @param dType
     *            data type to adjust
     * @param value
     *            value
     * @return adjusted data type
     */
    IDataType getAdjustedDataType(IDataType dType, String value) {
        // Chooses the type a value's text should be created with. Null or empty text returns the
        // given type untouched, and a null type with non-empty text returns null. The result feeds
        // getValueFromInternalValue, getValue (which also stores it back on the parameter) and
        // asSQLString.
        IDataType dataType = dType;
        // Checked before the null type test, so an empty value with a null type returns null from
        // this line.
        if (value == null || value.compareTo("") == 0) {
            return dataType;
        } else if (dType == null)
            return null;

        // A variant has no fixed form, so its text is treated as the default varchar.
        if (dataType == VariantType.VARIANT) {
            dataType = VarcharType.DEFAULTVARCHARTYPE;
        }

        // An integer parameter whose model size is 2 is narrowed to smallint before the switch
        // looks at its type code.
        if (dataType.isInteger() && associatedParameter.getModelSize() == 2) {
            dataType = SmallintType.SMALLINTTYPE;
        }
        // Any type code not listed below falls into the default branch, which returns the dType
        // passed in, so the variant and smallint substitutions above only hold when the new type's
        // code is one of the listed cases.
        switch (dataType.getCCLTypeCode()) {
        case DataTypeCode.CCLDTYPEINT16:
        case DataTypeCode.CCLDTYPEINT32:
        case DataTypeCode.CCLDTYPEINT64:
        case DataTypeCode.CCLDTYPEDECIMAL: {
            // A letter E in either case marks exponent notation, which cannot be held as a
            // fixed-point decimal, so a double type is used; "1.5e3" becomes a double.
            if (value.contains(V5ParameterValueItem.UPPER_CASE_E)
                || value.contains(V5ParameterValueItem.LOWER_CASE_E)) {
                dataType = DataTypeFactory.getDoubleType();
            } else {

                /*
                 * Derive the decimal precision and scale from the given
                 * fixed point value.
                 */
                Matcher match = PATTERN_FIXED_POINT.matcher(value);
                // Text that is not plain fixed-point keeps the integer or decimal type it came
                // with. Fixed-point text, including a whole number, becomes a decimal sized to its
                // digits, so "42" on an integer parameter gives decimal(2,0).
                if (match.matches()) {
                    int precision = 0;
                    int scale = 0;
                    // Splitting on the dot gives the integer digits and the fraction digits; a
                    // trailing dot leaves no fraction part, because split drops trailing empty
                    // strings.
                    String[] parts = value
                        .split(V5ParameterValueItem.SPLIT_CHARACTER);
                    // find out the precision
                    parts[0] = parts[0].replace('-', ' ');
                    // Signs are blanked and trimmed so only digits count toward precision:
                    // "-123.45" gives "123".
                    parts[0] = parts[0].replace('+', ' ').trim();
                    // find out the scale
                    if (parts.length > 1) {
                        // Scale is the number of fraction digits, 2 for "-123.45".
                        scale = parts[1].length();
                    }
                    // Precision is all digits on both sides of the dot: "-123.45" gives
                    // decimal(5,2), ".5" gives decimal(1,1) and "12." gives decimal(2,0).
                    precision = parts[0].length() + scale;
                    dataType = DataTypeFactory.getDecimalType(precision,
                        scale);
                }
            }
        }
        break;
        case DataTypeCode.CCLDTYPEMEMBERCAPTION: {
            // Relational sources hold captions as plain strings, so the value becomes a varchar of
            // the text's length; for other providers the caption type is kept.
            if (DataSourceTypeEnum
                .isRelational(associatedParameter.getProviderName()))
                dataType = DataTypeFactory.getVarcharType(value.length());
        }
        break;
        case DataTypeCode.CCLDTYPEEXTERNALBUFFER: {
            // Trial conversion only: the value is thrown away. If the text does not fit the
            // declared type, a varchar as long as the text is used instead and the substitution is
            // traced. The NCHAR and NVARCHAR cases below do the same with types of their own kind.
            try {
                Value dataValue = (Value) dataType.createValue();
                dataValue.set(value);
            } catch (ValueConversionException e) {
                dataType = DataTypeFactory.getVarcharType(value.length());
                addToLog(value, e);
            }
        }
        break;
        case DataTypeCode.CCLDTYPENCHAR: {
            try {
                Value dataValue = (Value) dataType.createValue();
                dataValue.set(value);
            } catch (ValueConversionException e) {
                dataType = DataTypeFactory.getNCharType(value.length());
                addToLog(value, e);
            }
        }
        break;
        case DataTypeCode.CCLDTYPENVARCHAR: {
            try {
                Value dataValue = (Value) dataType.createValue();
                dataValue.set(value);
            } catch (ValueConversionException e) {
                dataType = DataTypeFactory.getNVarcharType(value.length());
                addToLog(value, e);
            }
        }
        break;
        // Returns the caller's original type, not one modified above.
        default: {
            dataType = dType;
        }
        }// end switch

        return dataType;
    }

    /**
     * adds to log
     * 
     * @param value
     *            name of bogus value
     * @param e
     *            reason of failure
     */
    private void addToLog(String value, ValueConversionException e) {
        // Writes at trace level only, recording the text that did not fit and the conversion
        // fault.
        XQELogger infoLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
            LogLevel.TRACE);
        String msg = "parameter substituted with out of range value '" + value + "': " //$NON-NLS-1$ 
            + e.getFaultString();
        infoLogger.log(msg);
    }

    /**
     * returns the variable value for SAP
     * 
     * @return SAP format of internal value
     */
    public String getSAPTypeInRangeVariableValue() {
        // return external value if internal value is a scalar
        if (!internalValue.contains("[")) {
            // Runs only when the internal value has no bracket, that is, a scalar rather than a
            // bracketed unique name.
            int index = externalValue
                .indexOf(V5ParameterValueItem.UNIQUENAME_SEPARATOR);
            if (index != -1) {
                // Returns what follows the first "].[" without the final character: for "[H].[V]"
                // the index is 2, so characters 5 to 5 give "V". With no separator the whole
                // external value is returned.
                return externalValue.substring(index
                    + V5ParameterValueItem.UNIQUENAME_SEPARATOR.length(),
                    externalValue.length() - 1);
            }
        }
        // if internal value is a hier, level or member, return it as it is
        return externalValue;
    }

    /**
     * Reads the display and use values from the given element.
     * 
     * @param itemElement
     *            Element from the parse tree.
     */
    @SuppressWarnings({ "deprecation" })
    @Override
    public void parse(Element itemElement) {
        // A null element is ignored and the item keeps its current values.
        if (itemElement == null) {
            return;
        }
        // The superclass reads its own part of the element, such as the inclusive flag, before the
        // display and use values are read here.
        super.parse(itemElement);

        // handle the display
        Element displayElement = itemElement
            .element(V5ParameterValueItem.ELEMENT_TYPE_NAME_DISPLAY);
        if (displayElement != null) {
            setDisplayValue(displayElement.getText());
        }

        // handle the use
        Element useElement = itemElement
            .element(V5ParameterValueItem.ELEMENT_TYPE_NAME_USE);
        // A missing or nil use element leaves the internal value as it was, so an item with no use
        // value keeps a null internal value and hasNullValue reports it.
        if (useElement != null && !ParameterValues.isNil(useElement)) {
            setInternalValue(useElement.getText());
        }
    }

    @Override
    public void parseJSON(JSONObject jValue) {
        // Mirrors parse, reading the same "display" and "use" keys that appendJSON writes.
        if (jValue == null) {
            return;
        }
        super.parseJSON(jValue);
        // handle the display
        String display = (String) jValue
            .get(V5ParameterValueItem.ELEMENT_TYPE_NAME_DISPLAY);
        if (display != null) {
            setDisplayValue(display);
        }
        // handle the use
        String use = (String) jValue
            .get(V5ParameterValueItem.ELEMENT_TYPE_NAME_USE);
        // An empty use string is skipped like a missing one, so "" never becomes the internal
        // value.
        if (use != null && !use.isEmpty()) {
            setInternalValue(use);
        }
    }

    /**
     * Accessor method for the external value of this parameter
     * 
     * @return the external String
     */
    public String getExternalValue() {
        return externalValue;
    }

    /**
     * Determine and set the external value according to the internal value
     * provided earlier.
     * 
     */
    @Override
    void setExternalValue(PlanningEnvironment environment) {
        // The external value starts as a copy of the internal value, and every branch below either
        // keeps that copy or replaces it. Null or empty internal values stop here, leaving the
        // external value equal to them.
        externalValue = internalValue;
        if (internalValue == null || internalValue.length() <= 0) {
            return;
        }
        IDataType dataType = associatedParameter.getDataType();
        // Non-literal parameters carry names of dimensional objects or, for data-source dates,
        // members; literal parameters are only reformatted in the else branch.
        if (!associatedParameter.isLiteral()) {
            if (dataType.equals(DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE)
                || dataType.equals(HierarchyType.HIERARCHYTYPE)
                || dataType.equals(MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE)
                || dataType.equals(LevelType.LEVELTYPE)
                || dataType.equals(MemberType.MEMBERTYPE)) {
                try {
                    // The internal value is parsed as a V5 expression in the request's expression
                    // locale. A member unique name is turned into its external form, a multipart
                    // identifier keeps the copied internal value, and any other node is wrapped as
                    // a member unique name.
                    IXQEQueryNode node = V5ExpressionProcessor.parse(
                        internalValue, environment, environment
                            .getRequestEnvironment().getExpressionLocale());
                    // member unique name node
                    if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME) {
                        V5MemberUniqueName v5MemberUniqueName = (V5MemberUniqueName) node;
                        // A master/detail link parameter whose value sits on another level gets
                        // its model adjusted to the parameter's hierarchy, and the parameter's
                        // model is reset and validated against the node.
                        if (associatedParameter.isMasterDetailLinkParameter()
                            && !associatedParameter.isSameMasterDetailLinkLevel(node)) {
                            externalValue = adjustExternalValue(v5MemberUniqueName);
                            associatedParameter.resetModel(v5MemberUniqueName, null);
                            associatedParameter.validateValue(node, null);
                        } else {
                            if (associatedParameter.isDMRParameter()) {
                                V5MunUtil.setPropertyDMRMUN(v5MemberUniqueName, true);
                            }
                            externalValue = V5MunUtil.getExternalMemberUniqueName(
                                v5MemberUniqueName, false);
                            String providerName = associatedParameter.getProviderName();
                            // PowerCube and TM1 need the square brackets inside name parts
                            // escaped, so their external value is rebuilt with that escaping.
                            if (DataSourceTypeEnum.isPowerCube(providerName)
                                || DataSourceTypeEnum.isTM1(providerName)) {
                                externalValue = V5MunUtil
                                    .getExternalMUNWithEscapedSquareBrackets(
                                        v5MemberUniqueName, false);
                            }
                            // When the parameter asks for resolved external names, the resolved
                            // name replaces whatever form was built above.
                            if (associatedParameter.doResolveExternalName()) {
                                externalValue = UniqueNameGenerator
                                    .resolveExternalNameForMUN(v5MemberUniqueName,
                                        environment);
                            }
                        }
                    } else if (node.getType() != V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER) {
                        // An expression that is neither a member unique name nor a multipart
                        // identifier is treated as a plain member name under the provider
                        // hierarchy, if one is known.
                        externalValue = this.convertStringToMUN(internalValue);
                    }
                } catch (V5SyntaxException ex) {
                    // Text that does not parse or tokenize as V5 is taken as a plain name and
                    // wrapped the same way.
                    externalValue = this.convertStringToMUN(internalValue);
                } catch (TokenMgrError ex) {
                    externalValue = this.convertStringToMUN(internalValue);
                }
            } else if (dataType.equals(DateType.DATETYPE)
                && associatedParameter.isDataSourceParameter()) {
                try {
                    // A date for a data-source parameter may already be a member unique name;
                    // otherwise the date is turned into a yyyyMMdd member name by
                    // convertDateToMUN. The external value still equals the internal value at this
                    // point.
                    IXQEQueryNode node = V5ExpressionProcessor.parse(
                        internalValue, environment, environment
                            .getRequestEnvironment().getExpressionLocale());
                    if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME) {
                        V5MemberUniqueName v5MemberUniqueName = (V5MemberUniqueName) node;
                        externalValue = V5MunUtil.getExternalMemberUniqueName(
                            v5MemberUniqueName, false);
                    } else {
                        externalValue = this.convertDateToMUN(externalValue);
                    }
                } catch (V5SyntaxException ex) {
                    externalValue = this.convertDateToMUN(externalValue);
                } catch (TokenMgrError ex) {
                    externalValue = this.convertDateToMUN(externalValue);

                }
            }
        } else {
            // Literal timestamps have every 'T' replaced by a space, so an ISO-style date and time
            // separator becomes a blank before the text is used.
            if (dataType.equals(TimestampType.TIMESTAMPTYPE)) {
                // remove the 'T' literal
                externalValue = externalValue.replace('T', ' ').trim();
                // When requested, the timestamp text is replaced by the name resolved for that
                // date-time constant.
                if (associatedParameter.doResolveExternalName()) { // do we need
                                                                   // to
                    // resolve external name
                    externalValue = UniqueNameGenerator
                        .resolveExternalNameForDateTimeConstant(externalValue,
                            environment);
                }
            } else if (dataType.equals(DateType.DATETYPE)) {
                String providerName = associatedParameter.getProviderName();
                // For the BW provider hyphens are removed from dates, matching the yyyyMMdd format
                // getValue sets for BW.
                if (providerName != null && providerName.equals("BW")) {
                    externalValue = externalValue.replaceAll("-", "").trim();
                }
            } else {
                // Numeric literals always use a dot as the decimal separator: "3,5" becomes "3.5".
                if (isDataTypeThatCanHaveDecimalSeparatorInValue(dataType)) {

                    // use '.' as the decimal separator
                    externalValue = externalValue.replace(',', '.');
                }
            }
        }
    }

    /**
     * performs binding for this node. This value has to be bound so that the the
     * actual value can be evaluated for the where clause query
     * 
     * @param environment
     *            the planning environment
     */
    @Override
    public void bind(PlanningEnvironment environment) {
        // Builds boundValue, the node that planning uses for this item. A null internal value
        // binds a null literal; a null node factory leaves boundValue as it was.
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        if (internalValue == null) {
            V5LiteralNull literalValue = (V5LiteralNull) nodeFactory
                .createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);
            literalValue.setInclusive(getInclusive());
            boundValue = literalValue;
        } else if (nodeFactory != null) {
            // Literal parameters bind a literal value node; others are parsed as member unique
            // names and bound against metadata.
            if (associatedParameter.isLiteral()) { // Literal
                IDataType dataType = associatedParameter.getDataType();
                // set decimal separator
                if (isDataTypeThatCanHaveDecimalSeparatorInValue(dataType)) {
                    // The internal value itself is rewritten with a dot separator, so later
                    // serialization writes "3.5" for "3,5".
                    internalValue = internalValue.replace(',', '.');
                }

                V5LiteralValue literalValue = (V5LiteralValue) nodeFactory
                    .createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
                literalValue.setInclusive(getInclusive());
                boundValue = literalValue;
                // getValue reads the external value, not the internal one, so the literal depends
                // on setExternalValue having run before bind.
                Value dataValue = getValue();
                if (dataValue != null) {
                    literalValue.setValue(dataValue);
                    literalValue.setDataType(dataValue.getDataType());
                    literalValue.setInclusive(getInclusive());
                    boundValue = literalValue;
                } else {
                    // On a failed conversion the literal node stays bound without a value, and the
                    // parameter is marked as having an invalid format.
                    associatedParameter
                        .setErrorCode(UnresolvedParameterException.ParameterErrorCodeEnum.INVALID_FORMAT);
                }
            } else { // MUN
                try {
                    // Parse errors are swallowed below, leaving boundValue unchanged and the
                    // parameter unvalidated.
                    IXQEQueryNode node = V5ExpressionProcessor.parse(
                        internalValue, environment, environment
                            .getRequestEnvironment().getExpressionLocale());
                    // item is string or member
                    if (node instanceof V5MemberUniqueName) {
                        V5MemberUniqueName munNode = (V5MemberUniqueName) node;
                        // The model is reset from the parsed name first, and again with the bound
                        // result once binding has resolved it.
                        associatedParameter.resetModel(munNode, null);
                        IMetadata[] metadata = new IMetadata[1];
                        if (associatedParameter.isDMRParameter()) {
                            V5MunUtil.setPropertyDMRMUN(munNode, true);
                        }
                        // The one-element array is an out parameter that the binding call can fill
                        // with the metadata it found.
                        V5BoundMemberUniqueName munValue =
                            BindV5MemberUniqueName
                                .convertV5MemberUniqueNameToV5BoundMemberUniqueName(munNode,
                                    environment, metadata);
                        associatedParameter.resetModel(munNode, munValue);
                        // A member named without a physical part gets the hierarchy unique name of
                        // the parameter's first level joined in front of its external value.
                        if ((munNode.getPhysical() == null)
                            && !associatedParameter.getLevels().isEmpty()) {
                            IHierarchy hierarchy =
                                associatedParameter.getLevels().get(0).getHierarchy();
                            externalValue =
                                UniqueNameGenerator.join(hierarchy.getUniqueName(),
                                    externalValue);
                        }
                        boundValue = munValue;
                        associatedParameter.validateValue(node, munValue);
                    } else {
                        // Other nodes, such as plain strings, are validated only when no provider
                        // hierarchy unique name is set.
                        if (associatedParameter.getProviderHierarchyUniqueName() == null)
                                                                                         {
                            associatedParameter.validateValue(node, null);
                        }
                    }
                } catch (V5SyntaxException e) {
                    // do nothing
                }
            }
        }
    }

    @Override
    public void asDOMString(StringBuilder buffer) {
        // Items written by this overload use "item" as their element name.
        asDOMString(buffer, "item");
    }

    /**
     * Generates a DOM String from this object.
     * 
     * @param buffer
     *            Buffer to append the DOM String to.
     * @param wrapper
     *            wrapper to be used
     */
    public void asDOMString(StringBuilder buffer, String wrapper) {
        // Element name comes from the caller, so the same body can be written under other wrapper
        // names.
        buffer.append("<" + wrapper + " xsi:type=\"bus:simpleParmValueItem\">");
        super.asDOMString(buffer);
        // Display and use are each written only when non-empty, and the text is escaped before it
        // is added; the external value is never written, so it must be recomputed after parse.
        if (displayValue != null && displayValue.length() > 0) {
            buffer.append("<" + V5ParameterValueItem.ELEMENT_TYPE_NAME_DISPLAY
                + " xsi:type=\"xsd:string\">");
            buffer.append(StringSubstitutionEngine.escapeString(displayValue));
            buffer
                .append("</" + V5ParameterValueItem.ELEMENT_TYPE_NAME_DISPLAY + ">");
        }

        // A null internal value produces no use element, which parse reads back as a null internal
        // value again.
        if (internalValue != null && internalValue.length() > 0) {
            buffer.append("<" + V5ParameterValueItem.ELEMENT_TYPE_NAME_USE
                + " xsi:type=\"xsd:string\">");

            buffer.append(StringSubstitutionEngine.escapeString(internalValue));
            buffer.append("</" + V5ParameterValueItem.ELEMENT_TYPE_NAME_USE + ">");
        }
        buffer.append("</" + wrapper + ">");
    }

    /**
     * Appends this item as a JSON object under the given wrapper key.
     * 
     * @param owner
     *            JSON object to append to
     * @param wrapper
     *            key to be used
     */
    public void appendJSON(JSONObject owner, String wrapper) {
        // The child object is added to the owner first and then filled, so the owner sees every
        // key put below.
        JSONObject jObj = new JSONObject();
        owner.put(wrapper, jObj);
        jObj.put("type", "simpleParmValueItem");
        // The superclass writes the inclusive flag; display and use follow the same non-empty
        // rules as asDOMString.
        addInclusive(jObj);
        if (displayValue != null && displayValue.length() > 0) {
            jObj.put(V5ParameterValueItem.ELEMENT_TYPE_NAME_DISPLAY,
                displayValue);
        }
        if (internalValue != null && internalValue.length() > 0) {
            jObj.put(V5ParameterValueItem.ELEMENT_TYPE_NAME_USE,
                internalValue);
        }
    }

    /**
     * Generate SAP Variable string for the this object
     * 
     * @param buffer
     *            buffer to which appendable
     * @param environment
     *            Environment for planning
     */
    @Override
    public void asSAPVariablesString(StringBuilder buffer,
        PlanningEnvironment environment) {
        // need to calculate the the external value
        if (null == externalValue || externalValue.length() == 0) {
            // The external value is derived on demand here, only when it is null or empty.
            setExternalValue(environment);
        }
        // Superclass output is appended first and the value text follows it.
        super.asSAPVariablesString(buffer, environment);

        // for a dimension, keep only the first bracketed name part
        if (associatedParameter.getDataType() == DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE) {
            // A dimension keeps only its first bracketed part, up to and including its closing
            // bracket: "[D].[H]" has the separator at 2, so characters 0 to 2 give "[D]". Text
            // without a separator is appended whole.
            int index = externalValue
                .indexOf(V5ParameterValueItem.UNIQUENAME_SEPARATOR);
            if (index != -1) {
                buffer.append(externalValue.substring(0,
                    index + V5ParameterValueItem.UNIQUENAME_SEPARATOR.length() - 2));
            } else {
                buffer.append(externalValue);
            }
        } else {
            buffer.append(externalValue);
        }
    }

    /**
     * Returns a MUN built from the given date in yyyyMMdd form
     * 
     * @param date
     *            the string that represents the date that we are going to convert
     * @return the mun
     */
    public String convertDateToMUN(String date) {
        // convert to DateValue and format as yyyyMMdd
        DateValue dateValue = DataValueFactory.createDateValue();
        // Parsing is left to DateValue; the fields read back from it build the yyyyMMdd text.
        dateValue.set(date);

        StringBuilder buffer = new StringBuilder();
        buffer.append(dateValue.getYear());
        // Month and day are padded to two digits, so month 3 and day 7 are written as 03 and 07;
        // the year is written as stored.
        if (dateValue.getMonth() < V5ParameterValueItem.TEN) {
            buffer.append(0);
        }
        buffer.append(dateValue.getMonth());
        if (dateValue.getDay() < V5ParameterValueItem.TEN) {
            buffer.append(0);
        }
        buffer.append(dateValue.getDay());

        // The compact date becomes a member name in the same way as any other plain value.
        return convertStringToMUN(buffer.toString());
    }

    /**
     * Returns a MUN corresponding to the value that is passed
     * 
     * @param value
     *            the value for which we are creating the MUN
     * @return the mun
     */
    public String convertStringToMUN(String value) {
        String mun = null;
        // With a provider hierarchy unique name the value becomes a member name under that
        // hierarchy; without one it becomes a single bracketed name part.
        String hierUniqueName = associatedParameter
            .getProviderHierarchyUniqueName();
        if (hierUniqueName != null) {
            mun = UniqueNameGenerator.appendUniqueName(hierUniqueName, value);
        } else {
            mun = UniqueNameGenerator.createSingleNamePart(value);
        }
        return mun;
    }

    /**
     * For master/detail parameter, try to fix the model value
     * 
     * @param node
     *            UniqeName
     * @return the adjusted external value
     */
    public String adjustExternalValue(V5MemberUniqueName node) {
        // Moves a master/detail member name onto the parameter's own hierarchy and returns the new
        // external value. Requires at least one level on the parameter and at least three parts in
        // each parsed unique name, since parts 0 to 2 are compared.
        String retValue = "";
        IHierarchy hierarchy = associatedParameter.getLevels().get(0)
            .getHierarchy();
        String[] nodeParts = null;
        String[] paramParts = null;
        String parameterModel = associatedParameter.getModelItem();
        // With no model item on the parameter, the first level's hierarchy V5 unique name serves
        // as the model.
        if (parameterModel == null || parameterModel.length() == 0) {
            parameterModel = hierarchy.getV5UniqueName();
        }
        UniqueNameParser parser = new UniqueNameParser();
        try {
            // A name that cannot be parsed stops planning with a runtime exception wrapping the
            // parser fault.
            nodeParts = parser.parse(node.getModel());
            paramParts = parser.parse(parameterModel);
        } catch (UniqueNameParserException e) {
            throw new XQERuntimeException(e);
        }

        // When the first three parts already match, the node is left alone and an empty string is
        // returned, which setExternalValue stores as the external value.
        if (nodeParts[0].equals(paramParts[0])
            && nodeParts[1].equals(paramParts[1])
            && (nodeParts[2].equals(paramParts[2]))) // no adjustment needed
        {
            return retValue;
        }

        // A member with a physical name in the same first part but a different second or third
        // part cannot be linked, so planning stops with an unsupported-query exception naming both
        // models.
        if (node.getPhysical() != null
            && nodeParts[0].equals(paramParts[0])
            && (!nodeParts[1].equals(paramParts[1]) || !nodeParts[2]
                .equals(paramParts[2]))) {
            throw new XQEOlapUnsupportedQueryException(
                XQEMessageKeys.PLN_UnsupportedDifferentDimMasterDetailLink,
                node.getModel(), parameterModel);
        }

        // Copies as many leading parts as the shorter name has: node [A,B,C,M] with parameter
        // [A,B,X] gives [A,B,X,M].
        int length = nodeParts.length;
        if (paramParts.length < length) {
            length = paramParts.length;
        }
        System.arraycopy(paramParts, 0, nodeParts, 0, length);
        // The rebuilt model is stored on both the node and the parameter, so later model checks
        // see the adjusted name.
        node.setModel(UniqueNameGenerator.createUniqueName(nodeParts));
        associatedParameter.setModelItem(node.getModel());
        // The logical name is preferred; otherwise the physical name is used, reduced to its last
        // identifier for member-typed parameters.
        String externalName = node.getLogical();
        if (externalName == null) {
            externalName = node.getPhysical();
            if (associatedParameter.getDataType() instanceof MemberType) {
                externalName =
                    UniqueNameParser.parseLastIdentifier(externalName);
            }
        }
        // The returned name is built from the first level's hierarchy, not from the node's
        // original model.
        retValue =
            UniqueNameGenerator.createProviderMemberUniqueName(hierarchy,
                externalName);
        // When requested, the name resolved in the node's own planning environment replaces the
        // built name.
        if (associatedParameter.doResolveExternalName()) {
            retValue =
                UniqueNameGenerator.resolveExternalNameForMUN(node,
                    (PlanningEnvironment) node.getPlanningEnvironment());
        }
        return retValue;
    }

    /**
     * Returns the value for this argument from the external value.
     * 
     * @return the value.
     */
    @Override
    public Value getValue() {
        // Converts the external value into a typed Value; any conversion failure gives null, which
        // bind reports as an invalid format.
        IDataType dataType = associatedParameter.getDataType();
        Value dataValue = null;
        String providerName = associatedParameter.getProviderName();
        // Reads the external value, so the result reflects whatever setExternalValue produced.
        String value = externalValue;
        try {
            // Handle special case of date time types
            if (dataType instanceof IntervalYearMonthType) {
                // Same interval handling as getValueFromInternalValue: a recognized qualifier
                // picks the type and its descriptor with the one character before it is cut off.
                IntervalQualifier qualifier = IntervalQualifier
                    .getQualifierFromValue(value);
                if (qualifier != IntervalQualifier.INTERVAL_UNKNOWN) {
                    int idx = value.toLowerCase().indexOf(
                        qualifier.getDescriptor());
                    if (idx != -1) {
                        value = value.substring(0, idx - 1);
                    }
                    dataValue = (Value) DataTypeFactory
                        .getIntervalYearMonthType(qualifier).createValue();
                    dataValue.set(value);
                }
            } else if (dataType instanceof IntervalDayTimeType) {
                IntervalQualifier qualifier = IntervalQualifier
                    .getQualifierFromValue(value);
                if (qualifier != IntervalQualifier.INTERVAL_UNKNOWN) {
                    int idx = value.toLowerCase().indexOf(
                        qualifier.getDescriptor());
                    if (idx != -1) {
                        value = value.substring(0, idx - 1);
                    }
                    dataValue = (Value) DataTypeFactory.getIntervalDayTimeType(
                        qualifier).createValue();
                    dataValue.set(value);
                }
            } else if (dataType instanceof DateType) { // datetime,dates
                // Dates use the declared type; BW dates are read as yyyyMMdd, matching the
                // hyphen-free text setExternalValue produces for BW.
                dataValue = (Value) dataType.createValue();
                if (providerName != null && providerName.equals("BW")) {
                    ((DateValue) dataValue).setFormat("yyyyMMdd");
                }
                dataValue.set(value);
            }
            // Reached for every non-interval, non-date type and for interval text with an unknown
            // qualifier.
            if (dataValue == null) { // for other datatypes
                if (dataType == null) {
                    dataType = DataTypeFactory.getVarcharType(value.length());
                }
                dataType = getAdjustedDataType(dataType, value);
                // The adjusted type is stored back on the parameter, so a value "42" on an integer
                // parameter leaves the parameter typed decimal(2,0) for later calls.
                associatedParameter.setDataType(dataType);
                dataValue = (Value) dataType.createValue();
                dataValue.set(value);
            }
        } catch (ValueConversionException e) {
            // Failures of any of the conversions above land here and produce null.
            dataValue = null;
        }
        return dataValue;
    }

    /**
     * Produces the proper data value for a scalar parameter.
     * 
     * @param buffer
     *            - output for the SQL text
     * @param prefix
     *            - text immediately before the value
     * @param suffix
     *            - text immediately after the value
     */
    @Override
    public void asSQLString(StringBuilder buffer, String prefix, String suffix,
        IDataSourceCapabilities capabilities) {
        // Writes this item's value as SQL text into buffer, wrapped in prefix and suffix. Null
        // prefix or suffix count as empty.
        String stringValue = null;

        if (prefix == null) {
            prefix = "";
        }
        if (suffix == null) {
            suffix = "";
        }
        // if the external value is set, use it.
        if (getExternalValue() != null && getExternalValue().length() > 0) {
            // The external value is preferred; the internal value is used only when the external
            // one is null or empty.
            stringValue = prefix + getExternalValue() + suffix;
        } else {
            // else use the internal value
            stringValue = prefix + getInternalValue() + suffix;
        }

        // The prefix and suffix are already part of stringValue, so a missing type is sized to the
        // whole wrapped text.
        IDataType dataType = associatedParameter.getDataType();
        if (dataType == null) {
            dataType = DataTypeFactory.getVarcharType(stringValue.length());
        }

        DataSubType dataSubType = dataType.getSubType();
        // Numeric text that is plain fixed-point is appended as is, with no literal formatting.
        // The prefix and suffix take part in the match, so any non-numeric wrapper sends the value
        // down the literal path.
        if (dataSubType == DataSubType.NUMERICTYPE
            && PATTERN_FIXED_POINT.matcher(stringValue).matches()) {
            buffer.append(stringValue);
        } else {
            /*
             * Attempt to parse out an interval qualifier, and use the resultant
             * data type in an SQLLiteral rather than the original dataType. If
             * not possible, then just move onwards with using the original.
             */
            if (dataType instanceof IntervalYearMonthType) {
                // A year-month interval with a recognized qualifier switches to the exact
                // year-month type and has its descriptor cut off.
                IntervalQualifier qualifier = IntervalQualifier
                    .getQualifierFromValue(stringValue);
                if (qualifier != IntervalQualifier.INTERVAL_UNKNOWN) {
                    dataType = DataTypeFactory
                        .getIntervalYearMonthType(qualifier);
                    int idx = stringValue.toLowerCase().indexOf(
                        qualifier.getDescriptor());
                    if (idx != -1) {
                        stringValue = stringValue.substring(0, idx - 1);
                    }
                }
            } // year and month qualifiers switch to a year-month interval type
            else if (dataType instanceof IntervalDayTimeType) {
                IntervalQualifier qualifier = IntervalQualifier
                    .getQualifierFromValue(stringValue);
                // A day-time parameter whose text carries a year or month qualifier is written as
                // a year-month interval instead.
                if (qualifier == IntervalQualifier.INTERVAL_YEAR
                    || qualifier == IntervalQualifier.INTERVAL_YEAR_TO_MONTH
                    || qualifier == IntervalQualifier.INTERVAL_MONTH) {
                    dataType = DataTypeFactory
                        .getIntervalYearMonthType(qualifier);
                    int idx = stringValue.toLowerCase().indexOf(
                        qualifier.getDescriptor());
                    if (idx != -1) {
                        stringValue = stringValue.substring(0, idx - 1);
                    }
                } else if (qualifier != IntervalQualifier.INTERVAL_UNKNOWN) {
                    // Any other recognized qualifier selects the matching day-time type.
                    dataType = DataTypeFactory.getIntervalDayTimeType(qualifier);
                    int idx = stringValue.toLowerCase().indexOf(
                        qualifier.getDescriptor());
                    if (idx != -1) {
                        stringValue = stringValue.substring(0, idx - 1);
                    }
                } else {
                    /*
                     * No qualifier found: a value starting with 'P' that has
                     * no day or time part is treated as a year-month interval.
                     */
                    if ((stringValue.indexOf('P') == 0
                        || stringValue.indexOf('p') == 0)
                        && stringValue.indexOf('T') < 0
                        && stringValue.indexOf('t') < 0
                        && stringValue.indexOf('D') < 0
                        && stringValue.indexOf('d') < 0) {
                        // "P1Y2M" has no 'T' or 'D', so it becomes the default year-month
                        // interval, while "P3D" keeps the declared day-time type.
                        dataType = IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE;
                    }
                }

            } else if (dataType instanceof MemberType) {
                // use the last identifier of the member as a string
                stringValue = UniqueNameParser.parseLastIdentifier(stringValue);
                // For members, only the last identifier of the name is written, as a varchar of
                // its length.
                dataType = DataTypeFactory.getVarcharType(stringValue.length());
            }

            // The type is adjusted to the text, then the value is set on it, which throws if the
            // text cannot be converted.
            dataType = getAdjustedDataType(dataType, stringValue);
            Value valueObject = (Value) dataType.createValue();
            valueObject.set(stringValue);
            // The literal is rendered by a plain formatter with the source's capabilities, so
            // quoting and type syntax follow the target data source.
            SQLLiteral sqlLiteral = new SQLLiteral();
            sqlLiteral.setDataType(dataType);
            sqlLiteral.setValue(valueObject);
            SQLAbstractFormattedQueryFormatter formatter = new SQLPlainQueryFormatter();
            sqlLiteral.accept(formatter, capabilities);
            buffer.append(formatter.bufferToString());
        }
    }

    /**
     * Method to overload the hashCode method
     * 
     * @return an int value
     */
    @Override
    public int hashCode() {
        // Built from the internal value alone, matching equals; a null internal value hashes to 0.
        int hcValue = 0;
        if (internalValue != null) {
            hcValue = internalValue.hashCode();
        }
        return hcValue;
    }

    /**
     * Two items are equal when their internal values are equal and not null.
     * 
     * @param pvi
     *            parameter value item to be compared
     * @return boolean value
     */
    @Override
    public boolean equals(Object pvi) {
        // Items compare by internal value only; display value, external value and inclusive flag
        // are ignored. An item with a null internal value equals no item, itself included.
        if (pvi instanceof V5ParameterValueItem) {
            // Subclasses of this class are accepted too, since instanceof is used.
            return internalValue != null
                && internalValue
                    .equals(((V5ParameterValueItem) pvi).getInternalValue());
        }
        return false;
    }

    // Persist / Restore.

    @Override
    public void persistAttributeProperties(XQEPersistContext ctx) {
        // Stores all three strings under "display", "use" and "externalValue";
        // restoreAttributeProperty reads back the same names.
        ctx.property("display", displayValue);
        ctx.property("use", internalValue);
        ctx.property(V5ParameterValueItem.ELEMENT_EXTERNAL_VALUE,
            externalValue);
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx,
        Attribute att, Element node) {
        // Each known attribute name sets one field; the order of attributes does not matter.
        String attName = att.getName();
        if (attName.equals("display")) {
            Object val = ctx.attributeValue(att);
            displayValue = (String) val;
        } else if (attName.equals("use")) {
            Object val = ctx.attributeValue(att);
            internalValue = (String) val;
        } else if (attName.equals(V5ParameterValueItem.ELEMENT_EXTERNAL_VALUE)) {
            Object val = ctx.attributeValue(att);
            externalValue = (String) val;
        } else {
            // Names not handled here are passed to the superclass, which restores its own
            // properties.
            super.restoreAttributeProperty(ctx, att, node);
        }
    }
}
