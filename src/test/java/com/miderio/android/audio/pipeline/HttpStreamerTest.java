/*
 * Drives HttpStreamer against a one-shot loopback server running on its own thread. The server
 * records the request line and headers, decodes the chunked body, then answers with a given status
 * and body. The test writes three pooled 1000-byte buffers and a null end marker, then waits on a
 * latch that either listener releases. The head, body, reply and error fields are shared by the
 * server thread, the listener callbacks and the assertions.
 */
package com.miderio.android.audio.pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miderio.buffer.AudioBuffer;
import com.miderio.buffer.BufferPool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpStreamerTest {
    private final List<String> requestHead = new ArrayList<String>();
    private final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
    private final CountDownLatch answered = new CountDownLatch(1);
    /**
     * Volatile because listener callbacks, which may run off the test thread, set these, and the
     * test reads them after the latch opens.
     */
    private volatile String reply;
    private volatile Exception error;

    @Test
    public void sendsAChunkedPostAndHandsTheReplyToItsListener() throws Exception {
        byte[] sent = stream("200 OK", "<tracks/>");

        assertEquals("POST /v2/?method=search&type=identify HTTP/1.1", requestHead.get(0));
        assertTrue(requestHead.contains("Transfer-Encoding: chunked"));
        assertTrue(requestHead.contains("User-Agent: agent"));
        assertArrayEquals(sent, requestBody.toByteArray());
        assertEquals("<tracks/>", reply);
        assertNull(error);
    }

    @Test
    public void handsANon2xxStatusToItsErrorListener() throws Exception {
        stream("503 Service Unavailable", "busy");

        assertNull(reply);
        assertTrue(error.getMessage().contains("503"));
    }

    /**
     * Streams 3000 bytes to a loopback server that reads the whole request and answers with the
     * given status and body; returns the bytes sent.
     */
    private byte[] stream(final String status, final String body) throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort reads back below; a backlog
        // of 1 is enough for the single connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread serverThread = new Thread() {
            @Override
            public void run() {
                try {
                    Socket socket = server.accept();
                    InputStream in = socket.getInputStream();
                    // Header lines end at the first empty line, which separates the head from the
                    // body.
                    for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                        requestHead.add(line);
                    }
                    // Each chunk starts with its size in hex, and after the chunk's bytes the loop
                    // reads the line end that closes it; a size of 0 marks the last chunk.
                    for (int size; (size = Integer.parseInt(readLine(in), 16)) > 0; readLine(in)) {
                        for (int i = 0; i < size; i++) {
                            requestBody.write(in.read());
                        }
                    }
                    // Reads the empty line after the zero-size chunk, so the whole request is
                    // consumed before the reply goes out.
                    readLine(in);
                    OutputStream out = socket.getOutputStream();
                    // Content-Length is taken from the string length, which equals the byte count
                    // for the ASCII bodies used here.
                    out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length()
                            + "\r\n\r\n" + body).getBytes("UTF-8"));
                    out.flush();
                    socket.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        serverThread.start();

        BufferPool pool = new BufferPool(1024);
        HttpStreamer streamer = new HttpStreamer(
                new URI("http://127.0.0.1:" + server.getLocalPort() + "/v2/?method=search&type=identify"),
                "agent", pool);
        streamer.setResponseListener(new HttpStreamer.ResponseListener() {
            @Override
            public void onResponse(Header[] headers, String responseBody) {
                reply = responseBody;
                answered.countDown();
            }
        });
        streamer.setErrorListener(new HttpStreamer.ErrorListener() {
            @Override
            public void onError(String message, Exception e) {
                error = e;
                answered.countDown();
            }
        });
        streamer.start();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Buffer n holds (byte) (n * 1000 + i); for example, buffer 1 starts with (byte) 1000 =
        // -24. Because each buffer differs, a reordering would show in the body comparison.
        for (int n = 0; n < 3; n++) {
            AudioBuffer buffer = pool.acquire(1000);
            for (int i = 0; i < 1000; i++) {
                buffer.data[i] = (byte) (n * 1000 + i);
            }
            buffer.setLength(1000);
            sent.write(buffer.data, 0, 1000);
            streamer.write(buffer);
        }
        // Null ends the stream, and the server answers only after it has read the zero-size chunk.
        streamer.write(null);

        assertTrue(answered.await(20, TimeUnit.SECONDS));
        serverThread.join(5000);
        streamer.stop();
        server.close();
        return sent.toByteArray();
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        // Reads up to LF or end of stream and drops CR, so CRLF and bare LF lines read the same;
        // at end of stream it returns whatever was read, possibly empty.
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
