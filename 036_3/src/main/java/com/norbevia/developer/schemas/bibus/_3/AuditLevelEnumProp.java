package com.norbevia.developer.schemas.bibus._3;

public class AuditLevelEnumProp implements java.io.Serializable {
}
