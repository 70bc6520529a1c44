package com.norbevia.cdms.ds.sforce.introspect.objects;

public class SForceChildRelationShipInfo {
}
