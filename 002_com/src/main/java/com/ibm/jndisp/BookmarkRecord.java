/*
 * Collects a bookmark's name, description and hide flag from name/value pairs passed to set, then
 * returns them as strings and a Boolean through the getters.
 */
package com.ibm.jndisp;

public class BookmarkRecord {
    public final static String STATE_NAME = "_StateName";
    public final static String HIDE_FROM_USER = "_HideFromUser";
    public final static String DESCRIPTION = "_Description";
    public final static String CONTEXT = "_Context";

    String type;
    StringBuffer name;
    StringBuffer description;
    Boolean hideFromuser;

    protected BookmarkRecord() {
      name = new StringBuffer();
      description = new StringBuffer();
      hideFromuser = new Boolean(false);
    }
    
    /**
     * Text values are appended, not replaced, so calls with STATE_NAME and "a" and then "b" give
     * the name "ab"; any other key, including CONTEXT, throws.
     */
    protected void set(String pname, String pvalue)
    {
       if (STATE_NAME.equals(pname))
          name.append(pvalue);
       else if (DESCRIPTION.equals(pname))
          description.append(pvalue);
       else if (HIDE_FROM_USER.equals(pname)) {        
          if (pvalue!=null)
          {
            // Boolean(String) is true only for "true" in any case, so "yes" gives false; a null
            // value keeps the earlier flag.
            hideFromuser = new Boolean(pvalue);
          }
       }
       else { throw new RuntimeException(); }
    }
    
    protected String getName() { return name.toString(); }
    protected String getDescription() { return description.toString(); }
    protected Boolean getHideFromUser() { return hideFromuser; }
}
