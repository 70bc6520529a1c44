package com.norbevia.developer.schemas.bibus._3;

public class ReportService_ServiceLocator implements java.io.Serializable {
}
