/*
 * Wraps an embedded filter from the model, exposing its expression, application timing, security
 * objects and based-on entries to the query engine. Most getters read a property once and keep it
 * in a field, treating null as not yet fetched; the expression uses a separate flag so a null
 * expression is also kept. Child metadata is assembled from the security-object and based-on
 * lists, whose caches it fills on first use.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.ISecurityFilterBasedOn;
import com.norbevia.xqe.metadata.ISecurityObject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.List;

class MFWEmbeddedFilter extends MFWMetadata	implements
		IEmbeddedFilter {

	private String id = null;
	private boolean exprFetchedFromMFW4J = false;
	private String expression = null;
	private String applyAttribute = null;
	private FilterApplicationEnum applicationAttribute = null;
	List<ISecurityObject> securityObjects;
	List<ISecurityFilterBasedOn> securityFilterBasedOns;
	String viewRef = null;

	static final long serialVersionUID = 7647274105530911872L;
	
	MFWEmbeddedFilter(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
	{
		super(mfwConnection,mfwHandle);
	}
	
	///////////////////////////////////// IMetadata methods ///////////////////////////////////// 
	@Override
	public MetadataType getObjectType()
	{
		return MetadataType.EMBEDDED_FILTER;
	}
	@Override
	public String getApplyAttribute() {
		if ( applyAttribute == null ){
			
			// A null result leaves the field null, so the property is queried again on the next
			// call.
			applyAttribute = queryValue(MFWModelRes.getInstance().RID_apply);
		}
		return applyAttribute;
	}
	@Override
	public FilterApplicationEnum getApplicationAttribute() {
		if (applicationAttribute==null){
			// Defaults to BEFORE_AUTO_AGGREGATION; only the exact value "afterAutoAggregation"
			// switches it, so a missing value or one such as "AfterAutoAggregation" keeps the
			// default. The field is never null afterwards, so the lookup runs once.
			applicationAttribute= IEmbeddedFilter.FilterApplicationEnum.BEFORE_AUTO_AGGREGATION;
			String defApplication = queryValue(MFWModelRes.getInstance().RID_application);
			if (null!=defApplication){
				if (defApplication.equals("afterAutoAggregation")){
					applicationAttribute = FilterApplicationEnum.AFTER_AUTO_AGGREGATION;
				}
			}
		}
		return applicationAttribute;
	}

	@Override
	public String getExpression() {
		if (!exprFetchedFromMFW4J){
			expression=queryExpression();
			exprFetchedFromMFW4J=true;
		}
		return expression;
	}
	
	@Override
	public List<ISecurityFilterBasedOn> getSecurityFilterBasedOn() {
		if (securityFilterBasedOns==null){
			List<ISecurityFilterBasedOn> securityFilterBasedOnList = CollectionCast.downcast(
					queryMetadata(MFWModelRes.getInstance().RID_basedOn), IMetadata.class, 
						ISecurityFilterBasedOn.class);
			securityFilterBasedOns = securityFilterBasedOnList;
		}
		return securityFilterBasedOns;
	}

	@Override
	public List<ISecurityObject> getSecurityObject() {
		if (securityObjects ==null){
			List<ISecurityObject> securityObjectList = CollectionCast.downcast(
					queryMetadata(MFWModelRes.getInstance().RID_securityObject), IMetadata.class, 
					ISecurityObject.class);
			securityObjects = securityObjectList;
		}
		return securityObjects;
	}
	@Override
	public String toString() 
	{
		// Returns the class name with a fixed suffix, for example
		// com.norbevia.xqemfw4j.MFWEmbeddedFilter.0xunknown, without reading any model property.
		String cn = this.getClass().getName() + ".0xunknown";
		return cn;
	}
	@Override
	public String getID()
	{
		if (this.id == null)
		{
			this.id  = queryValue(MFWModelRes.getInstance().RID_ID);
		}
		
		return this.id;
	}
	/**
	* @return {MFWEmbeddedFilter-> XQE IEmbeddedFilter's} child metadata objects.
	*/
	@Override
	public List<IMetadata> getChildMetadataObjects()
	{
		if (childMetadataObjects==null){
			// Security objects come before based-on entries; the combined list is stored in the
			// inherited childMetadataObjects field and reused on later calls.
			ArrayList<IMetadata> children = new ArrayList<IMetadata>();
			children.addAll(getSecurityObject());
			children.addAll(getSecurityFilterBasedOn());		
			childMetadataObjects = children;
		}
		return childMetadataObjects;
	}

	@Override
	public IMetadata getRefObject() {
		// Not cached: each call reads the refobj value and binds it anew, and a missing value
		// returns null instead of binding.
		String refObj = queryValue(MFWModelRes.getInstance().RID_refobj);	
		if (refObj==null){
			return null;
		}
		else{
			return getConnection().bindMetadataReference(refObj);
		}
	}
	@Override
	public String getModelViewReference() {
		if (viewRef==null){
			String viewRefValue = queryValue(MFWModelRes.getInstance().RID_viewref);
			viewRef = viewRefValue;
		}
		return viewRef;
	}
	
}
