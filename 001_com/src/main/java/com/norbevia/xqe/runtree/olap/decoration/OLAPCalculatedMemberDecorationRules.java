package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.trace.XQETrace;

import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * A calculated member decoration rules is a class that serves
 * the purpose of matching calculated members in MDX query with
 * query calculations in V5. Once a match is found and validated,
 * the calculated member data object is manipulated (in a copy of itself)
 * to contain references to the equivalent V5 query calculation.
 * 
 */
public class OLAPCalculatedMemberDecorationRules 
									extends AbstractOLAPDecorationRules 
{

	protected static final String STRING_MDX_NAME = "mdxMemberName";

	private String mMdxMemberName;
	private String mV5MemberName;
	private String mV5MemberCaption;
	
	public OLAPCalculatedMemberDecorationRules( ) 
	{
	}
	
	/**
	 * Constructor.
	 * 
	 * @param mdxMemberName MDX name of the <code>OLAPCalculatedMemberDecorationRules</code>
	 * @param v5MemberName Name of the corresponding query calculation in Norbevia V5
	 * @param v5Caption Caption of the corresponding query calculation in Norbevia V5
	 */
	public OLAPCalculatedMemberDecorationRules( String mdxMemberName, String v5MemberName, String v5Caption )
	{
		mMdxMemberName = mdxMemberName;
		mV5MemberName = v5MemberName;
		mV5MemberCaption = v5Caption;
	}
  
  /**
   * Get the MDX member name
   */
  protected String getMdxMemberName( )
  {
      return mMdxMemberName;
  }
  
  /**
   * Get the V5 member name
   */
  private String getV5MemberName( )
  {
      return mV5MemberName;
  }
  
  /**
   * Get the V5 member caption
   */
  private String getV5MemberCaption( )
  {
	// Falls back to the V5 name when no caption was captured or given.
	if  (mV5MemberCaption == null ) 
	{
		return getV5MemberName( );
	} 
	else 
	{
		return mV5MemberCaption;
	}
  }
  
  /**
   * Convert a normal member to a calculated member.
   * @param contextMember a member that has been found to match this calculated member rule
   */
  protected void convertMemberToCalculatedMember( ContextMember contextMember )
  {
      contextMember.setCalculatedMemberName( getV5MemberName( ) );
      contextMember.setCalculatedMemberCaption( getV5MemberCaption( ) );
  }
  
  /**
   * Capture the inputNode element and retrieve / parse data 
   * related to this rule.
   */
  public void capture( PlanningEnvironment env, Element inputNode, String modelPath, int edgeOrdinal )
  {
      // mdxMemberName and v5MemberName attributes are required; if either is absent,
      // getStringValue on null throws. The caption is optional and stays null when absent.
      super.capture( env, inputNode, edgeOrdinal );
      Attribute attribute = inputNode.attribute( STRING_MDX_NAME );
      mMdxMemberName = attribute.getStringValue( );
      attribute = inputNode.attribute( "v5MemberName" );
      mV5MemberName = attribute.getStringValue( );
      attribute = inputNode.attribute( "v5MemberCaption" );
      if (attribute != null)
      {
          mV5MemberCaption = attribute.getStringValue( );
      }
  }
 
	/**
	 * Dump the calculated member decoration rule.
	 * @param trace XQETrace object containing the output of the dump.
	 */
	public void dump(XQETrace trace) 
	{
		trace.beginElement( getName() , -1 );
		trace.attribute( STRING_MDX_NAME , mMdxMemberName );
		trace.attribute( "v5MemberName" , mV5MemberName );
		if (mV5MemberCaption != null) 
		{
			trace.attribute( "v5MemberCaption" , mV5MemberCaption );
		}
		trace.endElement();
	}
	
	public void reset(INestingVisitor visitor, boolean resetSelf) 
	{
	}
	
    public boolean isCalculatedMemberDecorationRules()
    {
    	return true;
    }

    public int getType()
    {
    	return 3;
    }


    
    /**
     * Any V5 name containing "XQE" is replaced by one fixed value, so rules that differ only in
     * such names give the same checksum entry.
     */
    public SortedMap<String, String> getCheckSumPropertiesMap()
    {
    	SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();
    	
    	if ( mV5MemberName != null )
    	{	
    		if (!mV5MemberName.contains("XQE"))
    			propertiesMap.put("v5MemberName", mV5MemberName);
    		else
    		{
    			StringBuffer sb = new StringBuffer( "XQE" ).append(
                        "_CM");
    		    propertiesMap.put("v5MemberName", sb.toString() );
    		}
    	}
    	
    	
    	if ( mV5MemberCaption != null )
    		propertiesMap.put("v5MemberCaption", mV5MemberCaption);
    	
    	return propertiesMap;
    }

}
