/*
 * Holds the ordered list of column descriptors that describes the shape of a tabular row, where a
 * column's position in the list is its index. The list is filled by add, addColumnInfo, copyFrom
 * or capture, all of which append, and is replaced wholesale by decode and restore. From it the
 * class derives a row data type, summed row lengths, an XML dump and a string form. It moves the
 * list in and out through a binary stream or through the persist/restore pair.
 */
package com.norbevia.xqe.resultsets.tabular;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * RowsetInformation for a tabular resultset
 * 
 *
 */
public class RowsetInfo implements IRowsetInfo, Serializable
{
	private static final int ONE_HUNDRED = 100;
	private static final long serialVersionUID = 1L;
	
	private final static String ELEMENT_ROWSETINFO = "RowsetInfo";
	private final static String ELEMENT_COLUMNINFO = "ColumnInfo";
	private final static String ATTRIBUTE_DATATYPE = "dataType";
	private final static String ATTRIBUTE_NAME     = "name";
	private final static String STRING_COLUMN_DESCRIPTORS = "columnDescriptors";
	
    
	/**
	 * Order is significant: index i is the position used by getColumnInfo and indexOf, and encode
	 * writes the columns in this order.
	 */
	private ArrayList<IColumnInfo> columnDescriptors;

    public RowsetInfo()
    {
    	columnDescriptors = new ArrayList<IColumnInfo>();
    }

    /**
     * Appends the other rowset's descriptor objects themselves, so both rowsets then share them;
     * copyFrom appends each column's copy() instead.
     */
    public void add( IRowsetInfo rowsetInfo ) {
        for( int i = 0; i < rowsetInfo.getNumColumns(); i++ )
            columnDescriptors.add( rowsetInfo.getColumnInfo( i ) );
    }
    
    public void addColumnInfo(IColumnInfo columnInfo) {
    	columnDescriptors.add(columnInfo);
    }
    
	/**
	 * Builds a new rowset from each column's copy(); an empty rowset yields an empty copy.
	 */
	public IRowsetInfo copy() {
		IRowsetInfo rowsetInfo = new RowsetInfo();

		for ( int i = 0; i < getNumColumns(); i++ ) {
			rowsetInfo.addColumnInfo( getColumnInfo( i ).copy() );
		}

		return rowsetInfo;
	}
    
    public void copyFrom( IRowsetInfo rowsetInfo ) {
        for( int i = 0; i < rowsetInfo.getNumColumns(); i++ )
        {
            columnDescriptors.add( rowsetInfo.getColumnInfo( i ).copy() );
        }
    }
    
    /**
     * Uses ArrayList.indexOf, so matching is by equals, and a descriptor that is not present gives
     * -1.
     */
    public int indexOf( IColumnInfo columnInfo ) {
        return columnDescriptors.indexOf( columnInfo );
    }

    public Iterator<IColumnInfo> iterator() {
        return columnDescriptors.iterator();
    }
    
    public IColumnInfo getColumnInfo( int index ) {
        return columnDescriptors.get( index );
    }
    
    public IColumnInfo[] getColumnInfos() {
        // Returns a new array on each call, so changing the array does not change this rowset's
        // list.
        return columnDescriptors.toArray( new IColumnInfo[columnDescriptors.size()] );
    }
    
    public int getNumColumns() {
        return columnDescriptors.size();
    }
    
	public void dumpExtraInfo(XQETrace trace) 
	{
		// This call compiles because an XQETrace can be passed where an XMLWriter is expected.
		dumpFormattedXMLResult(trace);
	}
	
	public void dumpFormattedXMLResult(XMLWriter xmlWriter) 
	{
		xmlWriter.beginElement(ELEMENT_ROWSETINFO, -1);
	    for(int i = 0; i < this.getNumColumns(); ++i)
	    {
	    	IColumnInfo columnInfo = this.getColumnInfo( i );
	    	xmlWriter.beginElement(ELEMENT_COLUMNINFO, -1);
	    	xmlWriter.attribute(ATTRIBUTE_DATATYPE, columnInfo.getDataType());
	    	xmlWriter.attribute(ATTRIBUTE_NAME, columnInfo.getName());
	    	xmlWriter.endElement();
	    }
	    xmlWriter.endElement();
	}

	public void capture( PlanningEnvironment env, Element inputNode ) {
		
		// Each child element becomes a new ColumnInfo built from its dataType and name attributes,
		// appended after any columns already held.
		List<Element> columnInfoList = inputNode.elements();
		for( int i = 0; i < columnInfoList.size(); ++i) {
			Element child = columnInfoList.get(i);
			IDataType dataType = DataTypeFactory.getType(child.attributeValue(ATTRIBUTE_DATATYPE));
			String name = child.attributeValue(ATTRIBUTE_NAME);
			addColumnInfo(new ColumnInfo(name, dataType));
		}
		
	}
	
    public DataType getDataType()
    {
    	RowType dType = DataTypeFactory.getRowType();
    	IColumnInfo[] columnInfos = getColumnInfos();
    	for (IColumnInfo columnInfo:columnInfos)
    		dType.addField(columnInfo.getName(), columnInfo.getDataType());
    	return dType;
    }
    
    /**
     * Sums each column type's reported length; a column with length -1 lowers the total, which
     * getRowLengthNoDefault avoids.
     */
    public int getRowLength() {
    	int length = 0;
    	IColumnInfo[] columnInfos = getColumnInfos(); 
    	for( IColumnInfo columnInfo : columnInfos ) {
    		length += columnInfo.getDataType().getLength();
    	}
    	return length;
    }

    //same as getRowLength but replaces a column length of -1 by 100
    public int getRowLengthNoDefault() {
    	int length = 0;
    	IColumnInfo[] columnInfos = getColumnInfos(); 
    	for( IColumnInfo columnInfo : columnInfos ) {
    		// Example: lengths 10, -1 and 4 give 10 + 100 + 4 = 114 here, while getRowLength gives
    		// 13.
    		int colLength = columnInfo.getDataType().getLength();
    		if (colLength == -1)
    			colLength = ONE_HUNDRED;
    		length += colLength;
    	}
    	return length;
    }

    /**
     * Set the normalization Form
     * @param nf Normalization Form used for the value
     */
    public void setNormalizationForm(Normalizer.Form nf) {
    	// A null form leaves every column untouched; otherwise only columns whose data type is a
    	// text type get the form.
    	if (nf == null)
    		return;
        for( IColumnInfo columnInfo : columnDescriptors ) {
        	if (columnInfo.getDataType().isTextType())
        		columnInfo.setNormalizationForm(nf);
        }
    }
	
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append( "ROW(" );
        int i = 0;
        for( IColumnInfo columnInfo : columnDescriptors ) {
            if( i++ > 0 )
                sBuilder.append( ", " );
            sBuilder.append( columnInfo.getName() );
            sBuilder.append( " " );
            sBuilder.append( columnInfo.getDataType() );
        }
        sBuilder.append( ")" );
        return sBuilder.toString();
    }
    
    public void encode( XDataContext context, DataOutput oStream ) throws IOException {
		// Writes the column count first so that decode knows how many descriptors to read back, in
		// the same order.
		oStream.writeInt( columnDescriptors.size() );
		for( IColumnInfo columnInfo : columnDescriptors ) {
			columnInfo.encode( context, oStream );
		}
    }
    
    public void decode( XDataContext context, DataInput iStream ) throws IOException {
        final int nColumnDescriptors = iStream.readInt();
        // Replaces the list instead of appending to it, and decodes every column as a ColumnInfo
        // whatever its class was when encoded.
        columnDescriptors = new ArrayList<IColumnInfo>( nColumnDescriptors );
		for( int i = 0; i < nColumnDescriptors; i++ ) {
			IColumnInfo columnInfo = new com.norbevia.xqe.resultsets.tabular.ColumnInfo();
			columnInfo.decode( context, iStream );
			columnDescriptors.add( columnInfo );
		}
    }

	public int sizeOf() {
		return 0;
	}
	
	public void persist( XQEPersistContext ctx, String optionalName ) {
		if( ctx.beginElement( this, optionalName, -1 ) ) {
			ctx.elementProperty( STRING_COLUMN_DESCRIPTORS, columnDescriptors );
			ctx.endElement();
		}
	}
	
	public void restore( XQERestoreContext ctx, Element node ) {
		List<Element> childList = node.elements();
		final int nChildren = childList.size();
		
		for( int i = 0; i < nChildren; i++ ) {
			Element child = childList.get( i );
			// Only children with a non-empty namespace URI are read as properties.
			if( !child.getNamespace().getURI().isEmpty() ) {
				restoreElementProperty( ctx, child, node );
			}
		}
	}
	
	protected void restoreElementProperty( XQERestoreContext ctx, Element node, Element inputNode ) {
		String pname = node.attributeValue( "pname" );
		// A child without a pname attribute is ignored; one named columnDescriptors replaces the
		// whole list with the restored value.
		if( pname != null ) {
			if( pname.equals( STRING_COLUMN_DESCRIPTORS ) ) {
				Object val =  ctx.elementValue( node );
				columnDescriptors = (ArrayList)val;
			}
		}
	}	
    
}
