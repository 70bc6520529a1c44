package com.norbevia.cdms.ds.sforce.request.session;

public interface ISForceSession {
}
