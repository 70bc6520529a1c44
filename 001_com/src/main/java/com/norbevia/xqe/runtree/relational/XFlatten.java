/*
 * Turns the rows of one edge of a child hybrid result set into a flat tabular result set. The
 * column list comes from an RSAPI edge through setColumns, from leading ColumnInfo elements
 * through capture, or from restored state. Each execution builds an inner result set that runs
 * child 0 and settles each column's final type. It uses the first row for this, or, for a TM data
 * source, as many rows as it takes to type every value cell. Iterators then read the child's edge
 * rows and copy value cells by data item index, and member cells with their properties, into one
 * reused output row.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.MeasureColumnInfo;
import com.norbevia.xqe.resultsets.tabular.NumericColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.StringColumnInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.rsapi.RSAPIUtilities;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XFlatten extends XTabularResultSet {
		
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by all instances; used only to log failures while releasing the source iterator.
	 */
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception" , LogLevel.ERROR);
	
	protected static final String COLUMN_INFO_DATA = "ColumnInfo";
	protected static final String COLUMN_TYPE = "datatype";
	protected static final String COLUMN_NAME = "name";
	protected static final String TYPE_STRING = "string";
	protected static final String ATTRIBUTE_USE_SAP_MUN_AS_KEY = "useSAPMUNAsBusinessKey";
	protected static final String ELEMENT_COLUMNS = "columns";
	protected static final String ELEMENT_RSAPI_EDGE = "rsapiEdge";
	
	/**
	 * Declared columns in output order. Each entry's list position is the data item index looked
	 * up for it when the final rowset info is built. The whole list is replaced on restore.
	 */
	List<IColumnInfo> columns = new ArrayList<IColumnInfo>();
	/**
	 * Starts true and is overwritten from the enclosing dataset each time rowset info is built; it
	 * is also persisted. When false, SAP_BUSINESS_KEY properties become string values derived from
	 * the property object.
	 */
	private boolean mUseSAPMUNAsBusinessKey = true;
	/**
	 * Edge whose rows are read from the child result set; setColumns also takes column definitions
	 * from it.
	 */
	protected RSAPIEdge rsapiEdge = null;
	
	/**
	 * Appends one column info per column of the edge's first rowset without clearing earlier
	 * entries, and remembers the edge. The first matching rule picks the kind: preserved metadata
	 * gives a member-typed string column, numeric types a numeric column, and canonical property
	 * types a string column of that type. Anything else gives a string column of its type, or a
	 * plain varchar column when noMetaData is set.
	 */
	public void setColumns( RSAPIEdge edge, boolean noMetaData )
	{
		IColumnInfo colInfo = null;
		RSAPIColumn[] cols = edge.getRowset( 0 ).getColumns();
		rsapiEdge = edge;
		for( RSAPIColumn column : cols )
		{
			RSAPIDataItem dataItem = column.getBaseRefDataItem();
			if (dataItem.getPreserveMetadata())
			{
				colInfo = new StringColumnInfo(column.getName(), MemberType.MEMBERTYPE);
			}
			else if ( column.getDatatype().isNumeric() )
			{
				colInfo = new NumericColumnInfo(column.getName(), column.getDatatype());
			}
			else if( RSAPIUtilities.isCanonicalProperty(column.getDatatype()))
			{
				colInfo = new StringColumnInfo( column.getName(), column.getDatatype());
			}
			else
			{
				if (noMetaData) {
					// without metadata the column is exposed as varchar
					colInfo = new ColumnInfo(column.getName(), DataTypeFactory.getVarcharType());								
				} else {
					colInfo = new StringColumnInfo(column.getName(), column.getDatatype());				
				}
			}
			
			columns.add(colInfo);
		}
	}
	
	@Override
	public int getType() 
	{
		return XNodeTypeEnum.XFLATTEN;
	}

    /**
     * Each execution builds a fresh inner result set, whose constructor runs the child at once,
     * and wraps it with this node's id.
     */
    @Override
	protected IValue executeImpl(XDataContext context)
    {
    	return new TabularHybridResultSet(context, new XFlattenResultSet(context),getId());
    }
    
    /**
     * Consumes the leading ColumnInfo children in order and stops at the first element with
     * another name; the number consumed goes to the base capture. A datatype of "string" maps to
     * the member type, and any other name is resolved by the type factory. Example: children
     * ColumnInfo, ColumnInfo, other give two columns and i = 2.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
		List<Element> children = inputNode.elements();
		int i = 0;
		for( Element child : children )
		{
			if( !child.getName().equals( COLUMN_INFO_DATA ) )
			{
				break;
			}

			String att = child.attributeValue( COLUMN_TYPE );
			String attName = child.attributeValue( COLUMN_NAME );			
			IDataType dataType ;
			if(att.compareTo(TYPE_STRING)==0)
			{
				dataType = DataTypeFactory.getMemberType();
			}
			else 
			{
				dataType = DataTypeFactory.getType( att );
			}
			IColumnInfo colInfo;
			if( dataType.isNumeric() )
			{
				colInfo = new NumericColumnInfo( attName, dataType );				
			}
			else
			{
				colInfo = new StringColumnInfo( attName, dataType );
			}
			
			columns.add( colInfo );
			i++;
		}

		super.capture(env, inputNode,i);
		
    }

	/**
	 * Holds the executed child and the final rowset info; one is created per execution and freed
	 * through releaseImpl.
	 */
	private final class XFlattenResultSet extends XResultSetBase implements ITabularResultSet
	{
		private IHybridResultSet iResultSet;
		
	    XFlattenResultSet(XDataContext theContext)	    
		{
	        super(theContext,XFlatten.this.getId());
	        
	        IXQEQueryNode child = XFlatten.this.getChild(0);
	        // The child runs here, when the result set is constructed, not when it is later
	        // iterated.
	        iResultSet = (IHybridResultSet) ((IExecutable)child).execute(getDataContext());
	        
	        boolean bNeedToUseCompatibleDataTypeFromValues = false;
	        // using the compatible data type for column for only from TM
	        XMdxLocal xmdxlocal = (XMdxLocal) XFlatten.this.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XMDXLOCAL, false);
	        if (xmdxlocal != null)
	        {
		        IDataSource dataSource = xmdxlocal.getDataSource();
		        if (dataSource != null)
		        {
		        	String providerType = dataSource.getType();
		        	bNeedToUseCompatibleDataTypeFromValues = DataSourceTypeEnum.isTM(providerType);
		        }
	        }
	        	        
	        if (!bNeedToUseCompatibleDataTypeFromValues)
	        {
		        buildRowsetInfo();		        
	        }
	        else
	        {
		        buildRowsetInfoUseCompatibleDataTypeFromValues();
	        }	        
		}
	   
	    @Override
		public ITabularIterator getTabularIterator()
	    {
	        return new XFlattenIterator(getDataContext());
	    }

	    /**
	     * The null check makes a second call leave the already released child alone.
	     */
	    @Override
	    public void releaseImpl()
	    {
	        if (iResultSet != null)
	    	{
	            iResultSet.release();
	            iResultSet = null;
	        }
	        rowsetInfo = null;
	    }
	    
	    /**
	     * Types the output columns from the first edge row only. For each declared column it finds
	     * the cell whose data item index equals the column's position. If that cell is a value
	     * whose type is a different object from the declared type, it takes the compatible type of
	     * the two, or the value's own type when there is none. A replacement column info is added
	     * when that result still differs; otherwise the declared column is kept.
	     */
	    private void buildRowsetInfo() 
	    {
	    	rowsetInfo = new RowsetInfo();
	    	
	    	XIterator iterator = iResultSet.getV5EdgeIterator(rsapiEdge);
	    	
	    	// If returning early, ensure iterator gets released.
	    	IRow aRow = null;
	   		// The iterator is released even if next throws; one row is all this method reads.
	   		try
	   		{
	   			aRow = (IRow)iterator.next();
	    	}
	   		finally
	   		{
	   			iterator.release();
	   		}
    	
	    	for (IColumnInfo column : columns)
	    	{
		    	// Each pass adds exactly one column, so the current count equals this column's
		    	// position: the third column looks for data item index 2.
		    	int index = rowsetInfo.getNumColumns();
	    		ContextBase contextItem = null;
	    		if (aRow != null)
	    		{
		    		for (IValue current : aRow.getColumns())
		    		{
		    			if (((ContextBase)current).getDataItemIndex() == index)
		    			{
		    				contextItem = (ContextBase)current;
		    				break;
		    			}
		    		}			    			
	    		}
	    		
	    		if (contextItem != null && contextItem.contextIsAValue())
			    {
		    		ContextValue aValue = ((ContextValue)contextItem);
		        	if (aValue.getDataType() != column.getDataType())
		        	{
		        		IDataType dt = DataTypeComparator.getCompatibleType(aValue.getDataType(), column.getDataType());
		        		if (dt == null)
		        		{
		        			dt = aValue.getDataType();
		        		}
		        		
		        		if (dt != column.getDataType())
		        		{
		        			// The replacement is a measure column built from the value's member
		        			// when it has one, otherwise a plain column keeping the declared name;
		        			// continue skips adding the declared column too.
		        			if (aValue.getContextMember() != null)
		        			{
			        			rowsetInfo.addColumnInfo(new MeasureColumnInfo(aValue.getContextMember(),  dt));		        				
		        			}
		        			else
		        			{
			        			rowsetInfo.addColumnInfo(new ColumnInfo(column.getName(), dt));		        				
		        			}
		        			continue;
		        		}
		        	}
		        }				    		
		        
                rowsetInfo.addColumnInfo(column);	        		        		
	    	}
	    	
	        // The business key flag is refreshed only when a dataset ancestor exists; otherwise it
	        // keeps its current value.
	        RSAPIDataset ds = (RSAPIDataset)XFlatten.this.getAncestorOfType(RSAPINodeTypeEnum.DATASET);

	        if (ds != null)
	        {
	        	XFlatten.this.mUseSAPMUNAsBusinessKey = ds.isUseSAPMUNAsBusinessKey();
	        }
	    }
	    
	    /**
	     * Scans rows until every value cell seen has a usable type, since one row may hold null or
	     * failed values. Example: row 1 has an OK value at index 0 and a null at index 1, so row 2
	     * is read. Once index 1 gets an OK value the map is resolved and scanning stops, or it
	     * stops when rows run out.
	     */
	    private void buildRowsetInfoUseCompatibleDataTypeFromValues() 
	    {
	    	rowsetInfo = new RowsetInfo();
	    	
	    	XIterator iterator = iResultSet.getV5EdgeIterator(rsapiEdge);
	    	
	    	// If returning early, ensure iterator gets released.
	    	HashMap<Integer, Pair> contextValueDataType = null;
	   		try
	   		{
	    		IRow aRow = null;
	    		do
	    		{
	    			aRow = (IRow)iterator.next();
	    			if (aRow != null)
	    			{
	    				if (contextValueDataType == null)
	    				{
	    					contextValueDataType = initialContextValueDataType(aRow);
	    					// A first row with no value cells leaves the map null, so scanning
	    					// stops and every declared column is kept.
	    					if (contextValueDataType == null)
	    					{
	    						break;
	    					}
	    				}
	    				else
	    				{
	    					upadteContextValueDataType(aRow, contextValueDataType);          				
	    				}
	    				
	    				if (isContextValueDataTypeResolved(contextValueDataType))
	    				{
	    					break;
	    				}
	        		        		    			    			
	    			}
	    		}while(aRow != null);
	    	}
	   		finally
	   		{
	   			iterator.release();
	   		}
	   		    	
	    	for (IColumnInfo column : columns)
	    	{
		    	int index = rowsetInfo.getNumColumns();
		    	if (contextValueDataType != null)
		    	{
		    		Pair src = contextValueDataType.get(index);
		    		if (src != null)
				    {
			    		// Types are compared with equals here rather than by identity. When the
			    		// compatible type still differs, the new measure column takes the observed
			    		// value type and member.
			    		if (!src.getFirst().equals(column.getDataType()))
			    		{
			    			IDataType dt = DataTypeComparator.getCompatibleType((IDataType)src.getFirst(), column.getDataType());
			    			if (dt == null)
			    			{
			    				dt = (IDataType)src.getFirst();
			    			}
			    			
			    			if (!dt.equals(column.getDataType()))
			    			{
				    			IColumnInfo columnNew = new MeasureColumnInfo((IMember)src.getSecond(),  (IDataType)src.getFirst());
			        			rowsetInfo.addColumnInfo(columnNew);
			        			continue;
			    			}
			    		}
		        	}		    		
		    	}
		                
		        rowsetInfo.addColumnInfo(column);	        		        		
	    	}
	    	
	        RSAPIDataset ds = (RSAPIDataset)XFlatten.this.getAncestorOfType(RSAPINodeTypeEnum.DATASET);

	        if (ds != null)
	        {
	        	XFlatten.this.mUseSAPMUNAsBusinessKey = ds.isUseSAPMUNAsBusinessKey();
	        }
	    }
	    
	    /**
	     * Maps each value cell's data item index to a pair of its value type and context member.
	     * The pair is null when the value is missing or not OK, which marks that index unresolved.
	     * Returns null when the row has no value cells.
	     */
	    private HashMap<Integer, Pair> initialContextValueDataType(IRow aRow)
	    {
	    	HashMap<Integer, Pair> rt = null;
	    	for (IValue current : aRow.getColumns())
			{
				if (((ContextBase)current).contextIsAValue())
				{
					if (rt == null)
					{
						rt = new HashMap<Integer, Pair>();
					}
					int index = ((ContextBase)current).getDataItemIndex();
					Pair p = null;
					Value aValue = (Value)(((ContextValue) current).getValue());
					if (aValue != null && aValue.isOK())
					{
						p = new Pair(aValue.getDataType(), ((ContextValue)current).getContextMember());
					}
					rt.put(Integer.valueOf(index), p);		        				
				}
			}
	    	return rt;	    				
	    }
	    
	    /**
	     * Fills only indices that are unresolved or not yet present; a recorded type is never
	     * replaced by a later row.
	     */
	    private void upadteContextValueDataType(IRow aRow, HashMap<Integer, Pair> contextValueDataType)
	    {
	    	for (IValue current : aRow.getColumns())
			{
				if (((ContextBase)current).contextIsAValue())
				{
					int index = ((ContextBase)current).getDataItemIndex();
					Pair p = contextValueDataType.get(Integer.valueOf(index));
					if (p == null)
					{
						Value aValue = (Value)(((ContextValue) current).getValue());
						if (aValue != null && aValue.isOK())
						{
							p = new Pair(aValue.getDataType(), ((ContextValue)current).getContextMember());
							contextValueDataType.put(Integer.valueOf(index), p);
						}
					}
				}
			}
	    }
	    
	    /**
	     * True once no entry is null; an empty map counts as resolved.
	     */
	    private boolean isContextValueDataTypeResolved (HashMap<Integer, Pair> contextValueDataType)
	    {
	    	for (Pair p : contextValueDataType.values()) 
	    	{
	    		if (p == null)
	    		{
	    			return false;
	    		}
	    	}
	    	return true;	    	
	    }
	    
	    /**
	     * Each iterator opens its own edge iterator on the child result set, and reuses a single
	     * output row object for every row it returns.
	     */
	    private final class XFlattenIterator extends XTabularIterator {
	    	private static final long serialVersionUID = 1L;
	        private XIterator        sourceTabularIterator;
	        private IRow rowToReturn;
	        
	        private boolean isIntrinsicProperty( IDataType dType )
	        {
	        	return RSAPIUtilities.isCanonicalProperty(dType);
	        }
	        
	        XFlattenIterator(XDataContext theContext) {
	            super(theContext,XFlatten.this.getId());

	            try
	            {
	                sourceTabularIterator = iResultSet.getV5EdgeIterator(rsapiEdge);
	                // The output row is created from the final rowset info's row type and is
	                // filled in place on each call.
	                rowToReturn = (IRow)rowsetInfo.getDataType().createValue(theContext.getLocalCollator());
	            }
	            catch(RuntimeException e)
	            {
	                // prevent a resource leak if creation of this iterator fails
	                release();
	                throw e;
	            }
	        }
	        
	        /**
	         * Checks cancellation first. It returns null once released or when the source edge has
	         * no more rows. Otherwise it returns the same row object every time, so a caller must
	         * copy values before calling again.
	         */
	        @Override
			public Object nextImpl() {
	            if (context.isCanceled())
	            {
	                throw new OperationCanceledException(context.getCancelSource());
	            }
	            if (rowToReturn == null || sourceTabularIterator == null) return null;
	            IRow aRow = (IRow) sourceTabularIterator.next();
                 if( aRow == null )
                 {
                      return null;
                 }
                 
                 IValue[] values = rowToReturn.getColumns();
                 
                 generateRow(values, aRow);
                      
                 return rowToReturn;
	        }
	        
	        		
    /**
     * Value cells go to the output position named by their data item index, and member cells are
     * spread out by copyMembers. Text cells are then given the context's local collator.
     */
    private void generateRow(IValue[] values, final IRow aRow) {
				int numColumns = aRow.getNumColumns();
				// When widths differ, some output cells are not written this time, so all are
				// cleared first: members by dropping the member, others by setting null. This
				// keeps the previous row's data from showing through.
				if (values.length != numColumns) {
					for (IValue current : values) {
						if (current.isMetadata()) {
							((ContextMember) current).setMember(null);
						} else {
							current.setNull();
						}
					}
				}

				// if we have something resembling a member or attribute
				for (int i = 0; i < numColumns; i++) {
					ContextBase contextItem = (ContextBase) aRow.getColumn(i);
					
					if (contextItem.contextIsAValue()) {
						IValue aValue = ((ContextValue) contextItem).getValue();
						int index = contextItem.getDataItemIndex();
						values[index].copyFrom(aValue);
						
					} else {
						
						copyMembers((ContextMember) contextItem, values);
						
					}
				}

				for (IValue value : values)
                {
	                if (value instanceof TextValue)
	                {
		                ((TextValue)value).setCollator(getDataContext().getLocalCollator());
	                }
                }
			}

			/**
			 * Writes each member's primary index, then its additional indices from last to first,
			 * and then moves on to the member returned by getContextMember; later writes to a cell
			 * overwrite earlier ones. Example with additional indices [a, b]: the inner loop
			 * visits index, then b, then a, and breaks when aIndex falls below zero. With a null
			 * or empty list only the primary index is written.
			 */
			private void copyMembers(ContextMember contextMember,
					IValue[] values) {
				// A column may capture more than one instance of the same MUN,
				// which happens when nested children share the same MUN. Enough
				// MUNs are captured in the column so XQE can uniquely resolve
				// the member; the additional data item indices are walked here.
				// Duplicate member names can occur; the one farthest up the
				// hierarchy wins.
				while (contextMember != null) {
					int index = contextMember.getDataItemIndex();
					int aIndex = -1;
					List<Integer> additionalDataItems = contextMember
							.getAdditionalDataItemIndices();
					RSAPIRowset rowset = contextMember.getRowset();
					if (additionalDataItems != null) {
						aIndex = additionalDataItems.size() - 1;
					}

					do {
						// Here we need to check to see if the incoming column
						// is a custom member property
						RSAPIDataItem item = null;
						if (rowset != null) {
							item = rowset.getDataItem(index);
						}

						String propertyName = null;
						if (item != null) {
							propertyName = item.getPropertyName();
						}
						// A data item with a property name fills a non-member cell from that
						// member property, and a missing property sets the cell null. Otherwise
						// member-typed cells get the member, non-canonical text cells get its
						// caption, and other non-numeric cells not marked custom get the member
						// itself. Numeric cells are left as they are.
						if ((propertyName != null)
								&& (values[index].getDataType() != MemberType.MEMBERTYPE)) {
							IMetadata member = contextMember.getMember();
							Object object = member.getProperty(propertyName);
							if (object != null) {
								IValue value;
		                    	if (object instanceof IValue)
		                    	{
		                    		value = (IValue)object;
		                    	}
		                    	else
		                    	{
		                    		value = DataValueFactory.convertObjectToIValue(object);
		                    	}
								if( (values[index].getDataType().getCCLTypeCode() == DataTypeCode.CCLDTYPEDATE2) &&
											   ("SAP_BUSINESS_KEY".equals(propertyName))){
									//for SAP Business Key of a date column, we need to set the date format
									DateValue date = DataValueFactory.createDateValue();
									date.setFormat("yyyyMMdd");
									date.set(object);
									values[index].copyFrom(date);
		                    	}
		                    	else if( (mUseSAPMUNAsBusinessKey == false) && ("SAP_BUSINESS_KEY".equals(propertyName)) )
		                    	{
		                    		// With the flag off, the array slot is replaced by a new
		                    		// string value holding the key derived from the property
		                    		// object, which is cast to String.
		                    		values[index] = DataValueFactory.createStringValue();
		                    		
									((StringValue)values[index]).set(UniqueNameGenerator.getSAPBusinessKeyFromMUN((String)object));  
									
		                    	}
								else 
								{
									values[index].copyFrom(value);
								}
							} else {
								values[index].setNull();
							}

						} else if (values[index].getDataType() == MemberType.MEMBERTYPE)
						  {
							// The custom property name is recorded on the member cell only when
							// the data item had one.
							values[index].copyFrom(contextMember.getMember());
							if (propertyName!=null)
								((ContextMember)values[index]).setCustomPropertyName(propertyName);
			              }
						else if( !isIntrinsicProperty( values[index].getDataType() ) && (values[index].getDataType().getSubType() == DataSubType.TEXTTYPE) )
	                      {
	                    	  ((TextValue)values[index]).set(contextMember.getMember().getCaptionValue().getString());
				          }	                          
						else if (!(values[index].getDataType().isNumeric())
								&& (item == null || !item.isCustomProperty())) {
							((Value) values[index]).set(contextMember
									.getMember());
						}
						// Moves to the next additional index. The post-decrement lets index 0
						// still be processed before the check of -1 ends the loop.
						if (additionalDataItems != null) {

							if (aIndex >= 0) {
								index = additionalDataItems.get(aIndex);
							}
							if (aIndex-- < 0) {
								break;
							}
						} else {
							break;
						}
					} while (aIndex >= -1);

					// Continues with the next member in the chain until none is left.
					contextMember = contextMember.getContextMember();
				}
			}
	        
	        /**
	         * Can run more than once, including from a constructor that failed. The source
	         * iterator is released once, with errors logged rather than thrown, and nulling the
	         * row makes later nextImpl calls return null.
	         */
	        @Override
	        public void release()
	        {
	            if (sourceTabularIterator != null)
	            {
	                try
	                {
	                    sourceTabularIterator.release();
	                }
	                catch (Exception ex)
	                {
	                    mErrorLogger.log(ex);
	                }
	                finally
	                {
	                    sourceTabularIterator = null;
	                }
	            }
	            
	            rowToReturn = null;
	            super.release();
	        }
	    }
		

	}
	
	/**
	 * Saving the flag lets a restored node keep the value set when rowset info was last built.
	 */
	@Override
	protected void persistAttributeProperties( XQEPersistContext ctx )
	{
		super.persistAttributeProperties( ctx );
		ctx.property(ATTRIBUTE_USE_SAP_MUN_AS_KEY, Boolean.valueOf(mUseSAPMUNAsBusinessKey));
	}
	
	/**
	 * Columns and edge are written only when present; restoreElementProperty matches them by their
	 * pname attribute.
	 */
	@Override
	protected void persistElementProperties( XQEPersistContext ctx )
	{
		super.persistElementProperties( ctx );
		if( columns != null )
		{
			ctx.elementProperty( ELEMENT_COLUMNS, columns );
		}
		if( rsapiEdge != null )
		{
			ctx.elementProperty( ELEMENT_RSAPI_EDGE, rsapiEdge );
		}

	}
	
	@Override
	protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element inputNode )
	{
		String attname = att.getName();
		// Any other attribute name is handled by the base class.
		if( attname.equals( ATTRIBUTE_USE_SAP_MUN_AS_KEY ))
		{
			Object val = ctx.attributeValue( att );
			mUseSAPMUNAsBusinessKey = ((Boolean)val).booleanValue();
		}
		else
		{
			super.restoreAttributeProperty( ctx, att, inputNode );
		}
	}

	@Override
	protected void restoreElementProperty( XQERestoreContext ctx, Element node, Element inputNode )
	{
		// Elements are told apart by their pname attribute; a restored columns list replaces the
		// current one.
		String pname = node.attributeValue( "pname" );
		if( pname.equals( ELEMENT_COLUMNS ))
		{
			Object val = ctx.elementValue( node );
			columns = (List<IColumnInfo>)val;
		}
		else if( pname.equals( ELEMENT_RSAPI_EDGE ))
		{
			Object val = ctx.elementValue( node );
			rsapiEdge = (RSAPIEdge)val;
		}
		else
		{
			super.restoreElementProperty( ctx, node, inputNode );
		}
	}
	
}
