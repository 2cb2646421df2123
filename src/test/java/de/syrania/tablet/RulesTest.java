/*
 * Tests the pure rules under the app as plain JUnit, with no activity involved. They cover Core's
 * timer arithmetic, stations, data freshness, sun times, day phases, event windows, coordinate
 * checks and moon phase. They also cover the surprise slots and shuffles, JourneyMotion's start
 * and finish positions, the horse sprite frames and RemoteServer's line reader. Each test feeds
 * fixed inputs and compares the results against worked values, so a changed constant in those
 * classes shows up here.
 */
package de.syrania.tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;

import org.junit.Test;

/** The rules that the jobs rest on, in pure calculation. */
public class RulesTest {
    /**
     * Turns an ISO-8601 instant ending in Z into epoch milliseconds.
     */
    static long at(String instant) { return Instant.parse(instant).toEpochMilli(); }

    @Test public void elapsedAddsRunningTimeAndClampsToTwoMinutes() {
        // When running, the span from the start to now is added: 10000 + (6000 − 1000) = 15000.
        // When not running, the sum stays at 10000.
        assertEquals(15000, Core.elapsed(10000, 1000, true, 6000));
        assertEquals(10000, Core.elapsed(10000, 1000, false, 6000));
        // A start later than now adds nothing, and 10000 + 200000 is clamped to 120000.
        assertEquals(10000, Core.elapsed(10000, 9000, true, 6000));
        assertEquals(120000, Core.elapsed(10000, 0, true, 200000));
    }

    @Test public void stationsLastThirtySecondsUpToTheThird() {
        // Stations advance every 30000 ms and stop at 3: 29999 gives 0, 30000 gives 1, and 95000
        // and 120000 both give 3.
        int[] stations = Arrays.stream(new long[]{0, 29999, 30000, 95000, 120000}).mapToInt(Core::station).toArray();
        assertArrayEquals(new int[]{0, 0, 1, 3, 3}, stations);
    }

    @Test public void dataIsUsableForADayAndUpToFiveMinutesAhead() {
        long now = at("2026-12-16T12:00:00Z");
        // A timestamp of 0 is never usable. Data 4 minutes ahead is usable but 6 minutes ahead is
        // not; data exactly 24 h old is still usable, one millisecond older is not.
        assertFalse(Core.usable(0, now));
        assertTrue(Core.usable(now + 4 * 60000, now));
        assertFalse(Core.usable(now + 6 * 60000, now));
        assertTrue(Core.usable(now - 24 * 3600000L, now));
        assertFalse(Core.usable(now - 24 * 3600000L - 1, now));
    }

    @Test public void sunTimesFollowTheSeasonsAndGiveNoneInPolarDayAndNight() {
        // Index 0 is sunrise, 1 is solar noon and 2 is sunset, each expected within 5 minutes.
        long[] summer = Core.sunTimes(at("2026-06-21T12:00:00Z"), 51.3397, 12.3731);
        long[] winter = Core.sunTimes(at("2026-12-21T12:00:00Z"), 51.3397, 12.3731);
        assertEquals(at("2026-06-21T02:56:00Z"), summer[0], 5 * 60000);
        assertEquals(at("2026-06-21T19:33:00Z"), summer[2], 5 * 60000);
        assertEquals(at("2026-12-21T07:10:00Z"), winter[0], 5 * 60000);
        assertEquals(at("2026-12-21T11:14:00Z"), winter[1], 5 * 60000);
        // At latitude 78 the sun neither rises nor sets near the solstices, so rise and set come
        // back as 0. Noon is still expected near 11:00 UTC, which is 12 minus 15° / 15° per hour.
        long[] polarDay = Core.sunTimes(at("2026-06-21T12:00:00Z"), 78, 15);
        long[] polarNight = Core.sunTimes(at("2026-12-21T12:00:00Z"), 78, 15);
        assertEquals(0, polarDay[0] + polarDay[2] + polarNight[0] + polarNight[2]);
        assertEquals(at("2026-06-21T11:00:00Z"), polarDay[1], 10 * 60000);
    }

    @Test public void phaseSplitsDaylightOrFallsBackToTheHour() {
        long rise = 1000000, set = rise + 1000000;
        // With 1000000 ms of daylight, times before the rise and at the set give 5. The fractions
        // 0.1, 0.2, 0.5, 0.7 and 0.9 of the daylight give phases 0 to 4.
        int[] bySun = Arrays.stream(new long[]{rise - 1, rise + 100000, rise + 200000, rise + 500000, rise + 700000, rise + 900000, set})
            .mapToInt(now -> Core.phase(now, rise, set, 12)).toArray();
        assertArrayEquals(new int[]{5, 0, 1, 2, 3, 4, 5}, bySun);
        // When rise and set are 0, the phase comes from the hour: 5 and 21 give 5, 7 gives 0, 9
        // gives 1, 12 gives 2, 16 gives 3 and 19 gives 4.
        int[] byHour = Arrays.stream(new int[]{5, 7, 9, 12, 16, 19, 21}).map(hour -> Core.phase(rise, 0, 0, hour)).toArray();
        assertArrayEquals(new int[]{5, 0, 1, 2, 3, 4, 5}, byHour);
        // A set earlier than the rise is expected to give 2, the same as hour 12.
        assertEquals(2, Core.phase(rise, set, rise, 12));
    }

    @Test public void eventProgressRunsInsideItsWindowOnly() {
        // Time wraps by the second argument: −1 becomes 9 of 10, giving 0.9.
        assertEquals(0.9, Core.eventProgress(-1, 10, 0, 10), 1e-9);
        // 59000 wraps by 47000 to 12000, the window's start, which gives 0. 12700 is 700 of 1400
        // into the window, which gives 0.5.
        assertEquals(0, Core.eventProgress(47000 + 12000, 47000, 12000, 1400), 1e-9);
        assertEquals(0.5, Core.eventProgress(12700, 47000, 12000, 1400), 1e-9);
        // 13400 is the window's exclusive end and 11999 lies before it, so both give −1.
        assertEquals(-1, Core.eventProgress(13400, 47000, 12000, 1400), 1e-9);
        assertEquals(-1, Core.eventProgress(11999, 47000, 12000, 1400), 1e-9);
    }

    @Test public void coordinatesMustBeFiniteDegreesInRange() {
        // Both bounds are inclusive; any value just beyond them fails, and so do NaN and infinity.
        assertTrue(Core.coordinates(90, -180) && Core.coordinates(-90, 180));
        assertFalse(Core.coordinates(90.0001, 0) || Core.coordinates(0, -180.0001));
        assertFalse(Core.coordinates(Double.NaN, 0) || Core.coordinates(0, Double.POSITIVE_INFINITY));
    }

    @Test public void moonPhaseMatchesKnownQuartersAndFullMoon() {
        // A new moon may come out just below 1 or just above 0, so both ends of the range are
        // accepted.
        double newMoon = Core.moon(at("2024-01-11T11:57:00Z"));
        assertTrue(newMoon < 0.02 || newMoon > 0.98);
        assertEquals(0.25, Core.moon(at("2024-01-18T03:52:00Z")), 0.02);
        assertEquals(0.5, Core.moon(at("2024-01-25T17:54:00Z")), 0.02);
        assertEquals(0.75, Core.moon(at("2024-02-02T23:18:00Z")), 0.02);
    }

    @Test public void surpriseSlotsAndProgressLeaveTheFirstSlotAndTheGapsEmpty() {
        // Slots are 30 s wide and counted from the second one: below 30000 and from 120000 there
        // is no slot (−1), and both 90000 and 119999 fall in slot 2.
        assertArrayEquals(new int[]{-1, 0, 2, 2, -1}, Arrays.stream(new long[]{29999, 30000, 90000, 119999, 120000}).mapToInt(Surprises::slot).toArray());
        // Progress is the time into the slot divided by 24000: 70000 is 10000 into slot 1. 54000
        // is 24000 into slot 0, already past the window, so it gives −1.
        assertEquals(10000 / 24000f, Surprises.progress(70000), 1e-6);
        assertEquals(-1, Surprises.progress(54000), 0);
        Surprises surprises = new Surprises(7);
        // Seed 7 fixes the shuffle. 55000 lies in a gap between windows, so there is no choice; 5
        // s into each slot, the choice is that slot's day or night entry.
        assertEquals(-1, surprises.choice(false, 55000));
        for (int slot = 0; slot < 3; slot++) {
            assertEquals(surprises.day[slot], surprises.choice(false, 35000 + slot * 30000L));
            assertEquals(surprises.night[slot], surprises.choice(true, 35000 + slot * 30000L));
        }
    }

    @Test public void everyShuffleKeepsItsPoolAndAnOddVisitorInTheFirstThree() {
        // For seeds 0 to 299, each shuffled list must be a permutation of its pool, and at least
        // one of its first three entries must be COW or higher.
        for (long seed = 0; seed < 300; seed++) {
            Surprises surprises = new Surprises(seed);
            for (int[][] pair : new int[][][]{{surprises.day, Surprises.DAY_POOL}, {surprises.night, Surprises.NIGHT_POOL}}) {
                int[] sorted = pair[0].clone(), pool = pair[1].clone();
                Arrays.sort(sorted); Arrays.sort(pool);
                assertArrayEquals(pool, sorted);
                assertTrue(Math.max(pair[0][0], Math.max(pair[0][1], pair[0][2])) >= Surprises.COW);
            }
        }
    }

    @Test public void journeyStartsAtItsMarksAndStopsAtTheFinishLine() {
        JourneyMotion start = new JourneyMotion();
        // Sampling before the start stays at the starting marks, with progress 0 and the motion
        // stopped.
        start.sample(-500);
        assertTrue(start.stopped);
        assertEquals(0, start.progress, 0);
        // trainLeft(307) gives 160 at the start and 732 − 307 = 425 at the finish.
        assertEquals(160, start.trainLeft(307), 0.01);
        assertEquals(558.1, start.shaunX, 0.1);
        assertEquals(371.3, start.horseX, 0.1);
        JourneyMotion stop = new JourneyMotion();
        // At 118000 the journey already has progress 1 and is stopped, which is 2 s before the
        // two-minute round ends.
        stop.sample(118000);
        assertTrue(stop.stopped);
        assertEquals(1, stop.progress, 0);
        assertEquals(732 - 307, stop.trainLeft(307), 0.01);
        assertEquals(0, stop.trainSpeed(307), 0);
        assertEquals(820, stop.shaunX, 0.01);
        assertEquals(660, stop.bitzerX, 0.01);
        assertEquals(660, stop.horseX, 0.01);
        assertEquals(820, stop.secondHorseX, 0.01);
        assertEquals(JourneyMotion.BUFFER_SCREEN, stop.bufferX, 0.01);
        assertEquals(JourneyMotion.FINISH_SCREEN, stop.finishX, 0.01);
        // The two frame indices must add up to 0 at the finish.
        assertEquals(0, stop.shaunFrame + stop.bitzerFrame);
    }

    @Test public void horseFrameStartsEachStrideAtTwoAndScalesWithHeight() {
        // At height 344 a stride spans 184. An offset of 0 gives 2, three quarters of a stride
        // gives 0, and −¼ of a stride gives the same 0.
        assertEquals(2, HorseSprites.frame(3, 0, 344));
        assertEquals(0, HorseSprites.frame(3, 184 * 0.75f, 344));
        // Halving the height to 172 halves the stride, so 46 is half a stride and gives 6. A first
        // argument of 7 is rejected.
        assertEquals(6, HorseSprites.frame(3, 46, 172));
        assertEquals(0, HorseSprites.frame(3, -184 * 0.25f, 344));
        assertThrows(IllegalArgumentException.class, () -> HorseSprites.frame(7, 0, 100));
    }

    @Test public void remoteLinesEndAtLineFeedAndStopPast4096Bytes() throws IOException {
        InputStream request = new ByteArrayInputStream("GET / HTTP/1.1\r\nHost: x\nrest".getBytes(StandardCharsets.UTF_8));
        // A line ends at \n and a \r before it is dropped, so Host: x is read even without \r.
        assertEquals("GET / HTTP/1.1", RemoteServer.line(request));
        assertEquals("Host: x", RemoteServer.line(request));
        // A final line with no terminator is still returned.
        assertEquals("rest", RemoteServer.line(request));
        char[] longest = new char[4096];
        Arrays.fill(longest, 'a');
        // 4096 characters are accepted, and one more character throws IOException.
        assertEquals(4096, RemoteServer.line(new ByteArrayInputStream((new String(longest) + "\n").getBytes(StandardCharsets.UTF_8))).length());
        assertThrows(IOException.class, () -> RemoteServer.line(new ByteArrayInputStream((new String(longest) + "a\n").getBytes(StandardCharsets.UTF_8))));
    }
}
