/*
 * Subclasses the AndroidX FileProvider unchanged, adding only a public integer constant of zero.
 */
package com.belrebex.framework;

import androidx.core.content.FileProvider;

public class AppFileProvider extends FileProvider {
    public static final int defaultFlag = 0;
}
