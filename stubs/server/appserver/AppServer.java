// Stand-in for the app's servers (resolver, image list and image download), which can't be had here:
// one small HTTP server on this machine's port 80, reached through the host names in stubs/hosts.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class AppServer {
	private static HttpServer server;
	/** The catalogue, generated at start: image id to its file name and colour. */
	static final Map<String, String> NAMES = new LinkedHashMap<String, String>();
	static final Map<String, Color> COLOURS = new HashMap<String, Color>();
	/** Client ids issued by /register. */
	static final Set<String> CLIENTS = ConcurrentHashMap.newKeySet();

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		String[] names = { "sunrise", "ocean", "forest", "desert", "glacier", "meadow", "canyon", "harbour" };
		Color[] colours = { Color.ORANGE, Color.BLUE, Color.GREEN, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.RED, Color.PINK };
		for (int i = 0; i < names.length; i++) {
			NAMES.put(String.valueOf(101 + i), names[i] + ".png");
			COLOURS.put(String.valueOf(101 + i), colours[i]);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", AppServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		if (path.equals("/register")) {
			String clientId = UUID.randomUUID().toString();
			CLIENTS.add(clientId);
			send(exchange, 200, "application/json", resolved(clientId, base));
		} else if (path.equals("/resolve") && CLIENTS.contains(query.get("c"))) {
			send(exchange, 200, "application/json", resolved(query.get("c"), base));
		} else if (path.equals("/android/getList.php")) {
			int nipc = Integer.parseInt(query.getOrDefault("nipc", "0"));
			StringBuilder list = new StringBuilder();
			int count = 0;
			for (Map.Entry<String, String> image : NAMES.entrySet()) {
				if (count == nipc)
					break;
				list.append(count++ == 0 ? "" : ",").append("{\"id\":\"").append(image.getKey())
						.append("\",\"name\":\"").append(image.getValue()).append("\"}");
			}
			exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
			send(exchange, 200, "application/json", ("{\"count\":" + count + ",\"list\":[" + list + "]}").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/download") && COLOURS.containsKey(query.get("id"))) {
			BufferedImage image = new BufferedImage(Integer.parseInt(query.get("w")), Integer.parseInt(query.get("h")),
					BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = image.createGraphics();
			g.setColor(COLOURS.get(query.get("id")));
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(exchange, 200, "image/png", png.toByteArray());
		} else {
			send(exchange, 404, "application/json", "{\"Error\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The resolver's answer: every value a string, each base on this server. */
	private static byte[] resolved(String clientId, String base) {
		return ("{\"clientId\":\"" + clientId + "\",\"rs\":\"" + base + "\",\"cs\":\"" + base + "/android\",\"ms\":\"" + base
				+ "\",\"ttl\":\"3600\"}").getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
