/*
 * Layers edge-update overrides on top of a ContextMember without altering the base member's own
 * data. updateV5Row decodes an XEdgeUpdateSpec and routes it to one of the change methods. These
 * store the new caption, description, unique name, parent unique name, business key or custom
 * property in the mChanged fields. Each overridden getter returns the stored override when one is
 * present and otherwise defers to the inherited value. For the string fields, null means no
 * override and EMPTY_STRING records an explicit change to null, which the getters turn back into
 * null. copyFrom and copy carry the overrides along with the base member data.
 */
package com.norbevia.xqe.resultsets;

import com.norbevia.xqe.data.types.BusinessKeyType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.runtree.v5.edgeupdate.XEdgeUpdateSpec;

import java.util.HashMap;
import java.util.Map;

public final class ContextMemberWrapper extends ContextMember {
    /**
     * Override returned by getBusinessKeyValue; null means the base key is used. A NULL state
     * update stores a null-state Value here rather than null, so the override still applies.
     */
    private Value mChangedBusinessKey;
    /**
     * Created on the first custom property change. A key that is present with a null value still
     * overrides the base property, because getProperty tests containsKey rather than the value.
     */
    private Map<String,Object> mChangedCustomProperties = null;
    /**
     * Read by getCaption, getCaptionValue, getExtendedCalculatedMemberCaption and
     * getOriginalMemberCaption, so one caption change affects all four.
     */
    private String mChangedMemberCaption;
    private String mChangedMemberDescription;
    private String mChangedV5UniqueName;
    private String mChangedParentObjectUniqueName;

    
    private static final String EMPTY_STRING = "";

    /**
     * Takes the given member's data through copyFrom; if cMember is itself a wrapper its overrides
     * are carried over too, so successive wrappers accumulate changes.
     */
    public ContextMemberWrapper(ContextMember cMember) {
        copyFrom(cMember);
    }
    
    public ContextMemberWrapper() {
        
    }

    
    @Override
    public Value getBusinessKeyValue() {
        if (mChangedBusinessKey != null) {
            return mChangedBusinessKey;
        }
        else {
            return super.getBusinessKeyValue();
        }
    }

    @Override
    public String getCaption() {
        // An explicit change to null, stored as EMPTY_STRING, hides the base caption and yields
        // null instead of falling back to super.
        if (mChangedMemberCaption != null) {
            if (mChangedMemberCaption.equals(EMPTY_STRING)) {
                return null;
            }
            else {
                return mChangedMemberCaption;
            }
        }
        else {
            return super.getCaption();
        }
    }

    @Override
    public Value getCaptionValue() {
        if (mChangedMemberCaption != null) {
            // A new string Value is built on every call and not kept by this wrapper. E.g. after
            // changeCaption("East") it holds "East"; after changeCaption(null) it is in the null
            // state.
            Value v =  DataValueFactory.createStringValue();
            if (mChangedMemberCaption.equals("")) {
                v.setNull();
            }
            else {
                v.set(mChangedMemberCaption);
            }
            return v;
        }
        else {
            return super.getCaptionValue();
        }
    }
    
    @Override
    public String getDescription() {
        if (mChangedMemberDescription != null) {
            if (mChangedMemberDescription.equals(EMPTY_STRING)) {
                return null;
            }
            else {
                return mChangedMemberDescription;
            }
        }
        else {
            return super.getDescription();
        }
    }

    @Override
    public String getExtendedCalculatedMemberCaption() {
        // Uses the same caption override as getCaption, so a caption change also replaces the
        // extended calculated-member caption.
        if (mChangedMemberCaption != null) {
            if (mChangedMemberCaption.equals(EMPTY_STRING)) {
                return null;
            }
            else {
                return mChangedMemberCaption;
            }
        }
        else {
            return super.getExtendedCalculatedMemberCaption();
        }
    }

    @Override
    public String getOriginalMemberCaption() {
        // A caption change also replaces the original member caption reported here.
        if (mChangedMemberCaption != null) {
            if (mChangedMemberCaption.equals(EMPTY_STRING)) {
                return null;
            }
            else {
                return mChangedMemberCaption;
            }
        }
        else {
            return super.getOriginalMemberCaption();
        }
    }

    @Override
    public String getParentObjectUniqueName() {
        if (mChangedParentObjectUniqueName != null) {
            if (mChangedParentObjectUniqueName.equals(EMPTY_STRING)) {
                return null;
            }
            else {
                return mChangedParentObjectUniqueName;
            }
        }
        else {
            return super.getParentObjectUniqueName();
        }
    }

    
    @Override
    public Object getProperty(final String propertyName) {
        // A property changed to null returns null, or a null-state Value, instead of falling back
        // to the base property; names that were never changed go to super.
        if (mChangedCustomProperties != null) {
            if (mChangedCustomProperties.containsKey(propertyName)) {
                return mChangedCustomProperties.get(propertyName);
            }
        }
        return super.getProperty(propertyName);
    }
    
    @Override
    public String getV5UniqueName() {
        if (mChangedV5UniqueName != null) {
            if (mChangedV5UniqueName.equals(EMPTY_STRING)) {
                return null;
            }
            else {
                return mChangedV5UniqueName;
            }
        }
        else {
            return super.getV5UniqueName();
        }
    }
    
    /**
     * Keeps a reference to the given Value rather than copying it.
     */
    private void changeBusinessKeyValue(Value value) {
        mChangedBusinessKey = value;
    }

    
    /**
     * Also used by updateV5Row for VALUE updates. null becomes EMPTY_STRING so the getters report
     * null instead of the base caption.
     */
    public void changeCaption(String caption) {
        if (caption == null) {
            caption = EMPTY_STRING;
        }
        mChangedMemberCaption = caption;
    }
    
    public void changeCustomProperty(String propertyName, Object newPropertyValue) {
        if (mChangedCustomProperties == null) {
            mChangedCustomProperties = new HashMap<String,Object>();
        }

        if (newPropertyValue == null) {
            // If the existing property value is a Value, store a fresh
            // value of the same data type instead of a plain null.
            Object oldPropertyValue = super.getProperty(propertyName);
            if (oldPropertyValue instanceof Value) {
                final Value freshValue = (Value) ((Value)oldPropertyValue).getDataType().createValue();
                freshValue.setNull();
                newPropertyValue = freshValue;
            }
        }
        // When the base property is not a Value, including when it is null, a null is stored as is
        // and still masks the base property.
        mChangedCustomProperties.put(propertyName, newPropertyValue);
    }
    
    private void changeMemberDescription(String description) {
        if (description == null) {
            description = EMPTY_STRING;
        }
        mChangedMemberDescription = description;
    }
    
    private void changeParentObjectUniqueName(String parentUniqueName) {
        if (parentUniqueName == null) {
            parentUniqueName = EMPTY_STRING;
        }
        mChangedParentObjectUniqueName = parentUniqueName;
    }
    
    private void changeV5UniqueName(String uniqueName) {
        if (uniqueName == null) {
            uniqueName = EMPTY_STRING;
        }
        mChangedV5UniqueName = uniqueName;
    }

    
    /**
     * Applies one edge update. PROPERTY_VALUE routes the reserved names _memberCaption,
     * _memberUniqueName, _businessKey, _memberDescription and _parentUniqueName to their fields,
     * and any other name to the custom properties. The state updates act only on NULL: OK is a
     * no-op, and any other state or update type raises IllegalStateException.
     */
    public void updateV5Row(XEdgeUpdateSpec updateSpec)  {
        switch (updateSpec.getUpdateType()) {
            case VALUE:{
                // The new value is cast to Value, so a VALUE spec must carry a Value; its string
                // becomes the caption.
                changeCaption(((Value)updateSpec.getNewValueOrState()).getString());
                break;
            }
            case PROPERTY_VALUE:
               {
                final String propertyName = updateSpec.getPropertyName();
                final Value newValue = (Value) updateSpec.getNewValueOrState();
                
                if (propertyName.equals("_memberCaption")) {
                    changeCaption(newValue.getString());
                }
                else 
                    if (propertyName.equals("_memberUniqueName")) {
                        changeV5UniqueName(newValue.getString());
                    }
                    else
                        if (propertyName.equals("_businessKey")) {
                            // The business key keeps the Value itself, while the string fields
                            // take getString().
                            changeBusinessKeyValue(newValue);
                        }
                        else 
                            if (propertyName.equals("_memberDescription")) {
                                changeMemberDescription(newValue.getString());
                           }
                            else 
                                if (propertyName.equals("_parentUniqueName")) {
                                    changeParentObjectUniqueName(newValue.getString());
                                }
                                else    {
                                    // Unreserved names go to the custom property map; e.g. an
                                    // update for "Region" with a Value "East" makes
                                    // getProperty("Region") return that Value.
                                    changeCustomProperty(propertyName, newValue);
                                }
                break;
            }
            case VALUE_STATE: {
                final ValueState newState = (ValueState) updateSpec.getNewValueOrState();

                switch (newState){
                    case OK:
                        break;
                    case NULL:
                        // A null member value clears the caption: getCaption then returns null and
                        // getCaptionValue returns a null-state string value.
                        changeCaption(null);  
                        break;
                    default:
                        throw new IllegalStateException();
                }
                break;
            }

            case PROPERTY_VALUE_STATE: {
                final String propertyName = updateSpec.getPropertyName();
                final ValueState newState = (ValueState) updateSpec.getNewValueOrState();
                
                switch (newState){
                    case OK:
                        break;
                    case NULL:
                        if (propertyName.equals("_businessKey")) {
                            // A null business key is represented as a null-state Value of the
                            // default business key type, so getBusinessKeyValue returns a typed
                            // null rather than null.
                            final Value businessKey = (Value) BusinessKeyType.DEFAULTBUSINESSKEYTYPE.createValue();
                            businessKey.setNull();
                            changeBusinessKeyValue(businessKey);
                        }
                        else
                            if (propertyName.equals("_memberCaption")) {
                                changeCaption(null);
                            }
                            else
                                if (propertyName.equals("_memberDescription")) {
                                    changeMemberDescription(null);
                                }
                                else
                                    if (propertyName.equals("_memberUniqueName")) {
                                        changeV5UniqueName(null);
                                    }
                                    else
                                        if (propertyName.equals("_parentUniqueName")) {
                                            changeParentObjectUniqueName(null);
                                        }
                                        else    {
                                            // Passing null lets changeCustomProperty build a null
                                            // Value of the base property's type when the base
                                            // property holds a Value.
                                            changeCustomProperty(propertyName, null);
                                        }
                        break;
                    default:
                        throw new IllegalStateException();
                }

                break;   
            }
            default:
                throw new IllegalStateException();
        }
    }
    
    @Override
    public Object copy() {
       final ContextMemberWrapper newMember = new ContextMemberWrapper();
       newMember.copyFrom(this);
       return newMember;
    }
    
    @Override
    public void copyFrom(IValue dValue) {
        if (dValue instanceof ContextMemberWrapper) {
            final ContextMemberWrapper sourceWrapper = (ContextMemberWrapper)dValue;
            // The business key Value is shared by reference between source and copy. The custom
            // property map is rebuilt, so later puts on one do not reach the other, though its
            // entries are shared.
            mChangedBusinessKey = sourceWrapper.mChangedBusinessKey;
            // When the source has no custom overrides, this wrapper's existing map, if any, is
            // kept.
            if (sourceWrapper.mChangedCustomProperties != null) {
                mChangedCustomProperties = new HashMap<String, Object>(sourceWrapper.mChangedCustomProperties);
            }
            mChangedMemberCaption = sourceWrapper.mChangedMemberCaption;
            mChangedMemberDescription = sourceWrapper.mChangedMemberDescription;
            mChangedParentObjectUniqueName = sourceWrapper.mChangedParentObjectUniqueName;
            mChangedV5UniqueName = sourceWrapper.mChangedV5UniqueName;
        }
        // Base member data is always copied; a source that is not a wrapper leaves all overrides
        // of this object untouched.
        super.copyFrom(dValue);
    }
    
    /**
     * Returns the raw field: null when the caption was never changed and EMPTY_STRING when it was
     * changed to null. getCaption maps both of these cases.
     */
    public String getChangedMemberCaption() {
        return mChangedMemberCaption;
    }
}
