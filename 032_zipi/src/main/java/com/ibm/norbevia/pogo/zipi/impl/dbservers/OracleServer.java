/*
 * Adapts DbServer to Oracle. Oracle has no inline auto-increment, so an identity key is emulated
 * with a per-table sequence plus a before-insert trigger. The flag set by addIdentityKey makes
 * table creation emit those extra statements and makes dropping remove them. The flag belongs to
 * the table currently being built, so startCreateTableCommand must run first for each table.
 */
package com.ibm.norbevia.pogo.zipi.impl.dbservers;

/**
 * Specialization for Oracle database servers.
 */
public class OracleServer extends DbServer {

	/**
	 * True once addIdentityKey has run for the current create-table command.
	 */
	private boolean hasIdentityKey;

	@Override
	protected String getBigIntType(){
		return "number(19)";
	}
	
	@Override
	public void addIdentityKey(String colName) {
		addIntColumn(colName);
		setPrimaryKey(colName);
		hasIdentityKey = true;
	}

	@Override
	public void startCreateTableCommand(Object tableName) {
		super.startCreateTableCommand(tableName);
		// Reset after the base call so a flag from the previous table does not carry over.
		hasIdentityKey = false;
	}
	
	@Override
	public String[] getSqlForCreatingTable(){
		if(hasIdentityKey){
			// Only the first base statement is kept, followed by the sequence and the trigger, in
			// that order, so both exist after the table.
			return new String[]{ super.getSqlForCreatingTable()[0], 
								  getCreateSequence(), getCreateOrReplaceTrigger() };
		}		
		return super.getSqlForCreatingTable();
	}
	
	/**
	 * A sequence is necessary for the autoincrement.
	 */
	private String getCreateSequence(){
		return "CREATE SEQUENCE " + getTableName() + "_seq";
	}
	
	/**
	 *  We have to create the autoincrement ourselves, an autoincrement is not
	 *  a feature of Oracle DBMS
	 */
	private String getCreateOrReplaceTrigger(){
		return "CREATE OR REPLACE TRIGGER " + getTableName() + "_trg BEFORE INSERT ON " + getTableName() + 
				" FOR EACH ROW BEGIN SELECT " + getTableName() + "_seq.nextval INTO :new.id FROM dual; END;";
	}
	
	@Override
	public String[] getSqlForDroppingLookupTable(final String tableName){
		// This reads the flag left by the last create-table command, not anything about tableName.
		// The trigger and sequence are dropped before the table.
		if (hasIdentityKey){
			return new String[] {
					"DROP TRIGGER " + tableName + "_trg",
					"DROP SEQUENCE " + tableName + "_seq",
					"DROP TABLE " + tableName
			};
		}
		
		return super.getSqlForDroppingTable(tableName);
	}
	
	@Override
	public String getSqlForListingTables() {
		return "select TABLE_NAME from cat";
	}
	
	@Override
	public boolean isCompatibleWithURL(String url) {
		return url != null && url.contains("jdbc:oracle:");
	}
}
