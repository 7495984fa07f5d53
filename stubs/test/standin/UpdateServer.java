// A stand-in for the update server, because these machines lack its host: a small HTTP server on
// loopback that serves files from a folder, for the app's update check in tests and runs.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * new UpdateServer(folder) serves folder/<path> for a GET of any host's <path> (the absolute URI a
 * proxied HttpURLConnection sends included), 404 when there is no such file. proxy(folder) starts
 * one and points the JVM's http.proxyHost/http.proxyPort at it.
 */
public class UpdateServer {
	public final File folder;
	public final int port;

	public UpdateServer(File folder) throws IOException {
		this.folder = folder;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			File f = new File(folder, ex.getRequestURI().getPath());
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			// HttpExchange takes a length of -1 as "no body", so a missing file goes out as 404
			// and an empty file as 200, both without a body.
			ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		port = server.getAddress().getPort();
	}

	public static UpdateServer proxy(File folder) throws IOException {
		UpdateServer s = new UpdateServer(folder);
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(s.port));
		return s;
	}
}
