// Stand-in for the Lobi SDK's mutable pair: both halves may be replaced.
package com.melvodor.lobi.libnakamap.collection;

public class MutablePair<A, B> {

    public A first;
    public B second;

    public MutablePair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
