/*
 * Stand-in for the vendor's update server, which cannot be had: a small local HTTP server that
 * answers every request with the descriptor file it was given. The app reaches it through the
 * emulator's HTTP proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 *
 * Usage: java -cp target/ElementalGIF-stubs.jar update.UpdateServer DESCRIPTOR.jad PORT
 */
package update;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UpdateServer
{
    public static HttpServer start(final File descriptor, int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            byte[] body = Files.readAllBytes(descriptor.toPath());
            exchange.getResponseHeaders().set("Content-Type", "text/vnd.sun.j2me.app-descriptor");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Update server on 127.0.0.1:" + args[1] + " serving " + args[0]);
    }
}
