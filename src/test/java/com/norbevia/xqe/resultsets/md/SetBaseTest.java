/*
 * Starts the cities query service once for the class, then runs its test inside a fresh request's
 * execution environment with a pushed data context. It builds a two-tuple set over proxy members,
 * checks that the dimension-ordered iterator rearranges a tuple's members, and checks where the
 * scrollable iterator lands on absolute positioning. Each member reaches its dimension through a
 * proxy level and a proxy hierarchy, so the set can find it without real metadata.
 */
package com.norbevia.xqe.resultsets.md;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.planner.CitiesQueryService;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

/** A set's iterators as the OLAP query strategies walk them. */
class SetBaseTest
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

  /** A metadata object of the given type whose getLevel/getHierarchy/getDimension return next. */
  private static <T> T meta(Class<T> type, Object next)
  {
    // hashCode and equals go by identity, so two proxies of one type stay distinct keys, and
    // toString gives the simple type name for failure messages; every other method returns next,
    // whatever its name or arguments.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) ->
        m.getName().equals("hashCode") ? System.identityHashCode(p)
      : m.getName().equals("equals") ? p == a[0]
      : m.getName().equals("toString") ? type.getSimpleName() : next));
  }

  private static IMember member(IDimension d)
  {
    // Chains member to level to hierarchy to d, so each getter step ends at the given dimension.
    return meta(IMember.class, meta(ILevel.class, meta(IHierarchy.class, d)));
  }

  @Test
  void iteratesInDimensionOrderAndPositionsAbsolutely()
  {
    ExecutionEnvironment exec = CitiesQueryService.newRequest("set-base").getExecutionEnvironment();
    ExecutionEnvironmentContext env = ExecutionEnvironmentContext.enter(exec);
    XDataContext data = exec.pushDataContext();
    try {
      // Two distinct dimensions whose own getters all return null.
      IDimension d1 = meta(IDimension.class, null), d2 = meta(IDimension.class, null);
      // a and c belong to d1, and b belongs to d2.
      IMember a = member(d1), b = member(d2), c = member(d1);
      Set set = new Set(new Tuple[] { new Tuple(new IMember[] { a, b }), new Tuple(new IMember[] { c, b }) });

      // The first tuple is (a, b) in (d1, d2) order, so asking for d2 then d1 must give it back as
      // (b, a).
      Tuple t = (Tuple) set.dimensionOrderedIterator(new IDimension[] { d2, d1 }).next();
      assertSame(b, t.getMember(0));
      assertSame(a, t.getMember(1));

      IScrollableIterator it = set.getScrollableIterator();
      // The assertion below expects c, which is the first member of the second tuple, so position
      // 1 is the second tuple and positions count from zero.
      it.absolute(1);
      assertSame(c, ((Tuple) it.current()).getMember(0));
    }
    finally {
      // Undone in reverse: the data context is popped before the environment context is exited.
      exec.popDataContext(data);
      env.exit();
    }
  }
}
