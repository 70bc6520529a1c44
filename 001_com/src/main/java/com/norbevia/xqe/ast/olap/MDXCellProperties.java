/*
 * Holds the set of cell property names for an MDX query, starting with VALUE, CELL_ORDINAL and
 * FORMAT_STRING, and renders it as CELL PROPERTIES clause text or as trace XML. The working set is
 * a TreeSet, so names come out sorted and duplicates collapse. The defaults are kept in a separate
 * set so the XML dump can tell whether anything beyond them was added.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class MDXCellProperties
{   
    public static final String    MDX_CELL_PROPERTIES_NAME              = "cellProperties"; //$NON-NLS-1$
    private Set<String>           defaultCellProperties                 = new HashSet<String>();
    
    private Set<String>           mCellProperties                       = new TreeSet<String>();
    
    public MDXCellProperties()
    {
        defaultCellProperties.add("VALUE"); //$NON-NLS-1$
        defaultCellProperties.add("CELL_ORDINAL"); //$NON-NLS-1$
        defaultCellProperties.add("FORMAT_STRING"); //$NON-NLS-1$
        
        mCellProperties.addAll(defaultCellProperties);
    }

    public void addCellProperty( String s )
    {
        mCellProperties.add( s );
    }

    public void removeCellProperty( String s )
    {
        mCellProperties.remove( s );
    }
    
    public void clearCellProperties()
    {
        mCellProperties.clear();
    }

    public boolean containsCellProperty( String key )
    {
        return mCellProperties.contains( key );
    }

    public Set<String> getCellProperties()
    {
        // Returns the live set, so changes made through it alter this object.
        return mCellProperties;
    }

    public int getCellPropertyCount()
    {
        return mCellProperties.size();
    }

    /**
     * Each separator is ", " followed by another space, so the default set prints as
     * "CELL_ORDINAL,  FORMAT_STRING,  VALUE" in sorted order.
     */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        Iterator<String> it = mCellProperties.iterator();
        while(it.hasNext()){
            String key = it.next();
            buffer.append( key );
            if (it.hasNext()) {
                buffer.append( ", " ); //$NON-NLS-1$
                buffer.append( ' ' );
            }
        }
        return buffer.toString();
   }  
    
    /**
     * Appends nothing when the set is empty, for example after clearCellProperties.
     */
    public void writeFormattedText(StringBuilder buffer) {
        if(getCellPropertyCount()>0){ 
            buffer.append( " " ); //$NON-NLS-1$
            buffer.append( "CELL PROPERTIES" ); //$NON-NLS-1$
            buffer.append( " " ); //$NON-NLS-1$
            buffer.append( toString() );
        }
    }

    public void dumpFormattedXMLQuery(XQETrace trace) {
        // Emits nothing unless every default is still present and at least one extra was added. In
        // that case every property, defaults included, is written with its name mapped by
        // RoleTypeEnum.mdxToRsapi.
        if ( mCellProperties.containsAll(defaultCellProperties) && mCellProperties.size() > defaultCellProperties.size() ) {
            Iterator<String> it = mCellProperties.iterator();
            while(it.hasNext()){
                String cellProperty = it.next();
                String propertyNameOrg = RoleTypeEnum.mdxToRsapi(cellProperty);
                trace.beginElement("cellProperty", -1); //$NON-NLS-1$
                trace.attribute("name", propertyNameOrg); //$NON-NLS-1$
                trace.endElement();                      
            }
        }
    }
}
