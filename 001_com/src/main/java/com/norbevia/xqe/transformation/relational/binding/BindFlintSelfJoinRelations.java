package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.SimpleDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.datasets.FlintUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Flint loads a dataset once per query, so a query that reads the same Flint dataset in more than
 * one relation (a self join) reads the second and later ones from partition files of their own:
 * a hard link "name_hlNN.parquet" beside the dataset's parquet file, or a copy "name_cpNN.parquet"
 * where links are not possible. Relation NN is bound to a copy of the data source whose logical
 * name ends in NN; the promotion to Flint (MoserModuleUtil.tryToPromoteDSForFlint) prepares the
 * datasets of these files under that name and GenerateXSqlForFlint names the table after it.
 */
public final class BindFlintSelfJoinRelations extends RQETransformation
{
	private static final String PARQUET_URL_PREFIX = ";LOCAL;PARQUET;URL=";
	private static final String LOGICAL_NAME = "dsLogicalName";
	/** The partition number is written with two digits (FlintUtils.HARD_LINK_FORMATTER). */
	private static final int MAX_SELF_JOINS = 99;

	public BindFlintSelfJoinRelations()
	{
		// Runs in pass 5 unless a pass number is given.
		this(5);
	}

	public BindFlintSelfJoinRelations(int passNumber)
	{
		mName			= "Resolve SelfJoin Flint SQLRelations.";
		mPassNumbers	= new int[] { passNumber };
		mTypes			= new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		Map<String, Integer> occurrences = new HashMap<String, Integer>();
		for (IXQEQueryNode child : node.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false))
		{
			SQLRelation relation = (SQLRelation) child;
			String datasetName = getFlintDatasetName(relation);
			if (datasetName == null)
				continue;
			Integer seen = occurrences.get(datasetName);
			// The first relation of a dataset gets index 0 and keeps its data source. Later ones
			// get 1, 2 and so on.
			int index = seen == null ? 0 : seen.intValue() + 1;
			occurrences.put(datasetName, Integer.valueOf(index));
			if (index == 0)
				continue;
			// Index 100 would not fit the two-digit partition number.
			if (index > MAX_SELF_JOINS)
				throw new XQERuntimeException(XQEMessageKeys.FLT_ComputeServiceTooManySelfJoins, datasetName);

			IDataSource ds = relation.getDataSource();
			// The partition file is made before the relation is rebound to it.
			createPartitionFile(ds, index);
			// The properties are copied, so the original data source, still used by the first
			// relation, keeps its logical name.
			Map<String, Object> properties = new HashMap<String, Object>(ds.getMetadataProperties());
			// For example, logical name "sales" on the third relation becomes "sales2".
			properties.put(LOGICAL_NAME, (String) properties.get(LOGICAL_NAME) + index);
			try
			{
				relation.setDataSource(new SimpleDataSource(ds.getName(), ds.getType(), ds.getDataSourceConnection(), properties));
			}
			catch (DataSourceException | XQESOAPFaultException e)
			{
				throw new XQERuntimeException(e);
			}
		}
	}

	/**
	 * Fires on an outermost query block that reads one Flint dataset in more than one relation.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace	trace	= environment.getTrace();
		boolean		status	= false;
		// Only a query block with no enclosing query block qualifies.
		if (node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK) == null)
		{
			Map<String, Boolean> seen = new HashMap<String, Boolean>();
			for (IXQEQueryNode child : node.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false))
			{
				String datasetName = getFlintDatasetName((SQLRelation) child);
				// Map.put returns the earlier value, so a non-null result marks the second
				// relation of a dataset.
				if (datasetName != null && seen.put(datasetName, Boolean.TRUE) != null)
				{
					status = true;
					break;
				}
			}
		}
		traceQueryCondition(status, status ? "Query reads a Flint dataset in more than one relation."
				: "Query reads no Flint dataset more than once.", trace);
		return status;
	}

	/**
	 * The Flint dataset a relation reads, or null when it is not a Flint relation with a parquet
	 * file to fall back on.
	 */
	private static String getFlintDatasetName(SQLRelation relation)
	{
		if (relation.isWithClauseQueryRef())
			return null;
		IDataSource ds = relation.getDataSource();
		if (ds == null || !"FLINT".equals(ds.getType()))
			return null;
		Object fallback = ds.getMetadataProperties().get("fallbackConnectionString");
		// createPartitionFile reads the parquet path that follows this prefix, so relations with
		// other fallbacks are not rebound.
		if (!(fallback instanceof String) || !((String) fallback).startsWith(PARQUET_URL_PREFIX))
			return null;
		return FlintUtils.generateFlintDatasetName(ds.getName(), (String) ds.getMetadataProperties().get(LOGICAL_NAME));
	}

	/**
	 * Links (or, failing that, copies) the dataset's parquet file to its partition file number
	 * index, unless one is there already.
	 */
	private static void createPartitionFile(IDataSource ds, int index)
	{
		String fallback = (String) ds.getMetadataProperties().get("fallbackConnectionString");
		Path file = Paths.get(fallback.substring(PARQUET_URL_PREFIX.length()));
		String fileName = file.getFileName().toString();
		int dot = fileName.lastIndexOf(FlintUtils.DOT_CHAR);
		// The extension keeps its dot, so "sales.parquet" gives "sales" and ".parquet".
		String base = fileName.substring(0, dot);
		String extension = fileName.substring(dot);
		// Following the name pattern above, index 3 of sales.parquet gives sales_hl03.parquet for
		// the link and sales_cp03.parquet for the copy.
		Path link = file.resolveSibling(base + String.format(FlintUtils.HARD_LINK_FORMATTER, index) + extension);
		Path copy = file.resolveSibling(base + String.format(FlintUtils.COPY_FILE_FORMATTER, index) + extension);
		// An existing link or copy is reused. Files.createLink would otherwise fail with
		// FileAlreadyExistsException.
		if (Files.exists(link) || Files.exists(copy))
			return;
		try
		{
			try
			{
				// Where the file system refuses a hard link, the file is copied instead.
				Files.createLink(link, file);
			}
			catch (IOException | UnsupportedOperationException e)
			{
				Files.copy(file, copy);
			}
		}
		catch (IOException e)
		{
			// The error names the dataset under the partition's logical name, for example one
			// ending in 2.
			throw new XQERuntimeException(XQEMessageKeys.FLT_ComputeServicePrepareDatasetFailure, e,
					FlintUtils.generateFlintDatasetName(ds.getName(), (String) ds.getMetadataProperties().get(LOGICAL_NAME) + index));
		}
	}
}
