/*
 * Calculation metadata belonging to a module, holding its expression, data type, usage, format and
 * search scopes. getExpression first rethrows any error recorded by setError, then prefers an
 * override from the module's metadata connection keyed by unique id, and only then uses the stored
 * expression. getConnection, getExpression and getIdForExpression all go through the parent
 * module, so setParentModule must be called before them or they throw NullPointerException. The
 * usage string decides isFact, isNamedSet and isUnknown. Many interface methods return fixed null
 * or false values.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.MetadataConstants;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.Set;

public class MoserCalculation extends MoserBaseMetadata implements ICalculation {
	protected MoserModule parentModule;
	private String v5UniqueName = null;
	protected String uniqueId = null;
	protected IDataType dataType = null;
	protected String expression = null;
	/**
	 * Private and never reassigned in this class, so getCalcType always returns "unknown".
	 */
	private String calcType = "unknown";
	private String regularAggregate = null;
	protected String usage = null;
	protected String format = null;
	private String currency = null;
	/**
	 * Once set, getExpression throws this same exception on every call until it is cleared with
	 * setError(null).
	 */
	protected XQERuntimeException error = null;
	protected MoserQuerySubject.SearchScope[] scopesForExpr = null;
	protected String splitRef;
	/**
	 * A Boolean so it can be unset; isRelativeTime treats null as false.
	 */
	protected Boolean isRelativeTime;

	/**
	 * objectType is set after the super call so that the CALCULATION type replaces whatever the
	 * base constructor leaves.
	 */
	public MoserCalculation(long id, String name, int location) {
		super(id, name, location);
		objectType = MetadataType.CALCULATION;
	}

	public MoserCalculation(long id, String name, String label, int location) {
		super(id, name, label, location);
		objectType = MetadataType.CALCULATION;
	}

	final public String getCalcType() {
		return this.calcType;
	}

	/**
	 * Always throws, whatever the arguments.
	 */
	public IXQEQueryNode getSet(PlanningEnvironment environment, MetadataConnection mdConnection, MDXQuery mdxQuery)
			throws com.norbevia.xqe.transformation.olap.XQEOlapPlanningException {
		throw new com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException(
				XQEMessageKeys.PLN_DoNotCallMethodOnNonNamedSet);
	}

	protected IMetadata bindMetadataToExternalNameInExpression(String uniqueName) {
		throw new com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException(
				XQEMessageKeys.PLN_DoNotCallMethodOnNonNamedSet);
	}

	public MetadataType getObjectType() {
		return MetadataType.CALCULATION;
	}

	public String getRegularAggregate() {
		return this.regularAggregate;
	}

	public BeanPropertySupport getBeanPropertySupport() {
		return null;
	}

	public String getUsage() {
		return this.usage;
	}

	public String getFormat() {
		return this.format;
	}

	public String getCurrency() {
		return this.currency;
	}

	public boolean isFact() {
		// A null usage gives false, because equals is called on the constant.
		return MetadataConstants.FACT.equals(getUsage());
	}

	/**
	 * @return true if the usage identifies this calculation as a named set
	 */
	public boolean isNamedSet() {
		return "namedSet".equals(getUsage());
	}

	/**
	 * @return true if the usage of this calculation is unknown
	 */
	public boolean isUnknown() {
		return "unknown".equals(getUsage());
	}

	/**
	 * Returns the connection's expression override for this calculation if one
	 * exists, otherwise the stored expression.
	 */
	public String getExpression() {
		// Checked before the override lookup, so a calculation with a recorded error never returns
		// an expression, not even an overridden one.
		throwIfError();
		MetadataConnection mc = getConnection();

		// Only a MoserMetadataConnection can supply an override; any other connection type falls
		// through to the stored expression.
		if (mc instanceof MoserMetadataConnection) {
			MoserMetadataConnection mmc = (MoserMetadataConnection) mc;
			String expr = mmc.getExpressionOverride(getUniqueID());
			if (expr != null) {
				return expr;
			}
		}

		return expression;
	}

	public void setExpression(String expr) {
		this.expression = expr;
	}

	public IDataType getDataType() {
		return this.dataType;
	}

	public String getUniqueID() {
		return uniqueId;
	}
	
	public void setUniqueID(String uid) {
		this.uniqueId = uid;
	}

	public int compareTo(Object o) {
		return doCompareTo(o);
	}

	public String getV5UniqueName() {
		return v5UniqueName;
	}

	public void setV5UniqueName(String v5UName) {
		v5UniqueName = v5UName;
	}

	@Override
	public Set<String> getAvailableProperties() {
		return null;
	}

	@Override
	public Object getProperty(String propertyName) {
		return null;
	}

	@Override
	public MetadataConnection getConnection() {
		// Throws NullPointerException when no parent module has been set.
		MoserModule theModule = getParentModule();
		return theModule.getMetadataConnection();
	}

	@Override
	public java.util.List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	/**
	 * @return null
	 */
	@Override
	public java.util.List<IMetadata> getChildMetadataObjects() {
		return null;
	}

	@Override
	public String getID() {
		// Same value as getUniqueID, so it is null until setUniqueID is called.
		return getUniqueID();
	}

	/**
	 * @return false
	 */
	@Override
	public boolean hasChildMetadataObjects() {
		return false;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public boolean isDMR() {
		return false;
	}

	/**
	 * @return false
	 */
	@Override
	public boolean isMFW() {
		return false;
	}

	/**
	 * always returns null
	 */
	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}

	@Override
	public boolean isAccessible() {
		return false;
	}

	/**
	 * The parent is not kept here; setParentModule is the only way this class records one.
	 */
	@Override
	public void setParentMetadataObject(IMetadata parent) {
		// Do nothing.

	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		return null;
	}

	/**
	 * @return null
	 */
	@Override
	public String getUniqueName() {
		return null;
	}

	/**
	 * @return the last recorded error that occurred when trying to create a set or
	 *         member
	 */
	public XQERuntimeException getError() {
		return error;
	}

	/**
	 * @param e the last recorded error that occurred when trying to create a set or
	 *            member
	 */
	public void setError(XQERuntimeException e) {
		this.error = e;
	}

	protected void throwIfError() {
		// Throws the stored instance itself, not a copy, so every caller sees the same exception
		// object.
		if (error != null) {
			throw error;
		}
	}

	/**
	 * Sets the parent module
	 */
	public void setParentModule(MoserModule m) {
		this.parentModule = m;
	}

	/**
	 * @return The parent module
	 */
	public MoserModule getParentModule() {
		return parentModule;
	}

	/**
	 * Builds the container-qualified id used to reference this calculation in
	 * expressions, or null if the parent module is not the connection's module.
	 */
	public String getIdForExpression() {
		MoserModule theModule = this.getParentModule();
		MoserMetadataConnection mc = theModule.getMetadataConnection();
		// This is a reference comparison. It returns null unless this calculation's module is the
		// very module object held by its own connection.
		if (theModule != mc.getModule()) {
			return null;
		}

		// For example, container "C", identifier "M" and name "Sales" give "C.M.Sales".
		return theModule.getContainer() + "." + theModule.getIdentifier() + "." + this.getName();
	}

	public void setRegularAggregate(String regAgg) {
		regularAggregate = regAgg;
	}

	public MoserQuerySubject.SearchScope[] getScopesForExpr() {
		return this.scopesForExpr;
	}

	public void setScopesForExpr(MoserQuerySubject.SearchScope[] s) {
		this.scopesForExpr = s;
	}

	public boolean isRelativeTime() {
		// Null and FALSE both give false.
		return Boolean.TRUE.equals(this.isRelativeTime);
	}
}
