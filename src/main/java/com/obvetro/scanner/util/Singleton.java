/*
 * Eagerly created, stateless single instance; the private constructor leaves getInstance as the
 * only way to reach it.
 */
package com.obvetro.scanner.util;

public final class Singleton {
    private static final Singleton INSTANCE = new Singleton();

    private Singleton() {//private to override default constructor
    }

    public static Singleton getInstance() {
        return INSTANCE;
    }
}
