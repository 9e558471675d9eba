// Stand-in for the install tracker server, which can't be had here: it answers only
// POST /Trace/cTrace/appKey/<appKey>/ from the clicks on download links given at its start.
// Run: java stubs/TrackerServer.java PORT appKey:dpw:dph:param...
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class TrackerServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/Trace/cTrace/appKey/", ex -> {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.split("/");
            String reply = "";
            if (ex.getRequestMethod().equals("POST") && parts.length == 5 && path.endsWith("/")) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                String param = null;
                for (int i = 1; i < args.length; i++) {
                    String[] click = args[i].split(":", 4);
                    if (!click[0].equals(parts[4])) continue;
                    param = "";
                    if (click[1].equals(form.get("dpw")) && click[2].equals(form.get("dph"))) { param = click[3]; break; }
                }
                reply = param == null ? "{\"error\":\"unknown appKey\"}"
                        : "{\"param\":\"" + param.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
            }
            byte[] body = reply.getBytes("UTF-8");
            ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }
}
