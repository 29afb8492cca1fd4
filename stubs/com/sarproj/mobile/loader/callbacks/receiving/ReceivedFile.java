/* Part of the stand-in for the com.sarproj.mobile.loader download library (see core.Loader). */
package com.sarproj.mobile.loader.callbacks.receiving;

import java.io.File;

public interface ReceivedFile {
    void set(File file);
}
