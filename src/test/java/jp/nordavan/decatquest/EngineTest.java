/*
 * Checks the native engine through Engine's three static calls: create from a text model, frame at
 * a time in milliseconds, and destroy. Each test builds its own model string and reads actor
 * positions from fixed frame slots. Together they cover staying on the stage, the it closing in
 * and touching, goals being reached, deterministic frames, and rejected models.
 */
package jp.nordavan.decatquest;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native engine's rules, through Engine (under Robolectric, as its library loads once per class loader). */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private static long create(String model) { return Engine.create(model.getBytes(StandardCharsets.US_ASCII)); }

    /**
     * Floor distance between actors a and b, using x at 18 + 6a and z at 20 + 6a.
     */
    private static double gap(float[] f, int a, int b) { return Math.hypot(f[18 + a * 6] - f[18 + b * 6], f[20 + a * 6] - f[20 + b * 6]); }

    @Test public void threeActorsStayInsideTheStage() {
        long engine = create("16 10 0\nE5483E -5 -2\n3F7FE0 5 -3\nF2C438 0 3\n");
        for (int ms = 0; ms <= 21000; ms += 250) {
            float[] f = Engine.frame(engine, ms);
            assertEquals(3, f[0], 0);
            assertEquals(18, f[2], 0);
            assertEquals(21, f[3], 0);
            // The length depends on the actor count and on f[1], growing by 7 for each unit of
            // f[1].
            assertEquals(18 + 3 * 6 + 7 * f[1] + 18 * 12, f.length, 0);
            // A 16×10 stage centred on the origin bounds x to ±8 and z to ±5.
            for (int a = 0; a < 3; a++) assertTrue(Math.abs(f[18 + a * 6]) <= 8 && Math.abs(f[20 + a * 6]) <= 5);
        }
        // Index 29 is 18 + 1·6 + 5, the sixth value of actor 1's slot; 0x3F7FE0 fits exactly in a
        // float.
        assertEquals(0x3F7FE0, Engine.frame(engine, 0)[29], 0);
        Engine.destroy(engine);
    }

    @Test public void theItClosesInAndItsTouchShows() {
        long engine = create("40 10 0\nE5483E -4 0\n3F7FE0 4 0\n");
        float[] start = Engine.frame(engine, 0), later = Engine.frame(engine, 8000);
        assertTrue(gap(later, 0, 1) < gap(start, 0, 1));
        int touched = -1;
        // Scans in 100 ms steps for the first frame whose f[1] is 1.
        for (int ms = 0; ms <= 21000 && touched < 0; ms += 100) if (Engine.frame(engine, ms)[1] == 1) touched = ms;
        assertTrue(touched > 0);
        float[] touch = Engine.frame(engine, touched);
        assertEquals(1, touch[18 + 2 * 6 + 6], 0);
        assertTrue(gap(touch, 0, 1) < 1.2);
        float[] resting = Engine.frame(engine, touched + 900);
        assertEquals(1, resting[1], 0);
        // After 900 ms more, the it's position has not changed.
        assertArrayEquals(new float[]{touch[18], touch[20]}, new float[]{resting[18], resting[20]}, 0);
        Engine.destroy(engine);
    }

    @Test public void anActorWithAGoalStandsThereByTheEnd() {
        // Actor 0 has the goal (6, 4) and actor 1 is the it.
        long engine = create("16 10 1\nE5483E 0 0 6 4\n3F7FE0 5 -3\n");
        float[] end = Engine.frame(engine, 21000);
        assertEquals(6, end[18], 1e-4);
        assertEquals(4, end[20], 1e-4);
        // Equal frames at 20 s and 21 s show the actor is already standing still by 20 s.
        assertArrayEquals(end, Engine.frame(engine, 20000), 0);
        Engine.destroy(engine);
    }

    @Test public void theSameTimeGivesTheSameFrame() {
        long engine = create("16 10 2\nE5483E -5 -2\n3F7FE0 5 -3\nF2C438 0 3\n");
        float[] first = Engine.frame(engine, 7300);
        Engine.frame(engine, 15000);
        // A frame depends only on its time, not on which frames were asked for before.
        assertArrayEquals(first, Engine.frame(engine, 7300), 0);
        Engine.destroy(engine);
    }

    @Test public void unreadableDataGivesNoEngine() {
        assertEquals(0, Engine.create(null));
        // The bad models include a header without actor lines, an it index 2 with only one actor,
        // and an actor line with one coordinate.
        for (String bad : new String[]{"", "abc", "16 10 0\n", "16 10 2\nE5483E 0 0\n", "16 10 0\nE5483E 0\n"}) assertEquals(bad, 0, create(bad));
        assertNull(Engine.frame(0, 1000));
        Engine.destroy(0);
    }
}
