/*
 * Subclasses the support library FileProvider with no added members or overrides.
 */
package com.obvetro.scanner.provider;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider
{

}
