package com.norbevia.developer.schemas.bibus._3;

public class BaseReportActionEnumProp implements java.io.Serializable {
}
