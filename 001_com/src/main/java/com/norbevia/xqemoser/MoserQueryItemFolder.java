/*
 * Stands for a folder inside a query subject: it records only its parent subject and its folder
 * object type, and each other metadata accessor returns null, false or zero. compareTo reports
 * every folder equal to any object, and setParentMetadataObject ignores its argument.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IQueryItemFolder;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;
import java.util.Set;

public class MoserQueryItemFolder extends MoserBaseMetadata implements IQueryItemFolder {

	/**
	 * The only state this class adds; set by setQuerySubject and returned unchanged by
	 * getQuerySubject.
	 */
	protected MoserQuerySubject parentQS;

	public MoserQueryItemFolder( long id, String n, int location ) {
		super( id, n, location );
		objectType = MetadataType.FOLDER;
	}

	public void setQuerySubject( MoserQuerySubject qs ) {
		parentQS = qs;
	}

	@Override
	public IQuerySubject getQuerySubject() {
		return parentQS;
	}

	@Override
	public String getUniqueName() {
		return null;
	}

	@Override
	public Set<String> getAvailableProperties() {
		return null;
	}

	@Override
	public Object getProperty( String propertyName ) {
		return null;
	}

	@Override
	public IDataType getDataType() {
		return null;
	}

	@Override
	public MetadataConnection getConnection() {
		// Returns null even when a subject is set, unlike the query item, which reaches its
		// connection through its subject.
		return null;
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	@Override
	public List<IMetadata> getChildMetadataObjects() {
		return null;
	}

	@Override
	public String getV5UniqueName() {
		return null;
	}

	@Override
	public String getID() {
		return null;
	}

	@Override
	public boolean hasChildMetadataObjects() {
		return false;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getUniqueID() {
		return null;
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return null;
	}

	@Override
	public boolean isDMR() {
		return false;
	}

	@Override
	public boolean isMFW() {
		return false;
	}

	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}

	@Override
	public boolean isAccessible() {
		return false;
	}

	@Override
	public void setParentMetadataObject( IMetadata parent ) {
		// do nothing for now
	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		return null;
	}

	@Override
	public int compareTo( Object arg0 ) {
		// Every folder compares equal to any object, so a stable sort such as List.sort keeps
		// folders in their original relative order.
		return 0;
	}

	@Override
	public IRelationship.Cardinality getParentCardinality() {
		return null;
	}

	@Override
	public IRelationship.Cardinality getCardinality() {
		return null;
	}

}
