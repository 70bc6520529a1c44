/*
 * Three independent checks of the relational metadata code. An import summary nested inside
 * another is parsed by XmlReader through ImportResultContentHandler into an ImportSummary tree,
 * which is handed to a result handler. Removing one element from a ReferenceableSetElem must leave
 * lookup by name working for the rest. Two session-start command blocks built from empty maps must
 * compare equal. The tests share no state, so they may run in any order.
 */
package com.ibm.cognos.internal.relmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cognos.internal.relmd.dataSource.DataSourceConnectionCommandBlock;
import com.ibm.cognos.internal.relmd.metadata._schema.CatalogElem;
import com.ibm.cognos.internal.relmd.metadata._schema.ReferenceableSetElem;
import com.ibm.cognos.internal.relmd.metadata.import_.handlers.ImportResultContentHandler;
import com.ibm.cognos.internal.relmd.xmlapi.XmlReader;
import com.ibm.cognos.internal.relmd.dataSource.IDataSourceConnectionCommandBlock.CommandBlockType;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.results.ImportMetadataResultHandler;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class RelmdRegressionTest
{
    @Test
    void nestedImportSummaryIsReadWithItsStoredRowCount() throws Exception
    {
        String xml = "<importSummary function=\"databaseImport\" rowsProcessed=\"17\" elapsedTime=\"0.2\">"
                   + "<importSummary function=\"tablesImport\" rowsProcessed=\"12\" elapsedTime=\"0.1\"/>"
                   + "</importSummary>";
        AtomicReference<ImportSummary> root = new AtomicReference<ImportSummary>();
        // A dynamic proxy implements the handler interface with one lambda. Only a call to
        // handleSummary stores its argument, and every other method returns null, so the test
        // needs no handler class of its own and captures only the root summary.
        ImportMetadataResultHandler handler = (ImportMetadataResultHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { ImportMetadataResultHandler.class },
                (proxy, method, args) -> {
                    if ("handleSummary".equals(method.getName()))
                        root.set((ImportSummary) args[0]);
                    return null;
                });
        new XmlReader(new ImportResultContentHandler(handler))
                .read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // 17 comes from the outer element's rowsProcessed attribute and 12 from the inner one's.
        // The inner summary must therefore become the single child of the root rather than take
        // its place.
        assertEquals(17L, root.get().rowsProcessed());
        assertEquals(12L, root.get().importSummaryCollection().iterator().next().rowsProcessed());
    }

    @Test
    void removingANamedElementKeepsTheOthersFindable()
    {
        ReferenceableSetElem<Catalog> catalogs = new ReferenceableSetElem<Catalog>();
        Catalog first = new CatalogElem("first", "");
        Catalog second = new CatalogElem("second", "");
        catalogs.add(first);
        catalogs.add(second);
        catalogs.add(new CatalogElem("third", ""));
        // The removed element is the first of three added. find must still return the very
        // instance added as second, which assertSame checks by identity, not by equality.
        assertTrue(catalogs.remove(first));
        assertSame(second, catalogs.find("second"));
    }

    @Test
    void sessionStartBlocksWithoutUserNameCompare()
    {
        // Both blocks have the same type and an empty parameter map, so neither holds a user name,
        // and equals must still report them equal.
        DataSourceConnectionCommandBlock a = new DataSourceConnectionCommandBlock(
                CommandBlockType.SESSION_START_COMMAND, new HashMap<String, Object>());
        DataSourceConnectionCommandBlock b = new DataSourceConnectionCommandBlock(
                CommandBlockType.SESSION_START_COMMAND, new HashMap<String, Object>());
        assertTrue(a.equals(b));
    }
}
