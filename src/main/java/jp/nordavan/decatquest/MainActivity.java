/*
 * Builds the tag-game screen: a ChaseView stage over a caption, a seek bar and a scrolling row of
 * buttons, all driven by a native Engine handle. The activity keeps each actor's start and
 * optional goal and turns them, with the stage size and the index of the it, into a text model for
 * Engine.create. Any change that the engine must know about (a stage tap, a new it, a new size)
 * goes through newScene. newScene reads where the actors stand now, builds a fresh engine from
 * that and hands it to the view before freeing the old one.
 */
package jp.nordavan.decatquest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/** ステージ、セリフ、シークバーと操作ボタンを並べる画面。 */
public final class MainActivity extends Activity {
    private static final String[] NAMES = {"アカ", "アオ", "キイロ"}, CAMERAS = {"カメラ: 自由", "カメラ: ななめ", "カメラ: 真上"};
    private static final int[] COLORS = {0xE5483E, 0x3F7FE0, 0xF2C438};
    private static final float[] SIZES = {16, 10, 32, 20, 64, 40};
    /**
     * Start positions on the stage floor, one per actor. newScene overwrites them with the current
     * positions, so each new scene continues from where the last one stood.
     */
    private final float[] x = {-5, 5, 0}, z = {-2, -3, 3};
    /**
     * One goal per actor as {x, z}; null means the actor has no goal and model() writes only its
     * start.
     */
    private final float[][] goals = new float[3][];
    final Soundtrack soundtrack = new Soundtrack();
    long engine;
    /**
     * size indexes pairs in SIZES, so 0, 1 and 2 pick 16×10, 32×20 and 64×40.
     */
    private int it, picked, cameraMode, size;
    private boolean gather;
    ChaseView view;
    TextView caption;
    LinearLayout buttons;
    private Button pause, follow;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        caption = new TextView(this);
        caption.setTextSize(16);
        caption.setPadding(24, 8, 24, 8);
        view = new ChaseView(this, 0, caption::setText);
        engine = Engine.create(model());
        view.setRuntime(engine, NAMES);
        view.setTagActor(it);
        view.setGroundTap((wx, wz) -> {
            // Only the picked actor gets the tapped point, unless gathering is on, in which case
            // all three do.
            for (int i = 0; i < 3; i++) if (i == picked || gather) goals[i] = new float[]{wx, wz};
            newScene();
            labels();
        });
        SeekBar seek = new SeekBar(this);
        // Progress is in milliseconds, so 12000 seeks to 12 s; only user drags seek, so
        // programmatic updates never feed back.
        seek.setMax(21000);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int ms, boolean user) { if (user) view.seekTo(ms / 1000f); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        // Must exist before the first button() call, which adds to it.
        buttons = new LinearLayout(this);
        pause = button("一時停止", b -> view.togglePause());
        button("最初から", b -> view.restart());
        // Cycles 1 → 2 → 0.5 → 1; the label drops ".0", so 2.0 shows as "×2" while 0.5 stays
        // "×0.5".
        button("×1", b -> { view.setSpeed(view.speed() >= 2 ? .5f : view.speed() * 2); b.setText(("×" + view.speed()).replace(".0", "")); });
        button(CAMERAS[0], b -> { cameraMode = (cameraMode + 1) % 3; view.setCameraMode(cameraMode); b.setText(CAMERAS[cameraMode]); });
        button("＋", b -> view.zoomCamera(true));
        button("−", b -> view.zoomCamera(false));
        button("カメラリセット", b -> view.resetCamera());
        button(NAMES[0], b -> { picked = (picked + 1) % 3; b.setText(NAMES[picked]); });
        follow = button("追従", b -> view.setFollowCamera(!view.isFollowing(), picked));
        button("名前", b -> view.setShowsNames(!view.showsNames()));
        button("集合: オフ", b -> { gather = !gather; view.setGatherTap(gather); b.setText(gather ? "集合: オン" : "集合: オフ"); });
        // Old goals are cleared so the new scene starts with no destinations.
        button("鬼にする", b -> { it = picked; Arrays.fill(goals, null); view.setTagActor(it); newScene(); });
        button("広さ 16×10", b -> {
            size = (size + 1) % 3;
            view.setMapSize(SIZES[size * 2], SIZES[size * 2 + 1]);
            // The label is read back from the view, not from SIZES.
            b.setText(String.format(Locale.JAPAN, "広さ %.0f×%.0f", view.mapWidth(), view.mapDepth()));
            newScene();
        });
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(buttons);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Width -1 fills the parent; height 0 with weight 1 gives the stage all height the other
        // rows leave.
        root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(caption);
        root.addView(seek);
        root.addView(scroll);
        setContentView(root);
    }

    private interface Click { void on(Button b); }

    private Button button(String label, Click click) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        // labels() runs after every click because several actions also change the pause and follow
        // state.
        b.setOnClickListener(v -> { click.on(b); labels(); });
        buttons.addView(b);
        return b;
    }

    /** Restart, a new scene and a camera reset also change what these two show. */
    private void labels() {
        // Needs both pause and follow, so it must not run before onCreate has created them.
        pause.setText(view.isPaused() ? "再生" : "一時停止");
        follow.setText(view.isFollowing() ? "追従中" : "追従");
    }

    /** The engine's model: the stage size and the it, then each actor's colour, start and goal. */
    private byte[] model() {
        // Locale.US keeps a '.' decimal point whatever the device locale, e.g. "16.000000
        // 10.000000 0".
        StringBuilder s = new StringBuilder(String.format(Locale.US, "%f %f %d\n", view.mapWidth(), view.mapDepth(), it));
        for (int i = 0; i < 3; i++) {
            s.append(String.format(Locale.US, "%06X %f %f", COLORS[i], x[i], z[i]));
            if (goals[i] != null) s.append(String.format(Locale.US, " %f %f", goals[i][0], goals[i][1]));
            s.append('\n');
        }
        // The formatted text holds only ASCII characters, so US_ASCII encoding loses nothing.
        return s.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Starts a new scene from where the actors stand now. */
    private void newScene() {
        float[] f = Engine.frame(engine, view.seconds() * 1000);
        // Frame is null when the engine handle is 0, so the old starts are then kept; slot i holds
        // x at 18 + 6i and z at 20 + 6i.
        for (int i = 0; f != null && i < 3; i++) { x[i] = f[18 + i * 6]; z[i] = f[20 + i * 6]; }
        long old = engine;
        engine = Engine.create(model());
        view.setRuntime(engine, NAMES);
        // The old engine is destroyed only after the view has the new one, so the view never holds
        // a freed handle.
        Engine.destroy(old);
    }

    @Override protected void onResume() { super.onResume(); soundtrack.start(); }

    @Override protected void onPause() { soundtrack.stop(); super.onPause(); }

    @Override protected void onDestroy() { Engine.destroy(engine); super.onDestroy(); }
}
