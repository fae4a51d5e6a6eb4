// Stand-in for the app's servers (track files, riders service, licence endpoints): one HTTPS
// server on 127.0.0.1:443 for every host in stubs/hosts. Run from the project root.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	public static final String PASSWORD = "standin";
	private static HttpsServer server;
	// id -> {nome, email, password, id}
	private static Map<String, String[]> utenti = new HashMap<String, String[]>();
	// "idpista,idutente,tempo,velocita" for every lap received by insert_giro.php
	public static List<String> giri = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in server on https://127.0.0.1:443");
	}

	public static synchronized void start() throws Exception {
		start(StandInServer::rispondi);
	}

	// h answers every request; a test hands in another one to play a failing server
	public static synchronized void start(HttpHandler h) throws Exception {
		if (server != null) return;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/standin.p12")) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", h);
		server.start();
	}

	public static synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		server = null;
	}

	private static void rispondi(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = parametri(ex);
		String r;
		switch (path) {
			case "/riders/registra.php": r = registra(p); break;
			case "/riders/loginApp.php": r = login(p); break;
			case "/riders/modifica.php": r = modifica(p); break;
			case "/riders/checkrun.php": r = controlla(p, "idrun"); break;
			case "/riders/checkstrade.php": r = controlla(p, "idstrada"); break;
			case "/riders/insert_giro.php":
				giri.add(p.get("idpista") + "," + p.get("idutente") + "," + p.get("tempo") + "," + p.get("velocita"));
				r = "OK";
				break;
			// licence endpoints: always refused, never a valid encrypted answer
			case "/riders/sub/check_time.php":
			case "/riders/sub/check_active.php": r = "KO"; break;
			default:
				File f = new File("stubs/data", path);
				if (!f.isFile()) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				ex.sendResponseHeaders(200, f.length());
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(f.toPath(), out);
				}
				return;
		}
		byte[] b = r.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private static Map<String, String> parametri(HttpExchange ex) throws IOException {
		String testo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (ex.getRequestURI().getRawQuery() != null) testo = ex.getRequestURI().getRawQuery() + "&" + testo;
		Map<String, String> p = new HashMap<String, String>();
		for (String coppia : testo.split("&")) {
			String[] kv = coppia.split("=", 2);
			if (kv.length == 2) p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return p;
	}

	private static synchronized String registra(Map<String, String> p) {
		for (String[] u : utenti.values())
			if (u[1].equals(p.get("email"))) return "email presente";
		String id = "" + (utenti.size() + 1);
		utenti.put(id, new String[] { p.get("nome"), p.get("email"), p.get("password"), id });
		return "OK" + id;
	}

	private static synchronized String login(Map<String, String> p) {
		for (String[] u : utenti.values())
			if (u[1].equals(p.get("email")) && u[2].equals(p.get("password")))
				return "OK" + u[0] + "|||" + u[1] + "|||" + u[2] + "|||" + u[3];
		return "not found";
	}

	// password2 is the old password; when it is empty the password stays as it is
	private static synchronized String modifica(Map<String, String> p) {
		String[] u = utenti.get(p.get("id"));
		String vecchia = p.get("password2");
		if (u == null || !vecchia.equals("") && !vecchia.equals(u[2])) return "password errata";
		u[0] = p.get("nome");
		u[1] = p.get("email");
		if (!vecchia.equals("")) u[2] = p.get("password");
		return "OK" + u[3];
	}

	// "id,,message" for a known user (idutente), "KO" otherwise
	private static synchronized String controlla(Map<String, String> p, String chiave) {
		if (!utenti.containsKey(p.get("idutente"))) return "KO";
		return p.getOrDefault(chiave, "0") + ",,OK";
	}
}
