package com.norbevia.xqe.runtree.olap.decoration;

/**
 * Visitor for nesting walking. It is used to walk through nesting tree in order to reorganize them.
 * 
 *
 */
public interface INestingVisitor {

    /**
     * sets the nesting which is currently being considered
     * 
     * @param nesting the nesting that should be considered next
     */
    public void setCurrentNesting(Nesting nesting);

    /**
     * The leaf rule which has been reached
     * 
     * @param rule the leaf rule which is the combination of nestings and tangents
     */
    public void setCurrentRule(AbstractOLAPDecorationRules rule);

    /**
     * returns the leaf rule which has been reached
     * 
     * @return the leaf rule which is the combination of nestings and tangents
     */
    public AbstractOLAPDecorationRules getCurrentRule();

    /**
     * Sets the position for a given rule in the current nesting
     * 
     * @param rule the rule that is positioned
     * @param position the position of the rule in the nesting
     */
    public void setRulePositionInNesting(Nesting rule, int position);

    /**
     * retrieved the position of a rule previously set via setRulePositionInNesting
     * 
     * @return position of the rule in the nesting
     */
    public int getRulePositionInNesting(Nesting rule);

    /**
     * returns the information if project member filter was applied
     * 
     * @returns true if project member filter was applied
     */
    public boolean isProjectMember();

    /**
     * sets the project member filter projectMemberApplied
     * 
     * @param projectMemberApplied true if project member filter was applied
     */
    public void setProjectMember(boolean projectMemberApplied);

    /**
     * Is this rule valid in the current context
     * 
     * @param rule The rule to test
     * @return Whether or not this rule is valid in the current context
     */
    public boolean isRuleValidInCurrentContext(AbstractOLAPDecorationRules rule);
}
