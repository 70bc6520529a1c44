package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.metadata.ICube;

/**
 * Base class for a query that is executed against a cube.
 */
public abstract class Query
{
  /**
   * Unset until a subclass calls setCube, so getCube returns null before that.
   */
  private ICube cube;

  protected void setCube(ICube cube)
  {
    this.cube = cube;
  }

  public ICube getCube()
  {
    return cube;
  }

  public abstract boolean execute(InterpreterContext context)
    throws InterpreterException;
}
