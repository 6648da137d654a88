/*
 * Holds a short key alongside an arbitrary object value.
 */
package com.fenvetra.jlink;

class Pair {
    short i;
    Object obj;

    Pair (short j, Object o) {
        i = j;
        obj = o;
    }
}
