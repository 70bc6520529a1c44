package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.checksum.ICheckSum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIDatasetContext;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This is the base class for the set of decoration rules.
 * Specializations override :
 * {@link #applies(ITuple aTuple,int aMemberPosition)} or
 * {@link #applies(ITuple aTuple,int aMemberPosition,ContextMember outerContext)}
 * Each rule can be associated with a data item from a rowset.
 */
public abstract class AbstractOLAPDecorationRules
    implements INestable, IXQEPersist {

    /** 
     * Delimiters used in the generated rule keys
     */
    private static String openingParenthesis = "(";
    private static String closingParenthesis = ")";

	Integer id;
	private RSAPIEdgeRowset mRowset;
	/**
	 * -1 means that no data item index is set; dump and persist leave the attribute out in that
	 * case.
	 */
	private int mDataItemIndex=-1;
	protected IHierarchy hierarchy;
	private XNode owner=null;
	
	/*
	 * Used to keep in the runtree the operator information
	 */
	boolean isNestingSameHierEmptySet;
	/** The nesting holding this rule, set when the rule is added to it. */
	private Nesting nesting;

	public Nesting getNesting() { return nesting; }

	public void setNesting(Nesting aNesting) { nesting = aNesting; }

	public boolean isNestingSameHierEmptySet() { return isNestingSameHierEmptySet; }

	public void setIsNestingSameHierEmptySet(boolean value) { isNestingSameHierEmptySet = value; }

	/** The rule this one is embedded in (a set rule holding a calculation), or null. */
	private AbstractOLAPDecorationRules containerRule;

	public AbstractOLAPDecorationRules getContainerRule() { return containerRule; }

	public void setContainerRule(AbstractOLAPDecorationRules aContainerRule) { containerRule = aContainerRule; }

	/*
	 * Kinds of rule: each specialization answers true for its own kind.
	 */
	public boolean isMemberDecorationRules() { return false; }

	public boolean isSetDecorationRules() { return false; }

	public boolean isMeasureDecorationRules() { return false; }

	public boolean isQueryCalculationRules() { return false; }

	public boolean isHierarchyNormalizationRules() { return false; }

	public boolean isNLCReplacementRules() { return false; }

	public boolean isNestedLevelDecorationRules() { return false; }

	public boolean isTagBasedDecorationRules() { return false; }

	/** True for rules that match members by unique name; none by default. */
	public boolean isNameBased() { return false; }

	/** True for rules applied at most once per round of rule matching; none by default. */
	public boolean isOncePerRoundRule() { return false; }

	/** True when a match by name alone is enough; none by default. */
	public boolean couldBeMatchedStrictlyByName() { return false; }

	/** A plain rule keeps no per-iteration state. */
	public void reset(INestingVisitor visitor, boolean resetSelf) { }

	/** Only summary rules stand for data items of a summary; a plain rule adds none. */
	public void getDataItemIdexesForSummary(int rowsetId, List<Integer> dataItemIdexes) { }
	/** The id of the plan decoration this rule was built from; null for a rule captured from XML. */
	private Integer mDecorationId;
	/** The ids of the decorations of the same hierarchy associated with that decoration. */
	private List<Integer> mSameHierDecorationIds;
	/** The ids of all decorations associated with that decoration (same and other hierarchies). */
	private List<Integer> mAssociatedDecorationIds;
	/** Data item indices by rowset id that the decoration stands for, or null. */
	private Map<Integer, List<Integer>> mAssociatedDataItemIndices;
	/** Resolved by associateRules: ids of the earlier associated rules of the same hierarchy and this rule's own id, ascending. */
	private List<Integer> mAssociatedRulesSameHier;
	/** Resolved by associateRules: ids of the associated rules of other hierarchies. */
	private List<Integer> mAssociatedRulesDiffHier;
	/** Set by capture: the rule came from an XML plan that carries no rule associations. */
	private boolean mCapturedFromOldVersion;

	/**
	 * Remembers the decoration the rule is built from, with its same-hierarchy associations and
	 * its associated data item indices.
	 */
	public void mapDecorationToRule(OLAPHierarchyDecoration deco)
	{
		mDecorationId = deco.getId();
		mSameHierDecorationIds = new ArrayList<Integer>();
		if (deco.getAssociatedDecorationsSameHier() != null)
		{
			for (OLAPHierarchyDecoration sameHierDeco : deco.getAssociatedDecorationsSameHier())
				mSameHierDecorationIds.add(sameHierDeco.getId());
		}
		addAssociatedDataItemIndices(deco.getAssociatedDataItemIndices());
	}

	public void setAssociatedDecorations(List<OLAPHierarchyDecoration> decorations)
	{
		mAssociatedDecorationIds = new ArrayList<Integer>();
		for (OLAPHierarchyDecoration deco : decorations)
			mAssociatedDecorationIds.add(deco.getId());
	}

	public void addAssociatedDataItemIndices(Map<Integer, List<Integer>> indices)
	{
		if (indices == null)
			return;
		if (mAssociatedDataItemIndices == null)
			mAssociatedDataItemIndices = new LinkedHashMap<Integer, List<Integer>>();
		for (Map.Entry<Integer, List<Integer>> entry : indices.entrySet())
		{
			List<Integer> list = mAssociatedDataItemIndices.get(entry.getKey());
			if (list == null)
				mAssociatedDataItemIndices.put(entry.getKey(), list = new ArrayList<Integer>());
			for (Integer index : entry.getValue())
				if (!list.contains(index))
					list.add(index);
		}
	}

	public Map<Integer, List<Integer>> getAssociatedDataItemIndices() { return mAssociatedDataItemIndices; }

	public boolean isCapturedFromOldVersion() { return mCapturedFromOldVersion; }

	/** A rule built from a decoration with associated decorations takes its context from their rules. */
	public boolean isContextProviderRule() { return mAssociatedDecorationIds != null; }

	/**
	 * Turns the associated decorations into the ids of the rules built from them, found among the
	 * rules of the dataset's decoration nodes.
	 */
	public void associateRules(RSAPIDataset dataset)
	{
		mAssociatedRulesSameHier = new ArrayList<Integer>();
		mAssociatedRulesDiffHier = new ArrayList<Integer>();
		if (mAssociatedDecorationIds != null && dataset != null)
		{
			for (AbstractOLAPDecorationRules aRule : getRules(dataset))
			{
				if (aRule.mDecorationId == null || aRule == this || !mAssociatedDecorationIds.contains(aRule.mDecorationId))
					continue;
				// Only rules made before this one (smaller ids, the outer ones) are kept for the
				// same hierarchy.
				if (mSameHierDecorationIds != null && mSameHierDecorationIds.contains(aRule.mDecorationId))
				{
					if (getId() != null && aRule.getId() < getId())
						mAssociatedRulesSameHier.add(aRule.getId());
				}
				else
					mAssociatedRulesDiffHier.add(aRule.getId());
			}
		}
		if (getId() != null)
			mAssociatedRulesSameHier.add(getId());
		Collections.sort(mAssociatedRulesSameHier);
	}

	/**
	 * The ids of the associated rules of the same hierarchy with this rule's own id, ascending;
	 * resolved on first use when the rule was never associated. Null for a rule with no
	 * decoration associations.
	 */
	public List<Integer> getAssociatedRulesSameHier()
	{
		if (mAssociatedRulesSameHier == null && mAssociatedDecorationIds != null && getOwner() != null)
			associateRules((RSAPIDataset) getOwner().getAncestorOfType(RSAPINodeTypeEnum.DATASET));
		return mAssociatedRulesSameHier;
	}

	/**
	 * The rule applies at this position only when a member before it in the tuple was decorated
	 * by one of its associated rules of another hierarchy (or it has none).
	 */
	public boolean acceptOuterDiffHierRuleId(ITuple aTuple, int aTuplePosition)
	{
		getAssociatedRulesSameHier();
		if (mAssociatedRulesDiffHier == null || mAssociatedRulesDiffHier.isEmpty())
			return true;
		for (int i = 0; i < aTuplePosition; i++)
		{
			for (IMember aMember = aTuple.getMember(i); aMember instanceof ContextMember;
				 aMember = ((ContextMember) aMember).getContextMember())
			{
				if (mAssociatedRulesDiffHier.contains(((ContextMember) aMember).getRuleId()))
					return true;
			}
		}
		return false;
	}

	/**
	 * The id of the first rule built from the given decoration, or -1 when there is none.
	 */
	public static Integer findRuleForHierDeco(RSAPIDataset dataset, Integer decorationId)
	{
		for (AbstractOLAPDecorationRules aRule : getRules(dataset))
		{
			if (decorationId.equals(aRule.mDecorationId))
				return aRule.getId();
		}
		return XQEIntegerPool.getInteger(-1);
	}

	/** All rules of the dataset's decoration nodes, embedded rules included. */
	private static List<AbstractOLAPDecorationRules> getRules(RSAPIDataset dataset)
	{
		List<AbstractOLAPDecorationRules> rules = new ArrayList<AbstractOLAPDecorationRules>();
		for (IXQEQueryNode node : dataset.getDescendantsOfType(XNodeTypeEnum.XOLAPSETSDECORATION, false))
		{
			for (Nesting aNesting : ((XOLAPSetsDecoration) node).getNestingList())
				addRules(aNesting.getNestables(), rules);
		}
		for (IXQEQueryNode node : dataset.getDescendantsOfType(XNodeTypeEnum.XOLAPHIERARCHYDECORATE, false))
		{
			XOLAPHierarchyDecoration hierDeco = (XOLAPHierarchyDecoration) node;
			if (hierDeco.getQueryCalculations() != null)
				rules.addAll(hierDeco.getQueryCalculations());
			rules.addAll(hierDeco.getDecorationRules());
		}
		return rules;
	}

	private static void addRules(List<? extends INestable> nestables, List<AbstractOLAPDecorationRules> rules)
	{
		for (INestable aNestable : nestables)
		{
			if (aNestable.isNesting())
			{
				addRules(((Nesting) aNestable).getNestables(), rules);
				continue;
			}
			AbstractOLAPDecorationRules aRule = (AbstractOLAPDecorationRules) aNestable;
			rules.add(aRule);
			if (aRule.isSetDecorationRules() && ((OLAPSetDecorationRules) aRule).getEmbeddedDecoRules() != null)
				addRules(((OLAPSetDecorationRules) aRule).getEmbeddedDecoRules(), rules);
		}
	}

	/**
	 * get the rowset of the date item associated with the rule
	 * if the rowset is null then the rule has no data item
	 * associated with this rule
	 * @return the rowset
	 */
	public RSAPIEdgeRowset getRowset(){return mRowset;}
	
	public void setRowset(RSAPIEdgeRowset rowset) {mRowset = rowset;}

	public void setDataItemIndex(int index) { mDataItemIndex = index; }
	
	public void setRowset(RSAPIEdgeRowset aRowset, RSAPIDataItem dataItem)
	{
		this.setRowset(aRowset);
		// The rowset is set first because the ordinal lookup goes through it; a null rowset fails
		// here.
		this.mDataItemIndex = this.mRowset.getDataItemOrdinal(dataItem);
	}

	/**
	 * get the DataItem associated with the rule
	 * @return the index of the DataItem
	 */
	public int getDataItemIndex(){return mDataItemIndex;}

	/**
	 * Captures the rule from its input node. The rowset is looked up on the
	 * edge given by the rowsetEdgeOrdinal attribute, or on the default edge if absent.
	 */
	public void capture(PlanningEnvironment env,Element inputNode, int defaultOrdinal)
	{
		Attribute attribute;
		mCapturedFromOldVersion = true;

		attribute = inputNode.attribute("ruleId");
		if (attribute != null)
		{
			id = Integer.parseInt(attribute.getValue());	
		}
		
		int rowsetEdgeOrdinal = defaultOrdinal;
		attribute = inputNode.attribute("rowsetEdgeOrdinal");
        if(attribute!=null)
        {
        	rowsetEdgeOrdinal = Integer.parseInt(attribute.getValue());
        }


 		attribute = inputNode.attribute("rowsetId");
		if (attribute != null)
		{
	        RSAPIEdgeRowset rowset = getRowset(attribute.getStringValue(), rowsetEdgeOrdinal);
	        setRowset(rowset);
		}
		
		
		attribute = inputNode.attribute("dataItemIndex");
		if (attribute != null)
		{
			setDataItemIndex(Integer.parseInt(attribute.getValue()));
		}
		
		List<Element> children = inputNode.elements();
		Element e;
		int i;
		for (i = 0; i < children.size(); i++)
		{
			e = children.get(i);
			if ("OLAPAssociatedDataItem".equals(e.getName()))
			{
		 		attribute = e.attribute("rowsetId");
		        if(attribute!=null)
		        {
		        	// The parsed value is thrown away, so a non-numeric rowsetId on an associated
		        	// data item only makes capture throw.
		        	Integer.parseInt(attribute.getValue());
		        }
			}
		}
		 
	}
	
	/**
	 * Gets the rowset from datasetContext or creates new rowset
	 * @param rowsetId
	 * @param edgeOrdinal
	 * @return the rowset instance
	 */
	protected static RSAPIEdgeRowset getRowset(String rowsetId, int edgeOrdinal)
	{
    	RSAPIEdgeRowset aRowset = null;
		// rowsetId must be a decimal integer string, or this throws NumberFormatException.
		Integer key = new Integer(rowsetId);
        RSAPIDataset theDS = RSAPIDatasetContext.getDataset();
        // When no dataset is bound to the current context, a detached rowset carrying only the id
        // is created, so capture still yields a rule with a key.
        if (theDS==null)
        {
        	aRowset = new RSAPIEdgeRowset();
        	aRowset.setRowsetId(key);
        }
        else
        {
        	RSAPIEdge theAxis = theDS.getEdge(edgeOrdinal);
	        aRowset = theAxis.getRowset(key);
        	
        }
        return aRowset;
		
	}
	
	/**
	 * This returns null when the rule has no rowset; the result can also be null if the edge has
	 * no rowset with that id.
	 */
	protected RSAPIEdgeRowset getRowsetOnSameEdge(int aRowsetId)
	{
		RSAPIEdgeRowset aRowset = null;
		if (this.mRowset!=null)
		{
			RSAPIEdge anEdge = mRowset.getEdge();
			aRowset = anEdge.getRowset(aRowsetId);
		}
		return aRowset;
	}
	
	protected String getName()
	{
		String aClassName = this.getClass().getName();
		// For a top-level class this gives the simple class name, which is used as the element
		// name in dumps.
		return aClassName.substring(aClassName.lastIndexOf('.')+1);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.decoration.INestable#dump(com.norbevia.xqe.trace.XQETrace)
	 */
	@Override
	public void dump(XQETrace trace)
	{
		trace.beginElement(getName(),-1);
		// A rule must have an id before it is dumped, since ruleId is a required attribute.
		if (this.getId()==null) 
			throw new XQERuntimeException();
		trace.attribute("ruleId", this.getId());
		RSAPIRowset aRowset = this.getRowset();
		if (aRowset!=null)
		{
			trace.attribute("rowsetId", aRowset.getRowsetId());
			trace.attribute("rowsetName", aRowset.getName());
			trace.attribute("rowsetEdgeOrdinal", aRowset.getEdge().getPositionalOrdinal());
		}
		if (getDataItemIndex() != -1)
		{
			trace.attribute("dataItemIndex", getDataItemIndex());
		}

        String dataItemName = null;
		if ( aRowset != null )
		{
			// With no index set, the rowset's reference data item names the rule; with an index
			// set, the data item at that index names it.
			if ( getDataItemIndex() == -1 && ((RSAPIEdgeRowset)aRowset).getRefDataItem() != null )
			{
                dataItemName = ((RSAPIEdgeRowset)aRowset).getRefDataItem().getName();
			}
			else if ( getDataItemIndex() > -1 && aRowset.getDataItem(getDataItemIndex())  != null )
			{
                dataItemName = aRowset.getDataItem(getDataItemIndex()).getName();
			}
		}

        if ( dataItemName != null )
        {
            trace.attribute("dataItemName", dataItemName);
        }

        if (hierarchy!=null)
        {
        	trace.attribute("hierarchy", hierarchy.getV5UniqueName());
        }
        dumpAdditionalAttributes(trace);
        dumpAdditionalElements(trace);
		trace.endElement();
	}
	
	/**
	 * Override if you wish to dump additional attributes
	 * of the rule node.
	 * @param trace to write to
	 */
	protected void dumpAdditionalAttributes(XQETrace trace)
	{

	}
	
	/**
	 * Override if you wish to dump additional elements
	 * @param trace
	 */
	protected void dumpAdditionalElements(XQETrace trace)
	{
		
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.decoration.INestable#applies(com.norbevia.xqe.resultset.interfaces.ITuple, int)
	 */
	@Override
	public boolean applies(ITuple aTuple,int aMemberPosition) {
		IMember aMember = aTuple.getMember(aMemberPosition);
		return applies(aMember);
	}


	/**
	 * 
	 * Determine if the rule applies to a member.
	 * @param aMember
	 * @return true if it applies otherwise false
	 */
	public boolean applies(IMember aMember)
	{
		return false;
	}
	/**
	 * Determine if the rule applies to the member at the given position of a tuple
	 * within an outer context.
	 */
	public boolean applies(ITuple aTuple, int aMemberPosition,
			ContextMember outerContext) {

		return applies(aTuple,aMemberPosition);
	}

	/**
	 * Determine if the rule applies to a member within an outer context.
	 * @param aMember
	 * @param outerContext
	 * @return true if it applies otherwise false
	 */
	public boolean applies(IMember aMember, ContextMember outerContext)
	{
		return applies(aMember);
	}
	 
	/**
	 * Decorates the member at the given position of the tuple: the member is replaced in the
	 * tuple's member array by the context member built for it, which is returned.
	 */
	public ContextMember apply(ITuple aTuple, int aMemberPosition, int edgeOrdinal)
	{
		ContextMember aContextMember = applyContextToMember(aTuple, aMemberPosition, edgeOrdinal);
		updateTuple(aTuple, aContextMember, aMemberPosition);
		return aContextMember;
	}

	/**
	 * Wraps the member at the given position in a new context member carrying the edge, this
	 * rule's rowset, data item and id.
	 */
	protected ContextMember applyContextToMember(ITuple aTuple, int aMemberPosition, int edgeOrdinal)
	{
		ContextMember aContextMember = new ContextMember();
		aContextMember.setMember(aTuple.getMember(aMemberPosition));
		aContextMember.setEdgeOrdinal(edgeOrdinal);
		aContextMember.setRowset(getRowset());
		aContextMember.setDataItemIndex(getDataItemIndex());
		if (id != null)
		{
			aContextMember.setRuleId(id.intValue());
		}
		return aContextMember;
	}

	/**
	 * Puts the context member in place of the member at the decorated position.
	 */
	protected void updateTuple(ITuple aTuple, ContextMember aContextMember, int decorateTuplePosition)
	{
		aTuple.getMembers()[decorateTuplePosition] = aContextMember;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.decoration.INestable#isNesting()
	 */
	@Override
	public boolean isNesting() {
		return false;
	}

	/**
	 * generates a key for the rule
	 * @return the key 
	 */
	public String generateKey()
	{
		// Subclasses change the key by overriding generateRuleKey, not this method.
		String key = null;
		key = generateRuleKey();
		return key;
	}
	
	/**
	 * Override this method if adding more information to the key 
	 * @return the key
	 */
	protected String generateRuleKey()
	{
		int rowSetId = -1;
		StringBuilder keyBuffer = null;
		RSAPIEdgeRowset aRowset = this.getRowset();
		
		if (aRowset != null) 
		{
			// With a rowset the key depends only on the rowset id and the data item index, for
			// example "(3, 2)", so two rules with the same pair share a key whatever their class.
			// Without a rowset, the key is the simple class name plus the id, for example
			// "Rule(7)", and a null id prints as "null".
			rowSetId = aRowset.getRowsetId();
			
	        keyBuffer = new StringBuilder(openingParenthesis);
	        keyBuffer.append(XQEIntegerPool.getInteger(rowSetId).toString());
	        keyBuffer.append(", ");
	        keyBuffer.append(XQEIntegerPool.getInteger(this.getDataItemIndex()).toString());
	        keyBuffer.append(closingParenthesis);
	       
	        
	        return keyBuffer.toString();
		}
		
		keyBuffer = new StringBuilder(this.getClass().getSimpleName());
		keyBuffer.append(openingParenthesis);
		keyBuffer.append(getId());
		keyBuffer.append(closingParenthesis);
		return keyBuffer.toString();
	}

	
	/**
	 * get the hierarchy associated with the NestingOperator
	 * @return the hierarchy
	 */
	public IHierarchy getHierarchy(){return hierarchy;}
	
	/**
	 * set the hierarchy associated with the NestingOperator
	 * @param aHierarchy
	 */
	public void setHierarchy(IHierarchy aHierarchy){this.hierarchy=aHierarchy;}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param ruleId the id to set
	 */
	public void setId(Integer ruleId) {
		this.id = ruleId;
	}
	
	public XNode getOwner() {
		return owner;
	}

	public void setOwner(XNode aOwner) {
		this.owner = aOwner;
	}
	
	/** A debug routine.	 */
	public String dumpToString()
	{
		XQETrace trace = new XQETrace();
		trace.setNodeIDGenerator(new XQEIDGenerator());
		trace.setTraceLevelAll();
		trace.setIndentString(" ");
		StringWriter stringWriter = new StringWriter();
		trace.addStream(stringWriter);
		this.dump(trace);
		return stringWriter.toString();
	}


    @Override
    public int getType()
    {
        return 1;
    }

    /**
     * Specialization should heir when updated
     *
     * {@inheritDoc}
     */
    @Override
    public void computeCheckSum( ICheckSum checkSum )
    {
        // The checksum passed in must be an OLAPDecorationRuleCheckSum, or the cast throws.
        OLAPDecorationRuleCheckSum ruleCheckSum = (OLAPDecorationRuleCheckSum)checkSum;
        ruleCheckSum.compute( this );
    }

    /**
     * Specialization should heir when updated
     *
     * {@inheritDoc}
     */
    @Override
    public ICheckSum getCheckSum()
    {
        OLAPDecorationRuleCheckSum ruleCheckSum = new OLAPDecorationRuleCheckSum();
        computeCheckSum( ruleCheckSum );

        return ruleCheckSum;
    }

    /**
     * Retrieves a map of properties
	 *
     * {@inheritDoc}
	 */
	@Override
	public SortedMap<String, String> getCheckSumPropertiesMap()
	{
        // A TreeMap keeps the properties sorted by key, so the checksum input does not depend on
        // insertion order.
        SortedMap<String, String> propertiesMap = new TreeMap<String, String>();

        RSAPIRowset aRowset = this.getRowset();
        if ( aRowset!=null )
        {
            String rowsetEdgeOrdinal = XQEIntegerPool.getInteger( aRowset.getEdge().getPositionalOrdinal() ).toString();
            propertiesMap.put( "rowsetEdgeOrdinal", rowsetEdgeOrdinal );
        }

        return propertiesMap;
    }

    /****************************************
     * Persist and restore code starts here *
     ****************************************/

    /** Persists the object
     * {@inheritDoc }
     */
    @Override
    public void persist(XQEPersistContext ctx, String optionalName)
    {
        if(ctx.beginElement(this, optionalName, -1))
        {
            // Persist properties
            persistProperties( ctx );
            ctx.endElement();
        }
    }

    /******************************************
     * Persist code from here                 *
     *                                        *
     * To persist extend these methods        *
     *                                        *
     ******************************************/

    /** Persist properties of a element
     */
    public void persistProperties(XQEPersistContext ctx)
    {
        // Persist attribute values of this element
        persistAttributeProperties( ctx );
        // Persist element properties of this element
        persistElementProperties( ctx );
    }

    public void persistAttributeProperties(XQEPersistContext ctx)
    {
        ctx.property("ruleId", this.getId());
        RSAPIRowset aRowset = this.getRowset();
        if (aRowset!=null)
        {
            // rowsetEdgeOrdinal is written next to rowsetId because restore needs both attributes
            // to find the rowset again.
            ctx.property("rowsetId", Integer.valueOf(aRowset.getRowsetId()));
            ctx.property("rowsetName", aRowset.getName());
            ctx.property("rowsetEdgeOrdinal", Integer.valueOf(aRowset.getEdge().getPositionalOrdinal()));
        }
        if (getDataItemIndex() != -1)
        {
            ctx.property("dataItemIndex", Integer.valueOf(getDataItemIndex()));
        }

        if (hierarchy!=null)
        {
            ctx.property("hierarchy", hierarchy.getV5UniqueName());
        }
    }


    public void persistElementProperties(XQEPersistContext ctx)
    {
        // Each rule specialization knows what to persist
    }

    /** Restore an IXQEPersist
     * {@inheritDoc }
     */
    @Override
    public void restore(XQERestoreContext ctx, Element node)
    {
        // restore the attributes
        restoreAttributes( ctx, node );

        // restore the children
        restoreChildren( ctx, node );

     }

    /** Restores the attributes of an IXQEPersist
     */
    public void restoreAttributes( XQERestoreContext ctx, Element node )
    {
        // Attributes are restored in document order, and rowsetId looks up its edge ordinal
        // directly, so the order of the two attributes does not matter.
        int size = node.attributeCount();
        for ( int i=0; i<size; i++ )
        {
            Attribute att = node.attribute( i );
            restoreAttributeProperty( ctx, att, node );
        }
    }

    /**
     * <p> XQE RESTORE:<br>
     *      Restores an attribute of this rule.
     * <p>
     * If overriding the superclass implementation, call super.restoreAttributeProperty at the start
     * of the implementation. Properties already processed will have non-null values and should
     * be ignored (unless you need to override the superclass behavior of course).
     * </p>
     *
     * @param ctx
     * @param att
     * @param inputNode
     */
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
    {

        String attname = att.getName();

        if (attname.equals("ruleId"))
        {
            Object value = ctx.attributeValue(att);
            id = (Integer) value;
        }

        else if (attname.equals("rowsetId"))
        {
            Object value = ctx.attributeValue(att);

            // get the rowset from Dataset
            Attribute edgeOrdinalAttr = inputNode.attribute( "rowsetEdgeOrdinal" );
            RSAPIDataset ds = ctx.getDataset();
            // If there is no dataset, no edge ordinal, or no such edge, the rowset stays unset,
            // and the dump and persisted form then leave out rowset attributes.
            if (ds != null && edgeOrdinalAttr != null)
            {
                int edgeOrdinal = (Integer)ctx.attributeValue( edgeOrdinalAttr );
                RSAPIEdge edge = ds.getEdge( edgeOrdinal );
                if (edge != null)
                {
                    RSAPIEdgeRowset rowset = edge.getRowset((Integer)value);
                    setRowset(rowset);
                }
            }
        }

        else if (attname.equals("dataItemIndex"))
        {
            Object value = ctx.attributeValue(att);
            setDataItemIndex(((Integer) value).intValue());
        }

        else if (attname.equals("hierarchy"))
        {
            Object value = ctx.attributeValue(att);
            hierarchy = (IHierarchy) value;
        }
    }

    protected void restoreChildren(XQERestoreContext ctx, Element node)
    {
        ctx.getPlanningEnvironment();
        List<Element> children = node.elements();
        // children.size() could be zero
        final int nChildren = children.size();
        for (int i = 0; i < nChildren; i++)
        {
            Element child = children.get(i);
            restoreElementProperty(ctx, child, node);
        }
    }

    /**
     * <p> XQE RESTORE:<br>
     *      Restores an element of this rule.
     * 		Mostly to be overridden.
     * </p>
     *
     * @param ctx
     * @param node
     * @param inputNode
     */
    protected void restoreElementProperty( XQERestoreContext ctx, Element node, Element inputNode )
    {
    }
}
