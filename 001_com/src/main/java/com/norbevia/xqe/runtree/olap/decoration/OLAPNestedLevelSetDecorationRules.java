package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Set decoration rules for nested levels, holding further context rules.
 */
public class OLAPNestedLevelSetDecorationRules extends OLAPSetDecorationRules implements INestedLevelDecorationRules
{
    protected static final String ELEMENT_NAME = "OLAPNestedLevelSetDecorationRules"; //$NON-NLS-1$


    private List<AbstractTagBasedDecorationRule> contextRules = new ArrayList<AbstractTagBasedDecorationRule>();

    public int getType()
    {
        return 13;
    }

    /**
     * Rejects null and any rule whose type is neither 9 nor 12; accepted rules keep insertion
     * order.
     */
    public void addConstextRule( AbstractTagBasedDecorationRule constextRule ) throws OLAPDecorationException
    {
        if (constextRule == null)
        {
            throw new OLAPDecorationException(
                XQEMessageKeys.DEC_InternalError_INTERNAL,
                "constextRule == null" ); //$NON-NLS-1$
        }

        if (constextRule.getType() != 9 &&
            constextRule.getType() != 12)
        {
            throw new OLAPDecorationException(
                XQEMessageKeys.DEC_InternalError_INTERNAL,
                "!OLAPRuleTypeEnum.OLAP_MEMBER && !OLAPRuleTypeEnum.OLAP_SET_DECORATION" ); //$NON-NLS-1$
        }

        contextRules.add(constextRule);
    }

    /**
     * Returns the live list, so callers that change it change this rule's context rules.
     */
    public List<AbstractTagBasedDecorationRule> getContextRules()
    {
        return contextRules;
    }
    
    
    protected void dumpAdditionalElements(XQETrace trace)
    {
        super.dumpAdditionalElements(trace);
    
        dumpContextRules(trace);
    }

    
    public void dumpContextRules(XQETrace trace)
    {
        if (contextRules != null)
        { 
            
            Iterator rulesIter = contextRules.iterator();
            
            while (rulesIter.hasNext())
            {
                AbstractTagBasedDecorationRule aRuleToDump = (AbstractTagBasedDecorationRule) rulesIter.next();
                
                aRuleToDump.dump(trace);
            }
       
        }
    }

    public boolean isNestedLevelDecorationRules()
    {
        return true;
    }

    /**
     * Takes the first entry of levelsList; throws if the list is empty.
     */
    public ILevel getInnermostLevel()
    {
        return levelsList.iterator().next();
    }

    /**
     * Check if a particular member can be decorated by these rules, without an outer context.
     * 
     * @param aMember
     *          the member
     *
     * @return the flag whether the given member matches this rule
     */
    public boolean applies(IMember aMember)
    {
        // A null outer context is passed through to the context-aware check.
        return this.applies(aMember, null);
    }
    

    /**
     * Check if a particular member can be decorated by the Meta Data described in these rules
     * and consider the outer context in hierarchical levels.
     * 
     */
    public boolean applies( IMember aMember, ContextMember outerContext)
    {
        
        return super.applies(aMember, outerContext);

    }
    
}
