package com.norbevia.developer.schemas.bibus._3;

public class RetentionRuleArrayProp implements java.io.Serializable {
}
