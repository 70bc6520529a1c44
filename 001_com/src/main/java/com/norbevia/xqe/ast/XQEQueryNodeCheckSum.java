/*
 * Builds a checksum of a query tree by turning each node it is given into an element, merging
 * equal elements into one with an occurrence count, and collecting response messages. compute
 * records the node, then passes this object to the node's own computeCheckSum. Before writing,
 * both the text and the XML output sort the elements and the messages in place, so the result does
 * not depend on the order in which nodes or messages were added.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.ast.checksum.AbstractCheckSum;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.olap.decoration.INestable;
import com.norbevia.xqe.runtree.olap.decoration.OLAPDecorationRuleCheckSum;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * CheckSum on a QueryTree simply look at the checksum on each nodes,
 * and sort them out.
 *
 */
public class XQEQueryNodeCheckSum extends AbstractCheckSum
{

    /**
     * Kept in the order added until toString or toXMLString sorts it.
     */
    private List<ResponseMessage> responseMessages = new ArrayList<ResponseMessage>();

    /**
     * Compute checksum on queryNode.
     * 
     * @param queryNode the node to compute the checksum on
     */
    public void compute(IXQEQueryNode queryNode)
    {
        QueryNodeCheckSumElement checkSumNode = new QueryNodeCheckSumElement(queryNode);
        // Decoration nodes that are not query nodes also carry a rule checksum taken from their
        // nestables; the setter overwrites, so when several nestables are non-null only the last
        // one's checksum is kept.
        if (!queryNode.isQueryNode() && ((XNode)queryNode).isDecorationNode())
        {
            List<INestable> nestables = ((XOLAPEdgeDecoration)queryNode).getNestablesForCheckSum();
            for (INestable nestable: nestables)
            {
                if (nestable != null)
                {
                    OLAPDecorationRuleCheckSum ruleCheckSum = (OLAPDecorationRuleCheckSum)nestable.getCheckSum();
                    checkSumNode.setRuleCheckSum(ruleCheckSum);
                }
            }
        }
        // indexOf matches by equals, so a node equal to one already recorded reuses that element,
        // and the new one, including any rule checksum set above, is dropped; three equal nodes
        // give one element whose count is incremented three times.
        int index = checkSumElements.indexOf(checkSumNode);
        if (index != -1)
        {
            checkSumNode = (QueryNodeCheckSumElement) checkSumElements.get(index);
        }
        else
        {
            checkSumElements.add(checkSumNode);
        }
        checkSumNode.incrementOccurs();

        queryNode.computeCheckSum(this);
    }

    /**
     * Add response message.
     * 
     * @param responseMessage the message to add
     */
    public void addResponseMessage(ResponseMessage responseMessage)
    {
        responseMessages.add(responseMessage);
    }

    /**
     * Print QueryTree CheckSum into a String.
     *
     * @return : A String representation of the QueryNodeCheckSum
     */
    @Override
    public String toString()
    {
        StringBuilder strBuffer = new StringBuilder();
        // Sorting reorders the lists in place, so later output calls see the sorted order.
        Collections.sort(checkSumElements);
        for (CheckSumElement element : checkSumElements)
        {
            strBuffer.append(element.toString());
        }

        Collections.sort(responseMessages);
        for (ResponseMessage message : responseMessages)
        {
            strBuffer.append(ResponseMessage.severityLevelToString(message.getSeverity()));
            // Messages are rendered in Locale.US so the string does not vary with the default
            // locale; each one is prefixed by its severity name with no separator.
            strBuffer.append(message.getLocalizedMessage(Locale.US));
        }

        return strBuffer.toString();
    }

    /**
     * Print XML representation of the QueryTree CheckSum into the writer.
     *
     * @param writer
     */
    @Override
    public void toXMLString(XMLWriter writer)
    {
        if (writer == null)
        {
            return;
        }

        writer.beginElement(checkSumName, -1);
        Collections.sort(checkSumElements);
        for (CheckSumElement element : checkSumElements)
        {
            element.toXMLString(writer);
        }

        Collections.sort(responseMessages);
        for (ResponseMessage message : responseMessages)
        {
            // Each message becomes an element named after its severity and holding the localized
            // text.
            writer.beginElement(ResponseMessage.severityLevelToString(message.getSeverity()), 1);
            writer.data(message.getLocalizedMessage(Locale.US));
            writer.endElement();
        }
        
        writer.endElement();
    }

    /**
     * CheckSum on one node.
     */
    private class QueryNodeCheckSumElement extends CheckSumElement
    {
        /**
         * CheckSum associated with a node.
         * 
         * @param aQueryNode : A node in the QueryTree.
         */
        QueryNodeCheckSumElement(IXQEQueryNode aQueryNode)
        {
            super(aQueryNode);
        }

        /**
         * Null unless compute found a non-null nestable on a decoration node; both outputs include
         * it when set.
         */
        OLAPDecorationRuleCheckSum ruleCheckSum = null;

        /**
         * Write QueryNodeCheckSum into the writer.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void toXMLString(XMLWriter writer)
        {
            if (writer == null)
            {
                return;
            }

            writer.beginElement("nodeType", -1);
            // Attributes are the type id, the simple class name of the summarized object, each
            // entry of mPropertiesMap, and then the occurrence count; the rule checksum is nested
            // inside.
            writer.attribute("id", getTypeId().toString());
            writer.attribute("name", getCheckSummable().getClass().getSimpleName());

            for (Map.Entry<String, String> entry : mPropertiesMap.entrySet())
            {
                writer.attribute(entry.getKey(), entry.getValue());
            }

            writer.attribute("occurs", getOccurs());
            if (getRuleCheckSum() != null)
            {
                getRuleCheckSum().toXMLString(writer);
            }
            
            writer.endElement();
        }

        /**
         * @return The String representation of QueryNodeCheckSum
         */
        @Override
        public String toString()
        {
            StringBuilder strBuffer = new StringBuilder();
            // The parts are joined without separators: the type id, the rule checksum text, then
            // each key followed by its value.
            strBuffer.append(getTypeId());
            if (getRuleCheckSum() != null)
            {
                strBuffer.append(getRuleCheckSum().toString());
            }
            
            for (@SuppressWarnings("rawtypes") Map.Entry entry : mPropertiesMap.entrySet())
            {
                strBuffer.append(entry.getKey());
                strBuffer.append(entry.getValue());
            }
            return strBuffer.toString();
        }

        public OLAPDecorationRuleCheckSum getRuleCheckSum()
        {
            return ruleCheckSum;
        }

        public void setRuleCheckSum(OLAPDecorationRuleCheckSum aRuleCheckSum)
        {
            this.ruleCheckSum = aRuleCheckSum;
        }        
    }

}
