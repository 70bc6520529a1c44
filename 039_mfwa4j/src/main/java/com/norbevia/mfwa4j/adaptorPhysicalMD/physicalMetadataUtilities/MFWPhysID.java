/*
 * Holds a physical-object path as up to four names (data source, catalog, schema, table) plus a
 * ":physicalSources" marker that shows the path is rooted correctly. An instance can be built
 * directly, from an XPath query through parseXPath, or from a bracketed dotted ID through
 * parsePhysID. getID turns the fields back into that dotted form and caches the result.
 * isValidPhysID reports whether the marker was set.
 */
package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities;

import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;

import java.util.ArrayList;

import org.jaxen.expr.NameStep;

public final class MFWPhysID
{
	/**
	 * Cache for getID, filled on the first call.
	 */
	private String mID = null;
	private String msPhysSources;
	private String msCmDatasource;
	private String msCatalog;
	private String msSchema;
	private String msTable;

	public MFWPhysID(String sCmDatasource, String sCatalog, String sSchema, String sTable)
	{
		// The marker is set only when a data source name exists, so an ID built without a source
		// is not valid.
		msPhysSources = CheckString.exists(sCmDatasource)?":physicalSources":null; //$NON-NLS-1$
		msCmDatasource = sCmDatasource;
		msCatalog = sCatalog;
		msSchema = sSchema;
		msTable = sTable;
	}

	public String getPhysSources()  { return msPhysSources;  }
	public String getCmDatasource() { return msCmDatasource; }
	public String getCatalog()      { return msCatalog;      }
	public String getSchema()       { return msSchema;       }
	public String getTable()        { return msTable;        }

	/**
	 * Each step must have its expected name for its depth. At the first mismatch the fields filled
	 * so far are returned, and steps beyond depth five are ignored. For example,
	 * project/physicalSource[DS]/schema yields source DS with catalog, schema and table all null.
	 */
	public static MFWPhysID parseXPath( String sXPathQuery )
	{
		MFWPhysID physID = new MFWPhysID(null, null, null, null);

		MFWPhysMDXPath myXPath = new MFWPhysMDXPath(sXPathQuery);
		int nDepth = 0;
		for( NameStep myStep : myXPath )
		{
			nDepth++;
			// A wildcard step throws instead of being matched, as long as no earlier step has
			// already ended parsing.
			if ( "*".equals(myStep.getLocalName()) ) { //$NON-NLS-1$
				throw new RuntimeException( "Unsupported physical metadata XPath syntax" ); //$NON-NLS-1$
			}

			// The predicate name is read for every step; at depth one it is not used.
			String sName = myXPath.getPredicateName(myStep);
			switch( nDepth )
			{
				// Both "project" and "physicalSources" are accepted as the first step.
			case 1:
				if (!  ( myStep.getLocalName().equals( "project" ) 		//$NON-NLS-1$
					  || myStep.getLocalName().equals( "physicalSources" )) 	//$NON-NLS-1$
				   )
					return physID;
				physID.msPhysSources = ":physicalSources"; //$NON-NLS-1$
			break;
			case 2:
				if (!  ( myStep.getLocalName().equals( "physicalSource" ))) //$NON-NLS-1$
					return physID;
				physID.msCmDatasource = sName;
				break;
			case 3:
				if (!  ( myStep.getLocalName().equals( "catalog" ))) //$NON-NLS-1$
					return physID;
				physID.msCatalog = sName;
				break;
			case 4:
				if (!  ( myStep.getLocalName().equals( "schema" ))) //$NON-NLS-1$
					return physID;
				physID.msSchema = sName;
				break;
			case 5:
				if (!  ( myStep.getLocalName().equals( "table" ))) //$NON-NLS-1$
					return physID;
				physID.msTable = sName;
				break;
			default:
				break;
			}
		}
		return physID;
	}

	/**
	 * Entries are assigned by position only when the first one is ":physicalSources"; otherwise
	 * every field stays null. Three entries set the source and the catalog. An empty string gives
	 * an invalid ID, and a null string throws NullPointerException.
	 */
	public static MFWPhysID parsePhysID(String sPhysID)
	{
		MFWPhysID physID = new MFWPhysID(null, null, null, null);

		if ( ! sPhysID.equals("") ) //$NON-NLS-1$
		{
			ArrayList<String> vIDEntries = new ArrayList<String>();
			MFWCrnIDHelper.parseID(sPhysID, vIDEntries);
			if (vIDEntries.size() >= 1 && ":physicalSources".equals(vIDEntries.get(0))) { //$NON-NLS-1$
				physID.msPhysSources = vIDEntries.get(0);
				physID.msCmDatasource = vIDEntries.size()>=2?vIDEntries.get(1):null;
				physID.msCatalog = vIDEntries.size()>=3?vIDEntries.get(2):null;
				physID.msSchema = vIDEntries.size()>=4?vIDEntries.get(3):null;
				physID.msTable = vIDEntries.size()>=5?vIDEntries.get(4):null;
			}
		}

		return physID;
	}

	/**
	 * Each level is appended only when its parent is present. The catalog and schema checks test
	 * only for null, while the source and table checks use CheckString.exists. With source "DS",
	 * catalog "C", a null schema and table "T", the result is "[:physicalSources].[DS].[C]".
	 */
	public String getID()
	{
		if (null != mID)
		{
			return mID;
		}

		StringBuilder sPhysID = new StringBuilder();
		sPhysID.append("[:physicalSources]"); //$NON-NLS-1$
		if ( CheckString.exists(msCmDatasource) )
		{
			sPhysID.append(".["); //$NON-NLS-1$
			sPhysID.append( msCmDatasource );
			sPhysID.append("]"); //$NON-NLS-1$

			if ( msCatalog != null )
			{
				sPhysID.append(".["); //$NON-NLS-1$
				sPhysID.append( msCatalog );
				sPhysID.append("]"); //$NON-NLS-1$

				if ( msSchema != null )
				{
					sPhysID.append(".["); //$NON-NLS-1$
					sPhysID.append( msSchema );
					sPhysID.append("]"); //$NON-NLS-1$

					if ( CheckString.exists(msTable) )
					{
						sPhysID.append(".["); //$NON-NLS-1$
						sPhysID.append( msTable );
						sPhysID.append("]"); //$NON-NLS-1$
					}
				}
			}
		}

		// Fields are not changed after getID is first called, so the cached value stays correct.
		mID = sPhysID.toString();

		return mID;
	}

	public boolean isValidPhysID() {
		return ":physicalSources".equals(msPhysSources); //$NON-NLS-1$
	}

}
