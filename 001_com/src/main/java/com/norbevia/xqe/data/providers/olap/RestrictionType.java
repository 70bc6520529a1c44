/*
 * Lists the kinds of metadata restriction, each bound to the class its value must have and, for
 * some collection kinds, the class of their elements. MetadataRestriction uses the two
 * isValueAssignable checks to refuse mismatched values when storing and reading them.
 */
package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.metadata.ActionCoordinateTypeEnum;
import com.norbevia.xqe.metadata.ActionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An enumeration of possible metadata restriction types
 */
public enum RestrictionType {
	
	ALIASES(Map.class),
	SCHEMA(String.class),
	CATALOG(String.class),
	CUBE(String.class),
	DIMENSION_UNIQUE_NAME(String.class),
	HIERARCHY_UNIQUE_NAME(String.class),
	LEVEL_NUMBER(Integer.class),
	LEVEL_UNIQUE_NAME(String.class),
	/**
	 * Two-argument entries such as LOCALES, TREEOP and COORDINATE_TYPE also name an element class,
	 * which is tested against the first element only.
	 */
	LOCALES(List.class, String.class),
	MEMBER_UNIQUE_NAME(String.class),
	MEMBER_CAPTION(String.class),
	MEMBER_TYPE(MemberTypeEnum.class),
	MEASURE(String.class),
	MEASURE_UNIQUE_NAME(String.class),
	MEASUREGROUP_NAME(String.class),
	MEASUREVISIBILITY(String.class),
	PROPERTY(String.class),
	PROPERTY_TYPE(String.class),
	NAME(String.class),
	CAPTION(String.class),
	TREEOP(EnumSet.class, TreeOperatorEnum.class),
	TYPE(String.class),
	ACTION(String.class),
	ACTION_TYPE(ActionTypeEnum.class),
	COORDINATE(Collection.class),
	COORDINATE_TYPE(EnumSet.class, ActionCoordinateTypeEnum.class),
	DESCENDANTSOPT(Integer.class),
	DESCENDANTSLEVELDISTANCE(Integer.class),
	DIMENSION_LINE(Collection.class),
	PPDS_CODES(Collection.class),
	SET(String.class),
	SCOPE(Integer.class),
	KEY_DATE(String.class),
	VALID_FROM(DateValue.class),
	VALID_TO(DateValue.class),
	FROM(Integer.class),
	SIZE(Integer.class),
	ONLY_STRUCTURES(Boolean.class),
	VARIABLE(String.class),
	MEMBERSEARCH(MASearchCriteria.class),
	CUBE_OBJECT(ICube.class),
	VARIABLES_VALUE(String.class),
	DIMENSION_PROPERTIES(String.class),
	USE_METADATA_CALL_ONLY(Boolean.class),
	ROOT_MEMBERS(Boolean.class),
	SUPRESS_NULLS(Boolean.class),
	PROJECT_LOCALES(List.class),
	DATA_QUERY(Boolean.class),
	MUN_VALIDATION_QUERY(Boolean.class),
	REFRESH(Boolean.class);

	/**
	 * Single-argument entries have no element class, so only the value's own class is checked.
	 */
	RestrictionType(Class<?> valueClass) {
		this(valueClass, null);
	}
	
	RestrictionType(Class<?> aValueClass, Class<?> anElementClass) {
		valueClass = aValueClass;
		elementClass = anElementClass;
	}

	/**
	 * Package-visible and read directly by MetadataRestriction.validate.
	 */
	Class<?> valueClass;

	Class<?> elementClass;
	
	public Class<?> getValueClass() {
		return valueClass;
	}

	/**
	 * Null counts as assignable. For an Iterable value class that has an element class, only the
	 * first element is tested, so for LOCALES a list of "en" followed by 5 passes, and an empty
	 * list passes too.
	 */
	public <T> boolean isValueAssignableFromObject(T type) {
		if (type == null) {
			return true;
		}

		if (valueClass.isAssignableFrom(type.getClass()) == false) {
			return false;
		}

		if (elementClass != null && Iterable.class.isAssignableFrom(valueClass)) {
			Iterator<?> iterator = ((Iterable<?>) type).iterator();
			if (iterator.hasNext()) {
				Object o = iterator.next();
				return elementClass.isInstance(o);
			}
		}
		
		return true;
	}

	/**
	 * Unlike the object check, a null class is refused here.
	 */
	public <T> boolean isValueAssignableFromClass(Class<T> type) {
		if (type == null) {
			return false;
		}
		if (valueClass.isAssignableFrom(type) == false) {
			return false;
		}
		// The class of the elements is not checked when valueClass
		// is assignable to Collection
		return true;
	}
	
}
