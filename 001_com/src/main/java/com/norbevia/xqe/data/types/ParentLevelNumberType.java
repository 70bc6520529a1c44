/*
 * An IntegerType with its own type byte and the name parentLevelNumber. Value creation, sizes and
 * the JDBC mapping all come from IntegerType, because none of them is overridden here. Both public
 * instances are built by the same private constructor.
 */
package com.norbevia.xqe.data.types;

import java.io.Serial;

public final class ParentLevelNumberType extends IntegerType {

  @Serial
  private static final long serialVersionUID = -5790837727979985049L;

  public static final String TYPE_NAME = "parentLevelNumber";
  public static final ParentLevelNumberType DEFAULTPARENTLEVELNUMBERTYPE =
    new ParentLevelNumberType();
  public static final ParentLevelNumberType PARENTLEVELNUMBERTYPE =
    new ParentLevelNumberType();

  private ParentLevelNumberType() {
    super((byte) 0x1f);
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }
}
