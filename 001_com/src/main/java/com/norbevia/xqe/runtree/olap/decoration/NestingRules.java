package com.norbevia.xqe.runtree.olap.decoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the rules registered for one nesting depth. The collections are created on first use, so
 * the has* methods tell whether a getter was ever called.
 */
public class NestingRules
{
	// Name based decoration rules idexed by keys generated based
	// on the metadata model.
	private Map<String,List<AbstractOLAPDecorationRules>> nameBasedRulesMap = null;

	// Name based decoration rules idexed by keys generated based
	// on the XTree data (tag-based decorations).
	private Map<String,List<AbstractOLAPDecorationRules>> tagRulesMap = null;

	// List of decoration rules ordered by rule id.
	private List<AbstractOLAPDecorationRules> rulesById = null;

	// List of all member decoration rules in this Nesting
	private List<OLAPMemberDecorationRules> memberRules = null;

	// List of all nested-level decoration rules in this Nesting
	private List<INestedLevelDecorationRules> nestedLevelRules = null;
	
	// Flag set to true when this Nesting contains member decoration rules
	// as well as nested-level decoration rules.
	private boolean hasNestedLevelMemberDecorationRules = false;
	
	public NestingRules( )
	{
	}
	
	/**
	 * Getter for the map of rules indexed by name based keys.
	 * 
	 * @return a <code>Map</code> containing the list of decoration rules
	 * (<code>AbstractOLAPDecorationRules</code>) indexed by name based key (string).
	 */
	public Map<String, List<AbstractOLAPDecorationRules>> getNameBasedRulesMap( )
	{
		if ( nameBasedRulesMap == null )
		{
			nameBasedRulesMap = new TreeMap<String,List<AbstractOLAPDecorationRules>>( );
		}
		return nameBasedRulesMap;
	}
	
	/**
	 * True once the getter has created the map, even if it is still empty.
	 */
	public boolean hasNameBasedRulesMap( )
	{
		return nameBasedRulesMap != null;
	}
	
	/**
	 * Getter for the map of rules indexed by tag based keys.
	 * 
	 * @return a <code>Map</code> containing the list of decoration rules
	 * (<code>AbstractOLAPDecorationRules</code>) indexed by tag based key (string).
	 */
	public Map<String,List<AbstractOLAPDecorationRules>> getTagRulesMap( )
	{
		if ( tagRulesMap == null )
		{
			tagRulesMap = new TreeMap<String,List<AbstractOLAPDecorationRules>>( );
		}
		return tagRulesMap;
	}
	
	public boolean hasTagRulesMap( )
	{
		return tagRulesMap != null;
	}

	/**
	 * Getter for the list of Member Decoration Rules.
	 * 
	 * @return a <code>List</code> containing the rules
	 * (<code>OLAPMemberDecorationRules</code>).
	 */
	protected List<OLAPMemberDecorationRules> getMemberRules( )
	{
		if ( memberRules == null )
		{
			memberRules = new ArrayList<OLAPMemberDecorationRules>( );
		}
		return memberRules;
	}

	/**
	 * Tests if the <code>NestingRules</code> contain members decoration
	 * rules.
	 * 
	 * @return a boolean indicating whether <code>NestingRules</code> 
	 * contain members decoration rules or not.
	 */
	public boolean hasMemberDecorationRules( )
	{
		return( memberRules != null && !memberRules.isEmpty() ); 
	}

	/**
	 * Getter for the list of nested-level rules.
	 * 
	 * @return a <code>List</code> containing the rules
	 * (<code>INestedLevelDecorationRules</code>).
	 */
	protected List<INestedLevelDecorationRules> getNestedLevelRules( )
	{
		if ( nestedLevelRules == null )
		{
			nestedLevelRules = new ArrayList<INestedLevelDecorationRules>( );
		}
		return nestedLevelRules;
	}

	/**
	 * Unlike hasMemberDecorationRules, this is true for an empty list once the getter has been
	 * called.
	 */
	public boolean hasNestedLevelDecorationRules( )
	{
		return nestedLevelRules != null;
	}


	/**
	 * Tests if the <code>NestingRules</code> contain nested-level members 
	 * decoration rules.
	 * 
	 * @return a boolean (true, false)identifying weither or not
	 * the <code>NestingRules</code> contain nested-level members 
	 * decoration rules.
	 */
	public boolean hasNestedLevelMemberDecorationRules( )
	{
		return hasNestedLevelMemberDecorationRules;
	}

	/**
	 * Sets, within a <code>NestingRules</code>, the flag that identifies
	 * wether the <code>NestingRules</code> contain nested-level members 
	 * decoration rules or not.
	 * 
	 * @param value boolean (true, false) identifying the value we want set
	 * for the flag identifying wether the <code>NestingRules</code> contain 
	 * nested-level members decoration rules or not.
	 */
	public void setHasNestedLevelMemberDecorationRules( boolean value )
	{
		hasNestedLevelMemberDecorationRules = value;
	}

	/**
	 * Getter for the list of decoration rules ordered by rule Id.
	 * 
	 * @return a <code>List</code> containing the rules
	 * (<code>AbstractOLAPDecorationRules</code>) ordered by rule Id.
	 */
	public List<AbstractOLAPDecorationRules> getRulesById( )
	{
		if ( rulesById == null )
		{
			rulesById = new ArrayList<AbstractOLAPDecorationRules>();
		}
		return rulesById;
	}

	/**
	 * Obtains a <code>AbstractOLAPDecorationRules</code>, which 
	 * represents the last occurring rule within 
	 * the <code>NestingRules</code>.
	 * 
	 * @return the last rule in the sequence
	 */
	public AbstractOLAPDecorationRules getLastRule()
	{
		// Throws if no rule was ever registered, because the list is then null or empty.
		return rulesById.get( rulesById.size() - 1 );
	}

	/**
	 * Getter for the next <code>AbstractOLAPDecorationRules</code>.
	 * 
	 * @param precedingRule identify the current <code>AbstractOLAPDecorationRules</code>
	 * @return an <code>AbstractOLAPDecorationRules</code> (or null) representing
	 * the next rule in the <code>NestingRules</code>.
	 */   
	public AbstractOLAPDecorationRules getNextRule(
								AbstractOLAPDecorationRules precedingRule )
	{
		// A null precedingRule asks for the first rule, or null if there are none.
		if ( precedingRule == null )
		{
			if ( rulesById != null && !rulesById.isEmpty() )
			{
				return rulesById.get( 0 );
			}
			else
			{
				return null;
			}
		}

		AbstractOLAPDecorationRules nextRule;
		// Compared by identity, so an equal but distinct last rule falls through to the position
		// lookup.
		if ( precedingRule == getLastRule() )
		{
			nextRule = null;
		}
		else
		{
			nextRule = getNextByIdRule( precedingRule );
		}
		return nextRule;
	}

	/**
	 *  Obtains a <code>AbstractOLAPDecorationRules</code>, which 
	 * represents the next occurring rule, in order of the rule ID, 
	 * within the NestingRule.
	 * 
	 * @param precedingRule an <code>AbstractOLAPDecorationRules</code> object 
	 * identifying the rule we want the successor for.
	 * 
	 * @return an <code>AbstractOLAPDecorationRules</code> object identifying 
	 * the rule with the next rule ID.
	 */
	protected AbstractOLAPDecorationRules getNextByIdRule(
			AbstractOLAPDecorationRules precedingRule )
			{
		// indexOf uses equals and returns the first match. A rule not in the list gives null.
		int precedingPosition = rulesById.indexOf( precedingRule );
		if ( precedingPosition == -1 )
		{
			return null;
		}
		return rulesById.get( precedingPosition + 1 );
			}

	/**
	 * Obtains a <code>AbstractOLAPDecorationRules</code>, which 
	 * represents the next occurring non-name-based rule within 
	 * the <code>NestingRules</code>.
	 * 
	 * @param precedingRule an <code>AbstractOLAPDecorationRules</code> object 
	 * identifying the rule we want the successor for.
	 * 
	 * @return an <code>AbstractOLAPDecorationRules</code> object identifying 
	 * the non-name-based successor.
	 */
	public AbstractOLAPDecorationRules getNextNonNameBasedRule(
			AbstractOLAPDecorationRules precedingRule )
			{
		// Steps past tag-based and name-based rules. Each step looks up the position again, so a
		// long skipped run costs time quadratic in its length.
		AbstractOLAPDecorationRules nextRule = getNextRule( precedingRule );
		while ( nextRule != null &&
				(nextRule.isTagBasedDecorationRules() ||
						nextRule.isNameBased() ) )
				{
			nextRule = getNextRule( nextRule );
				}
		return nextRule;
			}
}
