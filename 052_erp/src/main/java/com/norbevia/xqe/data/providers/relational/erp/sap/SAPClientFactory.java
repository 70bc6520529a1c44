/*
 * Builds SAPClient instances, first overlaying values from one shared SAPConfiguration onto the
 * caller's advanced properties.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap;

import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPAdvancedProperties;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPClient;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPConnectionInfo;

public class SAPClientFactory {

	/**
	 * Loaded once at class initialization; the static block passes its thread count to
	 * SAPClient.initialize before any client is built.
	 */
	private static SAPConfiguration sapconfig = new SAPConfiguration();

	static {
		SAPClient.initialize(sapconfig.getMaxNoOfThreads());
	}

	public static SAPClient getSAPClient(SAPConnectionInfo connInfo,
			SAPAdvancedProperties advProp) {
		String tableReadFuction = advProp.getReadTableFunctionName();

		// Per-function settings apply only to a listed read-table function; batch size and
		// date-time map are set in every case.
		if (sapconfig.areRFCPropertiesConfigured(tableReadFuction)) {
			advProp.setParseDecimalValues(sapconfig
					.isParseDecimalEnabled(tableReadFuction));

			// Without a configured rowLength the read function's default length stays.
			int rowLength = sapconfig.getRowLength(tableReadFuction);
			if (rowLength > 0) {
				advProp.setTableReadFunDataFieldMaxLength(rowLength);
			}
		}

		advProp.setTableQueryBatchSize(sapconfig.getSapTableQueryBatchSize());

		advProp.setSapDefaultDateTimeValuesMap(sapconfig.getDateTimeValues());

		return new SAPClient(connInfo, advProp);
	}
}
