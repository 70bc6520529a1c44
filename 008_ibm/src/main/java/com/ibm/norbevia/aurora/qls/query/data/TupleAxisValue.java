/*
 * Represents one axis position made of a fixed-length tuple of members, filled slot by slot
 * through setMember. Equality and hashing compare the member array element by element, so two
 * tuples with the same members in the same order match. Attribute values cannot be set or read on
 * a tuple.
 */
package com.ibm.norbevia.aurora.qls.query.data;
import com.ibm.cognos.aurora.qls.query.data.Axis;
import com.ibm.cognos.aurora.qls.query.data.AxisValue;

import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.query.data.IAttributeValue;

import java.util.Arrays;

public class TupleAxisValue extends AxisValue
{
   private final IMember[] members;

   public TupleAxisValue(int numValues)
   {
      super(numValues);
      members = new IMember[numValues];
   }

   /**
    * Throws, as getAttributeValues does, since a tuple holds members rather than attribute values.
    */
   public void setValue(IAttributeValue v, int pos)
   {
      throw new UnsupportedOperationException();
   }

   public IAttributeValue[] getAttributeValues()
   {
      throw new UnsupportedOperationException();
   };

   public void setMember(IMember m, int pos)
   {
      members[pos] = m;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof TupleAxisValue))
      {
         return false;
      }
      TupleAxisValue other = (TupleAxisValue) obj;
      return Arrays.equals(members, other.members);
   }

   @Override
   public int hashCode()
   {
      return Arrays.hashCode(members);
   }

   public IMember[] getMembers()
   {
      return members;
   }

   @Override
   public String toString()
   {
      StringBuilder strBldr = new StringBuilder("[");//$NON-NLS-1$
      for (int i = 0; i < members.length; i++)
      {
         strBldr.append(members[i].toString());
         if (i != members.length - 1)
         {
            strBldr.append(", ");//$NON-NLS-1$
         }
      }
      return strBldr.append("]").toString(); //$NON-NLS-1$
   }
}
