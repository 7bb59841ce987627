/*
 * Stand-in for the SSL-VPN gateway, which can't be had here. Over TLS on a loopback port it
 * serves the files of a folder on GET (the launch file and the signed jar), and opens the
 * tunnels that JTunnelClient asks for: on "CONNECT host:port" the Proxy-Authorization header must
 * be the session token (else 403 and close), the destination must answer (else 502), then it
 * answers 200 and relays both ways until either side closes. Each tunnel is logged.
 *
 *   java stubs/Gateway.java PORT KEYSTORE.p12 STOREPASS TOKEN FOLDER
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Gateway {
    public static void main (String[] args) throws Exception {
        char[] password = args[2].toCharArray ();
        KeyStore keys = KeyStore.getInstance ("PKCS12");
        try (InputStream in = new FileInputStream (args[1])) {
            keys.load (in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm ());
        kmf.init (keys, password);
        SSLContext tls = SSLContext.getInstance ("TLS");
        tls.init (kmf.getKeyManagers (), null, null);
        ServerSocket server = tls.getServerSocketFactory ()
            .createServerSocket (Integer.parseInt (args[0]), 50, InetAddress.getLoopbackAddress ());
        Path folder = Paths.get (args[4]).toAbsolutePath ().normalize ();
        System.out.println ("Gateway stand-in on https://localhost:" + args[0] + "/ serving " + folder);
        while (true) {
            Socket client = server.accept ();
            new Thread (() -> serve (client, args[3], folder)).start ();
        }
    }

    static void serve (Socket client, String token, Path folder) {
        try {
            InputStream in = client.getInputStream ();
            OutputStream out = client.getOutputStream ();
            String[] request = readLine (in).split (" ");
            String authorization = null;
            for (String line = readLine (in); !line.isEmpty (); line = readLine (in)) {
                if (line.toLowerCase ().startsWith ("proxy-authorization:"))
                    authorization = line.substring (line.indexOf (':') + 1).trim ();
            }
            if (request[0].equals ("CONNECT")) {
                tunnel (client, request[1], token.equals (authorization));
                return;
            }
            Path file = folder.resolve (request[1].replaceAll ("[?#].*", "").replaceFirst ("^/+", "")).normalize ();
            if (!request[0].equals ("GET") || !file.startsWith (folder) || !Files.isRegularFile (file)) {
                out.write ("HTTP/1.0 404 Not Found\r\n\r\n".getBytes (StandardCharsets.ISO_8859_1));
            } else {
                byte[] body = Files.readAllBytes (file);
                String type = file.toString ().endsWith (".jnlp") ? "application/x-java-jnlp-file"
                    : file.toString ().endsWith (".jar") ? "application/java-archive" : "application/octet-stream";
                out.write (("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\n\r\n").getBytes (StandardCharsets.ISO_8859_1));
                out.write (body);
            }
            out.flush ();
        } catch (IOException e) {
            System.out.println ("request failed: " + e);
        } finally {
            close (client);
        }
    }

    static void tunnel (Socket client, String destination, boolean authorized) throws IOException {
        OutputStream out = client.getOutputStream ();
        if (!authorized) {
            System.out.println ("tunnel to " + destination + " refused: wrong session token");
            out.write ("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes (StandardCharsets.ISO_8859_1));
            out.flush ();
            return;
        }
        int colon = destination.lastIndexOf (':');
        Socket target;
        try {
            target = new Socket (destination.substring (0, colon), Integer.parseInt (destination.substring (colon + 1)));
        } catch (IOException | RuntimeException e) {
            System.out.println ("tunnel to " + destination + " failed: " + e);
            out.write ("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes (StandardCharsets.ISO_8859_1));
            out.flush ();
            return;
        }
        out.write ("HTTP/1.0 200 Connection established\r\n\r\n".getBytes (StandardCharsets.ISO_8859_1));
        out.flush ();
        System.out.println ("tunnel to " + destination + " opened");
        Thread upstream = new Thread (() -> relay (client, target));
        upstream.start ();
        relay (target, client);
        System.out.println ("tunnel to " + destination + " closed");
    }

    /** Copies from one socket to the other until either side closes, then closes both. */
    static void relay (Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream ();
            OutputStream out = to.getOutputStream ();
            for (int n = in.read (buffer); n >= 0; n = in.read (buffer)) {
                out.write (buffer, 0, n);
                out.flush ();
            }
        } catch (IOException e) {
        } finally {
            close (from);
            close (to);
        }
    }

    /** One line of the request, without its CR LF, read byte by byte so nothing past it is taken. */
    static String readLine (InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream ();
        for (int b = in.read (); b != '\n'; b = in.read ()) {
            if (b < 0) throw new IOException ("connection closed");
            if (b != '\r') line.write (b);
        }
        return line.toString ("ISO-8859-1");
    }

    static void close (Socket socket) {
        try {
            socket.close ();
        } catch (IOException e) {
        }
    }
}
