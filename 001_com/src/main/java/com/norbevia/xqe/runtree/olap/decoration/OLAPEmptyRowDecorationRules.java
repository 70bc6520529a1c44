/*
 * Holds the settings of an empty-row decoration rule on top of what AbstractOLAPDecorationRules
 * keeps: the kind of empty row (header, groupBody or footer) and the rowset that supplies it.
 * capture sets both values from the planning XML, persistAttributeProperties writes them out, and
 * restoreAttributeProperty reads them back one attribute at a time. dumpAdditionalAttributes
 * traces them. The type is held as one of the shared EmptyRowEnum instances.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class OLAPEmptyRowDecorationRules extends AbstractOLAPDecorationRules
{
	// either header/ subtotal(groupBody)/ grandTotal (footer)
	static private final String HEADER_NAME = "header"; 
	static private final String GROUP_BODY_NAME = "groupBody"; 
	static private final String FOOTER_NAME = "footer"; 
	static private final String EMPTY_ROWSET_ID = "emptyRowsetId"; 
	private static final String STRING_ROWSET_EDGE_ORDINAL = "edgeOrdinal";
	private static final String TYPE = "type"; 
	
	//Either header,groupBody,footer
	public static final class EmptyRowEnum
	{
		/**
		 * The constructor is private, so HEADER, GROUP_BODY and FOOTER are the only instances and
		 * can be compared by identity.
		 */
		private EmptyRowEnum( String str )
		{
			name = str;
		}

		public String toString()
		{
			return name;
		}
		
		/**
		 * Matches the three names exactly. Any other string returns null rather than throwing,
		 * while a null value throws NullPointerException from value.equals.
		 */
		public static EmptyRowEnum parse(String value)
		{
			EmptyRowEnum result = null;
			
			if( value.equals(HEADER.toString()))
			{
				result = HEADER;
			}
			else if( value.equals(GROUP_BODY.toString()))
			{
				result = GROUP_BODY;
			}	
			else if( value.equals(FOOTER.toString()))
			{
				result = FOOTER;
			}			
			return result;	
		}
		
		public static final EmptyRowEnum HEADER = new EmptyRowEnum(HEADER_NAME);
		public static final EmptyRowEnum GROUP_BODY = new EmptyRowEnum(GROUP_BODY_NAME);
		public static final EmptyRowEnum FOOTER = new EmptyRowEnum(FOOTER_NAME);
		
		private String name;
	}
	
	private EmptyRowEnum emptyRowType;
	private RSAPIRowset emptyRowRowset;

	protected void dumpAdditionalAttributes(XQETrace out)
	{
		if(emptyRowRowset != null)
			out.attribute(EMPTY_ROWSET_ID, emptyRowRowset.getRowsetId());
		// Requires emptyRowType to be set. It starts null, and capture leaves it null when the
		// type attribute is absent.
		out.attribute(TYPE, emptyRowType.toString());
	}

	
	public void capture( PlanningEnvironment pl_env, Element xml_node, int in_idx )
	{
		super.capture(pl_env, xml_node, in_idx);
		
		//Find the Rowset in the XML
		String rowsetId;
		// A missing emptyRowsetId leaves emptyRowRowset as it was. Otherwise the rowset is looked
		// up by id for the same input index.
		if ( null != (rowsetId = xml_node.attributeValue(EMPTY_ROWSET_ID) ) )
		{
			emptyRowRowset = getRowset(rowsetId, in_idx);
		}
		
		//Find the type
		String emptyType;
		if ( null != (emptyType = xml_node.attributeValue(TYPE) ) )
		{
			// An unknown type string fails here with IllegalStateException, unlike
			// EmptyRowEnum.parse on restore, which yields null.
			if(HEADER_NAME.equals(emptyType))
				emptyRowType = EmptyRowEnum.HEADER;
			else if(GROUP_BODY_NAME.equals(emptyType))
				emptyRowType = EmptyRowEnum.GROUP_BODY;
			else if(FOOTER_NAME.equals(emptyType))
				emptyRowType= EmptyRowEnum.FOOTER;
			else 
				throw new IllegalStateException();
		}
		
	}
	
	protected RSAPIRowset getEmptyRowset()
	{
		return emptyRowRowset;
	}
	
	/*
	 * Setter and Getter
	 */
	public void setEmptyRowset(RSAPIRowset rowset)
	{
		emptyRowRowset = rowset;
	}
	public EmptyRowEnum getEmptyRowType()
	{	
		return emptyRowType;
	}
	public void setEmptyRowType(EmptyRowEnum enumType)
	{	
		emptyRowType = enumType;
	}
	
	
	public boolean isEmptyRowDecorationRules(){
		return true;
	}
	
	public int getType()
	{
		return 3;
	}
	
	public void persistAttributeProperties(XQEPersistContext ctx)
	{
		super.persistAttributeProperties(ctx);
		
		if(emptyRowRowset != null)
			ctx.property(EMPTY_ROWSET_ID, emptyRowRowset.getRowsetId());
				
		// The edge ordinal is stored beside the rowset id because restoreAttributeProperty needs
		// it to find the edge that owns the rowset. It is left out when the rowset has no edge.
		if(emptyRowRowset != null && emptyRowRowset.getEdge()!=null)
		{
			ctx.property(STRING_ROWSET_EDGE_ORDINAL, emptyRowRowset.getEdge().getPositionalOrdinal());
		}
		
		ctx.property(TYPE, emptyRowType.toString());
	}

	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
	{
		String attname = att.getName();
		
		
		// The edgeOrdinal attribute is read here from the same input node. When it is visited on
		// its own, it reaches the superclass branch below.
		if(attname.equals(EMPTY_ROWSET_ID))
		{					
			Object value =  ctx.attributeValue(att);
			RSAPIDataset ds = ctx.getDataset();
			
			Attribute edgeOrdinalAttr = inputNode.attribute(STRING_ROWSET_EDGE_ORDINAL);
				
			if(ds!=null && edgeOrdinalAttr!=null)
			{
				// The ordinal is read from "edgeOrdinal". If that attribute or the dataset
				// is missing, or the edge is not found, emptyRowRowset keeps its previous value.
				int edgeOrdinal = ((Integer) ctx.attributeValue(edgeOrdinalAttr)).intValue();
				
				RSAPIEdge edge = ds.getEdge(edgeOrdinal);
				
				if(edge!=null)
				{	
					// The rowset id is cast to Integer, so the restore context must give Integer
					// values for both emptyRowsetId and edgeOrdinal.
					RSAPIEdgeRowset rowset = edge.getRowset(((Integer)value).intValue());	
					
					emptyRowRowset = rowset;
				}				
			}
		}
		else if(attname.equals(TYPE))
		{					
			Object value =  ctx.attributeValue(att);
			
			// A type name that is not recognised restores emptyRowType as null.
			emptyRowType = EmptyRowEnum.parse((String)value);
		}
		else
		{
			super.restoreAttributeProperty(ctx, att, inputNode);
		}
	}
}
