package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * An AST node representing the MDX RIGHT function.
 * 
 */
public class MDXRight extends AbstractMDXStringValueExpression
{

  /**
   * Returns the node type of this MDX RIGHT function.
   * 
   * @return The type of this node
   */
  @Override
  public int getType()
  {
    return OLAPNodeTypeEnum.MDX_RIGHT;
  }

  /**
   * Indicates whether this node is of a given category.
   * 
   * @param category Requested category id.
   * 
   * @return <code>true</code> if this node is a member of the given category or
   * <code>false</code> otherwise.
   */
  @Override
  public boolean isOfCategory(int category)
  {
    // Matching this node's own type first lets callers test for RIGHT directly; every other
    // category is decided by the superclass.
    if (category == OLAPNodeTypeEnum.MDX_RIGHT)
    {
      return true;
    }
    return super.isOfCategory(category);
  }

  /**
   * Writes the formatted query to the given string buffer.
   * 
   * @param buffer Buffer that will be used to re-construct the node.
   */
  @Override
  public void writeFormattedText(StringBuilder buffer)
  {
    buffer.append("RIGHT");
    buffer.append("("); //$NON-NLS-1$
    // Format every child, separated by commas
    boolean isFirst = true;
    Iterator<IXQEQueryNode> it = getChildrenIterator();
    while (it.hasNext())
    {
      if (isFirst)
      {
        isFirst = false;
      }
      else
      {
        buffer.append(", "); //$NON-NLS-1$
      }
      it.next().writeFormattedText(buffer);
    }
    buffer.append(")");
  }

  /**
   * Dumps the XML representation of this node to the provided trace.
   * 
   * @param trace Trace used to report the XML representation of this node.
   */
  @Override
  public void dumpFormattedXMLQuery(XQETrace trace)
  {
    // The empty "Right" element comes first inside "apply" and names the function; the arguments
    // follow as siblings.
    trace.beginElement("apply", -1);
    trace.beginElement("Right", -1);
    trace.endElement();
    Iterator<IXQEQueryNode> it = getChildrenIterator();
    while (it.hasNext())
    {
      it.next().dumpFormattedXMLQuery(trace);
    }
    trace.endElement();
  }
  
  @Override
  public int getMinimumNumberChildren()
  {
    // RIGHT takes at least a value and a length, so fewer than two children is below the minimum.
    return 2;
  }

  /**
   * Returns the list of categories that a child node at a specific index has to be an instance of.
   * 
   * @param index Position of the child node.
   * 
   * @return The ordered list of categories implemented by the child at the provided position.
   */
  @Override
  public int[] getRequiredCategoriesForChildAtIndex(int index)
  {
    int[] categories = null;
    
    switch (index)
    {
      case 0 :
        // The first child must satisfy both categories 1063 and 1016, in that order; these ids are
        // checked against each child's isOfCategory.
        categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_STRING_VALUE_EXPRESSION,OLAPNodeTypeEnum.COGMDX_PROPERTIES};
        break;
      case 1 :
        // The second child must be of category 1062.
        categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION};
        break;
      default :
        // Children past index 1 carry no category requirement, and an empty array is returned
        // rather than null.
        categories = new int[]{};
        break;    
    }
    
    return categories;  
    
  }
  
}
