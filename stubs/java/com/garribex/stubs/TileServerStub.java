// STAND-IN: this is not a real satellite tile server. It stands in for the imagery providers (which cannot be reached here):
// every requested tile is rendered on the fly as a PNG of its own (a coloured square with its z/x/y drawn on it).
// Run: java com.garribex.stubs.TileServerStub <port>, then start Ariane with -Dariane.tileServer=http://127.0.0.1:<port>
package com.garribex.stubs;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class TileServerStub {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /**
     * Serves tiles on 127.0.0.1; paths end with z/x/y, or z/y/x after "/tile/" (ArcGIS order).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Matcher m = Pattern.compile("(\\d+)/(\\d+)/(\\d+)(\\.png)?$").matcher(path);
            if (!m.find()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean arcGis = path.contains("/tile/");
            String tile = m.group(1) + "/" + m.group(arcGis ? 3 : 2) + "/" + m.group(arcGis ? 2 : 3);
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor((tile.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
            g.fillRect(0, 0, 256, 256);
            g.setColor(Color.BLACK);
            g.drawRect(0, 0, 255, 255);
            g.drawString(tile, 10, 128);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.start();
        System.out.println("Tile server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }
}
