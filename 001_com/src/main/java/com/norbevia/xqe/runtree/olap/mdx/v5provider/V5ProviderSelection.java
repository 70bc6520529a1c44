/*
 * Holds one axis selection of a combination, stored either as a single IMember or as a List of
 * members, and the list constructors collapse a one-element list to the member itself.
 * getMembersList and getFirstMember work on either form, and the decompose methods return lists of
 * selections that the query strategy splices into new combinations.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.ArrayCast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class V5ProviderSelection
	{
		/**
		 * Private object backing the selections.  Can either be a IMember, or a List<IMember>
		 */
		protected Object members;

		public V5ProviderSelection(List<IMember> mems)
		{
			if (mems.size() == 1)
				members = mems.get(0);
			else
				members = mems;
		}

		/**
		 * A List of one element is collapsed like in the List constructor; any other non-List
		 * argument must be an IMember, or the cast throws ClassCastException.
		 */
		public V5ProviderSelection(Object mems)
		{
			if (mems instanceof List)
			{
				if (((List)mems).size() == 1)
				{
					members = ((List)mems).get(0);
				} else
				{
					members = mems;
				}
			} else
			{
				members = (IMember) mems;
			}
		}

		public V5ProviderSelection(IMember member)
		{
			members = member;
		}

		/**
		 * Returns 0 only when members is null, which the IMember constructor allows.
		 */
		int size()
		{
			if (members instanceof List)
			{
				return ((List) members).size();
			} else if (members instanceof IMember)
			{
				return 1;
			} else
			{
				return 0;
			}
		}

		/**
		 * Returns the members of this selection as a list; a single member is wrapped in a new list.
		 * @return The list of members contained in this selection.
		 */
		public List<IMember> getMembersList()
		{
			if (members instanceof List)
			{
				// The backing list itself is returned, so changes made by callers change this
				// selection.
				return (List<IMember>) members;
			}
			List<IMember> memsList = new ArrayList<IMember>(1);
			memsList.add((IMember) members);
			return memsList;
		}

		public IMember getFirstMember()
		{
			if (members instanceof List)
			{
				return (IMember) ((List) members).get(0);
			}
			return (IMember) members;
		}

		Object getMembers()
		{
			if (members instanceof List)
			{
				return (List) members;
			}
			return members;
		}

		@Override
		public String toString()
		{
			String closingBracket = "]";
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			if (members instanceof List)
			{
				for (Object o : ((List) members))
				{
					sb.append(o).append(", ");
				}
				// Drops the trailing comma and space, giving output such as [a, b].
				sb.deleteCharAt(sb.length() - 1);
				sb.deleteCharAt(sb.length() - 1);
			}
			else
			{
				sb.append(members);
			}
			sb.append(closingBracket);

			return sb.toString();
		}

		/**
		 * A base selection decomposes to a one-element list holding this same object; the overload
		 * that takes a rule ignores the rule here.
		 */
		public List<V5ProviderSelection> decomposeSelection()
		{
			List<V5ProviderSelection> selections = new ArrayList<V5ProviderSelection>(1);
			selections.add(this);
			return selections;
		}

		public List<V5ProviderSelection> decomposeSelection(V5ProviderAggregateCombinationRule rule)
		{
			return decomposeSelection();
		}
		
		public List<V5ProviderSelection> decomposeMeasureSelection(V5ProviderAggregateCombinationRule rule)
		{
			// Keeps a single-member selection for each member identical to the rule's measure; an
			// empty result makes buildAggregateCombinations return null.
			List<V5ProviderSelection> selection = new ArrayList<V5ProviderSelection>(size());
			for(IMember m : getMembersList())
			{
				if (rule.getMeasure() == m)
				{
					selection.add(new V5ProviderSelection(m));
				}
			}
			return selection;
		}
		
		/**
		 * The result array follows the order of selections, position i holding the members of
		 * selection i.
		 */
		public static Collection<IMember>[] getSelectionsFromCombination(List<V5ProviderSelection> selections)
		{
			Collection<IMember>[] modifiedSelections = (Collection<IMember>[]) ArrayCast.uncheckedCast(new Collection[selections.size()]);
			int i = 0;
			for (V5ProviderSelection selection : selections)
			{
				List<IMember> members = selection.getMembersList();
				modifiedSelections[i] = members;
				i++;
			}
			return modifiedSelections;
		}

	}
