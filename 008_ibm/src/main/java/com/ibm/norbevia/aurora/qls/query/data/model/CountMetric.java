/*
 * Wraps an existing node and its data item as a synthetic metric node that counts it, backed by a
 * CalculatedCountConcept. Each instance takes its id from a static counter decremented on every
 * construction, so ids run "-1", "-2" and so on across all instances. The node has no model, edges
 * or properties: setters do nothing and graph queries return empty, false or null.
 */
package com.ibm.norbevia.aurora.qls.query.data.model;

import com.ibm.cognos.aurora.api.model.ENodeType;
import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IEdge;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.core.model.NavigationHelper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("nls")
public class CountMetric implements INode
{
   /**
    * Shared by every instance; decrementAndGet is atomic, so concurrent constructions still
    * receive distinct ids.
    */
   static private AtomicInteger tempCounter = new AtomicInteger();

   IConcept concept = new CalculatedCountConcept();
   INode wrappedNode;
   IDataItem wrappedDataItem;
   String nodeID;

   public CountMetric(INode theWrappedNode, IDataItem dataItem)
   {
      wrappedNode = theWrappedNode;
      wrappedDataItem = dataItem;
      nodeID = String.valueOf(tempCounter.decrementAndGet());
   }

   public IAssociativeModel getModel()
   {
      return null;
   }

   public String getId()
   {
      return nodeID;
   }

   /**
    * Names the count after the wrapped node's default attribute label when NavigationHelper finds
    * one, falling back to the wrapped node's toString; an attribute labelled Product gives
    * "Count(Product)".
    */
   public String getLabel()
   {
      INode attributeNode = NavigationHelper.getDefaultAttributeNode(wrappedNode);
      String labelForWrappedNode;
      if (null != attributeNode)
      {
         labelForWrappedNode = attributeNode.getLabel();
      }
      else
      {
         labelForWrappedNode = wrappedNode.toString();
      }
      return  "Count(" + labelForWrappedNode + ")";
   }

   public ENodeType getType()
   {
      return ENodeType.METRIC;
   }

   public Object getProperty(String name)
   {
      return null;
   }

   public void setProperty(String name, Object value)
   {
   }

   public boolean isCategory()
   {
      return false;
   }

   public boolean isMetric()
   {
      return true;
   }

   public boolean isAttribute()
   {
      return false;
   }

   public boolean isValue()
   {
      return false;
   }

   public IConcept getConcept()
   {
      return concept;
   }

   public void setConcept(IConcept concept)
   {
   }

   /**
    * Returns the data item given at construction; setDataItem does not replace it.
    */
   public IDataItem getDataItem()
   {
      return wrappedDataItem;
   }

   public void setDataItem(IDataItem dataItem)
   {
   }

   public void setConfidenceLevel(float conf)
   {
   }

   public float getConfidenceLevel()
   {
      return 0;
   }

   public Iterable<IEdge> getEdges(String... labels)
   {
      return Collections.emptyList();
   }

   public Iterable<IEdge> getOutEdges(String... labels)
   {
      return Collections.emptyList();
   }

   public Iterable<IEdge> getInEdges(String... labels)
   {
      return Collections.emptyList();
   }

   public boolean connectsWith(INode other)
   {
      return false;
   }

   /**
    * Returns null, unlike the edge getters, which return empty lists.
    */
   public Iterable<INode> getMetricNodesInScope()
   {
      return null;
   }

   public boolean isInScopeWith(INode other)
   {
      return false;
   }

}
