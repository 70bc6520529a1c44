package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.QuerySubjectSQLGenerator;

import java.lang.ref.SoftReference;

public class MFWAccessedViaShortcut extends MFWMetadata implements IAccessedViaShortcut {
	private IShortcut shortcut = null;

	/* for generating the SQL AST of this query subject */

	// TODO probably need to evict the ref to sqlAST on
	// some condition rather than holding on to it all the time

	/**
	 * The closure class with the SQL AST and expanded SQL cached here.
	 */
	private class SQLGenerator {

		private final IQuerySubject	theQS;

		public SQLGenerator(IQuerySubject qs) {
			this.theQS = qs;
		}

		private IXQEQueryNode				sqlAST			= null;
		private String						unexpandedSQL	= null;
		private String						expandedSQL	= null;
		private QuerySubjectSQLGenerator.SqlType	sqlType	= null;

		public synchronized IXQEQueryNode generateSQLAST(PlanningEnvironment environment, IXQEQueryNode ownerNode)
		throws ParseException {
			QuerySubjectSQLGenerator sqlGenerator = new QuerySubjectSQLGenerator(ownerNode);

			/* don't generate the SQL AST if it has already been generated */
			boolean expandedSQLSame = true;
			// A cached AST is rebuilt only when macro expansion of the SQL now differs, such as
			// after parameter values change.
			if (this.sqlAST == null) {
				expandedSQLSame = false;
			}
			else {
				/* if the sqlAST has already been generated then also check the
				 * macros in the SQL
				 * If the macro expansion is different then generate the AST again
				 */
				expandedSQLSame = expandedSQLSameAsBefore(sqlGenerator, environment);
			}

			if (!expandedSQLSame) {
				// The unexpanded SQL and its type are fetched once and reused for later rebuilds.
				if (this.unexpandedSQL == null) {
					this.unexpandedSQL = sqlGenerator.getUnexpandedSQL(this.theQS);
					
					this.sqlType = sqlGenerator.getSqlType();
				}
				
				this.sqlAST = sqlGenerator.generateSQLAST(environment, this.theQS);
				
				// Detach the sqlAST from the tree so that we may attach it in
				// other trees and modification to them may not affect our sqlAST
				this.sqlAST.detach();								
				
				/* cache the macro expansion of the unexpanded sql */				
				if( unexpandedSQL.contains( "#" ) )
				{
					expandedSQL = sqlGenerator.getMacroExpandedSQL( environment, unexpandedSQL, sqlGenerator.getSqlType() );										
				}					
			}
			// Callers get a deep copy, so changes to their tree never reach the cached AST.
			return environment.getNodeFactory().deepCopyNode(this.sqlAST);
		}

		private boolean expandedSQLSameAsBefore(QuerySubjectSQLGenerator sgen, PlanningEnvironment environment) {
			if ( expandedSQL == null )
			{
				return true;
			}
			
			String expSQL = sgen.getMacroExpandedSQL( environment, unexpandedSQL, sqlType );
			return expSQL.equals( expandedSQL );
			
		}
	}

	/**
	 * Soft reference lets the JVM drop the cached AST under memory pressure; a fresh generator is
	 * built on the next call.
	 */
	private SoftReference<SQLGenerator>	sqlGen		= new SoftReference<SQLGenerator>(null);

	public MFWAccessedViaShortcut(MFWMetadataConnection mfwConnection,
			MFWMultiRequestHandle[] mfwHandles) {
		super(mfwConnection, mfwHandles);
	}

	public boolean isAccessedViaShortcut() {
		return this.shortcut != null;
	}

	public IShortcut getShortcut() {
		return this.shortcut;
	}

	public void setShortcut(IShortcut scObj) {
		this.shortcut = scObj;
	}

	public IXQEQueryNode generateSQLAST(PlanningEnvironment environment, IXQEQueryNode ownerNode)
			throws ParseException {
		SQLGenerator generator = this.sqlGen.get();
		/* generate the ast first if needed */
		if (null == generator) {
			// Assumes the concrete subclass implements IQuerySubject; otherwise this cast fails.
			generator = new SQLGenerator((IQuerySubject) this);
			this.sqlGen = new SoftReference<SQLGenerator>(generator);
		}
		return generator.generateSQLAST(environment, ownerNode);
	}	
}
