// Stand-in for Chaquopy's com.chaquo.python.Kwarg: a keyword argument for call and callAttr.
package com.chaquo.python;

public class Kwarg {
    final String name;
    final Object value;

    public Kwarg(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
