/*
 * Drives the built MainActivity under Robolectric, one test per feature: playback, seeking, speed,
 * camera, following, stage taps, names, the it, stage size and the error text. Time is moved with
 * ShadowSystemClock, and the stage is checked by drawing it into a Canvas that records where each
 * text lands. Buttons are found by their current label, so each test must use the label that
 * earlier clicks have left. Actor positions come straight from the activity's current engine.
 */
package jp.nordavan.decatquest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** One test a job of the app, through MainActivity as it is built. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ChaseView view;

    @Before public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.view;
    }

    /** Draws the stage once and gives each drawn text with where it stands. */
    private Map<String, PointF> draw() {
        Map<String, PointF> texts = new HashMap<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            // Only the last position of each text is kept; a text drawn twice keeps its second
            // place.
            @Override public void drawText(String text, float x, float y, Paint paint) { texts.put(text, new PointF(x, y)); }
        });
        return texts;
    }

    private Button click(String label) {
        for (int i = 0; i < activity.buttons.getChildCount(); i++) {
            Button b = (Button) activity.buttons.getChildAt(i);
            // Labels change as buttons are clicked, so the label must be the one showing now.
            if (b.getText().toString().equals(label)) { b.performClick(); return b; }
        }
        throw new AssertionError(label);
    }

    /**
     * Moves the clock the view reads, so scene time advances without real waiting.
     */
    private static void advance(float seconds) { ShadowSystemClock.advanceBy(Duration.ofMillis((long) (seconds * 1000))); }

    private void touch(int action, float x, float y) { view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)); }

    private void tap(float x, float y) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); }

    /** Drags the pad centred at padX of the width (.25 moves, .75 rotates) by (dx, dy). */
    private void dragPad(float padX, float dx, float dy) {
        // Pads sit near the bottom edge; the max keeps y at least 55 on very short views.
        float x = view.getWidth() * padX, y = Math.max(55f, view.getHeight() - 120f);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Where the current scene's engine has the actor at the given time. */
    private float[] actorAt(float seconds, int id) {
        // Engine.frame takes milliseconds.
        float[] frame = Engine.frame(activity.engine, seconds * 1000);
        return new float[]{frame[18 + id * 6], frame[20 + id * 6]};
    }

    @Test public void startOpensTheStageWithNamesAndMusic() throws Exception {
        assertEquals(((ViewGroup) view.getParent()).getWidth(), view.getWidth());
        // The it's label is "鬼 " followed by its name; the others show only their name.
        assertTrue(draw().keySet().containsAll(java.util.List.of("鬼 アカ", "アオ", "キイロ")));
        // Soundtrack exposes no getter, so its private running field is read by reflection.
        java.lang.reflect.Field running = Soundtrack.class.getDeclaredField("running");
        running.setAccessible(true);
        assertTrue((boolean) running.get(activity.soundtrack));
        controller.pause();
        assertFalse((boolean) running.get(activity.soundtrack));
        controller.stop().destroy();
    }

    @Test public void scenePlaysPastFiveSecondsAndLoops() {
        PointF start = draw().get("アオ");
        advance(7);
        Map<String, PointF> texts = draw();
        assertTrue(texts.keySet().containsAll(java.util.List.of("00:07", "移動", "回転", "ステージをタップ: 選択中のキャラクターが向かいます")));
        assertNotEquals(start, texts.get("アオ"));
        advance(15);
        // 7 + 15 = 22 s against a 21 s scene, so playback has looped to about 1 s.
        assertEquals(1, view.seconds(), 0.1f);
    }

    @Test public void linesReachTheCaptionAtTheirTimes() {
        draw();
        assertEquals("アカ「よーし、つかまえるぞー！」", activity.caption.getText().toString());
        advance(4);
        draw();
        assertEquals("アオ「こっちだよー！」", activity.caption.getText().toString());
        view.seekTo(18.5f);
        draw();
        assertEquals("みんな「わーい！」", activity.caption.getText().toString());
        view.seekTo(0);
        draw();
        assertEquals("アカ「よーし、つかまえるぞー！」", activity.caption.getText().toString());
    }

    @Test public void pauseFreezesTimeAndResumesWhereItWasAtAnySpeed() {
        click("×1");
        advance(1.5f);
        Button pause = click("一時停止");
        assertTrue(view.isPaused());
        assertEquals("再生", pause.getText().toString());
        assertTrue(draw().containsKey("PAUSE"));
        advance(4);
        // At ×2, 1.5 s of clock gives 3 s of scene time, which the 4 s pause must not change.
        assertEquals(3, view.seconds(), 0.1f);
        click("再生");
        assertFalse(view.isPaused());
        assertEquals(3, view.seconds(), 0.1f);
    }

    @Test public void restartGoesBackToTheStart() {
        advance(5);
        Button pause = click("一時停止");
        click("最初から");
        assertEquals(0, view.seconds(), 0.1f);
        assertFalse(view.isPaused());
        // The pause label resets because labels() runs after the restart click.
        assertEquals("一時停止", pause.getText().toString());
    }

    @Test public void seekBarSeeksWithinTheScene() {
        // Child 2 follows the stage and the caption in the root's order.
        SeekBar seek = (SeekBar) ((ViewGroup) view.getParent()).getChildAt(2);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 12000, true);
        assertEquals(12, view.seconds(), 0.01f);
        view.togglePause();
        view.seekTo(40);
        // seekTo clamps to the scene's range: 40 becomes 21 and -3 becomes 0.
        assertEquals(21, view.seconds(), 0);
        view.seekTo(-3);
        assertEquals(0, view.seconds(), 0);
    }

    @Test public void speedCyclesThroughHalfOneAndTwo() {
        assertEquals("×2", click("×1").getText().toString());
        assertEquals(2, view.speed(), 0);
        advance(1);
        assertEquals(2, view.seconds(), 0.1f);
        assertEquals("×0.5", click("×2").getText().toString());
        assertEquals(.5f, view.speed(), 0);
    }

    @Test public void cameraModesZoomPadsAndReset() {
        click("一時停止");
        PointF home = draw().get("アオ");
        click("カメラ: 自由");
        assertNotEquals(home, draw().get("アオ"));
        click("カメラ: ななめ");
        click("カメラ: 真上");
        // Three clicks take the mode from 0 through 1 and 2 back to 0, so the free camera shows
        // the same picture.
        assertEquals(home, draw().get("アオ"));
        click("＋");
        assertNotEquals(home, draw().get("アオ"));
        for (float padX : new float[]{.25f, .75f}) {
            click("カメラリセット");
            assertEquals(home, draw().get("アオ"));
            dragPad(padX, 30, 20);
            assertNotEquals(home, draw().get("アオ"));
        }
    }

    @Test public void followKeepsThePickedOneCentredAndResetClearsItsPan() {
        float[] hit = new float[2];
        // A recording callback replaces the activity's, so taps only report the ground point and
        // start no new scene.
        view.setGroundTap((x, z) -> { hit[0] = x; hit[1] = z; });
        click("一時停止");
        draw();
        tap(view.getWidth() * .5f, view.getHeight() * .6f);
        float[] fresh = hit.clone();
        // Clicking moves the pick from アカ (0) to アオ (1), and the button shows the new pick.
        assertEquals("アオ", click("アカ").getText().toString());
        assertEquals("追従中", click("追従").getText().toString());
        assertTrue(view.isFollowing());
        assertEquals(view.getWidth() * .5f, draw().get("アオ").x, 1f);
        dragPad(.25f, 40, 0);
        click("カメラリセット");
        assertFalse(view.isFollowing());
        draw();
        tap(view.getWidth() * .5f, view.getHeight() * .6f);
        // The same screen point maps to the same ground point, so the reset removed the pan done
        // while following.
        assertArrayEquals(fresh, hit, 1e-4f);
    }

    /** The centre of the untouched orbit camera looks at (0, 1.2, 0); its ray meets the floor here. */
    private static final float CENTRE_Z = (float) (18 * Math.cos(.28) - (1.2 + 18 * Math.sin(.28)) / Math.tan(.28));

    @Test public void aStageTapSendsThePickedOneAndGatheringSendsEveryone() {
        click("アカ");
        draw();
        advance(3);
        // A tap 5 px from the top starts no new scene, so time stays at 3 s.
        tap(view.getWidth() * .5f, 5);
        assertEquals(3, view.seconds(), 0.1f);
        tap(view.getWidth() * .5f, view.getHeight() * .52f);
        // A tap on the ground starts a new scene, which plays from 0 s.
        assertEquals(0, view.seconds(), 0.01f);
        assertArrayEquals(new float[]{0, CENTRE_Z}, actorAt(20, 1), .01f);
        // Actor 2 was not picked, so it is not sent to the tapped point.
        assertNotEquals(0, actorAt(20, 2)[0], .5f);
        assertEquals("集合: オン", click("集合: オフ").getText().toString());
        tap(view.getWidth() * .5f, view.getHeight() * .52f);
        for (int id = 0; id < 3; id++) assertArrayEquals(new float[]{0, CENTRE_Z}, actorAt(20, id), .01f);
    }

    @Test public void namesTurnOffButTheItKeepsItsLabel() {
        click("名前");
        assertFalse(view.showsNames());
        Map<String, PointF> texts = draw();
        assertTrue(texts.containsKey("鬼 "));
        assertFalse(texts.containsKey("アオ"));
        click("名前");
        assertTrue(draw().containsKey("アオ"));
    }

    @Test public void thePickedOneBecomesTheItAndChases() {
        click("一時停止");
        // Pausing keeps the clock still, so both positions come from the same scene.
        float[] from = actorAt(0, 1), runner = actorAt(.5f, 1);
        // 1.3 units in 0.5 s is a runner's 2.6 units per second.
        assertEquals(1.3f, Math.hypot(runner[0] - from[0], runner[1] - from[1]), .01f);
        // Back to 0 s so the new scene starts from the same positions as from.
        view.seekTo(0);
        click("アカ");
        click("鬼にする");
        Map<String, PointF> texts = draw();
        assertTrue(texts.containsKey("鬼 アオ") && texts.containsKey("アカ"));
        float[] it = actorAt(.5f, 1);
        // As the it, the same actor covers 1.5 units in 0.5 s, 3 units per second.
        assertEquals(1.5f, Math.hypot(it[0] - from[0], it[1] - from[1]), .01f);
    }

    @Test public void stageSizeReachesTheViewAndTheEngine() {
        assertEquals("広さ 32×20", click("広さ 16×10").getText().toString());
        assertEquals(32, view.mapWidth(), 0);
        assertEquals(20, view.mapDepth(), 0);
        float far = 0;
        for (int id = 0; id < 3; id++) far = Math.max(far, Math.abs(actorAt(20, id)[0]));
        // On 16×10 no actor passes |x| = 8, so a larger x shows the engine got the new width.
        assertTrue(far > 8);
        assertEquals("広さ 64×40", click("広さ 32×20").getText().toString());
    }

    @Test public void anUnreadableSceneShowsTheErrorText() {
        // The model is not ASCII numbers, so create gives 0 and no names are passed.
        view.setRuntime(Engine.create("読めない".getBytes()), null);
        assertTrue(draw().containsKey("シーンを読み込めませんでした"));
    }
}
