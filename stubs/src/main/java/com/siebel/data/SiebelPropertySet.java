package com.siebel.data;

public class SiebelPropertySet {
}
