package com.norbevia.xqe.runtree.olap.mdx.interpreter;

/**
 * An Operator implements a binary operation on two Objects (typically numbers).
 */
public interface Operator {
  /**
   * Takes both operands as plain objects; each implementation checks their types.
   */
  Object performOperation(Object left, Object right);
}
