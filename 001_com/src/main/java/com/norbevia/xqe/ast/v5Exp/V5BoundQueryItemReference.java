package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5QueryItem;
import com.norbevia.xqe.data.types.IDataType;

/**
 * Reference to a query item; its data type comes from the V5QueryItem stored under
 * PROP_OBJECT_REF_QUERYITEM.
 */
public class V5BoundQueryItemReference extends V5BoundMultiPartIdentifier {
	//Node name, DD name in the tree xml
	public static final String NODE_TYPE_NAME ="V5BoundQueryItemReference";
	
	public static final String PROP_OBJECT_REF_QUERYITEM = "refQueryItem";

	/**
	 * the dataitem associated with the qitem in the case that the qitem refers
	 * to a dataitem within a V5Calculation that has been classified (thru calcclassifer).
	 */
	public static final String PROP_OBJECT_REF_DATAITEM = "refDataItem";
	
	
	
	public void setRefQueryItem(V5QueryItem queryItem) {
		setPropertyValue(PROP_OBJECT_REF_QUERYITEM , queryItem);
	}

	public V5QueryItem getRefQueryItem() {
		return (V5QueryItem)getPropertyValue(PROP_OBJECT_REF_QUERYITEM);
	}
	
	@Override
	public boolean isOfCategory(int cat) {
		if (cat == V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE)
			return true;
		return super.isOfCategory(cat);
	}

	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE;
	}
	

	@Override
	public String getNodeTypeName() {
	
		return NODE_TYPE_NAME;
	}
	
	@Override
	public String getNativeName() {
		return getIdentifier();
	}
	
	
	@Override
	public IDataType getDataType() {
		// Throws NullPointerException if no query item reference has been set; the data type
		// always comes from the referenced query item.
		return getRefQueryItem().getDataType();
	}

	
	/**
	 * get the ref dataitem. The dataitem is set only if the qitem is
	 * referring to a dataitem within a V5Calculation and that dataitem has been
	 * classified (thru calcclassifier).
	 * @return
	 */
	public V5DataItem getRefDataItem() {
		return (V5DataItem)getPropertyValue(PROP_OBJECT_REF_DATAITEM);
	}
	
	/**
	 * set the ref dataitem. The dataitem is set only if the qitem is
	 * referring to a dataitem within a V5Calculation and that dataitem has been
	 * classified (thru calcclassifier).
	 * @param item
	 */
	public void setRefDataItem(V5DataItem item) {
		setPropertyValue(PROP_OBJECT_REF_DATAITEM, item);
	}
}
