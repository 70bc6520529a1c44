/*
 * Adds group body measure decoration to one edge of an OLAP cube result. Executing the node wraps
 * the base result in a result set; that set's axis iterator for this decoration's edge walks the
 * source tuples, and all other axes go straight to the base result. For each tuple the iterator
 * picks the first decoration rule that accepts it. In project mode it reads the matching cell
 * through a forward-only cell iterator and passes the rule's ContextMember to the result set,
 * which merges members by rowset and member. Callers copy the collected measures onto their own
 * ContextMembers with applyGroupBodyMeasureValue, so they only see measures for tuples the
 * iterator has already passed.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class XOLAPGroupBodyMeasureDecoration extends XOLAPEdgeDecoration
{
    private static final long serialVersionUID = 0;
    
    /**
     * returns the id of this node type
     */
    public int getType()
    {
        return XNodeTypeEnum.XOLAPGROUPBODYMEASUREDECORATION;
    }
    
    /**
     * creates the result set that collects group body measures
     */  
    protected DecorationResultSet executeImpl(final XDataContext context, final ICubeResultSet cubeResult)
    {
        return new GroupBodyMeasureDecorationResultSet( context, cubeResult, this );
    }
       
    /**
     * Iterates this decoration's edge; it shares the owning result set's ordinal mapping and
     * ContextMember list, and keeps one tuple and one cell of look-ahead between calls.
     */
    protected final class OLAPGroupBodyMeasureDecorationAxisIterator extends OLAPDecorationAxisIterator {
        private int numAxes;
        /**
         * Sizes of the axes below this edge, used as multipliers in computeCellOrdinal; entries at
         * or above axisOrdinal stay 0.
         */
        private long axisSizes[];
        private XCellIterator cellIterator;
        private ICell cellCache;
        /**
         * Tuple read past the end of a returned group, replayed first on the next nextImpl call.
         */
        private ITuple tupleCache;
        private boolean projectMember = true;

        public OLAPGroupBodyMeasureDecorationAxisIterator(int axisOrdinal, XOLAPEdgeDecoration parent, DecorationResultSet resultSet){
            super(axisOrdinal, parent, resultSet, XOLAPGroupBodyMeasureDecoration.this.getId() );

            try{
                //Cache off the cube size, to be used in cell ordinal calculation.
                ICubeResultSet baseResultSet = resultSet.getBaseResultSet();
                numAxes = baseResultSet.getNumAxes();
                axisSizes = new long[numAxes];

                // prefer the source tuple count reported by the child decoration when known
                for( int i = 0 ;  i < axisOrdinal ; i++ ){
                    axisSizes[i] = resultSet.getBaseResultSet().getAxisSize( i );
                    // Child 0 must be an XOLAPEdgeDecoration, or this cast throws
                    // ClassCastException.
                    XOLAPEdgeDecoration childNode = (XOLAPEdgeDecoration) XOLAPGroupBodyMeasureDecoration.this.getChild( 0 );
                    long countByDecoration = childNode.getSourceTupleCount( i );
                    // -1 means the child does not know the count, so the base axis size is kept.
                    if( countByDecoration != -1 ){
                        axisSizes[i] = countByDecoration;
                    }
                }

                cellIterator = baseResultSet.getCellIterator();
            }catch (RuntimeException e){
                // Releases whatever was acquired so far before rethrowing, so a failed
                // construction leaves no open iterator behind.
                release();
                throw e;
            }
        }

        @Override
        public void release(){
            super.release();

            if (cellIterator != null){
                cellIterator.release();
                cellIterator = null;
            }
            
            this.cellCache = null;
            this.tupleCache = null;
        }

        /**
         * Cells arrive in rising ordinal order, so lookups must ask for non-decreasing ordinals; a
         * lower ordinal than the cached cell yields null. For example, after a request for 30
         * leaves cell 40 cached, a request for 20 returns null.
         */
        private ICell getCell( long cellOrdinal ) {
            if ( cellCache == null ) {
                if (cellIterator.hasNext()) {
                    cellCache = cellIterator.next();
                } else {
                    cellCache = null;
                }
            }
            
            // Skips cells below the requested ordinal; a null cache means the iterator is
            // exhausted.
            while (cellCache != null && cellCache.getOrdinal() < cellOrdinal ) {
                if (cellIterator.hasNext()) {
                    cellCache = cellIterator.next();
                } else {
                    cellCache = null;
                }           
            }
            
            if (cellCache == null) {
                return null;
            }
            
            if (cellCache.getOrdinal() == cellOrdinal) {
                return cellCache;
            } 
            
            // The cached cell is past the requested ordinal, so that cell is empty; the cached one
            // is kept for a later request.
            return null;
        }
        
        
        /**
         * Multiplies the sizes of the axes below this edge by the mapped tuple ordinal. With
         * axisSizes {10} and edge 1, tuple 3 gives 1*10*3 = 30, and tuple 0 gives 0.
         */
        private long computeCellOrdinal( long tupleOrdinal){    
            long cellOrdinal = 1;
                       
            EdgeOrdinalMapping baseEdgeOrdinalMapping = ((GroupBodyMeasureDecorationResultSet)parentResultSet).getEdgeOrdinalMapping();
            // The mapping is null when the child is not a decoration node, and then the raw
            // ordinal is used.
            if (baseEdgeOrdinalMapping != null) {
                tupleOrdinal = baseEdgeOrdinalMapping.lookup(tupleOrdinal);
            }
            
                        
            // A negative mapped ordinal skips the multiplication and returns 1.
            if (tupleOrdinal >= 0) {               
                for( int i = getEdgeNumber() -1 ; i >= 0 ; i-- ){
                    cellOrdinal *= axisSizes[i];
                }
                cellOrdinal *= tupleOrdinal;
            }

            return cellOrdinal;
        }
        
        
        /**
         * Rules are tried in list order and the first accepting rule wins; null means no rule
         * accepts the tuple.
         */
        protected OLAPGroupBodyMeasureDecorationRules matchGroupBodyMeasureRules( ITuple aTuple , int decoratePosition ){
                        
            List<AbstractOLAPDecorationRules> gbMeasureRules = ((XOLAPGroupBodyMeasureDecoration) parentXNode) .getDecorationRules();
            for( AbstractOLAPDecorationRules r : gbMeasureRules ){
                OLAPGroupBodyMeasureDecorationRules gbMeasureRule = (OLAPGroupBodyMeasureDecorationRules) r;
                if( gbMeasureRule.accept( this, aTuple, decoratePosition ) ){
                    return gbMeasureRule;
                }
            }
            return null;
        }
        
        boolean isProjectMember()
        {
            return projectMember;
        }

        /**
         * When true, nextImpl collects measures from matching tuples; when false, it returns a
         * copy of the first matching tuple instead.
         */
        void setProjectMember( boolean projectMember )
        {
            this.projectMember = projectMember;
        }
        
        /**
         * Get Next Tuple
         * @return
         *    <li> {@link ITuple}
         */
        public Object nextImpl()
        {            
            // Takes the held tuple if one exists, otherwise reads the next source tuple.
            ITuple aTuple = tupleCache;
            if( tupleCache == null ){
                aTuple = (ITuple)sourceIterator.next();
            }else{
                tupleCache = null;
                // The loop increments oldCoordinate again for the replayed tuple, so this undoes
                // the earlier count.
                oldCoordinate--;
            }
            
            int decorateTuplePosition = XOLAPGroupBodyMeasureDecoration.this.getTuplePosition();
            // The parent node must be an XOLAPEdgeDecoration; its tuple position is where the
            // parent member is compared.
            int parentTuplePosition = ((XOLAPEdgeDecoration)parentXNode.getParent()).getTuplePosition();
            
            ITuple tupleToReturn = null;
            long coordinateToReturn = oldCoordinate;
            while( aTuple != null ) {
                oldCoordinate++;

                //find the group body measure rule accepting this tuple
                OLAPGroupBodyMeasureDecorationRules gbMeasureRule = matchGroupBodyMeasureRules( aTuple , decorateTuplePosition );
                
                if( gbMeasureRule != null ) {
                    if( projectMember ) {
                        // Cells can be missing for a tuple, and then no ContextMember is added.
                        ICell aCell = getCell( computeCellOrdinal( oldCoordinate ) );   
                        if ( aCell != null) {
                            ContextMember gbmMember = gbMeasureRule.apply( aTuple , aCell, parentTuplePosition , decorateTuplePosition );
                            ( (GroupBodyMeasureDecorationResultSet)parentResultSet ).addGBMContextMember( gbmMember );
                        }
                    } else {
                        // Keep a copy of the first matching tuple and stop at the next matching one.
                        if( tupleToReturn != null ) {
                            // A second matching tuple ends the run, leaving it in aTuple.
                            break;
                        }
                        tupleToReturn = (ITuple)aTuple.copy();
                        coordinateToReturn = oldCoordinate;
                    }
                } else {
                    // A tuple no rule accepts ends the run and becomes the candidate to return.
                    break;
                }
                
                aTuple = (ITuple)sourceIterator.next();
            }
            
            //cache last Tuple if current parent does not match to parent of ready to send tupleToReturn
            if( tupleToReturn != null && ( aTuple == null || !tupleToReturn.getMember( parentTuplePosition ).equals( aTuple.getMember( parentTuplePosition ) ) ) ) {
                // The next tuple belongs to another parent member or the source is exhausted, so
                // the copy is returned and the next tuple is held for the following call.
                this.tupleCache = aTuple;
            } else {
                // Otherwise the tuple that stopped the loop is returned with the current
                // coordinate; in project mode this is always the case.
                tupleToReturn = aTuple;
                coordinateToReturn = oldCoordinate;
            }

            if( tupleToReturn == null ) {
                // A null return marks the end of the source, so the number of source tuples seen
                // is recorded.
                XOLAPGroupBodyMeasureDecoration.this.setSourceTupleCount( oldCoordinate + 1 );
            } else {
                // Maps the new output position to the source coordinate of the returned tuple.
                coordinateMap.map( ++newCoordinate , coordinateToReturn );
            }
            
            return tupleToReturn;
        }
    }
    
   /**
   * GroupBodyMeasureDecorationResultSet
   *    As the GBM Axis is iterated, ContextMembers carrying group body measures are collected in a list.
   *    applyGroupBodyMeasureValue copies the collected measures onto a matching ContextMember.
   */
    public final class GroupBodyMeasureDecorationResultSet extends DecorationResultSet
    {
        // Each ordinal mapping is the mapping of tuples to source positions. 
        // The row ordinal mapping describes how the source rows map to output rows.
        // The column ordinal mapping describes how the source columns map to the output columns.
        private EdgeOrdinalMapping[] tupleOrdinalMaps;
        /**
         * Created lazily; holds at most one entry per rowset and member pair, because
         * addGBMContextMember merges duplicates.
         */
        private List<ContextMember> gbmContextMembers;

        /**
         * A new GroupBodyMeasureDecorationResultSet
         * 
         * @param context
         * @param result
         * @param owner
         */
        public GroupBodyMeasureDecorationResultSet(final XDataContext context, final ICubeResultSet result, final XOLAPEdgeDecoration owner)
        {
            super(context, result, owner);
            final int numAxes = result.getNumAxes();

            // Entries stay null unless the child is a decoration node.
            tupleOrdinalMaps = new EdgeOrdinalMapping[numAxes];
            final XNode childNode = (XNode) owner.getChild(0); 
            if (childNode.isDecorationNode()) // only a decoration child provides coordinate mappings
            {
                for (int i = 0; i < numAxes; i++)
                {
                    tupleOrdinalMaps[i] = context.getCoordinateMappings(childNode, i);
                }
            }
        }
        
        @Override
        public void release()
        {
            tupleOrdinalMaps = null;
            super.release();
        }
        
        public EdgeOrdinalMapping getEdgeOrdinalMapping()
        {
            int axisNumber = XOLAPGroupBodyMeasureDecoration.this.getEdgeOrdinal();
            // Mapping for this decoration's edge only; it may be null.
            return tupleOrdinalMaps[axisNumber];
        }
        
        /**
         * Returns axis iterator used in composite context, depending on type value
         * @param axisNumber Axis number for which to return the iterator
         * @return XIterator
         */
        public XIterator getAxisIterator(int axisNumber)
        {
            // Only the decoration's own edge is decorated; every other axis comes unchanged from
            // the base result set.
            if (axisNumber == XOLAPGroupBodyMeasureDecoration.this.getEdgeOrdinal())
            {
                XIterator base;
                base = new OLAPGroupBodyMeasureDecorationAxisIterator(axisNumber, parentNode, this);
                return base;
            }
            return getBaseResultSet().getAxisIterator(axisNumber);        
        }
       
        /**
         * Members without any group body measures are ignored.
         */
        public void addGBMContextMember( ContextMember aContextMember ){
            if( aContextMember == null || aContextMember.getGroupBodyMeasures().size() == 0 ) {
                return;
            }
            
            if( this.gbmContextMembers == null ){
                this.gbmContextMembers = new ArrayList<ContextMember>();
            }
            boolean foundIt = false;
            // discover if list contains a measure set
            for( ContextMember aMember : this.gbmContextMembers){
                // Rowsets match by reference and members by equals; on a match the new measures
                // are copied into the stored entry instead of appending a duplicate.
                if( aMember.getRowset() == aContextMember.getRowset() && aMember.getMember().equals( aContextMember.getMember() ) ){
                    aMember.copyGroupBodyMeasures( aContextMember );
                    foundIt = true;
                    break;
                }
            }
            if( !foundIt ){
                gbmContextMembers.add( aContextMember );
            }                   
        }
        
        /**
         * Copies from the first stored entry with the same rowset reference and equal member; does
         * nothing before any measures have been collected.
         */
        public void applyGroupBodyMeasureValue( ContextMember aContextMember ){
            if ( gbmContextMembers == null ) {
                return;
            }
            
            for( ContextMember aMember : this.gbmContextMembers){
                if( aMember.getRowset() == aContextMember.getRowset() && aMember.getMember().equals( aContextMember.getMember() ) ){
                    aContextMember.copyGroupBodyMeasures( aMember );
                    break;
                }
            }
        }
        
       
    }
    
    /**
     * Return CacheHints object for this Group Body Measure Decoration
     * 
     * @return 
     * <li> A CacheHints that only requires one axis and cells are not required
     */
    @Override
    protected CacheHints getCacheHints()
    {
        // Asks the cache to keep only this decoration's edge axis, without cells.
        return CacheHints.cacheOneAxisNoCells(getEdgeOrdinal());
    }
}
