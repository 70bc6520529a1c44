/*
 * Lists the measure entries of a cube's facts element and reports the name of its default measure
 * reference. The entries come either as top-level items including folders, or flattened so that
 * folder contents take the place of the folders.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

public class ROLAPMetaCubeFacts extends ROLAPMetaObject
{
    public String getDefaultMeasureName()
    {
        final ROLAPMetaDefaultMeasureRef defaultMeasureRef = (ROLAPMetaDefaultMeasureRef) getFirstChildByType( ROLAPMetaDefaultMeasureRef.class );
        if( defaultMeasureRef == null )
        {
            return null;
        }
        return defaultMeasureRef.getName();
    }

    /**
     * returns list of ROLAPMetaMeasureFolder, ROLAPMetaMeasureRef or ROLAPMetaCalculatedMeasureRef instances
     */
    public List<ROLAPMetaObject> getMeasureItems()
    {
        final ArrayList<ROLAPMetaObject> measureItems = new ArrayList<ROLAPMetaObject>();
        final int ct = getChildCount();
        for( int i = 0; i < ct; i++ )
        {
            final ROLAPMetaObject obj = getChild( i );
            // Top-level only: folders are returned as folders and their contents are not expanded.
            if( obj instanceof ROLAPMetaMeasureFolder || obj instanceof ROLAPMetaMeasureRef
                    || obj instanceof ROLAPMetaCalculatedMeasureRef )
            {
                measureItems.add( obj );
            }
        }
        return measureItems;
    }

    public List<ROLAPMetaObject> getAllNonFolderMetaMeasureItems()
    {
        final ArrayList<ROLAPMetaObject> metaMeasureItems = new ArrayList<ROLAPMetaObject>();
        final int ct = getChildCount();
        for( int i = 0; i < ct; i++ )
        {
            final ROLAPMetaObject obj = getChild( i );
            // Each folder appends its own non-folder items to the shared list at this point, so
            // items keep the order in which folders and entries appear.
            if( obj instanceof ROLAPMetaMeasureFolder )
            {
                ((ROLAPMetaMeasureFolder) obj).deepFillNonFolderMetaMeasureItems( metaMeasureItems );
            }
            else if( obj instanceof ROLAPMetaMeasureRef || obj instanceof ROLAPMetaCalculatedMeasureRef )
            {
                metaMeasureItems.add( obj );
            }
        }
        return metaMeasureItems;
    }

    @Override
    public void captureContents()
    {
        super.captureContents();
        // The DOM node is dropped only after the base class has captured the contents.
        clearDOMNode();
    }
}
