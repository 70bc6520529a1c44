package com.norbevia.xqe.transformation.v5tocogsql.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqemoser.MoserQueryItem;

import java.io.UnsupportedEncodingException;
import java.util.Set;

public class RQPNameGenerator
{
	public static final String PREFERRED_ALIAS = "preferredAlias";

	public static final String DEFAULT_COLUMN_PREFIX = "C";

	public static final String DEFAULT_TABLE_PREFIX = "T";

	private static final String UTF8 = "UTF-8";

	public static final String UNDERSCORE = "_";

	public static final int MAX_TRIES = 10000;

	public static final int MAX_ALIAS_LENGTH = 18;

	private static final int MAKE_UNIQUE_NAME_MAX_LOOPS_1 = 10;
	private static final int MAKE_UNIQUE_NAME_MAX_LOOPS_2 = 240;

	/**
	 * tries to make our proposed name unique. If there is already a RQPDataItem with that name 
	 * in the query, it starts to append numbers to the name until it finds one that is not used up to a max number of tries
	 */
	public static String generateUniqueRQPDataItemName(RQPQuery qt, String proposedName)
	{
		// The proposed name is returned unchanged when no projection of the query already uses it.
		if (qt.findProjection(proposedName) == null)
			return proposedName;

		// Suffixes run from 1 to MAX_TRIES - 1 and are appended to the full proposed name, e.g.
		// "Total" becomes "Total1", then "Total2". If every candidate is taken, the method returns
		// null, so callers must handle null.
		for (int i = 1; i < MAX_TRIES; ++i)
		{
			StringBuilder newName = new StringBuilder(proposedName);
			newName.append(i);
			String newNameString = newName.toString();
			if (qt.findProjection(newNameString) == null)
				return newNameString;
		}
		return null;
	}

	public static String generateUniqueAliasQueryItem(IMetadata qi)
	{
		if (qi instanceof MoserQueryItem)
		{
			return ((MoserQueryItem) qi).getName();
		}

		return qi.getCaption();
	}

	/**
	 * tries to make our proposed name unique. If there is already a V5DataItem with that name 
	 * in the query, it starts to append numbers to the name until it finds one that is not used up to a max number of tries
	 */
	public static String generateUniqueDataItemName(V5Selection sel, String proposedName)
	{
		if (sel.getDataItemByRefName(proposedName) == null)
			return proposedName;

		// The suffix scheme is the same as for RQP data items: "Name1", "Name2" and so on. The
		// method returns null once all MAX_TRIES - 1 candidates are in use.
		for (int i = 1; i < MAX_TRIES; ++i)
		{
			StringBuilder newName = new StringBuilder(proposedName);
			newName.append(i);
			String newNameString = newName.toString();
			if (sel.getDataItemByRefName(newNameString) == null)
				return newNameString;
		}
		return null;
	}

	/**
	 * Generates a unique name for a new RQPDataItem as
	 *     -  The name of the parent RQPDataItem                                      if the parent is a data item
	 *     -  The name of the enclosing RQPDataItem (unique wrt the summary query)   if such an enclosing data item exists
	 *     -  A name derived from the aggregate type of the node                     otherwise
	 */
	public static String generateNameForNewRQPDataItem(IXQEQueryNode node, RQPQuery summaryQt)
	{
		String generatedName;
		// The node must have a parent, because getParent() is dereferenced without a null check.
		IXQEQueryNode parent = node.getParent();

		// 801008 is the RQPDataItem node type
		if (parent.getType() == RQPNodeTypeEnum.RQPDATAITEM)
			generatedName = ((RQPDataItem) parent).getName();
		else
		{
			// An ancestor's name may already be taken in the summary query, so it is made unique
			// there. A direct parent's name is reused as it stands.
			RQPDataItem ancestor = (RQPDataItem) node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
			if (ancestor != null)
			{
				generatedName = generateUniqueRQPDataItemName( summaryQt, ancestor.getName() );
			}
			else
			{
				// When there is neither a data item parent nor a data item ancestor, the node is
				// expected to be a V5AggregateFunction. Any other node type throws
				// ClassCastException here.
				V5AggregateFunction v5AggNode = (V5AggregateFunction)node;
				String proposedName = RQPDataItem.getRQPDataItemNameForAggregateType(v5AggNode.getSubType());
				generatedName =  generateUniqueRQPDataItemName(summaryQt, proposedName);
			}
		}
		return generatedName;
	}

	// Checks if a string consists of letters and/or digits and/or _
	public static boolean isAlphaNumericUnderScore(String s)
	{
		final int underScoreCodePoint = UNDERSCORE.codePointAt(0);
        final int len = s.length();
        for (int i = 0; i < len; ) {
            int c = s.codePointAt(i);
            if (!Character.isLetterOrDigit(c) && underScoreCodePoint != c )
            	return false;

            i += 1;
        }
		return true;
	}

	public static String replaceNonAlphaNumericWithUnderScore(String col)
	{
	    StringBuilder sBuffer = new StringBuilder(col.length());
	    int underScore = UNDERSCORE.codePointAt(0);
		for(int i=0;i< col.length(); )
		{
            int c = col.codePointAt(i);
			if (!Character.isLetterOrDigit(c) && underScore != c )
			{
				sBuffer.append(UNDERSCORE);
			}
			else 
				sBuffer.append(col.charAt(i));
            i += 1;
		}
		return sBuffer.toString();
	}
	
	// This Function will
	// 1. replace anything other then letter digit or _ with _
	// 2. Check if the first character is not a letter, if so, prepend "C" to the column name
	// 3. Append "0" if the result is an SQL keyword
	public static String makeValidSqlIdentifier(String proposedName)
	{
		// replace any nonAlphaNumericWithUnderscore
		proposedName = RQPNameGenerator.replaceNonAlphaNumericWithUnderScore(proposedName);
		
        // Check for a leading non-letter
	    StringBuilder sbName = new StringBuilder( proposedName );
	    // A leading digit or underscore gets the "C" prefix, e.g. "1st_col" becomes "C1st_col".
	    // The null check does not protect anything, because the replace call above would already
	    // have failed on null.
	    if (proposedName == null || proposedName.isEmpty() || !Character.isLetter(proposedName.codePointAt(0)))
            sbName.insert(0, DEFAULT_COLUMN_PREFIX);

        // Check for keyword
		if ( RQPSqlKeyword.isKeyword( sbName.toString() ) ) {
			// A keyword gets "0" appended, so a name equal to a keyword becomes that keyword
			// followed by 0.
			sbName.append( "0" );
		}
		return sbName.toString();
	}
	
	public static boolean isValidSqlIdentifier(String name, int maxByteLen)
	{
		try {
			// The limit is measured in UTF-8 bytes, not characters. A two-byte letter such as "é"
			// therefore uses 2 of maxByteLen.
			if(name.getBytes(UTF8).length > maxByteLen)
				return false;
		} catch (UnsupportedEncodingException e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}
		if (!isAlphaNumericUnderScore(name))
			return false;
		// This reads the first code point, so an empty name throws StringIndexOutOfBoundsException
		// instead of returning false.
		if(!Character.isLetter(name.codePointAt(0)))
			return false;
		if ( com.norbevia.xqe.transformation.v5tocogsql.util.RQPSqlKeyword.isKeyword(name) )
			return false;

		return true;		
	}
	
	/**
	 * Tries to make a unique alias among the projections of this query.
	 * Returns null if the query has no projection list.
	 */
	public static String generateUniqueAliasName(RQPQuery qt, String proposedName, int maxByteLen)
	{
		// 801016 is the projection list node type
		IXQEQueryNode node = qt.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
		if( node!=null )
			return generateUniqueAliasName(node.getChildren(), proposedName, maxByteLen);
		return null;
	}
	
	// Use the same generateUniqueAliasName to generate alias for sql querys
	public static String generateUniqueAliasName(RMQuery rmQuery, String proposedName, int maxByteLen)
	{
		// The first node type searched takes precedence. The second type is only tried when no
		// node of the first type is found.
		IXQEQueryNode selList = rmQuery.getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RMSQLVALUELIST, false);
		if(selList==null)
			selList = rmQuery.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLVALUELIST, false);
		if( selList!=null )
			return generateUniqueAliasName(selList.getChildren(), proposedName, maxByteLen);
		return null;
	}
	
	/**
	 * @param proposedName Preferred name, e.g., column or data item name
	 * @param children A list of existing alias/expression nodes
	 * @return A unique alias/expression name.
	 * @param maxByteLen Maximum length of the name in UTF-8 bytes
	 */
	public static String generateUniqueAliasName(IXQEQueryNode[] children, String proposedName,
	                                             int maxByteLen)
	{
		boolean use1stDefault = false;
		String uniqueName;
		try
		{
			// A name that is too long is dropped in favour of the default "C1". That default is
			// not checked against maxByteLen again.
			if(proposedName.getBytes(UTF8).length > maxByteLen)
			{
				proposedName = DEFAULT_COLUMN_PREFIX;
				uniqueName = proposedName + '1'; // e.g. C1
				use1stDefault = true;
			}
			else
				uniqueName = proposedName;
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, uee);
		} 

		// Continue to generate the relevant names until we find a unique one.
		int i = 0;
		// On each collision the next candidate is proposedName plus (j + 1 + i), where j is the
		// index of the clashing child. For example, "NAME" clashing with child 2 on try 1 becomes
		// "NAME4". The scan then restarts over all children. The name match ignores case.
		for(i = 1; i< MAX_TRIES; i++) // use PREFERREDNAME+PATTERN as our strategy
		{
			boolean found = false;
            // Search for an existing SQL alias (node type 301028) with the same name
			for (int j=0;j<children.length;j++)
			{
				IXQEQueryNode c=children[j];
				if (c.getType()==SQLNodeTypeEnum.SQLALIAS)
				{
					SQLAlias alias = (SQLAlias)c;
					if (alias.getName().equalsIgnoreCase(uniqueName))
					{
						uniqueName = proposedName + (j+1+i);
						found = true;
						break;
					}
				}
			}
			if (!found)
                break;
		}
		
		try {
			// If the numbered name grows past the limit, the method recurses with maxByteLen 0.
			// This forces the "C" default path. Because use1stDefault is then true, the recursion
			// happens only once.
			if(!use1stDefault && uniqueName.getBytes(UTF8).length > maxByteLen)
				uniqueName = generateUniqueAliasName(children, proposedName, 0);
		} catch (UnsupportedEncodingException e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}
		return uniqueName;    		
	}

    public static String generateUniqueAliasName(Set<String> aliasSet, String proposedName, int maxByteLen)
    {
        return generateUniqueAliasName(aliasSet, proposedName, maxByteLen, null);
    }
    
    // Generates an alias not contained (in upper case) in aliasSet.
    // If the proposed name is too long, newPname is used when given, otherwise a default "C<n>" name.
	public static String generateUniqueAliasName(Set<String> aliasSet, String proposedName, int maxByteLen, String newPname)
	{
		boolean use1stDefault = false;
		String uniqueName;
		try
		{
			// The size of the set sets the starting number. With 5 aliases and an over-long name,
			// the default is "C6".
			if(proposedName.getBytes(UTF8).length > maxByteLen)
			{
				if(newPname!=null)
					uniqueName = newPname;
				else
				{
					proposedName = DEFAULT_COLUMN_PREFIX;
					uniqueName = proposedName + (aliasSet.size()+1);
				}
				use1stDefault = true;
			}
			else
				uniqueName = proposedName;
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, uee);
		} 

		// Continue to generate the relevant names until we find a unique one.
		int i = 0;
		for(i = 1; i< MAX_TRIES; i++) // use PREFERREDNAME+PATTERN as our strategy
		{
			// Only the upper-cased candidate is looked up, so the set must hold its aliases in
			// upper case for the check to find them.
			if(!aliasSet.contains(uniqueName.toUpperCase()))
				break;
			// Candidates continue from size + i. With 5 aliases, "NAME" becomes "NAME6", then
			// "NAME7", and so on.
			uniqueName = proposedName + (aliasSet.size()+i); // i starts with 1
		}
		try {
			// A newPname or default name used for an over-long input is not re-checked against the
			// limit.
			if(!use1stDefault && uniqueName.getBytes(UTF8).length > maxByteLen)
				uniqueName = generateUniqueAliasName(aliasSet, proposedName, 0, null);
		} catch (UnsupportedEncodingException e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}

		return uniqueName;
	}
	
	public static String getUniqueColumnOrTableName(Set<String> existingNames, String alternate, int index, int maxLength, boolean isTable)
	{
		boolean use1stDefault = false;
		String unique;
		try
		{
			// On overflow the name becomes "T<index>" for tables or "C<index>" for columns, e.g.
			// "C3". Otherwise the name is made a valid SQL identifier first.
			if(alternate.getBytes(UTF8).length > maxLength)
			{
				if(isTable)
					alternate = DEFAULT_TABLE_PREFIX;
				else
					alternate = DEFAULT_COLUMN_PREFIX;
				unique = alternate + index;
				use1stDefault = true;
			}
			else
			{
				String newIdentifier= makeValidSqlIdentifier(alternate);
				unique = newIdentifier;
			}			
		}catch (UnsupportedEncodingException uee)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, uee);
		} 		

		if (existingNames != null && existingNames.contains(unique))
		{
			// When existingNames is null, no uniqueness check is done at all.
			unique = makeUniqueName(unique, existingNames, index);
		}
		
		try {
			// The retry with a 0 limit falls into the default branch, so the recursion stops after
			// one level. The outer call then still adds its own result to the set.
			if(!use1stDefault && unique.getBytes(UTF8).length > maxLength)
				unique = getUniqueColumnOrTableName(existingNames, alternate, index, 0, isTable);
		} catch (UnsupportedEncodingException e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}
		
		// This adds the returned name to the caller's set, so repeated calls on the same set keep
		// producing distinct names.
		if (existingNames != null)
			existingNames.add(unique);
		return unique;
	}
	
	/**
	 * Candidates are tried in a fixed order. For "A" with index 3: "A", "A3", "A31" through
	 * "A310", then "X_1" through "X_240". If all of these are taken, the proposed name is returned
	 * even though it is already in the set.
	 */
	public static String makeUniqueName(String proposedName, Set<String> existingNames, int index )
	{
		String nameToCheck ;
		String name ;
		int i = 0;
		
		// see if name is already unique
		if(!existingNames.contains(proposedName))
			return proposedName;

		// see if name appened with number is unique
		name = proposedName + index;
		if(!existingNames.contains(name))
			return name;

		// MAKE_UNIQUE_NAME_MAX_LOOPS_1 - check names appended with a number from 1 to MAKE_UNIQUE_NAME_MAX_LOOPS_1
		for(i=1; i <= MAKE_UNIQUE_NAME_MAX_LOOPS_1; ++i)
		{
			nameToCheck = name + i;
			if(!existingNames.contains(nameToCheck))
			{
				return nameToCheck;
			}
		}
        
		// as a last resort, use X_ followed by a number
		name = "X_";
		for(i=1; i <= MAKE_UNIQUE_NAME_MAX_LOOPS_2; ++i)
		{
			nameToCheck = name+i;
			if(!existingNames.contains(nameToCheck))
			{
				return nameToCheck;
			}
		}
        
		// should not get here but just in case return the proposedName
		return proposedName;
	}
}
