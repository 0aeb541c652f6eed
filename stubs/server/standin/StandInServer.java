// Stand-in for the app's servers (sign-in, database list and downloads, news feed, crash reports, ad contents, tracking): one small HTTP/1.1 server on 127.0.0.1:80, answering from the data in stubs/.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Started once per JVM by the tests and the launcher ({@link #start()}); the host names reach it through stubs/hosts.
 * Paths are relative to the working directory, the project root.
 */
public class StandInServer {

	private static final String[] DATABASES = { "Advertising", "ModuleSpc", "DrugInformation", "DrugTextInformation", "InsuranceCompany" };

	// The cipher values as the app's GlCipher has them.
	private static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";
	private static final String INITIAL_VECTOR = "d5bet6ubruc8ejEx";

	// Shared by all class loaders of the JVM (Robolectric loads this class once per sandbox).
	private static final String DIR_PROPERTY = "standin.server.dir";
	private static final String SOCKET_PROPERTY = "standin.server.socket";

	private static File dir;
	private static final List<String[]> databases = new ArrayList<String[]>();

	public static void main(String[] args) throws Exception {
		start();
		Thread.sleep(Long.MAX_VALUE);
	}

	/**
	 * Builds the databases and their zips into a temp dir and serves on 127.0.0.1:80 from a daemon thread. Does nothing when the
	 * server already runs in this JVM or the port is taken.
	 */
	public static synchronized void start() throws IOException {
		if (System.getProperty(DIR_PROPERTY) != null) {
			return;
		}
		dir = Files.createTempDirectory("standin").toFile();
		dir.deleteOnExit();
		final ServerSocket server = new ServerSocket();
		try {
			server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 80));
		} catch (BindException e) {
			server.close();
			System.out.println("[stand-in] port 80 in use, taken as the running stand-in server");
			System.setProperty(DIR_PROPERTY, dir.toString());
			return;
		}
		databases.clear();
		for (String name : DATABASES) {
			try {
				File db = buildDatabase(name, dir);
				db.deleteOnExit();
				File zip = new File(dir, name + ".zip");
				zip.deleteOnExit();
				try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
					out.putNextEntry(new ZipEntry(name + ".db3"));
					Files.copy(db.toPath(), out);
					out.closeEntry();
				}
				try (Connection c = connect(db); Statement st = c.createStatement();
						ResultSet rs = st.executeQuery("SELECT VERSIONNO, VERSIONDATE FROM VERSION" + name.toUpperCase())) {
					rs.next();
					databases.add(new String[] { name, rs.getString(1), rs.getString(2) });
				}
			} catch (Exception e) {
				System.out.println("[stand-in] database " + name + " not served: " + e);
			}
		}
		System.setProperty(DIR_PROPERTY, dir.toString());
		System.getProperties().put(SOCKET_PROPERTY, server);
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						Thread t = new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						});
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						if (server.isClosed()) {
							return;
						}
						e.printStackTrace();
					}
				}
			}
		}, "stand-in server");
		accept.setDaemon(true);
		accept.start();
		System.out.println("[stand-in] serving on 127.0.0.1:80, databases: " + databases.size());
	}

	/**
	 * Stops serving (the servers are down) until the next {@link #start()}, from any class loader of the JVM.
	 */
	public static synchronized void stop() throws IOException {
		ServerSocket server = (ServerSocket) System.getProperties().remove(SOCKET_PROPERTY);
		if (server != null) {
			server.close();
		}
		System.clearProperty(DIR_PROPERTY);
	}

	/**
	 * Builds {@code <name>.db3} in dir from stubs/sql/{@code <name>}.sql, statement by statement, and returns it.
	 */
	public static File buildDatabase(String name, File dir) throws IOException, SQLException {
		File db = new File(dir, name + ".db3");
		db.delete();
		String sql = new String(Files.readAllBytes(new File("stubs/sql", name + ".sql").toPath()), StandardCharsets.UTF_8);
		try (Connection c = connect(db); Statement st = c.createStatement()) {
			for (String statement : statements(sql)) {
				String head = statement.toUpperCase();
				// The builder runs everything after the leading PRAGMAs as one transaction.
				if (head.startsWith("BEGIN") || head.startsWith("COMMIT") || head.startsWith("END")) {
					continue;
				}
				if (!head.startsWith("PRAGMA")) {
					c.setAutoCommit(false);
				}
				try {
					st.execute(statement);
				} catch (SQLException e) {
					throw new SQLException(name + ".sql: " + e.getMessage() + " in: " + statement, e);
				}
			}
			if (!c.getAutoCommit()) {
				c.commit();
			}
		}
		return db;
	}

	/**
	 * The last crash report received (request line and body) in this JVM, or null.
	 */
	public static String lastCrashReport() throws IOException {
		File report = new File(System.getProperty(DIR_PROPERTY, "."), "last-crash-report.txt");
		return report.isFile() ? new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8) : null;
	}

	private static Connection connect(File db) throws SQLException {
		return new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getAbsolutePath(), new Properties());
	}

	private static List<String> statements(String sql) {
		List<String> list = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		char quote = 0;
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (quote == 0 && sql.startsWith("--", i)) {
				int end = sql.indexOf('\n', i);
				i = end < 0 ? sql.length() : end;
				current.append('\n');
				continue;
			}
			if (quote == 0 && ch == ';') {
				if (current.toString().trim().length() > 0) {
					list.add(current.toString().trim());
				}
				current.setLength(0);
				continue;
			}
			if (quote == 0 && (ch == '\'' || ch == '"')) {
				quote = ch;
			} else if (ch == quote) {
				quote = 0;
			}
			current.append(ch);
		}
		if (current.toString().trim().length() > 0) {
			list.add(current.toString().trim());
		}
		return list;
	}

	private static class Reply {
		final int status;
		final String reason;
		final String type;
		final byte[] body;

		Reply(int status, String reason, String type, byte[] body) {
			this.status = status;
			this.reason = reason;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply ok(String type, String body) {
		return new Reply(200, "OK", type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply error(int status, String reason) {
		return new Reply(status, reason, "text/plain; charset=UTF-8", reason.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply file(File file, String type) throws IOException {
		if (!file.isFile()) {
			return error(404, "Not Found");
		}
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(file.getName());
		}
		return new Reply(200, "OK", type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	private static void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) {
				return;
			}
			String[] request = requestLine.split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			byte[] body = readBody(in, headers);
			String host = headers.containsKey("host") ? headers.get("host").replaceFirst(":\\d+$", "").toLowerCase() : "";
			Reply reply;
			try {
				reply = answer(request[0], host, request[1], body);
			} catch (Exception e) {
				e.printStackTrace();
				reply = error(500, "Internal Server Error");
			}
			System.out.println("[stand-in] " + request[0] + " http://" + host + request[1] + " -> " + reply.status + " " + reply.reason);
			out.write(("HTTP/1.1 " + reply.status + " " + reply.reason + "\r\nContent-Type: " + reply.type + "\r\nContent-Length: "
					+ reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(reply.body);
			out.flush();
			s.shutdownOutput();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("ISO-8859-1").replaceFirst("\r$", "");
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
				body.write(in.readNBytes(size));
			}
			for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
			}
		} else if (headers.containsKey("content-length")) {
			body.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
		}
		return body.toByteArray();
	}

	private static Reply answer(String method, String host, String target, byte[] body) throws Exception {
		String path = target.split("\\?")[0];
		String[] segments = path.split("/");
		switch (host) {
		case "sso.medinfo.example":
			if (path.startsWith("/rest/userDetails/") && segments.length == 6) {
				return signIn(segments[4], segments[5], null);
			}
			if (path.startsWith("/rest/userDetailsAct/") && segments.length == 7) {
				return signIn(segments[4], segments[5], segments[6]);
			}
			break;
		case "app.druglist.example":
			if (path.startsWith("/db/v4/") && segments.length == 6) {
				return databaseList(segments[4], segments[5]);
			}
			if (path.startsWith("/db/") && segments.length == 3 && path.endsWith(".zip")) {
				return file(new File(dir, segments[2]), "application/zip");
			}
			if (path.startsWith("/ads/")) {
				return file(new File("stubs/ads", path.substring(5)), null);
			}
			break;
		case "rss.newsfeed.example":
			if (path.equals("/feed.php")) {
				return file(new File("stubs/news/feed.xml"), "application/rss+xml; charset=UTF-8");
			}
			if (path.equals("/artikel.php")) {
				return article(target);
			}
			return file(new File("stubs/news", path), null);
		case "reports.example":
		case "dev.crashserver.example":
			String report = method + " http://" + host + target + "\n" + new String(body, StandardCharsets.UTF_8);
			System.out.println("[stand-in] crash report: " + report);
			Files.write(new File(dir, "last-crash-report.txt").toPath(), report.getBytes(StandardCharsets.UTF_8));
			return ok("text/plain; charset=UTF-8", "OK");
		case "tracking.example":
			return ok("text/plain; charset=UTF-8", "");
		case "sso.provider.example":
			String title = path.equals("/register.php") ? "Registrierung" : path.equals("/forgotpass.php") ? "Passwort vergessen" : null;
			if (title != null) {
				return ok("text/html; charset=UTF-8", "<html><head><title>" + title + "</title></head><body><h1>" + title
						+ "</h1><p>Bitte wenden Sie sich an den Anmeldedienst.</p></body></html>");
			}
			break;
		default:
			if (host.startsWith("www.") && path.equals("/")) {
				return companyPage(host);
			}
		}
		return error(404, "Not Found");
	}

	/**
	 * The home page of a manufacturer, from the DrugInformation database's COMPANY row that names the host as its website.
	 */
	private static Reply companyPage(String host) throws Exception {
		try (Connection c = connect(new File(dir, "DrugInformation.db3"));
				PreparedStatement st = c.prepareStatement("SELECT COMPANYNAME, COMPANYADDRESS, COMPANYPHONE, COMPANYEMAIL FROM COMPANY WHERE COMPANYWEBSITE = ?")) {
			st.setString(1, host);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next()) {
					return error(404, "Not Found");
				}
				return ok("text/html; charset=UTF-8", "<html><head><title>" + escape(rs.getString(1)) + "</title></head><body><h1>"
						+ escape(rs.getString(1)) + "</h1><p>" + escape(rs.getString(2)) + "</p><p>Telefon " + escape(rs.getString(3))
						+ "</p><p>" + escape(rs.getString(4)) + "</p></body></html>");
			}
		}
	}

	/**
	 * The line of stubs/users.txt for the user the request names with the right password, or null.
	 */
	private static String[] user(String encryptedName, String encryptedPassword) throws Exception {
		String name;
		try {
			name = decrypt(encryptedName);
		} catch (Exception e) {
			return null;
		}
		for (String line : Files.readAllLines(new File("stubs/users.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] user = line.split("\\|", -1);
			if (!line.startsWith("#") && user[0].equals(name) && passencrypt(user[1]).equals(encryptedPassword)) {
				return user;
			}
		}
		return null;
	}

	private static Reply signIn(String encryptedName, String encryptedPassword, String encryptedCodes) throws Exception {
		String[] user = user(encryptedName, encryptedPassword);
		if (user == null) {
			return error(401, "Unauthorized");
		}
		if (!user[10].equals("1")) {
			return error(403, "User not activated");
		}
		String modSpc = user[6];
		List<String> text = new ArrayList<String>();
		if (!user[8].isEmpty()) {
			text.add(user[8]);
		}
		if (encryptedCodes != null) {
			List<String> accepted = new ArrayList<String>();
			for (String code : decrypt(encryptedCodes).split("[,;\\s]+")) {
				for (String known : user[9].split(",")) {
					if (!known.isEmpty() && known.equalsIgnoreCase(code) && !accepted.contains(known)) {
						accepted.add(known);
					}
				}
			}
			if (accepted.isEmpty()) {
				return error(403, "Invalid activation code");
			}
			modSpc = "1";
			text.add("Freigeschaltete Codes: " + String.join(", ", accepted));
		}
		// The app drops the last character of the sponsor text: it ends with a line break.
		String sponsorText = text.isEmpty() ? "" : String.join("\\n", text) + "\n";
		String[][] entries = { { "guid", user[5] }, { "email", user[4] }, { "firstName", user[2] }, { "lastName", user[3] },
				{ "mod_spc", modSpc }, { "sponsorid", user[7] }, { "sponsor_responsetxt", sponsorText } };
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>");
		for (String[] entry : entries) {
			if (!entry[1].isEmpty()) {
				xml.append("<entry key=\"").append(entry[0]).append("\">").append(escape(entry[1])).append("</entry>");
			}
		}
		xml.append("</data>");
		return ok("text/plain; charset=UTF-8", encrypt(xml.toString()));
	}

	private static Reply databaseList(String encryptedName, String encryptedPassword) throws Exception {
		String[] user = user(encryptedName, encryptedPassword);
		if (user == null) {
			return error(401, "Unauthorized");
		}
		if (!user[10].equals("1")) {
			return error(403, "User not activated");
		}
		// The app reads the message as the second raw child node of root, after the line break.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n");
		for (String line : Files.readAllLines(new File("stubs/server/dbmessage.txt").toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				xml.append("<message>").append(escape(line.trim())).append("</message>\n");
				break;
			}
		}
		for (String[] db : databases) {
			xml.append("<database filename=\"").append(db[0]).append(".zip\"><url>http://app.druglist.example/db/").append(db[0])
					.append(".zip?version=").append(db[1]).append("</url><date>").append(db[2]).append("</date><version>")
					.append(db[1]).append("</version></database>\n");
		}
		xml.append("</root>\n");
		return ok("text/xml; charset=UTF-8", xml.toString());
	}

	/**
	 * The page of the feed item whose link is the requested URL.
	 */
	private static Reply article(String target) throws Exception {
		NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/news/feed.xml"))
				.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			if (text(item, "link").endsWith(target)) {
				return ok("text/html; charset=UTF-8", "<html><head><title>" + escape(text(item, "title")) + "</title></head><body><h1>"
						+ escape(text(item, "title")) + "</h1><p>" + escape(text(item, "pubDate")) + "</p><p>" + text(item, "description")
						+ "</p></body></html>");
			}
		}
		return error(404, "Not Found");
	}

	private static String text(Element element, String tag) {
		return element.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// AES/CBC with zero bytes padding, as the app's GlCipher.encryptForServer/decryptFromServer use it.
	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(md5(PRIVATE_KEY).getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(INITIAL_VECTOR.getBytes(StandardCharsets.UTF_8)));
		return cipher;
	}

	private static String encrypt(String text) throws Exception {
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16)));
	}

	private static String decrypt(String fromApp) throws Exception {
		byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(fromApp.replace("-sL-", "/")));
		int length = plain.length;
		while (length > 0 && plain[length - 1] == 0) {
			length--;
		}
		return new String(plain, 0, length, StandardCharsets.UTF_8);
	}

	// As GlCipher.passencrypt: the hex MD5 of the password, AES/CBC encrypted, Base64 with "/" as "-sL-".
	private static String passencrypt(String password) throws Exception {
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(md5(password).getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(encrypted).replace("/", "-sL-");
	}

	private static String md5(String text) throws Exception {
		String hex = new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))).toString(16);
		while (hex.length() % 16 != 0) {
			hex = "0" + hex;
		}
		return hex;
	}
}
