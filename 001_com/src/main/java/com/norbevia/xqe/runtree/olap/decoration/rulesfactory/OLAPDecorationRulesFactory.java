package com.norbevia.xqe.runtree.olap.decoration.rulesfactory;

import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.runtree.olap.decoration.AbstractOLAPDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPEmptyRowDecorationRules;

public class OLAPDecorationRulesFactory {

    private final XQEIDGenerator idGenerator = new XQEIDGenerator();
    
    private final OLAPDecorationRulesIndex rulesIndex = new OLAPDecorationRulesIndex();
    
    /**
     * Create a new decoration rule node of the specified type
     * 
     * @param type
     * @return DecorationRuleNode
     */
    public final AbstractOLAPDecorationRules createRule(int type) {
        // Returns null for any type other than OLAP_EMPTY_ROW; such a request gets no id and is
        // not indexed.
        AbstractOLAPDecorationRules rule = componentCreateNode(type);
        if (rule != null) {
            // Ids come from this factory's own generator, so they are unique only among rules made
            // by this factory, and getRuleByID finds only rules indexed here.
            rule.setId(idGenerator.getNextID());
            rulesIndex.addRule(rule);
        }
        return rule;
    }
      
    public AbstractOLAPDecorationRules componentCreateNode(int type) {
        AbstractOLAPDecorationRules rule= null;
        switch (type) {
        case OLAPRuleTypeEnum.OLAP_EMPTY_ROW:
            rule = new OLAPEmptyRowDecorationRules();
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

    public AbstractOLAPDecorationRules getRuleByID(Integer ruelId) {
        return rulesIndex.getRuleByID(ruelId);
    }
}
