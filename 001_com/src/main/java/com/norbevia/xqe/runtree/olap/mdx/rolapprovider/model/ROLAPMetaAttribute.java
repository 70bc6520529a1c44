/*
 * Holds an attribute's query item expressions keyed by locale, plus a data type set from outside.
 * The map is filled from child query items on the first getQueryItem call, which captureContents
 * makes. buildMemberQuerySelection then turns each entry into a data item, and
 * addAttributeAvoidingDuplicates registers the attribute in a query only once.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPQuery;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.RolapV5Builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Attribute meta object holding its query items per locale.
 */
public class ROLAPMetaAttribute extends ROLAPMetaObject {
	private static final String UNDERSCORE = "_";
	private IDataType dataType = null;
    private final LinkedHashMap<String, String> localizedqueryItems = new LinkedHashMap<String, String>();

	public String getQueryItem() {
		return getQueryItem(getDefaultLocale());
	}
	
	public int getQueryItemCount(){
		return localizedqueryItems.size();
	}

	public String getQueryItem(String locale) {
		// The map is filled only while empty. A query item with a null or empty locale is stored
		// under the default locale, and a repeated locale keeps the last expression read.
		if (localizedqueryItems.size() == 0) {
			String refObject = null, qiLocale = null;
			ArrayList<ROLAPMetaObject> queryItems = new ArrayList<ROLAPMetaObject>();
			getFirstChildByType(ROLAPMetaQueryItem.class, queryItems);
			for (ROLAPMetaObject object : queryItems) {
				qiLocale = ((ROLAPMetaQueryItem) object).getLocale();
				if (qiLocale == null || qiLocale.length() == 0) {
					qiLocale = getDefaultLocale();
				}
				refObject = ((ROLAPMetaQueryItem) object).getRefObject();
				localizedqueryItems.put(qiLocale, refObject);
			}
		}

		return localizedqueryItems.get(locale);
	}

	public Set<String> getLocales() {
		return localizedqueryItems.keySet();
	}

	public IDataType getDataType() {
		return dataType;
	}

	public void setDataType(IDataType theDataType) {
		dataType = theDataType;
	}

	@Override
	public void captureContents() {
		super.captureContents();
		collectNames();
		collectDescriptions();
		collectComplete();
		getQueryItem();
		clearDOMNode();
	}
	
	public int addAttributeAvoidingDuplicates(IROLAPQuery query, IROLAPQuery.QueryTarget target){
		int index = -1, count = 0; 
		// Index counts query items, not attributes: with earlier selections holding 2 and 1 items,
		// a match in third place returns 3, and a new attribute is added at the running total.
		for (ROLAPMetaAttribute attribute : query.getAttributeSelections(target)){
			if(this.equals(attribute)){
				index = count;
				break;
			}
			count += attribute.getQueryItemCount();
		}
		if (index == -1){
			query.addAttribute(this, target);
			index = count;
		}		
		return index;
	}
	
	public void buildMemberQuerySelection(XQENodeFactory nodeFactory, IXQEQueryNode selection, IXQEQueryNode groupBody){
		String dataItemName = null; 
		Integer suffix = 1;
		String aggregateType = "none";//create attributes 
		for (Map.Entry<String, String> entry : localizedqueryItems.entrySet()) { 
			String dataItemExpression = entry.getValue();
			// The first entry uses the plain name, and each later one appends to the previous
			// name, so Color with three locales gives Color, Color_1 and Color_1_2. Entries follow
			// insertion order, and an empty map adds nothing.
			if (dataItemName == null){
				dataItemName = this.getName();
			}else {
				dataItemName = dataItemName + UNDERSCORE + suffix.toString();
				suffix++;
			}
	        RolapV5Builder.addDataItem(nodeFactory, selection, groupBody,
	        		dataItemName, dataItemExpression, aggregateType);
	    }
	}

	public String getParentQualifiedQueryName() {
		String parentQualifiedName = getParent().getName() + UNDERSCORE + getName();
		return parentQualifiedName;
	}
}
