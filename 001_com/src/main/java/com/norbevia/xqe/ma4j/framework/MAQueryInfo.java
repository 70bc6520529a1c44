/*
 * Carries the settings of one query as plain fields with getters and setters: three locales, data
 * source, model search path, a passport string, the current and initial start-at path and
 * reference, a function flag, and sets of start-at paths and references. Nothing is checked or
 * derived; values are stored and returned as given.
 */
package com.norbevia.xqe.ma4j.framework;

import java.util.HashSet;
import java.util.Set;

public class MAQueryInfo  
{
    public MAQueryInfo() 
    {
        // The two sets are created here, so their getters never return null. The string fields, by
        // contrast, stay null until they are set.
        this.mStartPaths = new HashSet<String>();
        this.mStartRefs = new HashSet<String>();
    }    
    
    public boolean isFunction()
    {
        return this.mIsFunction;
    }
    
    public void setIsFunction(boolean isFunction)
    {
        this.mIsFunction = isFunction;
    }
    
    public String getRunLocale()
    {
            return this.mRunLocale;
    }

    public String getProductLocale()
    {
        return this.mProductLocale;
    }

    public String getAuthoringLocale()
    {
        return this.mAuthoringLocale;
    }

    public String getDataSource()                       
    {
        return this.mDataSource;
    }

    public String getModelSearchPath()                       
    {
        return this.mModelSearchPath;
    }

    public String getCAMPassport()
    {
        return this.mCAMPassport;
    }

    /**
     * The current and initial start-at values are stored separately, and neither setter changes
     * the other.
     */
    public String getStartAtPath()
    {
        return this.mStartAtPath;
    }

    public String getInitialStartAtPath()
    {
        return this.mInitialStartAtPath;
    }

    public String getStartAtRef()
    {
        return this.mStartAtRef;
    }

    public String getInitialStartAtRef()                    
    {
        return this.mInitialStartAtRef;
    }

    /**
     * Returns the live set, so entries added through it or through the setter show up in both
     * places.
     */
    public Set<String> getStartAtPathCollection()                       
    {
        return this.mStartPaths;
    }

    public Set<String> getStartAtRefCollection()                       
    {
        return this.mStartRefs;
    }
    
    public void setRunLocale(String val)
    {
        this.mRunLocale= val;
    }

    public void setProductLocale(String val)
    {
        this.mProductLocale= val;
    }

    public void setAuthoringLocale(String val)
    {
        this.mAuthoringLocale= val;
    }
    
    public void setDataSource(String val)                       
    {
        this.mDataSource= val;
    }

    public void setModelSearchPath(String val)                       
    {
        this.mModelSearchPath= val;
    }
    
    public void setCAMPassport(String val)
    {
        this.mCAMPassport= val;
    }
    
    public void setStartAtPath(String val)
    {
        this.mStartAtPath= val;
    }

    public void setInitialStartAtPath(String val)
    {
        this.mInitialStartAtPath= val;
    }

    public void setStartAtRef(String val)
    {
        this.mStartAtRef= val;
    }

    public void setInitialStartAtRef(String val)                    
    {
        this.mInitialStartAtRef= val;
    }
    
    /**
     * This adds one value to the set rather than replacing it. Repeats collapse, so adding "a"
     * twice leaves one entry.
     */
    public void setStartAtPathCollection(String val)                       
    {
        this.mStartPaths.add(val);
    }

    /**
     * Adds to the set in the same way as setStartAtPathCollection.
     */
    public void setStartAtRefCollection(String val)                       
    {
        this.mStartRefs.add(val);
    }
    
    /**
     * Every string field stays null until its setter is called.
     */
    private String mRunLocale = null;
    private String mProductLocale = null;
    private String mAuthoringLocale = null;
    private String mDataSource = null;
    private String mModelSearchPath = null;
    private String mCAMPassport = null;
    private String mStartAtPath = null;
    private String mInitialStartAtPath = null;
    private String mStartAtRef = null;    
    private String mInitialStartAtRef = null;
    private Set<String> mStartPaths = null;
    private Set<String> mStartRefs = null;
    private boolean mIsFunction = false;
    
}
