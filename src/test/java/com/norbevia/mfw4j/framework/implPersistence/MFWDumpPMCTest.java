/*
 * Checks the persistent metadata cache from two sides. The first test loads a model with one data
 * source through a gateway in persistent caching mode. It finds the single PMC file left under the
 * configured PMC directory, runs the dump tool's main on it with System.out captured, and checks
 * both the tool's message and the XML dump written next to the file. The other two tests drive the
 * store directly: one reopens a store to append after its records, the other iterates a hash map
 * whose slot count exceeds the range of a short. Each test gets its own temporary installation
 * folder.
 */
package com.norbevia.mfw4j.framework.implPersistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.persistence.MFWPElementInt;
import com.norbevia.mfw4j.persistence.MFWPHashMap;
import com.norbevia.mfw4j.persistence.MFWPStore;
import com.norbevia.mfw4j.utilities.MFWConfiguration;

/**
 * A model file loaded with persistent caching leaves a PMC file in the installation's PMC folder;
 * the PMC dump tool, run on that file, writes its content beside it.
 */
class MFWDumpPMCTest
{
    @TempDir
    Path installation;

    @Test
    void dumpsThePMCOfALoadedModel() throws Exception
    {
        // The framework's configuration files are copied from test resources into the temporary
        // installation, beside the bin folder set below.
        Path configuration = Files.createDirectories(installation.resolve("configuration"));
        for (String name : new String[] {"MFW4JConfig.xml", "mfw4jModel.xml"})
        {
            try (InputStream in = getClass().getResourceAsStream("/configuration/" + name))
            {
                Files.copy(in, configuration.resolve(name));
            }
        }
        Path model = installation.resolve("model.xml");
        Files.writeString(model, "<project><name>sales</name><locales><locale>en</locale></locales><defaultLocale>en</defaultLocale>"
                + "<dataSources><dataSource><name>sales</name><cmDataSource>salesDS</cmDataSource></dataSource></dataSources></project>");
        // The previous value is kept so the finally block can restore it, or clear the property if
        // it was unset, leaving the JVM as other tests expect.
        String binDir = System.getProperty("ccl.bin.dir");
        System.setProperty("ccl.bin.dir", Files.createDirectories(installation.resolve("bin")).toString());
        try
        {
            MFWMetadataSource source = MFWMetadataSource.create("modelFM");
            source.addConnectionItem("modelFilePath", model.toString());
            source.addConnectionItem("cachingMode", "persistent");
            MFWGateway gateway = MFWGateway.open("dump", MFWRequestContext.create("en", "en", null), source);
            // The model holds one data source, so the query finds exactly one node. The gateway is
            // closed before the PMC file is searched for.
            assertEquals(1, gateway.query(MFWQuerySpec.create("/project/dataSource")).length);
            gateway.close();
        }
        finally
        {
            if (binDir == null)
            {
                System.clearProperty("ccl.bin.dir");
            }
            else
            {
                System.setProperty("ccl.bin.dir", binDir);
            }
        }
        Path pmc;
        // The PMC directory comes from the configuration singleton, so it may hold files of other
        // models; the filter below narrows the walk to this test's model.
        try (Stream<Path> files = Files.walk(Path.of(MFWConfiguration.getInstance().getPMCDirectoryPath())))
        {
            // The PMC folder of a model is named after the model's path.
            List<Path> pmcs = files.filter(f -> f.toString().endsWith(".pmc")
                    && f.getParent().getFileName().toString().contains(installation.getFileName().toString()))
                    .collect(Collectors.toList());
            // When the count is not one, the message supplier prints every match, showing which
            // files were found.
            assertEquals(1, pmcs.size(), pmcs::toString);
            pmc = pmcs.get(0);
        }

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and an explicit UTF-8 encoding let the captured bytes be decoded the same way
        // below. System.out is put back in the finally block even when main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try
        {
            MFWDumpPMC.main(new String[] {pmc.toString()});
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("Finished successfully!"), printed::toString);
        // The dump file name is the PMC file's full path with _dump.xml appended, so x.pmc gives
        // x.pmc_dump.xml.
        String dump = Files.readString(Path.of(pmc + "_dump.xml"));
        assertTrue(dump.contains("<status v=\"complete\"/>") && dump.contains("<cmDataSource>salesDS</cmDataSource>"), dump);
    }

    @Test
    void appendsToAReopenedStoreAfterItsRecords()
    {
        MFWPStore store = new MFWPStore(installation.resolve("appended.pmc").toString());
        store.create(1);
        int header = store.putString("header");
        // Closing and reopening read-write checks that a new record goes after the existing ones.
        // The test expects the header to stay readable at its original offset once the int has
        // been added.
        store.close();
        store.open(MFWPStore.EMode.kModeReadWrite);
        int added = store.putInt(42);
        store.close();
        store.open(MFWPStore.EMode.kModeReadOnly);
        // Both records are read back in read-only mode through the offsets returned when they were
        // put.
        assertEquals("header", store.getString(header));
        assertEquals(42, store.getInt(added));
        store.close();
    }

    @Test
    void iteratesAMapOfMoreThan32767Slots()
    {
        MFWPStore store = new MFWPStore(installation.resolve("map.pmc").toString());
        store.create(1);
        // The two short sizes give 256 × 256 = 65536 slots, more than the largest short, 32767.
        // The casts are needed because int literals do not narrow to short in a method argument.
        MFWPHashMap<MFWPElementInt, MFWPElementInt> map = MFWPHashMap.create(MFWPElementInt.class, MFWPElementInt.class,
                store, (short) 256, (short) 256);
        map.put(new MFWPElementInt(1), new MFWPElementInt(10));
        map.put(new MFWPElementInt(255), new MFWPElementInt(20)); // flat slot 65280
        int sum = 0;
        // The iterator fills these two objects on each next call, so they are allocated once
        // outside the loop.
        MFWPElementInt key = new MFWPElementInt();
        MFWPElementInt value = new MFWPElementInt();
        for (MFWPHashMap<MFWPElementInt, MFWPElementInt>.Iterator itr = map.getIterator(); itr.hasNext(); )
        {
            itr.next(key, value);
            sum += value.getValue();
        }
        // 10 + 20 = 30 shows that both entries were visited, including the one at a slot above
        // 32767.
        assertEquals(30, sum);
        store.close();
    }
}
