package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiTable;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds result tables keyed by integer ID; each stored table is owned here and released when
 * cleared or when the whole holder is released.
 */
public class SBWODPSAPData {
	private HashMap<Integer, JBapiTable> data = new HashMap<Integer, JBapiTable>();
	// Used to store a reference to the data tables

	

	/*-----------------------------------------------------------
	 | getRowCount
	 |   Return getNumRows on input ID table
	 +----------------------------------------------------------*/
	public int getRowCount( int tableID ){
		
		if ( isValid( tableID ) ){
			return data.get(XQEIntegerPool.getInteger(tableID)).getNumRows( );
		} else {
			// A missing ID yields -1, so callers can tell "no such table" from an empty table with
			// zero rows.
			return -1;
		}
		
	} // getRowCount 

	private boolean isValid( int tableID ) {
		return data.containsKey( XQEIntegerPool.getInteger( tableID ) );
	}

   public boolean tableExists( int tableId ) {
   		return isValid( tableId );  
   } // table exists

   public boolean clear( int tableId ) {
   		// Removing before releasing means a released table can never be handed out again by
   		// getData.
   		JBapiTable tab = data.remove( XQEIntegerPool.getInteger( tableId ) );  
   		if ( tab != null ) {
   			tab.release( );
   			return true;
   		}
   		return false;
   } //clear

	/*-----------------------------------------------------------
	 | setData
	 |   Store the input table under the input ID
	 +----------------------------------------------------------*/
	public void setData(  int tableID,  JBapiTable table ){	
		// A null table is ignored, so an existing entry under the same ID is kept rather than
		// cleared.
		if ( table != null ) {
			// Putting under an ID already in use replaces the old table without releasing it.
			data .put(XQEIntegerPool.getInteger(tableID), table);		
			
				
				if (SBWODPLog.isOn ("DataQuery", LogLevel.TRACE)) {
					 SBWODPLog.getLogger ("DataQuery").log (LogLevel.TRACE, "Inserting Table with key: "+ tableID);	
				}	
		}
		
	}// setData
	

	/*-----------------------------------------------------------
	 | getData
	 |   Return JBapiTable  on input ID table
	 +----------------------------------------------------------*/
	public JBapiTable getData( int tableID  ){
		
		
		// Returns null for an unknown ID.
		return data.get(XQEIntegerPool.getInteger(tableID));
		
		
	} // getData

	
	/*-----------------------------
	 | setRow
	 |    Force table to set current row  
	 +----------------------------*/
	public void setRow( int tableId, int row ) {
		JBapiTable table = data.get( XQEIntegerPool.getInteger( tableId ) );
		// An unknown ID is silently ignored.
		if ( table != null )
			table.setRow( row );
	} //setRow
	
	
	/*-----------------------------------------------------------
	 | release
	 |   Destructor
	 +----------------------------------------------------------*/
	public void release(  ){
			if (SBWODPLog.isOn ("DataQuery", LogLevel.TRACE)) {
				 SBWODPLog.getLogger ("DataQuery").log (LogLevel.TRACE, "Releasing SAPData.");
			}

		if (data != null) {
			HashMap<Integer, JBapiTable> localMap = data; 
			JBapiTable tab = null;
			// Nulling the field first means any later call on this object fails with a
			// NullPointerException instead of reaching released tables; release itself is safe to
			// call twice because of the null check.
			data = null;
			Iterator<JBapiTable> iter = localMap.values().iterator();
		
			while( iter.hasNext() ) {		
		 		tab = iter.next();
		 		tab.release();
				// No need to set each value to null since we will clear() the map anyway
			}
			localMap.clear();
		}	 
	}// release

}
