/*
 * Stand-in for the Open-Meteo forecast server, which the build machines cannot reach. It serves
 * GET /v1/forecast over HTTPS on 127.0.0.1 (port 443 unless given as the first argument) with its
 * own certificate for api.open-meteo.com from keystore.p12 beside this file; the app's JVM reaches
 * it through the hosts file beside it (-Djdk.net.hosts.file). The keystore path may be the second
 * argument. It answers the fields that WeatherStore.fetch asks for, in unix time, with values
 * computed from the coordinates and the clock: sunrise and sunset from the sunrise equation,
 * temperature from latitude, season and hour, and the rest derived from those.
 * Run: java stubs/open-meteo/OpenMeteo.java (as root for 443).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OpenMeteo {
    static final List<String> CURRENT = List.of("temperature_2m", "relative_humidity_2m", "weather_code", "cloud_cover",
            "precipitation", "rain", "snowfall", "wind_speed_10m", "is_day");
    static final List<String> HOURLY = List.of("precipitation_probability");
    static final List<String> DAILY = List.of("sunrise", "sunset", "temperature_2m_min", "temperature_2m_max",
            "precipitation_probability_max", "weather_code");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        char[] password = "syrania".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args.length > 1 ? args[1] : "stubs/open-meteo/keystore.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/forecast", OpenMeteo::forecast);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Open-Meteo stand-in on https://api.open-meteo.com:" + port + "/v1/forecast");
    }

    static void forecast(HttpExchange exchange) throws java.io.IOException {
        int status = 200; String body;
        try {
            if (!exchange.getRequestMethod().equals("GET")) throw new IllegalArgumentException("Only GET is served");
            body = answer(query(exchange.getRequestURI().getRawQuery()), System.currentTimeMillis() / 1000);
        } catch (IllegalArgumentException e) {
            status = 400; body = "{\"error\":true,\"reason\":\"" + e.getMessage().replace("\"", "'") + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static double number(Map<String, String> query, String name, double limit) {
        String value = query.get(name);
        if (value == null) throw new IllegalArgumentException("Parameter '" + name + "' is required");
        double parsed;
        try { parsed = Double.parseDouble(value); } catch (NumberFormatException e) { throw new IllegalArgumentException("Parameter '" + name + "' is not a number"); }
        if (!(Math.abs(parsed) <= limit)) throw new IllegalArgumentException(name + " must be in range of -" + (int) limit + " to " + (int) limit);
        return parsed;
    }

    static String[] fields(Map<String, String> query, String name, List<String> known) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) return new String[0];
        String[] names = value.split(",");
        // Only these few variables are known here, and any other name gives a 400. The real
        // service accepts many more variable names.
        for (String field : names) if (!known.contains(field)) throw new IllegalArgumentException("Unknown " + name + " variable " + field);
        return names;
    }

    /** The whole answer for a query at the unix time now. */
    static String answer(Map<String, String> query, long now) {
        double lat = number(query, "latitude", 90), lon = number(query, "longitude", 180);
        int days = query.containsKey("forecast_days") ? (int) number(query, "forecast_days", 16) : 7;
        if (days < 1) throw new IllegalArgumentException("forecast_days must be in range of 1 to 16");
        String[] current = fields(query, "current", CURRENT), hourly = fields(query, "hourly", HOURLY), daily = fields(query, "daily", DAILY);
        // The place keeps the solar zone of its longitude, in whole hours.
        long offset = Math.round(lon / 15) * 3600, midnight = Math.floorDiv(now + offset, 86400) * 86400 - offset;
        // The real service's answer also holds fields such as generationtime_ms, elevation and the
        // unit objects, which are absent here.
        StringBuilder out = new StringBuilder(String.format(Locale.ROOT,
                "{\"latitude\":%.4f,\"longitude\":%.4f,\"utc_offset_seconds\":%d,\"timezone\":\"GMT%+d\"",
                lat, lon, offset, offset / 3600));
        if (current.length > 0) {
            Hour hour = new Hour(lat, lon, now - now % 900);
            // Times are always unix seconds, whatever timeformat asks for. The real service sends
            // ISO 8601 strings unless timeformat=unixtime is given.
            out.append(",\"current\":{\"time\":").append(hour.time).append(",\"interval\":900");
            for (String field : current) out.append(",\"").append(field).append("\":").append(hour.value(field));
            out.append('}');
        }
        if (hourly.length > 0) {
            StringBuilder times = new StringBuilder(), rain = new StringBuilder();
            for (int i = 0; i < days * 24; i++) {
                Hour hour = new Hour(lat, lon, midnight + i * 3600L);
                times.append(i == 0 ? "" : ",").append(hour.time);
                rain.append(i == 0 ? "" : ",").append(hour.value("precipitation_probability"));
            }
            out.append(",\"hourly\":{\"time\":[").append(times).append("],\"precipitation_probability\":[").append(rain).append("]}");
        }
        if (daily.length > 0) {
            Map<String, StringBuilder> columns = new HashMap<>();
            for (String field : daily) columns.put(field, new StringBuilder());
            StringBuilder times = new StringBuilder();
            for (int d = 0; d < days; d++) {
                Day day = new Day(lat, lon, midnight + d * 86400L);
                times.append(d == 0 ? "" : ",").append(day.start);
                for (String field : daily) columns.get(field).append(d == 0 ? "" : ",").append(day.value(field));
            }
            out.append(",\"daily\":{\"time\":[").append(times).append(']');
            for (String field : daily) out.append(",\"").append(field).append("\":[").append(columns.get(field)).append(']');
            out.append('}');
        }
        return out.append('}').toString();
    }

    /** Temperature in °C from latitude, season and the hour of local solar time. */
    static double temperature(double lat, double lon, long time) {
        double dayOfYear = (time / 86400.0) % 365.2422 - 0.1;    // 0 near 1 January
        double season = Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.2422) * Math.signum(lat);
        double solarHour = ((time + lon * 240) % 86400 + 86400) % 86400 / 3600.0;
        return 28 - 0.45 * Math.abs(lat) + 0.22 * Math.abs(lat) * season + 4.5 * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
    }

    /** Sunrise and sunset in unix seconds for the day around time; both 0 without a crossing. */
    static long[] sun(double lat, double lon, long time) {
        double rad = Math.PI / 180, n = Math.floor(time / 86400.0 + 2440587.5 - 2451545.0 + lon / 360 + 0.5);
        double meanTime = n - lon / 360;
        double anomaly = (357.5291 + 0.98560028 * meanTime) % 360 * rad;
        double centre = 1.9148 * Math.sin(anomaly) + 0.02 * Math.sin(2 * anomaly) + 0.0003 * Math.sin(3 * anomaly);
        double ecliptic = (anomaly / rad + centre + 180 + 102.9372) % 360 * rad;
        double transit = 2451545.0 + meanTime + 0.0053 * Math.sin(anomaly) - 0.0069 * Math.sin(2 * ecliptic);
        double declination = Math.asin(Math.sin(ecliptic) * Math.sin(23.4397 * rad));
        double cosHour = (Math.sin(-0.833 * rad) - Math.sin(lat * rad) * Math.sin(declination)) / (Math.cos(lat * rad) * Math.cos(declination));
        if (cosHour < -1 || cosHour > 1) return new long[]{0, 0};
        double half = Math.acos(cosHour) / (2 * Math.PI);
        return new long[]{Math.round((transit - half - 2440587.5) * 86400), Math.round((transit + half - 2440587.5) * 86400)};
    }

    /** One hour's weather: humidity from the day's low as dew point, clouds and rain from humidity. */
    static final class Hour {
        final long time; final double temperature, humidity, cloud, precipitation, wind; final int probability;
        final boolean day;

        Hour(double lat, double lon, long time) {
            this.time = time;
            temperature = temperature(lat, lon, time);
            // The day's low comes at 3 h local solar time.
            double low = temperature(lat, lon, time - ((time + (long) (lon * 240)) % 86400 + 86400) % 86400 + 3 * 3600);
            double dew = Math.min(low, temperature) - 1.5;
            humidity = Math.min(100, 100 * Math.exp(17.625 * dew / (243.04 + dew)) / Math.exp(17.625 * temperature / (243.04 + temperature)));
            cloud = Math.max(0, Math.min(100, (humidity - 45) * 1.8));
            probability = (int) Math.max(0, Math.min(100, Math.round((cloud - 60) * 2 + humidity - 85)));
            precipitation = probability >= 50 ? Math.round((probability - 40) / 4.0) / 10.0 : 0;
            wind = 6 + 0.15 * Math.abs(lat) + 0.5 * (temperature - low);
            long[] sun = sun(lat, lon, time);
            // Without a crossing it is polar day in the hemisphere's summer and polar night otherwise.
            day = sun[0] == 0 ? Math.signum(lat) * Math.cos(2 * Math.PI * ((time / 86400.0) % 365.2422 - 172) / 365.2422) > 0
                    : time >= sun[0] && time < sun[1];
        }

        int code() {
            if (precipitation > 0) return temperature <= 0.5 ? (precipitation < 1 ? 71 : 73) : (precipitation < 1 ? 61 : 63);
            if (humidity >= 98) return 45;
            return cloud < 20 ? 0 : cloud < 50 ? 1 : cloud < 80 ? 2 : 3;
        }

        String value(String field) {
            switch (field) {
                case "temperature_2m": return format(temperature);
                case "relative_humidity_2m": return "" + Math.round(humidity);
                case "weather_code": return "" + code();
                case "cloud_cover": return "" + Math.round(cloud);
                case "precipitation": return format(precipitation);
                case "rain": return format(temperature > 0.5 ? precipitation : 0);
                case "snowfall": return format(temperature <= 0.5 ? precipitation * 0.7 : 0);
                case "wind_speed_10m": return format(wind);
                case "is_day": return day ? "1" : "0";
                default: return "" + probability;
            }
        }
    }

    /** One day from local midnight: its sun times and the range of its hours. */
    static final class Day {
        final long start; final long[] sun; double min = 99, max = -99; int probability, code;

        Day(double lat, double lon, long start) {
            this.start = start;
            sun = sun(lat, lon, start + 43200);
            for (int h = 0; h < 24; h++) {
                Hour hour = new Hour(lat, lon, start + h * 3600L);
                min = Math.min(min, hour.temperature); max = Math.max(max, hour.temperature);
                probability = Math.max(probability, hour.probability); code = Math.max(code, hour.code());
            }
        }

        String value(String field) {
            switch (field) {
                case "sunrise": return "" + (sun[0] == 0 ? start : sun[0]);
                case "sunset": return "" + (sun[1] == 0 ? start : sun[1]);
                case "temperature_2m_min": return format(min);
                case "temperature_2m_max": return format(max);
                case "precipitation_probability_max": return "" + probability;
                default: return "" + code;
            }
        }
    }

    static String format(double value) { return String.format(Locale.ROOT, "%.1f", value); }
}
