package com.norbevia.xqemoser;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * Shared base for Moser metadata objects; identity and equality rest only on objectId.
 */
public class MoserBaseMetadata {

	protected final long objectId;
	protected IMetadata parent;
	protected String name;
	protected String label;
	protected MetadataType objectType;
	protected Locale defaultLocale;

	/**
	 * Used to track if we have seen this item before during this Metadata Provider session. A value of True signifies we haven't seen it
	 * before or that the object has changed since the previous time we saw it.
	 */
	protected boolean bValid = true;

	/**
	 * Over-ride this to provide a proper value during Metadata Provider sessions, by default it's set to false.
	 */
	protected boolean isHidden = false;
	
	/**
	 * Over-ride this to provide a proper value during Metadata Provider sessions, by default it's set to false.
	 */
	protected boolean isTransient = false;
	
	/**
	 * For child objects of IQuerySubject, this retains the order in which the object is retrieved from the model.<br/>
	 * For other fields, it is the index/position as retrieved from model, of the object, whose name is retained. <br/>
	 */
	protected int locationIndex = -1;


	/**
	 * @param objectId
	 */
	public MoserBaseMetadata(long objectId, String name, int loc) {
		super();
		this.objectId = objectId;
		this.name = name;
		locationIndex = loc;
	}

	/**
	 * @param objectId
	 */
	public MoserBaseMetadata(long objectId, String name, String label, int loc) {
		super();
		this.objectId = objectId;
		this.name = name;
		this.label = label;
		locationIndex = loc;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setParent(IMetadata parent) {
		this.parent = parent;
	}

	public String getCaption() {
		return name;
	}

	public String getScreenTip() {
		return null;
	}

	public MetadataType getObjectType() {
		return objectType;
	}

	public IMetadata getParentObject() {
		return parent;
	}

	/**
	 * @return the defaultLocale
	 */
	public Locale getDefaultLocale() {
		return defaultLocale;
	}

	public void setDefaultLocale(Locale defaultLocale) {
		this.defaultLocale = defaultLocale;
	}

	
	
	
	/**
	 * To be used by super types
	 */
	protected int doCompareTo(Object obj) {
		// Objects with an equal objectId compare as 0; otherwise they are ordered by objectId and
		// never return 0.
		if (this.equals(obj))
			return 0;
		if (obj instanceof MoserBaseMetadata) {
			long key1 = ((MoserBaseMetadata) obj).objectId;
			if (objectId < key1)
				return -1;
			else
				return 1;
		} else if (obj instanceof IMetadata && this instanceof IMetadata) {
			CompareToBuilder ctb = new CompareToBuilder();
			IMetadata imd = (IMetadata) obj;

			// types - ok
			ctb.append(this.getObjectType(), imd.getObjectType());

			// id - ok for all
			ctb.append(getValueForCompare((IMetadata) this), getValueForCompare(imd));

			int c = ctb.toComparison();
			return c;
		}
		// Anything that is not metadata sorts as greater than this object.
		return -1;
	}

	/**
	 * Returns the value of obj to be used by comparison.
	 * 
	 * Note that this MUST be consistent between one call to another for a given object. In our case, this means that the id of this object
	 * should not change after creation. Otherwise, equals, compareTo methods will start to behave in unpredictable way.
	 * 
	 * @param obj
	 * @return the string maintained internally in objects to identify them uniquely.
	 */
	private static String getValueForCompare(IMetadata obj) {
		if (obj instanceof IQuerySubject || obj instanceof IQueryItem || obj instanceof IRelationship)
			return obj.getID();

		return obj.getUniqueName();
	}

	/**
	 * The default implementation for toString
	 */
	public String toString() {

		if (name != null) {
			return name;
		} else {
			return super.toString();
		}
	}

	/**
	 * The Id to be used while creating identifier, if any, for this object, in an expression
	 * 
	 * @return null if any top level id is to be used. Object specific subtypes should override if necessary
	 */
	public String getIdForExpression() {
		return null;
	}

	/**
	 * Every item is treated as visible.
	 * 
	 * @param isPrefixed
	 * @return true
	 */
	public boolean isVisible(boolean isPrefixed) {
		return true;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof MoserBaseMetadata)) {
			return false;
		}
		MoserBaseMetadata mbmObj = (MoserBaseMetadata) obj;
		return (objectId == mbmObj.objectId);
	}

	public int hashCode() {
		// Truncates the long to an int; unequal ids can collide, which is still valid since equal
		// ids always hash alike.
		return (int) objectId;
	}

	public boolean isValid() {
		return bValid;
	}
	
	public void setValid(boolean valid) {
		this.bValid = valid;
	}

	/**
	 * Over-ride this to provide a proper value during Metadata Provider sessions.
	 */
	public boolean isHidden() {
		return isHidden;
	}

	/**
	 * Set whether isHidden is set to true or false
	 */
	public void setIsHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}
	
	/**
	 * Over-ride this to provide a proper value during Metadata Provider sessions.
	 */
	public boolean isTransient() {
		return isTransient;
	}
	
	/**
	 * Set whether isTransient is set to true or false
	 */
	public void setIsTransient(boolean isTransient) {
		this.isTransient = isTransient;
	}

	public int getLocation() {
		return locationIndex;
	}

	public void setLocation(int i) {
		this.locationIndex = i;
	}

	/**
	 * 
	 * @param mainSubject to be used as anchor in traversal, if not null.
	 *            <p>
	 * @return the tree locations with this object's tree as root.<br/>
	 *         they are returned in top down order of tree, i.e. root's location (the anchor) is first and then subsequent locations for its
	 *         children.<br/>
	 *         For a Query Subject type, its' location as well as types are returned.<br/>
	 *         For a Query Item/Relationship, parent's data and its' child's data is returned indicating the child's position in its' parent
	 *         collection.
	 * 
	 */
	public List<Pair> getLocations(IMetadata mainSubject) {

		List<Pair> locations = new ArrayList<Pair>();

		// Assumes every object here, and every parent on the chain, is both IMetadata and
		// MoserBaseMetadata; otherwise the cast fails.
		Pair iloc = new Pair(Integer.valueOf(locationIndex), ((IMetadata) this).getObjectType());
		locations.add(iloc);

		IMetadata md = this.parent;

		// for QS parent is the IModel (SimpleModel). It is the anchor in update tree sub path.
		while (md != null && !md.equals(mainSubject)) {
			iloc = new Pair(Integer.valueOf(((MoserBaseMetadata) md).locationIndex), md.getObjectType());
			locations.add(iloc);

			md = ((MoserBaseMetadata) md).parent;
		}
		// Entries are gathered child first, then reversed so the topmost ancestor comes first.
		// Example: item 3 under subject 1 gives [(1,QS),(3,QI)].
		Collections.reverse(locations);
		return locations;
	}

}
