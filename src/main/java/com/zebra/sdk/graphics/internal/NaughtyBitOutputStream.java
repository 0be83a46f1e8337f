/* Output stream the dithered GRF rows are written through; passes bytes to the wrapped stream. */
package com.zebra.sdk.graphics.internal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NaughtyBitOutputStream extends FilterOutputStream {
	public NaughtyBitOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
