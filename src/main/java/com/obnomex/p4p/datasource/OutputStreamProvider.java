/*
 * Callback that opens an output stream only when it is needed.
 */
package com.obnomex.p4p.datasource;

import java.io.IOException;
import java.io.OutputStream;

interface OutputStreamProvider {

    OutputStream open() throws IOException;

}
