/*
 * Writes a data sources XML file into a temporary folder, has a GenericDataSourceManager read it,
 * and checks lookup by name and by name plus user, the parsing of the semicolon-separated
 * connection string, the encrypted password, refusal of a duplicate name and the hiding of the
 * password in toString. The crypto provider is installed once for the class before any file is
 * read. Each test then writes its own file through read, which sets the file name before it calls
 * readDataSourcesFromFile.
 */
package com.norbevia.xqe.data.providers.filedatasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file data source provider: data sources declared in an xqe.datasources.xml file are read
 * by the manager and found by name (and by name and user), with their connection string parsed.
 */
class GenericDataSourceManagerTest
{
    /** Passwords are held encrypted: the crypto provider is installed as the service does at start. */
    @BeforeAll
    static void installCrypto(@TempDir Path keys) throws Exception
    {
        // The key file property is set only when it is absent, so a value given to the JVM or left
        // by another test class in the same run is kept.
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", keys.resolve("symmetric.key").toString());
        }
        CryptoProvider.initialize(new CAMCryptoProvider());
    }

    /**
     * Wraps the given dataSource elements in the xqe and dataSources root elements and writes them
     * as UTF-8 to a fixed file name in the test's folder. The manager is told the file name before
     * it reads. An exception from the read passes on to the caller.
     */
    private static GenericDataSourceManager read(Path dir, String dataSources) throws Exception
    {
        Path file = dir.resolve("xqe.datasources.xml");
        Files.write(file, ("<xqe><dataSources>" + dataSources + "</dataSources></xqe>").getBytes(StandardCharsets.UTF_8));
        GenericDataSourceManager manager = new GenericDataSourceManager();
        manager.setDataSourceFileName(file.toString());
        manager.readDataSourcesFromFile();
        return manager;
    }

    /**
     * Builds one dataSource element. Every entry gets the same fixed password text, which the
     * first test decrypts back.
     */
    private static String dataSource(String name, String connectionString, String user)
    {
        return "<dataSource><name>" + name + "</name><connectionString>" + connectionString
            + "</connectionString><username>" + user + "</username><password>secret</password></dataSource>";
    }

    @Test
    void readsTheDataSourcesOfTheFile(@TempDir Path dir) throws Exception
    {
        GenericDataSourceManager manager = read(dir,
            dataSource("sales", "x;LOCAL;MS;CATALOG=Sales;CUBE=Revenue", "Alice")
            + dataSource("stock", "x;LOCAL;JDBC;URL=jdbc:h2:mem:stock", "bob"));

        // A count of 2 for two elements shows that each dataSource element becomes one data
        // source.
        assertEquals(2, manager.getDataSources().length);
        IGenericDataSource sales = manager.findDataSource("sales");
        // The third semicolon field gives the provider type, and the CATALOG and CUBE keys give
        // the catalog and cube names. getConnStr returns the whole string unchanged.
        assertEquals("MS", sales.getProviderType());
        assertEquals("Sales", sales.getCatalogName());
        assertEquals("Revenue", sales.getCubeName());
        assertEquals("x;LOCAL;MS;CATALOG=Sales;CUBE=Revenue", sales.getConnStr());
        // The signon holds the user name as written and the password as an encrypted value;
        // decrypt gives back the file's text.
        IUsernamePasswordSignon signon = (IUsernamePasswordSignon) sales.getDataSourceConnection().getSignon();
        assertEquals("Alice", signon.getUserName());
        assertEquals("secret", signon.getPassword().decrypt());

        // the user name matches without regard to case, the data source name with it
        assertSame(sales, manager.findDataSource("sales", "ALICE"));
        // When the user does not match, lookup by name and user returns null rather than throwing.
        assertNull(manager.findDataSource("sales", "bob"));
        assertNull(manager.findDataSource("Sales"));
        assertEquals("JDBC", manager.findDataSource("stock", "bob").getProviderType());
    }

    @Test
    void rejectsAConnectionStringWithoutLocal(@TempDir Path dir)
    {
        // A second field other than LOCAL makes the whole read fail with XQERuntimeException; the
        // entry is not just skipped.
        assertThrows(XQERuntimeException.class, () -> read(dir, dataSource("bad", "x;REMOTE;MS;CUBE=c", "u")));
    }

    @Test
    void refusesASecondDataSourceOfTheSameName(@TempDir Path dir) throws Exception
    {
        GenericDataSourceManager manager = read(dir, dataSource("sales", "x;LOCAL;MS;CUBE=c", "u"));
        // create fills the UID and PWD placeholders with the given user and password, as the last
        // assertion shows with u and p.
        GenericDataSource other = GenericDataSource.create("sales", "x;LOCAL;MS;UID=%s;PWD=%s", "u", "p");
        // The file already holds an entry under this name, so adding another throws
        // GenericDataSourceManagerException.
        assertThrows(GenericDataSourceManagerException.class, () -> manager.addUserDataSource(other));

        GenericDataSource added = GenericDataSource.create("budget", "x;LOCAL;MS;UID=%s;PWD=%s", "u", "p");
        manager.addUserDataSource(added);
        assertSame(added, manager.findDataSource("budget"));
        assertEquals("x;LOCAL;MS;UID=u;PWD=p", added.getConnStr());
    }

    @Test
    void keepsThePasswordOfTheConnectionStringOutOfItsText(@TempDir Path dir) throws Exception
    {
        GenericDataSourceManager manager = read(dir, dataSource("sales", "x;LOCAL;MS;CATALOG=Sales;UID=Alice;PWD=apple", "Alice"));
        String text = manager.findDataSource("sales").toString();
        assertTrue(text.contains("CATALOG=Sales"), text);
        // The text form keeps the other connection string keys, here the catalog, but leaves out
        // the value given by PWD.
        assertFalse(text.contains("apple"), text);
    }
}
