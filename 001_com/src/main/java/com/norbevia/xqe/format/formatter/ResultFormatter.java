package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatPropertyDefinition;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.FormatType;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * ResultFormatter is a dynamic, stateful container used internally by the FormatService
 * for bringing together the structured rule data from one or more format libraries with
 * the FormatPropertySets of the operands of an expression to create the resulting
 * FormatPropertySet based on application of the rules.
 *
 */
public class ResultFormatter
{

	private static final String LOGMSG_INVALID_OPERAND_INDEX = "The operand index %d is out of bounds for expression %s.";
	
	private static final String DOT = "."; 
	
	private static final String DIVIDER = "|";
	
	private static final String IS_NOT_VALID_FOR_A = " is not valid for a ";
	
	private final FormatService mService;

	private FormatPropertyDefinition currentProperty;
    
	private List<FormatPropertySet> propertySets;
	
    /**
     * Used to populate property names and values during rule application.
     */
    protected FormatPropertySet resultSet;
    
    /**
     * List of FormatPropertyDefinition names that need to be resolved.
     */
    protected final List<String> propertiesToResolve = new ArrayList<String>();

    /**
     * List of FormatPropertyDefinition names for which values have been resolved.
     */
    protected final List<String> resolvedProperties = new ArrayList<String>();

    /**
     * Position in propertiesToResolve; markPropertyResolved shifts it back when an earlier entry
     * is removed so no property is skipped.
     */
    private int currentPropertyIndex;

    private String expression;

    private ExpressionType expressionType;

    private Collection<Library> formatLibraries;

    private Properties externalParameters;
    
	/**
	 * 
	 * @param cachingService FormatService providing the format property definitions and format types
	 * @param expressionName name of the expression multiparty rules should be found for
	 * @param operandPropertySets list of FormatPropertySets populated with the format properties of the expression's operands
	 * @param parameters Properties object containing externally-set parameter name/value pairs that can be used in the evaluation of expressions
	 */
	public ResultFormatter(
		FormatService cachingService, 
		String expressionName,
		List<FormatPropertySet> operandPropertySets, 
		Properties parameters)
	{
    	mService = cachingService;
    	// The result set starts empty, and resolve() relies on that to reject a second run of the
    	// same instance.
    	resultSet = new FormatPropertySet(mService);
    	propertySets = operandPropertySets;
    	expression = expressionName;
    	externalParameters = parameters;
	}

    /**
     * 
     * @return the FormatPropertyDefinition instance for the current format property being processed
     * @throws IllegalStateException if no format property is currently in context.
     */
    public FormatPropertyDefinition getCurrentPropertyDefinition()
    	throws IllegalStateException
    {
    	if (null == currentProperty)
    	{
    		throw new IllegalStateException("No format property currently in context.");
    	}
    	return currentProperty;
    }

	/**
	 * 
	 * @return String name of the expression to be resolved
	 */
    public String getExpressionName()
    {
    	return expression;
    }
    
    /**
     * 
     * @return the FormatPropertySet instance into which the result values are placed during rule application
     */
    public FormatPropertySet getResultSet()
    {
    	return resultSet;
    }
    
    /**
     * 
     * @return true if the current property has had its result value set, false otherwise
     */
    public boolean isCurrentPropertyResolved()
    {
    	// Throws IllegalStateException when no property is in context, as
    	// getCurrentPropertyDefinition does.
    	return resolvedProperties.contains(getCurrentPropertyDefinition().getPropertyName());
    }
    
    /**
     * Resolves the multiparty rules in the specified libraries for the specified expression.
     * 
     * <p>Unstructured rules are not processed by this method.</p>
     * 
     * @return FormatPropertySet containing the property names and resulting values populated by the application of the libraries' rules
     * @throws ResultFormattingException
     */
    public FormatPropertySet resolve()
    	throws ResultFormattingException
    {
    	// Runs before any list is filled, so a reused instance fails before propertiesToResolve
    	// collects duplicates.
    	validateInitialState();

    	if (FormatService.FSLOGGER_FORMATTER.isOn(LogLevel.INFO))
    	{
    		FormatService.FSLOGGER_FORMATTER.log(LogLevel.INFO,
    			"Executing " + toString() + ".");
    	}
    	
    	// Collect all of the distinct property names in the operand property sets;
    	// each of these needs to be resolved.
    	Set<String> distinctPropertiesSet = new TreeSet<String>();
    	// The TreeSet removes duplicates and sorts names, so properties are resolved in
    	// alphabetical order whatever the operand order.
    	for (FormatPropertySet operandSet : propertySets)
    	{
    		distinctPropertiesSet.addAll(operandSet.getPropertyNames());
    	}
    	
    	// Load the complete list of property names into the instance variable
    	// so that we can remove them from the list when resolved.
    	propertiesToResolve.addAll(distinctPropertiesSet);
    	
    	if (FormatService.FSLOGGER_FORMATTER.isOn(LogLevel.INFO))
    	{
    		FormatService.FSLOGGER_FORMATTER.log(LogLevel.INFO, 
    			"Properties to resolve: " + propertyListToString(propertiesToResolve));
    	}
    	
		// Loop through each library in the collection specified by the user.
		for (Library currentLibrary : formatLibraries)
		{
			if (FormatService.FSLOGGER_FORMATTER.isOn(LogLevel.INFO))
            {
        		FormatService.FSLOGGER_FORMATTER.log(LogLevel.INFO, 
        			"Current library: " + currentLibrary.getName());
            }
			
			// Using the expression name, ask the library if
			// it tracks the expression's type so that we can adjust rule
			// application accordingly.
			this.expressionType = currentLibrary.getExpressionType(expression);
			
			// Now loop through the passes in the current library.
			for (TransformationPass currentPass : currentLibrary.getTransformationPasses())
			{
		        if (FormatService.FSLOGGER_FORMATTER.isOn(LogLevel.INFO))
                {
    				FormatService.FSLOGGER_FORMATTER.log(LogLevel.INFO, 
    					"Current pass: " + currentPass.passNumber.toString());
                }
		        
		        // For the current transformation pass, process any expression-type-specific
				// transformations if we have a match on this expression name.
                if (currentPass.expressionTypeTransformations.containsKey(this.expression))
				{
                    currentPass.expressionTypeTransformations.get(expression).apply();
				}
                else if (null != currentPass.defaultTypeTransformation)
				{
                    currentPass.defaultTypeTransformation.apply();
				}
                
				// Process expression transformations for the named expression in the current pass
				// and library.
				if (currentPass.expressionTransformations.containsKey(this.expression))
				{
                    Map<String, List<Transformation>> expressionProperties = 
                        currentPass.expressionTransformations.get(this.expression);

					// Process each property by name that has at least one expression-
					// specific transformation defined for the current pass.
                    this.currentPropertyIndex = 0;
                    while (readyToProcessNextProperty())
					{
						String currentPropertyName = getCurrentPropertyDefinition().getPropertyName();
                        List<Transformation> propertyTransformations = 
                            expressionProperties.get(currentPropertyName);
						// A null list for a property with no expression rules just advances the
						// index.
						this.applyTransformationsToCurrentProperty(propertyTransformations);
					}
				}
				
				// Process checked expression transformations for any property that has not yet
				// been resolved.
				if (currentPass.checkedExpressionTransformations.containsKey(this.expression))
				{
                    Map<String, List<Transformation>> expressionProperties = 
                        currentPass.checkedExpressionTransformations.get(this.expression);
                    for (String currentPropertyName : expressionProperties.keySet())
					{
						// Only attempt to process this expression property if it has
						// not yet been resolved.
						if (!resolvedProperties.contains(currentPropertyName))
						{
							// We get the FormatPropertyDefinition instance from the
							// caching service instead of the library so that we get any
							// user-defined properties along with the V5_format-based
							// properties.
							this.setCurrentPropertyDefinition(mService.getFormatPropertyDefinition(currentPropertyName));
                            List<Transformation> propertyTransformations = 
                                expressionProperties.get(currentPropertyName);
							this.applyTransformationsToCurrentProperty(propertyTransformations);
						}
					}
				}
				
				// IF there are no more properties to resolve, then we continue to the next pass.
				if (propertiesToResolve.isEmpty())
				{
					// With nothing left to resolve, the property and default phases of this pass
					// are skipped, but later passes and libraries still run.
					continue;
				}
				
				// Process property transformations if they have been defined for the current pass;
				// we don't use a for-each loop here because the currently set index property can
				// be modified by a transformation action.
				if (currentPass.propertyTransformations.size() > 0)
				{
	                this.currentPropertyIndex = 0;
	                while (readyToProcessNextProperty())
					{
	                    String currentPropertyName = getCurrentPropertyDefinition().getPropertyName();
                        List<Transformation> propertyTransformations = 
                            currentPass.propertyTransformations.get(currentPropertyName);
                        this.applyTransformationsToCurrentProperty(propertyTransformations);
					}

	                // IF there are no more properties to resolve, then we continue to the next pass.
	                if (propertiesToResolve.isEmpty())
					{
						continue;
					}
				}

				// IF there are default transformations in this pass above and beyond the expression-type-specific
				// transformations, then process these for each unresolved property in the pass.
				if (!currentPass.defaultTransformations.isEmpty())
				{
					this.currentPropertyIndex = 0;
	                while (readyToProcessNextProperty())
					{
						// The same default list is tried on every remaining property in turn.
						this.applyTransformationsToCurrentProperty(currentPass.defaultTransformations);
					}
				}
			} // end for-each pass loop
		} // end for-each library loop
		
		// Properties never resolved are simply absent from the returned set; no error is raised.
		return resultSet;
	}

    /**
     * Sets the currently-in-context property name for property processing.
     * 
     * <p>This is the name of the property that is passed to transformation evaluations
     * in order to evaluate conditions, apply actions (transformation actions) to resolve
     * or update a property value.</p>
     * 
     * @param propertyDefintion FormatPropertyDefinition instance to set as the property whose value is currently under resolution
     */
    public void setCurrentPropertyDefinition(FormatPropertyDefinition propertyDefintion)
    {
    	currentProperty = propertyDefintion;
    }
    
    /**
     * 
     * @param libraries Collection of Library instances containing the structured rules to apply during resolution
     */
    public void setLibraries(Collection<Library> libraries)
    {
    	formatLibraries = libraries;
    }
    
    @Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append("Result Formatter: expression=");
    	sb.append(this.expression);
    	sb.append(" operands ");
    	
    	Iterator<FormatPropertySet> psIter = propertySets.iterator();
    	while (psIter.hasNext())
    	{
    		sb.append(psIter.next().toString());
    		
    		if (psIter.hasNext())
    		{
    			sb.append(DIVIDER);
    		}
    	}
    	
    	return sb.toString();
    }

    /**
     * 
     * @return list of FormatPropertySet instances representing the operands of the expression
     * @see com.norbevia.xqe.format.FormatPropertySet
     */
    List<FormatPropertySet> getAllOperandProperties()
    {
    	return propertySets;
    }
    
    /**
     * 
     * @param operandIndex integer indicating the operand whose format properties are to be returned
     * @return a FormatPropertySet instance of the operand property set at the specified index
     * @throws ResultFormattingException if the specified index is not within the bounds of the zero-based operand array.
     */
    FormatPropertySet getOperandProperties(int operandIndex)
    	throws ResultFormattingException
    {
    	// Valid indices are 0 to size-1; for two operands, 2 and -1 both throw.
    	if (operandIndex >= this.propertySets.size() || operandIndex < 0)
		{
    		Formatter formatter = new Formatter();
    		formatter.format(LOGMSG_INVALID_OPERAND_INDEX, 
    			operandIndex, this.expression);

			String sErr = formatter.toString();
			formatter.close();
    		
    		throw new ResultFormattingException(sErr);
		}
    	else
    	{
    		return propertySets.get(operandIndex);
    	}
    }
    
    /**
	 * 
     * @param parameterName String name of the parameter to get the value of
     * @return String value for the parameter or null if that name is not set. 
     */
    String getParameterValue(String parameterName)
    {
    	// Throws NullPointerException if the constructor was given null parameters.
    	return this.externalParameters.getProperty(parameterName);
    }
    
    /**
     *  
     * @return true if the rule expression is binary, false otherwise
     */
    boolean isBinaryExpression()
    {
    	if (null != this.expressionType)
    	{
    		return expressionType.equals(ExpressionType.BINARY);
    	}
    	else
    	{
    		// With no declared type, exactly two operands count as binary; for one or three
    		// operands this returns false.
    		return (propertySets.size() == 2) ? true : false;
    	}
    }
    
    /**
     *  
     * @return true if the rule expression is unary, false otherwise
     */
    boolean isUnaryExpression()
    {
    	if (null != this.expressionType)
    	{
    		return expressionType.equals(ExpressionType.UNARY);
    	}
    	else
    	{
    		// With no declared type, only a single operand counts as unary.
    		return (propertySets.size() == 1) ? true : false;
    	}
    }
    
    void markPropertyResolved(
    	String propertyName)
    {
    	XQELogger logger = FormatService.FSLOGGER_FORMATTER;
    	
		// The contains check keeps resolvedProperties free of duplicates when a property is marked
		// twice.
		if (!this.resolvedProperties.contains(propertyName))
		{
			this.resolvedProperties.add(propertyName);
		}
		
		// If the name of the currently resolved property is in the list of properties to resolve,
		// then remove the name from the list.
		int propertyNameIndex = this.propertiesToResolve.indexOf(propertyName);
		if (propertyNameIndex != -1)
		{
			// Removing an entry before the cursor shifts later entries left, so the index is
			// lowered to keep pointing at the same property; removing the current entry leaves the
			// index on its successor.
			if (propertyNameIndex < currentPropertyIndex)
			{
				currentPropertyIndex--;
			}
			this.propertiesToResolve.remove(propertyName);
		}
		
		// Just resolved the formatType property.  Loop through the remaining properties in
		// the resolution set and remove any that are not supported by this format type.
		// If the format type is unknown, we just won't be able to filter out invalid
		// properties from the result set.
		if (propertyName.equals("formatType"))
		{
			FormatType formatType = 
				mService.getFormatType(resultSet.getFormatTypeName());
			
			if (null == formatType)
			{
				logger.log(LogLevel.WARN, "Unknown format type " +
					resultSet.getFormatTypeName() + ". Cannot filter invalid " +
					"properties from result set.");
			}
			else
			{
				Iterator<String> propItr = propertiesToResolve.iterator();
				while (propItr.hasNext())
				{
					String propertyToResolve = propItr.next();
					if (!formatType.isSupportedProperty(propertyToResolve))
					{
						if (logger.isOn(LogLevel.INFO))
						{
							logger.log(LogLevel.INFO, propertyToResolve + 
								IS_NOT_VALID_FOR_A + formatType.getName() +
								". Removing from properties to resolve.");
						}
						// Checked before propItr.remove(), while indexOf still finds the entry and
						// reflects the original positions.
						if (propertiesToResolve.indexOf(propertyToResolve) < currentPropertyIndex)
						{
							currentPropertyIndex--;
						}
						propItr.remove();
					}
				}
				
				// Iterating getPropertyNames while calling removePropertyValue relies on the set
				// returning a name collection that is not affected by removal.
				for (String resultSetProperty : resultSet.getPropertyNames())
				{
					if (!formatType.isSupportedProperty(resultSetProperty))
					{
						if (logger.isOn(LogLevel.INFO))
						{
							logger.log(LogLevel.INFO, resultSetProperty + 
								IS_NOT_VALID_FOR_A + formatType.getName() +
								". Removing from result.");
						}
						resultSet.removePropertyValue(resultSetProperty);
					}
				}
			}
		}
    }
    
	private void applyTransformationsToCurrentProperty(List<Transformation> transformationList)
		throws ResultFormattingException
	{
		// A null or empty list counts as nothing to apply: move on to the next property.
		if ((null == transformationList) || (transformationList.isEmpty()))
		{
			this.currentPropertyIndex++;
		}
		else
		{
			for (Transformation transformation : transformationList)
			{
				// A transformation that applies returns without advancing; it is expected to have
				// marked the property resolved, which removes it and leaves the index on the next
				// entry.
				if (transformation.apply())
				{
					return;
				}
			}
			
			this.currentPropertyIndex++;
		}
	}

	private String propertyListToString(List<String> propertyList)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		
		Iterator<String> strIter = propertyList.iterator();
		
		while (strIter.hasNext())
		{
			sb.append(strIter.next());
			
			if (strIter.hasNext())
			{
				sb.append(DIVIDER);
			}
		}
		
		sb.append("}");
		
		return sb.toString();
	}
	
	private boolean readyToProcessNextProperty()
		throws ResultFormattingException
	{
		// Clearing currentProperty at the end means a later getCurrentPropertyDefinition throws
		// instead of returning a stale property.
		if (currentPropertyIndex >= propertiesToResolve.size())
		{
			this.currentProperty = null;
			return false;
		}
		else
		{
			this.currentProperty = 
				mService.getFormatPropertyDefinition(propertiesToResolve.get(currentPropertyIndex));
            // A name taken from an operand set with no definition in the service stops resolution
            // with an exception.
            if (null == this.currentProperty)
            {
                throw new ResultFormattingException("The property " + 
                    propertiesToResolve.get(currentPropertyIndex) + 
                    " is not defined in the V5_format spec.");
            }
			return true;
		}
	}
	
	private void validateInitialState()
		throws ResultFormattingException
	{
    	if (null == this.expression)
    	{
    		throw new ResultFormattingException("The expression name has not been set" +
    				" in the ResultFormatter.");
    	}
    	else if ((null == this.propertySets) || (this.propertySets.isEmpty()))
    	{
    		throw new ResultFormattingException("The list of operand property sets has not been set" +
    				" in the ResultFormatter.");
    	}
    	else if ((null == this.formatLibraries) || (this.formatLibraries.isEmpty()))
    	{
    		throw new ResultFormattingException("The list of format libraries has not been set" +
    				" in the ResultFormatter.");
    	}
    	else if (!this.resultSet.getPropertyNames().isEmpty())
    	{
    		throw new ResultFormattingException("The ResultFormatter instance cannot be reused" +
    				" to resolve an expression result.");
    	}  	
	}

}
