package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.function.regex.LikeRegex;

/**
 * This abstract class defines the group of conditional functions. The CLASSES
 * list contains all classes which implement conditional functions.
 */
@SuppressWarnings("javadoc")
public abstract class ConditionalFunctions {

  /**
   * Every function class in this group goes in this list, LikeRegex included even though it comes
   * from the regex package.
   */
  public static final Class<?>[] CLASSES = {
    And.class,
    BloomFilter.class,
    Coalesce.class,
    In.class,
    Is.class,
    IsJson.class,
    IsDistinctFrom.class,
    IsNot.class,
    IsNotDistinctFrom.class,
    IsNotNull.class,
    IsNull.class,
    Like.class,
    LikeRegex.class,
    Not.class,
    NotIn.class,
    NullIf.class,
    Or.class,
    Overlaps.class,
    SearchedCase.class,
    Similar.class,
    SimpleCase.class};
}
