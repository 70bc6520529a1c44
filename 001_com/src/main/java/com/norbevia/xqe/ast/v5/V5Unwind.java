/*
 * Unwind query node that identifies itself through a fixed V5 type code.
 */
package com.norbevia.xqe.ast.v5;

import com.norbevia.xqe.ast.XQEQueryNode;

/**
 * The "unwind" AST node.
 */
public class V5Unwind extends XQEQueryNode {

  public static final String NODE_TYPE_NAME = "V5Unwind";
  public static final String V5_NODE_NAME = "unwind";

  /**
   * Returns the constant V5UNWIND code, the same for every instance.
   */
  @Override
  public int getType() {
    return V5NodeTypeEnum.V5UNWIND;
  }

}
