import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's download server (http://server.example/cars/), which can't be had.
 * Serves a catalogue of two tracks (/cars/Track) and two cars (/cars/Car) made from the game's
 * own level files and placeholder images, read from the class path (the MIDlet jar).
 * The emulator reaches it as its HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
public final class CarServer implements HttpHandler
{
    /** id, name, description, preview; then for a track its tile sheet, map, obstacle codes and line codes, for a car its sprite strip. */
    static final String[][] TRACKS = {
        { "t1", "Green Loop", "A loop through the woods, downloaded.", "/track1.png", "/forest.png", "/level1.data", "41", "15,15,15,13,13,13" },
        { "t2", "Frost Loop", "A loop over the ice, downloaded.", "/track2.png", "/ice.png", "/level2.data", "41", "26,26,26,25,25,25" }
    };
    static final String[][] CARS = {
        { "c3", "Cyan Racer", "Quick off the line.", "/car3.png" },
        { "c4", "Pink Racer", "Holds the curves.", "/car4.png" }
    };

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]));
        System.out.println("CarServer on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cars/", new CarServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        boolean tracks = exchange.getRequestURI().getPath().endsWith("/Track");
        String[][] items = tracks ? TRACKS : CARS;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuffer header = new StringBuffer();
        if ("1".equals(param(query, "rq")))
        {
            header.append(items.length);
            for (int i = 0; i < items.length; i++)
            {
                header.append('#').append(write(body, items[i][0].getBytes("ISO-8859-1")));
                header.append('#').append(write(body, items[i][1].getBytes("ISO-8859-1")));
                header.append('#').append(write(body, items[i][2].getBytes("ISO-8859-1")));
                header.append('#').append(write(body, preview(items[i][3], tracks)));
            }
        }
        else
        {
            String[] item = find(items, param(query, "id"));
            if (item == null)
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (tracks)
            {
                body.write('#');
                header.append(1);
                header.append('#').append(write(body, resource(item[4])));
                header.append('#').append(write(body, resource(item[5])));
                header.append('#').append(write(body, codes(item[6])));
                header.append('#').append(write(body, codes(item[7])));
                header.append('#').append(write(body, item[2].getBytes("ISO-8859-1")));
                header.append('#').append(write(body, resource(item[3])));
            }
            else
            {
                header.append(item[0]);
                write(body, resource(item[3]));
            }
        }
        System.out.println("CarServer: " + exchange.getRequestURI() + " -> " + header);
        exchange.getResponseHeaders().set("header1", header.toString());
        exchange.sendResponseHeaders(200, body.size());
        OutputStream out = exchange.getResponseBody();
        body.writeTo(out);
        out.close();
    }

    static String param(String query, String name)
    {
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            if (pairs[i].startsWith(name + "="))
                return pairs[i].substring(name.length() + 1);
        }
        return null;
    }

    static String[] find(String[][] items, String id)
    {
        for (int i = 0; i < items.length; i++)
        {
            if (items[i][0].equals(id))
                return items[i];
        }
        return null;
    }

    static int write(ByteArrayOutputStream body, byte[] bytes)
    {
        body.write(bytes, 0, bytes.length);
        return bytes.length;
    }

    static byte[] codes(String list)
    {
        String[] values = list.split(",");
        byte[] codes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            codes[i] = Byte.parseByte(values[i]);
        return codes;
    }

    static byte[] resource(String name) throws IOException
    {
        InputStream in = CarServer.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("no resource " + name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }

    /** A track's preview is its picture; a car's is the first 19x19 frame of its strip. */
    static byte[] preview(String name, boolean track) throws IOException
    {
        if (track)
            return resource(name);
        BufferedImage strip = ImageIO.read(CarServer.class.getResourceAsStream(name));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(strip.getSubimage(0, 0, 19, 19), "png", png);
        return png.toByteArray();
    }
}
