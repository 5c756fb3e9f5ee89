/*
 * Callable that ignores its argument and always returns null; openTargetSession uses it when no
 * root folder exists.
 */
package com.belrebex.framework;

import java.util.concurrent.Callable;

public class NullResultCallable implements Callable {
    public NullResultCallable(c3.a_2 continuation) {
    }

    @Override
    public Object call() {
        return null;
    }
}
