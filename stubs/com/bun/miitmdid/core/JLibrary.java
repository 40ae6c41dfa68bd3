/*
 * Stand-in for com.bun.miitmdid.core.JLibrary (MSA OAID SDK, not on Maven Central). There is no
 * OAID here, so initialisation does nothing.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {

    private JLibrary() {
    }

    /** Loads the SDK; does nothing in this stand-in. */
    public static void InitEntry(Context context) {
    }
}
