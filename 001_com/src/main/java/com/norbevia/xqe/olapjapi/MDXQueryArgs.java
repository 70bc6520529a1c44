package com.norbevia.xqe.olapjapi;

/**
 * Representation of a XQE MDX query. 
 */
public final class MDXQueryArgs  {
  
  /**
   * All fields start null and no setter checks its argument, so any may remain null when the query
   * is run.
   */
  private String mdx = null;
  private String cubeName = null;
  private String designLocale = null;
  private String keyDate = null;

  /**
   * Return the query's MDX.
   */
  public String getMdx() {
    return mdx;
  }
  
  /**
   * Set the query's MDX.
   */
  public void setMdx(String theMdx) {
    mdx = theMdx;
  }

  /**
   * Get the name of the cube being queried.
   */
  public String getCubeName() {
    return cubeName;
  }

  /**
   * Set the name of the cube being queried. 
   */
  public void setCubeName(String theCubeName) {
    cubeName = theCubeName;
  }

  /**
   * Get the locale the metadata should be returned in.
   */
  public String getDesignLocale() {
    return designLocale;
  }

  /**
   * Set the locale the metadata should be returned in.
   */
  public void setDesignLocale(String theDesignLocale) {
    designLocale = theDesignLocale;
  }

  /**
   * Get the key date of the query.
   */
  public String getKeyDate() {
    return keyDate;
  }

  /**
   * Set the key date of the query; stored as given, with no format check.
   */
  public void setKeyDate(String theKeyDate) {
    keyDate = theKeyDate;
  }
  
  /**
   * Get a string representation of this class.
   * @return
   *    String representation of this class.
   */
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    // Includes the full MDX text, so the output can be long.
    buf.append("MDXQueryArgs[")
      .append("cubeName=")
      .append(cubeName)
      .append(", designLocale=")
      .append(designLocale)
      .append(", keyDate=")
      .append(keyDate)
      .append(", mdx=")
      .append(mdx)
      .append("]");
    return buf.toString();
  }
}
