package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatService;

import java.util.Iterator;
import java.util.List;

/**
 * <p>Class to represent "search" condition types.</p>
 * <p>A "search" condition has a list of one or more Criterion instances, and a logical operator.</p>
 * <p>"Search" conditions are evaluated against each operand FormatPropertySet: with the AND
 * operator the condition is met when some operand set meets every criterion; otherwise it is
 * met as soon as any operand set meets any criterion.</p>
 *
 */
public class SearchCondition implements ILogicalCondition
{

	private boolean allCriteriaMustBeMet;
	private List<Criterion> criteria;
	
	/**
	 * 
	 * @param isAndLogicalOperator true if all criteria must be met for the search to be evaluated as "true", false if any met criterion leads to "true"
	 * @param searchCriteria List of Criteria for the search condition
	 */
	public SearchCondition(
		boolean isAndLogicalOperator, 
		List<Criterion> searchCriteria)
	{
		allCriteriaMustBeMet = isAndLogicalOperator;
		criteria = searchCriteria;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.format.formatter.ICondition#isMet()
	 */
	@Override
	public boolean isMet()
	{
		// Reads the formatter currently registered with the service singleton, so it only works
		// during a resolve() run.
		ResultFormatter formatter = FormatService.getInstance().getCurrentFormatter();
		List<FormatPropertySet> operandPropertySets = formatter.getAllOperandProperties();
		if (operandPropertySets.isEmpty())
		{
			return false;
		}
		
		// With AND, one operand set meeting every criterion suffices; with OR, any criterion met
		// by any set returns true immediately.
		for (FormatPropertySet formatPropertySet : operandPropertySets)
		{
			Iterator<Criterion> criterionItr = criteria.iterator();
			boolean foundFailedCriterion = false;
			while (criterionItr.hasNext())
			{
				Criterion criterion = criterionItr.next();
				if (criterion.isMet(formatPropertySet))
				{
					if (!allCriteriaMustBeMet)
					{
						return true;
					}
				}
				else
				{
					foundFailedCriterion = true;
					if (allCriteriaMustBeMet)
					{
						// Remaining criteria for this operand are skipped; the next operand set is
						// tried.
						break;
					}
				}
			}
			// With AND and an empty criteria list, the first operand set already satisfies the
			// condition.
			if (allCriteriaMustBeMet && (!foundFailedCriterion))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 
	 * @return true if all of the criteria must be met, false if any criterion can be met
	 */
	public boolean isAndLogicalOperator()
	{
		return allCriteriaMustBeMet;
	}
	
	/**
	 * 
	 * @return the list of Criterion instances in the search condition 
	 */
	public List<Criterion> getCriteria()
	{
		return criteria;
	}

}
