package com.norbevia.xqe.format.formatter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A Library maps expression names (the xml type defining the expression, like r{color}) to the type of the expression
 * (Unary, Binary or Set). It also holds its transformation passes, keyed by pass number.
 */
public class Library
{
  /**
   * The passes for working inside this library. The order is reversed so that when iterated through, passes with a
   * higher number come first.
   * <p>For example, if passes 4, 3, 2 and 1 are defined, the iteration order will always be 4, 3, 2, 1.
   */
  private SortedMap<Integer, TransformationPass> passes = new TreeMap<Integer, TransformationPass>(
      Collections.<Integer> reverseOrder());

  /**
   * The name is stored as given and is not validated.
   */
  private String libraryName;

  /**
   * Maps expression names to their expression types.
   */
  private Map<String, ExpressionType> expressionTypes = new HashMap<String, ExpressionType>();

  public static final String CORE_LIBRARY = "core.library";

  /**
   * Constructs a new library.
   * 
   * @param name
   *          The name of this library.
   */
  public Library(String name)
  {
    this.libraryName = name;
  }

  /**
   * @return the name of this library
   */
  String getName()
  {
    return libraryName;
  }

  /**
   * Adds an entry in the map of expression names (r{color}) to types (ExpressionType.UNARY, ExpressionType.BINARY).
   * 
   * @param expressionName
   *          The name of the expression (r{color})
   * @param type
   *          The type of the expression (ExpressionType.UNARY, ExpressionType.BINARY).
   */
  void setExpressionType(String expressionName, ExpressionType type)
  {
    // A later call with the same name replaces the earlier type.
    this.expressionTypes.put(expressionName, type);
  }

  /**
   * Gets the expression type that the expression name (r{color}) matches to. (ExpressionType.UNARY,
   * ExpressionType.BINARY)
   * 
   * @param expressionName
   *          The expression name (r{color}) to get the expression type for.
   * @return The expression type, or null if the name is not mapped
   */
  ExpressionType getExpressionType(String expressionName)
  {
    // Returns null for unmapped names, so callers must handle that case.
    return this.expressionTypes.get(expressionName);
  }

  /**
   * Gets the transformation pass for the given Integer, creating it if it does not exist yet.
   * 
   * @param passNumber
   *          The Integer of the number to access it by.
   * @return The transformation pass
   */
  TransformationPass getTransformationPass(Integer passNumber)
  {
    // Requesting a pass number creates an empty pass for it. Even a lookup therefore adds that
    // pass to the passes returned by getTransformationPasses.
    if (!passes.containsKey(passNumber))
    {
      passes.put(passNumber, new TransformationPass(passNumber));
    }
    return passes.get(passNumber);
  }

  /**
   * Gets a collection of the transformation passes for this library.
   * 
   * @return a collection of all the {@link TransformationPass} within this library
   */
  Collection<TransformationPass> getTransformationPasses()
  {
    // This is a live view in descending pass-number order; passes added later appear in it.
    return passes.values();
  }
}
