/*
 * Base for query items that read their attributes from an MFW model handle through the inherited
 * queryValue, queryHandles and queryName calls. Name, unique name, ID, roles, expression, data
 * type and V5 unique name are cached on first use. Aggregates, nullability, sizes, format,
 * currency and usage are queried on every call. The data type combines a queried type with one
 * calculated from the expression, in an order that depends on isDMR. Subclasses supply the parent
 * dimension or hierarchy, which they find by walking up past query item folders with
 * getParentHandleSkipItemFolders.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.UnknownType;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataConstants;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.List;

abstract class MFWQueryItem extends MFWMetadata implements IQueryItem {
	
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWQueryItem.class);
	
	static final long serialVersionUID = 7647274105530911872L;
	
	protected String name = null;
	protected String uniqueName = null;
	protected List<String> roles = null;
	protected IDataType dataType = null;
	protected String id = null;
	
	/**
	 * We can legitimately get a null expression value from MFW, also for caching
	 */
	private boolean exprFetchedFromMFW4J = false;
	private String expression = null;
	private String v5UniqueName = null;
	
	MFWQueryItem(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}
	
	public IQuerySubject getQuerySubject() {
		return null;
	}

	public String getRegularAggregate() {
		return queryValue(MFWModelRes.getInstance().RID_regularAggregate);
	}
	
	public String getSemiAggregate() {
		return queryValue(MFWModelRes.getInstance().RID_semiAggregate);
	}
	
	public boolean isNullable() {
		String nullable = queryValue(MFWModelRes.getInstance().RID_nullable);
		// Any value other than the exact string true, including null, means not nullable.
		return ("true".equals(nullable));
	}
	
	public int getDatatypeSize() {
		// The stored string is parsed, so a missing or non-numeric value makes Integer.valueOf
		// throw NumberFormatException; precision and scale below follow the same rule.
		String size = queryValue(MFWModelRes.getInstance().RID_size);
		return Integer.valueOf(size).intValue();
	}

	public int getDatatypePrecision() {
		String size = queryValue(MFWModelRes.getInstance().RID_precision);
		return Integer.valueOf(size).intValue();
	}

	public int getDatatypeScale() {
		String size = queryValue(MFWModelRes.getInstance().RID_scale);
		return Integer.valueOf(size).intValue();
	}

	public String getDatatypeName() {
		return queryValue(MFWModelRes.getInstance().RID_datatype);
	}

	public String getFormat() {
		return queryValue(MFWModelRes.getInstance().RID_format);
	}

	public String getCurrency() {
		return queryValue(MFWModelRes.getInstance().RID_currency);
	}

	public String getUsage() {
		return queryValue(MFWModelRes.getInstance().RID_usage);
	}
	
	public MetadataType getObjectType() {
		return MetadataType.QUERY_ITEM;
	}
	
	public boolean isFact() {
		return MetadataConstants.FACT.equals(getUsage());
	}

	public ILevel getLevel() {
		return null;
	}

	public IHierarchy getHierarchy() {
		return null;
	}
	
	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}

	public String getExpression(){
		// The flag is set after the query, so even a null result counts as fetched and
		// queryExpression is not repeated on later calls.
		if(!exprFetchedFromMFW4J){
			expression = queryExpression();
			exprFetchedFromMFW4J = true;
		}
		return expression;
	}
	
	/**
	 * return MFW4J tagged expression value.
	 */
	public String getTaggedExpression() {
		String taggedExpr = queryValue(MFWModelRes.getInstance().RID_expression);
		return taggedExpr;
	}
	
	public boolean isProperty(){
		// getUsage is not cached, so it may be queried twice here.
		return "attribute".equals(getUsage()) ||
			"identifier".equals(getUsage());
	}
	
	public boolean isBusinessKey(){		
		return getRoles().contains("_businessKey");
	}

	public IDataType getDataType() {
		if (dataType == null){
			IDataType localDataType = null;
			
			// DMR items trust the type calculated from the expression first and fall back to the
			// queried type, while other items do the reverse. For example, a non-DMR item whose
			// queried type is UNKNOWNTYPE gets the calculated type, and if that is also
			// UNKNOWNTYPE, UNKNOWNTYPE is stored.
			if (isDMR()){		
				localDataType = MetadataUtil.calculateExpressionDataType(this);
				if (localDataType == UnknownType.UNKNOWNTYPE){
					localDataType = queryDataType();
				}
			}else{
				localDataType = queryDataType();
				if (localDataType == UnknownType.UNKNOWNTYPE){
					localDataType = MetadataUtil.calculateExpressionDataType(this);
				}
			}
			
			dataType = localDataType;
		}
		
		// UNKNOWNTYPE stays cached so the lookup is not repeated, but callers receive it as null.
		if (dataType == UnknownType.UNKNOWNTYPE) {
			return null;
		} else {			
			return dataType;
		}
	}
	
	public String getUniqueName() {
		if (uniqueName == null) {
			uniqueName = queryValue(MFWModelRes.getInstance().RID_externalName);
		}
		return uniqueName;
	}
	
	protected MFWMultiRequestHandle getParentHandleSkipItemFolders() {
        MFWMultiRequestHandle parent = null;
        parent = this.getHandle().getParent();
        // The loop compares the name RID, so nested query item folders are skipped at any depth;
        // the result is null if the walk runs past the top.
        while ((parent != null) && (parent.getNameRID() == MFWModelRes.getInstance().RID_queryItemFolder)) {
            parent = parent.getParent();
        }
        return parent;
    }

	public String getName(){
		if (name == null) {
			name = queryName();
		}
		return name;
	}

	public String getDescription(){
		if (description == null) {
			description = queryDescription();
		}
		return description;
	}

	public String getScreenTip(){
		if (screenTip == null) {
			screenTip = queryScreenTip();
		}
		return screenTip;
	}
	
	public String getV5UniqueName(){
		if (v5UniqueName == null){
			// The name is built from the parent's V5 unique name, with folders skipped, and this
			// item's name is appended by UniqueNameGenerator.
			String parentName = ((MFWMetadata)getParentObjectSkipFolders()).getV5UniqueName();
		    v5UniqueName = UniqueNameGenerator.appendUniqueName(parentName, getName());
		}
		return v5UniqueName;
	}
	
	public String getID() {
		if (id == null) {
			id = queryValue(MFWModelRes.getInstance().RID_ID);
		}
		return id;
	}
	
	public String getExpressionOrExternalName(){
		String expr = getExpression();
		if (expr != null){
			return expr;
		}
		// The trimmed ID is used only when the expression is null; an empty expression string is
		// still returned as it is.
		return getID().trim();
	}
	
	public List<String> getRoles(){
		if (roles == null) {
			List<String> mfwRoles = new ArrayList<String>();
			
			// Each role handle is requested together with its name sub-property, and the role text
			// is then read from that handle's _Value entry, in handle order.
			MFWMultiRequestHandle[] roleNameHandles = queryHandles(MFWModelRes.getInstance().RID_role, new short[] { MFWModelRes.getInstance().RID_name });
			for (MFWMultiRequestHandle roleNameHandle : roleNameHandles) {
				String roleName = queryValue(roleNameHandle, MFWModelRes.getInstance().RID__Value);
				mfwRoles.add(roleName);
			}
			roles = mfwRoles;
		}
		
		return roles;
	}
	
	public boolean isCustomProperty(){
		// The same rule applies as for properties: exactly one intrinsic role means the item is
		// not custom.
		boolean intrinsic = ((getRoles().size() == 1) && RoleTypeEnum.isIntrinsic(getRoles().get(0)));
		return !intrinsic;
	}
	
	public IFacet getFacet() {
		throw new UnsupportedOperationException();
	}
	
	
	public boolean isHidden() {
		return super.isHidden();
	}
}
