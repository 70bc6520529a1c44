package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Locale;

/**
 * CalculatedMeasure
 *  
 */
public class ROLAPCalculatedMeasure extends ROLAPMeasure
{
    /** In a unique name, append a right square bracket. */
    public static final String RIGHTSQUAREBRACKET = "]";
    
    /** In a unique name, append a left square bracket and a period. */
    public static final String LEFTSQUAREBRACKET = ".[";
    	
	/**
	 * @param name
	 * @param level
	 */
	public ROLAPCalculatedMeasure(String name, Level level, ROLAPMetaMeasure measure) 
	{
        super(name, level, measure);
	}

	
    @Override
    protected void setROLAPAggregationRules() 
    {		
		// Calculated measures carry no aggregation rules; the empty list stands for "none", not
		// for unknown.
		aggregationType = AggregateTypeEnum.CALCULATED;
		aggregationRules =  new ArrayList<>();
    }

    @Override
    public boolean isCalculatedMember()
    {
        return true;
    }
    

	public String getUniqueDefaultCaption()
	{
        // The result is cached in uniqueName on first use, so later changes to the caption or
        // parent are not picked up.
        String result = uniqueName;
        if (result==null)
        {
        	result = "";
	        IMember parent = getParent();	        
	        if(parent == null)
	        {
	            result = getHierarchy().getUniqueName();
	        }
	        else
	        {
	            result = parent.getUniqueName();
	        }
	        if(!isFillerMember())
	        {
	            // Example: parent "[M]" with caption "Margin" gives "[M].[Margin]". Filler members
	            // keep the parent or hierarchy name alone.
	            result += (LEFTSQUAREBRACKET + getDefaultCaption() + RIGHTSQUAREBRACKET);
	        }
	        this.uniqueName = result;
        }
        return result;
	}

	/**
	 * Not cached, and built from the run-locale caption, so unlike getUniqueDefaultCaption it can
	 * vary per request.
	 */
	public String getUniqueRuntimeCaption()
	{
        String result = null;        
        IMember parent = getParent();        
        if(parent == null)
        {
            result = getHierarchy().getUniqueName();
        }
        else
        {
            result = parent.getUniqueName();
        }
        if(!isFillerMember())
        {
            result += (LEFTSQUAREBRACKET + getCaption() + RIGHTSQUAREBRACKET);
        }
        return result;
	}
	
    /**
     * Given an exact calculated measure, generate its V5 unique name and 
     * return it.
     * 
     * @return V5 unique name of the measure
     */
	@Override
    public String getV5UniqueName()
    {
		{
	    	Locale expressionLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getExpressionLocale();
	    	String locale = LocaleConverter.localeToStr(expressionLocale);
            // When there is no meta measure the caption returned by getCaption() is used.
            String caption = null;
            
            //get caption which is used to create unique name
            //if we have caption of the expression locale, use it; 
            //else use caption returned by getCaption()
            if (getROLAPMetaMeasure() != null)
            {            	
		    	// Prefers the expression-locale caption so unique names stay fixed when only the
		    	// run locale changes.
		    	caption = getROLAPMetaMeasure().getCaption(locale);
                if (caption==null){
                	caption = getCaption();
                }
            }
            else
            {
                caption = getCaption();
            }
                                           	                     
            String part1 = UniqueNameGenerator.createMemberV5ModelPart(getHierarchy());
            String part2 = UniqueNameGenerator.createUniqueName(caption);
            	        
    		return (UniqueNameGenerator.join(part1, part2));                  
		}
    }
	
    
	/**
	 * Return the caption of this calculated measure.
	 * 
	 * @return the caption string of this calculated measure
	 */
	@Override
	public String getCaption() {
		// Lookup order: run locale, then the meta measure default locale, then the base caption.
		String runLocaleCaption = null;
        if (getROLAPMetaMeasure() != null)
        {
            Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
        	String locale = LocaleConverter.localeToStr(runLocale);
        	runLocaleCaption = getROLAPMetaMeasure().getCaption(locale);
            //if we don't find the caption for run locale, use the default one
        	if (runLocaleCaption == null)
            {
        		runLocaleCaption = getROLAPMetaMeasure().getCaption(getROLAPMetaMeasure().getDefaultLocale()); 
            }
        }
        //if there is no meta caption for the run locale and default locale, return the caption                
	    if (runLocaleCaption == null)
	    {
	    	runLocaleCaption = super.getCaption(); 
	    }
	    return runLocaleCaption;
	}
	
	/**
	 * Return the localized captions of this calculated measure.
	 * 
	 * @return the localized captions of this calculated measure object
	 */
	@Override
	public ILocalizedString getLocalizedCaption() {
		ILocalizedString captions = null;
        if (getROLAPMetaMeasure() != null)
        {
        	captions = getROLAPMetaMeasure().getCaptions(); 
        }
        if (captions==null){
        	// The fallback wraps only the current run-locale caption under the cube default
        	// locale.
        	captions = AbstractSingleLocaleString.getSingleLocaleString( getROLAPCube().getDefaultLocale(), getCaption());
        }
        return captions;
	}

}
