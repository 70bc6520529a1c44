package com.siebel.data;

public class SiebelException extends Exception {
}
