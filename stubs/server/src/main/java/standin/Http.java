/*
 * Stand-in for the product's servers, which cannot be had: the small HTTP/1.1 server the
 * stand-in answers on. One request per connection; header names go out as written (the client
 * looks its headers up by exact name, e.g. "Content-Range").
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Http {

    interface Handler {
        void handle(Exchange ex) throws IOException;
    }

    /** One request and its answer. */
    static final class Exchange {
        String method;
        String path;
        String rawQuery;
        final Map<String, String> requestHeaders = new LinkedHashMap<>();
        byte[] body = new byte[0];
        final Map<String, String> responseHeaders = new LinkedHashMap<>();
        private final OutputStream out;
        private boolean sent;

        Exchange(OutputStream out) {
            this.out = out;
        }

        String header(String name) {
            for (Map.Entry<String, String> e : requestHeaders.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        void send(int status, byte[] data) throws IOException {
            if (sent) {
                return;
            }
            sent = true;
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status))
                    .append("\r\n");
            responseHeaders.put("Content-Length", String.valueOf(data.length));
            responseHeaders.put("Connection", "close");
            for (Map.Entry<String, String> e : responseHeaders.entrySet()) {
                head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            head.append("\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(method)) {
                out.write(data);
            }
            out.flush();
        }
    }

    static void serve(String host, int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(port, 32, InetAddress.getByName(host));
        ExecutorService pool = Executors.newCachedThreadPool();
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    pool.execute(() -> connection(s, handler));
                } catch (IOException e) {
                    return;
                }
            }
        }, "accept");
        accept.start();
    }

    private static void connection(Socket s, Handler handler) {
        try (Socket socket = s) {
            socket.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Exchange ex = new Exchange(socket.getOutputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                return;
            }
            ex.method = parts[0].toUpperCase();
            String target = parts[1];
            int q = target.indexOf('?');
            ex.path = q >= 0 ? target.substring(0, q) : target;
            ex.rawQuery = q >= 0 ? target.substring(q + 1) : null;
            if (ex.path.startsWith("http://")) {
                // a request through a proxy names the whole URL
                int slash = ex.path.indexOf('/', 7);
                ex.path = slash >= 0 ? ex.path.substring(slash) : "/";
            }
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    ex.requestHeaders.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            String length = ex.header("Content-Length");
            if (length != null) {
                int n = Integer.parseInt(length.trim());
                byte[] b = new byte[n];
                int done = 0;
                while (done < n) {
                    int r = in.read(b, done, n - done);
                    if (r < 0) {
                        break;
                    }
                    done += r;
                }
                ex.body = done == n ? b : java.util.Arrays.copyOf(b, done);
            } else if ("chunked".equalsIgnoreCase(ex.header("Transfer-Encoding"))) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                while (true) {
                    String size = readLine(in);
                    int n = size == null ? 0 : Integer.parseInt(size.split(";")[0].trim(), 16);
                    if (n == 0) {
                        break;
                    }
                    for (int i = 0; i < n; i++) {
                        all.write(in.read());
                    }
                    readLine(in);
                }
                ex.body = all.toByteArray();
            }
            try {
                handler.handle(ex);
            } catch (Exception e) {
                System.out.println("error " + ex.path + ": " + e);
                ex.responseHeaders.clear();
                ex.responseHeaders.put("Content-Type", "text/plain");
                ex.send(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // the connection broke
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
        }
        if (c < 0 && b.size() == 0) {
            return null;
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            default: return "Status";
        }
    }
}
