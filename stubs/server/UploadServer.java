/*
 * Stand-in for the upload server, which is outside code: stores each picture POSTed to it as
 * <folder>/<device>/<file> (from the query parameters device and file) and answers 200.
 * Not part of the app. Start: java stubs/server/UploadServer.java PORT FOLDER
 */

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class UploadServer {

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
            File device = new File(folder, query.get("device"));
            device.mkdirs();
            File picture = new File(device, query.get("file"));
            Files.copy(exchange.getRequestBody(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("stored " + picture + " from " + query.get("name"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("upload server on http://127.0.0.1:" + args[0] + "/, storing into " + folder);
    }
}
