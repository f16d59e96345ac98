/*
 * Plain mutable holder; getInstance returns a new empty instance on each call.
 */
package com.lib.amir.util;

class Data {

    public int index;
    public int position;
    public int val;
    public String string;


    public Data() {
    }

    public static Data getInstance() {
        return new Data();
    }

}
