/*
 * Holds an ordered list of decoration rules and child nestings, forming a tree that one
 * XOLAPSetsDecoration owns. capture builds the tree from an XML element: it creates rules through
 * the planning environment's rule factory and recurses into child "nesting" elements. The other
 * methods walk the same tree recursively, always in list order: registerRules fills a register
 * with one NestingRules per depth, getRules flattens the tree, getTabularMeasures collects data
 * items, and computeCheckSum feeds each node into a checksum. reset and isLeafNesting work from
 * rule positions that an INestingVisitor keeps for each nesting.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.ast.checksum.ICheckSum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPDecorationRulesFactory;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPRuleTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Element;

/**
 * A Nesting is a set of seveal rules on one or several
 * levels. Those rules can be summarized sets, actual sets (levels in V5) or
 * measures.
 * 
 */
public class Nesting implements INestable
{
	public static final String ELEMENT_NAME = "nesting";
	public static final String DEPTH = "depth";

	// this is the owner nesting
	private Nesting parentNesting = null;

	// the rules in this nesting
	private List<INestable> nestables = new ArrayList<INestable>( );

	// the owner decoration node
	private XOLAPSetsDecoration ownerDecoration = null;
	
	// the depth of this nesting
	int depth = 0;
	
	/**
	 * Depth is the number of ancestors. A root built with a null parent gets 0, its child from
	 * addNesting gets 1, and a grandchild gets 2; capture may later overwrite it from the depth
	 * attribute.
	 */
	protected Nesting( XOLAPSetsDecoration owner, Nesting parent )
	{
		parentNesting = parent;
		ownerDecoration = owner;
		Nesting ancestorNesting = parent;
		depth = 0;
		while( ancestorNesting != null )
		{
			depth ++;
			ancestorNesting = ancestorNesting.getParentNesting( );
		}
	}

	/**
	 * Leaves the owner, the parent and the depth at their defaults, so child nestings created from
	 * such a root also have a null owner.
	 */
	public Nesting( )
	{
	}

	/**
	 * The back-reference is set before the rule is added. List order is insertion order, and
	 * registerRules copies that order into rulesById.
	 */
	public void addRule( AbstractOLAPDecorationRules aRule )
	{
		aRule.setNesting( this );
		nestables.add(aRule);
	}
	
	/**
	 * The child shares this nesting's owner decoration and is returned so that capture can fill
	 * it.
	 */
	public Nesting addNesting( )
	{
		Nesting aNesting = new Nesting( ownerDecoration, this);
		nestables.add(aNesting);
		return aNesting;
	}

	protected Nesting getParentNesting( )
	{
	  	return parentNesting;
	}

    public XOLAPSetsDecoration getOwnerDecoration()
    {
    	return ownerDecoration;
    }

/**
     * capture the given inputNode and add to the underlying rules.
     * 
     */
    public void capture(PlanningEnvironment env, Element inputNode, int edgeOrdinal)
    {
		// A non-empty depth attribute replaces the ancestor-count depth; a missing or empty one
		// keeps it. A non-numeric value makes parseInt throw NumberFormatException.
		String sDepth = inputNode.attributeValue( Nesting.DEPTH );
		if ( sDepth != null && !sDepth.equals(""))
		{
	    	depth = Integer.parseInt( sDepth );
		}
		
		// Children are handled in document order, and elements with any other name are ignored.
		List<Element> childList = inputNode.elements();
		ListIterator<Element> listIterator = childList.listIterator();
		while (listIterator.hasNext()) 
		{
			Element anElement = listIterator.next();
			String elementName = anElement.getName();

			if ("OLAPSetDecorationRules".equals(elementName))
			{
				// Each branch casts the factory result to the class its element names, so a
				// different class from the factory throws ClassCastException. The rule captures
				// its element before it is added.
				OLAPDecorationRulesFactory ruleFactory = env.getRuleFactory();
				OLAPSetDecorationRules aRule = (OLAPSetDecorationRules)
						ruleFactory.createRule( 12 );
				aRule.capture(env, anElement, edgeOrdinal);
				addRule( aRule );
			}
			else if ("OLAPQueryCalculationRules".equals(elementName))
			{
				OLAPDecorationRulesFactory ruleFactory = env.getRuleFactory();
				OLAPQueryCalculationRules aRule = (OLAPQueryCalculationRules)
						ruleFactory.createRule( 11 );
				aRule.capture(env, anElement, edgeOrdinal);
				addRule( aRule );
			}
			else if ("nesting".equals(elementName))
			{
					// The child is appended before its content is captured, so it keeps its place
					// among sibling rules.
					Nesting aNesting = this.addNesting();
				aNesting.capture(env, anElement, edgeOrdinal);
			}
			else if ("OLAPMeasureDecorationRules".equals(elementName))
			{
				OLAPDecorationRulesFactory ruleFactory = env.getRuleFactory();
				OLAPMeasureDecorationRules aRule = (OLAPMeasureDecorationRules)
				ruleFactory.createRule( 8 );
				aRule.capture(env, anElement, edgeOrdinal);
				addRule( aRule );
			}
			else if ("OLAPMemberDecorationRules".equals(elementName))
			{
				OLAPDecorationRulesFactory ruleFactory = env.getRuleFactory();
				OLAPMemberDecorationRules aRule = (OLAPMemberDecorationRules)
				ruleFactory.createRule( 9 );
				aRule.capture(env, anElement, edgeOrdinal);
				addRule( aRule );
			}
			else if ("OLAPHierarchyNormalizationRules".equals(elementName))
			{
				OLAPDecorationRulesFactory ruleFactory = env.getRuleFactory();
				OLAPHierarchyNormalizationRules aRule = (OLAPHierarchyNormalizationRules)
				ruleFactory.createRule( 7 );
				aRule.capture(env, anElement, edgeOrdinal);
				addRule( aRule );
			}
			else if ("OLAPNestedLevelCalcReplacementRules".equals(elementName))
			{
				OLAPDecorationRulesFactory ruleFactory = env.getRuleFactory();
				OLAPNestedLevelCalcReplacementRules aRule = (OLAPNestedLevelCalcReplacementRules)
					ruleFactory.createRule( 10 );
					aRule.capture(env, anElement, edgeOrdinal);
					addRule( aRule );
			}
		}
    }

    /**
     * Returns true for an empty nesting. Otherwise it scans the entries after currentRulePosition
     * while they share the current rule's rowset object (compared by identity). It returns false
     * if a nesting appears in that run and true once a rule with another rowset appears. For
     * example, [r1(A), r2(A), nesting] at position 0 gives false, while [r1(A), r2(B), nesting]
     * stops at r2 and gives true. A null rowset gives true at once. The entry at
     * currentRulePosition must be a rule and in range.
     */
    protected boolean isLeafNesting( int currentRulePosition )
    {
    	if ( nestables.isEmpty( ))
    	{
    		return true;
    	}
    	// Check if multiple rules share a rowset.
    	INestable aNestable = nestables.get( currentRulePosition );
    	RSAPIEdgeRowset rowset = 
    		((AbstractOLAPDecorationRules) aNestable).getRowset();
    	int rulePosition = currentRulePosition + 1;
    	while ( rowset != null && rulePosition < nestables.size( ))
    	{
    		aNestable = nestables.get( rulePosition );
    		if ( aNestable.isNesting() )
    		{
    			// once we encounter sub-level nesting, the current
    			// nesting cannot be a leaf.
    			return false;
    		}
    	    RSAPIEdgeRowset rs = 
    		((AbstractOLAPDecorationRules) aNestable).getRowset();
    	    if ( rs != rowset )
    	    {
    	    	// the set of decoration rules sharing a rowset is no longer present.
    	    	break;
    	    }
    	    rulePosition += 1;
    	}
  
    	return true;
    }
    
    /** 
     * dump the underlying rules
     * 
     */
    public void dump(XQETrace trace)
    {
		// Child dumps are written inside this element, so the trace mirrors the tree.
		trace.beginElement( Nesting.ELEMENT_NAME, -1 );
		trace.attribute( Nesting.DEPTH, XQEIntegerPool.getInteger(depth).toString( ) );
		int numRules = nestables.size();
		for (int i=0; i < numRules; i++)
		{
			INestable aNestable = nestables.get(i);
			aNestable.dump(trace);
		}
		trace.endElement();
    }

    /**
     * Get the measure sets indexes (which index in the sets, the measures are located at) 
     * 
     */
	public void getDataItemIdexesForSummary( int rowsetId, List<Integer> indexes )
	{
		// Delegates to every entry, and child nestings recurse, so indexes accumulates across the
		// whole subtree.
		for (INestable nestable : this.nestables) 
		{
			nestable.getDataItemIdexesForSummary( rowsetId, indexes );
		}
	}
    
    /**
     * Get the set of measure of the tabular rowsets
     * 
     */
	protected void getTabularMeasures( Set<RSAPIDataItem> dataItems )
	{
		int i = 0;
		while ( i < this.nestables.size( ))
	    {
			// A rule's data item comes from its rowset at the rule's data item index when that
			// index is non-negative, otherwise from the rowset's ref data item; it stays null when
			// there is no rowset.
			INestable aNestable = nestables.get( i );
			if (!aNestable.isNesting())
			{
				AbstractOLAPDecorationRules decoRule = (AbstractOLAPDecorationRules) aNestable;
				RSAPIEdgeRowset rs = decoRule.getRowset();
				RSAPIDataItem dataItem = null;
				if (rs != null) {
					int dataItemIndex = decoRule.getDataItemIndex(); 
					if (dataItemIndex >= 0)
						dataItem = rs.getDataItem(dataItemIndex );
					else
						dataItem = rs.getRefDataItem();
				}
				// The duplicate test compares by identity and does not use the set's own equality.
				boolean duplicateDataItem = false;
				//
				//  We need to check if the measure is already in the set of
				//  measures to retrieve...
				//
				for (RSAPIDataItem d:dataItems)
				{
					if (d == dataItem)
					{
						duplicateDataItem = true;
						break;
					}
				}
				
				if (!duplicateDataItem )
				{
					// Query calculation rules bypass the FACT test. Summary ones are not added
					// here, and V5 ones are added whatever their usage. All other rules add their
					// item only when it is non-null and its usage is FACT.
					boolean checkIfFact = true;
					// check if it's a query calc 
					if (decoRule.isQueryCalculationRules())
					{ 
						OLAPQueryCalculationRules calc = (OLAPQueryCalculationRules )decoRule;
						if (calc.isSummary())
						  checkIfFact = false;
						else
						{
							if (calc.isV5QueryCalculation())
							{
								dataItems.add(dataItem);
								checkIfFact = false;
							}						
						}
					}
					
					if (checkIfFact && dataItem != null)
					{
						if (dataItem.getUsage() == RSAPIUsage.FACT)
						{
							dataItems.add(dataItem);
						}			
					}	
				}
			}				
			else
			{
				((Nesting)aNestable).getTabularMeasures( dataItems );
			}	
		       i++;
	    }
	}

      public boolean isNesting()
      {
  		return true;
      }

    /**
     * The visitor's position is read before it may be reset to 0, so the old position decides
     * which entries are reset. With position 2 and 5 entries, entries 2, 3 and 4 are reset, each
     * with resetSelf true.
     */
    public void reset (INestingVisitor visitor,
    				   boolean resetSelf )
    {
    	int currentRuleIndex = visitor.getRulePositionInNesting( this );
 		int numRules = nestables.size();
		if ( resetSelf )
		{
			visitor.setRulePositionInNesting(this,  0 );
		}
		for ( int i = currentRuleIndex; i < numRules; i++)
		{
			INestable aNestable = nestables.get(i);
			aNestable.reset( visitor, true );
		}
    }
    

    /**
     * Returns the live list, so changes made through it alter this nesting.
     */
    public List<INestable> getNestables( )
    {
    	return nestables;
    }
    
    /**
	 * Update the Rule Register.
	 * 
	 * @param nestingId Nesting order in Xtree (used to differentiate rules at different nesting levels)
	 * @param ruleRegister Rule Register map 
	 * @return a boolean (true if the register was updated, false otherwise)
	 */
	public boolean registerRules( int nestingId,
			Map<Integer,NestingRules> ruleRegister )
	{
		// The register holds one NestingRules per id, created on first use. Child nestings
		// register under nestingId+1, so all nestings at the same depth share an entry; a root at
		// 0 with two children puts both children's rules under 1.
		NestingRules nestingRules = 
			ruleRegister.get( nestingId );
		if ( nestingRules == null )
		{
			nestingRules = new NestingRules( );
			ruleRegister.put( nestingId, nestingRules );
		}
		List<INestable> nestableList = this.getNestables();
		// Every rule must produce a non-null key, even a rule stored under no key; otherwise an
		// OLAPDecorationException is thrown.
		String keyError = "key == null";
		for (int j=0; j < nestableList.size(); j++) 
		{
			INestable aNestable = nestableList.get(j);
			if (!aNestable.isNesting ( ))
			{
				AbstractOLAPDecorationRules currDecoRule = (AbstractOLAPDecorationRules) aNestable;
				String key = currDecoRule.generateKey ( );
				if (key == null )
				{
					throw new OLAPDecorationException( 
							XQEMessageKeys.DEC_InternalError_INTERNAL,
							keyError );
				}
				
				// Each rule goes into rulesById in tree order, and tag-based rules take precedence
				// over name-based ones. The same rule may also enter the member and nested-level
				// lists.
				nestingRules.getRulesById( ).add( currDecoRule );
				
				if ( currDecoRule.isTagBasedDecorationRules( ) )
				{
					addDecorationRuleForKey( nestingRules.getTagRulesMap( ),
							currDecoRule, key );
				}
				else if ( currDecoRule.isNameBased() )
				{
					addDecorationRuleForKey( nestingRules.getNameBasedRulesMap(),
							currDecoRule, key );
				}
				
				if ( currDecoRule.isMemberDecorationRules() )
				{
					nestingRules.getMemberRules().add(
							(OLAPMemberDecorationRules) currDecoRule);
				}
				if ( currDecoRule.isNestedLevelDecorationRules() )
				{
					nestingRules.getNestedLevelRules().add(
							(INestedLevelDecorationRules) currDecoRule);
					// The flag is set when a nested-level rule is itself a member rule, or when
					// any of its context rules is one.
					if ( currDecoRule.isMemberDecorationRules() )
					{
						// This nested-level rule is also a member decoration
						nestingRules.setHasNestedLevelMemberDecorationRules( true );
					}
					else
					{
						List<AbstractTagBasedDecorationRule> contextRules =
							((INestedLevelDecorationRules) currDecoRule).getContextRules();
						for (AbstractTagBasedDecorationRule contexRule : contextRules) 
						{
							if ( contexRule.isMemberDecorationRules( ))
							{
								// We found that one of the context decoration rules is a
								// member decoration
								nestingRules.setHasNestedLevelMemberDecorationRules( true );
								break;
							}
						}
					}
				}
				// Embedded rules of a set rule are indexed by key only; they do not enter
				// rulesById or the member and nested-level lists.
				if ( currDecoRule.isSetDecorationRules())
				{
					if ( ((OLAPSetDecorationRules)currDecoRule).getEmbeddedDecoRules() != null )
					{ 
					    List<AbstractOLAPDecorationRules> embeddedDecoRules =
						((OLAPSetDecorationRules)currDecoRule).getEmbeddedDecoRules();
					    for (AbstractOLAPDecorationRules embeddedDecoRule : embeddedDecoRules) 
					    {
						    key = embeddedDecoRule.generateKey( );
						    if (key == null )
						    {
							    throw new OLAPDecorationException( 
									    XQEMessageKeys.DEC_InternalError_INTERNAL,
									    keyError );
						    }
						    if ( embeddedDecoRule.isTagBasedDecorationRules() )
						    {
							    addDecorationRuleForKey( nestingRules.getTagRulesMap( ),
									    embeddedDecoRule, key );
						    }
						    else if ( embeddedDecoRule.isNameBased() )
						    {
							    addDecorationRuleForKey( nestingRules.getNameBasedRulesMap(),
									    embeddedDecoRule, key );
						    }
					    }
				    }
				}
			}
			else 
			{
				((Nesting) aNestable ).registerRules( nestingId+1, ruleRegister );
			}
		} 
		// Failures throw instead of returning false, so the result is always true.
		return true;
	}

	/**
	 * populate the nestingRules map passed as input parameter with the rule passed 
	 * as input parameter at a certain key 
	 * 
	 * @param nestingRules the map in which you want to save the data
	 * @param aDecoRule decoration rule to save
	 * @param key key for the map the data is saved into
	 */
	private void addDecorationRuleForKey( 
			Map<String,List<AbstractOLAPDecorationRules>> nestingRules,
			AbstractOLAPDecorationRules aDecoRule,
			String key )
	{
		// The list for a key is created on first use, and rules sharing a key keep their
		// registration order.
		List<AbstractOLAPDecorationRules> rulesForKey = nestingRules.get( key );
		if ( rulesForKey == null )
		{
			rulesForKey = new ArrayList<AbstractOLAPDecorationRules>();
			nestingRules.put( key, rulesForKey );
		}
		rulesForKey.add( aDecoRule );
	}

	/**
	 * A nesting itself never matches a tuple; only its rules do.
	 */
	public boolean applies(ITuple aTuple, int memberPosition) 
	{
		return false;
	}

	/**
	 * Looks only at direct rules, not child nestings, and is true when any of them has a
	 * non-negative data item index.
	 */
	public boolean isForDetailGroupBody() 
	{
		for (int j=0; j < nestables.size(); j++) 
		{
			INestable aNestable = nestables.get(j);
			if (!aNestable.isNesting ( ))
			{
				if ( ((AbstractOLAPDecorationRules) aNestable).getDataItemIndex() >= 0 )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A depth-first flatten: each child nesting's rules appear at that nesting's place in the
	 * list.
	 */
	public List<AbstractOLAPDecorationRules> getRules() 
	{
		List<AbstractOLAPDecorationRules> ruleList = new ArrayList<AbstractOLAPDecorationRules>();
		for (INestable currNestable : nestables) 
		{
			if (!currNestable.isNesting())
			{
				AbstractOLAPDecorationRules rule = (AbstractOLAPDecorationRules) currNestable;
				ruleList.add(rule);
			}
			else
			{
				ruleList.addAll( ((Nesting) currNestable).getRules() );
			}
		}
		return ruleList;
	}

	public int getType() 
	{
		return 0;
	}

	public void computeCheckSum(ICheckSum checkSum) 
	{
		// The cast requires an OLAPDecorationRuleCheckSum. This nesting is computed first, then
		// its entries in order, with child nestings recursing.
		OLAPDecorationRuleCheckSum decorationRuleCheckSum = (OLAPDecorationRuleCheckSum)checkSum;
		decorationRuleCheckSum.compute(this);
		for (INestable nestable :this.getNestables() )
		{
			if ( nestable.getType() != OLAPRuleTypeEnum.NESTING )
			{
				decorationRuleCheckSum.compute((AbstractOLAPDecorationRules) nestable);
			}
			else
			{
				((Nesting)nestable).computeCheckSum(decorationRuleCheckSum);
			}
		}
	}

	public ICheckSum getCheckSum() 
	{
		OLAPDecorationRuleCheckSum ruleCheckSum = new OLAPDecorationRuleCheckSum();
		computeCheckSum(ruleCheckSum);
		return ruleCheckSum;
	}

	/**
	 * Depth is the only property this nesting contributes, so two nestings with equal depth give
	 * the same map here.
	 */
	public SortedMap<String, String> getCheckSumPropertiesMap()
	{
		SortedMap<String, String> propertiesMap = new TreeMap<String, String>();
		propertiesMap.put(Nesting.DEPTH, XQEIntegerPool.getInteger(depth).toString());
		return propertiesMap;
	}
}
