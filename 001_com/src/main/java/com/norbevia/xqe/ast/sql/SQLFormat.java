/*
 * Models a format pattern attached to a cast, usable only when the configuration enables local
 * formatting on the cast operator; both the constructor and the parser factory throw otherwise.
 * setValue turns the SQL pattern into a Java DateTimeFormatter plus the ChronoField list to read
 * from it, and stores both in one object value, which execute returns unchanged. isSupportedImpl
 * fills in the source type from the parent's first child when unset, then builds a capability key
 * from source and target types and asks the data source whether that conversion is supported. Only
 * text sources to non-text targets pass; other combinations throw.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.relational.LOCALCastFormatter;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the SQLFormat node
 *
 */
public class SQLFormat extends SQLExpression
{
    private static final String PROP_OBJECT_VALUE = "value";
    private static final String PROP_OBJECT_FORMAT = "format";
    private static final String PROP_OBJECT_SOURCE_DATATYPE = "sourceDataType";
    private static final String PROP_OBJECT_TARGET_DATATYPE = "targetDataType";
    /**
     * Used as the source segment of the capability key whenever the source type is text.
     */
    public static final String TEXT_DATATYPE_PROPERTY_STR = "string";
    
    // Configured setting that tells whether local formatting on the cast operator is enabled.
    private static final String FORMATTING_ON_CAST_OPERATOR;
    
    private static final String TRUE_STR = "true";
    static {
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // Read once at class load; only a value equal to "true" ignoring case enables formatting,
        // and the default "false" disables it.
        FORMATTING_ON_CAST_OPERATOR = config.getStringProperty("queryPlanning.localFormattingOnCastOperator[@enabled]", "false");
    }
    
    /**
     * Constructor.
     */
    public SQLFormat()
    {
        // The same guard as in jjtCreate, so the node cannot be built by direct construction
        // either while formatting is disabled.
        if (FORMATTING_ON_CAST_OPERATOR.equalsIgnoreCase(TRUE_STR) == false) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_LocalFormattingDisabled);
        }
    }

    public static Node jjtCreate(final SQLParser p, final int jjtid)
    {
        if (FORMATTING_ON_CAST_OPERATOR.equalsIgnoreCase(TRUE_STR) == false) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_LocalFormattingDisabled);
        }
        return create(p, jjtid, SQLNodeTypeEnum.SQLFORMAT);
    }

    @Override
    public void accept(final SQLQueryNodeVisitor visitor, final IDataSourceCapabilities capabilities)
    {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLFORMAT;
    }

    /**
     * Set the pattern
     * @param format
     */
    public void setValue(final String format)
    {
        try {
            // Create the Java representation of the pattern, the DateTimeFormatter, and a list of the data elements to be
            // extracted from the DateTimeFormatter.
            final Object[] values = new Object[2];
            final ArrayList<ChronoField> accessors = new ArrayList<>();
            // The formatter call fills the accessors list as a side effect, so the list must be
            // created before it.
            final DateTimeFormatter dtf = LOCALCastFormatter.getInstance().getJavaPatternFromSQLPattern(format, accessors);
            // Slot 0 holds the formatter and slot 1 its accessor list; readers of the object value
            // depend on this order.
            values[0] = dtf;
            values[1] = accessors;
            final ObjectValue v = DataValueFactory.createObjectValue();
            v.set(values);
            setPropertyValue(PROP_OBJECT_VALUE, v);
            // The stored pattern is trimmed, so isSameExpression treats patterns differing only in
            // outer whitespace as equal, while the formatter is built from the untrimmed text.
            setPropertyValue(PROP_OBJECT_FORMAT, format.trim());
        }
        catch(final IllegalArgumentException e) {
            // An unparsable pattern is reported with the original, untrimmed text.
            throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidFormattingPattern, format);
        }
    }

    /**
     * Get the value property
     * @return
     */
    public IValue getValue()
    {
        return (IValue)getPropertyValue(PROP_OBJECT_VALUE);
    }

    /**
     * Get the format string property
     * @return
     */
    public String getFormat()
    {
        return (String)getPropertyValue(PROP_OBJECT_FORMAT);
    }

    /**
     * Set the target data type property
     * @param targetDataType
     */
    public void setTargetDataType(final IDataType targetDataType)
    {
        setPropertyValue(PROP_OBJECT_TARGET_DATATYPE, targetDataType);
    }

    /**
     * Get the target data type property
     * @return
     */
    public IDataType getTargetDataType()
    {
        return (IDataType)getPropertyValue(PROP_OBJECT_TARGET_DATATYPE);
    }

    /**
     * Set the source data type property
     * @param sourceDataType
     */
    public void setSourceDataType(final IDataType sourceDataType)
    {
        setPropertyValue(PROP_OBJECT_SOURCE_DATATYPE, sourceDataType);
    }

    /**
     * Get the source data type property
     * @return
     */
    public IDataType getSourceDataType()
    {
        return (IDataType)getPropertyValue(PROP_OBJECT_SOURCE_DATATYPE);
    }

    @Override
    public IValue execute(final XDataContext context)
    {
        // The result is the precomputed formatter pair and does not depend on the data context.
        return getValue();
    }

    @Override
    public boolean isSameExpression(final IXQEQueryNode node, final boolean compareCalcDefiniton)
    {
        // Only the format strings are compared; data types and the compareCalcDefiniton flag play
        // no part.
        if (getFormat() == null) {
            return (node.getPropertyValue(PROP_OBJECT_FORMAT) == null);
        }
        return getFormat().equals(node.getPropertyValue(PROP_OBJECT_FORMAT));
    }

    @Override
    public boolean isProjectable()
    {
        return false;
    }

    @Override
    protected boolean isSupportedImpl(final IDataSource dataSource, final List<String> ul)
    {
        // The source type is resolved lazily from the parent's first child and cached; any child
        // that is not an SQLFid is treated as an SQLLiteral.
        if (getSourceDataType() == null) {
            final IXQEQueryNode sourceNode = getParent().getChild(0);
            if (sourceNode instanceof SQLFid) {
                setSourceDataType(((SQLFid)sourceNode).getDataType());
            }
            else {
                setSourceDataType(((SQLLiteral)sourceNode).getDataType());
            }
        }

        // For a text source the key becomes "supports.formatters.string_to_" followed by the
        // target type's capabilities key.
        final StringBuilder sb = new StringBuilder("supports.formatters.");
        if (getSourceDataType().isTextType()) {
            // text to *
            sb.append(TEXT_DATATYPE_PROPERTY_STR);
            sb.append("_to_");
            if (getTargetDataType().isTextType()) {
                // text to string
                throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedCastWithFormat);
            }
            else {
                // Text to other type.
                sb.append(getTargetDataType().getCapabilitiesKey());
                if (dataSource.getCapabilities().isSupported(sb.toString())) {
                    return true;
                }
                else {
                    // The reason includes the full capability key that was looked up.
                    addUnsupportedReason(ul, "Unsupported Formatting Pattern: " + sb.toString(), this);
                    return false;
                }
            }
        }
        else {
            // Only text to other data types are supported currently.
            throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedCastWithFormat);
        }
    }

    @Override
    public boolean isVectorizable(List<String> ul) {
        // Reported vectorizable without examining the pattern or types.
        return true;
    }
}
