/*
 * Keeps the registry of callable functions for the query engine: built-in functions, found by
 * class simple name, and user defined functions declared in deployment descriptors inside jars
 * from the configured external library directory. Built-in lookups scan a list of per-category
 * class arrays, then cache shareable instances, or the class of non-shareable ones so each later
 * call gets a fresh instance. At startup each descriptor is parsed into create-function nodes, and
 * each node is routed by subtype and language to build a scalar, table, aggregate or procedure
 * object. That object carries its own error list and is registered under its lower-cased name.
 * Java bindings are checked against the type-code maps built in the static initializer. A lookup
 * of a user defined function picks the lowest signature rank and throws when the chosen function
 * is invalid.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.BigDecimalValue;
import com.norbevia.xqe.data.values.BinaryValue;
import com.norbevia.xqe.data.values.BlobValue;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.CharValue;
import com.norbevia.xqe.data.values.ClobValue;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.DecimalValue;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.FloatValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.JSONValue;
import com.norbevia.xqe.data.values.LongValue;
import com.norbevia.xqe.data.values.NCharValue;
import com.norbevia.xqe.data.values.NVarcharValue;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.data.values.PeriodValue;
import com.norbevia.xqe.data.values.SmallintValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.data.values.TimeWithTZValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.VarBinaryValue;
import com.norbevia.xqe.data.values.VarcharValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.character.CharacterFunctions;
import com.norbevia.xqe.function.collection.CollectionFunctions;
import com.norbevia.xqe.function.conditional.ConditionalFunctions;
import com.norbevia.xqe.function.convert.ConvertFunctions;
import com.norbevia.xqe.function.date.DateFunctions;
import com.norbevia.xqe.function.json.JSONFunctions;
import com.norbevia.xqe.function.numeric.NumericFunctions;
import com.norbevia.xqe.function.operator.OperatorFunctions;
import com.norbevia.xqe.function.regex.RegexFunctions;
import com.norbevia.xqe.function.set.SetFunctions;
import com.norbevia.xqe.function.set.regression.RegressionFunctions;
import com.norbevia.xqe.function.udf.IUDFunction;
import com.norbevia.xqe.function.udf.UDJavaAggregateFunction;
import com.norbevia.xqe.function.udf.UDJavaScalarFunction;
import com.norbevia.xqe.function.udf.UDJavaTableFunction;
import com.norbevia.xqe.function.udf.UDProcedure;
import com.norbevia.xqe.function.udf.UDSQLAggregateFunction;
import com.norbevia.xqe.function.udf.UDSQLScalarFunction;
import com.norbevia.xqe.function.udf.UDSQLTableFunction;
import com.norbevia.xqe.function.udf.UDScriptAggregateFunction;
import com.norbevia.xqe.function.udf.UDScriptScalarFunction;
import com.norbevia.xqe.function.udf.UDScriptTableFunction;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.CollectionCast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

/**
 * Final, with a private constructor: the single instance is built once by the static initializer,
 * and that construction is when the external jars are scanned. The directories and maps are
 * static, so the static lookup methods work without calling getInstance.
 */
public final class FunctionManager {
    /**
     * Configuration key read by loadUserDefinedFunctions; when the property is absent the default
     * is true, so scanning happens unless it is switched off.
     */
    private static final String PROP_SCAN_FOR_USER_DEFINED_FUNCTIONS = "general.scanForUserDefinedFunctions[@enabled]";
    /**
     * Separates the "thisjar" prefix from the rest of an external name, as in
     * "thisjar:demo.Udf.square".
     */
    private static final String COLON = ":";
    /**
     * In a scalar script external name, separates the script file inside the jar from the function
     * to call, as in "thisjar:lib/math.js!area".
     */
    private static final String EXCLAMATION_POINT = "!";
    private static final String THISJAR = "thisjar";
    private static final String SQL = "SQL";
    private static final String JAVA = "JAVA";
    private static final String S_S = "%s.%s";

    /**
     * Cache of shareable built-in instances, keyed by the name exactly as the caller passed it.
     * The class scan ignores case, so "Upper" and "UPPER" each scan once and then get separate
     * entries for the same class.
     */
    private static Hashtable<String, IFunction> bifShareableDirectory = new Hashtable<String, IFunction>();
    /**
     * Built-in functions whose instances are not shareable: the name maps to the class, and each
     * lookup calls newInstance on it.
     */
    private static Hashtable<String, Class<?>> bifNonShareableDirectory = new Hashtable<String, Class<?>>();
    /**
     * User defined functions, keyed by lower-cased name, so overloads of one name share a list. A
     * function's position in its list is the number encoded in its mangled name, so entries must
     * keep their positions.
     */
    private static Hashtable<String, List<IUDFunction>> udfDirectory = new Hashtable<String, List<IUDFunction>>();
    /**
     * Maps a Java class to an engine type code. argumentsAreCompatible uses it only to ask whether
     * a parameter class is known, and processJavaAggregate uses it to accept a getResult return
     * type. PeriodValue maps to an array of codes rather than one byte, and both uses only test
     * for null.
     */
    private static Map<Class<?>, Object> classMap = new HashMap<Class<?>, Object>();
    /**
     * Maps an argument's type code to the Java classes a bound method parameter may use for it.
     * argumentsAreCompatible reads this map for every argument whose code is not the variant code.
     */
    private static Map<Byte, Class<?>[]> typeMap;
    /**
     * Used instead of typeMap when an argument has the variant type code: its subtype selects the
     * acceptable parameter classes.
     */
    private static Map<DataSubType, Class<?>[]> subTypeMap;
    /**
     * Language names a descriptor may declare. The constructor fills the list with SQL, JAVA and
     * one name per installed script engine, and processJarFile compares each function's language
     * against it.
     */
    private static List<String> languages;
    private static XQELogger infoLogger;
    private static XQELogger errorLogger;
    private static FunctionManager instance;
    /**
     * Arrays of built-in function classes, one array per category. getBuiltinFunction scans them
     * in list order, so when two simple names match the same name ignoring case, the class added
     * first wins.
     */
    private static List<Class<?>[]> bifClasses;

    static {
        // Primitive and wrapper classes share one code, e.g. int and Integer both map to 6, so
        // either passes the known-class test used in argumentsAreCompatible.
        classMap.put(char.class, (byte) 2);
        classMap.put(short.class, (byte) 4);
        classMap.put(int.class, (byte) 6);
        classMap.put(long.class, (byte) 8);
        classMap.put(float.class, (byte) 10);
        classMap.put(double.class, (byte) 11);
        classMap.put(boolean.class, (byte) 51);
        classMap.put(byte[].class, (byte) 23);
        classMap.put(Object.class, (byte) 105);

        classMap.put(Short.class, (byte) 4);
        classMap.put(Integer.class, (byte) 6);
        classMap.put(Long.class, (byte) 8);
        classMap.put(BigDecimal.class, (byte) 12);
        classMap.put(Float.class, (byte) 10);
        classMap.put(Double.class, (byte) 11);
        classMap.put(Boolean.class, (byte) 51);
        classMap.put(String.class, (byte) 45);
        classMap.put(Date.class, (byte) 57);
        classMap.put(java.sql.Date.class, (byte) 57);
        classMap.put(Time.class, (byte) 58);
        classMap.put(Timestamp.class, (byte) 59);
        classMap.put(Blob.class, (byte) 18);
        classMap.put(Clob.class, (byte) 46);

        classMap.put(BinaryValue.class, (byte) 23);
        classMap.put(VarBinaryValue.class, (byte) 24);
        classMap.put(BooleanValue.class, (byte) 51);
        classMap.put(SmallintValue.class, (byte) 4);
        classMap.put(IntegerValue.class, (byte) 6);
        classMap.put(LongValue.class, (byte) 8);
        classMap.put(DecimalValue.class, (byte) 12);
        classMap.put(FloatValue.class, (byte) 10);
        classMap.put(DoubleValue.class, (byte) 11);
        classMap.put(DateValue.class, (byte) 57);
        classMap.put(TimeValue.class, (byte) 58);
        classMap.put(TimeWithTZValue.class, (byte) 52);
        classMap.put(TimestampValue.class, (byte) 59);
        classMap.put(TimestampWithTZValue.class, (byte) 53);
        // The five codes listed here are exactly the typeMap keys 108 to 112, each of which
        // accepts only PeriodValue.
        classMap.put(PeriodValue.class, new Byte[] {
            (byte) 108,
            (byte) 109,
            (byte) 110,
            (byte) 111,
            (byte) 112, });

        // Object arrays and ArrayValue share code 102. Primitive arrays such as int[] are accepted
        // under 102 in typeMap but are absent here, so classMap.get returns null for them.
        classMap.put(String[].class, (byte) 102);
        classMap.put(Short[].class, (byte) 102);
        classMap.put(Integer[].class, (byte) 102);
        classMap.put(Long[].class, (byte) 102);
        classMap.put(BigDecimal[].class, (byte) 102);
        classMap.put(Float[].class, (byte) 102);
        classMap.put(Double[].class, (byte) 102);
        classMap.put(Date[].class, (byte) 102);
        classMap.put(java.sql.Date[].class, (byte) 102);
        classMap.put(Time[].class, (byte) 102);
        classMap.put(Timestamp[].class, (byte) 102);
        classMap.put(ArrayValue.class, (byte) 102);

        classMap.put(ResultSet.class, (byte) 103);

        classMap.put(JSONValue.class, (byte) 114);

        // Codes 45, 55 and 56 accept the same five string classes, while code 1 accepts only
        // String. byte[] is listed under both 23 and 24, so one byte[] parameter can bind to
        // arguments of either code.
        typeMap = new HashMap<Byte, Class<?>[]>();
        typeMap.put((byte) 51, new Class<?>[] { boolean.class, Boolean.class, BooleanValue.class });
        typeMap.put((byte) 2, new Class<?>[] { char.class });
        typeMap.put((byte) 4, new Class<?>[] { short.class, Short.class, SmallintValue.class });
        typeMap.put((byte) 6, new Class<?>[] { int.class, Integer.class, IntegerValue.class });
        typeMap.put((byte) 8, new Class<?>[] { long.class, Long.class, LongValue.class });
        typeMap.put((byte) 10, new Class<?>[] { float.class, Float.class, FloatValue.class });
        typeMap.put((byte) 11, new Class<?>[] { double.class, Double.class, DoubleValue.class });
        typeMap.put((byte) 23, new Class<?>[] { byte[].class, BinaryValue.class });
        typeMap.put((byte) 24, new Class<?>[] { byte[].class, VarBinaryValue.class });
        typeMap.put((byte) 12, new Class<?>[] { BigDecimal.class, BigDecimalValue.class });
        typeMap.put((byte) 1, new Class<?>[] { String.class });
        typeMap.put((byte) 45,
            new Class<?>[] { String.class, CharValue.class, NCharValue.class, VarcharValue.class, NVarcharValue.class });
        typeMap.put((byte) 55,
            new Class<?>[] { String.class, CharValue.class, NCharValue.class, VarcharValue.class, NVarcharValue.class });
        typeMap.put((byte) 56,
            new Class<?>[] { String.class, CharValue.class, NCharValue.class, VarcharValue.class, NVarcharValue.class });
        typeMap.put((byte) 57, new Class<?>[] { java.sql.Date.class, Date.class, DateValue.class });
        typeMap.put((byte) 58, new Class<?>[] { Time.class, TimeValue.class });
        typeMap.put((byte) 52, new Class<?>[] { Time.class, TimeWithTZValue.class });
        typeMap.put((byte) 59, new Class<?>[] { Timestamp.class, TimestampValue.class });
        typeMap.put((byte) 53, new Class<?>[] { Timestamp.class, TimestampWithTZValue.class });
        typeMap.put((byte) 18, new Class<?>[] { Blob.class, BlobValue.class });
        typeMap.put((byte) 46, new Class<?>[] { String.class, Clob.class, ClobValue.class });
        typeMap.put((byte) 105, new Class<?>[] { Object.class, ObjectValue.class });
        typeMap.put((byte) 108, new Class<?>[] { PeriodValue.class });
        typeMap.put((byte) 109, new Class<?>[] { PeriodValue.class });
        typeMap.put((byte) 110, new Class<?>[] { PeriodValue.class });
        typeMap.put((byte) 111, new Class<?>[] { PeriodValue.class });
        typeMap.put((byte) 112, new Class<?>[] { PeriodValue.class });
        // Unlike classMap, this list includes primitive arrays, so a method taking int[] or
        // double[] can bind to an argument with code 102.
        typeMap.put((byte) 102, new Class<?>[] { String[].class, short[].class, int[].class, long[].class, float[].class,
            double[].class, Short[].class, Integer[].class, Long[].class, BigDecimal[].class, Float[].class, Double[].class,
            Date[].class, java.sql.Date[].class, Time[].class, Timestamp[].class });

        typeMap.put((byte) 103, new Class<?>[] { ResultSet.class });

        typeMap.put((byte) 114, new Class<?>[] { String.class, JSONValue.class });

        // A class matches when it is one of these or is assignable to or from one of them. For
        // NUMERICTYPE, Integer and BigDecimal parameters match through Number, but a primitive int
        // does not, since Number is not assignable from int.class. ANYTYPE includes Object, so
        // every reference parameter type matches.
        subTypeMap = new HashMap<DataSubType, Class<?>[]>();
        subTypeMap.put(DataSubType.TEXTTYPE, new Class<?>[] { String.class });
        subTypeMap.put(DataSubType.NUMERICTYPE, new Class<?>[] { Number.class });
        subTypeMap.put(DataSubType.DATETIMETYPE, new Class<?>[] { java.sql.Date.class, Time.class, Timestamp.class });
        subTypeMap.put(DataSubType.ANYTYPE, new Class<?>[] { Object.class, String.class, Number.class });

        // Created here, before the instance: the constructor appends to languages and logs through
        // both loggers, and static initialization runs in textual order.
        languages = new ArrayList<String>();
        infoLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Configuration", LogLevel.INFO);
        errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Configuration", LogLevel.ERROR);

        // Created last because the constructor loads user defined functions, and isMappable reads
        // classMap, typeMap and subTypeMap, which must already be filled. An exception escaping
        // the constructor surfaces as ExceptionInInitializerError when the class is first used.
        instance = new FunctionManager();
    }

    private FunctionManager() {
        // A static field assigned in the constructor; this is safe only because the constructor
        // runs once, from the static initializer.
        bifClasses = new ArrayList<Class<?>[]>();
        bifClasses.add(CharacterFunctions.CLASSES);
        bifClasses.add(CollectionFunctions.CLASSES);
        bifClasses.add(ConditionalFunctions.CLASSES);
        bifClasses.add(ConvertFunctions.CLASSES);
        bifClasses.add(DateFunctions.CLASSES);
        bifClasses.add(NumericFunctions.CLASSES);
        bifClasses.add(OperatorFunctions.CLASSES);
        bifClasses.add(SetFunctions.CLASSES);
        bifClasses.add(RegexFunctions.CLASSES);
        bifClasses.add(RegressionFunctions.CLASSES);
        bifClasses.add(JSONFunctions.CLASSES);

        // Cursor and Empty go in as one-element arrays. If resolving either class fails, the error
        // is logged and construction goes on; whichever of the two was not yet added is left out.
        try {
            bifClasses.add(new Class<?>[] { Cursor.class });
            bifClasses.add(new Class<?>[] { Empty.class });
        }
        catch(NoClassDefFoundError e) {
            errorLogger.log(e);
        }

        // Optional XML Feature Pack uses reflection to avoid dependency when not installed.
        try {
            // A missing class is only logged at info level. If the class is present but has no
            // public CLASSES field, or the field cannot be read, the wrapped exception escapes the
            // constructor. field.get(null) works only because CLASSES is read as a static field.
            Class<?> clazz = Class.forName("com.norbevia.xqe.function.xml.XmlFunctions");
            try {
                Field field = clazz.getField("CLASSES");
                try {
                    Class<?>[] classes = (Class<?>[]) field.get(null);
                    bifClasses.add(classes);
                }
                catch(IllegalAccessException e) {
                    throw new XQERuntimeException(e);
                }
            }
            catch(NoSuchFieldException e) {
                throw new XQERuntimeException(e);
            }
        }
        catch(ClassNotFoundException e) {
            infoLogger.log("Optional XML feature pack not found (ClassNotFoundException).");
        }
        catch(NoClassDefFoundError e) {
            infoLogger.log("Optional XML feature pack not found (NoClassDefFoundError).");
        }

        // SQL and JAVA are always accepted. Other languages come from the script engines that
        // ScriptEngineManager discovers: "ECMAScript" is stored as "JAVASCRIPT" and any other name
        // is upper-cased.
        languages.add(SQL);
        languages.add(JAVA);

        ScriptEngineManager seMgr = new ScriptEngineManager();
        List<ScriptEngineFactory> seFactories = seMgr.getEngineFactories();
        for(ScriptEngineFactory factory : seFactories) {
            String language = factory.getLanguageName();
            if(language.equals("ECMAScript")) {
                languages.add("JAVASCRIPT");
            }
            else {
                languages.add(language.toUpperCase());
            }
        }

        // Any Exception from scanning is logged so that the singleton still exists with its
        // built-ins. Functions registered before the failure stay in udfDirectory.
        try {
            loadUserDefinedFunctions();
        }
        catch(Exception e) {
            errorLogger.log(e);
        }
    }

    public static FunctionManager getInstance() {
        return instance;
    }

    private void loadUserDefinedFunctions() {
        // The external library directory comes from this configuration, which must be available
        // when the singleton is built.
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        // Scanning is enabled unless the property turns it off.
        if(configuration.getBooleanProperty(PROP_SCAN_FOR_USER_DEFINED_FUNCTIONS, true) == false) {
            return;
        }

        // This is where external libs are located.
        String extLibPath = configuration.getExtLibDirectory();

        // File.list returns null when the path is not a directory or cannot be read; the check
        // below then leaves the registry empty without reporting an error.
        File extDir = new File(extLibPath);
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar");
            }
        };
        String[] fileList = extDir.list(filter);
        if(fileList == null) {
            return;
        }

        // Each jar is handled independently, and its collected messages are logged as errors. A
        // jar's problems never stop the next jar from being scanned.
        for(String fileName : fileList) {
            List<String> errors = processJarFile(extLibPath + File.separator + fileName);

            for(String error : errors) {
                errorLogger.log(error);
            }
            errors.clear();
        }
    }

    // Errors are collected and returned instead of thrown, so that one bad
    // function does not prevent the other functions in the jar file from loading.
    public ArrayList<String> processJarFile(String jarName) {
        // ErrorList is returned through the ArrayList<String> return type. Callers get the
        // messages rather than exceptions; only IOException is caught, and it ends the scan of
        // this jar.
        ErrorList errors = new ErrorList();

        List<SQLCreateFunction> fList = null;

        try {
            File file = new File(jarName);
            JarFile jFile = new JarFile(file);

            // Keeps the last path component as the jar's short name, e.g. "/opt/ext/udf.jar" gives
            // "udf.jar". Only the Java scalar path receives it, through processFunction.
            StringTokenizer tokenizer = new StringTokenizer(jFile.getName(), File.separator);
            String unqJarName = null;
            while(tokenizer.hasMoreTokens()) {
                unqJarName = tokenizer.nextToken();
            }

            // A jar without a manifest yields an empty error list and registers nothing.
            Manifest manifest = jFile.getManifest();
            if(manifest == null) {
                return errors;
            }
            // Only the manifest's named per-entry sections are examined, not its main attributes.
            // A section whose SQLJDeploymentDescriptor attribute equals TRUE in any letter case
            // names the descriptor entry inside the jar.
            Set<Map.Entry<String, Attributes>> s = manifest.getEntries().entrySet();
            Iterator<Map.Entry<String, Attributes>> it = s.iterator();
            while(it.hasNext()) {
                Map.Entry<String, Attributes> element = it.next();
                Attributes attributes = element.getValue();
                String attributeValue = attributes.getValue("SQLJDeploymentDescriptor");
                if(attributeValue != null && attributeValue.equalsIgnoreCase("TRUE")) {
                    String ddlName = element.getKey();
                    ZipEntry jEntry = jFile.getEntry(ddlName);
                    if(jEntry == null) {
                        // the deployment descriptor named in the manifest is missing
                        errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_DDLFileNotFound, XQEMessages.getCurrProductLocale(), ddlName));
                        continue;
                    }
                    InputStream is = jFile.getInputStream(jEntry);

                    // TODO - pick up more errors from this call instead of only the first one?
                    try {
                        // fList is replaced for each descriptor. A parse failure records the
                        // message and skips just this descriptor; functions from descriptors
                        // already processed stay registered.
                        fList = SQLProcessor.parseDeploymentDescriptor(is);
                    }
                    catch(ParseException e) {
                        errors.add(e.getLocalizedMessage());
                        continue;
                    }

                    // Each node goes to a builder chosen by subtype; the builders record problems
                    // in the function's own error list instead of throwing, so every node is
                    // registered.
                    for(SQLCreateFunction f : fList) {
                        IUDFunction function = null;
                        switch(f.getSubType()) {
                            case AGGREGATE:
                                function = processAggregate(jFile, f);
                                break;
                            case FUNCTION:
                                function = processFunction(jFile, unqJarName, f);
                                break;
                            case PROCEDURE:
                                function = processProcedure(f);
                                break;
                            default:
                                break;
                        }
                        infoLogger.log(f.toString());
                        // The language check only adds a message to this jar's list; the function
                        // is still registered, and its own errors are reported by validate when it
                        // is looked up.
                        if(!languages.contains(f.getLanguage())) {
                            errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_LanguageNotSupported,
                                XQEMessages.getCurrProductLocale(), f.getLanguage()));
                        }
                        registerFunction(function);
                    }

                }
            }

        }
        catch(IOException e) {
            // Failure to open or read the jar is logged at info level, and the messages gathered
            // so far are still returned.
            infoLogger.log(e);
        }

        return errors;
    }

    private IUDFunction processFunction(JarFile jFile, String jarName, SQLCreateFunction f) {
        // Exact, case-sensitive comparison: a language other than SQL or JAVA, including one not
        // in languages, goes to the script builder.
        String language = f.getLanguage();
        if(language.equals(SQL)) {
            return processSQLFunction(f);
        }
        if(language.equals(JAVA)) {
            return processJavaFunction(jarName, f);
        }
        else {
            return processScriptFunction(jFile, f);
        }
    }

    private IUDFunction processSQLFunction(SQLCreateFunction ddlNode) {
        // A RowType result makes a table function; any other result type makes a scalar function.
        // The Java and script builders use the same test.
        IDataType resultType = ddlNode.getDataType();
        if(resultType instanceof RowType) {
            return new UDSQLTableFunction(ddlNode);
        }
        return new UDSQLScalarFunction(ddlNode);
    }

    private IUDFunction processJavaFunction(String jarName, SQLCreateFunction ddlNode) {
        IDataType resultType = ddlNode.getDataType();
        if(resultType instanceof RowType) {
            return processJavaTableFunction(jarName, ddlNode);
        }
        return processJavaScalarFunction(jarName, ddlNode);
    }

    private IUDFunction processJavaScalarFunction(String jarName, SQLCreateFunction ddlNode) {
        // The external name is "thisjar:" followed by class and method joined by a dot, split at
        // the last dot: "thisjar:demo.Udf.square" gives class "demo.Udf" and method "square". The
        // error list is fresh, so a size of zero means checkJavaExternalName passed and
        // nameParts[1] holds a dot.
        ErrorList errors = new ErrorList();

        String eName = ddlNode.getExternalName();
        String[] nameParts = checkJavaExternalName(eName, errors);

        String className = null;
        String methodName = null;
        Method fMethod = null;

        if(errors.size() == 0) {
            int idx = nameParts[1].lastIndexOf('.');
            className = nameParts[1].substring(0, idx);
            methodName = nameParts[1].substring(idx + 1);
            IDataType[] argumentTypes = ddlNode.getArgumentTypes();

            Class<?> clazz = null;
            try {
                // Class.forName(String) resolves through the class loader that loaded
                // FunctionManager, so the class must be visible there; the jar being scanned is
                // not used to load it.
                clazz = Class.forName(className);
            }
            catch(ClassNotFoundException e) {
                errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_ClassNotFound, XQEMessages.getCurrProductLocale(), className));
            }
            if(clazz != null) {
                // getMethods returns public methods, including inherited ones, in no fixed order.
                // The first one with the right name whose parameters pass isMappable is taken, so
                // with several mappable overloads the choice is not defined.
                for(Method method : clazz.getMethods()) {
                    if(method.getName().equals(methodName) && isMappable(ddlNode, method, argumentTypes)) {
                        fMethod = method;
                        break;
                    }
                }
            }

            // A method that matched but is not static is still kept in fMethod, with the error
            // recorded beside it.
            if(fMethod == null) {
                errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotFound, XQEMessages.getCurrProductLocale(), nameParts[1]));
            }
            else if(!Modifier.isStatic(fMethod.getModifiers())) {
                errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotStatic, XQEMessages.getCurrProductLocale(), nameParts[1]));
            }

        }

        // Built even when errors were recorded; className, methodName and fMethod may then be
        // null. The errors travel with the object and are read by validate at lookup time.
        IUDFunction function = new UDJavaScalarFunction(jarName, className, methodName, ddlNode, fMethod, errors);

        return function;
    }

    private IUDFunction processJavaTableFunction(String jarName, SQLCreateFunction ddlNode) {
        // Follows the Java scalar path, and additionally requires the bound method to return
        // ResultSet.
        ErrorList errors = new ErrorList();

        String eName = ddlNode.getExternalName();
        String[] nameParts = checkJavaExternalName(eName, errors);

        Method fMethod = null;

        if(errors.size() == 0) {
            int idx = nameParts[1].lastIndexOf('.');
            String className = nameParts[1].substring(0, idx);
            String methodName = nameParts[1].substring(idx + 1);
            IDataType[] argumentTypes = ddlNode.getArgumentTypes();

            Class<?> clazz = null;
            try {
                clazz = Class.forName(className);
            }
            catch(ClassNotFoundException e) {
                errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_ClassNotFound, XQEMessages.getCurrProductLocale(), className));
            }
            if(clazz != null) {
                for(Method method : clazz.getMethods()) {
                    if(method.getName().equals(methodName) && isMappable(ddlNode, method, argumentTypes)) {
                        fMethod = method;
                        break;
                    }
                }
            }

            if(fMethod == null) {
                errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotFound, XQEMessages.getCurrProductLocale(), nameParts[1]));
            }
            else {
                if(!Modifier.isStatic(fMethod.getModifiers())) {
                    errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotStatic, XQEMessages.getCurrProductLocale(), nameParts[1]));
                }
                // An identity comparison, so a method declared to return a subtype of ResultSet is
                // rejected.
                if(fMethod.getReturnType() != ResultSet.class) {
                    errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_TableFunctionInvalidResultType, XQEMessages.getCurrProductLocale(),
                        nameParts[1]));
                }
            }
        }

        IUDFunction function = new UDJavaTableFunction(ddlNode, fMethod, errors);

        return function;
    }

    private IUDFunction processScriptFunction(JarFile jFile, SQLCreateFunction ddlNode) {
        // The name must be "thisjar:file!function". For "thisjar:lib/math.js!area", the script
        // entry "lib/math.js" is opened from this jar and "area" is the function to call.
        ErrorList errors = new ErrorList();

        String eName = ddlNode.getExternalName();
        String[] nameParts = checkScriptExternalName(eName, true, errors);
        InputStream is = null;

        String methodName = null;
        if(errors.size() == 0) {
            // nameParts is reused: after this split it holds the file name and the function name,
            // not the prefix and the rest.
            nameParts = nameParts[1].split(EXCLAMATION_POINT);
            String fileName = nameParts[0];
            methodName = nameParts[1];

            try {
                ZipEntry jEntry = jFile.getEntry(fileName);
                if(jEntry == null) {
                    errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_ScriptFileNotFound, XQEMessages.getCurrProductLocale(), fileName));
                }
                else {
                    is = jFile.getInputStream(jEntry);
                }
            }
            catch(IOException e) {
            }
        }

        IUDFunction function;
        // The same RowType test as for SQL and Java functions decides between a table and a scalar
        // script function.
        IDataType resultType = ddlNode.getDataType();
        if(resultType instanceof RowType) {
            function = new UDScriptTableFunction(ddlNode, is, methodName, errors);
        }
        else {
            function = new UDScriptScalarFunction(ddlNode, is, methodName, errors);
        }
        // The stream is closed as soon as the constructor returns, so whatever the function needs
        // from the script must be read during construction.
        try {
            if(is != null) {
                is.close();
            }
        }
        catch(IOException e) {
        }

        return function;
    }

    private IUDFunction processAggregate(JarFile jFile, SQLCreateFunction ddlNode) {
        // The language is upper-cased before comparing here, so a descriptor that says "java"
        // takes the Java aggregate path.
        String language = ddlNode.getLanguage().toUpperCase();

        if(language.equals(SQL)) {
            return processSQLAggregate(ddlNode);
        }
        if(language.equals(JAVA)) {
            return processJavaAggregate(ddlNode);
        }
        else {
            return processScriptAggregate(jFile, ddlNode);
        }
    }

    private IUDFunction processSQLAggregate(SQLCreateFunction ddlNode) {
        // SQL aggregates need no external lookup; the node alone defines them.
        return new UDSQLAggregateFunction(ddlNode);
    }

    private IUDFunction processJavaAggregate(SQLCreateFunction ddlNode) {
        // The external name is "thisjar:" plus a class name only, as in "thisjar:demo.SumAgg". The
        // name check still demands a dot, so the class must be in a package. The class supplies
        // static methods initialize(), iterate(state, args...), getResult(state) and
        // terminate(state), and optionally remove(state, args...).
        ErrorList errors = new ErrorList();

        String eName = ddlNode.getExternalName();
        String[] nameParts = checkJavaExternalName(eName, errors);

        Method initialize = null;
        Method iterate = null;
        Method remove = null;
        Method getResult = null;
        Method terminate = null;

        if(errors.size() == 0) {
            String className = nameParts[1];
            String fName = ddlNode.getFunctionName();

            Class<?> clazz = null;
            // Resolved through this class's own class loader, as on the scalar path.
            try {
                clazz = Class.forName(className);
            }
            catch(ClassNotFoundException e) {
                errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_ClassNotFound, XQEMessages.getCurrProductLocale(), className));
            }
            if(clazz != null) {
                String methodName = String.format(S_S, className, "initialize"); //$NON-NLS-1$
                try {
                    // A null parameter-type array asks for the method with no parameters.
                    // getDeclaredMethod sees only methods declared in the class itself, at any
                    // access level, and never inherited ones.
                    initialize = clazz.getDeclaredMethod("initialize", (Class<?>[]) null);
                }
                catch(NoSuchMethodException e) {
                    errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotFound, XQEMessages.getCurrProductLocale(), methodName));
                }
                if(initialize != null) {
                    if(!Modifier.isStatic(initialize.getModifiers())) {
                        errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotStatic, XQEMessages.getCurrProductLocale(), methodName));
                    }
                    Class<?> returnType = initialize.getReturnType();
                    // The state object returned by initialize must be serializable; a failure here
                    // is reported with the method-not-found message.
                    if(!isSerializable(returnType)) {
                        errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotFound, XQEMessages.getCurrProductLocale(), methodName));
                    }
                }

                // Takes the first declared method named getResult, whatever its parameters;
                // declared methods come in no fixed order, so overloads make the choice undefined.
                // Its parameter list is checked afterwards.
                for(Method method : clazz.getDeclaredMethods()) {
                    if(method.getName().equals("getResult")) {
                        getResult = method;
                        break;
                    }
                }
                methodName = String.format(S_S, className, "getResult"); //$NON-NLS-1$
                if(getResult == null) {
                    errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotFound, XQEMessages.getCurrProductLocale(), methodName));
                }
                else {
                    Class<?>[] argTypes = getResult.getParameterTypes();
                    if(argTypes.length != 1 || !isSerializable(argTypes[0])) {
                        errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotFound, XQEMessages.getCurrProductLocale(), methodName));
                    }
                    if(!Modifier.isStatic(getResult.getModifiers())) {
                        errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotStatic, XQEMessages.getCurrProductLocale(), methodName));
                    }
                    // The return type must be a class known to classMap: int or Integer passes,
                    // while a List, for example, is reported as an invalid aggregate result type.
                    Object resultType = classMap.get(getResult.getReturnType());
                    if(resultType == null) {
                        errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_AggregateFunctionInvalidResultType,
                            XQEMessages.getCurrProductLocale(), fName, getResult.getReturnType().getCanonicalName()));
                    }
                }

                for(Method method : clazz.getDeclaredMethods()) {
                    if(method.getName().equals("terminate")) {
                        terminate = method;
                        break;
                    }
                }
                methodName = String.format(S_S, className, "terminate"); //$NON-NLS-1$
                if(terminate == null) {
                    errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotFound, XQEMessages.getCurrProductLocale(), methodName));
                }
                else {
                    if(!Modifier.isStatic(terminate.getModifiers())) {
                        errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotStatic, XQEMessages.getCurrProductLocale(), methodName));
                    }
                    Class<?>[] argTypes = terminate.getParameterTypes();
                    if(argTypes.length != 1 || !isSerializable(argTypes[0])) {
                        errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotFound, XQEMessages.getCurrProductLocale(), methodName));
                    }
                }

                IDataType[] argumentTypes = ddlNode.getArgumentTypes();
                // iterate is matched with isMappable for AGGREGATE, which expects the state
                // parameter first, then one parameter for each declared argument. Unlike
                // initialize, getResult and terminate, iterate and remove are not checked for
                // static here.
                for(Method method : clazz.getDeclaredMethods()) {
                    if(method.getName().equals("iterate") && isMappable(ddlNode, method, argumentTypes)) {
                        iterate = method;
                        break;
                    }
                }
                methodName = String.format(S_S, className, "iterate"); //$NON-NLS-1$
                if(iterate == null) {
                    errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotFound, XQEMessages.getCurrProductLocale(), methodName));
                }

                // remove is optional: when no matching method exists it stays null and no error is
                // added.
                for(Method method : clazz.getDeclaredMethods()) {
                    if(method.getName().equals("remove") && isMappable(ddlNode, method, argumentTypes)) {
                        remove = method;
                        break;
                    }
                }
            }
        }

        // Any of the five methods may be null when errors were recorded; the error list tells the
        // function object whether it is usable.
        IUDFunction function = new UDJavaAggregateFunction(
            ddlNode,
            initialize,
            iterate,
            remove,
            getResult,
            terminate,
            errors);

        return function;
    }

    /**
     * A class counts as serializable when it implements Serializable directly, through a
     * superclass or through another interface; the Serializable interface itself is accepted.
     */
    private boolean isSerializable(Class<?> clazz) {
        boolean result = Serializable.class.isAssignableFrom(clazz);
        return result;
    }

    private IUDFunction processScriptAggregate(JarFile jFile, SQLCreateFunction ddlNode) {
        // Aggregate script names are checked without the "!" rule: everything after "thisjar:" is
        // the script entry, e.g. "thisjar:agg/sum.js", and no function name is extracted.
        ErrorList errors = new ErrorList();

        String eName = ddlNode.getExternalName();
        String[] nameParts = checkScriptExternalName(eName, false, errors);
        InputStream is = null;

        if(errors.size() == 0) {
            String fileName = nameParts[1];
            ZipEntry jEntry = jFile.getEntry(fileName);
            if(jEntry == null) {
                errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_ScriptFileNotFound, XQEMessages.getCurrProductLocale(), fileName));
            }
            else {
                try {
                    is = jFile.getInputStream(jEntry);
                }
                catch(IOException e) {
                }
            }
        }

        // As with scalar scripts, the stream is closed right after the constructor returns, so it
        // must be consumed during construction.
        IUDFunction function = new UDScriptAggregateFunction(ddlNode, is, errors);
        try {
            if(is != null) {
                is.close();
            }
        }
        catch(IOException e) {
        }

        return function;
    }

    // When the procedure declares result sets, the method takes one extra
    // trailing parameter that must be a ResultSet array.
    public IUDFunction processProcedure(SQLCreateFunction ddlNode) {
        // Binds to a public method of the named class, as on the scalar path. When the descriptor
        // allows result sets, e.g. two result sets and one INTEGER argument, the method must look
        // like m(int, ResultSet[]); isMappable enforces this.
        ErrorList errors = new ErrorList();
        String eName = ddlNode.getExternalName();
        String[] nameParts = checkJavaExternalName(eName, errors);

        Method fMethod = null;

        // Unlike the other Java paths this proceeds on a two-part name with a dot even when the
        // name check recorded an error.
        if(nameParts.length == 2 && nameParts[1].lastIndexOf('.') >= 0) {
            // Splitting at the last dot is safe here because the guard ensures a dot exists; a
            // leading dot gives an empty class name, which fails in Class.forName and is recorded.
            int idx = nameParts[1].lastIndexOf('.');
            String className = nameParts[1].substring(0, idx);
            String methodName = nameParts[1].substring(idx + 1);
            IDataType[] argumentTypes = ddlNode.getArgumentTypes();

            Class<?> clazz = null;
            try {
                clazz = Class.forName(className);
            }
            catch(ClassNotFoundException e) {
                errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_ClassNotFound, XQEMessages.getCurrProductLocale(), className));
            }
            if(clazz != null) {
                for(Method method : clazz.getMethods()) {
                    if(method.getName().equals(methodName) && isMappable(ddlNode, method, argumentTypes)) {
                        fMethod = method;
                        break;
                    }
                }
            }

            if(fMethod == null) {
                errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotFound, XQEMessages.getCurrProductLocale(), nameParts[1]));
            }
            else if(!Modifier.isStatic(fMethod.getModifiers())) {
                errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_MethodNotStatic, XQEMessages.getCurrProductLocale(), nameParts[1]));
            }
        }

        // Built even when errors exist, with fMethod possibly null; validate does not check
        // procedures, so the errors are left to UDProcedure.
        IUDFunction function = new UDProcedure(ddlNode, fMethod, errors);

        return function;
    }

    private String[] checkJavaExternalName(String eName, ErrorList errors) {
        // Returns the split parts whatever the outcome, so callers read nameParts[1] only after
        // confirming that no error was added. Parts after a second colon are ignored.
        // "thisjar:demo.Udf.f" passes; "demo.Udf.f" gives one part and fails.
        String[] nameParts = eName.split(COLON);

        if(nameParts.length < 2 || !nameParts[0].equals(THISJAR) || nameParts[1].lastIndexOf('.') < 0) {
            errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_InvalidExternalName, XQEMessages.getCurrProductLocale(), eName));
        }
        return nameParts;
    }

    private String[] checkScriptExternalName(String eName, boolean isScalarFunction, ErrorList errors) {
        // For scalar functions, the part after the colon must split into exactly two pieces on
        // "!". split drops trailing empty strings, so "a!" gives one piece and fails, "!b" gives
        // two and passes, and "a!b!c" gives three and fails.
        String[] nameParts = eName.split(COLON);
        boolean isValid = true;
        if(nameParts.length >= 2 && nameParts[0].equals(THISJAR)) {
            if(isScalarFunction) {
                isValid = nameParts[1].split(EXCLAMATION_POINT).length == 2;
            }
        }
        else {
            isValid = false;
        }

        if(!isValid) {
            errors.add(XQEMessages.getMessage(XQEMessageKeys.UDF_InvalidExternalName, XQEMessages.getCurrProductLocale(), eName));

        }

        return nameParts;
    }

    /**
     * Resolves built-ins only; the overloads that take argument types also reach user defined
     * functions.
     */
    public static IFunction getFunction(String name) {
        return getBuiltinFunction(name);
    }

    public static IFunction getBuiltinFunction(String name) {

        // Case 1, the function is shareable. Return the cached instance.
        IFunction result;
        // The cache key is the name as given; the scan below ignores case, but the caches do not.
        result = bifShareableDirectory.get(name);
        if(result != null) {
            return result;
        }

        // Case 2, the function is non shareable. Create a new instance for each call.
        Class<?> fClass = null;

        fClass = (Class<?>) bifNonShareableDirectory.get(name);
        if(fClass != null) {
            try {
                // A non-shareable function gets a fresh instance each call. If instantiation
                // throws, null is returned and the class stays registered.
                result = (IFunction) fClass.newInstance();
            }
            catch(Exception e) {
                result = null;
            }
            return result;
        }

        // Case 3. Need to scan for the function.
        int nPackages = bifClasses.size();
        // The outer loop stops once a class is found, and the inner break ends the scan of the
        // current array, so the first match in list order wins.
        for(int i = 0; i < nPackages && fClass == null; i++) {
            Class<?>[] classes = bifClasses.get(i);
            int nFunctions = classes.length;
            for(int j = 0; j < nFunctions; j++) {
                String className = classes[j].getName();
                // Compares the text after the last dot of the class name; for a class named
                // demo.fn.Upper, the names "upper" and "UPPER" both match.
                String simpleName = className.substring(className.lastIndexOf('.') + 1);
                if(simpleName.equalsIgnoreCase(name)) {
                    fClass = classes[j];
                    break;
                }
            }
        }

        if(fClass == null) {
            return null;
        }

        try {
            // newInstance needs an accessible no-argument constructor. Any failure returns null
            // without caching, so the next call scans again.
            result = (IFunction) fClass.newInstance();
        }
        catch(Exception e) {
            result = null;
        }
        if(result != null) {
            // The new instance decides whether it is cached for sharing or whether only its class
            // is kept for future instantiation.
            if(result.isShareable()) {
                bifShareableDirectory.put(name, result);

            }
            else {
                bifNonShareableDirectory.put(name, fClass);
            }
        }
        return result;
    }

    /**
     * Returns the live list, not a copy; changes made by a caller affect later lookups.
     */
    public static List<Class<?>[]> getBuiltInFunctionClassList() {
        return bifClasses;
    }

    /**
     * The argument types are ignored; built-in lookup is by name alone.
     */
    public static IFunction getBuiltinFunction(String name, IDataType[] argTypes) {
        return getBuiltinFunction(name);
    }

    // Looks up a built-in function first, then a user defined one.
    // A user defined function is validated and throws if it is not valid.
    public static IFunction getFunction(String name, IDataType[] argTypes) {
        IFunction result;

        // The built-in lookup comes first, so a user defined function with a built-in's name is
        // reachable only through the overload whose flag selects user defined functions.
        result = getBuiltinFunction(name);
        if(result == null) {
            result = getUserDefinedFunction(name, argTypes);
        }
        return result;
    }

    // Looks up either a user defined or a built-in function, as selected by udf.
    public static IFunction getFunction(String name, IDataType[] argTypes, boolean udf) {
        IFunction result;

        if(udf) {
            result = getUserDefinedFunction(name, argTypes);
        }
        else {
            result = getBuiltinFunction(name);
        }
        return result;
    }

    public static IFunction getUserDefinedFunction(String name, IDataType[] argTypes) {
        // Null entries in the caller's array are replaced in place with the object type, so the
        // caller sees the change after the call.
        if(argTypes != null) {
            for(int i = 0; i < argTypes.length; i++) {
                if(argTypes[i] == null) {
                    argTypes[i] = DataTypeFactory.getObjectType();
                }
            }
        }

        List<IUDFunction> fList = udfDirectory.get(name.toLowerCase());
        if(fList != null) {
            // A null argument array picks the first registered function with no arguments; if none
            // exists, findBestFit is still tried with null.
            if(argTypes == null) { // no argument types, look for a function without arguments
                for(IUDFunction function : fList) {
                    if(function.getArgumentCount() == 0) {
                        return validate(function);
                    }
                }
            }
            IFunction function = findBestFit(CollectionCast.upcast(fList, IFunction.class), argTypes);

            if(function != null) {
                return validate(function);
            }
        }
        return null;
    }

    private static IFunction validate(IFunction function) {
        // Only functions that keep state are checked. An invalid one throws with its messages
        // joined, each preceded by a newline. The scalar test comes first, then aggregate, then
        // table; an invalid function that is none of these is returned unchanged.
        if(function instanceof IFunctionState) {
            IFunctionState func = (IFunctionState) function;
            if(!func.isValid()) {
                ErrorList errors = func.getErrors();
                StringBuilder msgBuilder = new StringBuilder();
                for(String error : errors) {
                    msgBuilder.append("\n");
                    msgBuilder.append(error);
                }
                String message = msgBuilder.toString();
                if(function.isScalarFunction()) {
                    throw new XQERuntimeException(XQEMessageKeys.UDF_ScalarFunctionNotValid, function.getName(), message);
                }
                if(function.isAggregate()) {
                    throw new XQERuntimeException(XQEMessageKeys.UDF_AggregateFunctionNotValid, function.getName(), message);
                }
                if(function.isTableFunction()) {
                    throw new XQERuntimeException(XQEMessageKeys.UDF_TableFunctionNotValid, function.getName(), message);
                }
            }
        }
        return function;
    }

    // Picks the matching function with the lowest non-negative signature rank.
    private static IFunction findBestFit(List<IFunction> fList, IDataType[] argTypes) {
        // A bestRank of -1 means no candidate yet. A later function replaces the best only with a
        // strictly lower rank, so ties keep the earlier one: ranks 3, 1, 1 select the second
        // function in the list.
        int bestRank = -1;
        IFunction bestMatch = null;

        for(IFunction function : fList) {
            if(function.hasSignature(argTypes, false)) {
                int rank = function.getSignatureRank(argTypes);
                if(rank < 0) {
                    continue;
                }
                if(bestRank >= 0 && rank >= bestRank) {
                    continue;
                }
                bestRank = rank;
                bestMatch = function;
            }
        }

        return bestMatch;
    }

    public static IUDFunction getUserDefinedFunction(String mangledName) {
        // Reverses the "__name_index" format from registerFunction, splitting at the last
        // underscore so names may contain underscores: "__my_fn_2" gives name "my_fn" and index 2,
        // looked up under the lower-cased name.
        String name = mangledName.substring(2, mangledName.lastIndexOf('_'));
        int id = Integer.valueOf(mangledName.substring(mangledName.lastIndexOf('_') + 1));
        List<IUDFunction> fList = udfDirectory.get(name.toLowerCase());
        return fList.get(id);
    }

    public static IFunction getUserDefinedProcedure(String name, IDataType[] argTypes) {
        // Returns the first procedure in registration order whose signature matches, with no
        // ranking; other function kinds under the same name are skipped.
        List<IUDFunction> fList = udfDirectory.get(name.toLowerCase());
        if(fList != null) {
            for(IUDFunction function : fList) {
                if(function instanceof UDProcedure && function.hasSignature(argTypes)) {
                    return function;
                }
            }
        }
        return null;
    }

    private static void registerFunction(IUDFunction function) {
        // The directory key is lower-cased, but the mangled name keeps the original case. Its
        // number is the list size before adding, so it equals the new entry's index; lists are
        // only appended to here, so indices stay valid.
        String fName = function.getName().toLowerCase();
        List<IUDFunction> fList = udfDirectory.get(fName);
        if(fList == null) {
            fList = new ArrayList<IUDFunction>();
            udfDirectory.put(fName, fList);
        }
        function.setMangledName(String.format("__%s_%d", function.getName(), fList.size()));
        fList.add(function);
    }

    private static boolean isMappable(SQLCreateFunction fNode, Method fMethod, IDataType[] argumentTypes) {
        // Checks parameter counts first, because argumentsAreCompatible indexes the method's
        // parameters by the declared arguments plus an offset. Any other subtype is accepted
        // without checks.
        Class<?>[] argTypes = fMethod.getParameterTypes();

        switch(fNode.getSubType()) {
            case FUNCTION:
                if(argTypes.length != argumentTypes.length) {
                    return false;
                }

                return argumentsAreCompatible(fMethod, argTypes, argumentTypes, 0);

            case AGGREGATE:
                // Aggregate methods take one extra leading parameter, the serializable state from
                // initialize: two declared arguments require three parameters.
                if(argTypes.length != argumentTypes.length + 1) {
                    return false;
                }
                if(!Serializable.class.isAssignableFrom(argTypes[0])) {
                    return false;
                }

                return argumentsAreCompatible(fMethod, argTypes, argumentTypes, 1);

            case PROCEDURE:
                // Without result sets the counts must be equal; with any allowed result sets,
                // exactly one extra trailing parameter is required.
                if(fNode.getMaxResultSets() == 0) {
                    if(argTypes.length != argumentTypes.length) {
                        return false;
                    }
                }
                else {
                    if(argTypes.length != argumentTypes.length + 1) {
                        return false;
                    }
                }

                if(!argumentsAreCompatible(fMethod, argTypes, argumentTypes, 0)) {
                    return false;
                }
                // Checks the trailing parameter, if any: it must be an array whose component type
                // is exactly ResultSet.
                for(int j = argumentTypes.length; j < argTypes.length; j++) {
                    Class<?> argType = argTypes[j];
                    if(!argType.isArray() || argType.getComponentType() != ResultSet.class) {
                        return false;
                    }
                }
                break;
                
            default:
                break;
        }
        return true;
    }

    private static boolean argumentsAreCompatible(Method fMethod, Class<?>[] argTypes, IDataType[] argumentTypes, int start) {
        // start skips leading parameters not bound to arguments: 1 for the aggregate state, 0
        // otherwise. Each argument's class list must contain one entry that equals the parameter
        // class, is assignable to or from it, or matches the special cases below.
        for(int j = 0; j < argumentTypes.length; j++) {
            Class<?> argType = argTypes[j + start];
            byte cclTypeCode = argumentTypes[j].getCCLTypeCode();
            Class<?>[] types = null;
            // The variant code carries no concrete type, so its subtype picks the candidate
            // classes instead.
            if(cclTypeCode == DataTypeCode.CCLDTYPEVARIANT) {
                types = subTypeMap.get(argumentTypes[j].getSubType());
            }
            else {
                types = typeMap.get(argumentTypes[j].getCCLTypeCode());
            }

            boolean mappable = false;
            for(int k = 0; k < types.length; k++) {
                // The Object fallback matters for classes unknown to classMap that Object does not
                // already cover, such as primitive byte: a byte parameter binds to an argument of
                // code 105. In a varargs method, a String[] parameter binds to a code 45 argument
                // because its component type is String.
                if(types[k] == argType || types[k].isAssignableFrom(argType) || argType.isAssignableFrom(types[k])
                    || (classMap.get(argType) == null && types[k] == Object.class)
                    || (fMethod.isVarArgs() && argType.isArray() && argType.getComponentType() == types[k])) {
                    mappable = true;
                    break;
                }
            }
            if(!mappable) {
                return false;
            }
        }
        return true;
    }

    public static boolean isUserDefinedAggregate(String functionName, IDataType[] argTypes) {
        // The name is used as the key exactly as passed, while registered keys are lower-cased, so
        // callers must pass a lower-case name to find anything.
        List<IUDFunction> fList = udfDirectory.get(functionName);
        if(fList != null) {
            for(IUDFunction function : fList) {
                // True as soon as any aggregate under the name accepts the argument types; other
                // kinds under the same name are ignored.
                if(function.isAggregate() && function.hasSignature(argTypes)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Returns all registered user defined functions that are not SQL functions.
    public static List<IUDFunction> getUserDefinedFunctions() {
        // Builds a new list on each call, but holds the same function objects as the directory.
        // Hashtable iteration gives no fixed order across names.
        List<IUDFunction> result = new ArrayList<IUDFunction>();
        Iterator<Map.Entry<String, List<IUDFunction>>> it = udfDirectory.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, List<IUDFunction>> entry = it.next();
            List<IUDFunction> functions = entry.getValue();
            for(IUDFunction function : functions) {
                if(function.isSQLFunction()) {
                    continue;
                }
                result.add(function);
            }
        }
        return result;
    }

    public static List<IUDFunction> getUserDefinedFunctions(String name) {
        // Returns the live list stored in the directory, or null when the name is unknown; keys
        // are lower-cased, so the name must be lower-case to match.
        return udfDirectory.get(name);
    }

}
