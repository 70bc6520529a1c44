package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.essbase.api.datasource.IEssCube;

/**
 * This class is an abstraction of an Essbase Named set.
 * 
 * <p>
 * The named set expression is held as the value of the substitution
 * variable with the same name.
 * </p>
 */

public class EssbaseNamedSet extends EssbaseSubstitutionVariable {
	private NamedSetRecord namedSetRecord = null;

	/**
	 * The record is built in the constructor, so the connection's metadata cache must already hold
	 * the connection cube.
	 */
	public EssbaseNamedSet(EssbaseConnection connection,
		String[] substVariable, String dimensionName) {
		super(substVariable);
		createNamedSetRecord(connection, dimensionName);
	}

	private void createNamedSetRecord(EssbaseConnection connection,
		String dimensionName) {

		namedSetRecord = new NamedSetRecord();

		EssbaseWrappers essbaseAPI = connection.getEssAPI();

		IEssCube essCube = connection.getMetadataCache()
				.getEssConnectionCube();
		// Name, unique name and unique id all come from the variable name; the caption keeps the
		// raw name.
		String uniqueName = UniqueNameGenerator
				.createUniqueName(getSvName());

		namedSetRecord.setName(uniqueName);
		namedSetRecord.setUniqueName(uniqueName);
		namedSetRecord.setCaption(getSvName());

		/* Fill in the attributes with the server cube references */
		namedSetRecord.setCatalogName(essbaseAPI.getCatalogName(essCube));
		namedSetRecord.setCubeName(essbaseAPI.getCubeName(essCube));

		// The expression is the variable's value, so it must be copied into the record again
		// whenever that value changes.
		namedSetRecord.setExpression(getSvValue());

		namedSetRecord.setUniqueId(RecordType.NAMEDSET, namedSetRecord
				.getUniqueName());

	}

	/**
	 * Only copies the new value into the record when the base class accepted the update under its
	 * application and cube rules.
	 */
	public void updateNamedSetIfRequired(String[] substVariable) {
		if (updateIfRequired(substVariable)) {
			namedSetRecord.setExpression(getSvValue());
		}
	}

	/**
	 * Re-reads the value from the server and copies it into the record.
	 */
	public void refreshCachedValue(EssbaseConnection connection) {
		refreshSVValue(connection);
		namedSetRecord.setExpression(getSvValue());
	}

	public NamedSetRecord getNamedSetRecord() {
		return namedSetRecord;
	}

	public String getExpression() {
		return getSvValue();
	}

}
