/*
 * Declares a calculation that is both a member and a query node, with a settable name and parent
 * hierarchy. Its type comes from the nested enum, whose keywords convert to and from strings.
 */
package com.ibm.cognos.aurora.api.model;

import com.ibm.cognos.aurora.api.query.queryspec.IQueryNode;

/**
 * An expression which does not invlove Measure or Dimension.
 *
 */
public interface ICalculation extends IMember, IQueryNode
{
 void setName(String name);
 String getName();
 void setHierarchy(IHierarchy parent);

 ECalculationType getCalculationType();

 enum ECalculationType
 {
  COUNT("count"), COUNT_DISTINCT("count distinct"), PLUS("+"), MINUS("-"),
  MULTIPLY("*"),DIVIDE("/"), MINIMUM("minimum"), MAXIMUM("maximum"), AVERAGE("average"),
  SUM("sum"), STDDEV("stddev"), MEDIAN("median"), VARIANCE("variance");

  private final String keyword;

  ECalculationType(String kword)
  {
   keyword = kword;
  }

  /**
   * Compares each constant's keyword rather than its enum name, so "count distinct" returns
   * COUNT_DISTINCT but "COUNT_DISTINCT" does not match.
   */
  public static ECalculationType getCalculation(String calculationType)
  {
   for(ECalculationType e : values())
   {
    if(e.toString().equals(calculationType))
    {
     return e;
    }
   }
   // Unknown, differently cased or null input ends here with a message-less RuntimeException.
   throw new RuntimeException();
  }

  @Override
  public String toString()
  {
   return keyword;
  }  
 }
}
