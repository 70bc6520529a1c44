package com.ibm.cognos.aurora.qls.query.provider.connection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.core.model.ConnectionSpec;
import com.ibm.cognos.aurora.qls.query.provider.relational.monetdb.MonetDBConnection;

import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/**
 * A pooled MonetDB connection (over an in-memory H2 database) expires by the time it has been
 * idle since it was returned, not since it was created.
 */
public class ProviderConnectionPoolTest
{
    private static ProviderConnectionPool newPool(long maxIdleTime)
    {
        return new ProviderConnectionPool("idleExpiry", spec -> {
            try {
                // An unnamed in-memory H2 URL gives each connection a private database of its own.
                return new MonetDBConnection(null, DriverManager.getConnection("jdbc:h2:mem:"), spec);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }, new SimpleExpirationPolicy(maxIdleTime));
    }

    @Test
    public void idleTimeCountsFromTheReturnAndCleanupPassesDoNotResetIt() throws Exception
    {
        ProviderConnectionPool pool = newPool(1000);
        IConnectionSpec spec = new ConnectionSpec();
        AbstractProviderConnection conn = (AbstractProviderConnection) pool.borrow(spec);
        // Borrowed for 1.5 s, longer than the 1 s limit: if idle time counted from creation, the
        // first cleanup would close it.
        Thread.sleep(1500);
        conn.returnToPool();

        // just returned: not idle for long, so it stays in the pool
        pool.cleanup();
        assertFalse(conn.isClosed(), "a just-returned connection was expired");

        // left idle while cleanup passes run: it expires once idle for longer than a second
        for (int i = 0; i < 30 && !conn.isClosed(); i++) {
            Thread.sleep(100);
            pool.cleanup();
        }
        assertTrue(conn.isClosed(), "an idle connection never expired");
        pool.shutdown();
    }
}
