package com.fenrozo.recommend.download;

import com.fenrozo.recommend.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP GET access for the download manager, over Apache HttpClient 4.
 */
public class WebServiceClient {
	/**
	 * Tag for every log line this client writes.
	 */
	private static final String TAG = WebServiceClient.class.getSimpleName();

	protected String mUrl;
	/**
	 * No automatic decompression: decodeEntityAsStream does it, and the length stays the sent one.
	 * Plain http only: Android's own org.apache.http.conn.ssl classes hide the ones that HttpClient's
	 * https socket factory needs.
	 */
	private final HttpClient mHttpClient = HttpClientBuilder.create().disableContentCompression()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.build();

	public WebServiceClient(String url) {
		mUrl = url;
	}

	/**
	 * @return the response's entity when the status is 200, null on any failure
	 */
	public HttpEntity getUrl(String url) {
		try {
			// A malformed url makes the HttpGet constructor throw, which the catch below turns
			// into null like any other failure.
			HttpResponse response = mHttpClient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The caller must read or close this entity's content; until then its connection
				// stays leased from the pool.
				return response.getEntity();
			}
			Log.e(TAG, "GET " + url + " answered " + response.getStatusLine());
			// Reading the error body to its end returns the connection to the pool for reuse.
			EntityUtils.consumeQuietly(response.getEntity());
		} catch (Exception e) {
			Log.e(TAG, "GET " + url + " failed: " + e);
		}
		return null;
	}

	/**
	 * The entity's content, un-gzipped when its Content-Encoding is gzip.
	 */
	public InputStream decodeEntityAsStream(HttpEntity entity) throws IOException {
		InputStream is = entity.getContent();
		Header encoding = entity.getContentEncoding();
		// Only gzip is decoded, matched case-insensitively; any other encoding comes back as the
		// raw stream.
		if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
			is = new GZIPInputStream(is);
		}
		return is;
	}
}
