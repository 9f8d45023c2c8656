/*
 * Stand-in for the backend servers that the app names, which can't be had here: the update
 * server (updates.example), the definitions services (file. and content.api-host.example), the
 * delivery service (delivery.api-host.example) and the activity log (activity-log.example). One
 * HTTPS server on this machine's port 443 answers them by the Host header, computing each answer
 * from a data folder read on each request; a hosts file points the names at this machine.
 */
package backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;

import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class Backend extends NanoHTTPD {

    /** Each request seen, as "METHOD host/path". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static Backend server;
    private static volatile File data;

    private Backend() {
        super(443);
    }

    /** Starts the server once per JVM; each call sets the data folder it answers from. */
    public static synchronized void start(File dataFolder) throws Exception {
        data = dataFolder;
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        server = new Backend();
        server.makeSecure(makeSSLSocketFactory(keyStore, keyManagers), null);
        server.start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String host = session.getHeaders().get("host");
        String uri = session.getUri();
        requests.add(session.getMethod() + " " + host + uri);
        System.out.println("backend: " + session.getMethod() + " " + host + uri);
        String[] parts = uri.split("/");
        try {
            switch (host) {
                case "updates.example":
                    if (uri.equals("/webapp.zip")) return bytes("application/zip", zip(new File(data, "webapp")));
                    return file("application/json", uri.equals("/version.json") ? "webapp/version.json" : uri.substring(1));
                case "file.api-host.example":
                    return file("application/json", parts[1] + "/files.json");
                case "content.api-host.example":
                    return file("application/json", parts[1] + "/contents.json");
                case "delivery.api-host.example":
                    return deliver(parts[1], parts[2], parts[3], session.getParms().get("language"));
                case "activity-log.example":
                    return log(session, parts[1]);
            }
        } catch (Exception e) {
            System.out.println("backend: " + e);
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    private Response file(String type, String path) throws Exception {
        return bytes(type, Files.readAllBytes(new File(data, path).toPath()));
    }

    private static Response bytes(String type, byte[] body) {
        return newFixedLengthResponse(Response.Status.OK, type, new ByteArrayInputStream(body), body.length);
    }

    private static byte[] zip(File folder) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Iterator<Path> it = paths.filter(Files::isRegularFile).iterator(); it.hasNext(); ) {
                Path path = it.next();
                zip.putNextEntry(new ZipEntry(folder.toPath().relativize(path).toString()));
                zip.write(Files.readAllBytes(path));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A resource with the headers of its definition; contents are looked up in the language asked first. */
    private Response deliver(String route, String project, String id, String language) throws Exception {
        JSONObject definition;
        String type = "application/json";
        if (route.equals("get")) {
            definition = json(project + "/files.json").getJSONObject(id);
            type = getMimeTypeForFile(definition.getString("name"));
        } else {
            JSONObject languages = json(project + "/contents.json");
            definition = null;
            if (language != null && languages.has(language)) definition = languages.getJSONObject(language).optJSONObject(id);
            for (Iterator<String> it = languages.keys(); definition == null && it.hasNext(); ) {
                definition = languages.getJSONObject(it.next()).optJSONObject(id);
            }
        }
        Response response = file(type, project + "/" + route + "/" + id);
        response.addHeader("x-amz-meta-version", definition.getString("version"));
        response.addHeader("x-amz-meta-shareable", definition.optBoolean("shareable") ? "yes" : "no");
        return response;
    }

    private JSONObject json(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(data, path).toPath()), StandardCharsets.UTF_8));
    }

    /** Records a share log as one JSON line of activity-log.jsonl. */
    private Response log(IHTTPSession session, String platformId) throws Exception {
        Map<String, String> body = new HashMap<>();
        session.parseBody(body);
        JSONObject line = new JSONObject();
        line.put("platformId", platformId);
        line.put("authorization", session.getHeaders().get("authorization"));
        line.put("log", new JSONObject(new String(Files.readAllBytes(new File(body.get("content")).toPath()), StandardCharsets.UTF_8)));
        try (FileWriter writer = new FileWriter(new File(data, "activity-log.jsonl"), true)) {
            writer.write(line + "\n");
        }
        return bytes("application/json", "{\"response\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
    }
}
