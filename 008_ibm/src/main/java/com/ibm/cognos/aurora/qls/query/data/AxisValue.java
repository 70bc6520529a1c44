package com.ibm.cognos.aurora.qls.query.data;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.IMemberSortSpec;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.query.data.IAttributeValue;
import com.ibm.cognos.aurora.api.query.data.IAxisValue;
import com.ibm.cognos.aurora.qls.model.QueryAttribute;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Every slot starts null and is filled by setValue; reading members before all slots are set
 * fails.
 */
@Deprecated
public class AxisValue implements IAxisValue
{        
        private final IAttributeValue[] values;
        
        public AxisValue(int numValues)
        {
                values = new IAttributeValue[numValues];
        }
        
        /**
         * Always 0; this class carries no set specification.
         */
        public short getSetSpecID() { return 0; }
        
        public IAttributeValue[] getAttributeValues()
        {
                return values;
        }
        
        public void setValue(IAttributeValue v, int pos)
        {
                // pos must be within 0 to numValues-1, otherwise ArrayIndexOutOfBoundsException.
                values[pos]=v;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof AxisValue))
                return false;
            
            AxisValue other = (AxisValue) obj;
            
            // Element-wise comparison through each attribute value's equals, so order matters: [a,
            // b] is not equal to [b, a].
            return Arrays.equals(values, other.values);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            return Arrays.hashCode(values);
        }
        
        public String toString() {
        	// New placeholder members are built on every call, so toString also needs every slot
        	// filled.
        	IMember[] members = this.getMembers();
        	StringBuilder strBldr = new StringBuilder("[");
        	for (int i = 0; i < members.length; i++) {
        		strBldr.append(members[i].toString());
        		if (i != members.length - 1)
        			strBldr.append(", ");
        	}
        	return strBldr.append("]").toString();
        	
        }
 
        /**
         * Placeholder. Wraps each attribute value of this axis value in a placeholder
         * {@link IMember} with a member depth of 0.
         * @return one placeholder member per attribute value
         */
		public IMember[] getMembers() {
			// Wrappers are created fresh each time; two calls never return the same member
			// objects.
			IMember[] dummyMembers = new IMember[values.length];
			for (int i = 0; i < values.length; i++)
				dummyMembers[i] = new PlaceholderMember(this.values[i]);
			return dummyMembers;
		}
		
		/**
		 * Inner (non-static) class, so each placeholder keeps a reference to its enclosing
		 * AxisValue.
		 */
		private class PlaceholderMember implements IMember {

			IAttributeValue wrappedValue;
			
			private PlaceholderMember(IAttributeValue av) {
				this.wrappedValue = av;
			}
			/**
			 * @return the identifier of the wrapped value 
			 */
			public String getUniqueName() {
				return this.wrappedValue.getIdentifier();
			}

			public String getCaption() {
				return this.wrappedValue.getValue().toString();
			}

			public IMember getParentMember() {
				// A placeholder has no real parent, so it is always reported as a root node.
				return null; // signifies the root node
			}


			/**
			 * A placeholder has no real children, so no child members are returned.
			 */
			@SuppressWarnings("unchecked")
			public List<IMember> getChildMembers() {
				if (this.wrappedValue.canDrillDown()) {
					List<IMember> list = new LinkedList<IMember>();
					// No real child members exist for a placeholder.
					return list;
				}
				else 
					return (List<IMember>)Collections.EMPTY_LIST;
			}

			/**
			 * {@inheritDoc}
			 */
			public String toString() {
				return this.wrappedValue.toString();
			}

			public IAssociativeModel getReferencedModel() {
				return this.wrappedValue.getAttribute().getModel();
			}

			public IHierarchy getHierarchy() {
				return null;
			}

			public IAttribute getAttribute() {
				INode attribute = this.wrappedValue.getAttribute();
                // A new QueryAttribute is built per call around the decorated node.
                return new QueryAttribute(attribute);
				
			}

			public int getMemberDepth() {
				return 0;
			}

			public long getChildrenCardinality() {
				// Matches getChildMembers: a placeholder has no children.
				return 0;
			}

			public Comparator<IMember> createComparator(IMemberSortSpec memberSortSpec) {
				throw new UnsupportedOperationException();
			}		
			
		}
        
}
