/*
 * Builds a catalog over a dynamic proxy provider and checks its cube list after a single-cube
 * lookup and after a failed load. The proxy filters the fixed cube names by the CUBE restriction.
 * The failuresLeft counter lets a test make the next calls throw before any list is returned.
 */
package com.norbevia.xqe.metadata.provider.nativeodp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The cubes of a native catalog, as the OLAP provider lists them. */
class NativeCatalogTest {

	private static final String[] CUBES = { "Sales", "Budget" };

	/**
	 * How many getCubes calls still throw; each failing call takes one off, so 1 means only the
	 * next call fails.
	 */
	private int failuresLeft;

	/** A provider whose catalog holds the cubes Sales and Budget; only getCubes is answered. */
	private NativeCatalog newCatalog() {
		IOLAPMetadataProvider provider = (IOLAPMetadataProvider) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IOLAPMetadataProvider.class },
				(proxy, method, args) -> {
					if (!method.getName().equals("getCubes")) {
						throw new UnsupportedOperationException(method.getName());
					}
					if (failuresLeft > 0) {
						failuresLeft--;
						throw new IllegalStateException("provider not ready");
					}
					// A null CUBE restriction lists every cube. A name lists only its match, so
					// Budget yields one record and an unknown name yields none.
					String only = ((IRestrictions) args[0]).getValueOf(RestrictionType.CUBE);
					List<CubeRecord> records = new ArrayList<CubeRecord>();
					for (String name : CUBES) {
						if (only == null || only.equals(name)) {
							CubeRecord record = new CubeRecord();
							record.setInternalizedName(name);
							records.add(record);
						}
					}
					return records;
				});
		// Overrides only the provider lookup, so the catalog reads its cubes from the proxy above.
		NativeMetadataConnection connection = new NativeMetadataConnection() {
			@Override
			IOLAPMetadataProvider getMetadataProvider() {
				return provider;
			}
		};
		CatalogRecord record = new CatalogRecord();
		record.setInternalizedName("GO Sales");
		return new NativeCatalog(connection, record, null);
	}

	@Test
	void cubesAfterOneCubeWasLookedUpListEveryCube() {
		NativeCatalog catalog = newCatalog();
		assertNotNull(catalog.getCube("Budget"));
		// The single lookup of Budget must not leave the list at one cube: both names are
		// expected.
		assertEquals(2, catalog.getCubes().length);
		assertEquals(2, catalog.getChildMetadataObjects().size());
	}

	@Test
	void cubesAreListedAfterAFailedFirstLoad() {
		NativeCatalog catalog = newCatalog();
		failuresLeft = 1;
		assertThrows(IllegalStateException.class, catalog::getCubes);
		assertEquals(2, catalog.getCubes().length);
	}
}
