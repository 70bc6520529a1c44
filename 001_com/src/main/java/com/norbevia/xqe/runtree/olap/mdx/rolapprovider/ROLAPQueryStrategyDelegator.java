/*
 * Routes query-strategy calls to a strategy chosen from the cube: until setCube runs, values are
 * kept in the inherited QueryStrategy storage, and afterwards every accessor reads and writes the
 * delegate. setCube picks the virtual or regular ROLAP strategy from the cube's isVirtual flag and
 * then copies the stored info data and pushdown manager into it. execute has no fallback, so
 * setCube must be called before any query is run.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.IPushdownAdapter;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;

public class ROLAPQueryStrategyDelegator extends QueryStrategy {
  /**
   * Null until setCube; each accessor tests it to choose between inherited storage and the
   * delegate.
   */
  QueryStrategy delegate = null;

  @Override
  public void execute(CrossJoinedSet cjs, IResultSet resultSet) throws InterpreterException {
    // No null check here, so calling execute before setCube throws a NullPointerException.
    delegate.execute(cjs, resultSet);
  }

  @Override
  public ICube getCube() {
    if (delegate == null) {
      return super.getCube();
    } else {
      return delegate.getCube();
    }
  }

  @Override
  public void setCubeletHint(final String aCubeletHint) {
    if (this.delegate == null) {
      super.setCubeletHint(aCubeletHint);
    } else {
      this.delegate.setCubeletHint(aCubeletHint);
    }
  }

  @Override
  public String getCubeletHint() {
    // Before setCube this returns null, even if a hint was stored on the superclass, and
    // copyMembersToDelegate does not pass hints on.
    if (this.delegate != null) {
      return this.delegate.getCubeletHint();
    }

    return null;
  }

  @Override
  public void setCube(ICube c) {
    // The cast requires a ROLAPCube; any other ICube raises ClassCastException.
    if (((ROLAPCube) c).isVirtual()) {
      delegate = new ROLAPVirtualQueryStrategy();
    } else {
      // Each call builds a fresh delegate, so values set through this object after an earlier
      // setCube are not carried over; only those held by the superclass are copied.
      delegate = new ROLAPQueryStrategy();
    }
    // The cube is set before copying members, so the copied info data and pushdown manager land on
    // a strategy that already has its cube.
    delegate.setCube(c);
    copyMembersToDelegate();
  }

  @Override
  public QueryContext getInfoData() {
    if (delegate == null) {
      return super.getInfoData();
    } else {
      return (delegate.getInfoData());
    }
  }

  @Override
  public void setInfoData(QueryContext context) {
    if (delegate == null) {
      super.setInfoData(context);
    } else {
      delegate.setInfoData(context);
    }
  }

  @Override
  public PushdownManager getPushdownManager() {
    if (delegate == null) {
      return super.getPushdownManager();
    } else {
      return (delegate.getPushdownManager());
    }
  }

  @Override
  public void setPushdownManager(PushdownManager pushdownManager) {
    if (delegate == null) {
      super.setPushdownManager(pushdownManager);
    } else {
      delegate.setPushdownManager(pushdownManager);
    }
  }

  @Override
  public void resetPushdownManager() {
    if (delegate == null) {
      super.resetPushdownManager();
    } else {
      delegate.resetPushdownManager();
    }
  }

  @Override
  public IPushdownAdapter getPushdownAdapter() {
    if (delegate == null) {
      return super.getPushdownAdapter();
    } else {
      return (delegate.getPushdownAdapter());
    }
  }

  @Override
  public boolean getPushDownMode() {
    if (delegate == null) {
      return super.getPushDownMode();
    } else {
      return (delegate.getPushDownMode());
    }
  }

  /**
   * Copies only non-null values, so the new delegate keeps its own defaults where nothing was
   * stored; the cubelet hint is not copied.
   */
  private void copyMembersToDelegate() {

    // super is needed here: this.getInfoData would already return the delegate's value once
    // delegate is assigned.
    if (super.getInfoData() != null) {
      delegate.setInfoData(super.getInfoData());
    }

    if (super.getPushdownManager() != null) {
      delegate.setPushdownManager(super.getPushdownManager());
    }
  }
}
