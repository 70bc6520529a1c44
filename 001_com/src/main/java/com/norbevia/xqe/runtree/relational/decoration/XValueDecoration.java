package com.norbevia.xqe.runtree.relational.decoration;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.BaseIterator;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.caching.ForwardOnlyTabularCache;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Applies decoration functions to streams of data values.
 * This is logically equivalent to the following pseudo-SQL:
 * 
 * <pre>
 * set Column[n] = f(Column[n])
 * where f is one of a list of value decoration functions.
 * </pre>
 */
public class XValueDecoration extends XTabularResultSet {
	private static final long serialVersionUID = 1L;
	public static final String ATTRIBUTE_ALL_ROWS_DISABLED = "allRowsDisabled";
	public static final String ATTRIBUTE_LOCAL_PROCESSING = "localProcessing";
	public static final String ATTRIBUTE_LOCAL_CACHE_DISABLED = "localCacheDisabled";
	public static final String ELEMENT_RULES = "rules";

	public static final int CACHE_MEMORY = 5;

	private List<ValueDecorationRule> rules;
	private List<SQLAlias> aliasList;
	private boolean localCacheDisabled;
	private boolean allRowsDisabled;

	private static Boolean cacheResultSetsConfigValue = null;
	private static Boolean htmlHelperConfigValue = null;

	private boolean isVectorized;

	private boolean bForceCache = false;

	private static XQELogger infoLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InteractiveHtmlHelper", LogLevel.INFO);

	public XValueDecoration() {
		rules = new ArrayList<ValueDecorationRule>();
		localCacheDisabled = false;
		allRowsDisabled = false;
	}

	@Override
	protected IValue executeImpl(XDataContext context) {
		boolean caching = false;
		if (isAllRowsDisabled()) {
			if (htmlHelperEnabledInConfig()) {
				caching = isLocalProcessing() || isLocalCacheDisabled() || !cacheResultSetsEnabledInConfig();
			}
		}

		// Caching is forced by setForceCache, or chosen only when all-rows is disabled, the HTML
		// helper config is on, and either post-processing is local, the local cache is disabled,
		// or result set caching is off in config.
		return new TabularHybridResultSet(context, new XValueDecorationResult(context, bForceCache || caching), TransformationEngine.DUMMY_NODEID);
	}

	private boolean cacheResultSetsEnabledInConfig() {
		// The config value is read once and kept in a static field shared by all instances, so
		// later configuration changes are not seen by this process. A missing configuration counts
		// as disabled, while a missing property defaults to enabled.
		if (cacheResultSetsConfigValue == null) {
			XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			if (configuration != null && configuration.getBooleanProperty("general.cacheResultSets[@enabled]", true)) {
				cacheResultSetsConfigValue = Boolean.TRUE;
			} else {
				cacheResultSetsConfigValue = Boolean.FALSE;
			}
		}
		return cacheResultSetsConfigValue.booleanValue();
	}

	private boolean htmlHelperEnabledInConfig() {
		// Same once-only static lookup as cacheResultSetsEnabledInConfig; with no configuration
		// the helper is treated as disabled.
		if (htmlHelperConfigValue == null) {
			XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			if (configuration != null && configuration.getBooleanProperty("general.interactiveHTMLHelper[@enabled]", true)) {
				htmlHelperConfigValue = Boolean.TRUE;
			} else {
				htmlHelperConfigValue = Boolean.FALSE;
			}
		}
		return htmlHelperConfigValue.booleanValue();
	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XVALUEDECORATION;
	}

	public void addRule(ValueDecorationRule theRule) {
		rules.add(theRule);
	}

	public List<ValueDecorationRule> getRules() {
		return rules;
	}

	public void setRules(List<ValueDecorationRule> theRules) {
		rules = theRules;
	}

	public int getNumberOfRules() {
		return rules.size();
	}

	/**
	 * Dump parameters
	 * 
	 * @param trace
	 *            = runtime trace object
	 * @param includeRuntimeSpecifics
	 *            = true if we should dump runtime specifics
	 */
	@Override
	public void dump(XQETrace trace, boolean includeRuntimeSpecifics) {
		Integer nodeID = -1;
		if (includeRuntimeSpecifics) {
			nodeID = getId();
		}

		trace.beginElement(getNodeTypeName(), nodeID);

		dumpExtraInfo(trace, includeRuntimeSpecifics);
		dumpDecorationRules(trace);
		for (int i = 0; i < getNumberChildren(); ++i) {
			getChild(i).dump(trace, includeRuntimeSpecifics);
		}
		trace.endElement(); // type
	}

	/**
	 * Dump extra attributes
	 * 
	 * @param trace
	 *            = runtime trace object
	 * @param includeRuntimeSpecifics
	 *            = true if we should dump runtime specifics
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(ATTRIBUTE_ALL_ROWS_DISABLED, isAllRowsDisabled());
		trace.attribute(ATTRIBUTE_LOCAL_PROCESSING, isLocalProcessing());
		trace.attribute(ATTRIBUTE_LOCAL_CACHE_DISABLED, isLocalCacheDisabled());
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

	/**
	 * Dump the value decoration rules
	 * 
	 * @param trace
	 *            = runtime trace object
	 */
	protected void dumpDecorationRules(XQETrace trace) {
		Iterator<ValueDecorationRule> it = rules.iterator();
		while (it.hasNext()) {
			ValueDecorationRule vDecorationrules = it.next();
			vDecorationrules.dump(trace);
		}
	}

	/**
	 * Return true if this node has post-processing that needs to be done in the
	 * DQ.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean hasDQPostProcessing() {
		// Post-processing is needed when our child is not a table scan (501013).
		if (this.getChild(0).getType() != XNodeTypeEnum.XSQL) {
			return true;
		}
		return false;
	}

	/**
	 * Reconstruct this node and it's children from the information in the
	 * passed-in element.
	 * 
	 * @param env
	 *            PlanningEnvirionment
	 * @param inputNode
	 *            element containing the information to reconstruct from
	 */
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// retrieve value from xml element
		Attribute attribute = inputNode.attribute(ATTRIBUTE_ALL_ROWS_DISABLED);
		if (attribute != null) {
			setAllRowsDisabled(Boolean.valueOf(attribute.getText()));
		}

		// Only allRowsDisabled and localCacheDisabled are captured; localProcessing is never read
		// back because isLocalProcessing derives it from the child's type.
		attribute = inputNode.attribute(ATTRIBUTE_LOCAL_CACHE_DISABLED);
		if (attribute != null) {
			setLocalCacheDisabled(Boolean.valueOf(attribute.getText()));
		}

		List<Element> childList = inputNode.elements();

		// capture children; all but the last are ValueDecorationRule elements
		for (int i = 0; i < childList.size() - 1; i++) {
			Element child = childList.get(i);
			String elementName = child.getName();

			if ("ValueDecorationRule".equals(elementName)) {
				ValueDecorationRule rule = new ValueDecorationRule();
				rule.capture(env, child, 0);
				rules.add(rule);
			}
		}
		// call super with the last one.
		super.capture(env, inputNode, childList.size() - 1);
	}

	public List<SQLAlias> getAliasList() {
		return aliasList;
	}

	public void setAliasList(List<SQLAlias> theAliasList) {
		aliasList = theAliasList;
	}

	/**
	 * Whether local caching of the dataset is disabled.
	 * 
	 * @param theLocalCacheDisabled
	 */
	public void setLocalCacheDisabled(boolean theLocalCacheDisabled) {
		localCacheDisabled = theLocalCacheDisabled;
	}

	public boolean isLocalCacheDisabled() {
		return localCacheDisabled;
	}

	/**
	 * Is there local data post-processing
	 * 
	 * @return boolean True if data post-processing
	 */
	public boolean isLocalProcessing() {
		return (this.getChild(0).getType() != XNodeTypeEnum.XSQL);
	}

	public void setAllRowsDisabled(boolean theDynamicHtml) {
		allRowsDisabled = theDynamicHtml;
	}

	public boolean isAllRowsDisabled() {
		return allRowsDisabled;
	}

	// This class generates the decorated result. It is the value of
	// running this node in the RunTree engine.
	private final class XValueDecorationResult extends XResultSetBase implements ITabularResultSet {
		private ITabularResultSet sourceResult;

		private ForwardOnlyTabularCache cache;

		XValueDecorationResult(XDataContext context, boolean caching) {
			super(context, TransformationEngine.DUMMY_NODEID);

			try {
				// The child is executed here, so building this result already runs the input
				// query; a failure releases anything acquired before the exception is rethrown.
				sourceResult = (IHybridResultSet) ((IExecutable) XValueDecoration.this.getChild(0)).execute(context);
				rowsetInfo = (RowsetInfo) sourceResult.getTabularRowsetInfo();
	
				// If caching is requested, cache all the data now.
				if (caching) {
					// The cache takes over the source result, and sourceResult is cleared so it is
					// not released twice; iterators then read from the cache instead of the
					// source.
					cache = new ForwardOnlyTabularCache(context, sourceResult, XValueDecoration.this.getId(), CACHE_MEMORY);
					sourceResult = null;
					infoLogger.log(String.format("Creating interactive HTML helper [id=%1$d].", XValueDecoration.this.getId()));
				}
			} catch (XQERuntimeException e) {
				release();
				throw e;
			}
		}

		@Override
		public IScrollableIterator getScrollableTabularIterator() {
			throw new UnsupportedOperationException();
		}

		@Override
		public ITabularIterator getTabularIterator() {
			return new XValueDecorationIterator(getDataContext(), sourceResult, cache);
		}

		@Override
		public void releaseImpl() {
			if (cache != null) {
				cache.release();
				infoLogger.log(String.format("Releasing interactive HTML helper [id=%1$d].", XValueDecoration.this.getId()));
				cache = null;
			}
			if (sourceResult != null) {
				sourceResult.release();
				sourceResult = null;
			}
		}

		private final class XValueDecorationIterator extends XTabularIterator {
			private ITabularIterator tabIt;
			private RowValue result;
			private RowValue currentRow;
			private RowValue previousRow;
			private boolean[] computeBreaks;
			private RSAPIEdgeRowset[] rowsets;
			private boolean isGroupedResultset;
			private LinkedList<RSAPIEdgeRowset> rowsetQueue;
			private RowValue[] resultRowForRowset;
			private boolean[] isFooterConsumed;
			private boolean isEOD;
			private boolean firstRowProcessed;

			private XValueDecorationIterator(XDataContext context, ITabularResultSet iResultSet, ForwardOnlyTabularCache iCache) {
				super(context, XValueDecoration.this.getId());
				try {
					startTimer();
					if (iCache == null) {
						tabIt = iResultSet.getTabularIterator();
					} else {
						tabIt = iCache.getTabularIterator(getDataContext());
					}

					rowsets = null;
					IValue[] values = new IValue[rules.size()];
					// Rule 0's rowset decides the mode, so the rule list must not be empty or this
					// throws. With no edge, each output row is flat with one column per rule; with
					// an edge, rows are built per rowset.
					if (rules.get(0).getRowset().getEdge() == null) {
						result = DataValueFactory.createRowValue(values);
					} else {
						rowsets = rules.get(0).getRowset().getEdge().getRowsets();
						rowsetQueue = new LinkedList<RSAPIEdgeRowset>();
						computeBreaks = new boolean[rowsets.length];
						initializeIsGroupedResultSet();
						isFooterConsumed = new boolean[rowsets.length];
						initializeResultRowForRowset();
						// previousRow has one slot per rule and holds the values that footer rows
						// and break detection compare against.
						previousRow = DataValueFactory.createRowValue(values);
						currentRow = null;
					}
				} catch (RuntimeException e) {
					release();
					throw e;
				} finally {
					stopTimer();
				}
			}

			private void initializeResultRowForRowset() {
				resultRowForRowset = new RowValue[rowsets.length];

				for (int i = 0; i < rowsets.length; i++) {
					int numColumnsForRowset = rowsets[i].getNumColumns();
					// A rowset with no columns still gets one slot so a pseudo value can carry its
					// position.
					if (numColumnsForRowset == 0) {
						numColumnsForRowset = 1; // needed to add the position back
					}

					// Build the result row for the rowset the row belongs to plus the number
					// of columns of ancestor rowsets.
					if (rowsets[i].isDetailRowset() || rowsets[i].isFooterRowset() || rowsets[i].isHeaderRowset()) {
						RSAPIEdgeRowset parentRowset = rowsets[i].getParentRowset();
						while (parentRowset != null) {
							numColumnsForRowset += parentRowset.getNumColumns();
							parentRowset = parentRowset.getParentRowset();
						}
					}
					IValue values[] = new IValue[numColumnsForRowset];
					resultRowForRowset[i] = DataValueFactory.createRowValue(values);
				}
			}

			private void initializeIsGroupedResultSet() {
				isGroupedResultset = false;
				for (int i = 0; i < rowsets.length; i++) {
					if (rowsets[i].getRefDataItem() != null) {
						isGroupedResultset = true;
						break;
					}
				}
			}

			// Returned object is a RowValue.
			@Override
			public Object nextImpl() {
				if (rowsets == null) {
					return decoratedColumnsForTabularResult();
				} else {
					return decoratedColumnsForCurrentRowset();
				}
			}

			private Object decoratedColumnsForCurrentRowset() {
				RSAPIEdgeRowset rowset = getNextRowset();
				if (rowset == null) {
					return null;
				}
				return getRowValueForRowset(rowset);
			}

			private Object decoratedColumnsForTabularResult() {
				// Each output row reuses the same result object, so callers must read it before
				// calling next again.
				RowValue tmpRow = (RowValue) tabIt.next();
				if (tmpRow == null) {
					return null;
				}
				for (int i = 0; i < rules.size(); i++) {
					ValueDecorationRule rule = rules.get(i);
					IValue value = null;
					// Values are copied before a rule is applied, so the decoration never changes
					// the source row.
					value = (IValue) tmpRow.getColumn(rule.getColumnNo()).copy();
					result.setColumn(i, rule.apply(value));
				}
				return result;
			}

			private RSAPIEdgeRowset getNextRowset() {
				if (!rowsetQueue.isEmpty()) {
					return rowsetQueue.removeFirst();
				}
				loadRowsetQueueFromNextRow();
				if (rowsetQueue.isEmpty()) {
					return null;
				}
				return rowsetQueue.removeFirst();
			}

			private Object getRowValueForRowset(RSAPIEdgeRowset rowset) {
				int rowsetNumColumns = rowset.getNumColumns();
				if (rowsetNumColumns == 0) {
					rowsetNumColumns = 1; // needed to add the position back
				}
				// The rowset's own columns go at the end of its result row, and each ancestor's
				// columns are placed just before the previous block. With 6 columns and 2 own
				// columns, the own block starts at 2, then a 3-column parent starts at -1 if
				// parents total more; the sizes line up only because initializeResultRowForRowset
				// used the same sums.
				int startingColumnIndex = resultRowForRowset[rowset.getRowsetId()].getNumColumns() - rowsetNumColumns;
				getDecoratedColumnsForRowset(resultRowForRowset[rowset.getRowsetId()], rowset, startingColumnIndex, rowset);

				// Add the result row content for ancestor rowsets of the current rowset.
				if (rowset.isDetailRowset() || rowset.isFooterRowset() || rowset.isHeaderRowset()) {
					RSAPIEdgeRowset parentRowset = rowset.getParentRowset();
					while (parentRowset != null) {
						startingColumnIndex = startingColumnIndex - parentRowset.getNumColumns();
						getDecoratedColumnsForRowset(resultRowForRowset[rowset.getRowsetId()], parentRowset, startingColumnIndex, rowset);
						parentRowset = parentRowset.getParentRowset();
					}
				}
				return resultRowForRowset[rowset.getRowsetId()];
			}

			/**
			 * Generate the decorated values for target rowset.
			 * 
			 * @param resultRow -
			 *            the row to add the column values into
			 * @param rowset -
			 *            the rowset to which we want to add column values from
			 * @param startingColumnIndex -
			 *            the locating index we want to add to.
			 * @param rowsetForResultRow -
			 *            the rowset data values we want to add. for footer row, we will use the data from
			 *            previous row
			 */
			private void getDecoratedColumnsForRowset(RowValue resultRow, RSAPIEdgeRowset rowset, int startingColumnIndex, RSAPIEdgeRowset rowsetForResultRow) {
				int iRowsetColumn = startingColumnIndex;
				boolean bAddPseudoValueForEmptyRowset = true;
				for (int i = 0; i < rules.size(); i++) {
					ValueDecorationRule rule = rules.get(i);
					IValue value = null;
					if (rule.getRowset() == rowset) {
						// Footer rows are emitted after the break is detected on the next row, so
						// they take values from previousRow rather than the current row.
						if (rowsetForResultRow.isFooterRowset()) {
							value = (IValue) previousRow.getColumn(rule.getColumnNo()).copy();
						} else {
							value = (IValue) currentRow.getColumn(rule.getColumnNo()).copy();
						}
						bAddPseudoValueForEmptyRowset = false;
						resultRow.setColumn(iRowsetColumn, rule.apply(value));
						++iRowsetColumn;
					}
				}
				// Handle empty rowset (no columns).
				if (bAddPseudoValueForEmptyRowset && rowset.getRowsetId() == rowsetForResultRow.getRowsetId()) {
					addPseudoValueForEmptyRowset(resultRow, rowsetForResultRow, startingColumnIndex);
				}
			}

			/**
			 * Pseudo value means we need to add a result value to result row for the "rowset" itself. But this value
			 * will not be mapped from the query result. This value is useful especially when you try to fetch a group
			 * header/footer which do not include any columns. This value will be used from position identification for
			 * the group row we fetched.
			 * 
			 * @param resultRow -
			 *            the row to add the column values into
			 * @param rowsetForResultRow -
			 *            the rowset data values we want to add
			 * @param columnIndex -
			 *            the locating index we want to add to.
			 */
			private void addPseudoValueForEmptyRowset(RowValue resultRow, RSAPIEdgeRowset rowsetForResultRow, int columnIndex) {
				IValue[] values = new IValue[1];
				values[0] = NullValue.NULLVALUE;

				RowValue emptyRow = DataValueFactory.createRowValue(values);
				ContextValue pseudoValue = new ContextValue(emptyRow.getColumn(0));
				pseudoValue.setRowset(rowsetForResultRow);
				// The data item index -2 marks this value as not mapped from a query column.
				pseudoValue.setDataItemIndex(-2);
				resultRow.setColumn(columnIndex, pseudoValue);
			}

			private void loadRowsetQueueFromNextRow() {
				if (isEOD) {
					return;
				}
				// previousRow is refreshed before the next row is fetched, so it always holds the
				// last row read.
				if (firstRowProcessed) {
					copyCurrentRowToPrevious();
				}
				currentRow = (RowValue) tabIt.next();
				if (currentRow == null) {
					// At end of data, every footer is queued at the front exactly once, because
					// isEOD stops further loads.
					populateRowsetQueueWithUnconsumedFooters();
					isEOD = true;
					return;
				}
				// The first row opens all headers and details and seeds previousRow, and no breaks
				// are computed for it.
				if (!firstRowProcessed) {
					populateRowsetQueueWithHeaderRowsets();
					populateRowsetQueueWithDetailRowsets();
					copyCurrentRowToPrevious();
					firstRowProcessed = true;
				} else if (isGroupedResultset) {
					populateRowsetQueueBasedOnComputeBreaks();
				} else {
					populateRowsetQueueWithDetailRowsets();
				}
			}

			private void populateRowsetQueueWithHeaderRowsets() {
				if (firstRowProcessed) {
					return;
				}
				for (int i = 0; i < rowsets.length; i++) {
					if (rowsets[i].isHeaderRowset()) {
						rowsetQueue.add(rowsets[i]);
					}
				}
			}

			private void populateRowsetQueueWithDetailRowsets() {
				for (int i = 0; i < rowsets.length; i++) {
					if (rowsets[i].isDetailRowset()) {
						rowsetQueue.add(rowsets[i]);
					}
				}
			}

			private void populateRowsetQueueBasedOnComputeBreaks() {
				for (int i = 0; i < rowsets.length; i++) {
					// Break and footer flags are cleared for every row so only changes between
					// this row and the previous one count.
					computeBreaks[i] = false;
					isFooterConsumed[i] = false;
				}
				determineComputeBreaks();
				for (int i = 0; i < rowsets.length; i++) {
					if ((computeBreaks[i] && !rowsets[i].isFooterRowset() && !rowsets[i]
							.isHeaderRowset()) || rowsets[i].isDetailRowset()) {
						RSAPIEdgeRowset nestedFooterRowset = null;
						RSAPIEdgeRowset nestedHeaderRowset = null;
						if (rowsets[i].getNestedRowset() != null) {
							nestedFooterRowset = rowsets[i].getNestedRowset().getFooterRowset();
							if (nestedFooterRowset != null) {
								// The nested footer goes to the front so the closing footer of the
								// previous group comes out before any rows queued for the new
								// group.
								rowsetQueue.add(0, nestedFooterRowset);
								isFooterConsumed[nestedFooterRowset.getRowsetId()] = true;
							}
							nestedHeaderRowset = rowsets[i].getNestedRowset().getHeaderRowset();
							if (nestedHeaderRowset != null) {
								rowsetQueue.add(nestedHeaderRowset);
							}
						} else {
							rowsetQueue.add(rowsets[i]);
						}
					}
				}
			}

			private void determineComputeBreaks() {
				for (int i = 0; i < rules.size(); i++) {
					RSAPIEdgeRowset rowset = (RSAPIEdgeRowset) rules.get(i).getRowset();
					// Only grouping rules (data item index -1 on a rowset with a reference data
					// item) can cause a break, and a break spreads to every nested rowset below
					// it.
					if (!computeBreaks[rowset.getRowsetId()]
					                   && rowset.getRefDataItem() != null
					                   && rules.get(i).getDataItemIndex() == -1
					                   && !compareValue(previousRow.getColumn(i), currentRow.getColumn(i))) {
						computeBreaks[rowset.getRowsetId()] = true;
						while (rowset.getNestedRowset() != null) {
							rowset = rowset.getNestedRowset();
							computeBreaks[rowset.getRowsetId()] = true;
						}
					}
				}
			}

			private boolean compareValue(IValue column1, IValue column2) {
				// Use default Collator as the base for comparison.
				if (column1 instanceof TextValue) {
					// A null Collator is passed so text is compared with the default collation.
					return (((TextValue) column1).compareTo(column2, (Collator) null) == 0);
				}
				return (column1.compareTo(column2) == 0);
			}

			private void populateRowsetQueueWithUnconsumedFooters() {
				if (!firstRowProcessed) {
					return;
				}
				for (int i = 0; i < rowsets.length; i++) {
					if (rowsets[i].isFooterRowset()) {
						rowsetQueue.add(0, rowsets[i]);
					}
				}
			}

			private boolean needToCopyCurrentRowToPrevious(int pos) {
				RSAPIEdgeRowset rowset = (RSAPIEdgeRowset) rules.get(pos).getRowset();
				// Copy on the first row, on a compute break of the rule's rowset or of
				// its parent, and always for header and footer rowsets.
				if (!firstRowProcessed) {
					return true;
				}
				if ((rowset.getRefDataItem() != null) && computeBreaks[rowset.getRowsetId()]) {
					return true;
				}
				if (rowset.isFooterRowset() && rowset.getParentRowset() != null && computeBreaks[rowset.getParentRowset().getRowsetId()]) {
					return true;
				}
				if (rowset.isHeaderRowset() && rowset.getParentRowset() != null && computeBreaks[rowset.getParentRowset().getRowsetId()]) {
					return true;
				}
				if (rowset.isFooterRowset()) {
					return true;
				}
				if (rowset.isHeaderRowset()) {
					return true;
				}
				return false;
			}

			private void copyCurrentRowToPrevious() {
				if (currentRow != null) {
					for (int i = 0; i < rules.size(); i++) {
						if (needToCopyCurrentRowToPrevious(i)) {
							previousRow.setColumn(i, (IValue) currentRow.getColumn(i).copy());
						}
					}
				}
			}

			@Override
			public long getIndex() {
				return tabIt.getIndex();
			}

			@Override
			public long positionOnRow(long detailRowNumber, boolean fromTop) {
				// Positioning is handed to the underlying iterator only when it supports it and no
				// header returns its first value; otherwise -1 is returned.
				if (tabIt instanceof BaseIterator && !containsHeaderReturningFirstValue()) {
					// Set position on the underlying iterator
					return ((BaseIterator) tabIt).positionOnRow(detailRowNumber, fromTop);
				} else {
					return -1L;
				}
			}

			private boolean containsHeaderReturningFirstValue() {
				if (rowsets != null) {
					for (RSAPIEdgeRowset rowset : rowsets) {
						if (rowset.getContainsHeaderReturningFirstValue()) {
							return true;
						}
					}
				}

				return false;
			}

			@Override
			public void release() {
				// Errors on release are logged, not thrown, and tabIt is cleared so a second
				// release does nothing.
				if (tabIt != null) {
					try {
						tabIt.release();
					} catch (Exception ex) {
						mErrorLogger.log(ex);
					} finally {
						tabIt = null;
					}
				}
			}
		}
	}

	/**
	 * Marks this XValueDecoration as transformed to work with vectorized operators.
	 */
	public void setVectorized(boolean vectorized) {
		isVectorized = vectorized;
	}

	public boolean isVectorized() {
		return isVectorized;
	}

	// Serialization support
	@Override
	protected void persistAttributeProperties(XQEPersistContext ctx) {
		super.persistAttributeProperties(ctx);
		ctx.property(ATTRIBUTE_ALL_ROWS_DISABLED, Boolean.valueOf(isAllRowsDisabled()));
		// localProcessing is written out for reference only; restore ignores it because it is
		// derived from the child.
		ctx.property(ATTRIBUTE_LOCAL_PROCESSING, Boolean.valueOf(isLocalProcessing()));
		ctx.property(ATTRIBUTE_LOCAL_CACHE_DISABLED, Boolean.valueOf(isLocalCacheDisabled()));
	}

	@Override
	protected void persistElementProperties(XQEPersistContext ctx) {
		super.persistElementProperties(ctx);
		if (rules != null) {
			ctx.elementProperty(ELEMENT_RULES, rules);
		}
	}

	@Override
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
		String attname = att.getName();

		if (attname.equals(ATTRIBUTE_ALL_ROWS_DISABLED)) {
			Object val = ctx.attributeValue(att);
			allRowsDisabled = (Boolean) val;
		} else if (attname.equals(ATTRIBUTE_LOCAL_CACHE_DISABLED)) {
			Object val = ctx.attributeValue(att);
			localCacheDisabled = (Boolean) val;
		} else {
			super.restoreAttributeProperty(ctx, att, inputNode);
		}

	}

	@Override
	@SuppressWarnings("unchecked")
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		// This throws a NullPointerException if the element has no pname attribute.
		String pname = node.attributeValue("pname");
		if (pname.equals(ELEMENT_RULES)) {
			Object val = ctx.elementValue(node);
			rules = (List<ValueDecorationRule>) val;
		} else {
			super.restoreElementProperty(ctx, node, inputNode);
		}

	}

	public void setForceCache(boolean b) {
		bForceCache = b;
	}

}
