package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * V5 Node for FOR clause processing. This node has a variable number of
 * V5MultiPartIdentifier children. If there are no children (0), the
 * clause is written as FOR REPORT. FOR ALL is indicated by a subtype.
 */
public class V5AggregateBreakClause extends V5SimpleNode
{
   // ---------------------------------------------------------------------
   // Class properties
   // ---------------------------------------------------------------------
   public static final String NODE_TYPE_NAME = "V5AggregateBreakClause";
   /**
    * Subtype values are read from the "subtype" XML attribute as integers.
    */
   public static final int SUBTYPE_BREAK_FOR_REPORT = 0;
   public static final int SUBTYPE_BREAK_FOR_ALL = 1;
   public static final int SUBTYPE_BREAK_FOR_ANY = 2;

   // ---------------------------------------------------------------------
   // Constructors
   // ---------------------------------------------------------------------

   /***************************************************************************
    * Create a new V5 node for FOR clause processing.
    **************************************************************************/
   public V5AggregateBreakClause()
   {
      // The default is FOR ANY, which writes "REPORT" only while there are no children.
      setSubType(SUBTYPE_BREAK_FOR_ANY);
      setNativeName("FOR");
   }

   // ---------------------------------------------------------------------
   // Methods
   // ---------------------------------------------------------------------
   @Override
   public boolean isOfCategory(int category)
   {
      if (category == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE)
      {
         return true;
      }

      return super.isOfCategory(category);
   }

   @Override
   public int getType()
   {
      return V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE;
   }

   @Override
   public String getNodeTypeName()
   {
      return NODE_TYPE_NAME;
   }

   @Override
   public void writeFormattedText(StringBuilder buffer)
   {
      buffer.append(" ");
      buffer.append(getNativeName());
      buffer.append(" ");
      IXQEQueryNode[] children = getChildren();
      int len = children.length;

      // An unknown subtype returns early and leaves only " FOR " in the buffer, with no children
      // written.
      switch (getSubType())
      {
         case SUBTYPE_BREAK_FOR_REPORT:
         case SUBTYPE_BREAK_FOR_ANY:
         {
            if (len == 0)
            {
               buffer.append("REPORT");
            }
            break;
         }
         case SUBTYPE_BREAK_FOR_ALL:
         {
            // The trailing space already separates ALL from the first child.
            buffer.append("ALL ");
            break;
         }
         default:
         {
            return;
         }
      }

      for (int i = 0; i < children.length; i++)
      {
         children[i].writeFormattedText(buffer);
         // Items are separated by "; ", with none after the last; e.g. three children give a; b;
         // c.
         if (i < len - 1)
         {
            buffer.append("; ");
         }
      }

   }

   /**
    * Removes the FOR clause item, and sets the node to FOR REPORT
    * if the node is empty.
    * 
    * @param item for item to remove.
    */
   public void removeForClauseItem(IXQEQueryNode item)
   {
      detachChild(item);
      // Removing the last item switches the clause to FOR REPORT, so an empty clause still writes
      // "REPORT".
      if (getNumberChildren() == 0)
      {
         setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT);
      }
   }

   /**
    * Reads the xml representation (DOM Element) of a V5 XQuery AggregateBreak
    * and populates the java AST nodes with the content.
    *
    * @param env the planning environment.
    * @param inputNode a DOM4J element that represents the aggregate break clause.
    *
    * @throws V5InvalidAttributeException if an invalid attribute name was found.
    * @throws V5InvalidElementException if an invalid child element was found.
    */
   @Override
   public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException,
         V5InvalidElementException
   {
      boolean readV5SpecFormat = env.isReadV5SpecFormat();
      XQENodeFactory factory = env.getNodeFactory();

      int size = inputNode.attributeCount();

      for (int i = 0; i < size; i++)
      {
         Attribute att = inputNode.attribute(i);
         String attname = att.getName();

         if (attname.equals("subtype"))
         {
            // Integer.parseInt throws NumberFormatException for a value that is not a number.
            setSubType(Integer.parseInt(att.getValue()));
            continue;
         }

         // In V5 spec format any attribute other than subtype is an error; otherwise it is
         // ignored.
         if (readV5SpecFormat)
         {
            throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
         }
      }

      //
      // Add children.
      //
      List<Element> children = inputNode.elements();
      size = children.size();

      for (int i = 0; i < size; i++)
      {
         Element child = children.get(i);
         String childname = child.getName();
         // Valid children for V5 FOR clause are V5 MPI.

         if (!childname.equals("V5MultiPartIdentifier"))
         {
            throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
         }

         V5QueryNode node = factory.createV5ExpNode(childname);

         // The node is attached before capture runs, so the child already has its parent while it
         // reads its content.
         if (node != null)
         {
            addChild(node);
            node.capture(env, child);
         }
      }
   }
}
