/*
 * Keeps one report request and one cube request, and sends each marker to one of them according to
 * its marker type. Lifecycle calls (prepareBatch, createLookupSQLBuilder, close) go to both
 * requests. The map holds several types for the report request, so the separate list ensures each
 * request gets each lifecycle call exactly once.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.MarkerType;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.impl.Marker;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes markers to the request table matching their marker type.
 */
public class MarkerTables {

    private static final PogoLogger log = PogoLogger.getLogger();
    private final Map<MarkerType, Request> requestsByMarkerType = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();

    public MarkerTables(ZipiDatabase zipiDB) {
        ReportRequest reportRequest = new ReportRequest(zipiDB);
        CubeRequest cubeRequest = new CubeRequest(zipiDB);
        addToRequestMap(reportRequest, cubeRequest);
        addToRequestList(reportRequest, cubeRequest);
    }

    protected void addToRequestMap(ReportRequest reportRequest, CubeRequest cubeRequest) {
        requestsByMarkerType.put(MarkerType.REPORT, reportRequest);
        // Dashboard and ad hoc markers share the report request and its table.
        requestsByMarkerType.put(MarkerType.DASHBOARD, reportRequest);
        requestsByMarkerType.put(MarkerType.ADHOC, reportRequest);
        requestsByMarkerType.put(MarkerType.CUBE, cubeRequest);
    }

    protected void addToRequestList(ReportRequest reportRequest, CubeRequest cubeRequest) {
        requests.add(reportRequest);
        requests.add(cubeRequest);
    }

    public void saveMarker(ZipiID zipiID, Marker marker) throws SQLException {
        // A type missing from the map, including a null type, is logged and skipped rather than
        // thrown.
        Request request = requestsByMarkerType.get(marker.getType());
        if (request != null) {
            request.saveMarker(zipiID, marker);
        } else {
            log.info("Invalid marker: ",marker);
        }
    }

	public void close() {
		// Requests run in the order they were added to the list: report first, then cube.
		for(Request r : requests) {
			r.close();
		}
	}

	public void prepareBatch() throws SQLException {
		for(Request r : requests) {
			r.prepareBatch();
		}
	}

	public void createLookupSQLBuilder() throws SQLException {
		for(Request r : requests) {
			r.createLookupSQLBuilder();
		}
	}

}
