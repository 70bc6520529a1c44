package com.norbevia.xqe.transformation.v5tocogsql.util.determinants;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/*
 *    This class takes a set of attribute identifiers.   The
 *    class figures out which determinants are referenced by
 *    these attributes and then collects the attributes and
 *    keys of these determinants into a list.  This list is
 *    used to generate a list of query items to add to the Norbevia SQL
 *    SelectClause list.   The class has methods to get the query items
 *    and also retrieve need meta data.
 */

public class Determinants {
    /*
     *  This is an internal class used by this class to keep track of
     *  information about the determinant that is needed.
     */
    class DeterminantInfo {
	private IDeterminant mDet = null;   // determinant identifier

	private List<IMetadata> mKeyIds = new ArrayList<>();   // list of all ids of keys in the determinant

	private List<IMetadata> mAttrIds = new ArrayList<>();  // list of all ids of attributes in this determinant

	private boolean mCanGroup = false;  // true iff it makes sense to group by this determinant

	private boolean mIdentifiesRow = false; // true iff this determinant identifies a row (only one each)

	public DeterminantInfo() {
	}
    }

    private List<DeterminantInfo> mNeededDetInfos = null;   // the collection of DeterminantInfo for each determinant used

    private Set<IMetadata> mUnProvidedIds = null;  // set of ids specified that didn't match to a determinant object

    public Determinants() {
	mNeededDetInfos = new ArrayList<>();

	mUnProvidedIds = new TreeSet<>();
    }

    /*
     *  This method takes a set of attribute identifiers.   For each attribute identifier
     *  it finds which determinants include the attribute.  Then it collects and adds
     *  to a list each key and attribute in each determinant.  This list can be used to
     *  generate the list of needed query items from these determinants.
     */
    public void instantiate(Set<IMetadata> itemIds, boolean useOneDeterminant) {
	// Results from an earlier call are discarded, so each call reflects only the given item ids.
	mNeededDetInfos.clear();

	mUnProvidedIds.clear();

	// Record all ids of attributes needed by their own query subject
	Map<IMetadata, Set<IMetadata>> qsToItemIds = new HashMap<>();

	for (IMetadata id : itemIds) {
	    recordQuerySubjectReferences(id, qsToItemIds);
	}

	// Loop over each query subject found
	for (Map.Entry<IMetadata, Set<IMetadata>> anEntry : qsToItemIds.entrySet()) {
	    // Get the query subject or shortcut id
	    IQuerySubject qs = (IQuerySubject)anEntry.getKey();

	    if (!(qs instanceof IQuerySubject))
		continue;

	    // Get list of determinant for this query subject
	    List<IDeterminant> determinantIds = qs.getDeterminants();

	    // Search for a determinant that will use all of the ids needed for this query subject.
	    if (useOneDeterminant)
		findDeterminant(determinantIds, anEntry.getValue());
	    else
		findDeterminantSet(determinantIds, anEntry.getValue());
	}

	// Create an error for the items not referenced.
	if (!mNeededDetInfos.isEmpty() && !mUnProvidedIds.isEmpty()) {
	    // Generate eror with list of query items not accounted for in provided determinants.
	    String name = "";

	    // Only query items are named in the message, joined with ", ", for example "a, b".
	    for (IMetadata unProvidedId : mUnProvidedIds) {
		if (unProvidedId instanceof IQueryItem) {
		    if (name.length() > 0)
			name += ", ";
		    name += unProvidedId.getV5UniqueName();
		}
	    }
	    throw new XQERuntimeException(XQEMessageKeys.PLN_QueryItemNotReferencedAnyDeterminants, name);
	}
    }

    /**
     * Accumulates keys and attributes for all needed determinants.
     * Never put the same attribute id in attrs twice.
     */
    public void getKeysAndAttributes(List<IMetadata> keys, List<IMetadata> attrs) {
	for (DeterminantInfo detInfo : mNeededDetInfos) {
	    for (IMetadata key : detInfo.mKeyIds) {
		if (!keys.contains(key))
		    keys.add(key);
	    }

	    for (IMetadata attr : detInfo.mAttrIds) {
		// An item that is already a key is never repeated as an attribute, so keys must be
		// collected before the attributes of the same determinant.
		if (!keys.contains(attr)) {
		    if (!attrs.contains(attr))
			attrs.add(attr);
		}
	    }
	}
    }

    /**
     * Fills a set, so keys and attributes shared across determinants appear once.
     */
    public void getKeysAndAttributes(Set<IMetadata> items) {
	for (DeterminantInfo detInfo : mNeededDetInfos) {
	    items.addAll(detInfo.mKeyIds);
	    items.addAll(detInfo.mAttrIds);
	}
    }

    /*
     * Get list of keys needed to cover itemId.  Find all determinants with itemId in key or attribute
     * list.  Add all keys in the determinant to the list of keys needed.  Multiple keys are need if
     * the model has determinants that do not contain all of the attributes.
     */
    public void getDeterminantKeys(IMetadata itemId, Set<IMetadata> keySet) {
	// An item may lie in several chosen determinants; the keys of every one of them are added.
	for (DeterminantInfo detInfo : mNeededDetInfos) {
	    if (detInfo.mKeyIds.contains(itemId) || detInfo.mAttrIds.contains(itemId)) {
		keySet.addAll(detInfo.mKeyIds);
	    }
	}
    }

    /**
     * Return true if the needed determinants are mixed between group by and non-group by,
     * or if all of them can be grouped by.
     */
    public boolean mustGroupBy() {
	if (mNeededDetInfos.isEmpty())
	    return false;

	// Starts from the first determinant's flag; any disagreement forces true, so only an all-false
	// list returns false.
	boolean bGroup = mNeededDetInfos.get(0).mCanGroup;

	for (DeterminantInfo detInfo : mNeededDetInfos) {
	    if (bGroup != detInfo.mCanGroup) {
		bGroup = true;
		break;
	    }
	}

	return bGroup;
    }

    /**
     * Groups query items by their own query subject; other metadata, and items without a query
     * subject, are dropped.
     */
    public static void recordQuerySubjectReferences(IMetadata modelItemId, Map<IMetadata, Set<IMetadata>> qsToItemIds) {
	if (!(modelItemId instanceof IQueryItem))
	    return;

	IQuerySubject qs = ((IQueryItem) modelItemId).getQuerySubject();

	if (!(qs instanceof IQuerySubject))
	    return;

	if (!qsToItemIds.containsKey(qs)) {
	    // A TreeSet is used so findDeterminantSet can clone it as one, and so items are visited in
	    // sorted order.
	    TreeSet<IMetadata> itemIds = new TreeSet<>();
	    itemIds.add(modelItemId);
	    qsToItemIds.put(qs, itemIds);
	} else {
	    qsToItemIds.get(qs).add(modelItemId);
	}
    }

    /*
     *    Determine if a determinant fits the desired items needed.  If multiple
     *    determinants fit loops over the determinants to find the determinant
     *    that best fits the requirements.  It gives preference to a determinant
     *    that includes all desired items in either the key or attribute
     *    collection.
     *
     *    If no determinant is found with all of the needed items, the determinant
     *    used is the one at the highest level.
     */
    private void findDeterminant(List<IDeterminant> detIds, Set<IMetadata> itemsNeeded) {
	IDeterminant bestMatchDeterminant = null;   // Most complete determinant

	IDeterminant identifiesRowDeterminant = null;  // Use if no match found and there is a row level determinant

	for (IDeterminant det : detIds) {
	    // Only consider determinants that can be grouped by or identify rows
	    if (!det.getIdentifiesRow() && !det.getCanGroup())
		continue;

	    if (identifiesRowDeterminant != null && det.getIdentifiesRow()) {
		identifiesRowDeterminant = det;
	    }

	    // Get the list of keys and attributes for this determinant
	    List<IQueryItem> keys = det.getKeys();
	    List<IQueryItem> attrs = det.getAttributes();

	    // Copy keys and attributes into another collection.
	    Set<IQueryItem> detColumns = new TreeSet<>();
	    detColumns.addAll(keys);
	    detColumns.addAll(attrs);

	    // If this determinant contains all of the needed items it is best. (shortcut loop)
	    if (detColumns.containsAll(itemsNeeded)) {
		bestMatchDeterminant = det;
		break;
	    }

	    // Keep the first match as the determinant of choice.
	    if (bestMatchDeterminant == null) {
		bestMatchDeterminant = det;
	    } else {
		// See if new determinant is at higher level.  If so use higher level determinant
		if (determinantAtHigherLevel(det, bestMatchDeterminant)) {
		    bestMatchDeterminant = det;
		}
	    }
	}

	if (bestMatchDeterminant == null && identifiesRowDeterminant != null)
	    bestMatchDeterminant = identifiesRowDeterminant;


	// Add the determinant to the list
	if (bestMatchDeterminant != null) {
	    DeterminantInfo info = new DeterminantInfo();
	    info.mDet = bestMatchDeterminant;
	    info.mKeyIds.addAll(bestMatchDeterminant.getKeys());
	    info.mAttrIds.addAll(bestMatchDeterminant.getAttributes());
	    info.mCanGroup = bestMatchDeterminant.getCanGroup();
	    info.mIdentifiesRow = bestMatchDeterminant.getIdentifiesRow();

	    mNeededDetInfos.add(info);
	}
    }

    public static boolean determinantAtHigherLevel(IDeterminant det1, IDeterminant det2) {

	// A non-row determinant ranks above a row-level one.
	if (!det1.getIdentifiesRow() && det2.getIdentifiesRow()) {
	    return true;
	}
	if (det1.getIdentifiesRow() && !det2.getIdentifiesRow()) {
	    return false;
	}

	List<IQueryItem> detKeys1 = det1.getKeys();
	List<IQueryItem> detKeys2 = det2.getKeys();

	// If det1 contains all of the keys in det2, then det1 is at higher level
	if (detKeys1.containsAll(detKeys2)) {
	    return true;
	}
	else if (detKeys2.containsAll(detKeys1)) {
	    return false;
	}

	// When neither key list contains the other, order within the query subject of det1's first key
	// decides.
	return determinantFirstInTheList(detKeys1.get(0).getQuerySubject(), det1, det2);
    }

    /**
     * Return true iff det1 comes before det2 in the determinants of qs.
     */
    public static boolean determinantFirstInTheList(
	IMetadata qs, IDeterminant det1, IDeterminant det2) {
	// Compares by identity; returns false when neither determinant is in the list.
	List<IDeterminant> dets = ((IQuerySubject) qs).getDeterminants();
	for (IDeterminant det : dets) {
	    if (det == det1)
		return true;
	    else if (det == det2)
		return false;
	}
	return false;
    }

    /**
     * Returns the first chosen determinant, or null when none was chosen.
     */
    public IDeterminant getOneDeterminant() {
	if (mNeededDetInfos.isEmpty())
	    return null;
	return mNeededDetInfos.get(0).mDet;
    }

    /*
     *   Given a list of determinants and itemsNeeded.
     *   If we can find a simple set of determinants that work, then
     *     put them into the final list
     *     remove them from the list of items we are looking for.
     * - Any time that determinant's attribute doesn't already have coverage, add that determinant and its keys.
     *    - remove determinant's attribute from needed list.
     * - repeat processing with as many determinants as we need. Stop when needed list is empty.
     */
    private void findDeterminantSet(List<IDeterminant> detIds, Set<IMetadata> itemsNeeded) {
	// Copy of items needed. We will remove items as we see them in the determinants we have.
	TreeSet<IMetadata> itemsNeeded0 = (TreeSet<IMetadata>) ((TreeSet<IMetadata>) itemsNeeded).clone();

	int firstInfo = mNeededDetInfos.size();	// Entries before this index belong to earlier query subjects

	IDeterminant uniqueDet = null;	// One unique determinant

	for (IDeterminant det : detIds) {
	    // Track a unique determinant. There should be only one.
	    if (det.getIdentifiesRow() && uniqueDet == null) {
		uniqueDet = det;
	    }

	    List<IQueryItem> keyIds = det.getKeys();
	    List<IQueryItem> attrIds = det.getAttributes();

	    DeterminantInfo info = new DeterminantInfo();

	    // Grab any keys or attributes right away
	    for (Iterator<IMetadata> itemsIter = itemsNeeded0.iterator(); itemsIter.hasNext(); ) {
		IMetadata item = itemsIter.next();
		if (keyIds.contains(item)) {
		    info.mKeyIds.add(item);
		    itemsIter.remove();
		}
		else if (attrIds.contains(item)) {
		    info.mAttrIds.add(item);
		    itemsIter.remove();
		}
	    }

	    // If we added nothing, just loop again.
	    if (info.mKeyIds.isEmpty() && info.mAttrIds.isEmpty()) {
		continue;
	    }

	    info.mCanGroup = det.getCanGroup();

	    // Add all keys of the determinant when we can group by.
	    if (info.mCanGroup) {
		info.mKeyIds.addAll(keyIds);
	    }

	    info.mIdentifiesRow = det.getIdentifiesRow();

	    // A row-identifying determinant covers all needed items on its own.
	    if (info.mIdentifiesRow) {
		info.mAttrIds.clear();
		info.mKeyIds.clear();
		info.mKeyIds.addAll(keyIds);
		for (IMetadata anItemsNeeded : itemsNeeded) {
		    if (!info.mKeyIds.contains(anItemsNeeded)) {
			info.mAttrIds.add(anItemsNeeded);
		    }
		}

		itemsNeeded0.clear();
		mNeededDetInfos.subList(firstInfo, mNeededDetInfos.size()).clear();
	    }

	    mNeededDetInfos.add(info);

	    // We have everything we need so do not bother looking further.
	    if (itemsNeeded0.isEmpty()) {
		break;
	    }
	}

	// Leftover items fall back to the first row-identifying determinant seen, which again becomes
	// the only entry for this query subject; without one they are reported as unprovided.
	if (!itemsNeeded0.isEmpty()) {
	    if (uniqueDet != null) {
		DeterminantInfo info = new DeterminantInfo();
		info.mCanGroup = uniqueDet.getCanGroup();
		info.mIdentifiesRow = uniqueDet.getIdentifiesRow();
		info.mKeyIds.addAll(uniqueDet.getKeys());
		info.mAttrIds.addAll(itemsNeeded);
		mNeededDetInfos.subList(firstInfo, mNeededDetInfos.size()).clear();
		mNeededDetInfos.add(info);
	    }
	    else {
		mUnProvidedIds.addAll(itemsNeeded0);
	    }
	}
    }


    /**
     * Need all query items in all determinants up to and including det.
     *
     *  det must always point to a determinant available from qs.
     */
    public static void getQueryItemsAtOrAboveTheDeterminant(IMetadata qs, IDeterminant det,
	List<IMetadata> queryItems,
	List<IMetadata> keys) {

	IQuerySubject querySubject = null;  // get the actual query subject / model query subject

	// A shortcut is resolved to its target before its determinants are read.
	if (qs.getObjectType() == MetadataType.SHORTCUT)
	    querySubject = (IQuerySubject)((IShortcut)qs).getTarget();
	else
	    querySubject = (IQuerySubject)qs;

	// Get list of determinant for this query subject
	List<IDeterminant> determinants = querySubject.getDeterminants();

	for (IDeterminant dt : determinants) {
	    List<IQueryItem> detKeys = dt.getKeys();
	    List<IQueryItem> detAttrs = dt.getAttributes();

	    queryItems.addAll(detKeys);
	    queryItems.addAll(detAttrs);
	    // Keys are appended to both lists, and nothing removes duplicates shared between
	    // determinants.
	    keys.addAll(detKeys);

	    if (dt == det)
		break;
	}
    }
}
