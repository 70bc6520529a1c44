package com.siebel.data;

public class SiebelBusObject {
}
