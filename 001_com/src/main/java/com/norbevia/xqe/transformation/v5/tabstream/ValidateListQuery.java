/*
 * Renames data items nested in a list query's expressions when their name clashes with a name in
 * that query's selection. The pass runs on result definitions that carry a "wrapTo" property; it
 * clears that property, validates the dataset's report layout, then finds the query the dataset
 * references. Selection names seed the used-name set. Nested data items from selection items,
 * detail filters and summary filters are grouped by name, and each clashing group is renamed as
 * one to the first free suffixed name.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This transformation will find out the name conflict in the 
 * list query and rename the variable in V5QuerySet.
 * 
 */
public final class ValidateListQuery extends Transformation
{
	
	/**
	 * Upper bound on the suffixes tried by getUniqueName, so names _0 through _499 are tried.
	 */
	protected static final int MAX_TRY = 500;

	public ValidateListQuery()
	{
		mName = "Validate the list query RSAPIDataset.";
		mPassNumbers = new int[] { V5RelationalXtabTransformationLibrary.FINLAIZE_RELATIONAL_CROSSTAB_PASS_NUMBER };
		mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };

	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// The flag checked in passesNodeCondition is removed first, so the node no longer passes
		// that condition afterward.
		node.removeProperty("wrapTo");
		
		// get the list query RSAPIDataset node and refQuery node
		RSAPIDataset rsapiDataset = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);

		// validate the report layout
		rsapiDataset.validateReportLayout();

		String refQueryName = rsapiDataset.getRefQueryName();
		V5QuerySet querySet = (V5QuerySet) rsapiDataset.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		V5Query query = querySet.getV5Query(refQueryName);
		
		HashSet<String>						v5DataItemNameUsed = new HashSet<String>();
		HashMap<String, ArrayList<V5DataItem>>	v5DataItemsInExpr = new HashMap<String, ArrayList<V5DataItem>>();
		
		V5Selection selection = query.getV5Selection();
		IXQEQueryNode [] dataItems = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
		for ( IXQEQueryNode item : dataItems)
		{
			v5DataItemNameUsed.add( ((V5DataItem)item).getNameProperty());
			getV5DataItemsInExpression(item, v5DataItemsInExpr);
		}
		
		IXQEQueryNode [] detailFilters = query.getV5DetailFilters();
		for (IXQEQueryNode detailFilter : detailFilters)
		{
			getV5DataItemsInExpression(detailFilter, v5DataItemsInExpr);
		}
		
		IXQEQueryNode [] sumFilters = query.getV5SummaryFilters();
		for (IXQEQueryNode sumFilter : sumFilters)
		{
			getV5DataItemsInExpression(sumFilter, v5DataItemsInExpr);
		}
		
		// Make sure the name is unique
		for (Map.Entry<String, ArrayList<V5DataItem>> entry : v5DataItemsInExpr.entrySet())
		{
			// Every nested item sharing a name gets the same new name, and the new name is added
			// to the used set so later groups cannot take it. If all suffixes are used, the
			// original name comes back and nothing is renamed.
			String newName = getUniqueName(entry.getKey(), v5DataItemNameUsed);
			if (newName.equals(entry.getKey()))
			{
				continue;
			}
				
			v5DataItemNameUsed.add(newName);
				
			// Rename the V5DataItem with new Name
			for ( V5DataItem item : entry.getValue())
			{
				item.setNameProperty(newName);
			}
		}
	}

	/**
	 * Appends each data item found under item to the list for its name, so one name may gather
	 * items from several expressions.
	 */
	protected void getV5DataItemsInExpression(IXQEQueryNode	item, HashMap<String, ArrayList<V5DataItem>>	v5DataItemsInExpr)
	{
		// Get the Information about the v5DataItem
		IXQEQueryNode [] itemsInExpr = item.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
		for (IXQEQueryNode itemInExpr : itemsInExpr)
		{
			String	name = ((V5DataItem) itemInExpr).getNameProperty();

			ArrayList<V5DataItem> list = null; 
			
			if (v5DataItemsInExpr.containsKey(name))
			{
					list = v5DataItemsInExpr.get(name);
			}
			else
			{
				list = new ArrayList<V5DataItem>();
				v5DataItemsInExpr.put(name, list);
			}
			 
			list.add( (V5DataItem)itemInExpr);
		}		
	}
	
	protected String getUniqueName(final String orgName, HashSet<String> v5DataItemNameUsed)
	{
		if (!v5DataItemNameUsed.contains(orgName))
		{
			return orgName;
		}
			
		// Example: with "Sales" and "Sales_0" used, "Sales_1" is returned.
		for (int i = 0; i < MAX_TRY; ++ i)
		{
			String newName = orgName + "_" + Integer.toString(i);
			if (!v5DataItemNameUsed.contains(newName))
			{
				return newName;
			}
		}
		
		return orgName;
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;

		// Any non-null wrapTo value lets the node pass, whatever its text.
		String flag = (String) node.getPropertyValue("wrapTo");
		if (flag != null)
		{
			status = true;
		}

		if (status)
		{
			traceNodeCondition(status, "need to validate the list query RSAPIDataset.",trace);
		}
		else
		{
			traceNodeCondition(status, "don't validate the list query RSAPIDataset.",trace);
		}

		return status;
	}

}
