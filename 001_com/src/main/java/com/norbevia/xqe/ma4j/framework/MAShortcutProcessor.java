/*
 * Identifies shortcut nodes and follows their refobj property to the objects they point at, either
 * one handle at a time or as a model-wide index. processShortcuts resolves a single handle, and
 * getShortcuts groups every object of one type by the ID its refobj holds.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MAShortcutProcessor
{
	public MAShortcutProcessor( MFWGateway pGW )
	{
		mPGW = pGW;
	}
	
	public boolean isShortcut( MFWNodeHandle handle )
	{
		if ( handle != null )
		{
			return (handle.getNameRID() == MFWModelRes.getInstance().RID_shortcut);
		}
		return false;
	}
	
	/**
	 * Returns the refobj target of a shortcut, or null for a null or non-shortcut handle; callers
	 * use that null to mean "not a shortcut".
	 */
	public MFWNodeHandle processShortcuts( MFWNodeHandle handle )
	{
		MFWNodeHandle resHandle = null;
		
		if ( isShortcut( handle ) )
		{
			resHandle = mPGW.getObjectReferencePropertyValue( handle, MFWModelRes.getInstance().RID_refobj );
		}
		
		return resHandle;
	}
	
	public String getReferenceObjectID( MFWNodeHandle handle )
	{
		String id = mPGW.getObjectPropertyValue( handle, MFWModelRes.getInstance().RID_refobj );
		return id;
	}
	
	/**
	 * Each key maps to a non-empty list of shortcuts in lookup order, so shortcuts to the same
	 * object share one entry.
	 */
	public Map<String, ArrayList<MFWNodeHandle> > getShortcuts()
	{
		Map<String, ArrayList<MFWNodeHandle> > map = new HashMap<String, ArrayList<MFWNodeHandle> >();
		
		MFWNodeHandle shortcuts[] = null;
		
		shortcuts = mPGW.lookupObjectsByType( (short) 243 );
		
		if ( shortcuts != null )
		{
			for ( int k = 0; k < shortcuts.length; k++ )
			{
				MFWNodeHandle shortcut = shortcuts[k];
				ArrayList<MFWNodeHandle> handles = null;
				String refObjHandle = getReferenceObjectID( shortcut );
				if ( !map.containsKey( refObjHandle ) )
				{
					handles = new ArrayList<MFWNodeHandle>();
					map.put( refObjHandle, handles );
				}
				else
				{
					handles = map.get( refObjHandle );
				}
				handles.add( shortcut );
			}
		}
		
		return map;
	}
	
	private MFWGateway mPGW = null;
}
