package com.norbevia.cdms.ds.sforce.soql.parsers;

public interface ISForceSOQLQuery {
}
