/*
 * Validates the calculated members of a metadata schema by running their names and MDX expressions
 * through the MDX parser. parseCalcMembers(MDSchema) walks the shared dimensions, then each cube
 * model's dimensions and facts. It hands each member collection and each hierarchy default member
 * to parseCalcMember, which calls parseCalculatedMember and turns a failure into a logged message
 * and a false result. Failures do not stop the walk; at the end, any failure raises one
 * ValidationError carrying up to five of the messages logged during this call.
 */
package com.zalnenex.mdx.compiler;

import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.ibm.cubeservices.metadata.api.CubeModel;
import com.ibm.cubeservices.metadata.api.Dimension;
import com.ibm.cubeservices.metadata.api.Facts;
import com.ibm.cubeservices.metadata.api.Hierarchy;
import com.ibm.cubeservices.metadata.api.MDSchema;
import com.ibm.cubeservices.metadata.api.Member;
import com.ibm.cubeservices.metadata.api.MetaObjectBase;
import com.ibm.cubeservices.metadata.api.MetadataException;
import com.ibm.cubeservices.metadata.api.MetadataMessage;
import com.ibm.cubeservices.metadata.api.MetadataMessageID;
import com.ibm.cubeservices.metadata.api.UniqueVector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ParseUtils {

	/**
	 * Accepts the expression if it parses as a character string literal, else as a string literal,
	 * else as a value expression. Only the last failure is reported, wrapped as
	 * CalcMemberParseError, while any other throwable, such as one from a null expression, becomes
	 * UnexpectedError.
	 */
	public static void parseCalculatedMemberExpr (String mbr_expr) 
		throws MetadataException
	{
		InputStream reader = null;
		try 
		{	
			MDXParser mdxParser = null;
			reader = new ByteArrayInputStream(mbr_expr.getBytes("UTF-8"));
			mdxParser = new MDXParser(reader, "UTF-8");
			try 
			{
				mdxParser.CharacterStringLiteral();
			}
			catch (ParseException pe1)
			{
				try 
				{
					// A fresh stream and parser are needed because the failed attempt has already
					// consumed input from the previous one.
					reader = new ByteArrayInputStream(mbr_expr.getBytes("UTF-8"));
					mdxParser = new MDXParser(reader, "UTF-8");
					mdxParser.StringLiteral();
				}
				catch (ParseException pe2)
				{
					try 
					{
						reader = new ByteArrayInputStream(mbr_expr.getBytes("UTF-8"));
						mdxParser = new MDXParser(reader, "UTF-8");
						// ValueExpression returns a ParseException instead of throwing it, so a
						// non-null result is thrown to count as a failure.
						ParseException pe3 = mdxParser.ValueExpression();
						if (pe3 != null)
							throw pe3;
					}
					catch (ParseException pe)
					{
						throw pe;
					}
				}
			}
		}
		catch (ParseException pe)
		{			
			throw new MetadataException.CalcMemberParseError(new Object[]{mbr_expr}, pe);
		}
		catch (Throwable e) 
		{
			throw new MetadataException.UnexpectedError(e);
		}
		finally 
		{
			try 
			{
				if (reader != null)
					reader.close();
			}
			catch(IOException ioe) 
			{
				ioe.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Parses the text as an MDX member name. Any Exception, parse error or otherwise, is reported
	 * as CalcMemberParseError, and only Errors fall through to UnexpectedError.
	 */
	public static void parseCalculatedMemberName (String calc_name) 
		throws MetadataException 
	{
		InputStream reader = null;
		try 
		{	
			MDXParser mdxParser = null;
		    reader = new ByteArrayInputStream(calc_name.getBytes("UTF-8"));
		    mdxParser = new MDXParser(reader, "UTF-8");
			mdxParser.MemberName();
		}
		catch (Exception e) 
		{
			throw new MetadataException.CalcMemberParseError(new Object[]{calc_name}, e);
		}
		catch (Throwable e) 
		{
			throw new MetadataException.UnexpectedError(e);
		}
		finally 
		{
			try 
			{
				if (reader != null)
					reader.close();
			}
			catch(IOException ioe) 
			{
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Parse the name and MDX expression of the calculated member.
	 * Throws MetadataException if Unable to parse member metadata expression.
	 * 
	 * @param calc_mbr calculated member
	 * @param mdMessage message
	 */
	public void parseCalculatedMember(Member calc_mbr, MetadataMessage mdMessage)
			throws MetadataException
	{
        // A null member is logged at level 2 through a placeholder MetaObjectBase, since there is
        // no member to log on, and is then rejected with NullObject.
        if (calc_mbr == null)
        {
            MetaObjectBase dummy = new MetaObjectBase("dummy_schema", "dummy_name");
            Object[] arguments = {"calculatedMember"};
            String pattern = MetadataMessageID.getMessage("MD_ERROR_API_NULL_OBJECT", arguments);
            dummy.logMessage(pattern, 2, mdMessage);
            throw new MetadataException.NullObject(arguments);
        }

    	String calc_name;
		// The name is qualified by its parent when one exists, so parent [Time] and name [Q1] give
		// [Time].[Q1].
		if ( calc_mbr.getParentName() != null )
			calc_name = calc_mbr.getParentName() + "." + calc_mbr.getName();
		else
			calc_name = calc_mbr.getName();
		
		String mbr_expr = calc_mbr.getMDXExpression();
		
		// The name is checked first; if it fails, the expression is never parsed.
		parseCalculatedMemberName(calc_name);
		parseCalculatedMemberExpr(mbr_expr);
	}

	public void parseCalcMembers(MDSchema mdSchema, MetadataMessage mdMessage) throws MetadataException
	{
        boolean result = true;
        // Message count before validation starts, so the final error text can be limited to
        // messages added by this call.
        int size0 =  mdMessage.getMessageCollection().size();
        
	  // validate dimensions
	    
	    Dimension myDim = null;
	    
	    UniqueVector sharedDimensionCol = mdSchema.getCommonCubeModel().getDimensionCol();
	    int size = sharedDimensionCol.size();
        for (int i = 0; i < size; ++i)
	    {
	        myDim = (Dimension)sharedDimensionCol.get(i);
	        if (myDim == null) continue; 
		
		
		// validate hierarchies
	    	    int size3 = myDim.getHierarchyCol().size(); 
	    	    for (int m= 0; m< size3; ++m)
		{
		    MetaObjectBase myObject = myDim.getHierarchyCol().get(m); 
		    if (myObject == null) continue;
		    Hierarchy hier = (Hierarchy)(Object) myObject;
		    UniqueVector memberCol = hier.getMemberCol();
		    // A failure only clears result; the loop goes on so that every bad member gets its own
		    // message.
		    if (!parseCalcMembers(memberCol, mdMessage)) result = false;
		    Member myDefaultMember = hier.getDefaultMember();
		    if (myDefaultMember == null) continue;
		    if (!parseCalcMember(myDefaultMember, mdMessage)) result = false;
		}
	    }
	        
	    CubeModel myModel = null;
	    UniqueVector cubeModelCol = mdSchema.getCubeModelCol();
	    
	    for (int cm = 0; cm < cubeModelCol.size(); ++cm)
	    {
	        myModel = (CubeModel)cubeModelCol.get(cm);
	        if (myModel == null) continue; 
		    
		    // validate dimensions
		    
		    UniqueVector dimCol = myModel.getDimensionCol();
		    int size1 = dimCol.size();
	            for (int i = 0; i < size1; ++i)
		    {
		        myDim = (Dimension)dimCol.get(i);
		        if (myDim == null) continue; 
		
		
			// validate hierarchies
	    		    int size3 = myDim.getHierarchyCol().size(); 
	    		    for (int m= 0; m< size3; ++m)
			{
			    MetaObjectBase myObject = myDim.getHierarchyCol().get(m); 
			    if (myObject == null) continue; 
			    Hierarchy hier = (Hierarchy)(Object) myObject;
			    UniqueVector memberCol = hier.getMemberCol();
			    if (!parseCalcMembers(memberCol, mdMessage)) result = false;
			    Member myDefaultMember = hier.getDefaultMember();
			    if (myDefaultMember == null) continue;
			    if (!parseCalcMember(myDefaultMember, mdMessage)) result = false;		    
			}

		    }
		    
		    // validate facts
		    Facts facts = myModel.getFacts();
		    // Facts contribute only their member collection; no hierarchies or default member are
		    // checked for them.
		    if (facts != null)
		    {
		        Facts facts1 = facts;
		        UniqueVector memberCol = facts1.getMemberCol();
		        if (!parseCalcMembers(memberCol, mdMessage)) result = false;
		    }
		}
		
		if (!result)
		{
		    // report at most the first five new messages
		    String validationMsg = "\r\n\r\n";
		    int size1 = mdMessage.getMessageCollection().size();
		    // Takes indices from size0 up to five further: with size0 3 and size1 10, it appends
		    // messages 3 through 7, each followed by CRLF.
		    for (int i = size0; (i < size1) && (i < size0 + 5); i++)
		    {
		        validationMsg = validationMsg + mdMessage.getMessageCollection().get(i).toString();
		        validationMsg = validationMsg + "\r\n";
		    }
		    Object[] argments = {validationMsg};
	        throw new MetadataException.ValidationError(argments);
		}
	}
	
	/**
	 * Visits every member even after a failure and returns false if any one failed; a null entry
	 * also counts as a failure.
	 */
	boolean parseCalcMembers(UniqueVector memberCol, MetadataMessage mdMessage)
	{
		boolean result = true;
		
	    int size = memberCol.size();
	    for (int i = 0; i < size; ++i)
	    {
	        Member calc_mbr = (Member)memberCol.get(i);
	        if (!parseCalcMember(calc_mbr, mdMessage)) result = false;
	    }
	    
	    return result;
	}
	
	boolean parseCalcMember(Member calc_mbr, MetadataMessage mdMessage)
	{
		try
		{
			parseCalculatedMember(calc_mbr, mdMessage);
			return true;
		}
		catch (MetadataException e)
		{
			Object[] arguments = {calc_mbr};
			String errorMessage = MetadataMessageID.getMessage("MD_ERROR_VALIDATION_PARSING_ERROR_IN_CALC_MBR", arguments);
			// For UnexpectedError, the wrapped cause's message is appended instead of the
			// wrapper's own.
			if ((Object) e instanceof MetadataException.UnexpectedError)
			    errorMessage = errorMessage + "\r\n" + e.getCause().getLocalizedMessage();
			else
			    errorMessage = errorMessage + "\r\n" + e.getLocalizedMessage();
		    // A null member was already logged on the placeholder in parseCalculatedMember, so
		    // nothing more is logged for it here.
		    if (calc_mbr != null)
		        calc_mbr.logMessage(errorMessage, 2, mdMessage);
		    return false;
		}
	}
}
