/*
 * Starts the cities query service once for the class. call enters a fresh request's environment
 * and wraps each argument in a Block under an interpreter context that has no provider and an
 * empty cross-joined initial set. It then runs the named function through the FunctionManager
 * singleton and returns the first result, turned into its string when it is a Value. The test
 * feeds the double 0.1 + 0.2 to VBA text functions and expects them to see all 19 characters of
 * its text, "0.30000000000000004", rather than a rounded form.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.planner.CitiesQueryService;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

/** VBA text functions run by the function manager on evaluated arguments. */
class EvaluatedArgumentsTest
{
  @TempDir
  static Path config;

  @BeforeAll
  static void startService() throws Exception
  {
    CitiesQueryService.start(config);
  }

  @AfterAll
  static void stopService()
  {
    CitiesQueryService.stop();
  }

  private static Object call(String fn, Object... args) throws Exception
  {
    ExecutionEnvironmentContext env = ExecutionEnvironmentContext.enter(
        CitiesQueryService.newRequest("vba-" + fn).getExecutionEnvironment());
    try {
      InterpreterContext ctx = new InterpreterContext((Provider) null);
      // A cross join of zero sets gives the interpreter an empty initial context.
      ctx.setInitialContextSet(new CrossJoinedSet(new Set[0]));
      Object[] blocks = new Object[args.length];
      for (int i = 0; i < args.length; i++)
        blocks[i] = new Block(ctx, args[i]);
      Object r = ((Block) FunctionManager.getInstance().execute(fn, null, blocks, ctx, null)).first();
      // Value results are compared as their string form; any other result is returned unchanged.
      return r instanceof Value ? ((Value) r).getString() : r;
    }
    finally {
      env.exit();
    }
  }

  @Test
  void keepsTheLongFractionOfADouble() throws Exception
  {
    // In double arithmetic this sum is 0.30000000000000004, not 0.3.
    Double sum = 0.1 + 0.2;
    assertEquals("0.30000000000000004", call("VBA!UCase", sum));
    assertEquals("0.30000000000000004", call("VBA!LCase", sum));
    // The first three characters of "0.30000000000000004" are "0.3".
    assertEquals("0.3", call("VBA!Left", sum, 3.0));
    // The last three characters are "004", which shows that the long fraction was kept.
    assertEquals("004", call("VBA!Right", sum, 3.0));
    // The length 19 comes back as a value whose string form is "19.0".
    assertEquals("19.0", call("VBA!Len", sum));
  }
}
