/*
 * Builds jar files that hold an SQLJ deployment descriptor, hands each to
 * FunctionManager.processJarFile, and checks the returned error list and the functions it
 * registered. The descriptor's CREATE FUNCTION, PROCEDURE and AGGREGATE statements name Java
 * methods or classes through thisjar references; the nested Sums and RunningSum classes serve as
 * such targets. Registered functions are then found by name and argument types and executed as the
 * run tree executes a scalar function. Each test writes into its own temporary folder, but all
 * registrations go to the one FunctionManager instance, and the tests use distinct function names.
 */
package com.norbevia.xqe.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.VarcharValue;

/**
 * The engine's function registry: a UDF jar (its deployment descriptor named in the manifest) is
 * loaded by FunctionManager, the functions are looked up by name and argument types as the
 * planner does, and called as the run tree calls a scalar function, with the arguments in an
 * ArgumentList and the result written into a value of the function's result type.
 */
class FunctionManagerTest
{
  /**
   * These are the argument types used when looking up functions with timestamp and double
   * parameters.
   */
  private static final IDataType TS = DataTypeFactory.getTimestampType();
  private static final IDataType DOUBLE = DataTypeFactory.getDoubleType();

  @TempDir
  Path dir;

  /**
   * The manifest marks META-INF/functions.sql as the deployment descriptor through the
   * SQLJDeploymentDescriptor attribute. Passing the manifest to the JarOutputStream constructor
   * writes it before the descriptor entry. The returned list holds the load errors and is empty
   * when every statement loaded.
   */
  private List<String> install(String jarName, String descriptor) throws IOException
  {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    Attributes entry = new Attributes();
    entry.putValue("SQLJDeploymentDescriptor", "TRUE");
    manifest.getEntries().put("META-INF/functions.sql", entry);
    Path jar = dir.resolve(jarName);
    try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file, manifest)) {
      out.putNextEntry(new JarEntry("META-INF/functions.sql"));
      out.write(descriptor.getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }
    return FunctionManager.getInstance().processJarFile(jar.toString());
  }

  /**
   * The function is chosen by name and argument types, as the planner chooses it. execute is
   * passed no data context here.
   */
  private static IValue call(String name, IDataType[] types, Value... args)
  {
    IScalarFunction function = (IScalarFunction) FunctionManager.getFunction(name, types);
    IValue result = function.getResultDataType(types).createValue();
    function.execute(null, new ArgumentList(args), result);
    return result;
  }

  private static TimestampValue ts(String text)
  {
    TimestampValue value = DataValueFactory.createTimestampValue();
    value.set(text);
    return value;
  }

  private static DoubleValue dbl(double d)
  {
    DoubleValue value = DataValueFactory.createDoubleValue();
    value.set(d);
    return value;
  }

  @Test
  void loadsAndCallsTheTemporalGeometryAndProductsFunctions() throws Exception
  {
    List<String> errors = install("functions.jar",
        "CREATE FUNCTION period_contains(timestamp, timestamp, timestamp, timestamp) RETURNS integer\n"
        + "  LANGUAGE JAVA EXTERNAL NAME 'thisjar:com.norbevia.xqe.function.udf.builtin.Temporal.contains';\n"
        + "CREATE FUNCTION make_point(double, double) RETURNS varchar(40)\n"
        + "  LANGUAGE JAVA EXTERNAL NAME 'thisjar:udf.Geometry.getPoint';\n"
        + "CREATE FUNCTION products() RETURNS TABLE(category varchar(20), subcategory varchar(20),\n"
        + "  family varchar(20), product varchar(40), price double)\n"
        + "  LANGUAGE JAVA EXTERNAL NAME 'thisjar:udf.Products.enumerate';\n");
    // An empty error list means all three statements loaded.
    assertEquals(List.of(), errors);

    IFunction products = FunctionManager.getUserDefinedFunction("products", null);
    // The table function's result type is a ROW of the declared columns, with double shown as
    // DOUBLE PRECISION.
    assertTrue(products.isTableFunction());
    assertEquals("ROW(\"category\" VARCHAR(20), \"subcategory\" VARCHAR(20), \"family\" VARCHAR(20), "
        + "\"product\" VARCHAR(40), \"price\" DOUBLE PRECISION)", products.getResultDataType(null).toString());

    IDataType[] periods = { TS, TS, TS, TS };
    // Lookup ignores case: the upper-case name finds the function declared in lower case. Here the
    // first period fully holds the second, which gives 1.
    IValue inside = call("PERIOD_CONTAINS", periods,
        ts("2024-01-01 00:00:00"), ts("2024-12-31 00:00:00"), ts("2024-03-01 00:00:00"), ts("2024-04-01 00:00:00"));
    assertEquals(1, ((IntegerValue) inside).getInteger());
    // The second period starts inside the first but ends after it, which gives 0.
    IValue overlapping = call("period_contains", periods,
        ts("2024-01-01 00:00:00"), ts("2024-06-30 00:00:00"), ts("2024-06-01 00:00:00"), ts("2024-07-01 00:00:00"));
    assertEquals(0, ((IntegerValue) overlapping).getInteger());

    // The expected text shows the double 2.9 ending up as the integer 2 in the point.
    IValue point = call("make_point", new IDataType[] { DOUBLE, DOUBLE }, dbl(2.9), dbl(-4));
    assertEquals("java.awt.Point[x=2,y=-4]", ((VarcharValue) point).getString());
  }

  @Test
  void periodEndingBeforeItsStartIsRejected() throws Exception
  {
    install("temporal.jar", "CREATE FUNCTION period_equals(timestamp, timestamp, timestamp, timestamp) RETURNS integer"
        + " LANGUAGE JAVA EXTERNAL NAME 'thisjar:com.norbevia.xqe.function.udf.builtin.Temporal.equals'");
    // The first period's end lies before its start. The call throws a RuntimeException whose
    // cause's cause is the SQLException carrying the state checked below.
    RuntimeException e = assertThrows(RuntimeException.class, () -> call("period_equals", new IDataType[] { TS, TS, TS, TS },
        ts("2024-02-01 00:00:00"), ts("2024-01-01 00:00:00"), ts("2024-01-01 00:00:00"), ts("2024-02-01 00:00:00")));
    SQLException cause = assertInstanceOf(SQLException.class, e.getCause().getCause());
    assertEquals("2FI00", cause.getSQLState());
  }

  @Test
  void periodDifferencesStayInsideTheFirstPeriod() throws Exception
  {
    install("difference.jar",
        "CREATE FUNCTION period_ldiff_end(timestamp, timestamp, timestamp, timestamp) RETURNS timestamp\n"
        + "  LANGUAGE JAVA EXTERNAL NAME 'thisjar:com.norbevia.xqe.function.udf.builtin.Temporal.lDiffEnd';\n"
        + "CREATE FUNCTION period_rdiff_start(timestamp, timestamp, timestamp, timestamp) RETURNS timestamp\n"
        + "  LANGUAGE JAVA EXTERNAL NAME 'thisjar:com.norbevia.xqe.function.udf.builtin.Temporal.rDiffStart';\n"
        + "CREATE FUNCTION period_rdiff_end(timestamp, timestamp, timestamp, timestamp) RETURNS timestamp\n"
        + "  LANGUAGE JAVA EXTERNAL NAME 'thisjar:com.norbevia.xqe.function.udf.builtin.Temporal.rDiffEnd';\n");
    // The first two arguments are the period being reduced and the last two the period taken away.
    // When they overlap at the start, only the part after the overlap remains; when they do not
    // meet, the first period is left whole.
    IDataType[] periods = { TS, TS, TS, TS };
    // March to September less January to May leaves May to September.
    Value[] laterAndEarlier = { ts("2024-03-01 00:00:00"), ts("2024-09-01 00:00:00"),
        ts("2024-01-01 00:00:00"), ts("2024-05-01 00:00:00") };
    assertEquals(ts("2024-05-01 00:00:00").toString(), call("period_rdiff_start", periods, laterAndEarlier).toString());
    assertEquals(ts("2024-09-01 00:00:00").toString(), call("period_rdiff_end", periods, laterAndEarlier).toString());
    // January to March less June to July leaves all of January to March.
    IValue lEnd = call("period_ldiff_end", periods,
        ts("2024-01-01 00:00:00"), ts("2024-03-01 00:00:00"), ts("2024-06-01 00:00:00"), ts("2024-07-01 00:00:00"));
    assertEquals(ts("2024-03-01 00:00:00").toString(), lEnd.toString());
  }

  @Test
  void temporalPeriodDifferencesStayInsideTheFirstPeriod() throws Exception
  {
    install("temporal-difference.jar",
        "CREATE FUNCTION temporal_ldiff_end(timestamp, timestamp, timestamp, timestamp) RETURNS timestamp\n"
        + "  LANGUAGE JAVA EXTERNAL NAME 'thisjar:com.norbevia.xqe.function.udf.temporal.Temporal.lDiffEnd';\n"
        + "CREATE FUNCTION temporal_rdiff_start(timestamp, timestamp, timestamp, timestamp) RETURNS timestamp\n"
        + "  LANGUAGE JAVA EXTERNAL NAME 'thisjar:com.norbevia.xqe.function.udf.temporal.Temporal.rDiffStart';\n"
        + "CREATE FUNCTION temporal_rdiff_end(timestamp, timestamp, timestamp, timestamp) RETURNS timestamp\n"
        + "  LANGUAGE JAVA EXTERNAL NAME 'thisjar:com.norbevia.xqe.function.udf.temporal.Temporal.rDiffEnd';\n");
    // These are the same cases as the previous test, run against the Temporal class in the
    // temporal package rather than the builtin package.
    IDataType[] periods = { TS, TS, TS, TS };
    // March to September less January to May leaves May to September.
    Value[] laterAndEarlier = { ts("2024-03-01 00:00:00"), ts("2024-09-01 00:00:00"),
        ts("2024-01-01 00:00:00"), ts("2024-05-01 00:00:00") };
    assertEquals(ts("2024-05-01 00:00:00").toString(), call("temporal_rdiff_start", periods, laterAndEarlier).toString());
    assertEquals(ts("2024-09-01 00:00:00").toString(), call("temporal_rdiff_end", periods, laterAndEarlier).toString());
    // January to March less June to July leaves all of January to March.
    IValue lEnd = call("temporal_ldiff_end", periods,
        ts("2024-01-01 00:00:00"), ts("2024-03-01 00:00:00"), ts("2024-06-01 00:00:00"), ts("2024-07-01 00:00:00"));
    assertEquals(ts("2024-03-01 00:00:00").toString(), lEnd.toString());
  }

  @Test
  void malformedDescriptorIsReportedNotLoaded() throws Exception
  {
    // The parameter list lacks its closing parenthesis, so the parser stops at RETURNS. "CREATE
    // FUNCTION broken(integer " is 31 characters, which puts RETURNS at column 32, as the message
    // reports.
    List<String> errors = install("broken.jar", "CREATE FUNCTION broken(integer RETURNS integer LANGUAGE JAVA");
    assertEquals(1, errors.size());
    assertTrue(errors.get(0).startsWith("Encountered \" \"returns\" \"RETURNS \"\" at line 1, column 32."), errors.get(0));
    // A statement that failed to parse registers no function.
    assertEquals(null, FunctionManager.getUserDefinedFunction("broken", new IDataType[] { DataTypeFactory.getIntegerType() }));
  }

  /** A user function whose varargs parameter has a primitive component type. */
  public static class Sums
  {
    /**
     * The trailing arguments arrive as an int array: the arguments 1, 2 and 3 give 1 + 2 + 3 = 6
     * in the test below.
     */
    public static int sum(int first, int... more)
    {
      for (int m : more) {
        first += m;
      }
      return first;
    }
  }

  @Test
  void javaFunctionsWithNullInputAndPrimitiveVarargs() throws Exception
  {
    assertEquals(List.of(), install("calls.jar",
        "CREATE FUNCTION null_point(double, double) RETURNS varchar(40) RETURNS NULL ON NULL INPUT\n"
        + "  LANGUAGE JAVA EXTERNAL NAME 'thisjar:udf.Geometry.getPoint';\n"
        + "CREATE FUNCTION int_sum(integer, integer ...) RETURNS integer\n"
        + "  LANGUAGE JAVA EXTERNAL NAME 'thisjar:" + Sums.class.getName() + ".sum';\n"));
    // Under RETURNS NULL ON NULL INPUT, one null argument makes the result null.
    DoubleValue none = DataValueFactory.createDoubleValue();
    none.setNull();
    assertTrue(call("null_point", new IDataType[] { DOUBLE, DOUBLE }, dbl(2), none).isNull());

    IntegerValue[] numbers = new IntegerValue[3];
    for (int i = 0; i < numbers.length; i++) {
      numbers[i] = DataValueFactory.createIntegerValue();
      numbers[i].set(i + 1);
    }
    IDataType integer = numbers[0].getDataType();
    assertEquals(6, ((IntegerValue) call("int_sum", new IDataType[] { integer, integer, integer }, numbers)).getInteger());
  }

  @Test
  void jarWithoutManifestOrWithADotlessProcedureNameDoesNotStopLoading() throws Exception
  {
    // A jar written without a manifest has no descriptor, and processJarFile reports no error for
    // it.
    Path plain = dir.resolve("plain.jar");
    try (OutputStream file = Files.newOutputStream(plain); JarOutputStream out = new JarOutputStream(file)) {
      out.putNextEntry(new JarEntry("readme.txt"));
      out.closeEntry();
    }
    assertEquals(List.of(), FunctionManager.getInstance().processJarFile(plain.toString()));

    // The procedure's external name has no dot separating class and method. That does not stop the
    // function after it from loading and running.
    install("procedures.jar", "CREATE PROCEDURE refresh() LANGUAGE JAVA EXTERNAL NAME 'thisjar:refresh';\n"
        + "CREATE FUNCTION make_point_too(double, double) RETURNS varchar(40)\n"
        + "  LANGUAGE JAVA EXTERNAL NAME 'thisjar:udf.Geometry.getPoint';\n");
    assertEquals("java.awt.Point[x=1,y=2]",
        ((VarcharValue) call("make_point_too", new IDataType[] { DOUBLE, DOUBLE }, dbl(1), dbl(2))).getString());
  }

  /** An aggregate whose state is serializable through its superclass. */
  public abstract static class RunningState implements Serializable
  {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Each of the four static methods is one step of the aggregate. iterate counts a null as 0, and
   * getResult and terminate both return the total so far.
   */
  public static final class RunningSum extends RunningState
  {
    private static final long serialVersionUID = 1L;
    private double total;

    public static RunningSum initialize() { return new RunningSum(); }
    public static void iterate(RunningSum state, Double value) { state.total += value == null ? 0 : value; }
    public static Double getResult(RunningSum state) { return state.total; }
    public static Double terminate(RunningSum state) { return state.total; }
  }

  @Test
  void aggregateStateMayInheritSerializable() throws Exception
  {
    // The external name is the whole class rather than a method. The statement loads without
    // errors even though RunningSum is Serializable only through RunningState.
    assertEquals(List.of(), install("aggregate.jar", "CREATE AGGREGATE FUNCTION running_sum(double) RETURNS double"
        + " LANGUAGE JAVA EXTERNAL NAME 'thisjar:" + RunningSum.class.getName() + "'"));
    // Looked up with its double argument type, the function reports itself as an aggregate.
    assertTrue(FunctionManager.getUserDefinedFunction("running_sum", new IDataType[] { DOUBLE }).isAggregate());
  }

  @Test
  void builtinScalarFunction()
  {
    VarcharValue text = DataValueFactory.createVarcharValue();
    text.set("Camping Equipment");
    IntegerValue start = DataValueFactory.createIntegerValue();
    start.set(9);
    // substring counts from 1: "Camping " is 8 characters, so a start of 9 gives the rest,
    // "Equipment".
    IValue result = call("substring", new IDataType[] { text.getDataType(), start.getDataType() }, text, start);
    assertEquals("Equipment", ((VarcharValue) result).getString());
  }
}
