/*
 * Represents one SQL function call in the query tree, identified by a SubType value or, for
 * user-defined functions and macros, by a stored name. The node answers the planner's questions
 * about the call: whether the data source can run it, whether it may be evaluated locally, whether
 * it can run in vectorized form, and which vector class implements it. Capability lookups use the
 * key "functions." plus the function name and the argument data types from the children. The
 * subtype, an explicit data type and an error policy are kept in the inherited property store.
 * SubType values go to and from XML as attributes in their own namespace.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.runtree.relational.vectorization.VectorType;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorBitLength;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorCharLength;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorLower;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorOctetLength;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorReverse;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorStringScalarIndexStringColumn;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorStringScalarPositionStringColumn;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorSubstring;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorSubstring2Args;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorUpper;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorAddDaysScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorAddFractionalSecondsScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorAddHoursScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorAddMinutesScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorAddMonthsScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorAddQuartersScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorAddSecondsScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorAddWeeksScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorAddYearsScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorAge;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorCurrentDate;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorCurrentTime;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorCurrentTimestamp;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorDayOfWeek;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorDayOfYear;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorDaysBetween;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorDaysToEndOfMonth;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorFirstOfMonth;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorFractionalSecondsBetween;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorHoursBetween;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorLastOfMonth;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorLocalTime;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorLocalTimestamp;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorMinutesBetween;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorMonthsBetween;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorQuartersBetween;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorSecondsBetween;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorWeekOfYear;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorWeeksBetween;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorYMDIntBetween;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorYearsBetween;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.regex.XVectorOccurrencesRegex;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.regex.XVectorPositionRegex;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.regex.XVectorSubstringRegex;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Each piece of state is read and written through getPropertyValue and setPropertyValue under its
 * own key. A node rebuilt by restoreAttributeProperty therefore answers every query the same way
 * as the node that was persisted.
 */
public class SQLFunction extends SQLAbstractFunction {

    /**
     * The package prefix ends with a period so String.format can append a class name such as
     * XVectorPower plus a type name directly.
     */
    private static final String COM_NORBEVIA_XQE_RUNTREE_RELATIONAL_VECTORIZATION_EXPRESSIONS_NUMERIC = "com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric.";

    private static final String PROP_OBJECT_DATATYPE = "dataType";

    private static final String PROP_ENUM_SUBTYPE = "subType";

    /**
     * Each key is the canonical function name used to build capability keys and generated vector
     * class names. UDF and MACRO have a null key because their name comes from the node instead;
     * every caller of key() either checks for null or has excluded those two first.
     */
    public enum SubType {
        UDF(null),
        MACRO(null),
        UPPER("Upper"),
        LOWER("Lower"),
        SUBSTRING("Substring"),
        SUBSTRINGR("SubstringR"),
        SUBSTRING_REGEX("SubstringRegex"),
        REVERSE("Reverse"),
        TRANSLATE("Translate"),
        NORMALIZE("Normalize"),
        POSITION("Position"),
        POSITION_REGEX("PositionRegex"),
        OCCURRENCES_REGEX("OccurrencesRegex"),
        INDEX("Index"),
        CHAR_LENGTH("CharLength"),
        OCTET_LENGTH("OctetLength"),
        BIT_LENGTH("BitLength"),
        ROUND("Round"),
        ASCII("Ascii"),
        ABS("Abs"),
        MOD("Mod"),
        SAFE_MOD("SafeMod"),
        LN("Ln"),
        LOG10("Log10"),
        EXP("Exp"),
        POWER("Power"),
        SQRT("Sqrt"),
        FLOOR("Floor"),
        CEILING("Ceiling"),
        WIDTH_BUCKET("WidthBucket"),

        CURRENT_DATE("CurrentDate"),
        CURRENT_TIME("CurrentTime"),
        CURRENT_TIMESTAMP("CurrentTimestamp"),
        LOCALTIME("LocalTime"),
        LOCALTIMESTAMP("LocalTimestamp"),
        ADD_FRACTIONAL_SECONDS("AddFractionalSeconds"),
        ADD_SECONDS("AddSeconds"),
        ADD_MINUTES("AddMinutes"),
        ADD_HOURS("AddHours"),
        ADD_DAYS("AddDays"),
        ADD_WEEKS("AddWeeks"),
        ADD_MONTHS("AddMonths"),
        SHIFT_TIMEZONE("ShiftTimeZone"),
        ADD_QUARTERS("AddQuarters"),
        ADD_YEARS("AddYears"),
        AGE("Age"),
        FRACTIONAL_SECONDS_BETWEEN("FractionalSecondsBetween"),
        SECONDS_BETWEEN("SecondsBetween"),
        MINUTES_BETWEEN("MinutesBetween"),
        HOURS_BETWEEN("HoursBetween"),
        DAYS_BETWEEN("DaysBetween"),
        WEEKS_BETWEEN("WeeksBetween"),
        MONTHS_BETWEEN("MonthsBetween"),
        QUARTERS_BETWEEN("QuartersBetween"),
        YEARS_BETWEEN("YearsBetween"),
        DAY_OF_WEEK("DayOfWeek"),
        DAY_OF_YEAR("DayOfYear"),
        DAYS_TO_END_OF_MONTH("DaysToEndOfMonth"),
        FIRST_OF_MONTH("FirstOfMonth"),
        LAST_OF_MONTH("LastOfMonth"),
        MAKE_TIMESTAMP("MakeTimestamp"),
        WEEK_OF_YEAR("WeekOfYear"),
        YMDINT_BETWEEN("YMDIntBetween"),

        // SQL/XML
        XMLATTRIBUTES("XMLAttributes"),
        XMLCOMMENT("XMLComment"),
        XMLCONCAT("XMLConcat"),
        XMLDOCUMENT("XMLDocument"),
        XMLELEMENT("XMLElement"),
        XMLEXISTS("XMLExists"),
        XMLFOREST("XMLForest"),
        XMLNAMESPACES("XMLNamespaces"),
        XMLPARSE("XMLParse"),
        XMLPI("XMLPI"),
        XMLQUERY("XMLQuery"),
        XMLSERIALIZE("XMLSerialize"),
        XMLTABLE("XMLTable"),
        XMLTEXT("XMLText"),
        XMLTRANSFORM("XMLTransform"),
        XMLVALIDATE("XMLValidate"),

        // SQL/JSON
        JSON_ARRAY("JSONArray"),
        JSON_DOCUMENT("JSONDocument"),
        JSON_EXISTS("JSONExists"),
        JSON_OBJECT("JSONObject"),
        JSON_QUERY("JSONQuery"),
        JSON_VALUE("JSONValue"),
        TO_JSON("ToJSON"),

        ACOS("Arccos"),
        ASIN("Arcsin"),
        ATAN("Arctan"),
        COS("Cos"),
        COSH("Coshyp"),
        SIN("Sin"),
        SINH("Sinhyp"),
        TAN("Tan"),
        TANH("Tanhyp"), 

        CARDINALITY("Cardinality"),
        SIGN("Sign"),
        TRIM_ARRAY("TrimArray"),
        MAP("Map"),
        RANDOM("Random");

        private String key;

        SubType(String theKey) {
            this.key = theKey;
        }

        public String key() {
            return key;
        }

    }

    /**
     * Factory used with a parser and node id; it creates a node typed SQLFUNCTION through the
     * shared create helper.
     */
    public static Node jjtCreate(SQLParser p, int id) {
        return create(p, id, SQLNodeTypeEnum.SQLFUNCTION);
    }


    /**
     * Dispatches this node to the visitor.
     */
    public void accept(SQLQueryNodeVisitor v, IDataSourceCapabilities caps) {
        v.visit(this, caps);
    }


    public int getType() {
        return SQLNodeTypeEnum.SQLFUNCTION;
    }


    /**
     * Gets and sets the SubType property.
     * 
     * @return SubType value of property.
     */
    public SubType getSubType() {
        // The cast holds because only setSubType and restoreAttributeProperty store under this
        // key, and both store SubType values.
        return (SubType) getPropertyValue(PROP_ENUM_SUBTYPE);
    }


    public void setSubType(SubType subType) {
        setPropertyValue(PROP_ENUM_SUBTYPE, subType);
    }


    /**
     * The name passed here is only returned by getFunctionName when the subtype is UDF or MACRO;
     * for any other subtype the enum key is returned instead.
     */
    public void setSubType(SubType subType, String name) {
        setSubType(subType);
        setFunctionName(name);
    }


    @Override
    public String getFunctionName() {
        // Built-in subtypes report their enum key, so a node set to UPPER reports "Upper" whatever
        // name text was stored with it.
        SubType t = getSubType();

        // These are the only two 'special' functions names
        if (t == SubType.UDF || t == SubType.MACRO) {
            return super.getFunctionName();
        }
        return t.key();
    }


    // An explicitly set data type takes precedence over the inherited one.
    public IDataType getDataType() {
        // A type stored with setDataType wins; with nothing stored, the inherited computation is
        // used.
        IDataType id = (IDataType) getPropertyValue(PROP_OBJECT_DATATYPE);
        if (id == null) {
            return super.getDataType();
        }
        return id;
    }


    public void setDataType(IDataType dt) {
        setPropertyValue(PROP_OBJECT_DATATYPE, dt);
    }

    @Override
    public IDataType[] getParameterTypes() {
        // Only the first getNumberParameters children are read, and each must be an
        // IValueExpression unless it is a flattened value list.
        int nParameters = getNumberParameters();
        List<IDataType> parameterTypes = new ArrayList<IDataType>();
        IXQEQueryNode[] children = getChildren();
        for (int i = 0; i < nParameters; i++) {
            IXQEQueryNode child = children[i];
			// For XML and JSON functions a value-list child adds all of its own parameter types in
			// order. Children of a single value and a two-item list therefore produce three types,
			// and the capability lookup sees the flat signature.
			if (child.getType() == SQLNodeTypeEnum.SQLVALUELIST &&
					(isXMLFunction() || isJSONFunction())) {
				IDataType[] pTypes = ((SQLValueList) child).getParameterTypes();
				for (IDataType pType : pTypes) {
					parameterTypes.add(pType);
				}
			} else {
				parameterTypes.add(((IValueExpression) child).getDataType());
			}
        }
        return parameterTypes.toArray(new IDataType[parameterTypes.size()]);
    }

    /**
     * Gets the pattern of the SQLFunction matching the given capabilities
     * and the arguments passed in.
     * 
     * @return pattern value of property.
     */
    public String getPattern(IDataSourceCapabilities caps) {
        // Picks among the overloads the data source lists for this function, using the argument
        // types, through the inherited overload matching.
        return super.getOverloadedPattern(caps);
    }


    @Override
    public boolean isUdf() {
        return getSubType() == SubType.UDF;
    }

    @Override
    public boolean isXMLFunction() {
        SubType subType = getSubType();
        // The test is a prefix match on the key. XMLPI ("XMLPI") counts, while a subtype whose key
        // only contains XML further in would not; the null-key check guards MACRO.
        return subType != SubType.UDF && subType.key() != null && subType.key().startsWith("XML");
    }

    @Override
    public boolean isJSONFunction() {
        SubType subType = getSubType();
        // Prefix match on "JSON": JSON_VALUE counts, but TO_JSON, keyed "ToJSON", does not, so its
        // value-list children are not flattened by getParameterTypes.
        return subType != SubType.UDF && subType.key() != null && subType.key().startsWith("JSON");
    }

    @Override
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul) {
        boolean result = false;
        // Macros are reported as supported without consulting the data source.
        if (getSubType() == SubType.MACRO) {
            result = true;
        } else {
            result = super.isSupportedImpl(dataSource, ul);
            // A UDF that the data source does not list falls back to the function registry, looked
            // up by name and parameter types. If no function is found, or the one found is marked
            // as a database function, the node is flagged DB-only and reported supported, so it
            // must be sent to the database rather than run locally.
            if (!result && getSubType() == SubType.UDF) {
                IFunction function =
                    FunctionManager.getUserDefinedFunction(getFunctionName(), getParameterTypes());
                if (function == null || function.isDbFunction()) {
                    setDBOnly(true);
                    result = true;
                }
            }
        }

        return result;
    }
    
    @Override
    public boolean isExecutable(boolean localProcessing) {
        SubType subType = getSubType();

        // These subtypes give values that depend on the moment or on a random source
        // (JSON_DOCUMENT is grouped with them), so they report not executable whatever
        // localProcessing is; every other subtype defers to the inherited rule.
        if ((subType == SubType.JSON_DOCUMENT)
            || (subType == SubType.CURRENT_DATE)
            || (subType == SubType.CURRENT_TIME) 
            || (subType == SubType.CURRENT_TIMESTAMP) 
            || (subType == SubType.LOCALTIME) 
            || (subType == SubType.LOCALTIMESTAMP) 
            ||(subType == SubType.RANDOM)) {
            return (false);
        } else {
            return super.isExecutable(localProcessing);
        }
    }

    public static boolean isFeatureSupported(IDataSourceCapabilities caps, String functionName,
                                             IDataType[] fArguments) {
        boolean status = true;
        // The key is the bare name with the prefix, so "Upper" is looked up as "functions.Upper".
        // A null or empty pattern from the capabilities means the source cannot express the call
        // for these argument types.
        String baseKey = CAPABILITY_PREFIX + functionName;
        String pattern = caps.getFunctionPattern(baseKey, fArguments);
        if (pattern == null || pattern.length() == 0) {
            status = false;
        }
        return status;
    }

    @Override
    public boolean isProjectable() {
        return true;
    }

    /**
     * Shared by the static feature check and the per-node capability prefix so both produce
     * matching keys.
     */
    private static final String CAPABILITY_PREFIX = "functions.";

    protected String getCapabilityPrefix() {
        // UDF names are lowercased before use, so a UDF named "Foo" maps to "functions.foo", while
        // built-in keys keep their case, as in "functions.CharLength".
        if (isUdf()) {
            return CAPABILITY_PREFIX + getFunctionName().toLowerCase();
        }
        return CAPABILITY_PREFIX + getFunctionName();
    }

    public static void delimitName(IDataSourceCapabilities caps, StringBuilder buffer, String name) {
        // An empty or null quote string leaves the name bare; with a double quote the name "col"
        // becomes "col" wrapped in double quotes on both sides.
        String pattern = caps.getIdentifierQuoteString();
        if (pattern == null || pattern.length() == 0) {
            buffer.append(name);
        } else {
            buffer.append(pattern);
            buffer.append(name);
            buffer.append(pattern);
        }
    }

    public String[] parseFunctionName(String functionName) {
        // The function name may contain quoted parts joined by periods;
        // quotes are removed and unquoted parts are split on periods.

        String dlimitCharacter = "\\.";
        // Split on all occurrences of... quote followed by period or period
        // quote
        String[] parts = functionName.split("\"\\.|\\.\"");
        // If the first split leaves no parts at all, the name is split again on plain periods.
        if (parts.length == 0) {
            parts = functionName.split(dlimitCharacter);
        }

        // Now we have to split again to see if we have any undelimited names.
        List<String> nameParts = new ArrayList<String>();
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i];

            // An empty segment from the first split becomes a null entry, so the caller can still
            // tell how many name parts were written.
            if (s.length() == 0) {
                nameParts.add(null);
            } else if (s.charAt(0) == '"' || s.charAt(s.length() - 1) == '"') {
                int start = 0;
                int end = s.length();

                if (s.charAt(0) == '"') {
                    start++;
                }

                if (s.charAt(s.length() - 1) == '"') {
                    end--;
                }
                nameParts.add(s.substring(start, end));
            } else {
                // Segments without quotes may hold several plain names, as in sch.pkg, which
                // becomes sch and pkg. Empty pieces produced here stay empty strings rather than
                // nulls.
                String[] tmpParts = s.split(dlimitCharacter);
                for (int j = 0; j < tmpParts.length; j++) {
                    nameParts.add(tmpParts[j]);
                }

            }
        }

        return nameParts.toArray(new String[nameParts.size()]);
    }

    public static SubType getSubTypeFromFunctionName(String functionName) {
        for (SubType s : SubType.values()) {
            // The match is exact and case-sensitive, so "Upper" gives UPPER but "upper" falls
            // through to UDF. The null keys of UDF and MACRO never match, so unknown names are
            // always treated as user-defined.
            if (s.key() != null && s.key().equals(functionName)) {
                return s;
            }
        }
        return SubType.UDF;
    }

    public String generateKey(IDataSourceCapabilities caps) {
        // Combines the prefix with the suffix the parent class supplies, then lets the
        // capabilities build the key together with the parameter types.
        String funtionName = getCapabilityPrefix() + getCapabilitySuffix();

        return caps.generateKey(funtionName, getParameterTypes());
    }

    @Override
    public boolean isRandomFunction() {
        return SubType.RANDOM == getSubType();
    }

    @Override
    public boolean isBusinessDateFunction() {
        SubType subType = getSubType();

        // Contains add and difference operations at second to year grain together with day, month
        // and timestamp helpers. ADD_FRACTIONAL_SECONDS, ADD_WEEKS, ADD_QUARTERS and the weeks,
        // quarters and fractional-second differences are not in the set.
        boolean result =
              subType == SubType.ADD_SECONDS
            || subType == SubType.ADD_MINUTES
            || subType == SubType.ADD_HOURS
            || subType == SubType.ADD_DAYS
            || subType == SubType.ADD_MONTHS
            || subType == SubType.ADD_YEARS
            
            || subType == SubType.AGE
            
            || subType == SubType.SECONDS_BETWEEN
            || subType == SubType.MINUTES_BETWEEN
            || subType == SubType.HOURS_BETWEEN
            || subType == SubType.DAY_OF_WEEK
            || subType == SubType.DAY_OF_YEAR
            || subType == SubType.DAYS_BETWEEN
            || subType == SubType.DAYS_TO_END_OF_MONTH
            
            || subType == SubType.FIRST_OF_MONTH
            || subType == SubType.LAST_OF_MONTH
            
            || subType == SubType.MAKE_TIMESTAMP
            
            || subType == SubType.MONTHS_BETWEEN
            || subType == SubType.WEEK_OF_YEAR
            
            || subType == SubType.YEARS_BETWEEN
            ;
        
        return result;
    }

    public boolean isDurationFunction() {
        SubType subType = getSubType();

        // Contains exactly the ten subtypes that compute the distance between two date or time
        // values; AGE is not among them.
        boolean result =
              subType == SubType.FRACTIONAL_SECONDS_BETWEEN
            || subType == SubType.SECONDS_BETWEEN
            || subType == SubType.MINUTES_BETWEEN
            || subType == SubType.HOURS_BETWEEN
            || subType == SubType.DAYS_BETWEEN
            || subType == SubType.WEEKS_BETWEEN
            || subType == SubType.MONTHS_BETWEEN
            || subType == SubType.QUARTERS_BETWEEN
            || subType == SubType.YEARS_BETWEEN
            || subType == SubType.YMDINT_BETWEEN;
        
        return result;
    }

    @Override
    public boolean needAdjustDataType() {
        // Only a UDF whose function object getFunction has not resolved needs its data type
        // adjusted later.
        return isUdf() && getFunction() == null;
    }

    @Override
    public boolean isVectorizable(List<String> ul)
    {
        SubType subType = getSubType();
        // Starts as true and is narrowed by the subtype rules, then by the check on each child.
        // Each rejection appends a human-readable reason to ul, so one call may record several
        // reasons.
        boolean vectorizable = true;
        
        // Only a fixed set of functions is vectorizable; some of them
        // additionally require literal arguments.
        
        final int nChildren = getNumberChildren();

        // User-defined functions never run vectorized.
        if (subType == SubType.UDF) {
            addUnsupportedReasonForVQE(ul, "Unsupported UDF function: " + getFunctionName());
            vectorizable = false;
        } else if ((subType == SubType.ADD_DAYS) ||
                   (subType == SubType.ADD_HOURS) ||
                   (subType == SubType.ADD_MINUTES) ||
                   (subType == SubType.ADD_SECONDS) ||
                   (subType == SubType.ADD_FRACTIONAL_SECONDS) ||
                   (subType == SubType.ADD_MONTHS) ||
                   (subType == SubType.ADD_YEARS) ||
                   (subType == SubType.ADD_QUARTERS) ||
                   (subType == SubType.ADD_WEEKS) ||
                   (subType == SubType.POWER) ||
                   (subType == SubType.SUBSTRING) ||
                   (subType == SubType.WIDTH_BUCKET)) {
            // These kernels take one vector input and scalar parameters. ADD_DAYS with children
            // (column, literal) passes, while (column, column) stops the loop at the second child
            // and records "Argument of AddDays must be literals".
            int i = 1;
            // All inputs after the first must be literals
            while(i < nChildren && vectorizable)  {
                // The loop stops at the first non-literal, so at most one reason is added for this
                // rule.
                vectorizable = vectorizable && getChild(i).getType() == SQLNodeTypeEnum.SQLLITERAL;
                i++;
            }
            
            if (!vectorizable) {
                addUnsupportedReasonForVQE(ul, "Argument of " + subType.key() + " must be literals");
            }
            
         } else if ((subType == SubType.POSITION) ||
                 (subType == SubType.INDEX)) {
            // First input must be constant
            vectorizable = getChild(0).getType() == SQLNodeTypeEnum.SQLLITERAL;
            // POSITION and INDEX are matched by kernels that take a scalar string and a string
            // column, so only the first child has to be a literal.
            if (!vectorizable) {
                addUnsupportedReasonForVQE(ul, "First argument of " + subType.key() + " must be literal");
            }
         } else if (subType == SubType.ROUND) {
            // ROUND is accepted only with a single argument, for example ROUND(x) but not ROUND(x,
            // 2), and that argument must itself be vectorizable.
            vectorizable = (nChildren == 1) && ((ISQLQueryNode)getChild(0)).isVectorizable(ul);
            if (!vectorizable) {
                addUnsupportedReasonForVQE(ul, "Round function with more than one argument is not supported");
            }
        } else if (SubType.RANDOM == subType) {
             // With one child that child is the seed and must be a literal; with no children the
             // call stays vectorizable.
             if (1 == (nChildren)) {
                 // SEED
                 vectorizable = getChild(0).getType() == SQLNodeTypeEnum.SQLLITERAL;
                 if (!vectorizable) {
                     addUnsupportedReasonForVQE(ul, "Seed for "+ subType.key()+ " must be literal");
                 }
             }
        } else {
            // Every remaining subtype is checked against this fixed list; anything missing from
            // it, such as TRANSLATE or the XML and JSON functions, is rejected.
            vectorizable = (subType == SubType.YEARS_BETWEEN) ||
                       (subType == SubType.QUARTERS_BETWEEN) ||
                       (subType == SubType.MONTHS_BETWEEN) ||
                       (subType == SubType.WEEKS_BETWEEN) ||
                       (subType == SubType.DAYS_BETWEEN) ||
                       (subType == SubType.HOURS_BETWEEN) ||
                       (subType == SubType.MINUTES_BETWEEN) ||
                       (subType == SubType.SECONDS_BETWEEN) ||
                       (subType == SubType.FRACTIONAL_SECONDS_BETWEEN) ||
                       (subType == SubType.YMDINT_BETWEEN) ||
                       
                       (subType == SubType.AGE) ||
                       (subType == SubType.CEILING) ||
                       (subType == SubType.CHAR_LENGTH) ||
                       (subType == SubType.BIT_LENGTH) ||
                       (subType == SubType.OCTET_LENGTH) ||
                       (subType == SubType.DAY_OF_WEEK) ||
                       (subType == SubType.DAY_OF_YEAR) ||
                       (subType == SubType.WEEK_OF_YEAR) ||
                       (subType == SubType.EXP) ||
                       (subType == SubType.FIRST_OF_MONTH) ||
                       (subType == SubType.FLOOR) ||
                       (subType == SubType.LAST_OF_MONTH) ||
                       (subType == SubType.DAYS_TO_END_OF_MONTH) ||
                       (subType == SubType.LN) ||
                       (subType == SubType.LOG10) ||
                       (subType == SubType.LOWER) ||
                       (subType == SubType.MOD) ||
                       (subType == SubType.SAFE_MOD) ||
                       (subType == SubType.REVERSE) ||
                       (subType == SubType.SIGN) ||
                       (subType == SubType.SQRT) ||
                       (subType == SubType.SUBSTRING_REGEX) ||
                       (subType == SubType.POSITION_REGEX) ||
                       (subType == SubType.OCCURRENCES_REGEX) ||
                       (subType == SubType.UPPER) ||
                       (subType == SubType.CURRENT_DATE) ||
                       (subType == SubType.CURRENT_TIME) ||
                       (subType == SubType.CURRENT_TIMESTAMP) ||
                       (subType == SubType.LOCALTIME) ||
                       (subType == SubType.LOCALTIMESTAMP) ||
                       (subType == SubType.RANDOM);

            // The reason uses subType.key(), which is never null here because UDF was handled
            // earlier and MACRO then fails this list with a null key in the text.
            if (!vectorizable) {
                addUnsupportedReasonForVQE(ul, "Unsupported function: " + subType.key());
            }
       }

        // All children must be vectorizable as well
        for (int i = 0; i < nChildren && vectorizable; i++) {
            // Runs only while the node is still accepted and stops at the first child that is not
            // vectorizable, adding one extra reason on top of any the child recorded.
            vectorizable = ((ISQLQueryNode)getChild(i)).isVectorizable(ul);
            if (!vectorizable) {
                addUnsupportedReasonForVQE(ul, "Unsupported argument of Function " + subType.key());
            }
        }
        
        return vectorizable;
    }

    /**
     * @return Class implementing the specified operation
     */
    @Override
    public Class<?> getVectorClass() {
        // Fixed kernels are returned directly. For MOD, SAFE_MOD, POWER, RANDOM, WIDTH_BUCKET and
        // every other subtype a class name is built from the argument type names and then loaded
        // by name.
        String className = null;
        SubType subType = getSubType();
        switch (subType) {
            case UPPER:
                return  XVectorUpper.class;
            case LOWER:
                return  XVectorLower.class;
            case REVERSE:
                return  XVectorReverse.class;
            case CHAR_LENGTH:
                return  XVectorCharLength.class;
            case BIT_LENGTH:
                return  XVectorBitLength.class;
            case OCTET_LENGTH:
                return  XVectorOctetLength.class;
            case SUBSTRING:
                // Two children means substring from a start position to the end; otherwise the
                // three-argument kernel is used.
                if (getNumberChildren() == 2) {
                        return  XVectorSubstring2Args.class;
                } else {
                        return  XVectorSubstring.class;
                }
            case SUBSTRING_REGEX:
                return  XVectorSubstringRegex.class;
            case POSITION:
                return  XVectorStringScalarPositionStringColumn.class;
            case INDEX:
                return  XVectorStringScalarIndexStringColumn.class;
            case POSITION_REGEX:
                return  XVectorPositionRegex.class;
            case OCCURRENCES_REGEX:
                return  XVectorOccurrencesRegex.class;
            case ADD_DAYS:
                return  XVectorAddDaysScalar.class;
            case ADD_HOURS:
                return  XVectorAddHoursScalar.class;
            case ADD_MINUTES:
                return  XVectorAddMinutesScalar.class;
            case ADD_SECONDS:
                return  XVectorAddSecondsScalar.class;
            case ADD_FRACTIONAL_SECONDS:
                return  XVectorAddFractionalSecondsScalar.class;
            case ADD_MONTHS:
                return  XVectorAddMonthsScalar.class;
            case ADD_YEARS:
                return  XVectorAddYearsScalar.class;
            case ADD_QUARTERS:
                return  XVectorAddQuartersScalar.class;
            case ADD_WEEKS:
                return  XVectorAddWeeksScalar.class;
            case YEARS_BETWEEN:
                return  XVectorYearsBetween.class;
            case QUARTERS_BETWEEN:
                return  XVectorQuartersBetween.class;
            case MONTHS_BETWEEN:
                return  XVectorMonthsBetween.class;
            case WEEKS_BETWEEN:
                return  XVectorWeeksBetween.class;
            case DAYS_BETWEEN:
                return  XVectorDaysBetween.class;
            case HOURS_BETWEEN:
                return  XVectorHoursBetween.class;
            case MINUTES_BETWEEN:
                return  XVectorMinutesBetween.class;
            case SECONDS_BETWEEN:
                return  XVectorSecondsBetween.class;
            case FRACTIONAL_SECONDS_BETWEEN:
                return  XVectorFractionalSecondsBetween.class;
            case YMDINT_BETWEEN:
                return  XVectorYMDIntBetween.class;
                
            case FIRST_OF_MONTH:
                return  XVectorFirstOfMonth.class;
                
            case LAST_OF_MONTH:
                return  XVectorLastOfMonth.class;
                
            case DAYS_TO_END_OF_MONTH:
                return  XVectorDaysToEndOfMonth.class;
                
            case DAY_OF_WEEK:
                return  XVectorDayOfWeek.class;
                
            case DAY_OF_YEAR:
                return  XVectorDayOfYear.class;
                
            case WEEK_OF_YEAR:
                return  XVectorWeekOfYear.class;
            
            case AGE:
                return  XVectorAge.class;

            case MOD:
            case SAFE_MOD:
                // Both operands must exist; the second child's node type picks between the
                // column-column and column-scalar kernels.
                IValueExpression child2 = (IValueExpression) getChild(1);
            	String lTypeName = getTypeName((IValueExpression) getChild(0));
            	String rTypeName = getTypeName(child2);
                String operatorName = getFunctionName();
            	
            	// decimals always use the SafeMod class with a decimal right operand
            	if (lTypeName.equals(VectorType.DECIMAL.toString())) {
            		// With a decimal left operand, the right operand name is forced to the same
            		// decimal name and the operator to "SafeMod", so MOD on decimals loads the
            		// SafeMod decimal-decimal class.
            		rTypeName = lTypeName;
            		operatorName = SubType.SAFE_MOD.key();
            	}
            	
            	// The name is laid out as XVector, left type, Column, operator, right type, then
            	// Column. If the left type name is L, the right is R and the operator is "Mod",
            	// the result is XVectorLColumnModRColumn.
            	String template = "%sXVector%sColumn%s%sColumn";
            	// A literal divisor selects the scalar variant, for example
            	// XVectorLColumnModRScalar.
            	if (child2.getType() == SQLNodeTypeEnum.SQLLITERAL) {
            		template = "%sXVector%sColumn%s%sScalar";
            	} 
            	className = String.format(template, "com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.", lTypeName, operatorName, rTypeName);
                break;
            case CURRENT_DATE: {
                    return XVectorCurrentDate.class;
            }
            case CURRENT_TIME: {
                    return XVectorCurrentTime.class;
            }
            case CURRENT_TIMESTAMP: {
                    return XVectorCurrentTimestamp.class;
            }
            case LOCALTIME: {
                    return XVectorLocalTime.class;
            }
            case LOCALTIMESTAMP: {
                    return XVectorLocalTimestamp.class;
            }
            case POWER:
                // Power kernels are chosen only by the base's type; the exponent was required to
                // be a literal by isVectorizable.
                className = String.format("%sXVectorPower%s", 
                    COM_NORBEVIA_XQE_RUNTREE_RELATIONAL_VECTORIZATION_EXPRESSIONS_NUMERIC, 
                    getTypeName((IValueExpression) getChild(0)));
                break;
            case RANDOM: {
            	IXQEQueryNode[] childNodes = getChildren();
                // Without a seed the untyped random class is used; with a seed the seed's type
                // name is appended.
                if ((null == childNodes) || (0 == childNodes.length)) {
                	className = String.format("%sXVectorRandom", COM_NORBEVIA_XQE_RUNTREE_RELATIONAL_VECTORIZATION_EXPRESSIONS_NUMERIC);
                } else {
                	className = String.format("%sXVectorRandom%s", 
                            COM_NORBEVIA_XQE_RUNTREE_RELATIONAL_VECTORIZATION_EXPRESSIONS_NUMERIC,
                            getTypeName((IValueExpression) childNodes[0]));
                }
                break;
            }
            case WIDTH_BUCKET:
                className = String.format("%sXVectorWidthBucket%s", 
                    COM_NORBEVIA_XQE_RUNTREE_RELATIONAL_VECTORIZATION_EXPRESSIONS_NUMERIC, 
                    getTypeName((IValueExpression) getChild(0)));
                break;
            default:
                    // Any other accepted subtype maps to a generated class named XVectorFunction
                    // plus the function key plus the first argument's type, so CEILING on a given
                    // type T loads XVectorFunctionCeilingT.
                    className = String.format("%sXVectorFunction%s%s",
                                              "com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.",
                                              getFunctionName(),
                                              getTypeName((IValueExpression) getChild(0)));
                    break;
        }

        try {
            // A generated name with no matching class surfaces as an XQERuntimeException wrapping
            // the ClassNotFoundException, not as a checked exception.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new XQERuntimeException(e);
        }
    }

    @Override
    protected boolean isSimpleType(XQEPersistContext ctx, Object value) {
        // Treating SubType as simple lets it be written as an attribute rather than a nested
        // element.
        return super.isSimpleType(ctx, value) || value instanceof SubType;
    }


    @Override
    protected void persistAttributeProperty(XQEPersistContext ctx, String key,
                                            Object value) {
        if (value instanceof SubType) {
            // The enum constant name, such as SAFE_MOD, is written rather than the key, and
            // restoreAttributeProperty compares against name(), so the two must keep using the
            // same form.
            ctx.property(key, ((SubType) value).name(), "sub:");
        } else {
            super.persistAttributeProperty(ctx, key, value);
        }
    }


    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx,
                                            Attribute att, Element inputNode) {
        Namespace ns = att.getNamespace();
        // Attributes in the SubType namespace are matched to a constant by name. A value matching
        // no constant sets nothing and is not passed on to the parent class.
        if (ns.getURI().equals("http://developer.norbevia.com/Types/SubType")) {
            for (SubType val : SubType.values()) {
                if (val.name().equals(att.getValue())) {
                    // The attribute's local name is used as the property key, which matches the
                    // key the value was persisted under.
                    setPropertyValue(att.getName(), val);
                    return;
                }
            }
        } else {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }

    public static final String PROP_ON_ERROR_POLICY = "onErrorPolicy";
    
    @Override
    public OnErrorPolicy getOnErrorPolicy() {
        // With no stored policy, ERROR is returned as the default.
        Object oep = getPropertyValue(PROP_ON_ERROR_POLICY);
        if (oep != null) {
            return (OnErrorPolicy) oep;
        } else {
            return OnErrorPolicy.ERROR;
        }
    }
    
    public void setOnErrorPolicy(OnErrorPolicy oep) {
        setPropertyValue(PROP_ON_ERROR_POLICY, oep);
    }
    
    @Override
    public boolean hasOnErrorPolicyBeenSet() {
        // Separates an explicitly stored policy from the ERROR default, which getOnErrorPolicy
        // alone cannot do.
        return getPropertyValue(PROP_ON_ERROR_POLICY) != null;
    }
    
    public static final String PROP_BOOLEAN_IS_PUSHED_FAR_ENOUGH = "IsPushedFarEnough";
}
