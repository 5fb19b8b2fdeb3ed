package com.obtevia.enigma.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Reads and writes data in the file format.
 */
public interface InOutDataIO {
	public void read(InOutData data, Reader reader) throws IOException;

	public void write(InOutData data, Writer writer) throws IOException;
}
