package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class MDXSAPVariables
{
   public static final String MDX_SAP_VARIABLES_NAME = "sapVariables";
   /**
    * A HashSet drops duplicate names, so adding the same variable twice still counts once; its
    * iteration order is not fixed.
    */
   Set<String> mSAPVariables = new HashSet<String>();
   
   /**
   * Adds a sap variable for this MDXSAPVariables.
   * 
   */
   public void addSAPVariable(String sapVariable)
   {
      mSAPVariables.add(sapVariable);
   }
   
  /**
   * Removes a sap variable from this MDXSAPVariables.
   * 
   */
   public void removeSAPVariable(String sapVariable)
   {
      mSAPVariables.remove(sapVariable);
   }
   
   /**
    * Removes all sap variables from this MDXSAPVariables.
    */
   public void clearSAPVariables() 
   {
      mSAPVariables.clear();
   }
   
   /**
    * Checks whether this MDXSAPVariables contains a sap variable.
    * 
    * @return {@code true} if this MDXSAPVariables contains the given sap variable;
    *         {@code false} otherwise
    */
    public boolean containsSAPVariable(String sapVariable) {
       return mSAPVariables.contains(sapVariable);
    }

   /**
    * Get the total number of sap variables for this MDXSAPVariables.
    * 
    * @return The total number of sap variables
    */
   public int getSAPVariableCount()
   {
      return mSAPVariables.size();
   }
   
   /**
   * Returns the string representation of this object
   * that contains this object only. 
   * 
   * @return This object's string representation
   */
   public String toString() {
      return toString(false);
   }
   
   /**
    * Returns the sap variables as a separated list; sorted when
    * forMasterComparison is set.
    */
   public String toString(boolean forMasterComparison)
   {
      StringBuilder buffer = new StringBuilder();
      Iterator<String> it;
      if (forMasterComparison)
      {
         // A sorted copy gives the same text for the same set regardless of hash order, so
         // comparison output is stable; the set itself is left unsorted.
         it = new TreeSet<String>(mSAPVariables).iterator();
      }
      else
      {
         it = mSAPVariables.iterator();
      }
      while (it.hasNext())
      {
         buffer.append(it.next());
         // A separator goes only between names, never after the last, and an empty set yields "".
         if(it.hasNext())
         {
            // Together these two appends put a comma and two spaces between names, e.g. "a,  b".
            buffer.append(", ");
            buffer.append(" ");
         }
      }
      return buffer.toString();
   }
   
  /**
   * Writes the formatted query to the given string buffer.
   * 
   * @param buffer Buffer that will be used to re-construct the node.
   */
   public void writeFormattedText(StringBuilder buffer) {
      writeFormattedText(buffer, false);
   }
   
   /**
    * Writes the formatted query to the given string buffer.
    * 
    * @param buffer Buffer that will be used to re-construct the node.
    * @param forMasterComparison whether the sap variables are written in sorted order
    */
   public void writeFormattedText(StringBuilder buffer, boolean forMasterComparison)
   {
      // With no variables nothing is written, not even the keyword, so the formatted query is
      // unchanged.
      if (getSAPVariableCount() > 0)
      {   
         buffer.append(" ");
         buffer.append("SAP VARIABLES");
         buffer.append(" ");
         buffer.append(toString(forMasterComparison));
      }
   }
      
   /**
   * Dumps the XML representation of this object.
   * 
   * @param trace Trace to post the XML representation to
   */
   public void dumpFormattedXMLQuery(XQETrace trace)
   {
      trace.beginElement(MDX_SAP_VARIABLES_NAME, -1);
      // Elements follow HashSet order, so the XML order can differ from the sorted text form.
      Iterator<String> it = mSAPVariables.iterator();
      while (it.hasNext())
      {
         String propertyName = it.next();
         trace.beginElement("ci", -1);
         trace.attribute("type", "qs:property");
         trace.data(propertyName);
         trace.endElement();
      }
      trace.endElement();
   }     
}
