/*
 * Checks that a member whose external name equals its hierarchy's root member name passes the
 * condition of ExpandMUNForLOLAP. The member sits in a query whose cube and data source are
 * proxies that answer only the calls set up by answering(). answering() makes such a proxy from
 * one method name and one value.
 */
package com.norbevia.xqe.transformation.olap.provider.essbase;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.metadata.shell.ShellLevel;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;

class ExpandMUNForLOLAPMendsTest
{
  private final PlanningEnvironment env = newEnvironment();
  private final IXQENodeFactory factory = env.getNodeFactory();

  private static PlanningEnvironment newEnvironment()
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    return QueryPlanner.setupEnvironment(reqEnv, false);
  }

  @SuppressWarnings("unchecked")
  private <T> T answering(Class<T> type, String method, Object value)
  {
    // Other boolean methods answer false, because a proxy that returns null for a primitive return
    // type throws NullPointerException. Any other method answers null.
    return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
        (p, m, a) -> m.getName().equals(method) ? value : (m.getReturnType() == boolean.class ? false : null));
  }

  @Test
  void aRootMemberUnderALocalOLAPQueryIsConverted()
  {
    // The root member's unique name, "[Year]", is the same string later bound as the member's
    // external name.
    IMember root = answering(IMember.class, "getUniqueName", "[Year]");
    ShellHierarchy time = new ShellHierarchy("Time", 2, null)
    {
      @Override
      public IMember getRootMember()
      {
        return root;
      }
    };
    MDXFromCube from = (MDXFromCube) factory.createNode(1007);
    // The cube's model data source answers getInterface with "EB". The data source's capabilities
    // answer isSupported with true for any argument.
    from.setPropertyValue(MDXFromCube.PROP_CUSTOM_ICUBE,
        answering(ICube.class, "getModelDataSource", answering(IModelDataSource.class, "getInterface", "EB")));
    from.setPropertyValue(MDXFromCube.PROP_DATASOURCE,
        answering(IDataSource.class, "getCapabilities", answering(IDataSourceCapabilities.class, "isSupported", true)));
    BaseMember member = (BaseMember) factory.createNode(1067);
    member.bindLevel(new ShellLevel("Year", 0, time));
    member.bindExternalName("[Year]");
    // The member's parent is the query that also holds the from-cube carrying these proxies.
    IXQEQueryNode query = factory.createNode(1002);
    query.addChild(from);
    query.addChild(member);

    assertTrue(new ExpandMUNForLOLAP().passesNodeCondition(member, env));
  }
}
