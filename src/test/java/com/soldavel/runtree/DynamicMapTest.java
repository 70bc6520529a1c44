/*
 * Runs DynamicMap and DynamicMapExtension against an allocator that grants memory only when
 * forced, so entries land in the map's temporary file. It checks that lookups find what was added,
 * and that setCount on a value the key lacks changes nothing. When no service configuration
 * exists, a minimal one pointing every folder at a temporary directory is installed first and
 * removed afterwards.
 */
package com.soldavel.runtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.runtree.IMemoryAllocator;
import com.norbevia.xqe.util.io.TempFileUtil;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The position maps that hash joins, group-bys and set operations keep in a temporary file once
 * memory runs out (or when the request forces them to disk).
 */
class DynamicMapTest
{
    @TempDir
    static Path dir;

    /**
     * Grants a request only when it is forced, and ignores releases because nothing is tracked.
     */
    private static final IMemoryAllocator NO_MEMORY = new IMemoryAllocator() {
        public boolean allocateMemory(long numBytes, boolean forced) { return forced; }
        public void releaseMemory(long numBytes) { }
        public void releaseAllMemory() { }
    };

    /**
     * True only when this class installed the configuration, so unconfigure never removes one that
     * was set up elsewhere.
     */
    private static boolean configured;

    @BeforeAll
    static void configure()
    {
        configured = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE) == null;
        if (configured) {
            Properties props = new Properties();
            for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
                props.setProperty(key, dir.toString());
            }
            XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
                CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        }
        // Creates the parent folder of a temp file path, so the maps can create their files in the
        // temp directory.
        TempFileUtil.getTempFile(null, null).getParentFile().mkdirs();
    }

    @AfterAll
    static void unconfigure()
    {
        if (configured) {
            XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
        }
    }

    @Test
    void keysAddedOnDiskAreFound()
    {
        DynamicMap map = new DynamicMap(NO_MEMORY, true);
        try {
            map.add(1, 10);
            map.add(2, 20);
            // iterator(key) must reach the value stored for that key, and key 2 is checked too so
            // a second on-disk entry is not lost.
            DynamicMapIterator it = map.iterator(1);
            assertTrue(it.hasNext());
            assertEquals(10, it.getValue());
            it = map.iterator(2);
            assertTrue(it.hasNext());
            assertEquals(20, it.getValue());
        } finally {
            map.close();
        }
    }

    @Test
    void countOfAnAbsentEntryOnDiskIsLeftAlone()
    {
        DynamicMapExtension map = new DynamicMapExtension(NO_MEMORY, true);
        try {
            map.add(1, 10, 1);
            // Value 99 was never added for key 1, so the call must return within ten seconds.
            // Afterwards the entry with value 10 must keep count 1 and remain the only one.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> map.setCount(1, 99, 5));
            DynamicMapIterator it = map.iterator(1);
            assertTrue(it.hasNext());
            assertEquals(10, it.getValue());
            assertEquals(1, it.getCount());
            assertFalse(it.hasNext());
        } finally {
            map.close();
        }
    }
}
