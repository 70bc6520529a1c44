package com.norbevia.xqe.runtree.relational;

/*SyntheticClass*/class XScan$1 {
}
