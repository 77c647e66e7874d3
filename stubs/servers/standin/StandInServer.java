/* Stand-in for the app's servers (not the real ones), listening on 127.0.0.1: TLS on 443 for the
 * AWS hosts (Cognito identity, DynamoDB, S3), plain HTTP on 80 for the poll feed
 * (polls.example, files served from the folder in -Dstandin.feed) and the thumbnail service
 * (portal.example: 200 when the bucket/key asked for is stored, else 404). The JVM reaches it
 * through -Djdk.net.hosts.file=stubs/hosts and a trust store holding the certificate that it makes
 * with keytool at start. What it stores lies under its folder; it prints a line per request. While
 * the system property standin.down is true it closes each connection unanswered, as if unreachable. */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

	static final String HOSTS = "localhost,s3.amazonaws.com,*.s3.amazonaws.com,dynamodb.sa-east-1.amazonaws.com,"
			+ "cognito-identity.us-east-1.amazonaws.com";
	private static final char[] PASS = "standin".toCharArray();

	final File dir;
	private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
	private final Cognito cognito = new Cognito();
	private final DynamoDb dynamoDb;
	private final S3 s3;

	public StandInServer(File dir) throws Exception {
		this.dir = dir;
		dynamoDb = new DynamoDb(new File(dir, "dynamodb"));
		s3 = new S3(new File(dir, "s3"));
		File keys = new File(dir, "standin.jks"), cert = new File(dir, "standin.pem"), trust = new File(dir, "trust.jks");
		dir.mkdirs();
		keys.delete();
		trust.delete();
		// The certificate is self-signed, made fresh at each start and valid for 30 days, and it
		// covers only the names in HOSTS plus 127.0.0.1. The real hosts use CA-issued
		// certificates; clients accept this one only through the trust store imported below.
		keytool("-genkeypair", "-storetype", "JKS", "-keystore", keys.getPath(), "-storepass", "standin", "-keypass", "standin", "-alias",
				"standin", "-keyalg", "RSA", "-validity", "30", "-dname", "CN=localhost", "-ext",
				"SAN=dns:" + HOSTS.replace(",", ",dns:") + ",ip:127.0.0.1");
		keytool("-exportcert", "-rfc", "-keystore", keys.getPath(), "-storepass", "standin", "-alias", "standin",
				"-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-storetype", "JKS", "-keystore", trust.getPath(), "-storepass", "standin", "-alias",
				"standin", "-file", cert.getPath());
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keys)) {
			store.load(in, PASS);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASS);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		listen(tls.getServerSocketFactory().createServerSocket(443, 50, loopback));
		listen(new ServerSocket(80, 50, loopback));
		System.out.println("standin: up, storing under " + dir.getAbsolutePath());
	}

	public static void main(String[] args) throws Exception {
		new StandInServer(new File(args.length > 0 ? args[0] : "target/standin"));
		Thread.currentThread().join();
	}

	public void stop() throws IOException {
		for (ServerSocket socket : sockets) socket.close();
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		for (String arg : args) command.add(arg);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) throw new IOException("keytool: " + output);
	}

	private void listen(final ServerSocket socket) {
		sockets.add(socket);
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!socket.isClosed()) {
					try {
						final Socket client = socket.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}).start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "standin-" + socket.getLocalPort());
		accept.setDaemon(true);
		accept.start();
	}

	/** Answers one request on the connection, then closes it. */
	private void serve(Socket client) {
		try (Socket socket = client) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			if (Boolean.getBoolean("standin.down")) return;
			Request request = Request.read(in, out);
			if (request == null) return;
			Response response;
			try {
				response = route(request);
			} catch (Exception e) {
				// Any exception while answering becomes a 500 whose body is the exception's text
				// with no content type. AWS instead answers errors with JSON or XML error
				// documents.
				response = new Response(500, e.toString().getBytes(StandardCharsets.UTF_8));
			}
			System.out.println("standin: " + request.method + " " + request.host() + request.target + " -> " + response.status);
			response.write(out, !"HEAD".equals(request.method));
		} catch (IOException e) {
			System.out.println("standin: connection failed: " + e);
		}
	}

	private Response route(Request request) throws Exception {
		String host = request.host();
		if (host.startsWith("cognito-identity.")) return cognito.answer(request);
		if (host.startsWith("dynamodb.")) return dynamoDb.answer(request);
		if (host.endsWith("s3.amazonaws.com")) return s3.answer(request);
		if (host.equals("polls.example")) {
			File file = new File(System.getProperty("standin.feed", "stubs/feed"), request.path());
			return file.isFile() ? new Response(200, Files.readAllBytes(file.toPath())).header("Content-Type", "text/xml")
					: new Response(404, new byte[0]);
		}
		if (host.equals("portal.example") && request.path().equals("/api/gerar_thumb.php")) {
			String url = request.query("url");
			return new Response(url != null && s3.stored(url) ? 200 : 404, new byte[0]);
		}
		return new Response(404, new byte[0]);
	}

	static final class Request {

		final String method, target;
		final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		byte[] body;

		private Request(String method, String target) {
			this.method = method;
			this.target = target;
		}

		static Request read(InputStream in, OutputStream out) throws IOException {
			String line = line(in);
			if (line == null || line.isEmpty()) return null;
			String[] parts = line.split(" ");
			Request request = new Request(parts[0], parts[1]);
			for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
				int colon = header.indexOf(':');
				request.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(request.headers.get("Expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if ("chunked".equalsIgnoreCase(request.headers.get("Transfer-Encoding"))) {
				for (int size = chunkSize(in); size > 0; size = chunkSize(in)) {
					body.write(in.readNBytes(size));
					line(in);
				}
				line(in);
			} else if (request.headers.containsKey("Content-Length")) {
				body.write(in.readNBytes(Integer.parseInt(request.headers.get("Content-Length"))));
			}
			request.body = body.toByteArray();
			return request;
		}

		private static int chunkSize(InputStream in) throws IOException {
			return Integer.parseInt(line(in).split(";")[0].trim(), 16);
		}

		private static String line(InputStream in) throws IOException {
			StringBuilder line = new StringBuilder();
			for (int c = in.read(); c != '\n'; c = in.read()) {
				if (c == -1) return line.length() == 0 ? null : line.toString();
				if (c != '\r') line.append((char) c);
			}
			return line.toString();
		}

		String host() {
			String host = headers.get("Host");
			return host == null ? "" : host.replaceFirst(":\\d+$", "");
		}

		String path() {
			return decode(target.replaceFirst("\\?.*", "").replace("+", "%2B"));
		}

		String query(String name) {
			int mark = target.indexOf('?');
			for (String pair : mark < 0 ? new String[0] : target.substring(mark + 1).split("&")) {
				if (pair.startsWith(name + "=")) return decode(pair.substring(name.length() + 1));
			}
			return null;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		private static String decode(String text) {
			try {
				return URLDecoder.decode(text, "UTF-8");
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	static final class Response {

		final int status;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Response(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}

		static Response json(int status, String type, String json) {
			return new Response(status, json.getBytes(StandardCharsets.UTF_8)).header("Content-Type", type);
		}

		Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		void write(OutputStream out, boolean withBody) throws IOException {
			// Every status from 300 up gets the reason phrase "Error", so 404 reads "404 Error"
			// rather than the standard "Not Found".
			StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\n");
			if (!headers.containsKey("Content-Length")) headers.put("Content-Length", String.valueOf(body.length));
			// Each response closes its connection, so every request needs a new one. The real
			// services keep HTTP/1.1 connections open for reuse.
			headers.put("Connection", "close");
			for (Map.Entry<String, String> header : headers.entrySet()) {
				head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			if (withBody) out.write(body);
			out.flush();
		}
	}
}
