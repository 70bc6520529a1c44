package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingRules;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingUtils;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * this is the generate context action.
 *
 */
public class GenerateContext extends AbstractAction {


    private static final String ELEMENT_CONTEXT_COLUMNS = "contextColumns";
    /**
     * the context columns of this action.
     */
    private List<AbstractOLAPColumn> contextColumns = new ArrayList<>();
    @Override
    public String getName() {
        return "GenerateContext"; //$NON-NLS-1$
    }
    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#getType()
     */
    @Override
    public int getType() {
        return 2;
    }
    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#capture(com.norbevia.xqe.query.engine.PlanningEnvironment, org.dom4j.Element, int)
     */
    @Override
    public void capture(PlanningEnvironment env,
                        Element inputAction,
                        int edgeOrdinal) {
        // Captured columns are appended, so capturing the same input twice adds its columns twice.
        this.contextColumns.addAll(AbstractOLAPRow.captureColumns(env, inputAction, edgeOrdinal));
    }
    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMapping#dump(com.norbevia.xqe.trace.XQETrace)
     */
    @Override
    public void dump(XQETrace trace) {
        validate();
        trace.beginElement(getName(), -1);

        for (AbstractOLAPColumn contextColumn : this.contextColumns) {
            contextColumn.dump(trace);
        }
        trace.endElement();
    }
    @Override
    public void validate() {
        // An action with no context columns fails validation. Both dump() and
        // createContextMember() call this first.
        if (this.contextColumns.isEmpty()) {
            EdgeMappingUtils.actionValidationError(this);
        }
    }
    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#getPrecedence()
     */
    @Override
    public int getPrecedence() {
        return 4;
    }

    /**
     * this will create the context member and attach a membership set valid for
     * this context.
     * @param aContextMember the context member to attach to
     * @return the instance of the context member chosen by rule.
     */
    public ContextMember createContextMember(ContextMember aContextMember) {
        validate();
        ContextMember ancestorContextMember = null;
        ContextMember topContextMember = null;

        //find context applicable to member


        AbstractOLAPColumn columnOwnerOfThis = (AbstractOLAPColumn) owner;




        List<AbstractOLAPColumn> cmTypeContextColumns = null;
        Set<IMember> memberAncestry = columnOwnerOfThis.getIterator().getMemberAncestry(aContextMember,
                columnOwnerOfThis.getTuplePosition(),
                (columnOwnerOfThis.getIterator().getLowestProjectedLevel(columnOwnerOfThis.getHierarchy())).getIndex(),
                1);
        for (AbstractOLAPColumn contextColumn : this.contextColumns) {
            boolean contextNotFound = true;
            EdgeMappingRules contextRules = contextColumn.getRules();
            // Rules of type 4 are held back. They are attached just before the first context that
            // matches through an ancestor, so the child context sits above the parent.
            if (contextRules.getType() == EdgeMappingRules.CM_TYPE) {
                // this context is waiting for another one to apply.
                // move it to the CMTypeContextList and we'll handle it later
                if (cmTypeContextColumns == null) {
                    cmTypeContextColumns = new ArrayList<>();
                }
                cmTypeContextColumns.add(contextColumn);
                continue;
            }
            // easiest case is that the immediate mapping for this owner is
            // applicable to this context
            if (contextRules.applies(false, columnOwnerOfThis.getCurrentMember())) {
                // The first call only tests the rule. The second repeats it with the flag set to
                // true, so the rule records the match.
                contextRules.applies(true, columnOwnerOfThis.getCurrentMember());
                contextColumn.setCurrentMember(aContextMember.getBaseMember());
                ancestorContextMember = contextColumn.createContextMember();
                if (topContextMember == null) {
                    topContextMember = aContextMember;
                }
                // Each new context is hung below the previous one, which builds a chain that
                // starts at aContextMember.
                topContextMember.setContextMember(ancestorContextMember);
                topContextMember = ancestorContextMember;
                contextNotFound = false;
                continue; // keep looking for others
            }
            // look at all the ancestors and append a context for each one which matches
            for (IMember ancestorMember : memberAncestry) {
                if (contextRules.applies(true, ancestorMember)) {
                    // first process the context member types such that the child context
                    // gets above the parent context
                    if ((cmTypeContextColumns != null)
                        && (!cmTypeContextColumns.isEmpty())) {
                        for (AbstractOLAPColumn cmTypeContextColumn : cmTypeContextColumns) {
                            topContextMember = setCurrentMemberAndCreateContextMember(aContextMember,
                                    topContextMember,
                                    cmTypeContextColumn,
                                    ancestorMember);
                        }
                        // The held back columns are attached once only. Later ancestor matches
                        // skip this block because the list is set to null.
                        cmTypeContextColumns.clear();
                        cmTypeContextColumns = null;
                    }
                    // now append this context
                    topContextMember = setCurrentMemberAndCreateContextMember(aContextMember,
                            topContextMember,
                            contextColumn,
                            ancestorMember);
                    contextNotFound = false;
                    continue;
                }
            }
            // check if the context was found.
            if (contextNotFound) {
                // if the context was found on the way up then it has already been added
                // we just need to check if it is in the current context
                if (topContextMember != null) {
                    // A context missed here may already be on the chain that aContextMember
                    // carries in. It counts as found only if the top member added so far appears
                    // on that chain.
                    ContextMember ctxMember = aContextMember.getContextMember();
                    while (ctxMember != null) {
                        // topContextMember is the one we added from this rule, check against the top level-context
                        if (ctxMember.equals(topContextMember)) {
                            contextNotFound = false;
                            break;
                        }
                        ctxMember = ctxMember.getContextMember();
                    }
                }
            }
            if (contextNotFound) {
                /*
                 * a query calculation whose context column is a query calculation too:
                 * the target context is taken from the first member descriptor of the
                 * context rules
                 */
                if ((columnOwnerOfThis.getRulesType() == EdgeMappingRules.MUN_TYPE)
                    && (contextRules.getType() == EdgeMappingRules.MUN_TYPE)
                    && (columnOwnerOfThis.isQueryCalculation())
                    && (contextColumn.isQueryCalculation())) {
                    // This path requires a calculated base member. The new member takes its name
                    // from the last part of the first descriptor's unique name.
                    if (!(aContextMember.getBaseMember() instanceof CalculatedMember)) {
                        throw new IllegalStateException("!aContextMember.getBaseMember().isCalculatedMember()");
                    }
                    CalculatedMember calculatedMember = (CalculatedMember) aContextMember.getBaseMember();
                    Member newMember = EdgeMappingUtils.replicateBaseMember(calculatedMember);
                    String contextMUN = contextColumn
                            .getRules().getMemberDescriptorList().get(0).getMUN();
                    String[] parts = UniqueNameParser.parseNoThrow(contextMUN);
                    newMember.setName(parts[parts.length - 1]);
                    newMember.setUniqueName(contextMUN);
                    contextColumn.setCurrentMember(newMember);
                    ancestorContextMember = contextColumn.createContextMember();
                    if (topContextMember == null) {
                        topContextMember = aContextMember;
                    }
                    topContextMember.setContextMember(ancestorContextMember);
                    topContextMember = ancestorContextMember;
                    contextNotFound = false;
                    continue;
                }

                // no context was found for this column owner
                return null;
            } else {
                continue;
            }
        }

        return aContextMember;
    }
    private ContextMember setCurrentMemberAndCreateContextMember(ContextMember aContextMember,
                                                                 ContextMember topContextMember,
                                                                 AbstractOLAPColumn contextColum,
                                                                 IMember ancestorMember) {
        contextColum.setCurrentMember(ancestorMember);
        ContextMember ancestorContextMember = contextColum.createContextMember();
        if (topContextMember == null) {
            topContextMember = aContextMember;
        }
        // The chain is walked to its end before the new context is appended, so contexts already
        // linked are kept rather than replaced.
        while (topContextMember.getContextMember() != null) {
            topContextMember = topContextMember.getContextMember();
        }
        topContextMember.setContextMember(ancestorContextMember);
        topContextMember = ancestorContextMember;
        return topContextMember;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IEdgeElementMappingAction copy(EdgeElementFactory edgeElementFactory) {
        GenerateContext newAction = (GenerateContext) super.copy(edgeElementFactory);

        for (AbstractOLAPColumn contextColumn : this.contextColumns) {
            newAction.addContextColumn((OLAPContextColumn) ((OLAPContextColumn) contextColumn)
                    .copy(edgeElementFactory, false));
        }
        return newAction;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public IEdgeElementMappingAction exactCopy(EdgeElementFactory edgeElementFactory) {
        // This uses the same base copy as copy(), but each column is copied with exactCopy().
        GenerateContext newAction = (GenerateContext) super.copy(edgeElementFactory);

        for (AbstractOLAPColumn contextColumn : this.contextColumns) {
            newAction.addContextColumn((OLAPContextColumn) ((OLAPContextColumn) contextColumn)
                    .exactCopy(edgeElementFactory));
        }
        return newAction;
    }

    /**
     * @param contextColumn the context column for this action.
     */
    public void addContextColumn(OLAPContextColumn contextColumn) {
        if (contextColumn == null) {
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "contextColumn == null"); //$NON-NLS-1$
        }
        this.contextColumns.add(contextColumn);

    }

    /**
     * find the context column that applies to a specific member
     *
     * @param member the member to test.
     * @return the first applicable context column, or null if none applies.
     */
    public OLAPContextColumn findApplicableContextColumn(IMember member) {
        OLAPContextColumn applicableContextColumn = null;

        for (AbstractOLAPColumn contextColumn : this.contextColumns) {
            // The rule is tested with the flag set to false, so no match is recorded while
            // searching. The first column in list order wins.
            if (contextColumn.getRules().applies(false, member)) {
                applicableContextColumn = (OLAPContextColumn) contextColumn;
                break;
            }
        }
        return applicableContextColumn;
    }

    /**
     * reset the index of the context member list.
     */
    public void resetNextMemberListIndex() {
        for (AbstractOLAPColumn contextColumn : this.contextColumns) {
            contextColumn.resetNextMemberListIndex();
        }
    }

    @Override
    public void reset() {
        for (AbstractOLAPColumn contextColumn : this.contextColumns) {
            contextColumn.reset();
        }
    }

    /**
     * this will use the iterator when testing the realm for application.
     * @param anIterator the iterator to set for use by the context generation action.
     */
    public void setIterator(XOLAPEdgeMapping.OLAPEdgeMappingIterator anIterator) {
        for (AbstractOLAPColumn contextColumn : this.contextColumns) {
            contextColumn.setIterator(anIterator);
        }

    }

    /**
     * @param owner the owner that these context columns are tied too
     * owner.
     */
    public void setContextColumnOwner(AbstractOLAPColumn owner) {
        for (AbstractOLAPColumn contextColumn : this.contextColumns) {
            ((OLAPContextColumn) contextColumn).setOwner(owner);
        }
        return;
    }

    /**
     * @return the number of context columns for this action.
     */
    public int getNumberOfContextColumns() {
        return this.contextColumns.size();
    }

    /**
     * @param index the index of the context column to retrieve.
     * @return the context column pointed to at index.
     */
    public OLAPContextColumn getContextColumn(int index) {
        return (OLAPContextColumn) this.contextColumns.get(index);
    }

    @Override
    public void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
        if (contextColumns != null) {
            ctx.elementProperty(ELEMENT_CONTEXT_COLUMNS, contextColumns);
        }
    }

    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
        String pname = node.attributeValue("pname");
        // A restored property element must carry a pname attribute, or this throws. The list is
        // replaced, not merged.
        if (pname.equals(ELEMENT_CONTEXT_COLUMNS)) {
            Object val = ctx.elementValue(node);
            this.contextColumns = (List<AbstractOLAPColumn>) val;
        } else {
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }

}
