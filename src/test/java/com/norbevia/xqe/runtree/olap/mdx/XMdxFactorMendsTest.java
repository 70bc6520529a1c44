/*
 * Checks that a factor captured from an element whose sign attribute is a minus negates the
 * numeric value of its child. The child is an anonymous node whose execution returns a block
 * holding 5, so executing the factor must give a block whose first value is -5.0. A query service
 * started in a temporary directory for the class supplies the request the run happens in.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.CitiesQueryService;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

/** Mends of XMdxFactor. */
class XMdxFactorMendsTest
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

  @Test
  void negatesACapturedFactor() throws Exception
  {
    XMdxFactor factor = new XMdxFactor();
    // Capturing from an element with sign "-" is the only thing that makes this factor negate. The
    // child is attached afterwards, without an index.
    factor.capture(new PlanningEnvironment(), DocumentHelper.parseText("<XMdxFactor sign=\"-\"/>").getRootElement());
    factor.addChildNonIndexed(new XMdxNode() {
      public int getType()
      {
        return 0;
      }

      protected IValue executeImpl(XDataContext context)
      {
        return new CubicsValue(new Block(context.getInterpreterContext(), Double.valueOf(5)));
      }
    });
    ExecutionEnvironment ee = CitiesQueryService.newRequest("factor").getExecutionEnvironment();
    ExecutionEnvironmentContext env = ExecutionEnvironmentContext.enter(ee);
    try {
      // The interpreter context gets no provider, and its initial context set is a cross join of
      // zero sets. It is handed to a data context built over the request's execution environment.
      InterpreterContext ctx = new InterpreterContext((Provider) null);
      ctx.setInitialContextSet(new CrossJoinedSet(new Set[0]));
      XDataContext context = new XDataContext(null, ee);
      context.setInterpreterContext(ctx);
      // The child's 5, negated by the factor, must come back as -5.0, the first value of the
      // returned block.
      assertEquals(-5.0, ((Block) ((CubicsValue) factor.execute(context)).getCubicsObject()).first());
    }
    finally {
      env.exit();
    }
  }
}
