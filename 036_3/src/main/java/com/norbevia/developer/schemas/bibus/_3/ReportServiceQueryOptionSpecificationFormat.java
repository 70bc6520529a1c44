package com.norbevia.developer.schemas.bibus._3;

public class ReportServiceQueryOptionSpecificationFormat implements java.io.Serializable {
}
