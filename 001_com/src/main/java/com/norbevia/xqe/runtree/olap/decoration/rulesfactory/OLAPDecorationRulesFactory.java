/*
 * Builds decoration rule objects from an integer type code and numbers and registers each one so
 * it can later be found by id. createRule hands construction to componentCreateNode, then gives
 * the new rule the next id from the factory's generator and adds it to the factory's index. The
 * generator and index belong to one factory instance, and getRuleByID reads that same index, so
 * only rules built through createRule on this factory can be looked up here.
 */
package com.norbevia.xqe.runtree.olap.decoration.rulesfactory;

import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.runtree.olap.decoration.AbstractOLAPDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPCalculatedMemberDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPEmptyRowDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPGroupBodyMeasureDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPHierarchyDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPHierarchyNormalizationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPMeasureDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPMemberDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPNestedLevelCalcReplacementRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPNestedLevelMemberDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPNestedLevelSetDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPQueryCalculationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPSetDecorationRules;

public class OLAPDecorationRulesFactory {

    /**
     * Source of the id that createRule stamps on each rule it builds; getIdGenerator hands out
     * this same object.
     */
    private final XQEIDGenerator idGenerator = new XQEIDGenerator();
    
    /**
     * Filled only by createRule; a rule made by calling componentCreateNode directly gets no id
     * and is never added here.
     */
    private final OLAPDecorationRulesIndex rulesIndex = new OLAPDecorationRulesIndex();
    
    /**
     * Create a new decoration rule node of the specified type
     * 
     * @param type
     * @return DecorationRuleNode
     */
    public final AbstractOLAPDecorationRules createRule(int type) {
        // Returns null for a type the factory does not know; such a request gets no id and is
        // not indexed.
        AbstractOLAPDecorationRules rule = componentCreateNode(type);
        if (rule != null) {
            // The id is set before addRule, so the index receives the rule already carrying its
            // final id.
            rule.setId(idGenerator.getNextID());
            rulesIndex.addRule(rule);
        }
        return rule;
    }
      
    /**
     * Not final while createRule is, so a subclass can override this to build more types and
     * createRule still numbers and indexes them.
     */
    public AbstractOLAPDecorationRules componentCreateNode(int type) {
        AbstractOLAPDecorationRules rule= null;
        switch (type) {
        // The type numbers are the ones the callers pass (the capture code of Nesting, the
        // decorations of the plan).
        case OLAPRuleTypeEnum.OLAP_CALCULATED_MEMBER:
            rule = new OLAPCalculatedMemberDecorationRules();
            break;
        case OLAPRuleTypeEnum.OLAP_EMPTY_ROW:
            rule = new OLAPEmptyRowDecorationRules();
            break;
        // Of the literal codes, 6, 11 and 12 equal OLAP_HIERARCHY, OLAP_QUERY_CALCULATION and
        // OLAP_SET; the rest have no named constant. NESTING (0) and ABSTRACT_OLAP (1) reach the
        // default and yield null.
        case 5:
            rule = new OLAPGroupBodyMeasureDecorationRules();
            break;
        case 6:
            rule = new OLAPHierarchyDecorationRules();
            break;
        case 7:
            rule = new OLAPHierarchyNormalizationRules();
            break;
        case 8:
            rule = new OLAPMeasureDecorationRules();
            break;
        case 9:
            rule = new OLAPMemberDecorationRules();
            break;
        case 10:
            rule = new OLAPNestedLevelCalcReplacementRules();
            break;
        case 11:
            rule = new OLAPQueryCalculationRules();
            break;
        case 12:
            rule = new OLAPSetDecorationRules();
            break;
        case 13:
            rule = new OLAPNestedLevelSetDecorationRules();
            break;
        case 14:
            rule = new OLAPNestedLevelMemberDecorationRules();
            break;
        default:
            rule= null;
            break;
        }
        return rule;
    }

    /**
     * 
     * @return Returns the id generator.
     */
    public XQEIDGenerator getIdGenerator()
    {
        return idGenerator;
    }

    /**
     * Finds rules only through this factory's index, so the id must come from this factory's
     * createRule.
     */
    public AbstractOLAPDecorationRules getRuleByID(Integer ruelId) {
        return rulesIndex.getRuleByID(ruelId);
    }
}
