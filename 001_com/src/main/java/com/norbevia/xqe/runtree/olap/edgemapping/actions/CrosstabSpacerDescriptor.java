package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.Measure;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This holds information on a spacer for a crosstab.
 *
 */
public class CrosstabSpacerDescriptor {


    /**
     * this is used to represent an invalid rowset-id.
     */
    public static final int INVALID_ROWSET_ID = -33;

    private static final String ROWSET_ID = "rowsetId"; //$NON-NLS-1$
    private static final String RSAPI_DATA_ITEM = "rsapiDataItem"; //$NON-NLS-1$

    /**
     * this holds the rowset that acts like a space for a traditional cube.
     */
    RSAPIEdgeRowset rsapiRowset = null;

    /**
     * this holds the logical space, and neighbors.
     */
    CrosstabSpacerCoordinates coordinates = null;

    /**
     * this indicates if this spacer has been used before.
     */
    boolean applied = false;

    /**
     * this is the index of the rowset this spacer applies to.
     */
    int indexOfApplicableRowset = INVALID_ROWSET_ID;

    /**
     * this (optional) overrides the position of the coordinates once a rowset applies.
     */
    int position = CrosstabSpacerCoordinates.UNKNOWN;

    /**
     * this holds the hashcode for this object.
     */
    private int hashCode = Integer.MIN_VALUE;

    /**
     * this indicates if this spacer is the top node of the crosstab.
     */
    boolean isTopNode = false;

    /**
     * @return the rsapiRowset
     */
    public RSAPIEdgeRowset getRSAPIEdgeRowset() {
        return rsapiRowset;
    }

    /**
     * @param anRsapiRowset the rsapiRowset to set
     */
    public void setRSAPIEdgeRowset(RSAPIEdgeRowset anRsapiRowset) {
        this.rsapiRowset = anRsapiRowset;
    }

    /**
     * @return the coordinates
     */
    public CrosstabSpacerCoordinates getCoordinates() {
        return coordinates;
    }

    /**
     * @param aPosition the position.
     * @param aNeighborList1 the neibghbor list 1.
     * @param aNeighborList2 the neighbor list 2.
     */
    public void setCoordinates(int aPosition,
                               List<RSAPIEdgeRowset> aNeighborList1,
                               List<RSAPIEdgeRowset> aNeighborList2) {
        // Position 4 applies to every rowset, so it is the only position that may have no first
        // neighbor list. Every other position walks that list in applies() and needs it.
        if ((aPosition != CrosstabSpacerCoordinates.BENEATH)
        && (aNeighborList1 == null)) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "aNeighbor1 == null"); //$NON-NLS-1$
        }
        // A fresh coordinates object is made on every call. The neighbor lists are stored as
        // given, so a copy shares them with the source.
        this.coordinates = new CrosstabSpacerCoordinates();
        this.coordinates.setPosition(aPosition);
        this.coordinates.setNeighborList1(aNeighborList1);
        this.coordinates.setNeighborList2(aNeighborList2);
    }

    /**
     * This will dump the information of this action.
     *
     * @param trace the trace.
     */
    public void dump(XQETrace trace) {
        trace.beginElement(this.getClass().getSimpleName(), -1);
        // Both attributes dereference the rowset, so dump() needs setRSAPIEdgeRowset() to have
        // been called first. It also needs the coordinates to be set.
        trace.attribute(RSAPI_DATA_ITEM, getRSAPIEdgeRowset().getRefDataItem());
        trace.attribute(ROWSET_ID, getRSAPIEdgeRowset().getRowsetId());
        this.coordinates.dump(trace);
        trace.endElement();
    }

    /**
     * @return the string form of this object for
     *         readability in a debugger
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
        sb.append("("); //$NON-NLS-1$
        sb.append(RSAPI_DATA_ITEM).append("="); //$NON-NLS-1$
        // The rowset and its referenced data item must both be non-null here. Only the coordinates
        // are checked before they are appended.
        sb.append(getRSAPIEdgeRowset().getRefDataItem().toString()).append(" "); //$NON-NLS-1$
        sb.append(","); //$NON-NLS-1$
        sb.append(ROWSET_ID).append("="); //$NON-NLS-1$
        sb.append(getRSAPIEdgeRowset().getRowsetId()).append(" "); //$NON-NLS-1$
        sb.append(","); //$NON-NLS-1$
        if (this.coordinates != null) {
            sb.append(this.coordinates.toString());
        }
        sb.append(")"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * @return true if the spacer has been applied and thus should not be used
     *         (depends on spacer position)
     */
    public boolean isApplied() {
        return this.applied;
    }

    /**
     * @param value true if the spacer has been applied and thus should not be used
     *         (depends on spacer position)
     */
    public void setApplied(boolean value) {
        this.applied = value;
        return;
    }

    /**
     * this method indicates if an rsapi rowset applies to this spacer.
     * @param rowset the rowset.
     * @param setIndexOfApplicableRowset true to set the rowset index that this spacer applies too.
     * @return true if the rowset applies to this spacer.
     */
    public boolean applies(RSAPIEdgeRowset rowset,
                           boolean setIndexOfApplicableRowset) {
        if (rowset == null) {
            return false;
        }
        // Once a spacer is marked applied it never matches again until setApplied(false) is
        // called. buildSpacer() sets that mark for every position except 3.
        if (isApplied()) {
            return false;
        }
        int rowsetIdIndex = -1;
        List<RSAPIEdgeRowset> neighborList1;
        List<RSAPIEdgeRowset> neighborList2;
        // Position 4 returns before any neighbor list is read. It also leaves
        // indexOfApplicableRowset unchanged, even when the caller asked for it to be set.
        if (this.coordinates.getPosition() == CrosstabSpacerCoordinates.BENEATH) {
            // if the position is 4, then, by definition, this spacer applies
            // to every rowset
            this.position = CrosstabSpacerCoordinates.BENEATH;
            return true;
        }
        neighborList1 = this.coordinates.getNeighborList1();
        for (RSAPIEdgeRowset neighbor1 : neighborList1) {
            // The index counts from 0 within this list. For example, a match on the third neighbor
            // records 2.
            rowsetIdIndex++;
            if (rowset.getRowsetId() == neighbor1.getRowsetId()) {
                // A position 2 spacer is split into 21 or 22 by the list that matched, and
                // buildSpacer() accepts both. Here 21 means a match in the first list.
                if (this.coordinates.getPosition() == CrosstabSpacerCoordinates.BETWEEN) {
                    this.position = CrosstabSpacerCoordinates.BETWEEN_AFTER;
                } else {
                    this.position = this.coordinates.getPosition();
                }
                if (setIndexOfApplicableRowset) {
                    setIndexOfApplicableRowset(rowsetIdIndex);
                }
                return true;
            }
        }
        // Only position 2 looks at the second list, and its index restarts at 0. So an index of 1
        // means the second entry of whichever list matched.
        if (this.coordinates.getPosition() == CrosstabSpacerCoordinates.BETWEEN) {
            rowsetIdIndex = -1;
            neighborList2 = this.coordinates.getNeighborList2();
            for (RSAPIEdgeRowset neighbor2 : neighborList2) {
                rowsetIdIndex++;
                if (rowset.getRowsetId() == neighbor2.getRowsetId()) {
                    this.position = CrosstabSpacerCoordinates.BETWEEN_BEFORE;
                    if (setIndexOfApplicableRowset) {
                        setIndexOfApplicableRowset(rowsetIdIndex);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the indexOfApplicableRowset
     */
    public int getIndexOfApplicableRowset() {
        return this.indexOfApplicableRowset;
    }

    /**
     * @param index the indexOfApplicableRowset to set
     */
    public void setIndexOfApplicableRowset(int index) {
        this.indexOfApplicableRowset = index;
    }

    /**
     * implements the interface to validate the crosstab spacer.
     * @return true if validation succeeds.
     */
    public boolean validate() {
        // A spacer is valid only when it has a rowset and coordinates and the coordinates validate
        // themselves. The other fields are not checked.
        if ((this.rsapiRowset == null) || (this.coordinates == null)) {
            return false;
        }
        return this.coordinates.validate();
    }

    /**
     * Copies the crosstab spacer.
     *
     * @return a copy.
     */
    public CrosstabSpacerDescriptor copy() {
        // The copy keeps the rowset, the coordinates and the applicable index. The applied flag,
        // the top node flag, the overriding position and the cached hash all start again at their
        // defaults.
        CrosstabSpacerDescriptor newCrosstabSpacer = new CrosstabSpacerDescriptor();

        newCrosstabSpacer.setRSAPIEdgeRowset(this.getRSAPIEdgeRowset());
        newCrosstabSpacer.setCoordinates(this.coordinates.getPosition(),
        this.coordinates.getNeighborList1(),
        this.coordinates.getNeighborList2());
        newCrosstabSpacer.setIndexOfApplicableRowset(this.getIndexOfApplicableRowset());
        return newCrosstabSpacer;
    }

    /**
     * this will build the proper kind of spacer, given the position and the original
     * spacer context member's top node.
     * @param spacerMember the top node that should be used in creating this spacer.
     * @param spacerMemberPosition the position where the spacer should appear within the tuple.
     * @param sbTuplePosition the position of the spacer within tuple.
     * @return the spacer context member.
     */
    public ContextMember buildSpacer(ContextMember spacerMember, int spacerMemberPosition, int sbTuplePosition) {
        // Position 3 is never marked applied, so it can build a spacer every time it applies. This
        // test reads the overriding position first, so 21 and 22 are both marked.
        if (this.getPosition() != CrosstabSpacerCoordinates.ABOVE) {
            // mark the spacer as used so that subsequent calls to applies()
            // return 'false' and no further action is taken with this spacer
            this.setApplied(true);
        }
        ContextMember spacer = null;
        switch (this.getPosition()) {
            case CrosstabSpacerCoordinates.AFTER:
            case CrosstabSpacerCoordinates.BEFORE:
            case CrosstabSpacerCoordinates.BETWEEN:
            case CrosstabSpacerCoordinates.ABOVE:
            case CrosstabSpacerCoordinates.BENEATH:
            case CrosstabSpacerCoordinates.BETWEEN_AFTER:
            case CrosstabSpacerCoordinates.BETWEEN_BEFORE:
                // every known position builds a spacer member
                RSAPIDataItem[] templateDataItems = null;
                // The template data items come from the member's own rowset by default. They are
                // replaced by the context member's rowset below when the spacer sits at the tuple
                // position.
                if (spacerMember.getRowset() != null) {
                    templateDataItems = spacerMember.getRowset().getDataItems();

                }


                if (spacerMember.getContextMember() != null) {
                    if (spacerMemberPosition == sbTuplePosition) {
                        // we need to work on the current member context
                        // determine proper rowset and ancestor rowset.
                        spacer = (ContextMember) spacerMember.getContextMember().copy();

                        if (spacerMember.getContextMember().getRowset() != null) {
                            templateDataItems = spacerMember.getContextMember().getRowset().getDataItems();
                        }

                        // if the rowset for this member is the top rowset for the query,
                        if (getRSAPIEdgeRowset().getParentRowset() == null) {
                            spacer.setContextMember(null);
                        } else {
                            ContextMember spacerContext = ((ContextMember) spacerMember.getContextMember().copy());
                            spacer.setContextMember(spacerContext);
                        }
                    } else {
                        spacer = (ContextMember) spacerMember.copy();

                        // if the rowset for this member is the top rowset for the query,
                        if (getRSAPIEdgeRowset().getParentRowset() == null) {
                            spacer.setContextMember(null);
                        } else {
                            ContextMember spacerContext = ((ContextMember) spacerMember.copy());
                            spacer.setContextMember(spacerContext);
                        }
                    }
                } else {
                    spacer = (ContextMember) spacerMember.copy();

                    // A top node spacer keeps whatever context the copy carried. Any other spacer
                    // gets a copy of the original member as its context, unless the rowset is the
                    // top rowset.
                    if (!isTopNode) {
                        ContextMember spacerContext = ((ContextMember) spacerMember.copy());

                        // if the rowset for this member is the top rowset for the query,
                        if (getRSAPIEdgeRowset().getParentRowset() == null) {
                            spacer.setContextMember(null);
                        } else {
                            spacer.setContextMember(spacerContext);
                        }
                    }
                }
                RSAPIEdgeRowset spacerRowset = getRSAPIEdgeRowset();
                spacer.setRowset(spacerRowset);


                // adjust the member for the spacer to point to the proper logical member
                IMetadata modelReference = spacerRowset.getRefDataItem().getModelReference();
                // A wrapped measure is used only when something is wrapped. Otherwise it falls
                // through to the other measure checks, and a non-measure reference leaves the
                // copied member in place.
                if ((modelReference instanceof MeasureWrapper)
                    && (((MeasureWrapper) modelReference).getWrapped() != null)) {
                    spacer.setMember((IMeasure) ((MeasureWrapper) modelReference).getWrapped().copy());
                } else if (modelReference instanceof Measure) {
                    spacer.setMember((IMeasure) ((IMeasure) modelReference).copy());
                } else if (modelReference instanceof IMeasure) {
                    if (((IMeasure) modelReference).isMFWMeasure()) {
                        spacer.setMember((IMember) ((IMeasure) modelReference).copy());
                    }
                }
                RSAPIDataItem[] spacerDataItems = null;
                if (spacerRowset != null) {
                    spacerDataItems = spacerRowset.getDataItems();
                }
                // The group body measure flag is copied by data item name from the template to the
                // spacer's rowset. That rowset's data items are changed in place.
                if (templateDataItems != null && spacerDataItems != null) {
                    for (RSAPIDataItem templateDataItem : templateDataItems) {
                        if (templateDataItem.isGroupbodyMeasure()) {
                            for (RSAPIDataItem spacerDataItem : spacerDataItems) {
                                if (templateDataItem.getName().equals(spacerDataItem.getName())) {
                                    spacerDataItem.setIsGroupbodyMeasure(true);
                                }
                            }
                        }
                    }
                }
                // This repeats the top rowset rule for all branches. It uses the rowset just set
                // on the spacer, so the rule also covers the case where a context member was
                // attached above.
                if (((RSAPIEdgeRowset) spacer.getRowset()).getParentRowset() == null) {
                    spacer.setContextMember(null);
                }
                spacer.setIsCrosstabSpacer(0);
                break;
            default:
                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "position?"); //$NON-NLS-1$
        }
        return spacer;
    }

    /**
     * @return the position for this spacer.
     */
    public int getPosition() {
        if (this.position != CrosstabSpacerCoordinates.UNKNOWN) {
            return this.position;
        }
        return this.coordinates.getPosition();
    }

    /**
     * @return true if this spacer is the top node of the crosstab.
     */
    public boolean isTopNode() {
        return this.isTopNode;
    }

    /**
     * @param value true if this spacer is the top node of the crosstab.
     */
    public void setTopNode(boolean value) {
        this.isTopNode = value;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof CrosstabSpacerDescriptor)) {
            return false;
        }

        CrosstabSpacerDescriptor otherDescriptor = (CrosstabSpacerDescriptor) other;

        EqualsBuilder eb = new EqualsBuilder();

        // Positions compare through getPosition(), so calling applies() can change equality. The
        // hash code, however, is cached the first time it is computed.
        eb.append(this.getPosition(), otherDescriptor.getPosition());

        // If either side has no rowset, the two are never equal. This holds even when both have no
        // rowset.
        if ((this.getRSAPIEdgeRowset() == null)
            || (otherDescriptor.getRSAPIEdgeRowset() == null)) {
            return false;
        }
        eb.append(this.getRSAPIEdgeRowset().getRowsetId(),
                otherDescriptor.getRSAPIEdgeRowset().getRowsetId());

        eb.append(this.getCoordinates() != null, otherDescriptor.getCoordinates() != null);
        if (!eb.isEquals()) {
            return false;
        }
        // The coordinates are dereferenced only when both sides have them. When both lack them,
        // the builder has already matched and this call would fail on null.
        return this.getCoordinates().equals(otherDescriptor.getCoordinates());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Integer.MIN_VALUE marks the hash as not yet computed. A computed hash equal to MIN_VALUE
        // is stored as 0, so it is never recomputed.
        if (this.hashCode != Integer.MIN_VALUE) {
            return this.hashCode;
        }

        HashCodeBuilder hcb = new HashCodeBuilder();

        hcb.append(this.getPosition());
        if (this.getRSAPIEdgeRowset() != null) {
            hcb.append(this.getRSAPIEdgeRowset().getRowsetId());
        }
        if (this.getCoordinates() != null) {
            hcb.append(this.getCoordinates().hashCode());
        }
        this.hashCode = hcb.toHashCode();
        if (this.hashCode == Integer.MIN_VALUE) {
            this.hashCode = 0;
        }
        return this.hashCode;
    }


}
