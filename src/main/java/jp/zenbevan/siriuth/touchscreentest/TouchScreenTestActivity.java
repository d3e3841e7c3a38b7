/*
 * Records every touch sample into a fixed ring buffer and redraws the whole recent history on a
 * SurfaceView, either as fading dots or as strokes joining each pointer's samples. onTouchEvent
 * writes one slot per pointer per sample at touchHead while holding the activity's lock, then
 * calls requestDraw, which hands drawRunnable to a one-thread executor that exists only while the
 * surface does. drawFrame then locks the canvas, draws the history, optional tool icons, status
 * text and the menu, using positions that updateLayout computed when the surface changed. Volume
 * and D-pad keys open, move through and activate a ten-row menu whose actions change drawing
 * options, zoom and orientation, and save most of them to default SharedPreferences. Settings are
 * read from preferences in onCreate and carried across recreation through the instance-state
 * bundle.
 */
package jp.zenbevan.siriuth.touchscreentest;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TouchScreenTestActivity extends Activity implements View.OnSystemUiVisibilityChangeListener {

    /**
     * Capacity of the touchPoints ring. It also sets the fade: a sample's alpha is 255*i/1024,
     * where i is its position counted from the oldest slot. It also sets the skipped window of
     * 1024/40 = 25 oldest slots.
     */
    private final int TOUCH_HORIZON = 1024;
    /**
     * Assigned in onCreate and appended to the app name to form appTitle.
     */
    protected String VERSION_NAME;

    protected String appTitle;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; drawFrame reads it once per frame.
     */
    SurfaceHolder surfaceHolder;
    /**
     * Null whenever no surface exists, and requestDraw does nothing then.
     */
    ExecutorService executor;

    Paint strokePaint;
    Paint textPaint;
    Paint basePaint;
    /**
     * Text size truncated to an int (24). All text rows and the menu rectangle are placed at
     * multiples of it.
     */
    int textHeight;
    /**
     * These icons are decoded in onCreate and recycled in onDestroy; drawFrame uses them only
     * while toolTypeMode is on.
     */
    Bitmap unknownIcon;
    Bitmap fingerIcon;
    Bitmap stylusIcon;
    Bitmap mouseIcon;
    Bitmap eraserIcon;
    /**
     * Physical screen densities read in onCreate. computeZoom treats 0 in both as unknown.
     */
    float xDpi = 0f;
    float yDpi = 0f;

    /**
     * Ring of preallocated samples that are overwritten in place. pointerId -1 marks an empty
     * slot. touchHead is the next slot to write, so once the ring has wrapped it is also the
     * oldest sample, and drawing walks forward from it.
     */
    volatile TouchSample[] touchPoints = new TouchSample[TOUCH_HORIZON];
    /**
     * Size of pointerSlots and newestSampleByColour. drawStrokes skips pointer ids at or above
     * this value.
     */
    protected int MAX_POINTERS = 20;
    /**
     * For each pointer id, the ring index of that pointer's previous sample in the stroke being
     * built, or -1. drawStrokes rebuilds it on every frame.
     */
    int[] pointerSlots = new int[MAX_POINTERS];
    /**
     * Pointer count of the latest event and the highest count seen. Both are shown in the status
     * line, and clearTouches resets neither.
     */
    int currentPointerCount = 0;
    int maxPointerCount = 0;
    /**
     * Written on the UI thread under the activity's lock and read once per frame by the drawing
     * thread, hence volatile.
     */
    volatile int touchHead = 0;
    /**
     * Guards the one-time preference load in onCreate and is carried through the instance-state
     * bundle.
     */
    boolean prefsLoaded = false;
    /**
     * 0 draws dots and 1 draws strokes (see drawTouches). The menu toggles between the two.
     */
    int testMode = 0;
    boolean menuVisible = false;
    /**
     * Cursor row of the menu, kept in 0..menuSize-1 by the key handlers.
     */
    int menuPos = 0;
    /**
     * Orientation choice in 0..3, mapped to a requested orientation by setOrientation.
     */
    int rotationIndex = 0;
    /**
     * Stroke-width scale in percent. The menu cycles it through 0, 100..900, and 0 gives hairline
     * strokes.
     */
    int zoomLevel = 100;
    /**
     * Read by the drawing thread for every frame, hence volatile.
     */
    volatile boolean antiAlias = false;
    /**
     * Extremes start at sentinels. The status line prints pressure only after both have moved off
     * them.
     */
    float minPressure = Float.MAX_VALUE;
    float maxPressure = Float.MIN_VALUE;
    /**
     * When on, drawFrame draws a help line plus a line with the pointer counts and the pressure
     * range.
     */
    boolean additionalStatus = false;
    /**
     * When on, drawFrame draws a tool-type icon at the newest visible sample of each colour.
     */
    boolean toolTypeMode = false;
    /**
     * Right-to-left layout direction. updateLayout then mirrors the menu and aligns text to the
     * right.
     */
    boolean rtl = false;

    /**
     * Safe cutout insets, set by updateLayout from API 28 on; they stay 0 on older platforms or
     * when there is no cutout.
     */
    float insetTop = 0f;
    float insetLeft = 0f;
    float insetBottom = 0f;
    float insetRight = 0f;

    /**
     * Menu background and the x anchors for the help text, title, menu labels and cursor.
     * updateLayout computes them and drawing reads them.
     */
    RectF menuRect;
    float helpOffsetX;
    float titleX;
    float menuX;
    float cursorX;

    /**
     * Only delegates to the superclass; no field is updated here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Loads the icons, locks the orientation to the one currently shown, loads saved settings,
     * registers for surface events, fills the ring with empty samples and prepares the paints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without resources none of the drawables or strings below can load, so the process is
        // ended at once.
        if(getResources()==null){
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        setContentView(R.layout.activity_touch_screen_test);

        unknownIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_unknown);
        fingerIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_finger);
        stylusIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_stylus);
        mouseIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_mouse);
        eraserIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_eraser);

        // Stays null until surfaceCreated, so any draw request made before then is dropped.
        executor = null;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Densities captured here feed computeZoom just below.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        xDpi = dm.xdpi;
        yDpi = dm.ydpi;

        // Current rotation plus the configured orientation pick a fixed orientation, which the
        // activity then requests. For example, ROTATION_90 with a landscape configuration gives
        // LANDSCAPE and index 0, and ROTATION_180 in portrait gives REVERSE_PORTRAIT and index 3,
        // the same mapping setOrientation uses.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Kept in the rotation field, which is declared further down the class.
        this.rotation = rotation;
        if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                rotationIndex = 0;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                rotationIndex = 1;
            }
        }else{
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                rotationIndex = 2;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                rotationIndex = 3;
            }
        }
        // The density-based zoom is only the default; a stored "zoom" preference replaces it
        // below.
        zoomLevel = computeZoom();
        // On a new instance this flag is always false here. onRestoreInstanceState runs after
        // onCreate, so values from a saved bundle overwrite those read from preferences.
        if(prefsLoaded == false) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            testMode = sharedPref.getInt("test_mode", testMode);
            zoomLevel = sharedPref.getInt("zoom", zoomLevel);
            additionalStatus = sharedPref.getBoolean("isAdditionalStatus", additionalStatus);
            antiAlias = sharedPref.getBoolean("isAntiAlias", antiAlias);
            toolTypeMode = sharedPref.getBoolean("isToolType", toolTypeMode);

            prefsLoaded = true;
        }

        // Nothing is drawn until the callback's surfaceCreated builds the executor.
        final SurfaceView surfaceView = findViewById(R.id.surfaceView);
        final SurfaceHolder holder = surfaceView.getHolder();
        if(holder != null){
            holder.addCallback(surfaceCallback);
        }

        // Each system UI visibility change schedules the bars to be hidden again (see
        // onSystemUiVisibilityChange).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            surfaceView.setOnSystemUiVisibilityChangeListener( this );
        }

        VERSION_NAME = "1.7.17";
        appTitle = getString(R.string.app_name) + " " + VERSION_NAME;
        // Every slot gets an object up front so that onTouchEvent only mutates fields. An id of -1
        // makes both drawing passes skip the slot.
        for (int i = 0; i < TOUCH_HORIZON; i++) {
            touchPoints[i] = new TouchSample();
            touchPoints[i].pointerId = -1;
        }

        // textPaint also fills the menu background; drawMenu changes its colour and then restores
        // it.
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(24f);
        // Gives 24, the line pitch used for every text row.
        textHeight = (int)textPaint.getTextSize();
        textPaint.setAntiAlias(true);

        basePaint = new Paint();
        basePaint.setAntiAlias(true);

        // The anti-alias flag set here is overwritten from antiAlias on every frame.
        strokePaint = new Paint();
        strokePaint.setAntiAlias(false);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        menuRect= new RectF();

        // Layout direction can only be queried from API 17.
        Configuration config = getApplicationContext().getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            rtl = true;
        }
    }

    /**
     * Runs the menu row under the cursor. It is synchronized on the activity, the same lock
     * onTouchEvent holds while writing samples, so clearing the history cannot interleave with a
     * write. Rows 2, 3 and 8 fall through to the shared saveInt; the other rows return after their
     * own save or with none.
     */
    private synchronized void handleMenuAction(){
        String saveKey;
        int saveIntValue;

        switch (menuPos){
            // Exit row: closes the activity.
            case 0:
                menuVisible = false;
                finish();
                return;
            // Clear row: empties the history without saving anything.
            case 1:
                clearTouches();
                return;
            case 2:
                // Alternates between 0 (dots) and 1 (strokes).
                testMode++;
                if(testMode > 1){
                    testMode = 0;
                }
                saveKey = "test_mode";
                saveIntValue = testMode;
                break;
            case 3:
                // Cycles the zoom, for example 800 → 900 → 1000, which wraps to 0, then 100.
                zoomLevel += 100;
                if(zoomLevel > 900){
                    zoomLevel = 0;
                }
                saveKey = "zoom";
                saveIntValue = zoomLevel;
                break;
            // Reset row: recomputes the density-based zoom and stores it.
            case 4:
                zoomLevel = computeZoom();
                saveInt("zoom", zoomLevel);
                return;
            case 5:
                additionalStatus = !additionalStatus;
                saveBoolean("isAdditionalStatus", additionalStatus);
                return;
            case 6:
                toolTypeMode = !toolTypeMode;
                saveBoolean("isToolType", toolTypeMode);
                return;
            case 7:
                antiAlias = !antiAlias;
                saveBoolean("isAntiAlias", antiAlias);
                return;
            // Cycles the index 0 → 1 → 2 → 3 → 0 and requests the matching orientation before
            // saving it as "rotation_idx".
            case 8:
                rotationIndex++;
                if(rotationIndex > 3){
                    rotationIndex = 0;
                }
                setOrientation(rotationIndex);
                saveKey = "rotation_idx";
                saveIntValue = rotationIndex;
                break;
           // Close row: hides the menu and saves nothing.
           case 9:
               menuVisible = false;
               return;

            default:
                return;
        }
        saveInt(saveKey, saveIntValue);
    }

    /**
     * Draws a half-transparent rounded panel, then rows at textHeight pitch: the title on row 4
     * and the entries on rows 5..14, one per menuPos 0..9. The cursor goes on row 5+menuPos, so
     * menuPos 3 lands on row 8, the zoom line.
     */
    private void drawMenu(Canvas canvas){
        // setColor resets alpha, so the alpha of 128 must come after it. The later setColor(WHITE)
        // restores full opacity for the text.
        textPaint.setColor(Color.BLACK);
        textPaint.setAlpha(128);
        canvas.drawRoundRect(menuRect, textHeight/2f, textHeight/2f, textPaint);
        textPaint.setColor(Color.WHITE);
        // In RTL the paint is right-aligned, so x is the right edge minus the inset.
        canvas.drawText(getString(R.string.text_menu_title), rtl ? canvas.getWidth() - insetRight : insetLeft, insetTop + (textHeight * 4), textPaint);
        canvas.drawText(getString(R.string.text_menu_exit), menuX, insetTop + (textHeight * 5), textPaint);
        canvas.drawText(getString(R.string.text_menu_clear), menuX, insetTop + (textHeight * 6), textPaint);
        canvas.drawText(getString(testMode == 0 ? R.string.text_menu_change1: R.string.text_menu_change2), menuX, insetTop + (textHeight * 7), textPaint);
        // Shows the current zoom and the value the next press will give, with 900 wrapping to 0 as
        // handleMenuAction does.
        canvas.drawText(String.format(getString(R.string.text_menu_zoom), zoomLevel, zoomLevel != 900 ? zoomLevel + 100: 0), menuX, insetTop + (textHeight * 8), textPaint);
        canvas.drawText(getString(R.string.text_menu_resetzoom), menuX, insetTop + (textHeight * 9), textPaint);
        canvas.drawText(getString(additionalStatus ? R.string.text_menu_additional2 : R.string.text_menu_additional1), menuX, insetTop + (textHeight * 10), textPaint);
        canvas.drawText(getString(toolTypeMode ? R.string.text_menu_tooltype2 : R.string.text_menu_tooltype1), menuX, insetTop + (textHeight * 11), textPaint);
        canvas.drawText(getString(antiAlias ? R.string.text_menu_antialias2 : R.string.text_menu_antialias1), menuX, insetTop + (textHeight * 12), textPaint);
        canvas.drawText(getString(
                rotationIndex == 0 ? R.string.text_menu_portrait: (
                rotationIndex == 1 ? R.string.text_menu_reverse_landscape : (
                rotationIndex == 2 ? R.string.text_menu_reverse_portrait : (
                R.string.text_menu_landscape)))), menuX, insetTop + (textHeight * 13), textPaint);
        canvas.drawText(getString(R.string.text_menu_close), menuX, insetTop + (textHeight * 14), textPaint);
        canvas.drawText(getString(R.string.text_menu_cursor), cursorX, insetTop + (textHeight * (5 + menuPos)), textPaint);
    }

    // 描画要求(フレーム要求)
    private void requestDraw() {
        // The executor has one thread and a queue of two. When the queue is full, or the executor
        // has been shut down, submit throws RejectedExecutionException, which is ignored. A burst
        // of events therefore collapses into at most one running frame and two waiting frames, and
        // the last queued frame still draws the latest history.
        try{
            if(executor != null){
                executor.submit(drawRunnable);
            }
        }catch(RejectedExecutionException e){

        }
    }

    /**
     * Marks every slot empty and restarts writing at slot 0. The pressure range and pointer counts
     * are left as they are.
     */
    void clearTouches(){
        for(int i = 0; i < TOUCH_HORIZON; i++){
            touchPoints[i].pointerId = -1;
        }
        touchHead = 0;
        touchActive = true;
    }

    /**
     * One shared Runnable instance is submitted for every frame request.
     */
    protected final Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {
            drawFrame();
        }
    };

    /**
     * Runs on the executor thread and redraws everything from scratch: background, history, icons,
     * text, menu and title.
     */
    protected void drawFrame(){
        Canvas canvas = null;
        // The holder is read once, so a frame still queued when the surface is destroyed posts
        // to the holder it locked.
        final SurfaceHolder holder = surfaceHolder;

        try {
            // If the surface was destroyed, the captured holder may be null; the resulting
            // exception is caught here and the frame is skipped.
            canvas = holder.lockCanvas();
        } catch(Exception e){
            e.printStackTrace();
            return;
        }
        // lockCanvas gives null when the surface cannot be drawn on, and no unlock is needed then.
        if (canvas == null) {
            // Canvas取得失敗
            return;
        }
        try {
            // Clears the whole frame, because the full visible history is redrawn every time.
            canvas.drawColor(Color.BLUE);
            // newestSampleByColour is cleared each frame before drawTouches records the newest
            // sample per colour, so icons only mark pointers still in the visible history.
            for (int i = 0; i < MAX_POINTERS; i++){
                newestSampleByColour[i] = -1;
            }
            drawTouches(canvas);
            // Each colour's newest sample gets an icon chosen by its recorded tool type.
            // Horizontal and vertical offsets come from the finger icon's size for every type.
            if(toolTypeMode){
                for(int i = 0; i < MAX_POINTERS; i++){
                    if(newestSampleByColour[i] != -1) {
                        switch(touchPoints[newestSampleByColour[i]].toolType){
                            case MotionEvent.TOOL_TYPE_FINGER:
                                canvas.drawBitmap(fingerIcon, touchPoints[newestSampleByColour[i]].x - (fingerIcon.getWidth() * 0.5f), touchPoints[newestSampleByColour[i]].y, null);
                                break;
                            case MotionEvent.TOOL_TYPE_STYLUS:
                                canvas.drawBitmap(stylusIcon, touchPoints[newestSampleByColour[i]].x - (fingerIcon.getWidth() * 0.34f), touchPoints[newestSampleByColour[i]].y- fingerIcon.getHeight(), null);
                                break;
                            case MotionEvent.TOOL_TYPE_MOUSE:
                                canvas.drawBitmap(mouseIcon, touchPoints[newestSampleByColour[i]].x - (fingerIcon.getWidth() * 0.5f), touchPoints[newestSampleByColour[i]].y, null);
                                break;
                            case MotionEvent.TOOL_TYPE_ERASER:
                                canvas.drawBitmap(eraserIcon, touchPoints[newestSampleByColour[i]].x - (fingerIcon.getWidth() * 0.5f), touchPoints[newestSampleByColour[i]].y - fingerIcon.getHeight(), null);
                                break;
                            default :
                                canvas.drawBitmap(unknownIcon, touchPoints[newestSampleByColour[i]].x - (fingerIcon.getWidth() * 0.5f), touchPoints[newestSampleByColour[i]].y - fingerIcon.getHeight() * 0.5f, null);
                                break;
                        }
                    }
                }
            }
            // Three text layouts: a status mode with help plus counts and pressure, a menu help
            // text, or a plain help line.
            if(additionalStatus) {
                canvas.drawText(getString(menuVisible ? R.string.text_help_menu : R.string.text_help_none), insetLeft + helpOffsetX, insetTop + textHeight, textPaint);
                String info = String.format(getString(R.string.text_count_label), currentPointerCount, maxPointerCount) + " ";
                // Pressure is printed only once samples have moved both sentinels.
                if(minPressure != Float.MAX_VALUE && maxPressure != Float.MIN_VALUE){
                    info += String.format(getString(R.string.text_pressure_minmax), minPressure, maxPressure);
                }else{
                    info += getString(R.string.text_pressure_none);
                }
                canvas.drawText(info, insetLeft + helpOffsetX, insetTop + (textHeight * 2), textPaint);
            }
            else if(menuVisible){
                // If the menu help fits the canvas width it is drawn on one line; otherwise two
                // shorter strings fill rows 1 and 2.
                if(canvas.getWidth() > textPaint.measureText(getString(R.string.text_help_menu))){
                    canvas.drawText(getString(R.string.text_help_menu), insetLeft + helpOffsetX, insetTop + textHeight, textPaint);
                }else{
                    canvas.drawText(getString(R.string.text_help_menu1), insetLeft + helpOffsetX, insetTop + textHeight, textPaint);
                    canvas.drawText(getString(R.string.text_help_menu2), insetLeft + helpOffsetX, insetTop + (textHeight * 2), textPaint);
                }
            }else{
                canvas.drawText(getString(R.string.text_help_none), insetLeft + helpOffsetX, insetTop + textHeight, textPaint);
            }
            // The menu is drawn after the touches and help text, so it sits on top of them.
            if(menuVisible){
                drawMenu(canvas);
            }

            // The title sits one text line above the bottom inset, at the x that updateLayout
            // centred.
            canvas.drawText(appTitle, titleX,canvas.getHeight() - textHeight - insetBottom, textPaint);
        } finally {
            // finally posts the canvas even if drawing throws, so the surface is not left locked.
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * For each colour, the ring index of the newest sample drawn this frame, or -1. drawFrame
     * resets it and the drawing passes fill it.
     */
    int[] newestSampleByColour = new int[MAX_POINTERS];

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The press is consumed so that it does not change the volume; the action happens
                // on release.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    return true;
                }
                else if(event.getAction() == KeyEvent.ACTION_UP){
                    if(menuVisible){
                        handleMenuAction();
                    } else {
                        menuPos = 0;
                        menuVisible = true;
                    }
                    requestDraw();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // With the menu hidden, Volume Down falls through and reaches the superclass
                // through the default case below.
                if(menuVisible){
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        // Wraps from the last row (9) back to 0.
                        if(menuPos >= (menuSize-1)){
                            menuPos = 0;
                        }
                        else{
                            menuPos++;
                        }
                    }
                    requestDraw();
                    return true;
                }
        }
        // Repeats are ignored, so holding a D-pad key moves only one row.
        if(event.getRepeatCount() == 0) {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                switch(event.getKeyCode()){
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (menuVisible) {
                            // Moves up with wraparound: from row 0 the cursor goes to menuSize-1,
                            // which is 9.
                            menuPos = (menuPos <= 0 ? menuSize : menuPos) - 1;
                        } else {
                            menuPos = 0;
                            menuVisible = true;
                        }
                        requestDraw();
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_ENTER:
                        if (menuVisible) {
                            handleMenuAction();
                        } else {
                            menuPos = 0;
                            menuVisible = true;
                        }
                        requestDraw();
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (menuVisible) {
                            if (menuPos >= (menuSize - 1)) {
                                menuPos = 0;
                            }
                            else {
                                menuPos++;
                            }
                            requestDraw();
                            return true;
                        } else {
                            menuPos = 0;
                            menuVisible = true;
                            requestDraw();
                            return true;
                        }
                    // Left closes the menu; with the menu hidden the key is passed on.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (menuVisible) {
                            menuVisible = false;
                        } else {
                            return super.dispatchKeyEvent(event);
                        }
                        requestDraw();
                        break;
                    default:
                        return super.dispatchKeyEvent(event);
                }

            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Drawing exists only between surfaceCreated and surfaceDestroyed, because that is when the
     * executor does.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // SurfaceViewが生成された
            surfaceHolder = holder;
            // One worker thread and a bounded queue of two. Extra submissions are rejected, and
            // requestDraw drops them.
            executor = new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(2));
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // SurfaceViewが破棄された
            executor.shutdown();
            executor = null;
            surfaceHolder = null;
        }
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // SurfaceViewに変化があった
            updateLayout(width, height);
            requestDraw();
        }
    };

    /**
     * Walks positions i = 25..1023 from the head, so the 25 oldest slots are never drawn. Each
     * sample becomes a dot whose alpha is 255*i/1024 (about 6 at i=25, 254 for the newest), and
     * its RGB is scaled by the same alpha. The dot width is ceil(pressure*10*zoom/100); for
     * example, pressure 0.5 at zoom 200 gives 10 px, and zoom 0 gives a hairline.
     */
    void drawPoints(Canvas canvas){
        final int HISTORY_TIMEOUT = TOUCH_HORIZON / 40;

        int idx;
        // The head is copied once, so writes that land during the frame do not shift the walk.
        int head = touchHead;

        // Reapplied on every frame because the menu can toggle antiAlias between frames.
        strokePaint.setAntiAlias(antiAlias);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = HISTORY_TIMEOUT; i < TOUCH_HORIZON; i++) {
            idx = (head + i) % TOUCH_HORIZON;
            if(touchPoints[idx].pointerId == -1) { continue; }
            int alpha = (255 * i) / TOUCH_HORIZON;
            // There are only 8 colours, so pointer ids 8 apart share a colour and a
            // newestSampleByColour entry, which ends up holding that colour's newest sample index.
            int slotIdx = touchPoints[idx].pointerId % colorTable.length;
            newestSampleByColour[slotIdx] = idx;
            strokePaint.setColor(Color.argb(alpha,
                    (colorTable[slotIdx][0] * alpha) / 255,
                    (colorTable[slotIdx][1] * alpha) / 255,
                    (colorTable[slotIdx][2] * alpha) / 255));
            strokePaint.setStrokeWidth(zoomLevel == 0 ? 0 : (float) Math.ceil(((touchPoints[idx].pressure * 10f) * zoomLevel) * 0.01f));
            canvas.drawPoint(touchPoints[idx].x, touchPoints[idx].y, strokePaint);
        }
    }

    /**
     * Joins each sample to the same pointer's previous sample, found through pointerSlots. For
     * pointer 0 with DOWN a, MOVE b, UP c: a is only remembered, b draws a–b and replaces a, and c
     * draws b–c and ends the stroke. Fade, colour and width follow drawPoints.
     */
    void drawStrokes(Canvas canvas){
        final int HISTORY_TIMEOUT = TOUCH_HORIZON / 40;

        int head = touchHead;
        // The width is recomputed only when pressure differs from the last width set, because the
        // Paint keeps its last width.
        float prevPressure = 0f;
        strokePaint.setAntiAlias(antiAlias);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Pairing is rebuilt from the ring on every frame, so all strokes start open.
        for (int i = 0; i < MAX_POINTERS; i++) {
            pointerSlots[i] = -1;
        }
        for (int i = HISTORY_TIMEOUT; i < TOUCH_HORIZON; i++) {
            int idx = (head + i) % TOUCH_HORIZON;
            // Ids at or above MAX_POINTERS would index past pointerSlots, so they are skipped.
            if(touchPoints[idx].pointerId == -1 || touchPoints[idx].pointerId >= MAX_POINTERS) { continue; }
            if(touchPoints[idx].action == MotionEvent.ACTION_UP){
                if (pointerSlots[touchPoints[idx].pointerId] > -1) {
                    int alpha = (255 * i) / TOUCH_HORIZON;
                    int slotIdx = touchPoints[idx].pointerId % colorTable.length;
                    newestSampleByColour[slotIdx] = idx;
                    strokePaint.setColor(Color.argb(alpha,
                            (colorTable[slotIdx][0] * alpha) / 255,
                            (colorTable[slotIdx][1] * alpha) / 255,
                            (colorTable[slotIdx][2] * alpha) / 255));
                    if (prevPressure != touchPoints[idx].pressure) {
                        strokePaint.setStrokeWidth(zoomLevel == 0 ? 0 : (float) Math.ceil(((touchPoints[idx].pressure * 10f) * zoomLevel) * 0.01f));
                        prevPressure = touchPoints[idx].pressure;
                    }
                    // When the position is unchanged a dot is drawn instead of a zero-length line.
                    if(touchPoints[idx].x == touchPoints[pointerSlots[touchPoints[idx].pointerId]].x &&
                            touchPoints[idx].y == touchPoints[pointerSlots[touchPoints[idx].pointerId]].y){
                        canvas.drawPoint(touchPoints[idx].x,touchPoints[idx].y,strokePaint);
                    }else{
                        canvas.drawLine(touchPoints[idx].x, touchPoints[idx].y,
                                touchPoints[pointerSlots[touchPoints[idx].pointerId]].x,touchPoints[pointerSlots[touchPoints[idx].pointerId]].y,strokePaint);
                    }
                }
                // Ending the stroke here makes the pointer's next sample start a new one rather
                // than join across a lift.
                pointerSlots[touchPoints[idx].pointerId] = -1;
            }else if (pointerSlots[touchPoints[idx].pointerId] == -1) {
                pointerSlots[touchPoints[idx].pointerId] = idx;
            } else {
                int alpha = (255 * i) / TOUCH_HORIZON;
                int slotIdx = touchPoints[idx].pointerId % colorTable.length;
                newestSampleByColour[slotIdx] = idx;
                strokePaint.setColor(Color.argb(alpha,
                        (colorTable[slotIdx][0] * alpha) / 255,
                        (colorTable[slotIdx][1] * alpha) / 255,
                        (colorTable[slotIdx][2] * alpha) / 255));
                if (prevPressure != touchPoints[idx].pressure) {
                    strokePaint.setStrokeWidth(zoomLevel == 0 ? 0 : (float) Math.ceil(((touchPoints[idx].pressure * 10f) * zoomLevel) * 0.01f));
                    prevPressure = touchPoints[idx].pressure;
                }
                if(touchPoints[idx].x == touchPoints[pointerSlots[touchPoints[idx].pointerId]].x &&
                        touchPoints[idx].y == touchPoints[pointerSlots[touchPoints[idx].pointerId]].y){
                    canvas.drawPoint(touchPoints[idx].x,touchPoints[idx].y,strokePaint);
                }else{
                    canvas.drawLine(touchPoints[idx].x, touchPoints[idx].y, touchPoints[pointerSlots[touchPoints[idx].pointerId]].x,touchPoints[pointerSlots[touchPoints[idx].pointerId]].y,strokePaint);
                }
                // The current sample becomes the start of the next segment.
                pointerSlots[touchPoints[idx].pointerId] = idx;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPrefLoaded", prefsLoaded);
        outState.putBoolean("isMenu", menuVisible);
        outState.putInt("menuPos", menuPos);
        outState.putInt("test_mode", testMode);
        outState.putInt("rotationIdx", rotationIndex);
        outState.putInt("zoom", zoomLevel);
        outState.putBoolean("isAdditionalStatus", additionalStatus);
        outState.putBoolean("isAntiAlias", antiAlias);
        outState.putBoolean("isToolType", toolTypeMode);
    }

    @Override
    protected synchronized void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        prefsLoaded = savedInstanceState.getBoolean("isPrefLoaded", prefsLoaded);
        menuVisible = savedInstanceState.getBoolean("isMenu", menuVisible);
        menuPos = savedInstanceState.getInt("menuPos", menuPos);
        testMode = savedInstanceState.getInt("test_mode", testMode);
        rotationIndex = savedInstanceState.getInt("rotationIdx", rotationIndex);
        zoomLevel = savedInstanceState.getInt("zoom", zoomLevel);
        additionalStatus = savedInstanceState.getBoolean("isAdditionalStatus", additionalStatus);
        antiAlias = savedInstanceState.getBoolean("isAntiAlias", antiAlias);
        toolTypeMode = savedInstanceState.getBoolean("isToolType", toolTypeMode);
    }

    /**
     * Gives 100 per started 120 dpi of the larger density, clamped to 100..900. For example, 401
     * dpi gives ceil(3.34) = 4, so 400; 1200 dpi gives 1000, clamped to 900; 0 in both gives 100.
     */
    int computeZoom(){
        if(xDpi > 0|| yDpi > 0){
            int zoom = 100 * (int)Math.ceil((Math.max(xDpi, yDpi) / 120f));
            return zoom < 100 ? 100 : (zoom > 900 ? 900 : zoom);
        }
        return 100;
    }

    /**
     * testMode 0 draws dots; any other value draws strokes.
     */
    protected void drawTouches(Canvas canvas){
        if (testMode == 0) {
            drawPoints(canvas);
        } else {
            drawStrokes(canvas);
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * failures are not reported here.
     */
    void saveBoolean(String key, boolean value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    void saveInt(String key, int value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    /**
     * Written once in onCreate.
     */
    int rotation = Surface.ROTATION_0;
    /**
     * Number of menu rows. It matches cases 0..9 in handleMenuAction and rows 5..14 in drawMenu.
     */
    int menuSize = 10;
    /**
     * Uses the same index mapping as onCreate: 0 landscape, 1 portrait, 2 reverse landscape, 3
     * reverse portrait. Other values request nothing.
     */
    void setOrientation(int idx){
        int direction = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        switch(idx){

            case 0:
                direction = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 1:
                direction = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 2:
                direction = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case 3:
                direction = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                return;
        }
        setRequestedOrientation(direction);
    }

    /**
     * Builds system UI flags by API level; non-immersive requests also dim the bars with low
     * profile. From KitKat on, false gives hide-navigation, layout-fullscreen, fullscreen,
     * immersive-sticky and low profile together.
     */
    public void setImmersive(boolean immersive){
        final View decorView = getWindow().getDecorView();
        int uiOption = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOption |= (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        if (immersive == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOption |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        // When the flags already match, or immersive mode is requested, a pending delayed hide is
        // cancelled.
        boolean isSame = uiOption == decorView.getSystemUiVisibility();
        if(isSame || immersive){
            Handler handler = decorView.getHandler();
            if(handler != null){
                handler.removeCallbacks(hideUiRunnable);
            }
        }
        decorView.setSystemUiVisibility(uiOption);
    }

    /**
     * Called on every surface change. It reads cutout insets on API 28+, measures the widest menu
     * label so that the panel fits every state, and mirrors the anchors for RTL.
     */
    void updateLayout(int width, int height){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if(displayCutout != null) {
                insetTop = displayCutout.getSafeInsetTop();
                insetLeft = displayCutout.getSafeInsetLeft();
                insetBottom = displayCutout.getSafeInsetBottom();
                insetRight = displayCutout.getSafeInsetRight();
            }
        }
        float titleWidth = textPaint.measureText(appTitle);
        // Every label variant is measured, so the panel width does not change when a toggle swaps
        // a label.
        float menuWidth = Math.max(
                textPaint.measureText(getString(R.string.text_menu_title)),
                Math.max(
                        textPaint.measureText(getString(R.string.text_menu_exit)),
                        Math.max(
                                textPaint.measureText(getString(R.string.text_menu_change1)),
                                Math.max(
                                        textPaint.measureText(getString(R.string.text_menu_change2)),
                                        Math.max(
                                                textPaint.measureText(getString(R.string.text_menu_zoom)),
                                                Math.max(
                                                        textPaint.measureText(getString(R.string.text_menu_resetzoom)),
                                                        Math.max(
                                                                textPaint.measureText(getString(R.string.text_menu_additional1)),
                                                                Math.max(
                                                                        textPaint.measureText(getString(R.string.text_menu_additional2)),
                                                                        Math.max(
                                                                                textPaint.measureText(getString(R.string.text_menu_antialias1)),
                                                                                Math.max(
                                                                                        textPaint.measureText(getString(R.string.text_menu_antialias2)),
                                                                                        Math.max(
                                                                                                textPaint.measureText(getString(R.string.text_menu_portrait)),
                                                                                                Math.max(
                                                                                                        textPaint.measureText(getString(R.string.text_menu_landscape)),
                                                                                                        Math.max(
                                                                                                                textPaint.measureText(getString(R.string.text_menu_reverse_portrait)),
                                                                                                                Math.max(
                                                                                                                        textPaint.measureText(getString(R.string.text_menu_reverse_landscape)),
                                                                                                                        Math.max(
                                                                                                                                textPaint.measureText(getString(R.string.text_menu_close)),
                                                                                                                                Math.max(
                                                                                                                                        textPaint.measureText(getString(R.string.text_menu_tooltype1)),
                                                                                                                                        textPaint.measureText(getString(R.string.text_menu_tooltype2))
                                                                                                                                ))))))))))))))));
        float menuCursorWidth = textPaint.measureText(getString(R.string.text_menu_cursor));
        if(rtl) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // In RTL the text is right-aligned, so the help text and cursor are anchored to right
            // edges.
            helpOffsetX = width;
            menuX = width - insetRight - (menuCursorWidth + 6);
            cursorX = width - insetRight - 3;
            menuRect.set(width - insetRight - (menuCursorWidth + menuWidth + 6),
                    insetTop + (textHeight * 3) + 1,
                    width - insetRight,
                    insetTop + (textHeight * 14) + 1);
            // With right-aligned text x is the title's right edge: for width 1080 and a 200 px
            // title, x is 640 in RTL and 440 in LTR, the same centred span.
            titleX = width - ((width - titleWidth) / 2f);
        }else{
            helpOffsetX = 0f;
            // Labels start after the cursor's width plus 6 px, and the cursor itself sits 3 px in.
            menuX = insetLeft + (menuCursorWidth + 6);
            cursorX = insetLeft + 3;
            // The panel spans from just below text row 3 to just below row 14, covering the title
            // and all ten entries.
            menuRect.set(insetLeft,
                    insetTop + (textHeight * 3) + 1,
                    insetLeft + menuCursorWidth + menuWidth + 6,
                    insetTop + (textHeight * 14) + 1);
            titleX = (width - titleWidth) / 2f;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy(){
        if(unknownIcon != null){unknownIcon.recycle();unknownIcon = null;}
        if(fingerIcon != null){fingerIcon.recycle();fingerIcon = null;}
        if(stylusIcon != null){stylusIcon.recycle();stylusIcon = null;}
        if(mouseIcon != null){mouseIcon.recycle();mouseIcon = null;}
        if(eraserIcon != null){eraserIcon.recycle();eraserIcon = null;}
        textPaint = null;
        basePaint = null;
        strokePaint = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            if(window != null){
                View decorView = window.getDecorView();
                if(decorView != null){
                    int uiOption = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        uiOption |= (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    } else {
                        uiOption |= (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                    decorView.setSystemUiVisibility(uiOption);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Posted with a delay by onSystemUiVisibilityChange and cancelled by setImmersive.
     */
    Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            setImmersive(false);
        }
    };

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        final View decorView = getWindow().getDecorView();
        if(decorView != null) {
            decorView.getHandler().postDelayed(hideUiRunnable, 3000);
        }
    }

    /**
     * Eight RGB colours; pointer id mod 8 selects a row, so ids 0 and 8 share white.
     */
    int[][] colorTable = { {255,255,255}, {255,255,160}, {255,160,255}, {255,160,160}, {160,255,255}, {160,255,160}, {160,160,255}, {160,160,160}};
    boolean touchActive = true;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // touchActive is cleared on every touch; clearTouches sets it back.
        touchActive = false;
        final int pointerCount = event.getPointerCount();
        final int action = event.getActionMasked();

        synchronized(this){

            // For a move, batched historical samples are stored first, oldest first. The current
            // position is then stored by the general branch below, keeping the ring in time order.
            if(action == MotionEvent.ACTION_MOVE) {
                final int size = event.getHistorySize();
                for (int h = 0; h < size; h++) {
                    for (int p = 0; p < pointerCount; p++) {
                        touchPoints[touchHead].pointerId = event.getPointerId(p);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                            // drawFrame switches on the tool type to choose an icon. -1 on older
                            // platforms falls to the unknown icon.
                            touchPoints[touchHead].toolType = event.getToolType(p);
                        } else {
                            touchPoints[touchHead].toolType = -1;
                        }
                        touchPoints[touchHead].x = event.getHistoricalX(p, h);
                        touchPoints[touchHead].y = event.getHistoricalY(p, h);
                        touchPoints[touchHead].pressure = event.getHistoricalPressure(p, h);
                        if(minPressure > touchPoints[touchHead].pressure){
                            minPressure = touchPoints[touchHead].pressure;
                        }
                        if(maxPressure < touchPoints[touchHead].pressure){
                            maxPressure = touchPoints[touchHead].pressure;
                        }
                        touchPoints[touchHead].action = action;
                        touchPoints[touchHead].timeMillis = event.getHistoricalEventTime(h);
                        touchHead = (touchHead + 1) % TOUCH_HORIZON;
                    }
                }
            }

            // Secondary-pointer events are split: the pointer at getActionIndex gets plain DOWN or
            // UP and every other pointer gets MOVE, so drawStrokes ends or starts only that
            // pointer's stroke.
            if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
            {
                final int tAction = (action == MotionEvent.ACTION_POINTER_DOWN ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
                for(int p = 0; p < pointerCount; p++)
                {
                    touchPoints[touchHead].pointerId = event.getPointerId(p);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                        touchPoints[touchHead].toolType = event.getToolType(p);
                    } else {
                        touchPoints[touchHead].toolType = -1;
                    }
                    touchPoints[touchHead].x = event.getX(p);
                    touchPoints[touchHead].y = event.getY(p);
                    touchPoints[touchHead].pressure = event.getPressure(p);
                    if(minPressure > touchPoints[touchHead].pressure){
                        minPressure = touchPoints[touchHead].pressure;
                    }
                    if(maxPressure < touchPoints[touchHead].pressure){
                        maxPressure = touchPoints[touchHead].pressure;
                    }
                    if(p == event.getActionIndex())
                    {
                        touchPoints[touchHead].action = tAction;
                    }
                    else
                    {
                        // recover missing Action
                        touchPoints[touchHead].action = MotionEvent.ACTION_MOVE;
                    }
                    touchPoints[touchHead].timeMillis = event.getEventTime();
                    touchHead = (touchHead + 1) % TOUCH_HORIZON;
                }
            } else {

                // All other actions (DOWN, UP, MOVE, CANCEL) are stored unchanged for every
                // pointer.
                for (int p = 0; p < pointerCount; p++) {
                    touchPoints[touchHead].pointerId = event.getPointerId(p);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                        touchPoints[touchHead].toolType = event.getToolType(p);
                    } else {
                        touchPoints[touchHead].toolType = -1;
                    }
                    touchPoints[touchHead].x = event.getX(p);
                    touchPoints[touchHead].y = event.getY(p);
                    touchPoints[touchHead].pressure = event.getPressure(p);
                    if(minPressure > touchPoints[touchHead].pressure){
                        minPressure = touchPoints[touchHead].pressure;
                    }
                    if(maxPressure < touchPoints[touchHead].pressure){
                        maxPressure = touchPoints[touchHead].pressure;
                    }
                    touchPoints[touchHead].action = action;
                    touchPoints[touchHead].timeMillis = event.getEventTime();
                    touchHead = (touchHead + 1) % TOUCH_HORIZON;
                }
            }
        }

        // Count tracking runs outside the lock. A final UP resets the current count, while the
        // peak only grows.
        switch (action) {
            case MotionEvent.ACTION_UP:
                currentPointerCount = 0;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                currentPointerCount = pointerCount;
                if (currentPointerCount > maxPointerCount) {
                    maxPointerCount = pointerCount;
                }
                break;
        }
        // One frame is requested per event, and requestDraw drops it if frames are already queued.
        requestDraw();
        return super.onTouchEvent(event);
    }
}
