package com.norbevia.cdms.ds.sforce.request;

public class SForceConnectionParams {
}
