package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.olap.XCubeResultSet;

/**
 * Superclass of the various OLAP Decoration result sets.
 */
public class DecorationResultSet
    extends XCubeResultSet
{    
    private static final long serialVersionUID = 0L;
    
    /** Edge ordinal mapping for a decoration edge.
     * Maps from the result ordinal to the input ordinal for the decoration edge */
    protected EdgeOrdinalMapping coordinateMap;  
    /** reference back to the decoration xnode */
    protected XOLAPEdgeDecoration parentNode;
    

    public DecorationResultSet( XDataContext context, ICubeResultSet result, XOLAPEdgeDecoration owner )
    {
        super(context, result, owner.getId());
        parentNode = owner;
        // Get ordinal map for edge of child
        XNode childNode = (XNode) parentNode.getChild(0);
        EdgeOrdinalMapping childMap = null;
        if (childNode.isDecorationNode())
        {
            // A chained child map is only taken from a decoration child, so ordinals are composed
            // through successive decorations on the same edge.
            childMap = getDataContext().getCoordinateMappings(childNode, owner.getEdgeOrdinal());
        }
        
        coordinateMap = createOrdinalMap(childMap);
        // The map is registered under this owner and edge, so that a decoration above can chain
        // onto it.
        getDataContext().setCoordinateMappings(owner, owner.getEdgeOrdinal(), coordinateMap);
        
    }
    
    /** Creates an instance of the edge ordinal mapping to be used for the results of the subclass */
    protected EdgeOrdinalMapping createOrdinalMap(EdgeOrdinalMapping childMap)
    {
        return new EdgeOrdinalMapping(childMap);
    }

    /*
     * Supply the map only for use or inspection by subclasses
     */
    public EdgeOrdinalMapping getOrdinalMap()
    {
        return coordinateMap;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.XCubeResultSet#releaseImpl()
     */
    @Override
    public void releaseImpl()
    {
        // Any later call to getOrdinalMap returns null.
        coordinateMap = null; // Let go of the map to help garbage collection
        super.releaseImpl();
    }    

    /**
     * Gets the number of data items in a rowset for use in a summary
     * @param rowsetId rowset id
     * @return number of data items in the rowset for use in a summary
     */
    @Override
    public int getNumDataItemForSummary(int rowsetId)
    {
        int numDataItems = super.getNumDataItemForSummary(rowsetId);
        
        return numDataItems;
    }
}
