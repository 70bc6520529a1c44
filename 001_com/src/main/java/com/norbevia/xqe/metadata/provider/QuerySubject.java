/*
 * Answers each `IQuerySubject` query with a fixed value and reads nothing from the connection or
 * properties. Lists, SQL text and referenced subjects come back null. The enums and cache expiry
 * have fixed defaults, and the flags and order of magnitude are false or zero. Callers must handle
 * null collections rather than empty ones when given this class.
 */
package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.metadata.IColumnDependency;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

public class QuerySubject extends Metadata implements IQuerySubject {
	
	static final long serialVersionUID = 7647274105530911872L;

	@Override
	public MetadataType getObjectType()
	{
		return MetadataType.QUERY_SUBJECT;
	}
	
	@Override
	public List<IModelDataSource> getDataSources() {	
		// Null rather than an empty list, so callers iterating the result need a null check; the
		// same applies to the filter, determinant and dependency lists below.
		return null;
	}

	@Override
	public String getDefinitionType() {
		return null;
	}

	@Override
	public String getGeneratedSQLOption() {
		return null;
	}

	@Override
	public List<IEmbeddedFilter> getFilters() {
		return null;
	}

	@Override
	public List<IEmbeddedFilter> getPreviewFilters() {
		return null;
	}

	@Override
	public List<IEmbeddedFilter> getSecurityFilters() {
		return null;
	}

	@Override
	public List<IDeterminant> getDeterminants() {
		return null;
	}

	@Override
	public List<IColumnDependency> getColumnDependencies() {
		return null;
	}

	@Override
	public boolean hasUniqueIndex() {
		return false;
	}

	@Override
	public String getSql() {
		return null;
	}

	@Override
	public IQuerySubject[] getQuerySubjectRefs() {
		return null;
	}

	@Override
	public IXQEQueryNode generateSQLAST(PlanningEnvironment environment,
			IXQEQueryNode ownerNode, IQuerySubject querySubject)
			throws ParseException {
		// Ignores all three arguments and returns null without ever throwing the declared
		// `ParseException`.
		return null;
	}

	@Override
	public QuerySubjectTypeEnum getQuerySubjectType() {
		return QuerySubjectTypeEnum.UNKNOWN;
	}

	@Override
	public QuerySubjectUsageEnum getQuerySubjectUsage() {
		return QuerySubjectUsageEnum.AUTOMATIC;
	}

	@Override
	public QuerySubjectUseLocalCacheEnum getQuerySubjectUseLocalCache() {
		return QuerySubjectUseLocalCacheEnum.FALSE;
	}

	@Override
	public String getQuerySubjectDataCacheExpiry() {	
		// The fixed text "automatic" is returned for every instance.
		return "automatic";
	}

	@Override
	public List<IMetadata> getQueryItemsAndMeasures() {
		return null;
	}

	@Override
	public Boolean getInvolvedInJoins() {
		// Always null. `setInvolvedInJoins` keeps nothing, so the value never changes.
		return null;
	}

	@Override
	public void setInvolvedInJoins(boolean b) {
	}

	@Override
	public List<IProcParameter> getStoredProcArgs() {
		return null;
	}

	@Override
	public boolean getUseInJoinPath() {	
		return false;
	}

	@Override
	public double getOrderOfMagnitude() {
		// Zero for every instance.
		return 0;
	}

	@Override
	public SelectListControl getSelectListControl() {
		return SelectListControl.AUTOMATIC;
	}
}
