package com.siebel.data;

public class SiebelService {
}
