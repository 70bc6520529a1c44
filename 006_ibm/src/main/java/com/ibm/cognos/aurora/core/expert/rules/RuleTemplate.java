package com.ibm.cognos.aurora.core.expert.rules;

import com.ibm.cognos.aurora.core.expert.ast.IXQENodeFactory;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class is to be used as the template for the creation of all
 * transformation rules, as a starting point in their development. It can be
 * seen as the minimal requirements of any transformation rule.
 */
public final class RuleTemplate extends AbstractRule {
    /**
     * Default constructor
     */
    public RuleTemplate() {
        // This is the transformation rule's name. This is the name that will be
        // traced into the logs.
        mName = "Put the transformation title here.";

        // You should specify at which transformation pass number the rule will
        // be applied. To specify more than one pass number when needed, you
        // can add more comma-separated values; for exemple, { 2, 3 }.
        mPassNumbers = new int[] { 0 };

        // List of the XQE AST nodes that will be processed
        mTypes = new int[] { 0 };
    }

    /**
     * This method applies a transformation rule to a given query node.<br>
     * 
     * @param node -
     *            The AST node on which the transformation applies.
     * 
     * @param environment -
     *            The QTE inference environment.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // A rule is any transformation to a given query node. That node has
        // been given to you as the first parameter.
        //
        // The second parameter is the QTE's inference engine environment. You
        // can use the contained information to further adapt your
        // transformation rule.
        //
        // AST nodes are created through the factory available from the
        // environment:
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // An example: create a new node and put it in place of the given one.
        IXQEQueryNode newNode = nodeFactory.createNode(0);
        // Assumes the node has a parent; applied to a root node this gives a NullPointerException.
        node.getParent().exchangeChildNode(node, newNode, true);
    }

    /**
     * This method checks to see if the query information permits the rule to be
     * applied.
     * 
     * @param node -
     *            The originating query AST.
     * @param environment -
     *            The AST transformation inference machine's environment and
     *            execution contxt.
     * @return true if the rule can be applied, otherwise false
     */
    public boolean passesQueryCondition(IXQEQueryNode node,
            PlanningEnvironment environment) {
        // Starts as false, so as written the template rule never passes; a real rule sets this
        // from its own test.
        boolean status = false;

        XQETrace trace = environment.getTrace();

        /*
         * Test specific to each rule should be entered before the following
         * trace code, which maintains the XQETrace informed of whether or not
         * the rule can be applied.
         */

        if (status) {
            // The reason text is written only when trace-level bit 2 is set.
            traceQueryCondition(
                    status,
                    "Message describing query condition passing reason.",
                    trace);// $NON-NLS-1$
        } else {
            // The reason text is written only when trace-level bit 4 is set.
            traceQueryCondition(
                    status,
                    "Message describing query condition not passing reason.",
                    trace);// $NON-NLS-1$
        }

        return status;
    }

    /**
     * This method checks to see if a node contains the required attributes to
     * apply a rule.
     * 
     * @param node -
     *            An AST node of the type associated with that transformation
     *            rule.
     * @param environment -
     *            The execution environment.
     * @return true if the rule can be applied, otherwise false
     * 
     * @see com.ibm.cognos.aurora.core.expert.rules.AbstractRule#passesNodeCondition(com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode,
     *      com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment) {
        // Starts as false, so the template rule is always rejected at the node level until a real
        // test sets it.
        boolean status = false;

        XQETrace trace = environment.getTrace();

        /*
         * Test specific to each rule should be entered before the following
         * trace code, which maintains the XQETrace informed of whether or not
         * the rule can be applied.
         */

        if (status) {
            traceNodeCondition(
                    status,
                    "Message describing node condition passing reason.",
                    trace);// $NON-NLS-1$
        } else {
            traceNodeCondition(
                    status,
                    "Message describing node condition not passing reason.",
                    trace);// $NON-NLS-1$
        }

        return status;
    }
}
