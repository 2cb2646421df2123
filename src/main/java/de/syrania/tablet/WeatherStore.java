/*
 * Fetches Open-Meteo forecasts, validates them and keeps them in files for reuse. fetch downloads
 * over HTTPS with a trust store holding only a bundled root certificate, then stamps the result
 * with the location and the fetch time. accept writes the result into whichever of two slot files
 * was not used last, and merges the current reading into an hourly history that covers at most a
 * week and 168 rows. load restores the newest valid slot and the history for a given location.
 * Every file wraps its JSON payload together with a SHA-256 digest, and decode checks that digest.
 */
package de.syrania.tablet;

import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherStore {
    final Context context;
    public volatile JSONObject data;
    public volatile boolean busy;
    public volatile String error = "";
    /**
     * Rows of time, temperature and humidity, oldest first; load and accept replace the whole
     * array rather than editing it.
     */
    public JSONArray history = new JSONArray();

    public WeatherStore(Context c) { context = c; }

    public synchronized void load(double lat, double lon) {
        // State is cleared first, so if no file is readable, data stays null and history stays
        // empty.
        data = null; history = new JSONArray(); long newest = 0; String[] names = {"weather-a.json","weather-b.json"};
        for (String n : names) try {
            JSONObject o = decode(read(new AtomicFile(new File(context.getFilesDir(), n)).openRead(), 512*1024));
            // Any failure only skips that slot; the greater fetched time wins, and on a tie slot a
            // is kept.
            validate(o, lat, lon); if (o.getLong("fetched") > newest) { newest = o.getLong("fetched"); data = o; }
        } catch (Exception ignored) {}
        // The history is used only if its stored coordinates match the requested location.
        try { JSONObject h = decode(read(new AtomicFile(new File(context.getFilesDir(),"history.json")).openRead(),256*1024)); if(same(h,lat,lon)) history=h.getJSONArray("rows"); } catch(Exception ignored){}
    }
    /**
     * Coordinates must agree within 0.00002 degrees; a missing key defaults to 999, which lies
     * outside real latitudes and longitudes, so the check fails.
     */
    static boolean same(JSONObject o,double lat,double lon){ return Math.abs(o.optDouble("lat",999)-lat)<0.00002 && Math.abs(o.optDouble("lon",999)-lon)<0.00002; }
    static void validate(JSONObject o,double lat,double lon) throws Exception {
        // Rejects fetch stamps below this epoch-millisecond threshold.
        if(!same(o,lat,lon)||o.getLong("fetched")<1_700_000_000_000L) throw new IOException("Standort/Zeit ungültig");
        JSONObject c=o.getJSONObject("current");
        double temp=c.getDouble("temperature_2m");
        if(Double.isNaN(temp)||temp<-90||temp>65) throw new IOException("Temperatur ungültig");
        int wc=c.getInt("weather_code");
        int humidity=c.getInt("relative_humidity_2m");
        if(wc<0||wc>99||humidity<0||humidity>100) throw new IOException("Wetterwerte ungültig");
        JSONObject d=o.getJSONObject("daily"); String[] keys={"time","sunrise","sunset","temperature_2m_min","temperature_2m_max","precipitation_probability_max","weather_code"};
        // Each daily array needs at least three entries, matching forecast_days=3 in the request
        // URL.
        for(String k:keys) if(d.getJSONArray(k).length()<3) throw new IOException("Vorhersage unvollständig");
        // For each of the first three days, the minimum must not exceed the maximum and the rain
        // chance must lie between 0 and 100.
        for(int i=0;i<3;i++){ double min=d.getJSONArray("temperature_2m_min").getDouble(i),max=d.getJSONArray("temperature_2m_max").getDouble(i); int rain=d.getJSONArray("precipitation_probability_max").getInt(i); if(Double.isNaN(min)||Double.isNaN(max)||min<-90||max>65||min>max||rain<0||rain>100) throw new IOException("Vorhersage ungültig"); }
    }
    public JSONObject fetch(double lat,double lon) throws Exception {
        // timeformat=unixtime makes every time a count of seconds, which is why usable multiplies
        // current.time by 1000 and rain compares against milliseconds divided by 1000.
        String url="https://api.open-meteo.com/v1/forecast?latitude="+lat+"&longitude="+lon+"&current=temperature_2m,relative_humidity_2m,weather_code,cloud_cover,precipitation,rain,snowfall,wind_speed_10m,is_day&hourly=precipitation_probability&daily=sunrise,sunset,temperature_2m_min,temperature_2m_max,precipitation_probability_max,weather_code&timezone=auto&forecast_days=3&timeformat=unixtime";
        // The stamps are added before validate, so the location check compares against the
        // request's own coordinates; nothing is stored until accept is called.
        JSONObject o=new JSONObject(get(url)).put("lat",lat).put("lon",lon).put("fetched",System.currentTimeMillis()); validate(o,lat,lon); return o;
    }
    public synchronized void accept(JSONObject o) throws Exception {
        // If save throws, neither the slot preference nor data changes. A stored row in the same
        // hour as t blocks a new row; for example, an existing 3600 blocks a new 5000. Rows older
        // than seven days are dropped, and only the last 168 rows are kept.
        int slot=context.getSharedPreferences("cache",0).getInt("slot",0)^1; save(slot==0?"weather-a.json":"weather-b.json",o.toString()); context.getSharedPreferences("cache",0).edit().putInt("slot",slot).apply(); data=o; error=""; JSONObject now=o.getJSONObject("current"); long t=now.getLong("time"); JSONArray h=new JSONArray(); boolean replaced=false; for(int i=0;i<history.length();i++){JSONObject row=history.optJSONObject(i); if(row==null)continue; long ts=row.optLong("time"); if(ts/3600==t/3600)replaced=true; if(ts>=t-7*86400&&ts<=t)h.put(row);} if(!replaced)h.put(new JSONObject().put("time",t).put("temperature",now.getDouble("temperature_2m")).put("humidity",now.getInt("relative_humidity_2m"))); if(h.length()>168){JSONArray keep=new JSONArray(); for(int i=h.length()-168;i<h.length();i++)keep.put(h.get(i)); h=keep;} history=h; save("history.json",new JSONObject().put("lat",o.getDouble("lat")).put("lon",o.getDouble("lon")).put("rows",history).toString());
    }
    // Schreibt den Inhalt atomar zusammen mit seiner SHA-256-Pruefsumme.
    void save(String name,String data) throws IOException {
        AtomicFile f=new AtomicFile(new File(context.getFilesDir(),name)); FileOutputStream out=null;
        // On failure, failWrite discards the partly written file, so the previous contents stay in
        // place.
        try{String doc=new JSONObject().put("payload",data).put("sha256",hash(data)).toString();out=f.startWrite();out.write(doc.getBytes("UTF-8"));f.finishWrite(out);}catch(Exception e){if(out!=null)f.failWrite(out);throw new IOException("Cache nicht gespeichert",e);}
    }
    /**
     * Produces 64 lowercase hex digits; Locale.US keeps the formatting the same on every device
     * locale.
     */
    static String hash(String text)throws Exception{byte[]h=MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));StringBuilder b=new StringBuilder();for(byte x:h)b.append(String.format(Locale.US,"%02x",x&255));return b.toString();}
    /**
     * A digest mismatch throws, so load skips that file.
     */
    static JSONObject decode(String doc)throws Exception{JSONObject outer=new JSONObject(doc);String payload=outer.getString("payload");if(!hash(payload).equals(outer.getString("sha256")))throw new IOException("Prüfsumme ungültig");return new JSONObject(payload);}
    /**
     * Reads data once into o, so a concurrent accept cannot switch objects between the checks.
     */
    public boolean usable(){JSONObject o=data;return o!=null&&Core.usable(o.optLong("fetched"),System.currentTimeMillis())&&o.optJSONObject("current")!=null&&Core.usable(o.optJSONObject("current").optLong("time")*1000,System.currentTimeMillis());}
    /**
     * Returns −1 when nothing is loaded; a clock behind the fetch time gives 0.
     */
    public long ageMinutes(){return data==null?-1:Math.max(0,(System.currentTimeMillis()-data.optLong("fetched"))/60000);}
    /**
     * Picks the hourly slot closest to now, accepted only within 7200 seconds. For example, with
     * slots at 3600 and 7200 and now at 6000, the gaps are 2400 and 1200, so index 1 wins. Missing
     * data, including a null data, returns −1.
     */
    public int rain(){try{JSONObject h=data.getJSONObject("hourly");JSONArray times=h.getJSONArray("time"),rain=h.getJSONArray("precipitation_probability");long now=System.currentTimeMillis()/1000;int best=-1;long score=Long.MAX_VALUE;for(int i=0;i<times.length();i++){long d=Math.abs(times.getLong(i)-now);if(d<score){score=d;best=i;}}return best>=0&&score<=7200?rain.getInt(best):-1;}catch(Exception e){return -1;}}
    /**
     * The size is checked before writing, so a stream of exactly limit bytes passes and anything
     * larger throws; the stream is closed in every case.
     */
    static String read(InputStream in,int limit)throws IOException{try{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]part=new byte[4096];int n;while((n=in.read(part))!=-1){if(out.size()+n>limit)throw new IOException("Antwort zu groß");out.write(part,0,n);}return out.toString("UTF-8");}finally{in.close();}}
    /**
     * Only HTTPS to the weather host is allowed, and redirects are not followed. Below API 21,
     * Conscrypt supplies TLS. Any status other than 200 throws, and the body is capped at 256 KiB.
     */
    String get(String u)throws Exception{URL url=new URL(u);if(!"https".equals(url.getProtocol())||!"api.open-meteo.com".equals(url.getHost()))throw new IOException("Unexpected weather endpoint");HttpsURLConnection c=(HttpsURLConnection)url.openConnection();c.setConnectTimeout(12000);c.setReadTimeout(12000);c.setInstanceFollowRedirects(false);SSLContext tls=Build.VERSION.SDK_INT<21?SSLContext.getInstance("TLS",Conscrypt.newProvider()):SSLContext.getInstance("TLS");KeyStore ks=KeyStore.getInstance(KeyStore.getDefaultType());ks.load(null,null);try(InputStream root=context.getAssets().open("isrgrootx1.pem")){ks.setCertificateEntry("isrg-root-x1",CertificateFactory.getInstance("X.509").generateCertificate(root));}TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());tmf.init(ks);tls.init(null,tmf.getTrustManagers(),null);c.setSSLSocketFactory(new TLS12(tls.getSocketFactory()));c.setRequestProperty("User-Agent","Syrania-Android/1.0 (private weather display)");try{int status=c.getResponseCode();if(status!=200)throw new IOException("Wetterdienst HTTP "+status);return read(c.getInputStream(),256*1024);}finally{c.disconnect();}}
    /**
     * Restricts every created SSL socket to TLSv1.2; the layered overload also sets the SNI
     * hostname on Conscrypt sockets.
     */
    static class TLS12 extends SSLSocketFactory{final SSLSocketFactory base;TLS12(SSLSocketFactory b){base=b;}Socket use(Socket s){if(s instanceof SSLSocket)((SSLSocket)s).setEnabledProtocols(new String[]{"TLSv1.2"});return s;}@Override public String[] getDefaultCipherSuites(){return base.getDefaultCipherSuites();}@Override public String[] getSupportedCipherSuites(){return base.getSupportedCipherSuites();}@Override public Socket createSocket(Socket s,String h,int p,boolean auto)throws IOException{Socket created=use(base.createSocket(s,h,p,auto));SSLSocket socket=(SSLSocket)created;if(Conscrypt.isConscrypt(socket))Conscrypt.setHostname(socket,h);return created;}@Override public Socket createSocket(String h,int p)throws IOException{return use(base.createSocket(h,p));}@Override public Socket createSocket(String h,int p,InetAddress a,int lp)throws IOException{return use(base.createSocket(h,p,a,lp));}@Override public Socket createSocket(InetAddress a,int p)throws IOException{return use(base.createSocket(a,p));}@Override public Socket createSocket(InetAddress a,int p,InetAddress la,int lp)throws IOException{return use(base.createSocket(a,p,la,lp));}}
}
