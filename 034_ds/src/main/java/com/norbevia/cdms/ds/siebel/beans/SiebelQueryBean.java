package com.norbevia.cdms.ds.siebel.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a utility class to represent all the parameters required for an object query
 *
 */
public class SiebelQueryBean implements Cloneable
  {

    /**
     * All query settings default to null or 0, and the three lists are created only on first add.
     */
    private String mBusinessComponent = null;
    private String mBusinessObject = null;
    /**
     * Null until addField is first called, so getFields can return null on a fresh bean.
     */
    private List<String> mFields = null;
    private List<String> mLiteralFields = null;
    private List<String> mNegateFunctions = null;
    private String mSearchExpression = null;
    private String mSortSpecification = null;
    private String mSQL = null;
    private int mViewMode = 0;



    /**
     * Duplicates are kept, and insertion order is preserved.
     */
    public void addField(String name){
       if(mFields == null){
         mFields = new ArrayList<String>();
       }
       mFields.add(name);
    }


    public void addLiteralField(String name){
      if(mLiteralFields == null){
        mLiteralFields = new ArrayList<String>();
      }
      mLiteralFields.add(name);
    }

    public void addNegateFunction(String name){
      if(mNegateFunctions == null){
        mNegateFunctions = new ArrayList<String>();
      }
      mNegateFunctions.add(name);
    }


    @Override
    public SiebelQueryBean clone(){
      try{

        // The shallow copy still shares the strings, but each list is copied below so that adding
        // to the clone does not change this bean.
        SiebelQueryBean bean = (SiebelQueryBean)super.clone();
        // Unlike the other two lists, the clone's field list is always created, so getFields on a
        // clone never returns null.
        bean.mFields = new ArrayList<String>();
        if(mFields != null){
          for(String field: mFields){
            bean.mFields.add(field);
          }
        }

        // A null list stays null in the clone, so the isLiteralField and isNegateFunction checks
        // still return false.
        if(mLiteralFields != null){
          bean.mLiteralFields = new ArrayList<String>();
          for(String field: mLiteralFields){
            bean.mLiteralFields.add(field);
          }
        }

        if(mNegateFunctions != null){
          bean.mNegateFunctions = new ArrayList<String>();
          for(String field: mNegateFunctions){
            bean.mNegateFunctions.add(field);
          }
        }

        return bean;
      }catch(CloneNotSupportedException cnse){
        // Cannot happen because this class implements Cloneable, but the signature still requires
        // the catch.
        return null;
      }
    }


    /**
     * @return the mBusinessComponent
     */
    public String getBusinessComponent() {
      return mBusinessComponent;
    }

    /**
     * @return the mBusinessObject
     */
    public String getBusinessObject() {
      return mBusinessObject;
    }

    /**
     *
     * @return a list of the field names for the siebel object
     */
    public List<String> getFields(){
      // Returns the live list, not a copy, so changes made by the caller affect this query.
      return mFields;
    }

    /**
     * @return the mSearchExpression
     */
    public String getSearchExpression() {
      return mSearchExpression;
    }

    /**
     * @return the mSortSpecification
     */
    public String getSortSpecification() {
      return mSortSpecification;
    }

    /**
     * @return the mSql
     */
    public String getSql() {
      return mSQL;
    }

    /**
     * @return the mViewMode
     */
    public int getViewMode() {
      return mViewMode;
    }

    /**
     * Return true if a given object field is a literal field and doesn't refer to
     * any other object.
     *
     */
    public boolean isLiteralField(String name){
      // With no literal fields ever added, every name is treated as non-literal.
      if(mLiteralFields != null){
        return mLiteralFields.contains(name);
      }
      return false;
    }

    /**
     * Return true if the given name was added as a negate function.
     *
     */
    public boolean isNegateFunction(String name){
      if(mNegateFunctions != null){
        return mNegateFunctions.contains(name);
      }
      return false;
    }

    /**
     * @param businessComponent the mBusinessComponent to set
     */
    public void setBusinessComponent(String businessComponent) {
      mBusinessComponent = businessComponent;
    }



    /**
     * @param businessObject the mBusinessObject to set
     */
    public void setBusinessObject(String businessObject) {
      mBusinessObject = businessObject;
    }

    /**
     * @param searchExpression the mSearchExpression to set
     */
    public void setSearchExpression(String searchExpression) {
      mSearchExpression = searchExpression;
    }

    /**
     * @param sortSpecfication the mSortSpecification to set
     */
    public void setSortSpecification(String sortSpecfication) {
      mSortSpecification = sortSpecfication;
    }

    /**
     * @param pSql the mSql to set
     */
    public void setSql(String pSql) {
      mSQL = pSql;
    }

    /**
     * @param viewMode the mViewMode to set
     */
    public void setViewMode(int viewMode) {
      mViewMode = viewMode;
    }



  }
