/*
 * Sends audio as the body of a chunked HTTP POST over a raw socket and reports the server's reply.
 * start creates a pipe and a connect thread. That thread opens the socket, binds an HTTP
 * connection and starts two threads, one sending the request and one reading the response, so the
 * reply can arrive while audio is still being sent. write pushes each buffer into the pipe, where
 * the send thread reads it as the request body, and a null buffer closes the pipe. Listeners are
 * called on these worker threads.
 */
package com.miderio.android.audio.pipeline;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.miderio.android.audio.AudioException;
import com.miderio.android.audio.ByteSink;
import com.miderio.android.audio.util.LogTags;
import com.miderio.buffer.AudioBuffer;
import com.miderio.buffer.BufferPool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.impl.cookie.BestMatchSpecFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Streams bytes to an HTTP server using chunked transfer-encoding. Uses direct
 * socket access.
 */
public class HttpStreamer implements ByteSink {
	private static final String logTag = LogTags.tagFor(HttpStreamer.class);
	/**
	 * When true, connection steps, headers and the response body are logged at debug level.
	 */
	private static boolean debugEnabled = false;

	public interface ResponseListener {
		public void onResponse(Header[] headers, String body);
	}

	public interface ErrorListener {
		public void onError(String message, Exception e);
	}

	private final URI uri;
	private final String userAgent;
	private final Map<String, String> extraHeaders;
	private final BufferPool pool;

	private String host;
	private int port;
	private ResponseListener responseListener;
	private ErrorListener errorListener;
	/**
	 * Set by the send thread when it finishes, whether it succeeded or failed; write then drops
	 * further buffers.
	 */
	private volatile boolean requestSent;
	/**
	 * Set once the response body has been read; errors from either thread after that are not
	 * reported.
	 */
	private volatile boolean responseReceived;
	private volatile boolean stopped;
	private ConnectThread connectThread;
	private SendRequestThread sendThread;
	private ReceiveResponseThread receiveThread;
	private PipedInputStream pipeIn;
	private PipedOutputStream pipeOut;
	private DefaultHttpClientConnection connection;
	private CookieStore cookieStore;
	/**
	 * Used as both the connect and the read timeout, where 0 means waiting without limit.
	 */
	private int timeoutMillis = 0;

	private final Object lock = new Object();

	public HttpStreamer(URI uri, String userAgent,
			Map<String, String> extraHeaders, BufferPool pool) {
		this.uri = uri;
		this.userAgent = userAgent;
		this.pool = pool;
		// The headers map is copied, so later changes by the caller do not affect the request.
		this.extraHeaders = extraHeaders != null ? new HashMap<String, String>(
				extraHeaders) : null;
	}

	public HttpStreamer(URI uri, String userAgent, BufferPool pool) {
		this(uri, userAgent, null, pool);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void start() throws AudioException {
		if (debugEnabled)
			Log.d(logTag, "Start");

		// On API 9 and later the pipe gets an 8192-byte buffer, and older platforms use the
		// default size; write blocks while the buffer is full until the send thread reads from it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			pipeIn = new PipedInputStream(8192);
		} else {
			pipeIn = new PipedInputStream();
		}

		try {
			pipeOut = new PipedOutputStream(pipeIn);
		} catch (IOException e) {
			throw new AudioException(e);
		}

		// Thread fields are set under lock, the same lock stop takes to interrupt them.
		synchronized (lock) {
			connectThread = new ConnectThread();
			connectThread.start();
		}
	}

	@Override
	public void stop() throws AudioException {
		if (debugEnabled)
			Log.d(logTag, "Stop");
		// stopped is set first, so errors that the closes below cause in the worker threads are
		// not reported.
		stopped = true;
		synchronized (lock) {
			if (connectThread != null) {
				connectThread.interrupt();
				connectThread = null;
			}
			if (sendThread != null) {
				sendThread.interrupt();
				sendThread = null;
			}
			if (receiveThread != null) {
				receiveThread.interrupt();
				receiveThread = null;
			}
		}
		// Closing both pipe ends and the connection unblocks threads waiting in pipe or socket
		// I/O, and any exceptions from these closes are swallowed.
		if (pipeIn != null) {
			try {
				pipeIn.close();
			} catch (IOException e) {
			}
		}
		if (pipeOut != null) {
			try {
				pipeOut.close();
			} catch (IOException e) {
			}
		}
		if (connection != null) {
			try {
				connection.shutdown();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void write(AudioBuffer buffer) throws AudioException {
		// Once the streamer is stopped or the send thread has finished, buffers are dropped
		// without being returned to the pool.
		if (stopped || requestSent)
			return;

		if (buffer != null) {
			try {
				pipeOut.write(buffer.data, 0, buffer.length());
				// The buffer goes back to the pool only after a successful pipe write.
				pool.release(buffer);
			} catch (IOException e) {
				// write errors are ignored
			}
		} else {
			if (debugEnabled)
				Log.d(logTag, "Done sending bytes");
			try {
				// Closing the write end makes the entity stream reach its end, which ends the
				// chunked body.
				pipeOut.close();
			} catch (IOException e) {
			}
		}
	}

	public void setResponseListener(ResponseListener listener) {
		responseListener = listener;
	}

	public void setErrorListener(ErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	private class ConnectThread extends Thread {
		@Override
		public void run() {
			try {
				host = uri.getHost();
				port = uri.getPort();
				// A URI without an explicit port reports -1 and falls back to 80.
				if (port == -1)
					port = 80;

				if (debugEnabled)
					Log.d(logTag, "Connecting to " + host + ":" + port
							+ " timeout=" + timeoutMillis);
				Socket socket = new Socket();
				SocketAddress address = new InetSocketAddress(host, port);
				socket.connect(address, timeoutMillis);
				if (debugEnabled)
					Log.d(logTag, "Connected");

				connection = new DefaultHttpClientConnection();
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setSoTimeout(params, timeoutMillis);
				connection.bind(socket, params);

				// Worker threads are published under lock, the same lock stop takes to interrupt
				// them.
				synchronized (lock) {
					sendThread = new SendRequestThread();
					sendThread.start();
					receiveThread = new ReceiveResponseThread();
					receiveThread.start();
				}
			} catch (Exception e) {
				// Any failure to resolve, connect or bind goes to the error listener, and nothing
				// is logged.
				if (errorListener != null)
					errorListener.onError("Couldn't start streaming", e);
			}
		}
	}

	private class SendRequestThread extends Thread {
		public SendRequestThread() {
			super("SendRequestThread");
		}

		@Override
		public void run() {
			try {
				// The request line uses the raw path plus the raw query, so percent-encoding is
				// kept; for example, path /up and query id=7 give /up?id=7.
				String path = uri.getRawQuery() != null
						? uri.getRawPath() + "?" + uri.getRawQuery()
						: uri.getRawPath();
				if (debugEnabled)
					Log.d(logTag, "uri path = " + path);

				HttpPost post = new HttpPost(path);

				// A length of -1 marks the entity length as unknown, and with chunking on the body
				// is streamed from the pipe until its write end closes.
				InputStreamEntity entity = new InputStreamEntity(pipeIn, -1);
				entity.setChunked(true);
				post.setEntity(entity);

				post.addHeader("Host", host);
				post.addHeader("Transfer-Encoding", "chunked");
				if (userAgent != null)
					post.addHeader("User-Agent", userAgent);

				if (extraHeaders != null) {
					for (Map.Entry<String, String> e : extraHeaders.entrySet()) {
						post.addHeader(e.getKey(), e.getValue());
					}
				}

				// Cookies held in cookieStore are formatted by the best-match spec into Cookie
				// headers.
				if (cookieStore != null && cookieStore.getCookies().size() > 0) {
					CookieSpecFactory factory = new BestMatchSpecFactory();
					CookieSpec spec = factory.newInstance(new BasicHttpParams());
					List<Header> cookieHeaders = spec.formatCookies(cookieStore
							.getCookies());
					for (Header header : cookieHeaders) {
						post.addHeader(header);
					}

				}

				if (debugEnabled) {
					Header[] headers = post.getAllHeaders();
					for (Header h : headers) {
						Log.d(logTag, "Header: " + h.getName() + " : "
								+ h.getValue());
					}
				}

				// sendRequestEntity keeps reading the pipe for the whole stream, so this thread
				// runs until write(null), stop or an I/O error.
				connection.sendRequestHeader(post);
				connection.sendRequestEntity(post);
				connection.flush();

			} catch (Exception e) {
				// Errors that occur after stop, or after the response was fully read, are neither
				// logged nor reported.
				if (!stopped && !responseReceived) {
					Log.e(logTag, "Error sending request", e);
					if (errorListener != null) {
						errorListener.onError("Error sending request", e);
					}
				}
			}
			// Set even after a failure, so write stops feeding the pipe.
			requestSent = true;
		}
	}

	private class ReceiveResponseThread extends Thread {
		public ReceiveResponseThread() {
			super("ReceiveResponseThread");
		}

		@Override
		public void run() {
			String responseBody = null;
			HttpEntity entity = null;
			Header[] headers = null;
			try {
				if (debugEnabled)
					Log.d(logTag, "Receiving response headers");

				HttpResponse response = connection.receiveResponseHeader();

				StatusLine status = response.getStatusLine();
				int statusCode = status.getStatusCode();
				// Any status outside 200-299 becomes an exception that is reported as an error,
				// and no body is read.
				if (statusCode < 200 || statusCode >= 300) {
					throw new Exception("Unexpected HTTP status code "
							+ statusCode);
				}

				headers = response.getAllHeaders();

				if (debugEnabled) {
					for (Header h : headers) {
						Log.d(logTag,
								"Header: " + h.getName() + " : " + h.getValue());
					}
				} // if debugEnabled

				int capacity = 8192;
				// When a cookie store is present, each Set-Cookie header is parsed against the
				// URI's host, port and path and stored in cookieStore.
				if (cookieStore != null) {
					CookieSpecFactory factory = new BestMatchSpecFactory();
					CookieSpec spec = factory.newInstance(new BasicHttpParams());

					CookieOrigin cookieOrigin = new CookieOrigin(
							uri.getHost(), uri.getPort(), uri.getPath(), false);

					for (Header header : headers) {
						if (header.getName().equals("Set-Cookie")) {
							List<Cookie> cookies = spec.parse(header,
									cookieOrigin);
							for (Cookie cookie : cookies) {
								cookieStore.addCookie(cookie);
							}
						}
					}
				}

				Header lengthHeader = response
						.getFirstHeader(HTTP.CONTENT_LEN);
				// Content-Length only shrinks the StringBuilder's initial capacity: a value of 120
				// gives 120, while 20000 keeps 8192. Integer.parseInt throws on a non-numeric
				// value, which is reported as an error.
				if (lengthHeader != null) {
					int declaredLength = Integer.parseInt(lengthHeader.getValue());
					if (declaredLength >= 0 && declaredLength < capacity) {
						capacity = declaredLength;
					}
				}

				if (debugEnabled)
					Log.d(logTag, "Receiving response entity");

				connection.receiveResponseEntity(response);
				entity = response.getEntity();
				StringBuilder builder = new StringBuilder(capacity);
				if (entity != null) {
					InputStream in = entity.getContent();
					// The body is decoded as UTF-8, whatever charset the response declares.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "UTF-8"));
					char[] cbuf = new char[8192];
					int len;
					while ((len = reader.read(cbuf)) > 0) {
						builder.append(cbuf, 0, len);
					}
					reader.close();
				}

				responseReceived = true;
				responseBody = builder.toString();

				if (debugEnabled) {
					Scanner scanner = new Scanner(responseBody);
					while (scanner.hasNext()) {
						Log.d(logTag, scanner.nextLine());
					}
				}

			} catch (Exception e) {
				if (!stopped && !responseReceived) {
					Log.e(logTag, "Error getting response", e);
					if (errorListener != null) {
						errorListener.onError("Error getting response", e);
					}
				}
			} finally {
				// consumeContent drains whatever is left of the entity, and any failure there is
				// ignored.
				if (entity != null) {
					try {
						entity.consumeContent();
					} catch (IOException e) {
					}
				}
			}
			// The listener gets the headers and full body only on success, and only if stop has
			// not been called.
			if (!stopped && responseBody != null
					&& responseListener != null) {
				responseListener.onResponse(headers, responseBody);
			}
		}
	}

}
