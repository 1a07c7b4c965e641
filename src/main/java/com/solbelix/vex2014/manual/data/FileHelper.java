package com.solbelix.vex2014.manual.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

	/**
	 * Copies everything from in to out, then closes both streams.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.flush();
		} finally {
			in.close();
			out.close();
		}
	}
}
