package com.norbevia.xqe.format.formatter;

import java.util.List;

/**
 * Represents a stand-alone case containing the case condition and the list of transformations to be applied if the
 * case's condition is met.
 */
public class Case
{
  /**
   * The description is used only as a label in logging, for example by CaseTransformation at INFO
   * level.
   */
  private String desc;

  private ICondition caseCondition;

  private List<Transformation> transformations;

  /**
   * The list passed in is stored as given; the order of its transformations is the order in which
   * they are tried.
   */
  Case(ICondition condition, List<Transformation> transformationList, String description)
  {
    this.caseCondition = condition;
    this.transformations = transformationList;
    this.desc = description;
  }

  /**
   * @return the case's description
   */
  public String getDescription()
  {
    return desc;
  }

  /**
   * @return the caseCondition
   */
  public ICondition getCondition()
  {
    return caseCondition;
  }

  /**
   * @return the transformations
   */
  public List<Transformation> getTransformations()
  {
    return transformations;
  }
}
