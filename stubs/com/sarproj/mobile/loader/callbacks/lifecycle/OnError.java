/* Part of the stand-in for the com.sarproj.mobile.loader download library (see core.Loader). */
package com.sarproj.mobile.loader.callbacks.lifecycle;

public interface OnError {
    void apply(String url, Throwable t);
}
