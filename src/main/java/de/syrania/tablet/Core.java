/*
 * Stateless arithmetic for a 120-second run, timestamp checks and sky state. The clock methods
 * take epoch milliseconds and return clamped values. The astronomy methods share one set of solar
 * formulas that work in days counted from Julian date 2451545.0. sunTimes feeds phase, which reads
 * a zero sunrise as "no crossing" and falls back to the hour. moon's 0..1 result is the input
 * moonLit expects. No method keeps state, so calls can come in any order.
 */
package de.syrania.tablet;

/** Pure calculation helpers for the tablet UI. */
public final class Core {
    public static final long DURATION = 120_000L;

    /**
     * Adds the time since startElapsed to start only while running, and ignores a now earlier than
     * startElapsed. It then clamps into 0..DURATION. E.g. start 10,000 with 5,000 ms since
     * startElapsed gives 15,000, and anything past 120,000 stays 120,000.
     */
    public static long elapsed(long start, long startElapsed, boolean running, long now) {
        long result = start + (running ? Math.max(0L, now - startElapsed) : 0L);
        return Math.max(0L, Math.min(DURATION, result));
    }

    /**
     * Splits the run into 30-second steps capped at 3, so 0..29,999 is 0, 60,000 is 2, and both
     * 90,000 and 120,000 are 3. Negative input counts as 0.
     */
    public static int station(long elapsed) {
        return Math.min(3, (int) (Math.max(0L, elapsed) / 30_000));
    }

    /**
     * Accepts a positive timestamp that is at most five minutes ahead of now and at most 24 hours
     * behind it. E.g. one taken 25 hours ago fails the second test.
     */
    public static boolean usable(long timestamp, long now) {
        if (timestamp <= 0L || now < timestamp - 5 * 60_000L) return false;
        return now - timestamp <= 24 * 60 * 60_000L;
    }

    /** Lunar phase (0..1) from a low-precision ephemeris. */
    public static double moon(long now) {
        final double rad = Math.PI / 180.0;
        final double e = rad * 23.4397;
        // Milliseconds become fractional days since the Unix epoch, then shift by the Julian dates
        // 2440587.5 and 2451545.0 so that d counts from the latter.
        double d = now / 86_400_000.0 + 2_440_587.5 - 2_451_545.0;
        double sunM = rad * (357.5291 + 0.98560028 * d);
        double sunC = rad * (1.9148 * Math.sin(sunM)
                + 0.02 * Math.sin(2.0 * sunM)
                + 0.0003 * Math.sin(3.0 * sunM));
        double sunL = sunM + sunC + rad * 102.9372 + Math.PI;
        double sunRa = Math.atan2(Math.sin(sunL) * Math.cos(e), Math.cos(sunL));
        double sunDec = Math.asin(Math.sin(e) * Math.sin(sunL));

        double mm = rad * (134.963 + 13.064993 * d);
        double moonL = rad * (218.316 + 13.176396 * d) + 6.289 * rad * Math.sin(mm);
        double moonB = 5.128 * rad * Math.sin(rad * (93.272 + 13.229350 * d));
        double moonRa = Math.atan2(Math.sin(moonL) * Math.cos(e) - Math.tan(moonB) * Math.sin(e),
                Math.cos(moonL));
        double moonDec = Math.asin(Math.sin(moonB) * Math.cos(e)
                + Math.cos(moonB) * Math.sin(e) * Math.sin(moonL));
        double earthMoon = 385_001.0 - 20_905.0 * Math.cos(mm);
        double earthSun = 149_598_000.0;
        double sinDec = Math.sin(sunDec) * Math.sin(moonDec)
                + Math.cos(sunDec) * Math.cos(moonDec) * Math.cos(sunRa - moonRa);
        // The clamp keeps rounding error from pushing acos outside its domain, which would yield
        // NaN.
        double angle = Math.acos(Math.max(-1.0, Math.min(1.0, sinDec)));
        double phaseAngle = Math.atan2(earthSun * Math.sin(angle),
                earthMoon - earthSun * Math.cos(angle));
        double bearing = Math.atan2(Math.cos(sunDec) * Math.sin(sunRa - moonRa),
                Math.sin(sunDec) * Math.cos(moonDec)
                        - Math.cos(sunDec) * Math.sin(moonDec) * Math.cos(sunRa - moonRa));
        // phaseAngle lies in 0..π, so waxing lies in -π/2..π/2 and the result in 0..1. A phase
        // angle of 0 gives 0.5, π gives 0 or 1 depending on the bearing's sign, and π/2 with a
        // negative bearing gives 0.25.
        double waxing = phaseAngle * 0.5 * (bearing < 0 ? -1 : 1);
        return 0.5 + waxing / Math.PI;
    }

    /** Sun altitude and azimuth in radians. */
    public static double[] sunPosition(long now, double latitude, double longitude) {
        final double rad = Math.PI / 180.0;
        final double e = rad * 23.4397;
        double d = now / 86_400_000.0 + 2_440_587.5 - 2_451_545.0;
        double m = rad * (357.5291 + 0.98560028 * d);
        double c = rad * (1.9148 * Math.sin(m)
                + 0.02 * Math.sin(2.0 * m)
                + 0.0003 * Math.sin(3.0 * m));
        double l = m + c + rad * 102.9372 + Math.PI;
        double dec = Math.asin(Math.sin(e) * Math.sin(l));
        double ra = Math.atan2(Math.sin(l) * Math.cos(e), Math.cos(l));
        double lst = rad * (280.16 + 360.9856235 * d + longitude);
        double hour = lst - ra;
        double phi = latitude * rad;
        double altitude = Math.asin(Math.sin(phi) * Math.sin(dec)
                + Math.cos(phi) * Math.cos(dec) * Math.cos(hour));
        // atan2 returns -π..π, so adding π moves the azimuth into 0..2π.
        double azimuth = Math.atan2(Math.sin(hour),
                Math.cos(hour) * Math.sin(phi) - Math.tan(dec) * Math.cos(phi)) + Math.PI;
        return new double[]{altitude, azimuth};
    }

    /** Sunrise, solar noon and sunset; rise and set are 0 when the sun does not cross the horizon. */
    public static long[] sunTimes(long day, double latitude, double longitude) {
        final double rad = Math.PI / 180.0;
        final double e = rad * 23.4397;
        // Sun altitude at rise and set, -0.833 degrees.
        final double h = -0.014538592669112765;
        double west = -longitude * rad / (2 * Math.PI);
        // Adding 0.5 before floor rounds the day count to the nearest whole day.
        double n = Math.floor(day / 86_400_000.0 + 2_440_587.5 - 2_451_545.0
                - 0.0009 - west + 0.5);
        double transit = west + 0.0009 + n;
        double m = rad * (357.5291 + 0.98560028 * transit);
        double c = rad * (1.9148 * Math.sin(m) + 0.02 * Math.sin(2.0 * m)
                + 0.0003 * Math.sin(3.0 * m));
        double l = m + c + rad * 102.9372 + Math.PI;
        double dec = Math.asin(Math.sin(e) * Math.sin(l));
        double solar = transit + 2_451_545.0 + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2.0 * l);
        double cosineHour = (Math.sin(h) - Math.sin(latitude * rad) * Math.sin(dec))
                / (Math.cos(latitude * rad) * Math.cos(dec));
        long noonMs = Math.round((solar - 2_440_587.5) * 86_400_000.0);
        // When cosineHour leaves -1..1, the sun stays above or below h all day. Rise and set are
        // then 0, which phase treats as missing times.
        if (cosineHour < -1.0 || cosineHour > 1.0) return new long[]{0L, noonMs, 0L};
        // half is the hour angle as a fraction of a day. E.g. cosineHour 0 gives π/2, a quarter
        // day, so rise and set fall 21,600,000 ms either side of noon.
        long half = Math.round(Math.acos(cosineHour) / (2 * Math.PI) * 86_400_000.0);
        return new long[]{noonMs - half, noonMs, noonMs + half};
    }

    /**
     * Lit fraction from moon's 0..1 result: 0 and 1 give 0, 0.25 gives 0.5, and 0.5 gives 1.
     */
    public static double moonLit(double phase) {
        return (1.0 - Math.cos(phase * 2.0 * Math.PI)) * 0.5;
    }

    /** Cyclic 0..1 progress inside one activity window; negative means inactive. */
    public static double eventProgress(long now, long period, long offset, long duration) {
        // The double modulo keeps tod in 0..period-1 even for negative now; e.g. -45,000 with
        // period 60,000 becomes 15,000. period must be positive, since zero throws on the long
        // modulo.
        long tod = ((now % period) + period) % period;
        // With offset 10,000 and duration 20,000, tod 15,000 yields 0.25. A window that reaches
        // past period does not wrap to the start.
        if (tod < offset || tod >= offset + duration) return -1.0;
        return (tod - offset) / (double) duration;
    }

    /** Day phase 0..4 from the sun times, or from the hour without them; 5 outside daylight. */
    public static int phase(long now, long sunrise, long sunset, int hour) {
        // Sun times are used only when sunrise is nonzero and before sunset, so sunTimes' zero
        // rise and set fall through to the hour rule. E.g. halfway through daylight gives fraction
        // 0.5 and phase 2.
        if (sunrise > 0L && sunset > sunrise) {
            if (now < sunrise || now >= sunset) return 5;
            double day = (now - sunrise) / (double) (sunset - sunrise);
            if (day < 0.12) return 0;
            if (day < 0.34) return 1;
            if (day < 0.62) return 2;
            if (day < 0.84) return 3;
            return 4;
        }
        // Without sun times, hours 6 through 20 map to phases 0..4 and any other hour maps to 5.
        if (hour >= 6 && hour < 21) {
            if (hour < 8) return 0;
            if (hour < 11) return 1;
            if (hour < 15) return 2;
            if (hour < 18) return 3;
            return 4;
        }
        return 5;
    }

    /**
     * Rejects NaN and infinite values and anything beyond ±90 latitude or ±180 longitude. The
     * bounds themselves are accepted.
     */
    public static boolean coordinates(double latitude, double longitude) {
        return !Double.isNaN(latitude) && !Double.isInfinite(latitude)
                && !Double.isNaN(longitude) && !Double.isInfinite(longitude)
                && Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0;
    }
}
