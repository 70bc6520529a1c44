package com.siebel.data;

public class SiebelDataBean {
}
