package com.norbevia.cdms.ds.sforce.request;

public class SForceException extends RuntimeException {
}
