package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;

/**
 An object representing the result of a DDL operation
*/
public class DDLResult implements IStatementResult
{	

	public static final int DDL_UNINITIALIZED = -1;
	public static final int DDL_CREATE_SESSION_MEMBER = 1;
	public static final int DDL_DROP_SESSION_MEMBER = 2;
	public static final int DDL_CREATE_SESSION_SET 	= 3; 
	public static final int DDL_DROP_SESSION_SET = 4;
	
	public boolean isDDLResult() { return true; }
	public boolean isDrillThroughResultSet() { return false; }
	public boolean isMDResultSet() { return false; }
	
	// these variables are used to keep track of the type of DDL operation
	private boolean createStatement = false;
	private boolean dropStatement = false;
	
	// this variable holds whatever value is the return value of the DDL statement
	// Can be CalculatedMember or NamedSet
	private Object resultObject = null;
	
	private Set namedSetContents = null;

	/**
	 constructor, creates a descriptor object representing the type of DDL operation
	 performed, based on the boolean values passed
	*/
	public DDLResult(boolean aCreateStatement,
									 boolean aDropStatement,
									 Object aResultObject)
	{
		resultObject = aResultObject;
		createStatement = aCreateStatement;
		dropStatement = aDropStatement;
	}

  /**
  Returns the the type of DDL operation as a string
  */
  public String getDDLType()
  {
  	int op = getCSOperationType();
  	switch(op)
  	{
  		case DDLResult.DDL_UNINITIALIZED:
  			return "UNINITIALIZED DDL OPERATION TYPE";
  		case DDLResult.DDL_CREATE_SESSION_MEMBER:
  			return "CREATE SESSION MEMBER";
  		case DDLResult.DDL_DROP_SESSION_MEMBER:
  			return "DROP SESSION MEMBER";
  		case DDLResult.DDL_CREATE_SESSION_SET:
  			return "CREATE SESSION SET";
  		case DDLResult.DDL_DROP_SESSION_SET:
  			return "DROP SESSION SET";
  		default:
  			return "INVALID DDL OPERATION TYPE";
  	}
  	
  }

	/**
	 returns the calculated member defined in the statement
	*/
	public CalculatedMember getCalculatedMember()
	{
		if (resultObject instanceof CalculatedMember)
		{
			CalculatedMember member = (CalculatedMember)resultObject;
			return member;	
		}
		else
			return null;
	}

	/**
	 returns the named set defined in the statement
	*/
	public NamedSet getNamedSet()
	{
		if (resultObject instanceof NamedSet)
		{
			NamedSet set = (NamedSet)resultObject;
			return set;	
		}
		else
			return null;
	}

	/** 
	 Returns a set representing the contents of the newly 
	 created named set
	 */
	public Set getNamedSetContents()
	{
		return namedSetContents;
	}

	/**
	 sets the contents of the named set being represented by this DDLResult
	*/
	public void setNamedSetContents(Set theNamedSetContents)
	{
		namedSetContents = theNamedSetContents;
	}

	public String toString()
	{
		return getDDLType() + " " + resultObject;
	}

	/**
	 returns name of the cube on which the operation was done
	*/
	public String getCSCubeName()
	{
		if (resultObject instanceof CalculatedMember)
		{
			CalculatedMember member = (CalculatedMember)resultObject;
			return member.getDimension().getCube().getName();	
		}
		else if (resultObject instanceof NamedSet)
		{
			NamedSet set = (NamedSet)resultObject;
			return set.getCubeName();
		}
		else
			return null;
	}
	
	/**
	 returns the name of the member on which the operation was done
	*/
	public String getCSMemberName()
	{
		if (resultObject instanceof CalculatedMember)
		{
			CalculatedMember member = (CalculatedMember)resultObject;
			return member.getName();	
		}
		else
			return null;
	}
	
	/**
	 returns the name of the named set on which the operation was done
	*/
	public String getSetName()
	{
		if (resultObject instanceof NamedSet)
		{
			NamedSet set = (NamedSet)resultObject;
			return set.getName();
		}
		else
			return null;
	}
	
	/**
	 returns 1 for create session member
	         2 for drop session member
	         3 for create session set
	         4 for drop session set
	         -1 if init not done
	*/
	public int getCSOperationType()
	{
		if(createStatement)
		{
			if (resultObject instanceof CalculatedMember)
				return DDLResult.DDL_CREATE_SESSION_MEMBER;	
			else if (resultObject instanceof NamedSet)
				return DDLResult.DDL_CREATE_SESSION_SET;
			else
				return DDLResult.DDL_UNINITIALIZED;

		}
		else if (dropStatement)
		{
			if (resultObject instanceof CalculatedMember)
				return DDLResult.DDL_DROP_SESSION_MEMBER;	
			else if (resultObject instanceof NamedSet)
				return DDLResult.DDL_DROP_SESSION_SET;
			else
				return DDLResult.DDL_UNINITIALIZED;

		}
		else // something wrong
		{
			return DDLResult.DDL_UNINITIALIZED;
		}
	}
}
