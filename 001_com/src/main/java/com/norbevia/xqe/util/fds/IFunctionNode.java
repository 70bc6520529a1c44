package com.norbevia.xqe.util.fds;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IFunctionNode {
	
	/**
	 * The order matters: consolidateQosLevels compares against UNSPECIFIED by ordinal.
	 */
	static enum FDSQoSLevelEnum { // after UNSPECIFIED, decreasing order in restrictiveness
		UNSPECIFIED,
		UNAVAILABLE,
		RESTRICTED,
		LIMITED,
		OK;
	}
	
	public static enum FDSFunctionTypeEnum {
		UNKNOWN(0), 
		GROUP(1), 
		FUNCTION(2), 
		SUMMARY(3),
		OPERATOR(4), 
		LITERAL(5),
		OPERATION(6), 
		FORMAT(7), 
		/**
		 * FT_LAST shares FORMAT's number but is its own constant, with ordinal 8.
		 */
		FT_LAST(FORMAT.getOrdinal());
		private static final Map<String, FDSFunctionTypeEnum> LOOKUP_ENUM_MAP = new HashMap<String, FDSFunctionTypeEnum>();
		static {
	        for (FDSFunctionTypeEnum fdEnum : EnumSet.allOf(FDSFunctionTypeEnum.class)) {
	            // Keys are lowercase names, so lookup matches only lowercase input. For example,
	            // "function" finds FUNCTION, but "Function" gives UNKNOWN.
	            LOOKUP_ENUM_MAP.put(fdEnum.name().toLowerCase(), fdEnum);
	        }
	    }
		/**
		 * The int argument is discarded, and getOrdinal returns the enum's declaration index.
		 */
		private FDSFunctionTypeEnum(int ordinal) {}
		public int getOrdinal() {
			return ordinal();
		}
	    /**
	     * Never returns null. Unknown names and null map to UNKNOWN, since HashMap accepts a null
	     * key.
	     */
	    public static FDSFunctionTypeEnum lookup(String name) {
	    	FDSFunctionTypeEnum res = FDSFunctionTypeEnum.LOOKUP_ENUM_MAP.get(name);
	     	if (res == null) {
	     		return FDSFunctionTypeEnum.UNKNOWN;
	     	}
	    	return res;
	    }
	}

	public abstract boolean isGroup();
	
	public abstract ArrayList<IFunctionNode> getChildren();
	
	public abstract String getCanonical();
	
	public abstract String getCanonicalExpression();
	
	public abstract IFunctionDLL getDLL();
	
	public abstract String getId();
	
	/**
	 * Each {@link IFunctionNode} has a unique nonlocalized name.
	 * 
	 * @return the nonlocalized internal FDS name for this {@link IFunctionNode}
	 */
	public abstract String getName();
	
	public abstract FDSDataTypeEnum getReturnType();
	
	public abstract String getFormatType();
	
	public abstract String getUsage();
	
	public abstract String getTip();
	
	public abstract FDSFunctionTypeEnum getType();
	

	/**
	 * Returns the syntax of the Canonical Function.
	 * 
	 * @return the syntax of the Canonical Function.
	 */
	public abstract String getSyntax();
	
	/**
	 * Returns the parameter types for this function.
	 * 
	 * @return the parameter types for this function, of type List<String>.
	 */
	public abstract List<String> getParameterTypes();
	
	public abstract ArrayList<IFunctionParameter> getParameters();
	
	public abstract FDSQoSLevelEnum getQoSLevel();
	
	public abstract String getProperty(String propName);
	
	/**
	 * @param id
	 *            The model data source interface ID.
	 */
	public abstract boolean mayBeSupportedByAnotherModelDatasourceInterfaceID(
			final String id);

	public abstract boolean isMemberRelativeFunction();
	
	/**
	 * Returns whether a node is supported by a particular model datasource
	 * interface ID or no.
	 * 
	 * @param id
	 *            A valid model datasource interface ID.
	 * @return true if supported, false otherwise.
	 */
	public abstract boolean isSupportedByModelDatasourceInterfaceID(
			final String id);
	
	/**
	 * Adds an Application Group.
	 * 
	 * @param appGroupName appGroupName, String, e.g. "BI_Tool_Specific_Functions"
	 * @param appGroupDisplayName appGroupDisplayName, String e.g.
	 *            "BIStudio-specific".
	 * @return The node corresponding to the new app group.
	 */
	public abstract IFunctionNode addAppGroup(final String appGroupName,
			final String appGroupDisplayName);
	
	/**
	 * Adds an application function to the given app group
	 * 
	 * @param appFunctionName
	 *            The name of the function, e.g.,
	 *            'Expression.CONTAINS_ALL'.
	 * @param appFunctionDisplayName
	 *            The display name, e.g., 'Contains All'
	 * @param parentNode
	 *            The parent node.
	 * @return IFunctionNode The newly added node.
	 */
	public abstract IFunctionNode addAppFunction(final String appFunctionName,
			final String appFunctionDisplayName, final IFunctionNode parentNode);
	
	/**
	 * This method determines if the function has the same parameter types as
	 * the function pass in.
	 * 
	 * @param func
	 *            The function you want to compare.
	 * 
	 * @return true If the function has the same parameter types. Otherwise
	 *         false.
	 */
	public abstract boolean hasSameParameters(final IFunctionNode func);
	
	public abstract List<IFunctionDefinition.ParameterMismatch> matchParameters(final List<FDSDataTypeEnum> expressionParameterTypes);
	
}
