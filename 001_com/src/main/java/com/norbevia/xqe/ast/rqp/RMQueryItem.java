/*
 * RMQueryItem is an RQP node that wraps one metadata object, a query item or a measure, and reads
 * its name, caption, unique names, ID and query subject from that object instead of storing them.
 * It also keeps an access count in its property map, which the constructor sets to zero and
 * incrementCount raises. When the node is copied, the metadata reference is carried over to the
 * destination.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;

/**
 * RMQueryItem represents a Query Item entry in the RQP
 */

public class RMQueryItem extends RQPNode
{	
	/**
	 * Held both in this field and in the property map; the getters read the field.
	 */
	IMetadata mQueryItem	= null;
	public static final String PROP_OBJECT_QUERYITEM = "queryItem";
	public static final String PROP_OBJECT_NAME = "name";
	public static final String IS_USEDIN_DETERMINANT_KEY = "isUsedInDeterminantKey";
	public static final String PROP_OBJECT_EXPRESSION = "expression";
	public static final String PROP_OBJECT_DATATYPE = "datatype";
	public static final String PROP_OBJECT_ACCESSCOUNT = "count";
	public static final String REF_BY_EMBEDDED_FILTER_IN_MQS = "refByEmbeddedFiltInMQS";
	
	
	public int getCount()
	{
		// The value is set to 0 by the constructor, so the unboxing here does not see null.
		return ((Integer)getPropertyValue(PROP_OBJECT_ACCESSCOUNT)).intValue();	
	}
	
	private void resetCount()
	{
		setPropertyValue(PROP_OBJECT_ACCESSCOUNT, Integer.valueOf(0)); 
	}
	
	public void incrementCount()
	{
		int c = getCount();
		// Read, add one, write back; the count lives only in the property map.
		setPropertyValue(PROP_OBJECT_ACCESSCOUNT, Integer.valueOf(c+1));
	}

	public IMetadata getQueryItem()
	{
		return mQueryItem;    
	}  
	
	public void setQueryItem(IMetadata qi)
	{
		// Both copies are kept in step here.
		mQueryItem = qi;
		setPropertyValue(PROP_OBJECT_QUERYITEM, qi);  
	}
	
	public String getV5UniqueName()
	{
		IMetadata qi = getQueryItem();
		return qi.getV5UniqueName();
	}
	
	@Override
	public String getName()
	{ 
		IMetadata qi = getQueryItem();
		return qi.getName();
	}
	
	@Override
	public void setName(String nameProperty) {  
		// The name always comes from the metadata object, so setting it always throws.
		throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL, "RMQueryItem.setName");
	}
	
	/**
	 * 
	 * @return Caption assigned in RMQueryItem, it is the query item caption
	 */
	public String getCaption()
	{ 
		IMetadata qi = getQueryItem();
		return qi.getCaption();
	}
	
	public String getUniqueName()
	{ 
		IMetadata qi = getQueryItem();
		return qi.getUniqueName();
	}
	
	public String getQuerySubjectName()
	{
		IMetadata it = getQueryItem();
		// Metadata that is not an IQueryItem is treated as an IMeasure; any other type fails the
		// cast.
		if(it instanceof IQueryItem){
			return ((IQueryItem)it).getQuerySubject().getName();
		}
		else{
			return ((IMeasure)it).getQuerySubject().getName();
		}
	}
	
	public IQuerySubject getQuerySubject()
	{
		IMetadata it = getQueryItem();
		if(it instanceof IQueryItem){
			return ((IQueryItem)it).getQuerySubject();
		}
		else{
			return ((IMeasure)it).getQuerySubject();
		}

	}
	
	RMQueryItem(){ 
		super();
		// Starting the count at 0 lets getCount and incrementCount work on a new node.
		resetCount();
	}
	
	/**
	 * @return The type of node
	 * */
	@Override
	public int getType() {	
		return RQP_ITEM;
	}
	
	public String getID()
	{
		IMetadata qi = getQueryItem();
		return qi.getID();
	}
	@Override
	public void copyContentTo(IXQENodeFactory  nodeFactory,IXQEQueryNode destination)
	{
		 super.copyContentTo(nodeFactory, destination);
		 RMQueryItem copyDestination = (RMQueryItem) destination;
		 // Uses setQueryItem so that both the destination's field and its property hold the
		 // metadata.
		 copyDestination.setQueryItem(mQueryItem);		 
	}
}
