/*
 * Tests each feature of the activity through Start, checking both its fields and the pixels it
 * draws. Before each test the activity is launched fresh, and its menu, touch and lifecycle input
 * are sent as Start script lines. select walks the menu with volume keys, opening it, moving down
 * a number of rows and choosing one. inked reports whether a box holds anything but the blue
 * background. The pixel checks use a 720 by 1280 screen.
 */
package jp.zenbevan.siriuth.touchscreentest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** One test for each feature of the touch tester, then the rules they rest on; all through the start's display. */
@RunWith(RobolectricTestRunner.class)
public class TouchScreenTestActivityTest {
    /**
     * JUnit makes a new test object for each test, so each test gets its own Start and bitmap.
     */
    Start start = new Start();

    @Before
    public void launch() {
        // Launched directly, so no -Dinput file is needed.
        start.launch();
    }

    TouchScreenTestActivity activity() {
        return start.activity();
    }

    /** Opens the menu, moves to the row and selects it; closes the menu if the row left it open. */
    void select(int row) throws Exception {
        // Opening puts the cursor on row 0; then each VOLUME_DOWN moves one row down and the
        // second VOLUME_UP chooses. For example, select(3) chooses the zoom row.
        start.play("key VOLUME_UP");
        for (int i = 0; i < row; i++) {
            start.play("key VOLUME_DOWN");
        }
        start.play("key VOLUME_UP");
        // Rows such as Close and Exit leave the menu shut; the others leave it open, and DPAD_LEFT
        // shuts it so the next check or select starts the same way.
        if (activity().menuVisible) {
            start.play("key DPAD_LEFT");
        }
    }

    /** Whether anything but the blue background shows inside the box. */
    boolean inked(int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // An exact match, so any blended edge pixel counts as ink; the box includes left
                // and top but not right and bottom.
                if (start.screen.getPixel(x, y) != Color.BLUE) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startsFullScreenWithHelpTitleDpiZoomAndSavedSettings() throws Exception {
        assertTrue((activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(Color.BLUE, start.screen.getPixel(360, 640));
        assertTrue("help line", inked(0, 0, 720, 26));
        assertFalse(inked(0, 34, 720, 1200));
        assertTrue("title", inked(300, 1230, 420, 1260));
        assertFalse("title is centred", inked(0, 1200, 150, 1280));
        // The zoom taken from the display's dpi at launch; computeZoomClamps checks the rule.
        assertEquals(300, activity().zoomLevel);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity().getRequestedOrientation());
        // Index 1 goes with portrait; the rotation row moves it on.
        assertEquals(1, activity().rotationIndex);

        // commit writes at once, so the restarted activity reads these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("test_mode", 1).putInt("zoom", 700).putBoolean("isAdditionalStatus", true)
                .putBoolean("isAntiAlias", true).putBoolean("isToolType", true).commit();
        start.play("restart");
        assertEquals(1, activity().testMode);
        assertEquals(700, activity().zoomLevel);
        assertTrue(activity().additionalStatus && activity().antiAlias && activity().toolTypeMode);
    }

    @Test
    public void pointsModeStoresEverySampleAndDrawsDotsByPointerColourAndPressure() throws Exception {
        start.play("down 0,100,300,0.5,finger");
        // Index 1 is the second pointer, whose id is 2, not 1.
        start.play("pointer_down 1 0,100,300,0.5,finger 2,400,300,0.5,finger");
        // A move whose batch holds an older sample of both pointers, ids 0 and 2.
        MotionEvent move = start.touch("move 0,120,320,0.5,finger 2,420,320,0.5,finger".split(" "));
        MotionEvent.PointerCoords[] now = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        now[0].x = 140; now[0].y = 500; now[0].pressure = 0.5f;
        now[1].x = 440; now[1].y = 500; now[1].pressure = 0.5f;
        // The new coordinates become the current sample, and the ones from touch become the older
        // history sample.
        move.addBatch(SystemClock.uptimeMillis(), now, 0);
        activity().dispatchTouchEvent(move);
        start.idle();

        TouchSample[] ring = activity().touchPoints;
        // 1 from the down, 2 from the pointer_down, then 2 history plus 2 current from the move:
        // 7. History comes first, so slot 4 is id 2's older sample and slot 5 is id 0's newest.
        assertEquals(7, activity().touchHead);
        assertEquals(2, ring[4].pointerId);
        assertEquals(420f, ring[4].x, 0f);
        assertEquals(0, ring[5].pointerId);
        assertEquals(140f, ring[5].x, 0f);
        // Pointer 0 is white, pointer 2 pastel magenta; 0.5 pressure at zoom 300 is 15 px wide.
        int white = start.screen.getPixel(140, 500);
        int magenta = start.screen.getPixel(440, 500);
        assertTrue(Color.green(white) > 240);
        assertTrue(Color.red(magenta) > 240 && Color.green(magenta) < 170 && Color.blue(magenta) > 240);
        // A dot 15 px wide reaches about 7 px from its centre at 440, so x 445 is inside and x 450
        // is outside.
        assertTrue(inked(445, 500, 446, 501));
        assertFalse(inked(450, 500, 451, 501));
    }

    @Test
    public void strokesModeJoinsEachPointersSamplesUntilItsUp() throws Exception {
        // Row 2 toggles the mode from points to strokes.
        select(2);
        assertEquals(1, activity().testMode);
        start.play("down 0,100,300,0.5,finger");
        start.play("move 0,300,300,0.5,finger");
        start.play("up 0,300,300,0.5,finger");
        start.play("down 0,100,600,0.5,finger");
        start.play("up 0,300,600,0.5,finger");
        start.play("down 20,400,900,0.5,finger");
        start.play("move 20,600,900,0.5,finger");

        // The midpoint of the first stroke, joined from x 100 to 300.
        assertTrue(inked(200, 300, 201, 301));
        assertTrue(inked(200, 600, 201, 601));
        assertFalse("a new down starts a new stroke", inked(200, 450, 201, 451));
        assertFalse("ids of 20 or more are skipped", inked(300, 880, 720, 920));
    }

    @Test
    public void menuOpensMovesSelectsAndClosesByKeys() throws Exception {
        // Each of these keys opens the menu with the cursor on row 0.
        for (String key : new String[] {"VOLUME_UP", "ENTER", "DPAD_UP", "DPAD_RIGHT", "DPAD_DOWN"}) {
            start.play("key " + key);
            assertTrue(key, activity().menuVisible);
            assertEquals(0, activity().menuPos);
            start.play("key DPAD_LEFT");
            assertFalse(activity().menuVisible);
        }
        assertFalse("help line has one row", inked(0, 30, 720, 48));
        start.play("key ENTER");
        assertTrue("menu help is split over two rows", inked(0, 30, 720, 48));
        // Inside the menu box on the left edge.
        assertNotEquals(Color.BLUE, start.screen.getPixel(5, 200));
        // VOLUME_DOWN and DPAD_DOWN both move down and DPAD_UP moves up: 0, 1, 2, back to 1.
        start.play("key VOLUME_DOWN");
        start.play("key DPAD_DOWN");
        start.play("key DPAD_UP");
        assertEquals(1, activity().menuPos);
        // Now on row 2, the mode row.
        start.play("key DPAD_DOWN");
        for (String key : new String[] {"ENTER", "DPAD_RIGHT", "VOLUME_UP"}) {
            int mode = activity().testMode;
            start.play("key " + key);
            // 1 - mode checks a toggle from either value.
            assertEquals(key + " selects the mode row", 1 - mode, activity().testMode);
        }
        start.play("key DPAD_LEFT");
        assertFalse(activity().menuVisible);
        assertEquals(Color.BLUE, start.screen.getPixel(5, 200));
        // false means the key was not consumed, so the system still sees it.
        assertFalse("left is passed on while the menu is hidden",
                activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertFalse(activity().menuVisible);
    }

    @Test
    public void menuRowsChangeAndSaveTheSettings() throws Exception {
        // Each choice of row 3 adds 100 to the zoom: 300 becomes 400.
        select(3);
        assertEquals(400, activity().zoomLevel);
        // From 900 the next choice wraps to 0, then 100.
        for (int zoom : new int[] {500, 600, 700, 800, 900, 0, 100}) {
            if (zoom == 0) {
                // At 900 the zoom row announces "900% -> 0%"; its white text ends where that does.
                start.play("key VOLUME_UP");
                int right = 0;
                // Rows 172 to 193 hold the zoom row's text; the rightmost pixel with red above 128
                // is where its white text ends.
                for (int y = 172; y < 194; y++) {
                    for (int x = 0; x < 720; x++) {
                        right = Color.red(start.screen.getPixel(x, y)) > 128 ? Math.max(right, x) : right;
                    }
                }
                String announced = String.format(activity().getString(R.string.text_menu_zoom), 900, 0);
                // Within 3 px, for the edge pixels of the last glyph.
                assertEquals(activity().menuX + activity().textPaint.measureText(announced), right, 3f);
                // Shut so that select opens the menu afresh.
                start.play("key DPAD_LEFT");
            }
            select(3);
            assertEquals(zoom, activity().zoomLevel);
        }
        // Mode, status line, tool icons, anti-alias and rotation; rotation goes from 1 to 2,
        // reverse landscape.
        select(2);
        select(5);
        select(6);
        select(7);
        select(8);
        assertEquals(2, activity().rotationIndex);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity().getRequestedOrientation());
        start.play("restart");
        assertEquals(1, activity().testMode);
        assertEquals(100, activity().zoomLevel);
        assertTrue(activity().additionalStatus && activity().toolTypeMode && activity().antiAlias);
        // Row 4 sets the zoom back to 300, the launch value.
        select(4);
        assertEquals(300, activity().zoomLevel);
        select(7);
        assertFalse(activity().antiAlias);

        start.play("key VOLUME_UP");
        // Up from row 0 wraps to the last row, Close.
        start.play("key DPAD_UP");
        start.play("key ENTER");
        assertFalse("Close", activity().menuVisible);
        assertFalse(activity().isFinishing());
        // Row 0 is Exit.
        select(0);
        assertTrue("Exit", activity().isFinishing());
    }

    @Test
    public void statusLineShowsPointerCountsAndPressureRange() throws Exception {
        // Row 5 turns on the status line under the help line.
        select(5);
        assertTrue(inked(0, 30, 720, 48));
        // Before any touch the minimum starts at the largest float, so the first pressure replaces
        // it.
        assertEquals(Float.MAX_VALUE, activity().minPressure, 0f);
        start.play("down 0,100,300,0.3,finger");
        start.play("pointer_down 1 0,100,300,0.3,finger 1,400,300,0.8,finger");
        assertEquals(2, activity().currentPointerCount);
        // Index 0 lifts the pointer with id 0, leaving id 1.
        start.play("pointer_up 0 0,100,300,0.3,finger 1,400,300,0.8,finger");
        start.play("up 1,400,300,0.8,finger");
        assertEquals(0, activity().currentPointerCount);
        // The maxima and pressure range outlast the touches that set them.
        assertEquals(2, activity().maxPointerCount);
        assertEquals(0.3f, activity().minPressure, 0f);
        assertEquals(0.8f, activity().maxPressure, 0f);
        assertTrue(inked(0, 30, 720, 48));
    }

    @Test
    public void toolTypeIconsMarkEachPointersNewestSample() throws Exception {
        // Row 6 turns the icons on; choosing it again at the end turns them off.
        select(6);
        start.play("down 0,100,200,0.2,finger");
        start.play("pointer_down 1 0,100,200,0.2,finger 1,300,200,0.2,stylus");
        start.play("pointer_down 2 0,100,200,0.2,finger 1,300,200,0.2,stylus 2,500,200,0.2,mouse");
        start.play("pointer_down 3 0,100,200,0.2,finger 1,300,200,0.2,stylus 2,500,200,0.2,mouse"
                + " 3,100,600,0.2,eraser");
        start.play("pointer_down 4 0,100,200,0.2,finger 1,300,200,0.2,stylus 2,500,200,0.2,mouse"
                + " 3,100,600,0.2,eraser 4,300,600,0.2,unknown");
        // The 64 px icons: finger below the touch, stylus and eraser above it, unknown over it.
        assertEquals(Color.rgb(255, 140, 0), start.screen.getPixel(100, 232));
        // 310, 190: 22 px left and 10 px up from the touch, then 32 px into the icon.
        assertEquals(Color.rgb(0, 160, 0), start.screen.getPixel(300 - 22 + 32, 200 - 10));
        assertEquals(Color.rgb(170, 0, 170), start.screen.getPixel(500, 232));
        assertEquals(Color.rgb(210, 0, 0), start.screen.getPixel(100, 600 - 32));
        // 10 px below the unknown pointer's touch at 300,600.
        assertEquals(Color.rgb(0, 0, 0), start.screen.getPixel(300, 610));
        select(6);
        // A 0.2 pressure dot is only about 6 px wide, so without the icon this box above the
        // eraser touch stays blank.
        assertFalse(inked(80, 560, 120, 590));
    }

    @Test
    public void recreateKeepsMenuModeZoomRotationAndToggles() throws Exception {
        select(2);
        // With row 2 before it, this sets mode 1 and zoom 400; rows 5 to 8 turn the toggles on and
        // move the rotation to 2.
        select(3);
        select(5);
        select(6);
        select(7);
        select(8);
        // Leaves the menu open with the cursor on row 2.
        start.play("key VOLUME_UP");
        start.play("key VOLUME_DOWN");
        start.play("key VOLUME_DOWN");
        // Settings saved to preferences differ, so what comes back is the saved instance state.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .clear().commit();
        start.play("recreate");
        // A new activity object, so read it again after recreate.
        TouchScreenTestActivity after = activity();
        assertTrue(after.menuVisible);
        assertEquals(2, after.menuPos);
        assertEquals(1, after.testMode);
        assertEquals(400, after.zoomLevel);
        assertEquals(2, after.rotationIndex);
        assertTrue(after.additionalStatus && after.toolTypeMode && after.antiAlias);
        // Moving the cursor draws a frame onto the new bitmap.
        start.play("key DPAD_DOWN");
        assertNotEquals("the menu is drawn", Color.BLUE, start.screen.getPixel(5, 200));
    }

    @Test
    public void immersiveFullScreenComesBackWithLowProfileAfterThreeSeconds() {
        View decor = activity().getWindow().getDecorView();
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, decor.getSystemUiVisibility());
        // Visibility 0 means the system bars have come back.
        decor.dispatchSystemUiVisibilityChanged(0);
        // 2.9 s is just short of the 3 s delay, so the flags are still the same; at 3.1 s they are
        // set again with low profile added.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(immersive, decor.getSystemUiVisibility());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(immersive | View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
    }

    @Test
    @Config(qualifiers = "+ar")
    public void rightToLeftLaysOutFromTheRightEdge() throws Exception {
        assertTrue(activity().rtl);
        assertTrue("help line", inked(600, 0, 720, 26));
        assertFalse(inked(0, 0, 100, 26));
        assertTrue("title", inked(300, 1230, 420, 1260));
        start.play("key VOLUME_UP");
        // The menu box sits at the right edge, and the left edge stays blue.
        assertNotEquals("menu box", Color.BLUE, start.screen.getPixel(715, 200));
        assertEquals(Color.BLUE, start.screen.getPixel(5, 200));
    }

    @Test
    public void computeZoomClampsDpiAndDefaultsWithoutMetrics() {
        TouchScreenTestActivity activity = activity();
        // With no dpi reported the zoom falls back to 100.
        activity.xDpi = 0f;
        activity.yDpi = 0f;
        assertEquals(100, activity.computeZoom());
        // With only yDpi at 240 the zoom is 200.
        activity.yDpi = 240f;
        assertEquals(200, activity.computeZoom());
        // 1200 dpi is clamped to the top zoom of 900.
        activity.xDpi = 1200f;
        assertEquals(900, activity.computeZoom());
    }

    @Test
    public void ringWrapsAt1024AndFadesOlderSamplesAndClearEmptiesIt() throws Exception {
        for (int i = 0; i < 1100; i++) {
            // A grid of 34 columns with a 20 px step, so each sample has its own spot: sample i is
            // at column i % 34 and row i / 34.
            String sample = "0," + (20 + (i % 34) * 20) + "," + (100 + (i / 34) * 20) + ",0.2,finger";
            activity().dispatchTouchEvent(start.touch(((i == 0 ? "down " : "move ") + sample).split(" ")));
        }
        start.idle();
        // 1100 % 1024 = 76: the last 76 samples wrapped into slots 0 to 75.
        assertEquals(1100 % 1024, activity().touchHead);
        // Slot 75 holds sample 1099, at x 20 + 11 × 20 = 240.
        assertEquals(20 + (1099 % 34) * 20, activity().touchPoints[75].x, 0f);
        // Sample 80 is 1019 samples behind the newest and no longer shows.
        assertEquals(Color.BLUE, start.screen.getPixel(20 + (80 % 34) * 20, 100 + (80 / 34) * 20));
        int old = start.screen.getPixel(20 + (200 % 34) * 20, 100 + (200 / 34) * 20);
        int newest = start.screen.getPixel(20 + (1099 % 34) * 20, 100 + (1099 / 34) * 20);
        // Sample 200 still shows, but with less red than the newest.
        assertTrue(Color.red(old) > 0 && Color.red(old) < Color.red(newest));

        // Row 1 clears the ring, marks each slot unused with id -1 and blanks the screen.
        select(1);
        assertEquals(0, activity().touchHead);
        for (TouchSample sample : activity().touchPoints) {
            assertEquals(-1, sample.pointerId);
        }
        assertFalse(inked(0, 60, 720, 1200));
    }

    @Test
    public void pointerDownAndUpGiveOnlyTheActingPointerItsDownOrUp() throws Exception {
        start.play("down 0,100,300,0.5,finger");
        start.play("pointer_down 1 0,100,300,0.5,finger 1,400,300,0.5,finger");
        start.play("pointer_up 0 0,100,300,0.5,finger 1,400,300,0.5,finger");
        TouchSample[] ring = activity().touchPoints;
        // The pointer_down gives id 0, already down, a move, and only id 1 at index 1 gets the
        // down.
        assertEquals(MotionEvent.ACTION_MOVE, ring[1].action);
        assertEquals(MotionEvent.ACTION_DOWN, ring[2].action);
        // Index 0 lifts id 0; id 1 gets a move.
        assertEquals(MotionEvent.ACTION_UP, ring[3].action);
        assertEquals(0, ring[3].pointerId);
        assertEquals(MotionEvent.ACTION_MOVE, ring[4].action);
    }

    @Test
    public void menuCursorWrapsAtBothEnds() throws Exception {
        start.play("key VOLUME_UP");
        // Up from row 0 wraps to row 9, the last of ten rows.
        start.play("key DPAD_UP");
        assertEquals(9, activity().menuPos);
        // Down from row 9 wraps back to 0.
        start.play("key VOLUME_DOWN");
        assertEquals(0, activity().menuPos);
        start.play("key DPAD_UP");
        start.play("key DPAD_DOWN");
        assertEquals(0, activity().menuPos);
    }
}
