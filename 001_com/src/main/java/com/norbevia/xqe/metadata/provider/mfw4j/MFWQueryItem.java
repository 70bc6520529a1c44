/*
 * Base for query items. It reads aggregation, nullability, type, format, usage and role attributes
 * from the model, and caches the name, unique name, ID, expression, roles and data type on first
 * use. Usage drives isFact and isProperty, while roles drive isBusinessKey and isCustomProperty.
 * The query subject, level and hierarchy are null here; subclasses tied to a dimension or
 * hierarchy override them and use getParentHandle to find the owning object above any query item
 * folders.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.List;

public abstract class MFWQueryItem extends MFWMetadata implements IQueryItem {

	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWQueryItem.class);

	static final long serialVersionUID = 7647274105530911872L;
	/**
	 * These are lazy caches: a null query result leaves the field null, so the value is queried
	 * again on the next call.
	 */
	protected String name = null;
	protected String uniqueName = null;
	protected List<String> roles = null;
	protected IDataType dataType = null;
	protected String id = null;
	private String expression = null;

	MFWQueryItem(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

	@Override
	public IQuerySubject getQuerySubject() {
		return null;
	}

	@Override
	public String getRegularAggregate() {
		return queryValue(MFWModelRes.getInstance().RID_regularAggregate, new short[0]);
	}

	@Override
	public String getSemiAggregate() {
		return queryValue(MFWModelRes.getInstance().RID_semiAggregate, new short[0]);
	}

	@Override
	public boolean isNullable() {
		// Only the exact string "true" counts; null or any other text gives false.
		return "true".equals(queryValue(MFWModelRes.getInstance().RID_nullable, new short[0]));
	}

	@Override
	public int getDatatypeSize() {
		// Integer.valueOf throws NumberFormatException when the stored value is null or not a
		// decimal integer. The same holds for precision and scale below.
		return Integer.valueOf(queryValue(MFWModelRes.getInstance().RID_size, new short[0])).intValue();
	}

	@Override
	public int getDatatypePrecision() {
		return Integer.valueOf(queryValue(MFWModelRes.getInstance().RID_precision, new short[0])).intValue();
	}

	@Override
	public int getDatatypeScale() {
		return Integer.valueOf(queryValue(MFWModelRes.getInstance().RID_scale, new short[0])).intValue();
	}

	@Override
	public String getDatatypeName() {
		return queryValue(MFWModelRes.getInstance().RID_datatype, new short[0]);
	}

	@Override
	public String getFormat() {
		return queryValue(MFWModelRes.getInstance().RID_format, new short[0]);
	}

	@Override
	public String getUsage() {
		return queryValue(MFWModelRes.getInstance().RID_usage, new short[0]);
	}

	@Override
	public MetadataType getObjectType() {
		return MetadataType.QUERY_ITEM;
	}

	@Override
	public boolean isFact() {
		// The constant is the receiver, so a null usage yields false.
		return MFWConstant.FACT.equals(getUsage());
	}

	@Override
	public ILevel getLevel() {
		return null;
	}

	@Override
	public IHierarchy getHierarchy() {
		return null;
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}

	@Override
	public String getExpression() {
		if (this.expression == null) {
			this.expression = queryExpression();
		}
		return this.expression;
	}

	@Override
	public String getTaggedExpression() {
		// Unlike getExpression, this reads the raw expression attribute on every call without
		// caching.
		return queryValue(MFWModelRes.getInstance().RID_expression, new short[0]);
	}

	@Override
	public boolean isProperty() {
		// Usage "attribute" or "identifier" makes the item a property; any other usage, including
		// null, does not.
		return "attribute".equals(getUsage()) || "identifier".equals(getUsage());
	}

	@Override
	public boolean isBusinessKey() {
		return getRoles().contains("_businessKey");
	}

	@Override
	public IDataType getDataType() {
		if (dataType == null) {
			this.dataType = getDataTypeFromModel();
		}
		return dataType;
	}

	@Override
	public String getUniqueName() {
		if (this.uniqueName == null) {
			this.uniqueName = queryValue(MFWModelRes.getInstance().RID_externalName, new short[0]);
		}
		return this.uniqueName;
	}

	// Walks up past any enclosing query item folders.
	protected MFWMultiRequestHandle getParentHandle() {
		MFWMultiRequestHandle parent = null;
		// The walk starts at the direct parent and returns null if no ancestor other than a
		// queryItemFolder exists.
		for (parent = getHandle().getParent(); (parent != null && "queryItemFolder"
				.equals(parent.getName())); parent = parent.getParent())
			;
		return parent;
	}

	@Override
	public String getName() {
		if (this.name == null) {
			this.name = queryName();
		}
		return this.name;
	}

	@Override
	public String getV5UniqueName() {
		return getID();
	}

	@Override
	public String getV5UniqueNameInExpressionLocale() {
		// The result is the parent object's expression-locale unique name with this item's name
		// appended.
		String parentName = ((MFWMetadata) queryParentObject()).getV5UniqueNameInExpressionLocale();
		return UniqueNameGenerator.appendUniqueName(parentName, getName());
	}

	@Override
	public String getID() {
		if (this.id == null) {
			this.id = queryValue(MFWModelRes.getInstance().RID_ID, new short[0]);
		}
		return this.id;
	}

	@Override
	public String getExpressionOrExternalName() {
		// A non-null expression wins; otherwise the ID is returned with surrounding whitespace
		// trimmed.
		String expr = getExpression();
		if (expr != null) {
			return expr;
		}
		return getID().trim();
	}

	@Override
	public List<String> getRoles() {
		if (this.roles == null) {
			List<String> mfwRoles = new ArrayList<String>();
			// Queries role handles using RID_role with a path holding RID_name, then reads
			// RID__Value from each handle as a role name, keeping the order in which the handles
			// come back.
			MFWMultiRequestHandle[] roleNameHandles = queryHandles(MFWModelRes.getInstance().RID_role,
					new short[] { MFWModelRes.getInstance().RID_name });
			for (MFWMultiRequestHandle roleNameHandle : roleNameHandles) {
				String roleName = queryValue(roleNameHandle, MFWModelRes.getInstance().RID__Value, new short[0]);
				mfwRoles.add(roleName);
			}

			this.roles = mfwRoles;
		}
		return this.roles;
	}

	@Override
	public boolean isCustomProperty() {
		// Exactly one intrinsic role means the item is not custom; an empty list or several roles
		// always count as custom.
		boolean intrinsic = getRoles().size() == 1 && RoleTypeEnum.isIntrinsic(getRoles().get(0));
		return !intrinsic;
	}

}
