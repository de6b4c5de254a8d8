/*
 * Plain stand-in for the recorder server, which can't be had (it commands cameras). One file, JDK only:
 *   java stubs/UniServer.java [settings.properties] [key=value ...]
 * Settings (defaults in DEFAULTS): users (user:password,...), hermesID, hermesPwd, product, oid, version,
 * devices / dos / dis (id:name,...), name, address (the IP a search reply names), httpPort, searchPort.
 * HTTP on 127.0.0.1:httpPort takes the UniMSG requests that libUniTask posts: it checks the credentials
 * of every request (and the Hermes ID and password when their headers come), hands out a fresh session id
 * at each login and checks it after, keeps each DO's state and prints each request it served. The search
 * socket, bound to the wildcard address on searchPort, answers each search datagram with the server's
 * address, HTTP port and name.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UniServer {
	static final String DEFAULTS = "users=admin:admin\nhermesID=HM0001\nhermesPwd=hermes\nproduct=UniServer NVR\n"
			+ "oid=1.3.6.1.4.1.0\nversion=1.0.0\ndevices=1:Entrance,2:Parking\ndos=1:Light,2:Siren\n"
			+ "dis=1:Door,2:Window\nname=UniServer\naddress=127.0.0.1\nhttpPort=8000\nsearchPort=9300\n";

	final Properties settings = new Properties();
	final Map<String, String> users, devices, dos, dis;
	final Map<String, Boolean> doStates = new HashMap<>();
	final Map<String, String> sessions = new HashMap<>();

	UniServer(String[] args) throws IOException {
		settings.load(new java.io.StringReader(DEFAULTS));
		for (String arg : args) {
			if (arg.contains("=")) {
				settings.load(new java.io.StringReader(arg.replace("\\", "\\\\")));
			} else {
				try (FileReader reader = new FileReader(arg)) {
					settings.load(reader);
				}
			}
		}
		users = pairs("users");
		devices = pairs("devices");
		dos = pairs("dos");
		dis = pairs("dis");
		for (String id : dos.keySet()) {
			doStates.put(id, false);
		}
	}

	Map<String, String> pairs(String key) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String item : settings.getProperty(key, "").split(",")) {
			int colon = item.indexOf(':');
			if (colon > 0) {
				map.put(item.substring(0, colon).trim(), item.substring(colon + 1).trim());
			}
		}
		return map;
	}

	static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String tag(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	static String fail(String reason) {
		return tag("Result", "FAIL") + tag("Reason", reason);
	}

	/** The reply's content inside <UniMSG>; "why" gets what is printed. */
	synchronized String serve(Map<String, String> req, String hermesID, String hermesPwd, StringBuilder why) throws Exception {
		String command = req.getOrDefault("Command", ""), user = req.getOrDefault("UserID", "");
		String password = users.get(user);
		boolean hermesOk = hermesID == null
				|| (hermesID.equals(settings.getProperty("hermesID")) && md5(settings.getProperty("hermesPwd")).equals(hermesPwd));
		boolean userOk = password != null && md5(password).equals(req.get("Password"));
		if (command.equals("Login")) {
			if (!hermesOk || !userOk) {
				why.append(hermesOk ? "wrong user or password" : "wrong Hermes ID or password");
				return tag("LOGIN", "FAIL");
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			sessions.put(user, session);
			why.append("OK session=" + session);
			return tag("LOGIN", "OK") + tag("SessionID", session) + tag("ProductName", settings.getProperty("product"))
					+ tag("ProductOID", settings.getProperty("oid")) + tag("Version", settings.getProperty("version"));
		}
		if (!hermesOk || !userOk) {
			why.append("refused: wrong credentials");
			return fail("credentials");
		}
		boolean sessionOk = req.getOrDefault("SessionID", "").equals(sessions.get(user));
		String id = req.getOrDefault("ID", "");
		StringBuilder out = new StringBuilder();
		switch (command) {
		case "GetDeviceList":
		case "PTZ":
			if (!sessionOk) {
				why.append("refused: wrong session");
				return fail("session");
			}
			if (command.equals("PTZ")) {
				if (!devices.containsKey(id)) {
					why.append("refused: no device " + id);
					return fail("device");
				}
				why.append("OK device=" + id + " action=" + req.get("Action") + " degree=" + req.get("Degree"));
				return tag("Result", "OK");
			}
			for (Map.Entry<String, String> d : devices.entrySet()) {
				out.append("<Device>" + tag("ID", d.getKey()) + tag("Name", d.getValue()) + "</Device>");
			}
			break;
		case "GetIOList":
			if (!sessionOk) {
				why.append("refused: wrong session");
				return fail("session");
			}
			for (Map.Entry<String, String> d : dos.entrySet()) {
				out.append("<DO>" + tag("ID", d.getKey()) + tag("Name", d.getValue()) + tag("State", doStates.get(d.getKey()) ? "1" : "0") + "</DO>");
			}
			for (Map.Entry<String, String> d : dis.entrySet()) {
				out.append("<DI>" + tag("ID", d.getKey()) + tag("Name", d.getValue()) + tag("State", "0") + "</DI>");
			}
			break;
		case "SetDO":
			if (!dos.containsKey(id)) {
				why.append("refused: no DO " + id);
				return fail("DO");
			}
			doStates.put(id, "1".equals(req.get("State")));
			why.append("OK DO " + id + " state=" + req.get("State"));
			return tag("Result", "OK");
		default:
			why.append("refused: unknown command");
			return fail("command");
		}
		why.append("OK");
		return out.toString();
	}

	static Map<String, String> fields(byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		Map<String, String> map = new HashMap<>();
		NodeList children = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			map.put(children.item(i).getNodeName(), children.item(i).getTextContent());
		}
		return map;
	}

	void handle(HttpExchange exchange) throws IOException {
		String reply;
		StringBuilder why = new StringBuilder();
		Map<String, String> req = new HashMap<>();
		try {
			req = fields(exchange.getRequestBody().readAllBytes());
			reply = serve(req, exchange.getRequestHeaders().getFirst("HermesID"),
					exchange.getRequestHeaders().getFirst("HermesPwd"), why);
		} catch (Exception e) {
			why.append("refused: bad request " + e.getMessage());
			reply = fail("request");
		}
		System.out.println(req.getOrDefault("Command", "?") + " user=" + req.getOrDefault("UserID", "")
				+ (exchange.getRequestHeaders().containsKey("HermesID") ? " via Hermes" : "") + ": " + why);
		byte[] bytes = ("<UniMSG>" + reply + "</UniMSG>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	void answerSearches(DatagramSocket socket) {
		byte[] buffer = new byte[2048];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (!msg.contains("<Command>Search</Command>")) {
					continue;
				}
				byte[] reply = ("<UniMSG><Server>" + tag("IP", settings.getProperty("address"))
						+ tag("Port", settings.getProperty("httpPort")) + tag("Name", settings.getProperty("name"))
						+ "</Server></UniMSG>").getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				System.out.println("Search from " + packet.getSocketAddress() + ": answered");
			} catch (IOException e) {
				System.out.println("Search: " + e.getMessage());
			}
		}
	}

	public static void main(String[] args) throws Exception {
		UniServer server = new UniServer(args);
		int httpPort = Integer.parseInt(server.settings.getProperty("httpPort"));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", server::handle);
		http.start();
		DatagramSocket search = new DatagramSocket(Integer.parseInt(server.settings.getProperty("searchPort")));
		System.out.println("UniServer: HTTP on 127.0.0.1:" + httpPort + ", search on port " + search.getLocalPort());
		server.answerSearches(search);
	}
}
