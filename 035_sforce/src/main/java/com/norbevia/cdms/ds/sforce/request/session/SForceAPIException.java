package com.norbevia.cdms.ds.sforce.request.session;

public class SForceAPIException extends Exception {
}
