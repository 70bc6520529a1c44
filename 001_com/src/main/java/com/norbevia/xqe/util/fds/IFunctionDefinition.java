package com.norbevia.xqe.util.fds;

import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTFunction;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.fds.IFunctionNode.FDSQoSLevelEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public interface IFunctionDefinition
{
	static enum InterfaceIDType
	{
		eRelationalInterfaceIDs,
		eMultidimensionalInterfaceIDs,
		eAll;
	}
	
	/**
	 * Class util<br>
	 *  Encapsulates any helper methods required for this interface implementations.
	 */
	public static class Util
	{
		public static FDSDataTypeEnum getFunctionReturnType(String fname)
		{
			return FunctionDefinition.getFunctionReturnType(fname);
		}

		public static String getFunctionFormatType(String fname)
		{
			return FunctionDefinition.getFunctionFormatType(fname);
		}

		public static String getFunctionFormatTypeBasedOnVendorID(
				String fname, MetadataConnection mdc)
		{
			return FunctionDefinition.getFunctionFormatTypeBasedOnVendorID(fname, mdc);
		}

		public static String getFormatForSpec(String formatSpec)
		{
			return FunctionDefinition.getFormatForSpec(formatSpec);
		}

		/**
		 * Merges two QoS levels into the more restrictive result. If the existing level is
		 * UNSPECIFIED, the new level is taken unchanged. Otherwise, any pair that includes
		 * UNAVAILABLE or RESTRICTED gives RESTRICTED, except UNAVAILABLE with UNAVAILABLE, which
		 * stays UNAVAILABLE. For example, LIMITED with OK gives LIMITED, and OK with UNAVAILABLE
		 * gives RESTRICTED.
		 */
		static FDSQoSLevelEnum consolidateQosLevels(FDSQoSLevelEnum existingQosLevel, FDSQoSLevelEnum newQosLevel)
		{
			// Relies on UNSPECIFIED being declared first in FDSQoSLevelEnum, so it is the only
			// value that compares <= 0 against it.
			if(existingQosLevel.compareTo(FDSQoSLevelEnum.UNSPECIFIED) <= 0)
			{
				return newQosLevel;
			}

			// Stays UNAVAILABLE when the inner switch has no case for newQosLevel, for example
			// when newQosLevel is UNSPECIFIED.
			FDSQoSLevelEnum resultVal = FDSQoSLevelEnum.UNAVAILABLE;
			switch(existingQosLevel)
			{
				// UNAVAILABLE combined with any usable level becomes RESTRICTED, not UNAVAILABLE.
				case UNAVAILABLE:
					switch(newQosLevel)
					{
						case UNAVAILABLE:
							resultVal = FDSQoSLevelEnum.UNAVAILABLE;
							break;
						case RESTRICTED:
						case LIMITED:
						case OK:
							resultVal = FDSQoSLevelEnum.RESTRICTED;
							break;
					}
					break;
				// RESTRICTED is kept whatever the new level is.
				case RESTRICTED:
					resultVal = FDSQoSLevelEnum.RESTRICTED;
					break;
				case LIMITED:
					switch(newQosLevel)
					{
						case UNAVAILABLE:
						case RESTRICTED:
							resultVal = FDSQoSLevelEnum.RESTRICTED;
							break;
						case LIMITED:
						case OK:
							resultVal = FDSQoSLevelEnum.LIMITED;
							break;
					}
					break;
				// Reached only for OK, because UNSPECIFIED already returned above.
				default:
					switch(newQosLevel)
					{
						case UNAVAILABLE:
						case RESTRICTED:
							resultVal = FDSQoSLevelEnum.RESTRICTED;
							break;
						case LIMITED:
							resultVal = FDSQoSLevelEnum.LIMITED;
							break;
						case OK:
							resultVal = FDSQoSLevelEnum.OK;
							break;
					}
					break;
			}

			return resultVal;
		}
		
		/**
		 * This is an instance method, unlike the other helpers, so it needs a Util instance.
		 */
		Set<String> getInterfaceIDs(InterfaceIDType idType)
		{
			return FunctionDefinition.getInterfaceIDs(idType);
		}

		static boolean isInterfaceIDSupported(InterfaceIDType interfaceIDType, String interfaceID)
		{
			return FunctionDefinition.isInterfaceIDSupported(interfaceIDType, interfaceID);
		}
	}
	
	/**
	 * Class Factory<br>
	 *  Simple factory to create instances of IFunctionDefinition.
	 * 
	 */
	public static final class Factory {
		/**
		 * Each call builds a new FunctionDefinition, and it resolves localized values for the
		 * given locale.
		 */
		public static IFunctionDefinition create(Locale desiredLocale) {
			FunctionDefinition fd = new FunctionDefinition(desiredLocale);
			return fd;
		}
		
		/**
		 * Builds a definition with no locale argument.
		 */
		public static IFunctionDefinition createFDAllLocales() {
			FunctionDefinition fd = new FunctionDefinition();
			return fd;
		}
	}
	
	/**
	 * Kind of match found when looking up a function by name and parameter types.
	 */
	static enum MatchTypeEnum
	{
		EXACT,
		NAME,
		NAME_COUNT;
	}
	
	/**
	 * Describes a parameter that does not match the expected parameter of a function.
	 */
	public static final class ParameterMismatch
	{
		private int position;
		private IFunctionParameter expectedParameter;
		private boolean olapParameter;

		ParameterMismatch(int thePosition, IFunctionParameter theExpectedParameter, boolean isOLAPParameter)
		{
			position = thePosition;
			expectedParameter = theExpectedParameter;
			olapParameter = isOLAPParameter;
		}

		public int getPosition()
		{
			return position;
		}

		public IFunctionParameter getExpectedParameter()
		{
			return expectedParameter;
		}

		public boolean isOLAPParameter()
		{
			return olapParameter;
		}
	}
	
	/**
	 * Holds the best function match found so far; an exact match wins over a
	 * name and count match, which wins over a name-only match.
	 */
	public static final class MatchedFunction
	{
		private IFunctionNode functionNode = null;
		private MatchTypeEnum matchType = null;
		private List<ParameterMismatch> parameterMismatches = null;
		private int parameterCount;

		MatchedFunction()
		{
		}

		/**
		 * Once an exact match is stored, later exact matches are ignored, so the first exact match
		 * wins.
		 */
		public void addExactMatch(IFunctionNode theFunctionNode)
		{
			if(getMatchType() != MatchTypeEnum.EXACT)
			{
				setMatchType(MatchTypeEnum.EXACT);
				setFunctionNode(theFunctionNode);
			}
		}

		/**
		 * Replaces only a name match or no match, so the mismatch list always belongs to the
		 * stored node.
		 */
		public void addNameCountMatch(IFunctionNode theFunctionNode, List<ParameterMismatch> theParameterMismatches)
		{
			if(getMatchType() != MatchTypeEnum.NAME_COUNT && getMatchType() != MatchTypeEnum.EXACT)
			{
				setMatchType(MatchTypeEnum.NAME_COUNT);
				setFunctionNode(theFunctionNode);
				setParameterMismatches(theParameterMismatches);
			}
		}

		/**
		 * Kept only while nothing has matched yet. The parameter count is recorded only for this
		 * match type and otherwise stays 0.
		 */
		public void addNameMatch(IFunctionNode theFunctionNode, int theParameterCount)
		{
			if(getMatchType() == null)
			{
				setMatchType(MatchTypeEnum.NAME);
				setFunctionNode(theFunctionNode);
				setParameterCount(theParameterCount);
			}
		}

		private void setFunctionNode(IFunctionNode theFunctionNode)
		{
			functionNode = theFunctionNode;
		}

		public IFunctionNode getFunctionNode()
		{
			return functionNode;
		}

		private void setMatchType(MatchTypeEnum theMatchType)
		{
			matchType = theMatchType;
		}

		public MatchTypeEnum getMatchType()
		{
			return matchType;
		}

		public boolean hasMatch()
		{
			return getMatchType() != null;
		}

		private void setParameterMismatches(List<ParameterMismatch> theParameterMismatches)
		{
			parameterMismatches = theParameterMismatches;
		}

		/**
		 * Returns null unless the stored match is NAME_COUNT.
		 */
		public List<ParameterMismatch> getParameterMismatches()
		{
			return parameterMismatches;
		}

		private void setParameterCount(int theParameterCount)
		{
			parameterCount = theParameterCount;
		}

		public int getParameterCount()
		{
			return parameterCount;
		}
	}
	
	public abstract void showOnlyDimensional();
	
	public abstract void showHidden();
	
	/**
	 * Adds a context filter.
	 * @param contextFilter
	 */
	public abstract void addContextFilter(String contextFilter);
	
	public abstract void addModelDatasourceQueryTypeFilter(String queryType);
	
	public abstract void addModelDatasourceInterfaceIDFilter(String interfaceID);
	
	/**
	 * Filter by this function type
	 * 
	 * @param type
	 */
	public abstract void addTypeFilter(String type);
	
	public abstract void addVendorFunctionSetFilter(String vendorFunctionSetID);
	
	public abstract void addContextFiltersForCQE();
	
	/**
	 * Given an ID, returns the function matching this ID.
	 * @param id Id of the function
	 * @return IFunctionNode, <code>null</code> node may be returned.
	 */
	public abstract IFunctionNode findById(final String id);
	
	
	/**
	 * Given a function name, returns the first function matching this name.
	 * @param name Function name to look for.
	 * @return IFunctionNode, <code>null</code> if no function was found.
	 */
	public abstract IFunctionNode findByName(final String name);
	
	/**
	 * Given a function name, search for all functions with the given name.
	 * 
	 * @param fname
	 *            The function name to be searched.
	 * 
	 * @return A list of all the functions matching the name; <code>null</code>
	 *         if no match was found.
	 */
	public abstract ArrayList<IFunctionNode> findFuncListByName(
			final String fname);

	/**
	 * Given a function name, find all the IFunctionNode that matches the
	 * function name, and return the IFunctionNode that has the same data types
	 * for the Expression.
	 * 
	 * @param fname
	 *            The function name to be checked.
	 * @param parameterTypes
	 *            The expression's parameter types.
	 * @return the best function match found.
	 */
	public abstract MatchedFunction findFuncListByNameAndParameterTypes(
			final ASTFunction expression, final String fname,
			final List<FDSDataTypeEnum> parameterTypes,
			final boolean supportsOLAP);
	
	/**
	 * Retrieves the function DLLs.
	 *  
	 * @exclude
	 * 
	 * @return an ArrayList of DLL instances
	 */
	public abstract ArrayList<IFunctionDLL> getDLLs();
	
	/**
	 * Returns the Locale used to resolve any localized value.
	 * 
	 * @exclude
	 * @return a Locale instance
	 */
	public abstract Locale getEffectiveLocale();


	/**
	 * Returns the TreeSet containing all the supported locale names by the currently loaded FDS.
	 * 
	 * @exclude
	 * @return the supported locale names.
	 */
	public abstract TreeSet<String> getSupportedLocaleNames();
	
	/**
	 * Fills the given lists with the supported Vendor Function Set IDs
	 * and their associated names.
	 * @exclude
	 */
	public abstract void getSupportedVendorFunctionSets(
			ArrayList<String> ids, ArrayList<String> names);
	
	/**
	 * Returns the VendorFunctionSet Display Name associated to an ID.
	 * @param id	The function set id, for which the name is desired.
	 * @return visible name of the ID
	 */
	public abstract String getVendorFunctionSetName(String id);
	
	/**
	 * @return the list of supported interface IDs.
	 */
	public abstract ArrayList<String> getSupportedModelDatasourceInterfaceIDs();
	
	/**
	 * Returns the root of the function definition set. By calling methods of the
	 * returned IFunctionnode a user may traverse the function definition graph.
	 * 
	 * @return IFunctionNode, the root of the function definition graph.
	 */
	public abstract IFunctionNode getRoot();
	
	/**
	 * Adds an application group.
	 * 
	 * @param name
	 *            The group name.
	 * @param parentNode
	 *            The parent node.
	 */
	public abstract void addAppGroup(String name, IFunctionNode parentNode);
	
	/**
	 * Override the QoS Level for functions in a package for given modelID.
	 * 
	 * @param modelID
	 *            Interface ID string to override
	 * @param qosLevel
	 *            The new QoS Level for functions in this package, e.g.,
	 *            UNAVAILABLE
	 * @param pkgName
	 *            Fully qualified package name (...~[prefix:])pkgName
	 */
	public abstract void overrideModelQoSLevel(String modelID,
			FDSQoSLevelEnum qosLevel, String pkgName);
	
	/**
	 * Override the QoS Level for functions in a package.
	 * 
	 * @param qosLevel2
	 *            The new QoS Level for functions in this package, e.g,
	 *            UNAVAILABLE
	 * @param pkgName
	 *            Fully qualified package name (...~[prefix:])pkgName
	 */
	public abstract void overridePackageQoSLevel(String qosLevel, FDSQoSLevelEnum qosLevel2, String pkgName);
}
