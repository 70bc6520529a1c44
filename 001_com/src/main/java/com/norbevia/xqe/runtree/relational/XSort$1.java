package com.norbevia.xqe.runtree.relational;

/*SyntheticClass*/class XSort$1 {
}
