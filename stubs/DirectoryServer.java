// STAND-IN for the directory server that the servlet announces its site to: not the real service.
// It keeps the sites it is told of and answers the servlet's three messages at /PCROnLine:
//   announcement  PUB|PRI|site ID|version|build|OS|OS version|arch|ports|receivers[|PUB details]  -> OK, site kept
//   update        PUB|site ID|ports|statuses  or  PRI|site ID  -> OK for a kept site, UNKNOWN for another
//   version       VER|site ID|client address  -> the latest version given at start
// It prints each request and its answer.
// Usage: java stubs/DirectoryServer.java <port> <latest version>

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DirectoryServer {

    public static void main(String[] args) throws Exception {
        String latest = args[1];
        Map<String, String> sites = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/PCROnLine", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
            String[] f = request.split("\\|", -1);
            String answer = "UNKNOWN";
            if (f[0].equals("VER")) {
                answer = latest;
            } else if (f.length >= 9) {
                sites.put(f[1], request);
                answer = "OK";
            } else if (f.length > 1 && sites.containsKey(f[1])) {
                answer = "OK";
            }
            System.out.println(request + " -> " + answer);
            byte[] b = answer.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, b.length);
            exchange.getResponseBody().write(b);
            exchange.close();
        });
        server.start();
        System.out.println("directory server on port " + args[0] + ", latest version " + latest);
    }
}
