/*
 * Plays a script of touch, key and lifecycle lines into TouchScreenTestActivity under Robolectric,
 * and the activity draws its frames into an in-memory bitmap sized to the display. run reads the
 * file, launches the activity, then plays each line in turn. It stops early once the activity is
 * finishing, and any failure is rethrown with its line number. attach gives each surface callback
 * a proxy holder whose lockCanvas draws on that bitmap, and idle waits out the drawing executor
 * after each command, so checks and shots see finished frames. downTime is shared between the
 * touch events of one gesture.
 */
package jp.zenbevan.siriuth.touchscreentest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.LockSupport;

/**
 * The start: Robolectric is the app's host here, in place of a phone. It launches
 * TouchScreenTestActivity as a launcher does, gives its surface a phone-sized display and plays
 * the lines of the input file named by -Dinput (see README.md). Not part of the plain test run:
 * mvn -q test -Dtest=Start -Dinput=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    // Their positions are the MotionEvent constants: ACTION_DOWN 0 ... ACTION_POINTER_UP 6, and
    // TOOL_TYPE_UNKNOWN 0 ... TOOL_TYPE_ERASER 4.
    static final List<String> ACTIONS = List.of("down", "up", "move", "cancel", "", "pointer_down", "pointer_up");
    static final List<String> TOOLS = List.of("unknown", "finger", "stylus", "mouse", "eraser");

    /**
     * Replaced on each restart; recreate swaps the activity it returns, so always reach the
     * activity through activity().
     */
    ActivityController<TouchScreenTestActivity> controller;
    /**
     * A new bitmap on each attach, so after recreate or restart it holds only frames drawn since.
     */
    Bitmap screen;
    /**
     * Set only by a down line and reused by every later event, so moves and ups report the start
     * of their gesture.
     */
    long downTime;

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("input")));
        launch();
        for (int n = 1; n <= lines.size(); n++) {
            try {
                // n counts from 1 so the message names the same line as an editor does; the cause
                // stays attached for its stack trace.
                play(lines.get(n - 1));
            } catch (Exception e) {
                throw new IllegalArgumentException("input line " + n + ": " + e, e);
            }
            // Checked after each line, so a line that ends the activity, such as choosing the exit
            // row, stops the script instead of sending events to a dead activity.
            if (activity().isFinishing()) {
                System.out.println("input line " + n + ": the activity finished");
                return;
            }
        }
    }

    void launch() {
        controller = Robolectric.buildActivity(TouchScreenTestActivity.class).setup();
        attach();
    }

    void attach() {
        DisplayMetrics dm = activity().getResources().getDisplayMetrics();
        screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        // What a device's surface does for the app: lockCanvas draws on the screen.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(screen) : null);
        SurfaceView view = activity().findViewById(R.id.surfaceView);
        // The activity registered these on the view's fake holder; each one is told the surface
        // exists and then its size, in the order a device reports them.
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
        }
        // So the first frame is on the bitmap before launch or recreate returns.
        idle();
    }

    TouchScreenTestActivity activity() {
        return controller.get();
    }

    /** Waits until the activity's drawing executor has run every frame asked for. */
    void idle() {
        // Read once; with no executor the loop is skipped and idle returns at once.
        ExecutorService executor = activity().executor;
        while (executor != null) {
            try {
                // The one worker runs frames in order, so a marker queued after them ends last.
                executor.submit(() -> { }).get();
                return;
            } catch (RejectedExecutionException full) {
                // The executor refused the marker, so wait 1 ms for the worker to drain and offer
                // it again.
                LockSupport.parkNanos(1_000_000);
            } catch (Exception e) {
                // Interruption or a failed frame ends the wait and fails the caller.
                throw new IllegalStateException(e);
            }
        }
    }

    void play(String line) throws Exception {
        // A blank line trims to "" and splits to one empty word, so the check below skips it like
        // a # comment.
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        switch (words[0]) {
            case "key":
                // The key name is looked up by reflection: "key VOLUME_UP" reads
                // KeyEvent.KEYCODE_VOLUME_UP, and an unknown name throws, which run reports with
                // its line.
                int code = KeyEvent.class.getField("KEYCODE_" + words[1]).getInt(null);
                activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "recreate":
                // The new activity needs its own surface; return skips the idle below because
                // attach already idled.
                controller.recreate();
                attach();
                return;
            case "restart":
                // Unlike recreate, the new activity gets no saved instance state, so only saved
                // preferences carry over.
                controller.pause().stop().destroy();
                launch();
                return;
            case "shot":
                // Writes the bitmap as it stands; nothing new is drawn, so there is nothing to
                // wait for.
                try (OutputStream out = new FileOutputStream(words[1])) {
                    screen.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return;
            default:
                activity().dispatchTouchEvent(touch(words));
        }
        idle();
    }

    /** A touch line: ACTION [POINTER_INDEX] then id,x,y,pressure,tool for each pointer. */
    MotionEvent touch(String[] words) {
        int action = ACTIONS.indexOf(words[0]);
        if (action < 0) {
            throw new IllegalArgumentException("unknown command '" + words[0] + "'");
        }
        // Only pointer_down and pointer_up take an index word. For "pointer_down 1 …" the action
        // is 5 | 1 << 8 = 0x105, pointer 1 going down.
        int first = action >= MotionEvent.ACTION_POINTER_DOWN ? 2 : 1;
        if (first == 2) {
            action |= Integer.parseInt(words[1]) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        int count = words.length - first;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int p = 0; p < count; p++) {
            String[] fields = words[first + p].split(",");
            // Exactly five fields and a known tool name, else the error shows the bad word.
            if (fields.length != 5 || TOOLS.indexOf(fields[4]) < 0) {
                throw new IllegalArgumentException("'" + words[first + p] + "' is not id,x,y,pressure,tool");
            }
            properties[p] = new MotionEvent.PointerProperties();
            properties[p].id = Integer.parseInt(fields[0]);
            // The list position is the TOOL_TYPE constant, for example "stylus" gives 2.
            properties[p].toolType = TOOLS.indexOf(fields[4]);
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = Float.parseFloat(fields[1]);
            coords[p].y = Float.parseFloat(fields[2]);
            coords[p].pressure = Float.parseFloat(fields[3]);
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // No meta or button state, precision 1, device 0, no edge flags, touchscreen source and no
        // flags.
        return MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
