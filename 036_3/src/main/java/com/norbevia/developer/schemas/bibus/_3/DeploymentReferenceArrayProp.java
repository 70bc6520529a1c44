package com.norbevia.developer.schemas.bibus._3;

public class DeploymentReferenceArrayProp implements java.io.Serializable {
}
