package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * This interface is implemented by level qualified tag-based decoration rule.
 * 
 *
 */
public interface INestedLevelDecorationRules {

    /**
     * add a contiguous tag rule
     * 
     * @param decoRule contiguous tag rule
     */
    public void addConstextRule(AbstractTagBasedDecorationRule decoRule);

    /**
     * get the contiguous tag rules
     * 
     * @return the contiguous tag rules
     */
    public List<AbstractTagBasedDecorationRule> getContextRules();

    /**
     * @param trace XQETrace of when dumping implementations of this interface
     */
    public void dumpContextRules(XQETrace trace);

    /**
     * Is this a nested level decoration rule
     * 
     * @return Whether or not this is a nested level decoration rule
     */
    public boolean isNestedLevelDecorationRules();

    /**
     * The innermost level of the tag based decoration rules and its contiguous tag rules
     * 
     * @return the level
     */
    public ILevel getInnermostLevel();

    /**
     * Gets the type of the decoration rule
     * @return constant representing the type of decoration rule
     */
    public int getType();
}
