/*
 * Stand-in for the live stream's Shoutcast server, for runs on this machine (not part of the app).
 * Run: java stubs/StreamServer.java [port] [song title]   (JDK 17; default port 8000, on 127.0.0.1 only)
 * - /track.wav is a remote file: two seconds of that tone, with its length.
 * - any other path but /7.html streams audio without end: a 440 Hz tone as 8 kHz 8-bit mono WAV (64 kbit/s),
 *   sent in real time; each open connection is a listener, refused with 503 past MAX_LISTENERS.
 * - /7.html answers the Shoutcast v1 status line computed from that state:
 *   <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer {
	static final int MAX_LISTENERS = 32;
	static final int SAMPLE_RATE = 8000;
	static final int BITRATE = SAMPLE_RATE * 8 / 1000;

	static String songTitle = "Stand-in - 440 Hz tone";
	static int listeners;
	static int peakListeners;
	static final Set<String> uniqueListeners = new HashSet<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		if (args.length > 1) {
			songTitle = args[1];
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/7.html", StreamServer::status);
		server.createContext("/track.wav", StreamServer::file);
		server.createContext("/", StreamServer::stream);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Stream server: http://127.0.0.1:" + port + "/  status: http://127.0.0.1:" + port + "/7.html");
	}

	static void status(HttpExchange exchange) throws IOException {
		String line;
		synchronized (StreamServer.class) {
			// Stream status is fixed at 1 here, whereas a Shoutcast server reports 0 while no
			// source is feeding it.
			line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
					+ BITRATE + "," + songTitle;
		}
		byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static void file(HttpExchange exchange) throws IOException {
		byte[] body = ByteBuffer.allocate(44 + 2 * SAMPLE_RATE).put(wavHeader(2 * SAMPLE_RATE)).put(tone(0, 2 * SAMPLE_RATE)).array();
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static byte[] tone(long from, int samples) {
		byte[] chunk = new byte[samples];
		for (int i = 0; i < samples; i++) {
			chunk[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * (from + i) / SAMPLE_RATE));
		}
		return chunk;
	}

	static void stream(HttpExchange exchange) throws IOException {
		synchronized (StreamServer.class) {
			if (listeners >= MAX_LISTENERS) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			// Audio goes out as WAV PCM after a plain HTTP 200, whereas a Shoutcast v1 server
			// answers ICY 200 OK and streams MP3 or AAC.
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.getResponseHeaders().set("icy-name", "Stand-in stream");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(wavHeader(-1));
			for (long sample = 0; ; sample += SAMPLE_RATE / 10) {
				out.write(tone(sample, SAMPLE_RATE / 10));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			synchronized (StreamServer.class) {
				listeners--;
			}
			exchange.close();
		}
	}

	/** A WAV header for 8-bit mono PCM of that many bytes; -1 says "as long as it can be". */
	static byte[] wavHeader(int length) {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(length < 0 ? -1 : 36 + length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);
		b.putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(length);
		return b.array();
	}
}
