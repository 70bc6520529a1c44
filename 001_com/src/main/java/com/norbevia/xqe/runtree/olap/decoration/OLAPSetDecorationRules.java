/*
 * Holds the set-based decoration rules used for automatic row summaries in OLAP, together with the
 * calculation rules nested inside them. capture reads the rule element and builds one embedded
 * rule for each recognised child through the environment's rule factory. applies first tries those
 * embedded rules in capture order and then falls back to the inherited level list, recording the
 * rule that matched in applicableRule for getApplicableRule to return. Dumping, checksum
 * properties and summary data-item indexes all include the embedded rules.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPDecorationRulesFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedMap;

import org.dom4j.Element;

/**
 * This class is a special decoration rule class that handles set-based decoration rules,
 * and such rules are used for automatic row summaries in OLAP
 */
public class OLAPSetDecorationRules extends AbstractTagBasedDecorationRule {
	protected static final String ELEMENT_NAME = "OLAPSetDecorationRules";
	
	/**
	 * Stays null until capture meets a recognised child element, so every reader checks for null
	 * first.
	 */
	private List<AbstractOLAPDecorationRules> embeddedDecoRules = null;
	// we need to remember what the applicable rule was during applies() call, so that we could use it later on edge -> tuple value replacement
	AbstractOLAPDecorationRules applicableRule = null;
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.decoration.AbstractTagBasedDecorationRule#capture(com.norbevia.xqe.query.engine.PlanningEnvironment, org.dom4j.Element, int)
	 */
	@Override
	public void capture(PlanningEnvironment env, Element inputNode, int edgeOrdinal) {
		super.capture(env, inputNode, edgeOrdinal);
		// now let's capture the child embedded decoration rules
		List<Element> childList = inputNode.elements();
		final ListIterator<Element> listIterator = childList.listIterator();
		while (listIterator.hasNext()) {
			Element anElement = listIterator.next();
			String elementName = anElement.getName();
			
			// The element name alone selects the rule type code passed to the factory; children
			// with any other name produce no rule.
			if ("OLAPQueryCalculationRules".equals(elementName)) {
				final int ruleType = 11;
				captureEmbeddedRule(env, edgeOrdinal, anElement, ruleType);
			} else if ("OLAPNestedLevelCalcReplacementRules".equals(elementName)) {
				final int ruleType = 10;
				captureEmbeddedRule(env, edgeOrdinal, anElement, ruleType);
			}
			// other child elements are ignored
		}
	}

	/**
	 * Creates the rule through the environment's factory, lets it parse its own element for the
	 * same edge, and appends it, creating the list on first use.
	 */
	private void captureEmbeddedRule(PlanningEnvironment env, int edgeOrdinal,
			Element embeddedRuleElement, final int ruleType) {
		OLAPDecorationRulesFactory ruleFactory = env.getRuleFactory();
		AbstractOLAPDecorationRules embeddedRule = ruleFactory.createRule(ruleType);

		embeddedRule.capture(env, embeddedRuleElement, edgeOrdinal);
		if (embeddedDecoRules == null) {
			embeddedDecoRules  = new ArrayList<AbstractOLAPDecorationRules>();
		}
		embeddedDecoRules.add(embeddedRule);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.decoration.AbstractTagBasedDecorationRule#dumpAdditionalElements(com.norbevia.xqe.trace.XQETrace)
	 */
	@Override
	protected void dumpAdditionalElements(XQETrace trace) {
		super.dumpAdditionalElements(trace);
		if (embeddedDecoRules != null)  {
			for (AbstractOLAPDecorationRules embeddedDecoRule : embeddedDecoRules ) {
				// Embedded rules are expected to be only of these two kinds; any other kind stops
				// the dump with an internal-error exception.
				if (!embeddedDecoRule.isQueryCalculationRules() && !embeddedDecoRule.isNLCReplacementRules()) {
					throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL, "!embeddedDecoRule.isQueryCalculationRules() && !embeddedDecoRule.isNLCReplacementRules()");
				}
				embeddedDecoRule.dump(trace);
			}
		}
			
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.decoration.AbstractOLAPDecorationRules#applies(com.norbevia.xqe.metadata.IMember)
	 */
	@Override
	public boolean applies(IMember aMember) {
		return applies(aMember, null);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.decoration.AbstractOLAPDecorationRules#applies(com.norbevia.xqe.metadata.IMember, com.norbevia.xqe.resultsets.ContextMember)
	 */
	@Override
	public boolean applies(IMember aMember, ContextMember outerContext) {
		if (embeddedDecoRules != null) {	// are there any other rules defined inside the automatic summary definition?
			for (AbstractOLAPDecorationRules embeddedRule : embeddedDecoRules ) {
				// The first embedded rule that matches wins, so the order of child elements
				// decides precedence; tag-based embedded rules are skipped.
				if (!embeddedRule.isTagBasedDecorationRules() /* should be not possible anyway, but just in case*/ && embeddedRule.applies(aMember, outerContext)) {
					applicableRule = embeddedRule;
					return true;
				}
			}
		}
		// otherwise we rely on normal level rules process
		
		ILevel memberLevel = aMember.getLevel();
				
		// Runs only when no embedded rule matched, and walks the inherited levelsList.
		for (ILevel aLevel : levelsList)	{
			// In a parent-child hierarchy the member's level is matched by hierarchy and level
			// index rather than by level identity, so a member at index 2 of hierarchy H matches a
			// listed level at index 2 of H.
			if (memberLevel.getHierarchy().isParentChild()) {
				if (memberLevel.getHierarchy().compareTo(aLevel.getHierarchy()) == 0 && memberLevel.getIndex() == aLevel.getIndex()) {
					applicableRule = this;
					return true;
				}
			} else {
				if ( memberLevel.compareTo(aLevel) == 0 ) {
					applicableRule = this;
					return true;
				}
			}
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.decoration.AbstractOLAPDecorationRules#isSetDecorationRules()
	 */
	@Override
	public boolean isSetDecorationRules() {
		return true;
	}
	
	@Override
	public void reset(INestingVisitor visitor, boolean resetSelf) {
		// nothing to reset
	}
	
	/**
	 * Returns null when the hierarchy attribute is missing or empty; otherwise the name must bind.
	 */
	protected static IHierarchy captureHierarchy(PlanningEnvironment env, Element inputNode) {
		String hierarchyName = inputNode.attributeValue("hierarchy");
		if (hierarchyName != null && !"".equals(hierarchyName)) {
			return bindHierarchy(env, hierarchyName);
		}
		return null;
	}

	/**
	 * Binds the name through a metadata connection for the environment's model path and execution
	 * environment.
	 */
	protected static IHierarchy bindHierarchy(PlanningEnvironment env, String hierarchyName) {
		MetadataConnection mc = MetadataService.getInstance().getConnection(
				"MFW4J",
				env.getModelPath(), env.getExecutionEnvironment(), true);
		IMetadata mo = mc.bindMetadataReference(hierarchyName);
		if (mo instanceof IDimension) { // a dimension binds to its default hierarchy
			mo = ((IDimension) mo).getDefaultHierarchy();
		}
		// Anything that binds to neither a hierarchy nor a dimension with a default hierarchy
		// throws DEC_InvalidLevelBinding carrying the name.
		if (mo == null || !( mo instanceof IHierarchy )) {
			throw new OLAPDecorationException(XQEMessageKeys.DEC_InvalidLevelBinding, hierarchyName);
		}
		return (IHierarchy)mo;		
	}

	public List<AbstractOLAPDecorationRules> getEmbeddedDecoRules() {
		return embeddedDecoRules;
	}

	public void setEmbeddedDecoRules(
			List<AbstractOLAPDecorationRules> aEmbeddedDecoRules) {
		embeddedDecoRules = aEmbeddedDecoRules;
	}

	/**
	 * @return the applicableRule
	 */
	public AbstractOLAPDecorationRules getApplicableRule() {
		return applicableRule;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.decoration.AbstractTagBasedDecorationRule#getType()
	 */
	@Override
	public int getType() {
		return 12;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.decoration.AbstractOLAPDecorationRules#getCheckSumPropertiesMap()
	 */
	@Override
	public SortedMap<String, String> getCheckSumPropertiesMap() {
		// Embedded rules add their entries after the base entries, so an equal key from an
		// embedded rule replaces the earlier value.
		SortedMap<String, String> propertiesMap  = super.getCheckSumPropertiesMap();
		if (embeddedDecoRules != null) {
			for (AbstractOLAPDecorationRules embeddedDecoRule : embeddedDecoRules) {
				propertiesMap.putAll(embeddedDecoRule.getCheckSumPropertiesMap());
			}
		}
		return propertiesMap;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.decoration.AbstractOLAPDecorationRules#getDataItemIdexesForSummary(int, java.util.List)
	 */
	@Override
	public void getDataItemIdexesForSummary(int rowsetId, List<Integer> dataItemIdexes) {
		// Adds no indexes of its own; each embedded rule appends to the shared list, which stays
		// untouched when there are no embedded rules.
		if (embeddedDecoRules != null) {
			for (AbstractOLAPDecorationRules embeddedDecoRule : embeddedDecoRules) {
				embeddedDecoRule.getDataItemIdexesForSummary(rowsetId, dataItemIdexes);
			}
		}
	}
	
}
