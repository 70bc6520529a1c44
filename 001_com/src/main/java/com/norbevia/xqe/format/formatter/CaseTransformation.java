package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.XQEFormatService;
import com.norbevia.xqe.trace.LogLevel;

import java.util.List;

/**
 * A transformation composed of a list of cases. Each case is comprised of 1) a condition which disambiguates when to
 * apply the case's transformation list, and 2) the transformation list.
 * <p>
 * <br>
 * Cases are evaluated in order. For each case whose condition is met, the case's transformations are applied in order
 * until one of them reports that it applied; processing then stops and the remaining transformations and cases are
 * skipped. If no transformation of a met case applies, evaluation continues with the next case.
 */
public class CaseTransformation extends Transformation
{
  private List<Case> cases;

  CaseTransformation(FormatService formatService, List<Case> caseList, String name, boolean propagateFormatting,
      Integer pass)
  {
    super(formatService, name, propagateFormatting, pass);
    this.cases = caseList;
  }

  @Override
  public String toString()
  {
    return null;
  }

  /**
   * Returns true as soon as the first transformation applies, across all cases. An empty case
   * list, or cases whose conditions are not met, returns false.
   */
  @Override
  public boolean apply() throws ResultFormattingException
  {
    for (Case currentCase : cases)
    {
      if (currentCase.getCondition().isMet())
      {
        // The guard avoids building the log string when INFO logging is off.
        if (XQEFormatService.FSLOGGER_FORMATTER.isOn(LogLevel.INFO))
        {
          XQEFormatService.FSLOGGER_FORMATTER.log(LogLevel.INFO, "Case:" + currentCase.getDescription());
        }
        for (Transformation transformation : currentCase.getTransformations())
        {
          // An exception from apply propagates immediately and stops processing of the remaining
          // cases.
          if (transformation.apply())
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * @return the cases
   */
  public List<Case> getCases()
  {
    return cases;
  }
}
