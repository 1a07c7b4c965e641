package com.solbelix.lib.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Minimal HTTP client: posts a body and returns the status and the body of the answer.
 */
public class HttpClient {
	private static final int TIMEOUT = 10000;

	public static class Response {
		public int status;
		public byte[] body;
	}

	/**
	 * Posts data to url with the given request headers (may be null). The body of an error
	 * answer is returned too. Throws IOException when no answer arrives.
	 */
	public Response post(URL url, Map<String, String> headers, byte[] data) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			Response response = new Response();
			response.status = conn.getResponseCode();
			InputStream in = response.status < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int length;
				while ((length = in.read(buffer)) > 0) {
					body.write(buffer, 0, length);
				}
				in.close();
			}
			response.body = body.toByteArray();
			return response;
		} finally {
			conn.disconnect();
		}
	}
}
