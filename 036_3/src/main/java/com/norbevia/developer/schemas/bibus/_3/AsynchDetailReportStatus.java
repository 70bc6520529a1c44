package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailReportStatus implements java.io.Serializable {
}
