/*
 * Runs a small HTTP server for remote control over the local network on port 8787, on its own
 * daemon thread that handles one connection at a time. run accepts each client and passes it to
 * serve, which reads the request line and headers through line() and answers through respond. GET
 * / returns the built-in control page without a key. The two API paths need the bearer token kept
 * in the preferences and do their work on the app's UI thread through a FutureTask, waiting up to
 * three seconds for the result. close stops the loop by closing the listening socket.
 */
package de.syrania.tablet;

import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class RemoteServer extends Thread {
    final MainActivity app;
    /**
     * Access key of 48 lowercase hex characters, created once and then read back from the
     * "remoteToken" preference on later starts.
     */
    final String token;
    ServerSocket server;
    /**
     * Volatile because close() writes it on another thread while the accept loop in run() reads
     * it.
     */
    volatile boolean stopped;

    RemoteServer(MainActivity host) {
        app = host;
        String stored = app.prefs.getString("remoteToken", "");
        if (stored.isEmpty()) {
            // First start: generate a random access key and keep it in the preferences
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder value = new StringBuilder();
            // The "& 255" turns the signed byte into 0..255, so a byte of -1 gives "ff"; 24 bytes
            // always give exactly 48 characters.
            for (byte item : bytes) value.append(String.format(Locale.US, "%02x", item & 255));
            stored = value.toString();
            app.prefs.edit().putString("remoteToken", stored).apply();
        }
        token = stored;
        setName("Syrania-LAN");
        // As a daemon, this thread does not keep the process alive on its own.
        setDaemon(true);
    }

    public void close() {
        stopped = true;
        // Closing the socket makes a blocked accept() throw, which ends run(); because stopped is
        // already true, no error toast appears.
        try { if (server != null) server.close(); } catch (Exception ignored) { }
    }

    @Override
    public void run() {
        try {
            server = new ServerSocket();
            // Must be set before bind so the port can be bound again soon after a previous server
            // socket on it was closed.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(8787));
            while (!stopped) {
                Socket client = server.accept();
                try {
                    // A 2500 ms read timeout keeps a stalled client from blocking the single
                    // serving thread; the timeout exception is swallowed below and the connection
                    // is closed.
                    client.setSoTimeout(2500);
                    serve(client);
                } catch (Exception ignored) {
                } finally {
                    try { client.close(); } catch (Exception ignored) { }
                }
            }
        } catch (Exception ignored) {
            // Any failure in bind or accept that is not caused by close() ends the server for good
            // and shows a toast on the UI thread.
            if (!stopped) app.ui.post(new Runnable() { public void run() {
                Toast.makeText(app, "Fernbedienung konnte Port 8787 nicht öffnen", Toast.LENGTH_LONG).show();
            }});
        }
    }

    // Reads one CRLF/LF-terminated line, limited to 4096 bytes
    static String line(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int value;
        // Ends at LF or end of stream, so a final line without LF is still returned and a closed
        // stream gives an empty string. CR bytes are dropped wherever they occur.
        while ((value = input.read()) != -1) {
            if (value == '\n') break;
            if (value != '\r') bytes.write(value);
            // Throws as soon as the 4097th byte is collected.
            if (bytes.size() > 4096) throw new IOException("header too long");
        }
        return bytes.toString("UTF-8");
    }

    void serve(Socket client) throws Exception {
        InputStream input = client.getInputStream();
        // Split on single spaces, so "GET /api/status HTTP/1.1" gives method "GET" and path
        // "/api/status". Query strings stay in the path and then match no route.
        String[] first = line(input).split(" ");
        if (first.length < 2) return;
        HashMap<String, String> headers = new HashMap<>();
        // Header names are lowercased, so lookups below use lowercase keys; a repeated name keeps
        // its last value. Lines without a colon, or starting with one, are skipped.
        for (int count = 0; count < 40; count++) {
            String header = line(input);
            if (header.isEmpty()) break;
            int colon = header.indexOf(':');
            if (colon > 0) headers.put(header.substring(0, colon).toLowerCase(Locale.US), header.substring(colon + 1).trim());
            // A 40th non-empty header line aborts the request without a response.
            if (count == 39) throw new IOException("headers");
        }
        String method = first[0];
        String path = first[1];
        // The page is served without a key, because it is the page that asks for the key.
        if (path.equals("/") && method.equals("GET")) {
            respond(client, 200, "text/html; charset=utf-8", PAGE);
            return;
        }
        String authorization = headers.get("authorization");
        // The whole header must equal "Bearer " followed by the token, byte for byte.
        if (authorization == null || !MessageDigest.isEqual(authorization.getBytes("UTF-8"), ("Bearer " + token).getBytes("UTF-8"))) {
            respond(client, 401, "application/json", "{\"error\":\"Zugriffsschlüssel erforderlich\"}");
            return;
        }
        if (path.equals("/api/status") && method.equals("GET")) {
            FutureTask<String> status = new FutureTask<>(new Callable<String>() {
                public String call() { return app.snapshot().toString(); }
            });
            // Posted to app.ui so that snapshot() runs there. If it does not finish within 3
            // seconds, get() throws, run() swallows it, and the client gets no response.
            app.ui.post(status);
            respond(client, 200, "application/json", status.get(3, TimeUnit.SECONDS));
            return;
        }
        if (path.equals("/api/control") && method.equals("POST")) {
            // A missing Content-Length becomes "0" and so a 400. A non-numeric value throws and
            // the connection is closed.
            int size = Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0");
            if (size <= 0 || size > 4096) { respond(client, 400, "application/json", "{}"); return; }
            byte[] body = new byte[size];
            int done = 0;
            // read() may return fewer bytes than asked, so it loops until the whole declared body
            // has arrived.
            while (done < size) {
                int count = input.read(body, done, size - done);
                if (count < 0) throw new IOException("short body");
                done += count;
            }
            // A body that is not a JSON object throws here, and the connection closes without a
            // response.
            final JSONObject command = new JSONObject(new String(body, "UTF-8"));
            // The command is applied on the UI thread; the response waits for its result
            FutureTask<String> status = new FutureTask<>(new Callable<String>() {
                public String call() { app.command(command); return app.snapshot().toString(); }
            });
            app.ui.post(status);
            respond(client, 200, "application/json", status.get(3, TimeUnit.SECONDS));
            return;
        }
        respond(client, 404, "application/json", "{}");
    }

    void respond(Socket client, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        OutputStream output = client.getOutputStream();
        // Only 200 gets the reason phrase "OK"; every other status is sent as "Error".
        // Content-Length counts UTF-8 bytes, so "ü" counts as 2.
        output.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: " + type +
                "\r\nContent-Length: " + bytes.length + "\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff" +
                "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        output.write(bytes);
        output.flush();
    }

    static String address() {
        try {
            // Returns the first non-loopback IPv4 address in enumeration order. If there is none,
            // or the lookup throws, it returns the literal "TABLET-IP".
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                for (Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses(); addresses.hasMoreElements();) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) { }
        return "TABLET-IP";
    }

    /**
     * The page sends the key field as a Bearer header. Each control posts a small JSON object, for
     * example {page:2,phase:-1}, to /api/control, and the pretty-printed status JSON from the
     * reply is shown in the result box.
     */
    static final String PAGE = "<!doctype html><html lang='de'><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>Syrania Fernbedienung</title><style>body{font:18px sans-serif;max-width:760px;margin:30px auto;padding:16px;background:#fcf8ef;color:#1a313f}button,input{font:inherit;padding:12px;margin:5px}button{background:#157071;color:white;border:0;border-radius:10px}pre{white-space:pre-wrap;overflow-wrap:anywhere}input{max-width:90%}</style><h1>Syrania</h1><p>Lokale Fernbedienung. Schlüssel aus dem Elternbereich eingeben.</p><input id='key' type='password' placeholder='Zugriffsschlüssel' autocomplete='off'><button onclick='status()'>Verbinden</button><p id='note'></p><p><button onclick='send({page:0})'>Wetter</button><button onclick='send({page:1})'>Putzen</button><button onclick='send({page:2,phase:-1})'>Tag & Nacht</button><button onclick='send({page:3})'>3 Tage</button><button onclick='send({page:4})'>Verlauf</button></p><p><button onclick='send({timer:\"start\"})'>Los</button><button onclick='send({timer:\"pause\"})'>Pause</button><button onclick='send({timer:\"reset\"})'>Zurücksetzen</button></p><p>Helligkeit <input id='brightness' type='range' min='5' max='100' onchange='send({brightness:Number(this.value)})'></p><p>Reisemotiv <select onchange='send({vehicle:Number(this.value)})'><option value='0'>Kleine Dampfbahn</option><option value='1'>Blaue Dampfbahn</option><option value='2'>Panoramazug</option><option value='3'>Braunes Pferd</option><option value='4'>Weißes Pony</option><option value='5'>Schwarzer Friese</option><option value='6'>Die kleine Bahn</option><option value='7'>Shaun &amp; Bitzer</option></select></p><p>Landschaft <select onchange='send({scene:Number(this.value)})'><option value='0'>Leipzig Park</option><option value='1'>Leipzig Gleise</option><option value='2'>Wald</option><option value='3'>Meer</option><option value='4'>Pferdekoppel</option><option value='5'>Rennbahn</option></select></p><p>Tagesphase <select onchange='send({page:2,phase:Number(this.value)})'><option value='-1'>Automatisch</option><option value='0'>Früh</option><option value='1'>Morgen</option><option value='2'>Mittag</option><option value='3'>Tag</option><option value='4'>Abend</option><option value='5'>Nacht</option></select></p><button onclick='send({idle:true})'>Ruheansicht</button><button onclick='send({idle:false})'>Aufwachen</button><button onclick='send({refresh:true})'>Wetter aktualisieren</button><pre id='result'></pre><script>function call(path,data){var x=new XMLHttpRequest();x.open(data?'POST':'GET',path);x.setRequestHeader('Authorization','Bearer '+document.getElementById('key').value);if(data)x.setRequestHeader('Content-Type','application/json');x.onload=function(){document.getElementById('note').textContent=x.status===200?'Verbunden':'Zugriff fehlgeschlagen ('+x.status+')';try{document.getElementById('result').textContent=JSON.stringify(JSON.parse(x.responseText),null,2)}catch(e){}};x.onerror=function(){document.getElementById('note').textContent='Nicht erreichbar'};x.send(data?JSON.stringify(data):null)}function status(){call('/api/status')}function send(data){call('/api/control',data)}</script></html>";
}
