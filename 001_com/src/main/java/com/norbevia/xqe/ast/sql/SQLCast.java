/*
 * Models a CAST node whose child 0 is the source expression and child 1 an SQLDataType holding the
 * target type. It decides whether a data source can run the cast, using capability patterns, a
 * fallback for optional casts and the on-error policy. It can also fold the cast locally through
 * the built-in Cast function. It picks a vector implementation by building a class name from the
 * source and target type names and looking that name up in a static map. The optional flag and the
 * on-error policy live in the node's property map and default to false and ERROR when unset.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastDateToString;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastDateToTimestamp;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastDecimalToDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastDecimalToDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastDecimalToLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastDecimalToString;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastDoubleToDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastDoubleToDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastDoubleToLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastDoubleToString;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastLongToDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastLongToDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastLongToLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastLongToString;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastStringToDate;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastStringToDateWithFormat;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastStringToDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastStringToDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastStringToLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastStringToTime;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastStringToTimeWithFormat;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastStringToTimeWithTZ;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastStringToTimeWithTZWithFormat;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastStringToTimestamp;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastStringToTimestampWithFormat;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastStringToTimestampWithTZ;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastStringToTimestampWithTZWithFormat;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastTimeToString;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastTimestampToDate;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastTimestampToString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLCast extends SQLAbstractFunction {

    /**
     * Fixed names for the date and time type codes, used in place of the generic type name when
     * vector class names are built.
     */
    private static final String DATE = "Date";
    private static final String TIME = "Time";
    private static final String TIME_WITH_TZ = "TimeWithTZ";
    private static final String TIMESTAMP = "Timestamp";
    private static final String TIMESTAMP_WITH_TZ = "TimestampWithTZ";

    private static final String FUNCTION_NAME = "Cast";
    private static final String CAPABILITY_KEY = "expressions.Cast";

    public static final int NUM_FORMAT_ARGS = 5;
    /**
     * Child positions of the cast arguments, used by getDataType, isExecutable and the vector
     * class lookup.
     */
    public static final int SOURCE_ARG_INDEX = 0;
    public static final int TARGET_TYPE_INDEX = 1;
    public static final int TARGET_PRECISION_INDEX = 2;
    public static final int TARGET_SCALE_INDEX = 3;
    public static final int FORMAT_INDEX = 4;

    public static final String PROP_STRING_OPTIONAL = "optional";
    public static final String FALSE = "false";
    public static final String TRUE  = "true";

    /**
     * Child count at which getVectorClassName appends the WithFormat suffix.
     */
    public static final int THREE_NUM = 3;

    public static final String PROP_ON_ERROR_POLICY = "onErrorPolicy";

    /**
     * Maps built class names such as XVectorCastDateToTimestamp to vector implementations. A name
     * absent from the map means the cast cannot be vectorized.
     */
    private static final Map<String, Class<?>> VECTOR_CLASS_MAP = new HashMap<String, Class<?>>();

    static {
        VECTOR_CLASS_MAP.put("XVectorCastDateToString", XVectorCastDateToString.class);
        VECTOR_CLASS_MAP.put("XVectorCastDateToTimestamp", XVectorCastDateToTimestamp.class);
        VECTOR_CLASS_MAP.put("XVectorCastDoubleToLong", XVectorCastDoubleToLong.class);
        VECTOR_CLASS_MAP.put("XVectorCastDoubleToDouble", XVectorCastDoubleToDouble.class);
        VECTOR_CLASS_MAP.put("XVectorCastDoubleToDecimal", XVectorCastDoubleToDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorCastDoubleToString", XVectorCastDoubleToString.class);
        VECTOR_CLASS_MAP.put("XVectorCastDecimalToLong", XVectorCastDecimalToLong.class);
        VECTOR_CLASS_MAP.put("XVectorCastDecimalToDouble", XVectorCastDecimalToDouble.class);
        VECTOR_CLASS_MAP.put("XVectorCastDecimalToDecimal", XVectorCastDecimalToDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorCastDecimalToString", XVectorCastDecimalToString.class);
        VECTOR_CLASS_MAP.put("XVectorCastLongToLong", XVectorCastLongToLong.class);
        VECTOR_CLASS_MAP.put("XVectorCastLongToDouble", XVectorCastLongToDouble.class);
        VECTOR_CLASS_MAP.put("XVectorCastLongToDecimal", XVectorCastLongToDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorCastLongToString", XVectorCastLongToString.class);
        VECTOR_CLASS_MAP.put("XVectorCastStringToLong", XVectorCastStringToLong.class);
        VECTOR_CLASS_MAP.put("XVectorCastStringToDouble", XVectorCastStringToDouble.class);
        VECTOR_CLASS_MAP.put("XVectorCastStringToDecimal", XVectorCastStringToDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorCastStringToDate", XVectorCastStringToDate.class);
        VECTOR_CLASS_MAP.put("XVectorCastStringToTime", XVectorCastStringToTime.class);
        VECTOR_CLASS_MAP.put("XVectorCastStringToTimeWithTZ", XVectorCastStringToTimeWithTZ.class);
        VECTOR_CLASS_MAP.put("XVectorCastStringToTimestamp", XVectorCastStringToTimestamp.class);
        VECTOR_CLASS_MAP.put("XVectorCastStringToTimestampWithTZ", XVectorCastStringToTimestampWithTZ.class);
        VECTOR_CLASS_MAP.put("XVectorCastTimeToString", XVectorCastTimeToString.class);
        VECTOR_CLASS_MAP.put("XVectorCastTimestampToDate", XVectorCastTimestampToDate.class);
        VECTOR_CLASS_MAP.put("XVectorCastTimestampToString", XVectorCastTimestampToString.class);

        // Read once, when the class loads, so the configuration must be available by then and a
        // later change has no effect. Only the value true, in any letter case, adds the five
        // WithFormat entries; otherwise casts that carry a format find no vector class.
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        String localFormattingOnCastOperator = config.getStringProperty(
                "queryPlanning.localFormattingOnCastOperator[@enabled]", FALSE);
        if (localFormattingOnCastOperator.equalsIgnoreCase(TRUE)) {
            VECTOR_CLASS_MAP.put("XVectorCastStringToDateWithFormat", XVectorCastStringToDateWithFormat.class);
            VECTOR_CLASS_MAP.put("XVectorCastStringToTimeWithFormat", XVectorCastStringToTimeWithFormat.class);
            VECTOR_CLASS_MAP.put("XVectorCastStringToTimeWithTZWithFormat", XVectorCastStringToTimeWithTZWithFormat.class);
            VECTOR_CLASS_MAP.put("XVectorCastStringToTimestampWithFormat", XVectorCastStringToTimestampWithFormat.class);
            VECTOR_CLASS_MAP.put("XVectorCastStringToTimestampWithTZWithFormat", XVectorCastStringToTimestampWithTZWithFormat.class);
        }
    }

    public static Node jjtCreate(SQLParser p, int id) {
        return create(p, id, SQLNodeTypeEnum.SQLCAST);
    }

    @Override
    public void accept(SQLQueryNodeVisitor visitor,
            IDataSourceCapabilities capabilities) {

        visitor.visit(this, capabilities);
    }

    @Override
    public int getType() {
        return SQLNodeTypeEnum.SQLCAST;
    }

    @Override
    public IDataType getDataType() {
        // The result type comes from the target-type child, so child 1 must be an SQLDataType or
        // this cast throws ClassCastException.
        return ((SQLDataType) getChild(TARGET_TYPE_INDEX)).getDataType();
    }

    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    @Override
    public boolean isProjectable() {
        // A cast is projectable only when it is not optional.
        return !isOptional();
    }

    @Override
    public String getPattern(IDataSourceCapabilities capabilities) {
        return super.getOverloadedPattern(capabilities);
    }

    /**
     * Both the capability prefix and the key resolve to expressions.Cast.
     */
    @Override
    protected String getCapabilityPrefix() {
        return CAPABILITY_KEY;
    }

    @Override
    protected String getKey() {
        return CAPABILITY_KEY;
    }

    public void setOptional(Boolean value) {
        setPropertyValue(PROP_STRING_OPTIONAL, value);
    }

    /**
     * A missing property reads as false.
     */
    public boolean isOptional() {
        Boolean value = getBooleanPropertyValue(PROP_STRING_OPTIONAL);
        if (value == null) {
            return false;
        }
        return value.booleanValue();
    }

    @Override
    protected boolean isSupportedImpl(IDataSource dataSource,
            List<String> reasons) {
        // The fallback applies only when the normal capability check fails for an optional cast.
        // The data source passes only if its supports.integerDivision value is absent or exactly
        // false (compared case-sensitively), and then the cast is supported only if its source
        // child is.
        boolean result = super.isSupportedImpl(dataSource, reasons);
        if (!result && isOptional()) {
            IDataSourceCapabilities capabilities = dataSource.getCapabilities();
            result = capabilities.getStringValue(
                    "supports.integerDivision",
                    FALSE).equals(FALSE);
            if (!result) {
                // A failed fallback records a reason that names this node, and the result stays
                // false.
                addUnsupportedReason(reasons,
                        "Optional CAST is needed, but not supported.", this);
            } else {
                result = getChild(0).isSupported(dataSource);
            }
        }

        // An on-error policy of NULL overrides every check above, so such a cast is never reported
        // as supported by a data source.
        if (getOnErrorPolicy() == OnErrorPolicy.NULL){
            result=false;
        }
        return result;
    }

    /**
     * Check if the provided feature and parameter types are supported by the
     * target data source
     * 
     * @param capabilities
     *            - Capabilities of the target data source
     * @param fArguments
     *            - Types of the arguments passed to the feature being checked
     * @return true if the feature and parameter types are supported
     */
    public static boolean isFeatureSupported(
            IDataSourceCapabilities capabilities, IDataType[] fArguments) {
        // Delegates to the shared check with the fixed expressions.Cast key.
        return isFeatureSupported(capabilities, CAPABILITY_KEY, fArguments);
    }

    // Evaluates the cast locally with the built-in Cast function and marks the node as folded.
    public IValue execute(XDataContext context) {
        // The parameter types select the result type of the built-in Cast function. A new value of
        // that type is created, and execute fills it in place.
        IDataType[] argTypes = getParameterTypes();

        IScalarFunction function = (IScalarFunction) FunctionManager.getBuiltinFunction(FUNCTION_NAME);

        IValue value = function.getResultDataType(argTypes).createValue();

        function.execute(context, this, value);

        // Marks the node as folded. This is set only when execute returns normally.
        setPropertyValue("foldingApplied", Boolean.TRUE);

        return value;
    }

    public boolean isExecutable(boolean localProcessing) {
        // Executable only during local processing and only when the source child is itself an
        // executable SQLExpression. The target-type child is not consulted.
        return localProcessing
                && getChild(SOURCE_ARG_INDEX) instanceof SQLExpression
                && ((SQLExpression) getChild(SOURCE_ARG_INDEX))
                        .isExecutable(localProcessing);
    }

    @Override
    public boolean isVectorizable(final List<String> reasons) {
        // A missing vector class rejects the cast at once, with a reason naming the source and
        // target types. Otherwise every child is checked in order, and the loop stops at the first
        // one that is not vectorizable, which adds its own reasons.
        boolean vectorizable = getVectorClass() != null;

        if (vectorizable) {
            for (int i = 0; i < getNumberChildren() && vectorizable; i++) {
                vectorizable = ((ISQLQueryNode) getChild(i)).isVectorizable(reasons);
            }
        } else {
            addUnsupportedReasonForVQE(reasons, "Unsupported function: cast " + ((IValueExpression) getChild(SOURCE_ARG_INDEX)).getDataType()
                                                        + " to " + ((IValueExpression) getChild(TARGET_TYPE_INDEX)).getDataType());
        }

        return vectorizable;
    }

    @Override
    public Class<?> getVectorClass() {
        // Returns null when the built name has no map entry.
        return VECTOR_CLASS_MAP.get(getVectorClassName());
    }

    /**
     * Used to determine vector class without having created a SQL cast function
     */
    public static Class<?> getVectorClass(final IDataType inputDataType, final IDataType castDataType) {
        return VECTOR_CLASS_MAP.get(getVectorClassName(inputDataType, castDataType));
    }

    /**
     * Example: a Date source cast to a type with code CCLDTYPETIMESTAMP2 builds
     * XVectorCastDateToTimestamp. With exactly three children the name gets WithFormat appended,
     * so a source whose type name is String cast to Date gives XVectorCastStringToDateWithFormat.
     * That name is found only when the configuration flag has added it.
     */
    public String getVectorClassName() {
        StringBuilder sb = new StringBuilder();

        sb.append(getVectorClassName(((IValueExpression) getChild(SOURCE_ARG_INDEX)).getDataType(), ((IValueExpression) getChild(TARGET_TYPE_INDEX)).getDataType()));

        if (getNumberChildren() == THREE_NUM) {
            sb.append("WithFormat");
        }
        return sb.toString();
    }

    public static String getVectorClassName(final IDataType inputDataType, final IDataType castDataType) {
        return String.format("XVectorCast%sTo%s", getTypeName(inputDataType), getTypeName(castDataType));
    }

    protected static String getTypeName(final IDataType dataType) {
        String typeName;

        // The five date and time codes are checked first so that they get the fixed names above.
        // Every other code takes the generic name from SQLAbstractFunction.
        if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEDATE2) {
            typeName = DATE;
        } else if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETIME2) {
            typeName = TIME;
        } else if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETIMETZ) {
            typeName = TIME_WITH_TZ;
        } else if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETIMESTAMP2) {
            typeName = TIMESTAMP;
        } else if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETIMESTAMPTZ) {
            typeName = TIMESTAMP_WITH_TZ;
        } else {
            typeName = SQLAbstractFunction.getTypeName(dataType);
        }

        return typeName;
    }

    /**
     * Returns false - the data type of a cast is never adjusted
     */
    public boolean needAdjustDataType() {
        return false;
    }

    /**
     * Unset means ERROR. Use hasOnErrorPolicyBeenSet to tell an explicit ERROR from the default.
     */
    public OnErrorPolicy getOnErrorPolicy() {

        Object policy = getPropertyValue(PROP_ON_ERROR_POLICY);
        if ( policy != null ) {
            return (OnErrorPolicy) policy;
        }
        else {
            return OnErrorPolicy.ERROR;
        }
    } 
    
    public void setOnErrorPolicy ( OnErrorPolicy oep  ) {
        setPropertyValue(PROP_ON_ERROR_POLICY, oep);
    }

    public boolean hasOnErrorPolicyBeenSet(){
        return getPropertyValue(PROP_ON_ERROR_POLICY) != null;
    }
}
