/*
 * Turns one constraint name and its text value into a typed entry on a MetadataRestriction. The
 * name is looked up first in a fixed alias table; otherwise it is upper-cased and matched against
 * RestrictionType constants. createObject then converts the text according to the type found.
 * Coordinate types and PPDS codes read back what the restriction already holds, so repeated
 * constraints of those kinds merge rather than replace.
 */
package com.norbevia.xqe.metadata.mdquery.parser;

import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ActionCoordinateTypeEnum;
import com.norbevia.xqe.metadata.ActionTypeEnum;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

class ConstraintsLibrary
{
	private static final String SPACE_STRING = " ";
	private static final String EMPTY_STRING = "";
	private static final String ENUM_SET_DELIM = "|";

	private static final String CONSTRAINT_DIMENSION_LINE = "dimensionLine";
	private static final String CONSTRAINT_COORDINATE = "coordinate";
	private static final String CONSTRAINT_COORDINATE_TYPE = "coordinateType";

	/**
	 * Aliases whose spelling differs from the enum constant, for example Cube_Name to CUBE and
	 * dimensionLine to DIMENSION_UNIQUE_NAME.
	 */
	private static final Map<String, RestrictionType> LIB = new HashMap<String, RestrictionType>();
	static
	{
		LIB.put("Catalog_Name", RestrictionType.CATALOG);
		LIB.put("Cube_Name", RestrictionType.CUBE);
		LIB.put("Tree_Operator", RestrictionType.TREEOP);
		LIB.put(CONSTRAINT_COORDINATE_TYPE, RestrictionType.COORDINATE_TYPE);
		LIB.put(CONSTRAINT_COORDINATE, RestrictionType.COORDINATE);
		LIB.put(CONSTRAINT_DIMENSION_LINE, RestrictionType.DIMENSION_UNIQUE_NAME);
		LIB.put("PPDS_CODE", RestrictionType.PPDS_CODES);
		LIB.put("Effective_Date", RestrictionType.KEY_DATE);
	}

	public static void addMetadataRestriction(MetadataRestriction restrictions, String name, String value)
	{
		RestrictionType type = getRestrictionType(name);
		if (type != null)
		{
			Object obj = createObject(restrictions, type, value);
			restrictions.add(type, obj);
		}
	}

	private static Object createObject(MetadataRestriction restrictions, RestrictionType type, String value)
	{
		Object obj = null;
		StringTokenizer token = null;

		switch (type)
		// TODO EnumSets' and Collections are awful for multithreading --- consider a better data structure, immutable like restrictions to avoid concurrent
		// access
		{
			case LEVEL_NUMBER:
			case FROM:
			case SIZE:
			{
				// Numeric types need decimal integer text. For name "Size" and value "25", the
				// lookup falls through to SIZE and stores Integer 25; non-numeric text throws
				// NumberFormatException.
				obj = Integer.valueOf(value);
			}
				break;
			case TREEOP:
			{
				// Tokens split on | must match TreeOperatorEnum constants exactly, with no
				// upper-casing. An empty value yields an empty list, which EnumSet.copyOf rejects
				// with IllegalArgumentException.
				token = new StringTokenizer(value, ENUM_SET_DELIM);
				List<TreeOperatorEnum> treeOps = new LinkedList<TreeOperatorEnum>();
				while (token.hasMoreTokens())
				{
					TreeOperatorEnum op = TreeOperatorEnum.valueOf(token.nextToken());
					treeOps.add(op);
				}
				obj = EnumSet.copyOf(treeOps);
			}
				break;
			case MEMBER_TYPE:
			{
				obj = MemberTypeEnum.valueOf(value.toUpperCase());
			}
				break;
			case ACTION_TYPE:
			{
				obj = ActionTypeEnum.valueOf(value.toUpperCase());
			}
				break;
			case COORDINATE_TYPE:
			{
				token = new StringTokenizer(value, ENUM_SET_DELIM);
				List<ActionCoordinateTypeEnum> coordinates = new LinkedList<ActionCoordinateTypeEnum>();
				while (token.hasMoreTokens())
				{
					ActionCoordinateTypeEnum op = ActionCoordinateTypeEnum.valueOf(token.nextToken().toUpperCase());
					coordinates.add(op);
				}
				// An existing set is extended in place and handed back. Two coordinateType
				// constraints of one token each therefore end as one set holding both.
				EnumSet<ActionCoordinateTypeEnum> set = (EnumSet<ActionCoordinateTypeEnum>) restrictions.getValueOf(type);
				if (null == set)
				{
					obj = EnumSet.copyOf(coordinates);
				}
				else
				{
					set.addAll(coordinates);
					obj = set;
				}
			}
				break;
			case ONLY_STRUCTURES:
			{
				String boolStr = value.toString();
				// Only an empty string or a single space gives false. Any other text, including
				// "false", gives true.
				if (boolStr.equals(EMPTY_STRING) || boolStr.equals(SPACE_STRING))
				{
					obj = false;
				}
				else
				{
					obj = true;
				}
			}
				break;
			case PPDS_CODES:
			{
				// Each PPDS_CODE constraint appends its raw string to the collection already
				// stored, so codes build up in the order they arrive.
				Collection<Object> ppdsCodes = (Collection<Object>) restrictions.getValueOf(type);
				if (ppdsCodes == null)
				{
					ppdsCodes = new ArrayList<Object>();
				}
				ppdsCodes.add(value);
				obj = ppdsCodes;
			}
				break;
			default:
			{
				obj = value;
			}
				break;

		}

		return obj;
	}

	private static RestrictionType getRestrictionType(String name)
	{
		RestrictionType type = LIB.get(name);

		if (type == null)
		{
			try
			{
				// An unknown name is not ignored: the IllegalArgumentException from valueOf is
				// wrapped in an XQERuntimeException and propagates to the caller.
				type = RestrictionType.valueOf((name.toUpperCase()));
			}
			catch (IllegalArgumentException e)
			{
				throw new XQERuntimeException(e);
			}
		}

		return type;
	}

}
