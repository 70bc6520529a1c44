/*
 * Presents an ICalculation as a Metadata object by copying its descriptive properties into the
 * inherited fields once, at construction, and delegating everything else to the wrapped
 * calculation. Getters for caption, data type, description, parent, unique ID, unique name, V5
 * unique name and name return those copies, so they keep the values read at construction.
 * Expression, properties, connection, children and comparison are asked of the calculation on
 * every call.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Metadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.olap.XQEOlapPlanningException;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;
import java.util.Set;

/**
 * Wraps a calculation.
 * 
 */
public class CalculationWrapper extends Metadata implements ICalculation {

	/**
	 * Guards initialiseProperties so the copy runs only once, even if it is called again after
	 * construction.
	 */
	private boolean initialisedProperties;
	private ICalculation calculation;
	
	/**
	 * @param newCalc the wrapped calculation
	 */
	public CalculationWrapper(ICalculation newCalc) {
		super();
		calculation = newCalc;
		// Runs in the constructor, so the copied fields are filled before any getter can be called
		// on the new wrapper.
		initialiseProperties();
	}

	/**
	 * @see com.norbevia.xqe.metadata.ICalculation#getExpression()
	 */
	public String getExpression() {
		return calculation.getExpression();
	}
	/**
	 * Synchronized together with the flag check so concurrent callers cannot copy twice; it also
	 * sets the inherited initialised flag.
	 */
	protected synchronized void initialiseProperties() {
		if (initialisedProperties) return;

		// The connection is stored here as well, though getConnection below reads it from the
		// calculation on each call.
		setConnection(calculation.getConnection());
		this.dataType = calculation.getDataType();
		this.caption = calculation.getCaption();
		this.description = calculation.getDescription();
		this.v5UniqueName = calculation.getV5UniqueName();
		this.name = calculation.getName();
		this.uniqueID = calculation.getUniqueID();
		this.uniqueName = calculation.getUniqueName();
		this.parentObject = calculation.getParentObject();
		this.initialised = true;

		initialisedProperties = true;
	}
	
	public String toString() {
		return getUniqueName();
	}

	public Object getProperty(String name) {
		return calculation.getProperty(name);
	}

	public MetadataType getObjectType() {
		return calculation.getObjectType();
	}

	public String getCalcType() {
		return calculation.getCalcType();
	}

	public String getRegularAggregate() {
		return calculation.getRegularAggregate();
	}

	public IXQEQueryNode getSet(PlanningEnvironment planEnv,
			MetadataConnection conn, MDXQuery query)
			throws XQEOlapPlanningException {
		return calculation.getSet(planEnv, conn, query);
	}

	public String getUsage() {
		return calculation.getUsage();
	}

	public String getFormat() {
		return calculation.getFormat();
	}

	public String getCurrency() {
		return calculation.getCurrency();
	}

	public boolean isFact() {
		return calculation.isFact();
	}

	public Set<String> getAvailableProperties() {
		return calculation.getAvailableProperties();
	}

	public BeanPropertySupport getBeanPropertySupport() {
		return calculation.getBeanPropertySupport();
	}

	public String getCaption() {
		return caption;
	}

	public List<IMetadata> getChildMetadataObjects() {
		return calculation.getChildMetadataObjects();
	}

	public MetadataConnection getConnection() {
		return calculation.getConnection();
	}

	public IDataType getDataType() {
		return dataType;
	}

	public String getDescription() {
		return description;
	}

	public IMetadata getParentObject() {
		return parentObject;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getV5UniqueName() {
		return v5UniqueName;
	}

	public boolean hasChildMetadataObjects() {
		return calculation.hasChildMetadataObjects();
	}

	/**
	 * Ordering is decided by the wrapped calculation, with the other object passed on unchanged.
	 */
	public int compareTo(Object o) {
		return calculation.compareTo(o);
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the same object that was passed to the constructor.
	 */
	public ICalculation getWrappedCalculation() {
		return calculation;
	}
	
}
