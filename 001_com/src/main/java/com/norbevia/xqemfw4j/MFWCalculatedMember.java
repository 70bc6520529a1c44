package com.norbevia.xqemfw4j;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICalculatedMember;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

class MFWCalculatedMember extends MFWMember implements ICalculatedMember {
    // marks the solve order as not yet read
    private static final int UNINITIALIZED= -2;
    private String externalName;
    private String v5Expression;
    private Boolean extendedCalculatedMember;
    private int solveOrder= UNINITIALIZED;

    MFWCalculatedMember(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
    }
    
    @Override
    public boolean isCalculatedMember() {
      return true;
    }
    
    @Override
    public String getName() {
        // Derived from the last identifier of the unique name; a malformed unique name becomes an
        // invalid-MUN runtime error.
        if ( name == null ) {
            try {
                name = UniqueNameParser.parseLastIdentifier(this.getUniqueName());
            } catch (UniqueNameParserException exception) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidMUN, exception, getUniqueName());
            }
        }
        return name;
    }
 
    @Override
    public String getUniqueName() {
        if (externalName == null) {
            externalName = (String) getProperty("externalName");
        }
        return externalName;
    }
    
    /**
     * @return Returns v5 expression of member implementation.
     */
	@Override
	public String getV5Expression() {
		    if (v5Expression == null) {
		        v5Expression = (String) getProperty("expression");
		    }
		    return v5Expression;
    }

   /**
    * @return Returns the solve order, which controls the order that calculations are evaluated in. Higher priority calculation is evaluated after lower order ones.
    */
	@Override
	public int getSolverOrder() {
		   if (solveOrder == UNINITIALIZED) {
			   // Throws NumberFormatException if the property is missing or not an integer.
			   solveOrder =  Integer.valueOf((String) getProperty("solveOrder"));
		   }
		return solveOrder;
   }

   /**
    * @return Returns true if this is an extended calculated member. An extended calculated member allows to overwrite an existing measure dimension member.
    */
	@Override
	public boolean isExtendedCalculatedMember() {
		if (extendedCalculatedMember == null) {
            // A missing property gives false, and that false is cached.
            extendedCalculatedMember = Boolean.valueOf((String) getProperty("extendedCalculatedMember"));
        }
        return extendedCalculatedMember;
   }

}
