/*
 * Starts the query logical storage through QLSAPI.getInstance with settings that point at
 * temporary folders, then uses it from end to end. A CSV file is extracted into a data set, its
 * columns and rows are copied into a table of the MonetDB tabular storage, the table's physical
 * model is built, and SQL runs through the monetdb provider, including a query on an unknown
 * column. The storage is terminated in every case, after which its repository file must exist. A
 * second test checks that an empty implementation class name fails getInstance.
 */
package com.ibm.cognos.aurora.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cognos.aurora.api.importer.importspec.EDocumentType;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelColumn;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelModel;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelTable;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.provider.tabular.ITabularDataProvider;
import com.ibm.cognos.aurora.api.query.provider.tabular.ITabularResultSet;
import com.ibm.cognos.aurora.api.storage.data.tabular.ColumnType;
import com.ibm.cognos.aurora.api.storage.data.tabular.IBatchRowInsert;
import com.ibm.cognos.aurora.api.storage.data.tabular.ILocalTabularStorage;
import com.ibm.cognos.aurora.api.storage.data.tabular.ITable;
import com.ibm.cognos.aurora.core.bvt.IBVTableReader;
import com.ibm.cognos.aurora.core.expert.config.XQEConfiguration;
import com.ibm.cognos.aurora.core.extract.ExtractionContext;
import com.ibm.cognos.aurora.core.extract.TabularDataset;
import com.ibm.cognos.aurora.core.extract.TabularExtracter;
import com.ibm.cognos.aurora.core.extract.TabularExtracterFactory;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.storage.data.tabular.TableDescriptor;
import com.ibm.cognos.aurora.qls.storage.data.tabular.monetdb.MonetDBStorage;
import com.ibm.icu.util.ULocale;
import com.norbevia.standin.monetdb.MServer5StandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The query logical storage started through its API, as its host starts it. */
class QLSAPITest {

	/**
	 * A fresh folder per test, used for configuration, logs, data, temporary files and the CSV.
	 */
	@TempDir
	Path dir;

	/** The host's settings: its folders and a configuration folder holding aurora.config.xml. */
	private Properties settings() throws Exception {
		// Only the configuration folder and its minimal aurora.config.xml are created here; the
		// logs, data and temp folders are only named.
		Path config = Files.createDirectories(dir.resolve("configuration"));
		Files.write(config.resolve("aurora.config.xml"), "<configuration/>".getBytes(StandardCharsets.UTF_8));
		Properties props = new Properties();
		props.setProperty(XQEConfiguration.CONFIG_DIRECTORY_KEY, config.toString());
		props.setProperty(XQEConfiguration.LOGS_DIRECTORY_KEY, dir.resolve("logs").toString());
		props.setProperty(QLSAPI.PROPKEY_DATA_DIR, dir.resolve("data").toString());
		props.setProperty(QLSAPI.PROPKEY_TEMP_DIR, dir.resolve("temp").toString());
		return props;
	}

	/**
	 * A CSV data set stored in the tabular storage (the MonetDB server started by the QLS: here
	 * its stand-in) and queried through the storage's provider: a filter with an aggregate, and an
	 * unknown column.
	 */
	@Test
	void storesCsvDataSetInTabularStorageAndQueriesIt() throws Exception {
		Properties props = settings();
		// Installs the MonetDB server files into the folder that the install-dir setting names;
		// port 31000 is fixed and must be free, and the provider list value keeps its quotes.
		MServer5StandIn.install(dir.resolve("monetdb").toFile());
		props.setProperty(QLSAPI.PROPKEY_MONETDB_ENABLED, "true");
		props.setProperty(QLSAPI.PROPKEY_MONETDB_INTSTALL_DIR, dir.resolve("monetdb").toString());
		props.setProperty(QLSAPI.PROPKEY_MONETDB_PORT, "31000");
		props.setProperty(QLSAPI.PROPKEY_PROVIDERS, "\"monetdb\"");
		// Five data rows under a header; North's amount is NULL, which the extraction context
		// below reads as a null.
		File csv = dir.resolve("sales.csv").toFile();
		Files.write(csv.toPath(), ("region,product,amount,sold\nEast,Tea,10.5,2020-03-05\nWest,Tea,4,2020-03-06\n"
				+ "East,Coffee,7.25,2020-03-07\nNorth,Tea,NULL,2020-03-08\nEast,Tea,1.5,2020-03-09\n").getBytes(StandardCharsets.UTF_8));

		// The try/finally terminates the storage even when an assertion fails.
		IQueryLogicalStorage qls = QLSAPI.getInstance(props);
		try {
			// The empty string and "NULL" are the text values read as nulls.
			ExtractionContext context = new ExtractionContext(dir.toString(), ULocale.ENGLISH, Arrays.asList("", "NULL"));
			// AUTO leaves the extracter choice to the factory; the data set is then looked up as
			// "sales", the file name without its extension.
			TabularExtracter extracter = TabularExtracterFactory.create(csv.getName(), csv, EDocumentType.AUTO);
			extracter.extractDatasets(context);
			extracter.close();
			TabularDataset dataset = context.getDataset("sales");

			// The table description is cast to TableDescriptor to add one column per extracted
			// column, its type converted from the extracted data type.
			ILocalTabularStorage storage = qls.getLocalDataRepository().createTabularStorage();
			TableDescriptor desc = (TableDescriptor) storage.describeTable("sales");
			for (TabularDataset.ColumnInfo col : dataset.getColumns()) {
				desc.addColumn(col.getName(), ColumnType.fromDataType(col.getDataType()));
			}
			ITable table = storage.createTable(desc);
			// Rows are copied between begin and finish, one reader row per iteration, exactly
			// getRowCount times.
			IBatchRowInsert insert = table.prepareBatchInsert();
			insert.begin();
			IBVTableReader rows = dataset.getTableData().openReader();
			for (long i = 0; i < dataset.getRowCount(); i++) {
				insert.addRow(rows.nextRow());
			}
			rows.close();
			insert.finish();
			// The extracted data set is disposed once its rows are in the storage.
			context.dispose();

			// The physical model must keep the CSV header's column order.
			IRelModel model = (IRelModel) ((MonetDBStorage) storage).buildPhysicalModel("sales", ULocale.ENGLISH);
			IRelTable relTable = model.getTables().get(0);
			assertEquals(Arrays.asList("region", "product", "amount", "sold"),
					relTable.getColumns().stream().map(IRelColumn::getColumnName).collect(Collectors.toList()));
			// Schema and table names are quoted as the model gives them.
			String from = " FROM \"" + relTable.getSchemaName() + "\".\"" + relTable.getTableName() + "\"";

			ITabularDataProvider provider = (ITabularDataProvider) qls.getProviderManager().getDataProvider("monetdb");
			List<String> result = new ArrayList<>();
			// Tea rows by region: East 10.5 + 1.5 = 12.0 with latest sale 2020-03-09, North only a
			// null amount so SUM is null, West 4.0; the Coffee row is excluded.
			ITabularResultSet rs = provider.query(model.getDataSource(), "SELECT \"region\", SUM(\"amount\"), MAX(\"sold\")"
					+ from + " WHERE \"product\" = 'Tea' GROUP BY \"region\" ORDER BY \"region\"", null);
			while (rs.hasMore()) {
				IValue[] row = rs.nextRow();
				// isNull is checked first because a null sum has no double value to print.
				result.add(row[0].stringValue() + "|" + (row[1].isNull() ? "null" : row[1].doubleValue()) + "|" + row[2].stringValue());
			}
			rs.close();
			assertEquals(Arrays.asList("East|12.0|2020-03-09", "North|null|2020-03-08", "West|4.0|2020-03-06"), result);

			// An unknown column raises QLSRuntimeException whose message names the column.
			QLSRuntimeException ex = assertThrows(QLSRuntimeException.class,
					() -> provider.query(model.getDataSource(), "SELECT \"price\"" + from, null));
			assertTrue(ex.getMessage().contains("price"), ex.getMessage());
		} finally {
			qls.terminate();
		}
		// Checked after terminate: the storage repository must be persisted under the data folder.
		assertTrue(new File(qls.getDataDirPath(), "storage/repository.xml").isFile());
	}

	@Test
	void refusesEmptyImplementationClassName() throws Exception {
		Properties props = settings();
		props.setProperty(QLSAPI.PROPKEY_QLS_CLASSNAME, "");
		// An empty class name makes getInstance throw a RuntimeException caused by
		// ClassNotFoundException.
		RuntimeException ex = assertThrows(RuntimeException.class, () -> QLSAPI.getInstance(props));
		assertTrue(ex.getCause() instanceof ClassNotFoundException);
	}
}
