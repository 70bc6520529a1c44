/*
 * Keeps two persistent hash maps in the cluster's store. The ID index maps pooled string values to
 * object positions and serves lookup. The type index maps an info GUID to the position of a
 * persistent list of object positions. create reserves a two-int header, builds both maps and
 * writes their positions into it, and open reads that header back, so callers must keep the header
 * position from getPosition to reopen the manager. Nodes come back as proxies that the cluster
 * resolves from positions, and asXML reports both indexes.
 */
package com.norbevia.mfw4j.framework.implPersistence;

import com.norbevia.mfw4j.framework.MFWIndexManager;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.persistence.MFWPElementInt;
import com.norbevia.mfw4j.persistence.MFWPHashMap;
import com.norbevia.mfw4j.persistence.MFWPList;
import com.norbevia.mfw4j.persistence.MFWPStore;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public final class MFWIndexManagerPrst implements MFWIndexManager{

	/**
	 * Primary and secondary sizes passed to MFWPHashMap.create for the ID map; asXML reports these
	 * constants, not values read from the store.
	 */
	private static short		ID_Index_Size_Primary 	= 128;
	private static short		ID_Index_Size_Secondary = 32;

	private static short 		OBJ_Index_Size_Primary 	= 4;
	private static short        OBJ_Index_Size_Secondary = 4;
	/**
	 * Bucket size for each per-type list of object positions.
	 */
	private static short		OBJ_List_Bucket_Size = 10;

	private int								mIndexMngrPosition = 0;
	private MFWPHashMap<MFWPElementInt, MFWPElementInt>		mIDIndex = null;
	private MFWPersistentMetadataCluster	mPMC = null;
	private MFWPHashMap<MFWPElementInt, MFWPElementInt>		mTypeIndex = null;

	public static //returns the IndexManager object for the current PMC file
	MFWIndexManagerPrst	create( MFWPersistentMetadataCluster myPMC){
		MFWPStore myStore = myPMC.getPMCStore();
		// The first header slot, at indexMngrPosition, will hold the ID map position, and the
		// second, at +4, the type map position.
		int indexMngrPosition = myStore.putInt(0);
		myStore.putInt(0); /*just skip, will be populated with the right position later */

		MFWPHashMap<MFWPElementInt, MFWPElementInt> myIDMap = MFWPHashMap.create(MFWPElementInt.class, MFWPElementInt.class, 
				myStore, ID_Index_Size_Primary, ID_Index_Size_Secondary);

		MFWPHashMap<MFWPElementInt, MFWPElementInt> myTypeMap = MFWPHashMap.create(MFWPElementInt.class, MFWPElementInt.class, 
				myStore, OBJ_Index_Size_Primary, OBJ_Index_Size_Secondary);

		// The header is filled only after both maps exist, since their positions are not known
		// until then. Example: with the header at 40, open reads the ID map position from 40 and
		// the type map position from 44.
		myStore.updateInt(indexMngrPosition, myIDMap.getPosition());
		myStore.updateInt(indexMngrPosition+4, myTypeMap.getPosition());

		return new MFWIndexManagerPrst(myPMC, indexMngrPosition, myIDMap, myTypeMap);
	}

	public static
	MFWIndexManagerPrst		open( MFWPersistentMetadataCluster myPMC, int indexMngrPosition){
		MFWPStore myStore = myPMC.getPMCStore();

		int posIDIndex = myStore.getInt(indexMngrPosition);
		int posTypeIndex = myStore.getInt(indexMngrPosition+4);

		MFWPHashMap<MFWPElementInt, MFWPElementInt> myIDMap = MFWPHashMap.open(MFWPElementInt.class, MFWPElementInt.class, 
				myPMC.getPMCStore(), posIDIndex);

		MFWPHashMap<MFWPElementInt, MFWPElementInt> myTypeMap = MFWPHashMap.open(MFWPElementInt.class, MFWPElementInt.class, 
				myPMC.getPMCStore(), posTypeIndex);

		return new MFWIndexManagerPrst(myPMC, indexMngrPosition, myIDMap, myTypeMap);
	}

	private
	MFWIndexManagerPrst(MFWPersistentMetadataCluster myPMC, 
			int indexMngrPosition,
			MFWPHashMap<MFWPElementInt, MFWPElementInt> anIDIndex,
			MFWPHashMap<MFWPElementInt, MFWPElementInt> aTypeIndex){

		mPMC = myPMC;
		mIndexMngrPosition = indexMngrPosition;
		mIDIndex = anIDIndex;
		mTypeIndex	= aTypeIndex;
	}

	@Override
	public void
	destroy(){
		mPMC = null;
		mIDIndex = null;
		mTypeIndex = null;
	}

	int
	getPosition(){
		return mIndexMngrPosition;
	}

	public void
	addToIndex(MFWInfoProperty indexProp, MFWNodeObject indexObj, int pooledIndexValue){
		// Maps the pooled string id to the object's store position; the object must be an
		// MFWNodeObjectPrst or the cast fails.
		mIDIndex.put(new MFWPElementInt(pooledIndexValue), new MFWPElementInt(((MFWNodeObjectPrst)indexObj).getPosition()));
	}

	@Override
	public MFWNodeObject	lookup(MFWInfoProperty indexPropInfo, String inValue){
		MFWNodeObject objNode = null;

		//Query the pool only if the string is already pooled, otherwise
		//there is no way to find it in the index for sure, the only and most expensive way
		//to make sure is to query ALL indexable properties, and we don't want to iterate in the index
		int pooledValue = mPMC.getStringPool().findString(inValue);

		// Only a positive pool id and a positive stored position count as a hit; anything else
		// leaves the result null.
		if ( pooledValue > 0 ){
			MFWPElementInt outValue = mIDIndex.get(new MFWPElementInt(pooledValue));
			if ( outValue != null && outValue.getValue() > 0 )
				objNode = (MFWNodeObject)mPMC.getProxyFor(outValue.getValue());
		}
		return objNode;
	}

	@Override
	public
	void 	indexObject(MFWNodeObject anObj){
		MFWPElementInt guidKey = new MFWPElementInt(anObj.getInfo().getGUID());
		MFWPElementInt objValue = new MFWPElementInt();
		MFWPElementInt listPos = mTypeIndex.get(guidKey);

		MFWPList<MFWPElementInt> listObjs  = null;
		
		// A missing entry or a zero position means this type has no list yet, so one is created
		// and its position is stored under the GUID.
		if(listPos==null || listPos.getValue()==0){
			listObjs = MFWPList.create(mPMC.getPMCStore(),OBJ_List_Bucket_Size, objValue);
			// objValue is reused: it is first reset to the list position for the map entry, then
			// to the object position appended to the list.
			mTypeIndex.put(guidKey, objValue.reset(listObjs.getPosition()));
		}else{
			listObjs = MFWPList.open(mPMC.getPMCStore(), listPos.getValue());
		}
		listObjs.add(objValue.reset(((MFWNodeObjectPrst)anObj).getPosition()));
	}

	@Override
	public
	void 	lookupObjectsByType(short guid, List<MFWNodeObject> outObjs){
		MFWPElementInt guidKey = new MFWPElementInt(guid);
		MFWPElementInt listPos = mTypeIndex.get(guidKey);

		MFWPList<MFWPElementInt> listObjs  = null;
		// A type that was never indexed leaves outObjs untouched.
		if (listPos==null || listPos.getValue()==0)
			return;
		listObjs = MFWPList.open(mPMC.getPMCStore(), listPos.getValue());
		MFWPList<MFWPElementInt>.Iterator itr = listObjs.getIterator();
		while (itr.hasNext()){
			// guidKey is reused to hold each list entry, so after the first next it holds an
			// object position, not the GUID.
			itr.next(guidKey);
			outObjs.add((MFWNodeObject)mPMC.getProxyFor(guidKey.getValue()));
		}
	}

	void	asXML(Writer osw, boolean bDetailed) throws IOException{
		osw.write("<indexManager>");

		osw.write("<ID_Index primaryIndexSize=\"");
		osw.write(Integer.toString(ID_Index_Size_Primary));
		osw.write("\" secondaryIndexSize=\"");
		osw.write(Integer.toString(ID_Index_Size_Secondary));
		osw.write("\">");

		int totalEntries = 0;
		MFWPElementInt myKey = new MFWPElementInt();
		MFWPElementInt myVal = new MFWPElementInt();

		// Detailed mode writes one entry per ID index pair, turning the pooled key back into its
		// string and writing an empty key when the pool has none.
		if ( bDetailed ){
			for(MFWPHashMap<MFWPElementInt, MFWPElementInt>.Iterator itr = mIDIndex.getIterator(); itr.hasNext(); ){
				itr.next(myKey, myVal);
				String sKey = mPMC.getStringPool().getString(myKey.getValue());
				osw.write("<entry key=\"");
				osw.write(sKey==null? "" : MFWStringHelper.escapeXMLChars(sKey));
				osw.write("\" value=\"");
				osw.write(Integer.toString(myVal.getValue()));
				osw.write("\"/>");

				totalEntries++;
			}
		}else
			totalEntries = mIDIndex.size();

		// The count written is the map size in both modes.
		osw.write("\n<totalEntries>" + Integer.toString(mIDIndex.size()) + "</totalEntries>");
		osw.write("</ID_Index>");


		MFWModel gModel = MFWModel.getInstance();
		for ( MFWPHashMap<MFWPElementInt, MFWPElementInt>.Iterator itr = mTypeIndex.getIterator(); itr.hasNext();){
			itr.next(myKey, myVal);

			MFWInfo anInfo = gModel.findInfoByGUID((short)myKey.getValue());
			// Each GUID in the type index is checked against the model, and the ASSERT message
			// carries the GUID.
			MFWException.ASSERT( anInfo != null, "Unable to look up an INFO object for GUID:", Integer.toString(myKey.getValue()));

			osw.write("<typeIndex type=\"");
			osw.write(anInfo.getName());
			osw.write("\" numberOfInstances=\"");

			int size = 0;
			// A zero list position is written as 0 instances without opening a list.
			if (myVal.getValue()>0) 
				size = MFWPList.open(mPMC.getPMCStore(), myVal.getValue()).size();

			osw.write(Integer.toString(size));
			osw.write("\"/>");

			totalEntries++;
		}

		osw.write("</indexManager>");
	}
}
