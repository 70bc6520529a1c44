package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.IVirtualDimension;
import com.norbevia.xqe.metadata.MetadataBindingException;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the result of binding one metadata reference, member unique name or variable; every field
 * stays null until one of the bind methods fills it.
 */
public class MAMetadataItem {

	private IMetadata metadata;

	private IHierarchy hierarchy;

	private ILevel level;

	private IDimension dimension;

	private ICube cube;

	private String memberUniqueName;
	private ICube variableCube;
	private IVariable variable;
	private String keyDate;
	private DateValue validFrom;
	private DateValue validTo;
	
	

	public MAMetadataItem() {
		metadata = null;
		hierarchy = null;
		level = null;
		dimension = null;
		cube = null;
		memberUniqueName = null;
		variableCube = null;
		variable = null;
		keyDate = null;
		validFrom = null;
		validTo = null;
	}

	static final String OPEN_BRACKET = "[";

	static final String MUN_SEPARATOR = "].[";

	static final String CLOSE_BRACKET = "]";

	static final int THREE = 3;

	public void bindInModel(PlanningEnvironment planningEnvironment,
			String identifier) {

		// Get mdProvider
		MetadataConnection mdConnection = planningEnvironment
				.getMetadataConnection();

		// Call mdProvider to get metadata item
		// this may throw MetadataBindingException
		MetricsService.startCollectingMetric(planningEnvironment
				.getRequestEnvironment(), "mfwRequest");
		// If bindMetadataReference throws, endCollectingMetric below is never reached, so the
		// "mfwRequest" metric is left open.
		try {
			metadata = mdConnection.bindMetadataReference(identifier);
		} catch (MetadataBindingException ex) {
			// MetadataBindingException is rethrown unchanged so callers see it rather than the
			// generic invalid identifier error used for every other failure.
			throw ex;
		} catch (Throwable t) {
			throw new XQERuntimeException(
					XQEMessageKeys.PVD_InvalidProviderIdentifier, t, identifier);
		}
		MetricsService
				.endCollectingMetric(planningEnvironment.getRequestEnvironment(),
						"mfwRequest");
		// A provider that answers with null is treated the same as a failed bind.
		if (null == metadata) {
			throw new XQERuntimeException(
					XQEMessageKeys.PVD_InvalidProviderIdentifier, identifier);
		}

		// Get stuff based on metadata type
		if (metadata instanceof IDimension) {
			// A dimension has no level or hierarchy of its own, so only dimension and cube are set
			// on this branch.
			dimension = (IDimension) metadata;
		} else {
			level = MetadataUtil.getLevel(metadata);
			hierarchy = MetadataUtil.getHierarchy(metadata);
			// Without a hierarchy, dimension stays null and isMeasuresDimension returns false.
			if (hierarchy != null) { // get dimension for level or measure
				dimension = hierarchy.getDimension();
			}
		}
		cube = MetadataUtil.getCube(metadata);

	} // end bindInModel

	public void bindMUNInModel(PlanningEnvironment environment,
			String norbeviaMUN) {

		// mdProvider can only bind the left part of MUN
		// Therefore, we must separate this part of MUN
		String leftPart = UniqueNameGenerator
				.extractLeftPartFromNorbeviaMUN(norbeviaMUN);
		String rightPart = null;

		// This call sets the metadata, hierarchy, cube, etc. for the
		// provided left part of the MUN
		bindInModel(environment, leftPart);

		// metadata cannot be null here, since bindInModel throws instead of leaving it unset.
		if (metadata.isDMR()) {
			// For DMR the logical (right) part is used
			rightPart = UniqueNameGenerator
					.extractLogicalPartFromNorbeviaMUN(norbeviaMUN);
		} else {
			// Otherwise the physical (right) part is used
			rightPart = UniqueNameGenerator
					.extractPhysicalPartFromNorbeviaMUN(norbeviaMUN);
		}
		// Build the member unique name passed to the provider
		memberUniqueName = UniqueNameGenerator
				.createProviderMemberUniqueName(hierarchy, rightPart);

	} // end bindMUNInModel

	/**
	 * Binds a variable named "name", "cube.name" or "model.cube.name" and sets variable,
	 * variableCube, dimension and hierarchy; throws when nothing matches.
	 */
	public void bindSAPVariableInModel(PlanningEnvironment planningEnvironment,
			String identifier) {
		
		String variableName = null;
		String cubeName = null;
		String datasourceName = null;
		IVariable variableWithoutDimension = null;
		ICube variableWithoutDimensionCube = null;
		String[] parts = null;
		
		try {
			// Split the identifier into its parts.
			parts = UniqueNameParser.parse(identifier);
		} catch (Exception e) {
			throw new XQERuntimeException(
					XQEMessageKeys.PVD_InvalidProviderIdentifier, e, identifier);
		}
		
		// We should have 1 to 3 parts on the name: 
		// 1) name 				 -> find the variable with this name
		// 2) cube.name          -> find the variable with this name and in a cube "cube"
		// 3) model.cube.name    -> find a variable with this name and in a cube "cube" and in a model "model"
		if (parts.length < 1 || parts.length > 3) {
			throw new XQERuntimeException(
					XQEMessageKeys.PVD_InvalidProviderIdentifier, identifier);
		}
		
		// Example: "M.C.V" gives variableName "[V]", cubeName "[C]" and datasourceName "M"; the
		// model name is compared without brackets.
		variableName = '[' + parts[parts.length - 1] + ']';
		if (parts.length >= 2) {
			cubeName = '[' + parts[parts.length - 2] + ']';
		}
		if (parts.length == 3) {
			datasourceName  = parts[0]; 
		}

		// Now search for a variable in a cube
		Iterator<ICube> cubeIter = Arrays.asList(planningEnvironment.getMetadataConnection().getCubes()).iterator();
		while (cubeIter.hasNext()) {
			ICube aCube = cubeIter.next();
			Iterator<IVariable> variables = aCube.getVariables().iterator();
			
			while (variables.hasNext()) {
				IVariable aVariable = variables.next();
			
				if (variableName != null && aVariable.getUniqueName().equals(variableName) &&
					(cubeName == null || aCube.getName().equals(cubeName))	&&
					(datasourceName == null || aCube.getModelDataSource().getName().equals(datasourceName)))
				{
					if (aVariable.getDimension() != null) {
						// I have variable that matches my criteria, so lets start by that
						this.variable = aVariable;
						variableCube = aCube;
						// This break only leaves the variable loop, so the cube loop goes on, and
						// a later cube with a matching variable that has a dimension replaces this
						// one; the last such match wins.
						break;
					}
					else if (variableWithoutDimension == null) {
						// remember the first match without a dimension as a fallback
						variableWithoutDimension = aVariable;
						variableWithoutDimensionCube = aCube;
					}
				}
			}
		}
		
		// A match with a dimension always wins over the fallback, even when the fallback was found
		// first.
		if (variable == null) {
			this.variable = variableWithoutDimension;
			this.variableCube = variableWithoutDimensionCube;
		}
	
		if (variable != null) {
			String dimensionUName = variable.getDimensionUniqueName();
			
			// for now search in the variable's cube
			dimension = variableCube.getDimension(dimensionUName);
			if (dimension == null) {
				// When the cube has no direct dimension, the queried one is cast to
				// IVirtualDimension to reach the hierarchy.
				dimension = variableCube.queryDimension(dimensionUName);
				
				String hierMUN = variable.getHierarchyUniqueName();
				if (hierMUN != null) {
					hierarchy = ((IVirtualDimension)dimension).queryHierarchy(hierMUN);
				}
			} 
			else {
				hierarchy = variable.getHierarchy();
			}	
						
			return;
		}
		else {
			throw new XQERuntimeException(
					XQEMessageKeys.PVD_InvalidProviderIdentifier, identifier);
		}
	}	

	/**
	 * With no variable name, only the part of the right part after the first "].[" is kept;
	 * otherwise the variable is bound first so its hierarchy can build the member unique name.
	 */
	public void bindMUNWhenDimMissingInModel(PlanningEnvironment planningEnvironment,
			String norbeviaMUN, String varName) {

		
		try {
			
			String rightPart = UniqueNameGenerator
					.extractRightPartFromNorbeviaMUN(norbeviaMUN);
	
			if (varName == null) {
			
				int index = rightPart.indexOf(MUN_SEPARATOR);
				if (index != -1) {
					// The -1 keeps the opening bracket: for "[A].[B]" the result is "[B]".
					memberUniqueName = rightPart.substring(
						index + MUN_SEPARATOR.length() - 1,
						rightPart.length());
				}
			}
			else {
	
				// This call sets the variable, dimension and hierarchy
				// for the given variable name
				bindSAPVariableInModel(planningEnvironment, varName);
			
				if(rightPart != null) {
					// Build the member unique name passed to the provider
					memberUniqueName = UniqueNameGenerator
						.createProviderMemberUniqueName(hierarchy, rightPart);
				}
				else if (norbeviaMUN != null && norbeviaMUN.startsWith(OPEN_BRACKET) && norbeviaMUN.endsWith(CLOSE_BRACKET) &&
						 1 == StringUtils.countMatches(norbeviaMUN, MUN_SEPARATOR)) {
					// A MUN with exactly one separator is passed to the provider as is
					this.memberUniqueName = norbeviaMUN;
				}
			}
		}
		catch (Exception e) {
			// Any failure, including one from bindSAPVariableInModel, is rewrapped with the MUN as
			// the identifier.
			throw new XQERuntimeException(
				XQEMessageKeys.PVD_InvalidProviderIdentifier,
				 e, norbeviaMUN);
		}
		
	} // end bindMUNWhenDimMissingInModel

	public IMetadata getMetadata() {
		return metadata;
	}

	public IHierarchy getHierarchy() {
		return hierarchy;
	}

	public ILevel getLevel() {
		return level;
	}

	public IDimension getDimension() {
		return dimension;
	}

	public boolean isMeasuresDimension() {
		if (dimension != null) {
			return dimension.isMeasuresDimension();
		}
		return false;
	}

	/**
	 * A bound variable's cube takes precedence over the cube found through the metadata item.
	 */
	public ICube getCube() {
		if (variableCube != null) {
			return variableCube;
		}
		else {
			return cube;
		}
	}
	
	public IVariable getVariable() {
		return variable;
	}

	public IModelDataSource getDatasource() {
		if (getCube() != null) {
			return getCube().getModelDataSource();
		}
		return null;
	}
	
	public String getMemberUniqueName() {
		return memberUniqueName;
	}

	public String getKeyDate() {
		return keyDate;
	}
	
	public DateValue getValidFromDate() {
		return validFrom;
	}

	public DateValue getValidTo() {
		return validTo;
	}
	

	/**
	 * Does nothing without a hierarchy; otherwise keyDate, validFrom and validTo are all set
	 * together.
	 */
	public void setKeyDate(PlanningEnvironment environment){
		if ( null== hierarchy) {
			return;
		}
		
		DateValue fromDate = DataValueFactory.createDateValue();
		fromDate.set(hierarchy.getProperty("Valid_From"));
		DateValue toDate = DataValueFactory.createDateValue();
		toDate.set(hierarchy.getProperty("Valid_To"));
		
		IModelDataSource modelDS = environment.getMADataSource();
		IDataSource dataSource = environment.getExecutionEnvironment().getDataSourceByModelName( modelDS.getName());
		IDataSourceCapabilities capabilities = dataSource.getCapabilities(); 
		// Whether the key date is derived from Valid_From depends on the data source supporting
		// "use.valid.from".
		keyDate = MetadataUtil.getKeydateWithConfig(fromDate, toDate, capabilities.isSupported("use.valid.from"));
		validFrom = fromDate;
		validTo = toDate;
					
	}

	/**
	 * Depth "2", or with no Depth a "RootMembers" hint, means root members only; with no member
	 * unique name, a bound level still forces a descendant search.
	 */
	public boolean searchWithDescendants(final MAMetadataQuery maMetadataQuery) {
		boolean withDescendents = true;

		final String depthValue = (String) maMetadataQuery
				.getPropertyValue("Depth");
		if (null == depthValue) {
			// node type of the MA query hint children
			final IXQEQueryNode maQueryHint[] = maMetadataQuery
					.getChildrenOfType(MANodeTypeEnum.MA_QUERY_HINT);
			for (final IXQEQueryNode child : maQueryHint) {
				final String hint = (String) child
						.getPropertyValue("value");
				if (null != hint && hint.equals("RootMembers")) {
					withDescendents = false;
					break;
				}
			}
		} else if (depthValue.equals("2")) {
			withDescendents = false;
		}
		if (getMemberUniqueName() != null) {
			return withDescendents;
		}
		return withDescendents || null != getLevel();
	}
}
