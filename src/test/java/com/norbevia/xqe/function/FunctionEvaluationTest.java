/*
 * Starts the query service once on a temporary configuration folder and sets up one request and
 * one data context, which all tests share through static fields. The context is popped and the
 * service stopped after all tests. Scalar functions go through call, which takes the argument
 * types from the argument values and asks the function for its result type. It then creates a
 * value of that type and has execute write into it. Aggregates are driven directly through
 * initialize, iterate, remove, getResult and terminate on one state object.
 */
package com.norbevia.xqe.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.VarcharValue;
import com.norbevia.xqe.function.character.Trim;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Built-in functions evaluated as the run tree evaluates them, with the query service started and
 * a request's data context: the function is looked up by name in the registry, a scalar (XML, JSON)
 * is executed on its evaluated arguments, an aggregate is driven row by row as the set function
 * node drives it (initialize, iterate, getResult, terminate).
 */
class FunctionEvaluationTest
{
    /**
     * This field is static so it is filled before startService writes the configuration file into
     * it.
     */
    @TempDir
    static Path config;

    /**
     * The data context is pushed in startService, used by every function call, and popped in
     * stopService before the service stops.
     */
    private static XDataContext data;

    private static ExecutionEnvironment env;

    @BeforeAll
    static void startService() throws Exception
    {
        // The property is set only when absent, so test classes in the same run share one key
        // file.
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        Files.writeString(config.resolve("xqe.config.xml"), "<configuration><DependencyInjection><CryptoProvider name='"
            + CAMCryptoProvider.class.getName() + "'/></DependencyInjection></configuration>");
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        XQEService.initialize();
        RequestEnvironment request = new RequestEnvironment();
        request.setSessionContextID("function-evaluation-test");
        QueryEngine.getInstance().configureRequestEnvironment(request);
        QueryEngine.getInstance().configureMultiRequestContext(request, null);
        env = request.getExecutionEnvironment();
        data = env.pushDataContext();
    }

    @AfterAll
    static void stopService()
    {
        env.popDataContext(data);
        XQEService.terminate();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    /**
     * Builds a varchar argument. A null here gives a SQL null value rather than a Java null, so
     * the function sees a null as a query would pass it.
     */
    private static Value text(String s)
    {
        VarcharValue value = DataValueFactory.createVarcharValue();
        if (s == null) {
            value.setNull();
        }
        else {
            value.set(s);
        }
        return value;
    }

    /**
     * Works like text but for integer arguments; the boxed Integer lets callers ask for a null.
     */
    private static Value integer(Integer i)
    {
        Value value = DataValueFactory.createIntegerValue();
        if (i == null) {
            value.setNull();
        }
        else {
            value.set(i.intValue());
        }
        return value;
    }

    /**
     * Looks the function up among the built-ins by name and casts it to a scalar function, so only
     * scalar function names can be passed here.
     */
    private static IValue call(String name, Value... args)
    {
        IScalarFunction function = (IScalarFunction) FunctionManager.getBuiltinFunction(name);
        IDataType[] types = new IDataType[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getDataType();
        }
        IValue result = function.getResultDataType(types).createValue();
        function.execute(data, new ArgumentList(args), result);
        return result;
    }

    @Test
    void xmlQueryOnAParsedDocument()
    {
        // XMLParse turns the text into an XML value, which XMLQuery then queries. The other
        // arguments are passed as SQL nulls.
        Value cities = (Value) call("XMLParse", text("DOCUMENT"),
            text("<cities> <city id='1'>Oslo</city> <city id='2'>Lima</city> </cities>"), text("STRIP"));
        // The query picks the city whose id attribute is 2, so the result is that element's text.
        IValue lima = call("XMLQuery", text("for $c in /cities/city where $c/@id = 2 return string($c)"), text(null),
            cities, text(null), text(null));
        assertEquals("Lima", lima.toString());
        // XMLElement with a name, content and null for the other arguments gives a bare element
        // with no attributes.
        assertEquals("<city>Oslo</city>", call("XMLElement", text("city"), text(null), text(null), text(null), text("Oslo")).toString());
    }

    @Test
    void xmlForestDeclaresTheNamespacesOfXMLNamespaces()
    {
        // The namespace value passed as XMLForest's first argument becomes a default namespace
        // declaration on the element. That element is named by the argument after its content.
        Value namespaces = (Value) call("XMLNamespaces", text("urn:cities"), text(null));
        assertEquals("<city xmlns=\"urn:cities\">Oslo</city>",
            call("XMLForest", namespaces, text("Oslo"), text("city")).toString());
    }

    @Test
    void nullOnNullElementWithNullContentIsNullAndSerializesToNull()
    {
        // With NULL ON NULL and only null content, the element is SQL null, and serializing it
        // keeps the null.
        Value element = (Value) call("XMLElement", text("city"), text("NULL ON NULL"), text(null), text(null), text(null));
        assertTrue(element.isNull());
        assertTrue(call("XMLSerialize", DataValueFactory.createIntegerValue(0), element).isNull());
    }

    @Test
    void jsonValueAndItsErrorClause()
    {
        String doc = "{\"city\":{\"name\":\"Oslo\",\"zip\":[150,151]}}";
        // The array index is zero-based, so zip[1] picks the second item, 151.
        assertEquals("151", call("JSONValue", text(doc), text("$.city.zip[1]"), text(null)).toString());
        // With a null error clause, unparsable JSON gives null; ERROR ON ERROR makes the same
        // input throw.
        assertTrue(call("JSONValue", text("{broken"), text("$.city"), text(null)).isNull());
        assertThrows(RuntimeException.class, () -> call("JSONValue", text("{broken"), text("$.city"), text("ERROR ON ERROR")));
    }

    @Test
    void jsonValueWithoutTheOptionalErrorClause()
    {
        // The error clause argument may be left out entirely, with the same null result on bad
        // input.
        assertEquals("Oslo", call("JSONValue", text("{\"city\":\"Oslo\"}"), text("$.city")).toString());
        assertTrue(call("JSONValue", text("{broken"), text("$.city")).isNull());
    }

    @Test
    void likeWithADoubledEscapeCharacter()
    {
        // "!!" stands for one "!", so a "%" after it is still a wildcard and "!!!%" is "!%"; "++"
        // stands for one "+".
        assertEquals("TRUE", call("Like", text("50! off"), text("50!!%"), text("!")).toString());
        assertEquals("TRUE", call("Like", text("50!%"), text("50!!!%"), text("!")).toString());
        assertEquals("TRUE", call("Like", text("C++ 17"), text("C++++%"), text("+")).toString());
    }

    @Test
    void weeksBetweenCountsWholeWeeks()
    {
        // The first date is a Wednesday, the second the Tuesday six days later, and the third the
        // Wednesday seven days later.
        DateValue wednesday = DataValueFactory.createDateValue();
        wednesday.set("2024-01-03");
        DateValue tuesday = DataValueFactory.createDateValue();
        tuesday.set("2024-01-09");
        DateValue nextWednesday = DataValueFactory.createDateValue();
        nextWednesday.set("2024-01-10");
        // With the later date first, six days count as 0 weeks and seven days as 1, so only whole
        // weeks count.
        assertEquals("0", call("WeeksBetween", tuesday, wednesday).toString());
        assertEquals("1", call("WeeksBetween", nextWednesday, wednesday).toString());
    }

    @Test
    void trimWithASpecificationAndNoCharacter()
    {
        IntegerValue leading = DataValueFactory.createIntegerValue();
        // With LEADING and no trim character, only the leading spaces go and the two trailing
        // spaces stay.
        leading.set(Trim.LEADING);
        assertEquals("Oslo  ", call("Trim", leading, text("  Oslo  ")).toString());
    }

    @Test
    void approximateDistinctCountSkipsNulls()
    {
        ISetFunction count = (ISetFunction) FunctionManager.getBuiltinFunction("ApproxCountDistinct");
        // The result type is asked for with one varchar argument type, and the same type then
        // creates the result value.
        IDataType type = count.getResultDataType(new IDataType[] { text("").getDataType() });
        ISetFunctionState state = count.initialize(data, null, type);
        // There are six rows: one null, and three distinct cities among the other five.
        for (String city : new String[] { "Oslo", "Lima", null, "Oslo", "Kyiv", "Lima" }) {
            count.iterate(data, state, new ArgumentList(new Value[] { text(city) }));
        }
        IValue result = type.createValue();
        count.getResult(data, state, result);
        count.terminate(data, state);
        // The result is 3 distinct cities. The state's count is 5 because the null row is not
        // counted.
        assertEquals("3", result.toString());
        assertEquals(5, state.getCount());
    }

    @Test
    void regexFunctionsCountTheStartInTheTextAndFindNothingPastItsEnd()
    {
        // The start of 3 is a character position counted from 1, so the search begins at the b
        // after the ampersand.
        assertEquals("b", call("SubstringRegex", text("[a-z]"), text("a&b"), integer(3)).toString());
        // A start of 6 lies past the end of the three-character text. SubstringRegex gives null,
        // and OccurrencesRegex and PositionRegex give 0.
        assertTrue(call("SubstringRegex", text("a"), text("abc"), integer(6)).isNull());
        assertEquals("0", call("OccurrencesRegex", text("a"), text("abc"), integer(6)).toString());
        assertEquals("0", call("PositionRegex", text(null), text("a"), text("abc"), integer(6)).toString());
    }

    @Test
    void anyAndEveryForgetATrueRowThatLeavesTheWindow()
    {
        ISetFunction any = (ISetFunction) FunctionManager.getBuiltinFunction("Any");
        ISetFunction every = (ISetFunction) FunctionManager.getBuiltinFunction("Every");
        for (ISetFunction function : new ISetFunction[] { any, every }) {
            IDataType type = function.getResultDataType(new IDataType[] { BooleanValue.TRUE.getDataType() });
            ISetFunctionState state = function.initialize(data, null, type);
            // Any sees TRUE then FALSE, while Every sees TRUE twice. Removing the first TRUE
            // leaves FALSE for Any and TRUE for Every, so only Every returns true.
            Value second = function == any ? BooleanValue.FALSE : BooleanValue.TRUE;
            function.iterate(data, state, new ArgumentList(new Value[] { BooleanValue.TRUE }));
            function.iterate(data, state, new ArgumentList(new Value[] { second }));
            function.remove(data, state, new ArgumentList(new Value[] { BooleanValue.TRUE }));
            IValue result = type.createValue();
            function.getResult(data, state, result);
            assertEquals(function == every, ((Value) result).getBoolean(), function.getName());
        }
    }

    @Test
    void leadIgnoringNullsGivesTheNextValueToRowsBeforeTheLastOne()
    {
        ISetFunction lead = (ISetFunction) FunctionManager.getBuiltinFunction("Lead");
        Integer[] values = { 5, null, null, 7 };
        Value[][] rows = new Value[values.length][];
        for (int i = 0; i < rows.length; i++) {
            // Each row passes the value, an offset of 1, a default of 0 and IGNORE NULLS.
            // initialize is also given the first row's arguments.
            rows[i] = new Value[] { integer(values[i]), integer(1), integer(0), text("IGNORE NULLS") };
        }
        IDataType type = lead.getResultDataType(new IDataType[] { integer(0).getDataType() });
        ISetFunctionState state = lead.initialize(data, new ArgumentList(rows[0]), type);
        for (Value[] row : rows) {
            lead.iterate(data, state, new ArgumentList(row));
        }
        StringBuilder results = new StringBuilder();
        // getResult is called once per row, in row order, after all rows have been iterated.
        for (int i = 0; i < rows.length; i++) {
            IValue result = type.createValue();
            lead.getResult(data, state, result);
            results.append(result).append(' ');
        }
        // Ignoring nulls, the next non-null value after the 5 and after each null is 7. The last
        // row has no next value, so it gets the default 0.
        assertEquals("7 7 7 0 ", results.toString());
    }

    @Test
    void correlationWithoutACompletePairIsNull()
    {
        ISetFunction corr = (ISetFunction) FunctionManager.getBuiltinFunction("Corr");
        IDataType number = integer(0).getDataType();
        IDataType type = corr.getResultDataType(new IDataType[] { number, number });
        ISetFunctionState state = corr.initialize(data, null, type);
        // Each row has one null side, so there is no complete pair and the correlation is null.
        corr.iterate(data, state, new ArgumentList(new Value[] { integer(1), integer(null) }));
        corr.iterate(data, state, new ArgumentList(new Value[] { integer(null), integer(2) }));
        IValue result = type.createValue();
        corr.getResult(data, state, result);
        assertTrue(result.isNull());
    }

    @Test
    void correlationOfPairsMovingInOppositeDirectionsIsNegative()
    {
        ISetFunction corr = (ISetFunction) FunctionManager.getBuiltinFunction("Corr");
        IDataType number = integer(0).getDataType();
        IDataType type = corr.getResultDataType(new IDataType[] { number, number });
        ISetFunctionState state = corr.initialize(data, null, type);
        // x from 1 to 3 gives the pairs (8,1), (6,2), (4,3). The first value falls by 2 as the
        // second rises by 1, an exact negative line, so the correlation is -1.
        for (int x = 1; x <= 3; x++) {
            corr.iterate(data, state, new ArgumentList(new Value[] { integer(10 - 2 * x), integer(x) }));
        }
        IValue result = type.createValue();
        corr.getResult(data, state, result);
        assertEquals(-1.0, ((Value) result).getDouble(), 1e-9);
    }

    @Test
    void countKeepsItsValueWhenANullRowLeavesTheWindow()
    {
        ISetFunction count = (ISetFunction) FunctionManager.getBuiltinFunction("Count");
        IDataType type = count.getResultDataType(new IDataType[] { text("").getDataType() });
        ISetFunctionState state = count.initialize(data, null, type);
        // One null and two cities give a count of 2. Removing the null row takes nothing off, so
        // the count stays at 2.
        for (String city : new String[] { null, "Oslo", "Lima" }) {
            count.iterate(data, state, new ArgumentList(new Value[] { text(city) }));
        }
        count.remove(data, state, new ArgumentList(new Value[] { text(null) }));
        IValue result = type.createValue();
        count.getResult(data, state, result);
        assertEquals("2", result.toString());
    }

    @Test
    void jsonObjectAggWritesTextValuesAsJSONStrings()
    {
        ISetFunction agg = (ISetFunction) FunctionManager.getBuiltinFunction("JSONObjectAgg");
        IDataType type = agg.getResultDataType(new IDataType[] { text("").getDataType(), text("").getDataType() });
        ISetFunctionState state = agg.initialize(data, null, type);
        // The double quotes in the text value are escaped inside a JSON string, and the integer is
        // written as a bare number. The pairs are joined by a comma and a space.
        agg.iterate(data, state, new ArgumentList(new Value[] { text("city"), text("Oslo \"Centre\"") }));
        agg.iterate(data, state, new ArgumentList(new Value[] { text("zip"), integer(150) }));
        IValue result = type.createValue();
        agg.getResult(data, state, result);
        agg.terminate(data, state);
        assertEquals("{\"city\":\"Oslo \\\"Centre\\\"\", \"zip\":150}", result.toString());
    }
}
