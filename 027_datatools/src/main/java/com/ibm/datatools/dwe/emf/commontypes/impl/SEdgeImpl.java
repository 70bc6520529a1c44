/*
 * Implements one directed edge of a graph model as an EMF object: a string identifier, one
 * contained data object and two node references, from and to. Each reference setter first detaches
 * the old end, then attaches the new one, then stores the field, and gathers every resulting
 * notification into one chain that is dispatched once. The eInverseAdd and eInverseRemove
 * callbacks let a node or container change this edge's fields from its own side without calling
 * back again. The reflective eGet, eSet, eUnset and eIsSet methods route feature IDs to these
 * accessors.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SEdge;
import com.ibm.datatools.dwe.emf.commontypes.SNode;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * Instances are made through CommontypesFactory, as SGraphImpl does; edgeID starts null, and data,
 * to and from start unset.
 */
public class SEdgeImpl extends SInitializableImpl implements SEdge {
    /**
     * The default value of the '{@link #getEdgeID() <em>Edge ID</em>}' attribute.
     * @see #getEdgeID()
     */
    protected static final String EDGE_ID_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getEdgeID() <em>Edge ID</em>}' attribute.
     * @see #getEdgeID()
     */
    protected String edgeID = EDGE_ID_EDEFAULT;

    /**
     * The cached value of the '{@link #getData() <em>Data</em>}' containment reference.
     * @see #getData()
     */
    protected EObject data = null;

    /**
     * The cached value of the '{@link #getTo() <em>To</em>}' reference.
     * @see #getTo()
     */
    protected SNode to = null;

    /**
     * The cached value of the '{@link #getFrom() <em>From</em>}' reference.
     * @see #getFrom()
     */
    protected SNode from = null;

    /**
     * Protected, so callers build edges through the generated factory rather than with new.
     */
    protected SEdgeImpl() {
        super();
    }

    /**
     * Ties this object to the SEDGE metaclass, which the reflective feature IDs below are checked
     * against.
     */
    protected EClass eStaticClass() {
        return CommontypesPackage.Literals.SEDGE;
    }

    public String getEdgeID() {
        return edgeID;
    }

    /**
     * A plain attribute with no inverse end; a SET notification is sent even when the new value
     * equals the old one.
     */
    public void setEdgeID(String newEdgeID) {
        String oldEdgeID = edgeID;
        edgeID = newEdgeID;
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, CommontypesPackage.SEDGE__EDGE_ID,
            oldEdgeID, edgeID));
    }

    public EObject getData() {
        return data;
    }

    /**
     * Stores the field without touching the inverse side; the SET notification is added to msgs,
     * or becomes the chain itself if msgs is null, and the caller must dispatch it.
     */
    public NotificationChain basicSetData(EObject newData, NotificationChain msgs) {
        EObject oldData = data;
        data = newData;
        if (eNotificationRequired()) {
            ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, CommontypesPackage.SEDGE__DATA, oldData,
                newData);
            if (msgs == null)
                msgs = notification;
            else
                msgs.add(notification);
        }
        return msgs;
    }

    /**
     * Data is a containment without an explicit opposite, so the inverse calls use
     * EOPPOSITE_FEATURE_BASE minus the feature ID, which updates the child's container link rather
     * than a named feature.
     */
    public void setData(EObject newData) {
        if (newData != data) {
            NotificationChain msgs = null;
            // The old child is released before the new one is adopted, so a child is never counted
            // as held by this edge twice.
            if (data != null)
                msgs = ((InternalEObject) data).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - CommontypesPackage.SEDGE__DATA, null, msgs);
            if (newData != null)
                msgs = ((InternalEObject) newData).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - CommontypesPackage.SEDGE__DATA, null, msgs);
            msgs = basicSetData(newData, msgs);
            // One dispatch delivers the container changes and this edge's SET together, after
            // every field is already consistent.
            if (msgs != null) msgs.dispatch();
        } else if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CommontypesPackage.SEDGE__DATA, newData, newData));
    }

    /**
     * A proxy is replaced by the resolved object on first access; a RESOLVE notification fires
     * only when resolution actually yields a different object.
     */
    public SNode getTo() {
        if (to != null && to.eIsProxy()) {
            InternalEObject oldTo = (InternalEObject) to;
            to = (SNode) eResolveProxy(oldTo);
            if (to != oldTo) {
                if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.RESOLVE, CommontypesPackage.SEDGE__TO, oldTo, to));
            }
        }
        return to;
    }

    /**
     * Returns the stored value, which may still be an unresolved proxy; eGet uses this when
     * resolve is false.
     */
    public SNode basicGetTo() {
        return to;
    }

    public NotificationChain basicSetTo(SNode newTo, NotificationChain msgs) {
        SNode oldTo = to;
        to = newTo;
        if (eNotificationRequired()) {
            ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, CommontypesPackage.SEDGE__TO, oldTo, newTo);
            if (msgs == null)
                msgs = notification;
            else
                msgs.add(notification);
        }
        return msgs;
    }

    /**
     * Setting the same node again, null included, skips the inverse calls and only sends a touch
     * notification whose old and new values match.
     */
    public void setTo(SNode newTo) {
        if (newTo != to) {
            NotificationChain msgs = null;
            // The old target node is told through its feature 4 to drop this edge before the new
            // target adds it.
            if (to != null)
                msgs = ((InternalEObject) to).eInverseRemove(this, 4, SNode.class, msgs);
            if (newTo != null)
                msgs = ((InternalEObject) newTo).eInverseAdd(this, 4, SNode.class, msgs);
            // The local field is written last, after both ends have been updated, and its
            // notification joins the same chain.
            msgs = basicSetTo(newTo, msgs);
            if (msgs != null) msgs.dispatch();
        } else if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CommontypesPackage.SEDGE__TO, newTo, newTo));
    }

    /**
     * Mirrors getTo for the source end, including lazy proxy resolution and the RESOLVE
     * notification.
     */
    public SNode getFrom() {
        if (from != null && from.eIsProxy()) {
            InternalEObject oldFrom = (InternalEObject) from;
            from = (SNode) eResolveProxy(oldFrom);
            if (from != oldFrom) {
                if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.RESOLVE, CommontypesPackage.SEDGE__FROM,
                    oldFrom, from));
            }
        }
        return from;
    }

    public SNode basicGetFrom() {
        return from;
    }

    public NotificationChain basicSetFrom(SNode newFrom, NotificationChain msgs) {
        SNode oldFrom = from;
        from = newFrom;
        if (eNotificationRequired()) {
            ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, CommontypesPackage.SEDGE__FROM, oldFrom,
                newFrom);
            if (msgs == null)
                msgs = notification;
            else
                msgs.add(notification);
        }
        return msgs;
    }

    /**
     * Same order as setTo, but the inverse calls use feature 3 of SNode for the source end.
     */
    public void setFrom(SNode newFrom) {
        if (newFrom != from) {
            NotificationChain msgs = null;
            if (from != null)
                msgs = ((InternalEObject) from).eInverseRemove(this, 3, SNode.class, msgs);
            if (newFrom != null)
                msgs = ((InternalEObject) newFrom).eInverseAdd(this, 3, SNode.class, msgs);
            msgs = basicSetFrom(newFrom, msgs);
            if (msgs != null) msgs.dispatch();
        } else if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CommontypesPackage.SEDGE__FROM, newFrom, newFrom));
    }

    /**
     * Called when a node adds this edge from its own side: the edge leaves its previous node
     * first, then basicSet stores the new node without calling back into it, which would otherwise
     * loop.
     */
    public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
        case CommontypesPackage.SEDGE__TO:
            if (to != null)
                msgs = ((InternalEObject) to).eInverseRemove(this, 4, SNode.class, msgs);
            return basicSetTo((SNode) otherEnd, msgs);
        case CommontypesPackage.SEDGE__FROM:
            if (from != null)
                msgs = ((InternalEObject) from).eInverseRemove(this, 3, SNode.class, msgs);
            return basicSetFrom((SNode) otherEnd, msgs);
        }
        return super.eInverseAdd(otherEnd, featureID, msgs);
    }

    /**
     * Called when the other end lets go: the field is simply cleared, with no further inverse
     * call. For data this runs when the child is moved to another container.
     */
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
        case CommontypesPackage.SEDGE__DATA:
            return basicSetData(null, msgs);
        case CommontypesPackage.SEDGE__TO:
            return basicSetTo(null, msgs);
        case CommontypesPackage.SEDGE__FROM:
            return basicSetFrom(null, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    /**
     * For to and from, resolve selects between resolving proxies and returning the raw stored
     * reference.
     */
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
        case CommontypesPackage.SEDGE__EDGE_ID:
            return getEdgeID();
        case CommontypesPackage.SEDGE__DATA:
            return getData();
        case CommontypesPackage.SEDGE__TO:
            if (resolve) return getTo();
            return basicGetTo();
        case CommontypesPackage.SEDGE__FROM:
            if (resolve) return getFrom();
            return basicGetFrom();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    /**
     * Each case delegates to the public setter, so reflective writes keep the same inverse
     * bookkeeping and notifications.
     */
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
        case CommontypesPackage.SEDGE__EDGE_ID:
            setEdgeID((String) newValue);
            return;
        case CommontypesPackage.SEDGE__DATA:
            setData((EObject) newValue);
            return;
        case CommontypesPackage.SEDGE__TO:
            setTo((SNode) newValue);
            return;
        case CommontypesPackage.SEDGE__FROM:
            setFrom((SNode) newValue);
            return;
        }
        super.eSet(featureID, newValue);
    }

    /**
     * Unsetting a reference goes through its setter with null, so the opposite node also drops
     * this edge.
     */
    public void eUnset(int featureID) {
        switch (featureID) {
        case CommontypesPackage.SEDGE__EDGE_ID:
            setEdgeID(EDGE_ID_EDEFAULT);
            return;
        case CommontypesPackage.SEDGE__DATA:
            setData((EObject) null);
            return;
        case CommontypesPackage.SEDGE__TO:
            setTo((SNode) null);
            return;
        case CommontypesPackage.SEDGE__FROM:
            setFrom((SNode) null);
            return;
        }
        super.eUnset(featureID);
    }

    public boolean eIsSet(int featureID) {
        switch (featureID) {
        case CommontypesPackage.SEDGE__EDGE_ID:
            // The default is null, so edgeID counts as set exactly when it is non-null; the equals
            // branch only matters for a non-null default.
            return EDGE_ID_EDEFAULT == null ? edgeID != null : !EDGE_ID_EDEFAULT.equals(edgeID);
        case CommontypesPackage.SEDGE__DATA:
            return data != null;
        case CommontypesPackage.SEDGE__TO:
            return to != null;
        case CommontypesPackage.SEDGE__FROM:
            return from != null;
        }
        return super.eIsSet(featureID);
    }

    /**
     * A proxy prints only the base form, because its own fields are not loaded; otherwise the edge
     * ID is appended, for example "(edgeID: 1,2)".
     */
    public String toString() {
        if (eIsProxy()) return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (edgeID: ");
        result.append(edgeID);
        result.append(')');
        return result.toString();
    }

}
