package de.syrania.tablet;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start: the host's part for MainActivity. It starts the Open-Meteo stand-in (port 443, so as
 * root) and MainActivity with the remote control on, prints the address
 * and key that the parents see, pumps the main looper in real time for -Dseconds (60 unless
 * given) and writes what the Board shows to target/screen.png once a second. Not a test: the
 * normal test run leaves it out; run it with -Dtest=Start.
 */
public class Start extends AppHarness {
    @Test public void run() throws Exception {
        Process standIn = standIn();
        startWithRemote();
        System.out.println("Fernbedienung: http://" + RemoteServer.address() + ":8787 (hier auch http://127.0.0.1:8787/)");
        System.out.println("Zugriffsschlüssel: " + app.remote.token);
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60), shot = 0, last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis(); idle(now - last); last = now;
            if (now - shot >= 1000) {
                shot = now;
                try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
                    screen().bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        standIn.destroy();
    }
}
