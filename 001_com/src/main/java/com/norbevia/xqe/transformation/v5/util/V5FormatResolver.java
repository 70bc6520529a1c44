package com.norbevia.xqe.transformation.v5.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.utils.V5NodeFormatResolver;
import com.norbevia.xqe.ast.v5Exp.AbstractV5ValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5CastTarget;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5FormatFunction;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.UnknownType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.fds.IFunctionDefinition;
import com.norbevia.xqe.util.symboltable.SymbolTableForQS;

public class V5FormatResolver
{
    private FormatService formatService;

	
	private final static String EMPTY_FORMAT = "<format>&amp;lt;formatGroup&amp;gt;&amp;lt;/formatGroup&amp;gt;</format>";
    private final static String STR_DOT = ".";
    private final static String MODEL_STRING = "Model Expression";
	PlanningEnvironment env;
	
	final FormatId[][] addTable = 
	{
			{FormatId.DATE_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID, FormatId.DATETIME_FORMAT_FID},
			{FormatId.INTERVAL_FORMAT_FID, FormatId.DATE_FORMAT_FID, FormatId.DATETIME_FORMAT_FID},
			{FormatId.DATETIME_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID, FormatId.DATETIME_FORMAT_FID},
			{FormatId.INTERVAL_FORMAT_FID, FormatId.DATETIME_FORMAT_FID, FormatId.DATETIME_FORMAT_FID},
			{FormatId.TIME_FORMAT_FID, FormatId.DATE_FORMAT_FID, FormatId.DATETIME_FORMAT_FID},
			{FormatId.DATE_FORMAT_FID, FormatId.TIME_FORMAT_FID, FormatId.DATETIME_FORMAT_FID},
			{FormatId.TIMETZ_FORMAT_FID, FormatId.DATE_FORMAT_FID, FormatId.DATETIMETZ_FORMAT_FID},
			{FormatId.DATE_FORMAT_FID, FormatId.TIMETZ_FORMAT_FID, FormatId.DATETIMETZ_FORMAT_FID},
			{FormatId.DATETIMETZ_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID, FormatId.DATETIMETZ_FORMAT_FID},
			{FormatId.INTERVAL_FORMAT_FID, FormatId.DATETIMETZ_FORMAT_FID, FormatId.DATETIMETZ_FORMAT_FID},
			{FormatId.TIMETZ_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID, FormatId.TIMETZ_FORMAT_FID},
			{FormatId.INTERVAL_FORMAT_FID, FormatId.TIMETZ_FORMAT_FID, FormatId.TIMETZ_FORMAT_FID}
	};
	
	final FormatId[][] subtractTable = 
	{
			{FormatId.DATE_FORMAT_FID, FormatId.DATE_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID},
			{FormatId.DATETIME_FORMAT_FID, FormatId.DATETIME_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID},
			{FormatId.DATETIME_FORMAT_FID, FormatId.DATE_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID},
			{FormatId.DATE_FORMAT_FID, FormatId.DATETIME_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID},
			{FormatId.DATE_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID, FormatId.DATETIME_FORMAT_FID},
			{FormatId.DATETIME_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID, FormatId.DATETIME_FORMAT_FID},
			{FormatId.TIMETZ_FORMAT_FID, FormatId.TIMETZ_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID},
			{FormatId.DATETIMETZ_FORMAT_FID, FormatId.DATETIMETZ_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID},
			{FormatId.TIMETZ_FORMAT_FID, FormatId.TIME_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID},
			{FormatId.TIME_FORMAT_FID, FormatId.TIMETZ_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID},
			{FormatId.DATETIMETZ_FORMAT_FID, FormatId.DATE_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID},
			{FormatId.DATE_FORMAT_FID, FormatId.DATETIMETZ_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID},
			{FormatId.DATETIMETZ_FORMAT_FID, FormatId.DATETIME_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID},
			{FormatId.DATETIME_FORMAT_FID, FormatId.DATETIMETZ_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID},
			{FormatId.INVALID_FORMAT_FID, FormatId.DATETIME_FORMAT_FID, FormatId.INTERVAL_FORMAT_FID}
	};
	
	String idName=null;

	private LoopDetectionChain ldc = null;
	
	public V5FormatResolver(PlanningEnvironment environment)
	{
		this.formatService = FormatService.getInstance();
		env = environment;
		// A single chain per resolver tracks nested item resolution, so this resolver is not meant
		// to be shared across concurrent calls.
		this.ldc = new LoopDetectionChain();
	}

	public String getFormat(IXQEQueryNode expr) {
		return getFormat(expr, true);
	}
	
	/** 
	 * Resolve the format string of the given expression.
	 * The isInteger() function and the format string are used to determine number's exactness.
	 * @param expr
	 * @param returnEmptyForDefaultDatatypeFormat if true, a format equal to the datatype's default format is returned as empty
	 * @return String format
	 */
	public String getFormat(IXQEQueryNode expr, boolean returnEmptyForDefaultDatatypeFormat)
	{
		// A precomputed "calculationFormat" property takes priority and is returned without the
		// default-format blanking below.
		String formatStr = (String)expr.getPropertyValue("calculationFormat");
		if (formatStr != null)
		{
			return formatStr;
		}

		formatStr = "";
		switch (expr.getType())
		{
		case V5NodeTypeEnum.DATAITEM:         // Record id 101003: data item
			return getFormat(((V5DataItem) expr).getDetailExpression());

		case V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE:	// Record id 201060: bound data item reference
		case V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE:		// Record id 201097: bound query item reference
			formatStr = getFormatFromItemReference( (V5BoundMultiPartIdentifier) expr  );
			break;
			
			
		case V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP:   // Record id 201014: binary operator
			{
				FormatId formatId = null;
				// Operand formats are resolved with returnEmptyForDefaultDatatypeFormat set to
				// false, so default formats stay visible to the operator rules instead of being
				// blanked.
				String leftString = getFormat(expr.getChild(0), false);
				FormatId leftId = getFormatId(leftString);
				FormatId rightId = null;

				String rightString = null;

				int subType = ((V5ValueExpression) expr).getSubType();
				// For subtypes 5 and 6 only the left operand is read, and the right child is never
				// visited.
				if (subType == V5ValueExpression.SUBTYPE_UNARYMINUS || subType == V5ValueExpression.SUBTYPE_UNARYPLUS)
				{
					formatId = leftId;
					formatStr = leftString;
				}
				else
				{
				    
					rightString = getFormat(expr.getChild(1), false);
					rightId = getFormatId(rightString);
					String leftTypeName = formatService.getFormatTypeName(leftId);
					String rightTypeName = formatService.getFormatTypeName(rightId);
					
					boolean gotMatch;
					switch (subType)
					{
					case V5ValueExpression.SUBTYPE_CONCATENATE:
						String strFormat = "stringFormat";
						if ( leftTypeName.equals(strFormat) && rightTypeName.equals(strFormat) )
						{
							formatId = leftId;
							formatStr = leftString;
						}
						else
						{
							formatId = FormatId.INVALID_FORMAT_FID;
							formatStr = formatService.retrieveFormatString(formatId);
						}
						break;
						
					case V5ValueExpression.SUBTYPE_MINUS:
					case V5ValueExpression.SUBTYPE_PLUS:
						formatId = resolveFromRules(subType, leftId, rightId);
						formatStr = formatService.retrieveFormatString(formatId);
						
						if (formatId.equals(FormatId.INVALID_FORMAT_FID))
						{
							if(leftId.equals(FormatId.INVALID_FORMAT_FID))
							{
								// if the left operand is INVALID, this might be a missing GET_VALUE expression
								// in that case, take the right operand's format which is what COGSQL does...  
								formatId = rightId;
								formatStr = rightString;
							}
							else
							{
								// otherwise just take the left operand's format
								formatId = leftId;
								formatStr = leftString;
							}
							
						}
						
						break;
						
					case V5ValueExpression.SUBTYPE_DIVIDE:
					case V5ValueExpression.SUBTYPE_MULTIPLY:
						gotMatch = false;
						
						// For subtype 3, two currency operands with identical formats (ignoring
						// case) produce a plain number format.
						if (subType == V5ValueExpression.SUBTYPE_DIVIDE && leftTypeName.equals("currencyFormat"))
						{
							if (leftString.equalsIgnoreCase(rightString))
							{
								formatId = FormatId.NUMBER_FORMAT_FID;
								formatStr = formatService.retrieveFormatString(formatId);
								gotMatch = true;
							}
						}
						
						// Percent formats and integer formats give way to the other operand's
						// format. Failing that, an operand whose decimal size is 0 gives way. A
						// size of -1 (not given) does not count as 0.
						if (!gotMatch)
						{
							if (leftTypeName.equals("percentFormat"))
							{
								formatId = rightId;
								formatStr = rightString;
								gotMatch = true;
							}
							else if (rightTypeName.equals("percentFormat"))
							{
								formatId = leftId;
								formatStr = leftString;
								gotMatch = true;
							}
							else if (isIntegerFormat(leftId))
							{
								formatId = rightId;
								formatStr = rightString;
								gotMatch = true;
							}
							else if (isIntegerFormat(rightId))
							{
								formatId = leftId;
								formatStr = leftString;
								gotMatch = true;
							}
							else
							{
								int leftDec, rightDec;
								
								leftDec = findDecimalSize(leftString);
								rightDec = findDecimalSize(rightString);
								if (leftDec == 0)
								{
									formatId = rightId;
									formatStr = rightString;
									gotMatch = true;
								}
								else if (rightDec == 0)
								{
									formatId = leftId;
									formatStr = leftString;
									gotMatch = true;
								}
							}
						}
						
						// With still no match, a number format gives way to the other operand's
						// format, and an INVALID left gives way to the right. Otherwise the left
						// format is kept.
						if (!gotMatch)
						{
							if (isNumberFormat(leftId))
							{
								formatId = rightId;
								formatStr = rightString;
							}
							else if (isNumberFormat(rightId))
							{
								formatId = leftId;
								formatStr = leftString;
							}
							else if (leftId.equals(FormatId.INVALID_FORMAT_FID))
							{
								formatId = rightId;
								formatStr = rightString;
							}
							else
							{
								formatId = leftId;
								formatStr = leftString;
							}
						}
						break;
					}
					
					// An integer result is widened to the general number format whatever rule
					// produced it.
					if (isIntegerFormat(formatId))
					{
						formatId = FormatId.NUMBER_FORMAT_FID;
						formatStr = formatService.retrieveFormatString(formatId);
					}
				}
			}
			break;
			
		case V5ExpNodeTypeEnum.V5_EXP_IF_EXP:	// Record id 201017: case expression
			// The result branch is read first and the else branch only if that is empty. Anything
			// that is not a currency format is then dropped to empty.
			formatStr = getFormat(expr.getChild(1), returnEmptyForDefaultDatatypeFormat);
			if ("".equals(formatStr))
			{
				formatStr = getFormat(expr.getChild(2), returnEmptyForDefaultDatatypeFormat);
			}
			FormatId fId = getFormatId(formatStr);
			if (!"currencyFormat".equals(formatService.getFormatTypeName(fId)))
			{
				formatStr = "";
			}
			break;
			
		case V5ExpNodeTypeEnum.V5_EXP_CASE_EXP:	// Record id 201018: case simple
			IXQEQueryNode[] whens = expr.getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE);
			for (IXQEQueryNode when : whens)
			{
				formatStr = getFormat(when.getChild(1), returnEmptyForDefaultDatatypeFormat);
				if (!"".equals(formatStr))
				{
					break;
				}
			}
			// The trailing child counts as the else branch only when it is not a WHEN node
			// (201019). As in the searched case above, only currency formats survive.
			if ("".equals(formatStr) && expr.getChild(expr.getNumberChildren() - 1).getType() != V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE)
			{
				formatStr = getFormat(expr.getChild(expr.getNumberChildren() - 1), returnEmptyForDefaultDatatypeFormat);
			}
			if (!"currencyFormat".equals(formatService.getFormatTypeName(getFormatId(formatStr))))
			{
				formatStr = "";
			}
			break;
			
		case V5ExpNodeTypeEnum.V5_EXP_CAST_FCN:	// Record id 201051: cast expression
			V5CastTarget target = (V5CastTarget)expr.getChild(1);
			formatStr = resolveFormatFromDataType(target.getDataType());
			break;
			
		case V5ExpNodeTypeEnum.V5_EXP_FORMAT_FCN:		// Record id 201069: format function
			V5FormatFunction formatFunction = (V5FormatFunction)expr;
			formatStr =resolveFormatFromFDS(formatFunction);
			break;
			
			
		case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER:		// Record id 201116: bound model identifier
			formatStr = resolveFormatForBoundIdentifier( (V5BoundModelIdentifier)expr, returnEmptyForDefaultDatatypeFormat );
			break;
			
		case V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL:                    // Record id 201023: character string literal
			break;

		case V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE:                   // Record id 201026: numeric literal
			if (((V5LiteralValue) expr).getDataType().isInteger())
			{
				// integer literals get the integer format
				formatStr = formatService.retrieveFormatString(FormatId.INTEGER_FORMAT_FID);
			}
			else
			{
				// get format from datatype
				formatStr = resolveFormatFromDataType(((V5LiteralValue) expr).getDataType());
			}
			break;
		
		case V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER: //node type 201030: multi-part identifier
			// A temporary bound node is built so that the unbound identifier can reuse the
			// bound-identifier path. It is detached afterwards so it does not remain in the tree.
			V5BoundModelIdentifier newNode = (V5BoundModelIdentifier) env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
			
			String  identifier = ((V5MultiPartIdentifier) expr).getIdentifier();
			newNode.setMetadata(env.bindMetadataReference(identifier));
			newNode.setIdentifier(identifier);
			//calculate the format for the bound node
			formatStr =  getFormat(newNode);
			newNode.detach();
	        break;

		default:
			if (expr instanceof AbstractV5ValueExpression)
			{
				formatStr =resolveFormatFromFDS((AbstractV5ValueExpression)expr, returnEmptyForDefaultDatatypeFormat); 
			}
		}
		
		// never return a null format spec from this function
		if (formatStr == null)
		{
			formatStr = "";
		}
		else if (returnEmptyForDefaultDatatypeFormat)
		{
		    // If the format is default datatype format, set format as empty,
		    // Then the consumer of the expression will generate the default format based on the datatype.
			// If format string is not found in the format service, we don't need to worry about whether
		  //   it is default format
		    FormatId fId = formatService.registerV5Format(formatStr, null);
		    // Get datatype from given expression for default datatype format
		    if(expr.getType() == V5NodeTypeEnum.EXPRESSION)
		    {
		        expr = expr.getChild(0);
		    }
		    IDataType dt = ((V5SimpleNode)expr).getDataType();
	        if(dt != null && dt != UnknownType.UNKNOWNTYPE)
	        {
	            // For integer data types, both the number default and the integer default count as
	            // the default.
	            if(dt.isInteger())
	            {
	               String defaultNumberFormatStr = formatService.retrieveFormatString(FormatId.NUMBER_FORMAT_FID);
	               String defaultIntegerFormatStr =  formatService.retrieveFormatString(FormatId.INTEGER_FORMAT_FID);
	               if(defaultNumberFormatStr.equals(formatStr) || defaultIntegerFormatStr.equals(formatStr))
	               {
	            	   formatStr = "";
	            	   fId = FormatId.INVALID_FORMAT_FID;
	               }
	            }
	            else
	            {
	                //other datatype case
	                FormatId defaultfId = resolveFormatIDFromDataType(dt);
	                if(defaultfId != null && defaultfId.equals(fId))
	                {
	                    String defaultFormatStr =  formatService.retrieveFormatString(defaultfId);
	                    if(defaultFormatStr.equals(formatStr))
	                    {
	                    	formatStr = "";
	                    	fId = FormatId.INVALID_FORMAT_FID;
	                    }
	                }
	            }
	        }
		}
		
		return formatStr;
	}
	
	
	
	private boolean isIntegerFormat(FormatId id)
	{
		if (id == FormatId.INTEGER_FORMAT_FID)
		{
			return true;
		}
		return false;
	}
	private boolean isNumberFormat(FormatId id)
	{
		String formatTypeName = formatService.getFormatTypeName(id);
		if ( formatTypeName.equals("numberFormat") )
		{
			return true;
		}
		return false;
	}

	private FormatId resolveFromRules(int oper, FormatId leftId, FormatId rightId)
	{
		// if any of the operands have timeZone enabled
		// we must change those operands to always
		// have true timeZone show and hide attributes
		// i.e: "if any timeZone is on, all timeZone are on"
		
		final FormatId[][] table = oper == 2 ? addTable : subtractTable;
		
		FormatId newLeftId = resolveTimeZoneFormatId(leftId);
		FormatId newRightId = resolveTimeZoneFormatId(rightId);
		
		// if both are not changed, use fid
		if (newLeftId==leftId && newRightId==rightId)
		{
		
			String leftFormatTypeName = formatService.getFormatTypeName(leftId);
			String rightFormatTypeName = formatService.getFormatTypeName(rightId);
			
			for ( FormatId[] entry: table )
			{
				if ( formatService.getFormatTypeName(entry[0]).equals(leftFormatTypeName) &&
					 formatService.getFormatTypeName(entry[1]).equals(rightFormatTypeName) )
				{
					return entry[2];
				}
			}
		}
		else // use the promoted fid
		{
			for ( FormatId[] entry: table )
			{
				if (entry[0].equals(newLeftId) &&
					 entry[1].equals(newRightId))
				{
					return entry[2];
				}
			}
		}
		// If no row matches, the result is INVALID, and getFormat then falls back to one of the
		// operand formats.
		return FormatId.INVALID_FORMAT_FID;
	}
	
	/**
	 * Promote the TimeZone type FormatId by checking the format string.
	 * @param formatId
	 * @return FormatId
	 */
	public FormatId resolveTimeZoneFormatId(FormatId formatId)
	{
		if (formatService.retrieveFormatString(formatId).contains("showTimeZone=&quot;true&quot;"))
		{
			if (V5NodeFormatResolver.isDateTimeFormat(formatService.getFormatTypeName(formatId)))
			{
				return FormatId.DATETIMETZ_FORMAT_FID;
			}
			else if (V5NodeFormatResolver.isTimeFormat(formatService.getFormatTypeName(formatId)))
			{
				return FormatId.TIMETZ_FORMAT_FID;
			}
		}
		return formatId;
	}

	public static FormatId getFormatId(String format)
	{
		return FormatService.getInstance().registerV5Format(format, null);
	}
	
	public static String getFormatIdString(FormatId formatId)
	{
		return FormatService.getInstance().getFormatStringId(formatId);
	}
	
	/**
	 * This function is implemented using FDS, rather than going to the metadata
	 * 
	 * @param formatFunction		this is the node for the function
	 * @return						the resolved format
	 */
	private String resolveFormatFromFDS(V5FormatFunction formatFunction)
	{
		String format = null;
		
		// split options...
		switch (formatFunction.getOption())
		{
		// Option 0 returns the function's own format. Options 1 to 3 map to percentage specs 0 to
		// 2. Any other option passes a null spec.
		case V5FormatFunction.FORMAT_UNSPECIFIED:
			return formatFunction.getFormat();

		case V5FormatFunction.FORMAT_PERCENTAGE_0:
		{
			format = "PERCENTAGE_0";
		}
		break;

		case V5FormatFunction.FORMAT_PERCENTAGE_1:
		{
			format = "PERCENTAGE_1";
		}
		break;

		case V5FormatFunction.FORMAT_PERCENTAGE_2:
		{
			format = "PERCENTAGE_2";
		}
		break;
		}

		return IFunctionDefinition.Util.getFormatForSpec(format);
	}
	
	private String resolveFormatFromFDS(AbstractV5ValueExpression function, boolean returnEmptyForDefaultDatatypeFormat)
	{
		String formatStr = (String) function.getPropertyValue("fdsFormatString");
		
		if (formatStr == null)
		{
			formatStr = IFunctionDefinition.Util.getFunctionFormatTypeBasedOnVendorID(function.getNativeName(), 
					env.getMetadataConnection());
		}
		 
        int pos = 0;
        // "@N" means the function takes the format of its Nth argument, resolved without blanking
        // defaults. "@1==@2..n" means it returns the shared format of all its arguments, or empty
        // when they differ. Any other value is returned as the format itself.
        if (formatStr.equals("@1"))
        {
        	pos = 1;
        }
        else if (formatStr.equals("@2"))
        {
        	pos=2;
        }
        else if (formatStr.equals("@3"))
        {
        	pos=3;
        }
        else if (formatStr.equals("@1==@2..n"))
        {
        	// Given a set of arguments, all of the same datatype, this function
        	// returns the datatype and formatting of the parameters.
        	if (function.getNumberChildren()==0)
        		return "";
        	IXQEQueryNode[] args = function.getChildren();
        	String argFormat = getFormat(args[0], returnEmptyForDefaultDatatypeFormat);
        	for (int i=1; i<args.length; i++)
        	{
        		if (!argFormat.equalsIgnoreCase(getFormat(args[i], returnEmptyForDefaultDatatypeFormat)))
        			return "";
        	}
        	
        	return argFormat;
        }

        if (pos==0)
        {
        	return formatStr;
        }
        
    	if (function.getNumberChildren()==0)
    		return "";
    	IXQEQueryNode[] args = function.getChildren();
    	// If the function has fewer than pos arguments, this throws
    	// ArrayIndexOutOfBoundsException.
    	return getFormat(args[pos-1], false);
	}
	
	private String resolveFormatFromDataType(IDataType dataType)
	{
		FormatId formatId = null;
		// A null data type or CCL type code 0 means unknown and yields an empty format. A type
		// that matches no branch passes a null id to the format service.
		if (dataType == null || dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEUNKNOWN)
		{
			// unknown datatype gets an empty format
			return "";
		}
		
		if (dataType.isExactNumeric())
		{
			formatId = FormatId.NUMBER_FORMAT_FID;
		}
		else if (dataType.isApproximateNumeric())
		{
			formatId = FormatId.NUMBER_FORMAT_FID;
		}
		else if (dataType.isDate())
		{
			formatId = FormatId.DATE_FORMAT_FID;
		}
		else if (dataType.isTime())
		{
			if (dataType.getTypeName()=="time with time zone")
			{
				formatId = FormatId.TIMETZ_FORMAT_FID;
			}
			else
			{
				formatId = FormatId.TIME_FORMAT_FID;
			}
		}
		else if (dataType.isTimestamp())
		{
			if (dataType.getTypeName()=="timestamp with time zone")
			{
				formatId = FormatId.DATETIMETZ_FORMAT_FID;
			}
			else
			{
				formatId = FormatId.DATETIME_FORMAT_FID;
			}
		}
		else if (dataType.isInterval())
		{
			formatId = FormatId.INTERVAL_FORMAT_FID;
		}
		else if (dataType.isTextType())
		{
			formatId = FormatId.STRING_FORMAT_FID;
		}
		
		return formatService.retrieveFormatString(formatId);
	}
	
	
	/**
	 * resolve the Format Id from the given dataType
	 *
	 * @param dataType
	 * @return the default format id of the datatype, or null if there is none
	 */
	private FormatId resolveFormatIDFromDataType(IDataType dataType)
	{
		FormatId formatId = null;
		if (dataType == null || dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEUNKNOWN)
		{
			// unknown datatype gets no format id
			return formatId;
		}
		if(dataType.isInteger())
		{
			formatId = FormatId.INTEGER_FORMAT_FID;
		}
		else if (dataType.isExactNumeric())
		{
			formatId = FormatId.NUMBER_FORMAT_FID;
		}
		else if (dataType.isApproximateNumeric())
		{
			formatId = FormatId.NUMBER_FORMAT_FID;
		}
		else if (dataType.isDate())
		{
			formatId = FormatId.DATE_FORMAT_FID;
		}
		else if (dataType.isTime())
		{
			formatId = FormatId.TIME_FORMAT_FID;
		}
		else if(dataType.getTypeName().equals("timestamp with time zone"))
		{
			formatId = FormatId.DATETIMETZ_FORMAT_FID;
		}
		else if (dataType.isTimestamp())
		{
			formatId = FormatId.DATETIME_FORMAT_FID;
		}
		else if (dataType.isInterval())
		{
			formatId = FormatId.INTERVAL_FORMAT_FID;
		}
		else if (dataType.isTextType())
		{
			formatId = FormatId.STRING_FORMAT_FID;
		}

		return formatId;
	}
	
	/**
	 * Returns the text between <format> and </format>. Input with no opening tag is returned
	 * unchanged. If the opening tag is present but the closing tag is missing, substring throws.
	 */
	public static String trimFormatTag(String format) 
	{
		String fmt = "<format>";
		int start = format.indexOf(fmt);
		int end = format.indexOf("</format>"); 
		if (start != -1)
		{
			format = format.substring(start+fmt.length(),end);
		}		
		return format;
	}
	
	private String resolveFormatForBoundIdentifier(V5BoundModelIdentifier v5Id, boolean returnEmptyForDefaultDatatypeFormat)
	{
		String format = null;
		
		if ( v5Id.isQueryItem() )
		{
			format = ((IQueryItem)v5Id.getMetadata()).getFormat();
			// Null, empty and the empty format group all count as "no format", and in that case
			// the format is derived from the item's expression or its data type.
			if (format == null || format.length() == 0 || format.equals(EMPTY_FORMAT))
			{
				// items without a query subject or of an mdQuery subject
				// give back an empty format string
				
				IQuerySubject qs = v5Id.getQuerySubject();
				if(qs == null || "mdQuery".equals(qs.getDefinitionType()))
				{
					return "";
				}
				
				boolean ldcPushed = false;
				try
				{
					// ensure that any calculations/filters/etc get the proper symbol table
					IMetadata mdObj = v5Id.getMetadata();
					// The symbol table and self entry are pushed before the expression is
					// resolved, so that references bind within the query subject. The finally
					// block pops the symbol table and the self entry on every exit, including
					// the early return for a missing expression, and the loop chain entry when
					// one was pushed here.
					env.pushSymbolTable(new SymbolTableForQS(qs, mdObj, false));
					env.getSymbolTableStack().pushSelf(mdObj);
					
					if(null == v5Id.getExpression())
					{
					    if (returnEmptyForDefaultDatatypeFormat)
					    {
					        // in planning if the format generated by call the 
					        // getFormat(expr),  is same as default format, it would result in filter ignore wrong.
					        // so we use an empty format here.
					        // Then all the cone_node was generated won't have a format to avoid generate the cone_SQL
					        // format attribute and default format element.
					        return "";
					    }
                       // get the format from datatype
                       format = resolveFormatFromDataType(v5Id.getDataType());
                       return format;
					} 
					else
					{
						String idToPush = v5Id.getIdentifier();
						
						// In module models, an unqualified query item name is qualified with its
						// subject's unique name before the loop check. This keeps same-named items
						// in different subjects from being reported as a loop.
						if ( !v5Id.getIdentifier().contains(STR_DOT) && 
								null != env.getMetadataConnection() && 
								"module".equals(env.getMetadataConnection().getModelType()) &&
								v5Id.getMetadata().getObjectType() == MetadataType.QUERY_ITEM )
							idToPush = ((IQueryItem)v5Id.getMetadata()).getQuerySubject().getUniqueName() + STR_DOT + v5Id.getIdentifier();
						
						// If push fails, the item is already on the resolution chain, which means
						// the expressions reference each other in a cycle.
						if (!ldc.push(mdObj, idToPush))
							throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, MODEL_STRING, ldc.serialize());
						ldcPushed = true;
						format = resolveFormatFromExpression(v5Id);
					}
				}
				finally
				{
					if (ldcPushed)
						ldc.pop();
					env.popSymbolTable();
					env.getSymbolTableStack().popSelf();
				}
			}
			else
			{
				format = trimFormatTag(format);
			}
		}
		else 
		if ( v5Id.isCalculation() )
		{
			ICalculation calculation = (ICalculation)v5Id.getMetadata();
			
			// Named sets return null, and the caller turns null into an empty string.
			if (calculation.getCalcType().equals("namedSet"))
			{
				return format;
			}
 			format = v5Id.getFormat();
			
 			if (format == null || format.length() == 0 || format.equals(EMPTY_FORMAT))
			{
 				String token = v5Id.getIdentifier();
	
				// The chain is popped only on normal return. An exception thrown while resolving
				// the expression leaves this entry on the chain.
				if (!ldc.push(calculation,token))
					throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, MODEL_STRING, ldc.serialize());
				format = resolveFormatFromExpression(v5Id);
				ldc.pop();
			}
		}
		else 
		if ( v5Id.isMeasure() )
		{
			format = (String)v5Id.getMetadata().getProperty("format"); 
		}

		return format;
	}
	
	private String getFormatFromItemReference( V5BoundMultiPartIdentifier reference  )
	{
		V5DataItem v5DataItem = null;
		// We should get the format string and datatype of the data items
		// where these data items are used for calculating the current data item
		if ( reference.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE )
			v5DataItem = ((V5BoundDataItemReference)reference).getRefDataItem();
		else if ( reference.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE )
			v5DataItem = ((V5BoundQueryItemReference)reference).getRefDataItem();
		if ( v5DataItem == null )
			return null;

		IXQEQueryNode newQueryNode = v5DataItem.getDetailExpression();
		// The detail expression is used directly when it belongs to category 201120. Otherwise its
		// first child is used.
		if ( !newQueryNode.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE) ) // not an expression node: use its first child
			newQueryNode = newQueryNode.getChild(0);
		String format;
		// The reference identifier serves as both key and token. A cycle among data items raises
		// PLN_LoopInExpression instead of recursing forever.
		if(!ldc.push(reference.getIdentifier(), reference.getIdentifier()))
			throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, MODEL_STRING, ldc.serialize());
		format = getFormat(newQueryNode);
		ldc.pop();
		
		return format;
	}
	
	private String resolveFormatFromExpression(V5BoundModelIdentifier v5Id)
	{
		IXQEQueryNode v5Expr = RQPUtilities.createV5ValueExpressionMetadata(v5Id.getExpression(),
																		   					env,
																		   					v5Id,
																		   					v5Id.getMetadata());
		// Returns null when no expression could be built. The temporary node is detached after use
		// so it does not stay attached to the tree.
		if (v5Expr == null)
		{
			return null;
		}
		String format = getFormat(v5Expr);
		v5Expr.detach();
		return format;
	}
	
    /**
     * Read the decimal size from the format string.
     * @param formatString
     * @return int the decimal size, or -1 if it is not given
     */
    private int findDecimalSize(String formatString)
    
    {
        String endString, beginString, quoteString, patternString;
        int start, end;
        
        beginString = "decimalSize=";
        endString = "quot;";
        quoteString = "\"";
        start = formatString.indexOf(beginString);
        if (start < 0)
            return -1;
        
        // The decimal size is read either from an escaped form, decimalSize=&quot;N&quot;, taking
        // N up to the next '&', or from a plain form, decimalSize="N", taking N up to the closing
        // quote. If the value is not a number, parseInt throws.
        int newStart = formatString.indexOf(endString, start + beginString.length());
        
        if (newStart >= 0) {
            start = newStart;
            end = formatString.indexOf("&", start);
            patternString = endString;
        }
        else {
            start = formatString.indexOf(quoteString, start + beginString.length());
            end = formatString.indexOf(quoteString, start + 1);
            patternString = quoteString;
        }
            
        // For decimalSize=&quot;2&quot; the text between "quot;" and "&" is "2", so the result is
        // 2. If the value is empty, the result is -1 rather than an exception.
        String decString = formatString.substring(start + patternString.length(), end);
        if (decString.length() == 0)
        {
            return -1;
        }
        else
        {
            return  Integer.parseInt(decString);
        }
        
    }

}
