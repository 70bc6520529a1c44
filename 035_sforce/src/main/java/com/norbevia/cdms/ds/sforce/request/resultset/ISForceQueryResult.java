package com.norbevia.cdms.ds.sforce.request.resultset;

public interface ISForceQueryResult {
}
