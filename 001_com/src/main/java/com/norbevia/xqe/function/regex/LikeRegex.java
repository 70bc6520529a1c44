/*
 * Answers whether a text value matches a regular expression by running a prepared XQuery matches()
 * call. A class-wide session, static context and two prepared queries are built once when the
 * class loads and are shared by every instance. Each execute call binds the input, the pattern
 * and, when a third argument is given, the flags into a fresh dynamic context. It then runs the
 * matching query and turns the serialized result into a boolean. A null input or pattern gives a
 * null result.
 */
package com.norbevia.xqe.function.regex;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.conditional.Like;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.CursorFactory;
import com.ibm.xml.xci.RequestInfo;
import com.ibm.xml.xci.SessionContext;
import com.ibm.xml.xci.VolatileCData;
import com.ibm.xml.xci.exec.BasicMutableDynamicContext;
import com.ibm.xml.xci.exec.BasicStaticContext;
import com.ibm.xml.xci.exec.DynamicContext;
import com.ibm.xml.xci.exec.Executable;
import com.ibm.xml.xci.exec.Preparer;
import com.ibm.xml.xci.exec.StaticContext;
import com.ibm.xml.xci.serializer.SerializeParamValue;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * This class implements the like_regex function and utilizes XQuery to
 * implement the regular expression searching.
 *
 */
public class LikeRegex extends Like {

    /**
     * Slot 0 takes two arguments and slot 1 adds flags; execute picks the slot from the argument
     * count, so this order must be kept.
     */
    private static final String[] XQUERY = { "matches($s, $p)", "matches($s, $p, $f)" };

    /**
     * Shared by every instance and every call; the factory, the static context and the prepared
     * queries below all come from this session.
     */
    private static SessionContext session = new SessionContext((ClassLoader)null);
    private static CursorFactory factory = session.getSimpleDataFactory();
    private static StaticContext staticCxt = new BasicStaticContext(session.getTypeRegistry());
    private static QName inputName;
    private static QName patternName;
    private static QName flagsName;
    private static Preparer preparer;
    private static Map<String, Object> properties;
    private static Executable[] queries;


    static {

        staticCxt.setLanguageTypeAndVersion(1);
        // The process working directory serves as the base URI for the prepared queries.
        staticCxt.setBaseURI(System.getProperty("user.dir"));
        // These names must match the $s, $p and $f variables used in XQUERY.
        inputName = new QName("s");
        patternName = new QName("p");
        flagsName = new QName("f");
        preparer = session.getPreparer(RequestInfo.XQuery);
        properties = new HashMap<String, Object>();
        // Options passed to serialize when execute reads the query result.
        properties.put("omit-xml-declaration", Boolean.TRUE);
        properties.put("method", SerializeParamValue.METHOD_XML);
        properties.put("indent", Boolean.FALSE);
        queries = new Executable[2];

        // Preparing both queries here means each call only binds variables and executes.
        for (int i = 0; i < XQUERY.length; ++i) {
            queries[i] = preparer.prepare(XQUERY[i], staticCxt, -1);
        }
    }

    /**
     * Constructor
     */
    public LikeRegex() {
        super("LikeRegex","like_regex");
    }


    /**
     * Execution function
     *
     * @param context the query context
     * @param pEvaluator the parameter evaluator
     * @param outputArg the output data abstraction
     * @throws com.norbevia.xqe.exception.XQERuntimeException
     */
    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator,
                        IValue outputArg)  throws XQERuntimeException {

        IValue input = pEvaluator.getParameter(context, 0);
        IValue pattern = pEvaluator.getParameter(context, 1);
        Value output = (Value) outputArg;

        if (!input.isNull() && !pattern.isNull()) {

            // 0 selects the query without flags, 1 the query with flags
            int index = pEvaluator.getParameterCount() - 2;
            // A new dynamic context per call keeps one call's bindings out of the next, while the
            // static context stays shared.
            DynamicContext dynamicCxt = new BasicMutableDynamicContext(session, staticCxt);
            dynamicCxt.bindVariable(inputName, factory.sequence(((Value)input).getString(), null, false));
            dynamicCxt.bindVariable(patternName, factory.sequence(((Value)pattern).getString(), null, false));

            // $f is bound only for the flag query; with two arguments index is 0 and that query
            // never refers to $f.
            if (index > 0) {
                TextValue flags = (TextValue) pEvaluator.getParameter(context, MAX_ARGS - 1);
                dynamicCxt.bindVariable(flagsName, factory.sequence(flags.getString(), null, false));
            }

            Cursor result = queries[index].execute(null, dynamicCxt, Cursor.RANDOM_ACCESS, null);
            VolatileCData matches = result.serialize(properties);

            if (matches.getBoolean(1)) {
                output.set(BooleanValue.TRUE);
            } else {
                output.set(BooleanValue.FALSE);
            }

            // The cursor is released once its value has been copied to output.
            result.release();
            return;
        }

        // Reached when the input or the pattern is null; no query runs.
        output.setNull();
    }
}
