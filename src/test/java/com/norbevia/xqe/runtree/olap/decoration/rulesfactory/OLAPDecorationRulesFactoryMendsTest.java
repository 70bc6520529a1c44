/*
 * Checks that the decoration rules factory maps each of three rule type values (hierarchy, query
 * calculation and set) to an instance of the matching rules class. The factory is built with no
 * arguments, and createRule is called once per type.
 */
package com.norbevia.xqe.runtree.olap.decoration.rulesfactory;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.norbevia.xqe.runtree.olap.decoration.OLAPHierarchyDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPQueryCalculationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPSetDecorationRules;

import org.junit.jupiter.api.Test;

class OLAPDecorationRulesFactoryMendsTest
{
    /** Each named rule type gives the rule it names. */
    @Test
    void theNamedRuleTypesGiveTheirRules()
    {
        OLAPDecorationRulesFactory factory = new OLAPDecorationRulesFactory();
        assertInstanceOf(OLAPHierarchyDecorationRules.class, factory.createRule(OLAPRuleTypeEnum.OLAP_HIERARCHY));
        assertInstanceOf(OLAPQueryCalculationRules.class, factory.createRule(OLAPRuleTypeEnum.OLAP_QUERY_CALCULATION));
        assertInstanceOf(OLAPSetDecorationRules.class, factory.createRule(OLAPRuleTypeEnum.OLAP_SET));
    }
}
