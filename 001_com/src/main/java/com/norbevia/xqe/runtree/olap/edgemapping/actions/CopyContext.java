/*
 * Defines an edge-mapping action that takes its context member from other columns, each named by a
 * ContextSourceCoordidates entry holding a column id and an ancestor depth. getContextMember looks
 * up each entry's column in the root row cycle of the owning column's row. It may mark rows done
 * again so they produce their elements anew, and then climbs the context-member chain of that
 * column's current member. The entries are written and read through the persist and restore hooks,
 * with CopyContextCreator rebuilding each entry. getFromAsString supplies the same text to dump
 * and to the checksum map.
 */
package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQEPersistCreate;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingUtils;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Copies context from another OLAPColumn
 */
@SuppressWarnings("unchecked")
public class CopyContext extends AbstractAction
{
    /**
     * Names one source of context: the id of the column to find in the root row cycle, and an
     * ancestor depth; getContextMember climbs depth plus one links above that column's current
     * member. Being an inner class, each instance belongs to an enclosing CopyContext.
     */
    public class ContextSourceCoordidates implements IXQEPersist
    {
        private static final String ATTRIBUTE_ELEMENT_ID = "elementId";
        private static final String ATTRIBUTE_ANCESTOR_DEPTH = "ancestorDepth";
        private Integer elementId       = null;
        private Integer ancestorDepth   = null;

        protected ContextSourceCoordidates(int anId, int aDepth)
        {
            this.elementId      = XQEIntegerPool.getInteger(anId);
            this.ancestorDepth  = XQEIntegerPool.getInteger(aDepth);
        }

        /**
         * Called by CopyContextCreator during restore; both fields stay null until
         * restoreAttributeProperty fills them.
         */
        protected ContextSourceCoordidates()
        {
            super();
        }

        /**
         * @return the elementId
         */
        public Integer getElementId()
        {
            return elementId;
        }

        public String toString()
        {
            StringBuilder buffer = new StringBuilder();

            buffer.append("(");
            buffer.append("Id=");
            buffer.append(this.elementId);
            buffer.append(", ");
            buffer.append("ancestorDepth=");
            buffer.append(this.ancestorDepth);
            buffer.append(")");

            return buffer.toString();
        }

        @Override
        public void persist(XQEPersistContext ctx, String optionalName)
        {
            // beginElement decides whether anything is written; when it returns false, neither the
            // properties nor endElement are emitted.
            if (ctx.beginElement(this, optionalName, -1))
            {
                persistAttributeProperties(ctx);
                persistElementProperties(ctx);
                ctx.endElement();
            }
        }

        public void persistAttributeProperties(XQEPersistContext ctx)
        {
            ctx.property(ATTRIBUTE_ELEMENT_ID, elementId);
            ctx.property(ATTRIBUTE_ANCESTOR_DEPTH, ancestorDepth);
        }

        public void restore(XQERestoreContext ctx, Element node)
        {
            restoreAttributes(ctx, node);
        }

        public void restoreAttributes(XQERestoreContext ctx, Element node)
        {
            int size = node.attributeCount();
            for (int i = 0; i < size; i++)
            {
                Attribute att = node.attribute(i);
                restoreAttributeProperty(ctx, att, node);
            }
        }

        /**
         * Matches attributes by name and ignores any other name; each value from
         * ctx.attributeValue is cast to Integer, so a value of another type throws
         * ClassCastException.
         */
        protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node)
        {
            String attName = att.getName();

            if (attName.equals(ATTRIBUTE_ELEMENT_ID))
            {
                Object val = ctx.attributeValue(att);
                this.elementId = (Integer) val;
            }
            else if (attName.equals(ATTRIBUTE_ANCESTOR_DEPTH))
            {
                Object val = ctx.attributeValue(att);
                this.ancestorDepth = (Integer) val;
            }
        }
    }

    /**
     * Entries are kept newest first because addContextSourceCoordidate inserts at index 0;
     * getFromAsString prints them back in insertion order.
     */
    private List<ContextSourceCoordidates> from = new ArrayList<ContextSourceCoordidates>();

    /**
     * @return the from
     */
    public List<ContextSourceCoordidates> getFrom()
    {
        return from;
    }

    /**
     * @param aFrom the from to set
     */
    public void setFrom(List<ContextSourceCoordidates> aFrom)
    {
        this.from = aFrom;
    }

    public void addContextSourceCoordidate(int anId, int aDepth)
    {
        // Inserting at the front reverses order: adding (5,0) then (7,1) leaves the list as
        // [(7,1), (5,0)].
        this.from.add(0, new ContextSourceCoordidates(anId, aDepth));
    }
    
    /**
     * Return the action name.
     * 
     * @return the action name.
     */
    public String getName()
    {
        return "CopyContext";
    }

    /**
     * Return the action type.
     *
     * @return the action type.
     */
    public int getType()
    {
        return 12;
    }

    /**
     * Capture the provided input action.
     * 
     * @param inputAction the input action.
     * 
     * @throws IllegalStateException if the input action has no "from" attribute value.
     */
    public void capture(PlanningEnvironment env, Element inputAction, int edgeOrdinal)
    {
        Attribute attribute = inputAction.attribute("from");
        if(attribute == null)
        {
            throw new IllegalStateException();
        }
        
        String contextSourceCoordidatesList = attribute.getValue();
        if(contextSourceCoordidatesList == null)
        {
            throw new IllegalStateException();
        }
    }

    /**
     * Dump the correspondent trace of this action.
     *
     * @param trace            the XQETrace object for output<BR>
     */
    public void dump(XQETrace trace)
    {
        // Validation runs first, so an action with no sources reaches
        // EdgeMappingUtils.actionValidationError before any trace output.
        validate();
        trace.beginElement(getName(), -1);
        trace.attribute("from", getFromAsString());
        trace.endElement();
    }

    /**
     * Checks the correctness of this action.
     */
    public void validate()
    {
        if(getFrom() == null || getFrom().isEmpty())
        {
            EdgeMappingUtils.actionValidationError(this);
        }
    }

    /**
     * Returns the the action precedence.
     * 
     * @return the action precedence.
     */
    public int getPrecedence()
    {
        return 2;
    }

    /**
     * Tries the sources in list order, which is newest added first, and returns for the first one
     * whose column's current member is a context member. Returns null when no source qualifies.
     */
    public ContextMember getContextMember()
    {
        validate();

        // owner must be an AbstractOLAPColumn; the cast throws otherwise.
        AbstractOLAPColumn columnOwnerOfThis = (AbstractOLAPColumn) owner;
        OLAPRowCycle rootRowCycle = columnOwnerOfThis.getParentRow().getRootRowCycle();
        for (ContextSourceCoordidates from : getFrom())
        {
            // The source column is found by its elementId through the root row cycle.
            AbstractOLAPColumn detailColumn = rootRowCycle.findColumnById(from.elementId);
            // Rows are reset only when the source column's row is not itself a cycle.
            if(!detailColumn.getParentRow().isCycle())
            {
                // If the source column generates enough context columns, mark the done rows from
                // the source column's row up to this column's row as not done, so that they
                // produce their elements again.
                GenerateContext generateContext = ((GenerateContext) detailColumn.getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null));
                // Example: ancestorDepth 1 needs at least two context columns; with exactly one,
                // the rows are left as they are.
                if(generateContext != null && generateContext.getNumberOfContextColumns() > from.ancestorDepth)
                {
                    // walk the sibling rows of the source column's row within their parent cycle
                    OLAPRowCycle grandParentRow = (OLAPRowCycle) detailColumn.getParentRow().getParentRow();
                    boolean foundDetailRow = false;
                    for(int i=0; i<grandParentRow.getNumberOfRows(); i++)
                    {
                        AbstractOLAPRow siblingRow = grandParentRow.getRow(i);
                        // Rows before the source row are skipped; from the source row onward,
                        // every done row is reset.
                        if(foundDetailRow == false && siblingRow == detailColumn.getParentRow())
                        {
                            foundDetailRow = true;
                        }
                        
                        // Rows that are already not done are passed over without ending the walk.
                        if(foundDetailRow && siblingRow.isDone())
                        {
                            siblingRow.setDone(false);
                            for(int j=0; j<siblingRow.getNumberOfColumns(); j++)
                            {
                                AbstractOLAPColumn currColumn = siblingRow.getColumn(j);

                                // force production of element
                                currColumn.setDone(false);
                            }
                         
                            // The walk stops after resetting this column's own row; if that row
                            // was not done, the walk goes on to the last row of the cycle.
                            if(siblingRow == columnOwnerOfThis.getParentRow())
                            {
                                break;
                            }
                        }
                    }
                }
            }
            
            IMember currentDetailMember = detailColumn.getCurrentMember();
            if(currentDetailMember != null && currentDetailMember.isContextMember())
            {
                ContextMember contextToSet = (ContextMember) currentDetailMember;
                // Climbs ancestorDepth + 1 links: depth 0 returns the context member of the
                // source's current member, and depth 2 returns the member three links up.
                for(int i=0; i<from.ancestorDepth+1; i++)
                {
                    contextToSet = contextToSet.getContextMember();
                }
                return contextToSet;
            }
        }
        
        return null;
    }
    
    /**
     * Create a copy of this edge element action.
     *
     * @param edgeElementFactory the edge element factory.
     *
     * @return the copy of the edge element action.
     */
    public IEdgeElementMappingAction copy(EdgeElementFactory edgeElementFactory)
    {
        CopyContext newAction = (CopyContext) super.copy(edgeElementFactory);

        newAction.setFrom(getFrom());

        return newAction;
    }

    /**
     * Create a exact copy of this edge element action.
     *
     * @param edgeElementFactory the edge element factory.
     *
     * @return the copy of the edge element action.
     */
    public IEdgeElementMappingAction exactCopy(EdgeElementFactory edgeElementFactory)
    {
        // An exact copy is built exactly as copy builds it.
        return copy(edgeElementFactory);
    }

    /**
     * Example: entries added as (5,0) then (7,1) give ((Id=5, ancestorDepth=0), (Id=7,
     * ancestorDepth=1)). A single entry has no outer parentheses, and an empty list gives an empty
     * string.
     */
    public String getFromAsString()
    {
        StringBuilder buffer = new StringBuilder();
        
        if(from.size() > 1) buffer.append("(");
        for (int i = from.size()-1; i > -1; i--)
        {
            buffer.append(from.get(i).toString());
            if(from.size() > 1 && i > 0) buffer.append(", ");
        }
        if(from.size() > 1) buffer.append(")");
        
        return buffer.toString();
    }
    
    @Override
    public SortedMap<String, String> getCheckSumPropertiesMap()
    {
        SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();

        // Entry order changes this string and so the checksum, because the string follows
        // insertion order.
        propertiesMap.put("from", getFromAsString());

        return propertiesMap;
    }

    /**
     * Builds ContextSourceCoordidates entries for nodes named after that class's simple name and
     * passes every other node to the default creator, so the from list can hold these inner-class
     * entries after restore.
     */
    private class CopyContextCreator extends XQEPersistCreate
    {
        @Override
        public IXQEPersist create(XQERestoreContext ctx, Element inputNode)
        {
            IXQEPersist result = null;

            String nodeName = inputNode.getName();
            if(nodeName.equals(ContextSourceCoordidates.class.getSimpleName()))
            {
                result = new ContextSourceCoordidates();
                result.restore(ctx, inputNode);
            }
            else
            {
                result = super.create(ctx, inputNode);
            }

            return result;
        }
    }

    @Override
    public void persistElementProperties(XQEPersistContext ctx)
    {
        super.persistElementProperties(ctx);

        // from is written only when non-null; restoreElementProperty reads it back under the same
        // name using CopyContextCreator.
        if (from != null) ctx.elementProperty("from",
                from);
    }

    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
    {
        // Each element-property node must carry a pname attribute, or the equals call below throws
        // NullPointerException.
        String pname = node.attributeValue("pname");

        if (pname.equals("from"))
        {
            Object val = ctx.elementValue(node, new CopyContextCreator());
            from = (List<ContextSourceCoordidates>) val;
        }
        else
        {
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }
}
