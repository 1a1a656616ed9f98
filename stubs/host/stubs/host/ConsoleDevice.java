// Console stand-in of an Android device that hosts the app under Robolectric: runs its activities, prints the screen, takes commands from stdin.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ConsoleDevice {
    private static final long QUIET_MS = 200, MIN_SETTLE_MS = 150, MAX_SETTLE_MS = 3000, STEP_MS = 20;

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private final List<Entry> stack = new ArrayList<>();
    private final StringBuilder messages = new StringBuilder();
    private long lastStep = System.currentTimeMillis();
    private int toastsSeen;

    public ConsoleDevice() {
        shadowOf(app).checkActivities(true);
        // frames (animations) then come only as the clock moves on; unpaused, each frame would push the clock 15 ms
        ShadowChoreographer.setPaused(true);
        // this machine's memory, and the file system that the run works in as external storage (Robolectric's are zero);
        // a test that sets its own afterwards wins
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = memInfo("MemTotal");
        memory.availMem = memInfo("MemAvailable");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        File disk = new File(".").getAbsoluteFile();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks(disk.getTotalSpace()),
                blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
    }

    /** A figure of /proc/meminfo, in bytes. */
    private static long memInfo(String key) {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
                if (line.startsWith(key + ":")) {
                    return Long.parseLong(line.replaceAll("\\D", "")) * 1024;
                }
            }
            throw new IllegalStateException("no " + key + " in /proc/meminfo");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** Starts the manifest's launcher activity, settles and returns the screen. */
    public String launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            return "error: the manifest declares no launcher activity\n";
        }
        guard(() -> start(intent));
        settle(MIN_SETTLE_MS, MAX_SETTLE_MS);
        return screen();
    }

    /** Runs one command line, settles and returns the screen (error lines first). */
    public String run(String command) {
        String line = command.trim();
        String verb = line.split("\\s+", 2)[0];
        String arg = line.length() > verb.length() ? line.substring(verb.length()).trim() : "";
        lastStep = System.currentTimeMillis();
        long waitMs = 0;
        if (line.isEmpty()) {
            return screen();
        } else if (top() == null && !verb.equals("wait")) {
            messages.append("error: no activity is running (the app was closed)\n");
        } else if (verb.equals("tap") || verb.equals("longtap")) {
            final View view = find(arg, false);
            final PopupWindow popup = popup();
            if (view != null && popup != null && view.getRootView() != popup.getContentView().getRootView()) {
                guard(popup::dismiss); // a tap outside a popup closes it
            }
            if (view != null) {
                guard(() -> click(view, verb.equals("longtap")));
            }
        } else if (verb.equals("type")) {
            String[] parts = arg.split("\\s+", 2);
            View view = find(parts[0], true);
            if (view != null) {
                // The text is replaced in one step and no key events are sent, so key listeners
                // never hear the typing, unlike a device keyboard.
                guard(() -> ((EditText) view).setText(parts.length > 1 ? parts[1] : ""));
            }
        } else if (verb.equals("back")) {
            guard(this::back);
        } else if (verb.equals("wait")) {
            try {
                waitMs = (long) (Double.parseDouble(arg) * 1000);
            } catch (NumberFormatException e) {
                messages.append("error: wait SECONDS, e.g. wait 5\n");
            }
        } else if (verb.equals("shot")) {
            shot(arg);
        } else {
            messages.append("error: unknown command '").append(verb)
                    .append("' (tap ID|TEXT, longtap ID|TEXT, type ID TEXT, back, wait SECONDS, shot FILE.png, quit)\n");
        }
        settle(Math.max(waitMs, MIN_SETTLE_MS), waitMs + MAX_SETTLE_MS);
        return screen();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Destroys every activity, top first. */
    public void close() {
        while (!stack.isEmpty()) {
            Entry entry = stack.remove(stack.size() - 1);
            guard(() -> end(entry));
        }
    }

    // ---- the activity stack ----

    private void guard(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | Error e) {
            messages.append("error: the app threw ").append(e).append('\n');
            StackTraceElement[] trace = e.getStackTrace();
            for (int i = 0; i < Math.min(8, trace.length); i++) {
                messages.append("    at ").append(trace[i]).append('\n');
            }
        }
    }

    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type;
        ActivityInfo activityInfo;
        // An implicit intent also ends up dropped here, because it has no component; a device
        // would resolve it to a matching activity, which may be one of this app's.
        try {
            type = Class.forName(component.getClassName(), true, getClass().getClassLoader()).asSubclass(Activity.class);
            activityInfo = app.getPackageManager().getActivityInfo(component, 0);
        } catch (Exception e) {
            return; // no component of this app: another app's screen, not on this device
        }
        // singleTask is the only launch mode handled. singleTop, singleInstance and intent flags
        // such as FLAG_ACTIVITY_CLEAR_TOP are never read, so every other start pushes a new
        // instance where a device might reuse one.
        if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = 0; i < stack.size(); i++) {
                Entry entry = stack.get(i);
                if (entry.controller.get().getClass() == type) {
                    while (stack.size() > i + 1) {
                        end(stack.remove(stack.size() - 1));
                    }
                    bringBack(entry);
                    entry.controller.newIntent(intent);
                    return;
                }
            }
        }
        if (!stack.isEmpty()) {
            Entry below = stack.get(stack.size() - 1);
            // The activity below is always paused and stopped, even when the new one is
            // translucent or dialog-themed; a device would leave it visible and only pause it.
            below.controller.pause();
            below.controller.stop();
            below.stopped = true;
        }
        stack.add(new Entry(Robolectric.buildActivity(type, intent).setup()));
    }

    private void bringBack(Entry entry) {
        if (entry.stopped) {
            entry.controller.restart().resume().topActivityResumed(true);
            entry.stopped = false;
        }
    }

    private void end(Entry entry) {
        if (!entry.stopped) {
            entry.controller.pause().stop();
        }
        entry.controller.destroy();
    }

    /** Starts what the app started, drops what it finished; true if anything changed. */
    private boolean updateStack() {
        boolean changed = false;
        for (boolean again = true; again; ) {
            again = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                final Intent started = intent;
                guard(() -> start(started));
                again = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().isFinishing()) {
                    final Entry entry = stack.remove(i);
                    guard(() -> end(entry));
                    again = true;
                }
            }
            if (!stack.isEmpty()) {
                guard(() -> bringBack(stack.get(stack.size() - 1)));
            }
            changed |= again;
        }
        return changed;
    }

    // ---- settling: the main looper follows real time while the app's threads work ----

    private void settle(long minMs, long maxMs) {
        long begin = System.currentTimeMillis();
        long lastBusy = begin;
        while (true) {
            boolean busy = !mainLooper.isIdle();
            long now = System.currentTimeMillis();
            long elapsed = now - lastStep;
            lastStep = now;
            guard(() -> mainLooper.idleFor(java.time.Duration.ofMillis(elapsed)));
            if (updateStack() | busy) {
                lastBusy = System.currentTimeMillis();
            }
            now = System.currentTimeMillis();
            if ((now - begin >= minMs && now - lastBusy >= QUIET_MS) || now - begin >= maxMs) {
                return;
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---- the screen ----

    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && ownedByTop(dialog.getContext())) {
                return dialog;
            }
        }
        return null;
    }

    private PopupWindow popup() {
        // Only the most recent popup window is considered; an earlier one still showing is neither
        // printed nor tappable here, while a device would show every open popup.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() && ownedByTop(popup.getContentView().getContext()) ? popup : null;
    }

    private boolean ownedByTop(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return !(context instanceof Activity) || context == top();
    }

    private List<View> layers() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
            return roots; // a dialog is modal
        }
        PopupWindow popup = popup();
        if (popup != null) {
            roots.add(popup.getContentView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    /** The screen: the top activity's visible views, then the dialog, popup and new toast. */
    public String screen() {
        StringBuilder out = new StringBuilder(messages);
        messages.setLength(0);
        Activity top = top();
        if (top == null) {
            out.append("[no activity: the app was closed]\n");
        } else {
            Dialog dialog = dialog();
            PopupWindow popup = popup();
            out.append('[').append(top.getClass().getSimpleName()).append("]\n");
            print(out, top.getWindow().getDecorView());
            if (dialog != null) {
                print(out.append("--- dialog ---\n"), dialog.getWindow().getDecorView());
            }
            if (popup != null) {
                print(out.append("--- popup ---\n"), popup.getContentView());
            }
        }
        // If several toasts were shown since the last screen, only the latest text is printed; a
        // device shows each in turn.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        }
        return out.toString();
    }

    private void print(StringBuilder out, View root) {
        for (View view : visibleViews(root)) {
            out.append(describe(view)).append('\n');
        }
    }

    private List<View> visibleViews(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    private void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getParent() instanceof ViewPager && ((View) view.getParent()).getWidth() > 0) {
            View pager = (View) view.getParent();
            if (view.getRight() <= pager.getScrollX() || view.getLeft() >= pager.getScrollX() + pager.getWidth()) {
                return; // a page beside the one shown
            }
        }
        boolean appId = view.getId() != View.NO_ID && idName(view).startsWith(app.getPackageName() + ":");
        if (appId || view instanceof TextView && (view.getId() != View.NO_ID || text(view).length() > 0)) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views);
            }
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "-";
        }
        try {
            return view.getResources().getResourceName(view.getId());
        } catch (RuntimeException e) {
            return "-";
        }
    }

    private String shortId(View view) {
        String name = idName(view);
        return name.substring(name.indexOf('/') + 1);
    }

    private static String text(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        return text == null ? "" : text.toString();
    }

    private String describe(View view) {
        StringBuilder line = new StringBuilder(shortId(view)).append(' ').append(view.getClass().getSimpleName());
        if (view instanceof TextView) {
            String text = text(view);
            if (text.isEmpty() && view instanceof EditText && ((EditText) view).getHint() != null) {
                line.append(" hint \"").append(((EditText) view).getHint()).append('"');
            } else {
                line.append(" \"").append(text.replace("\n", "\\n")).append('"');
            }
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [checked]" : " [ ]");
        }
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            line.append(" progress=").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
        }
        return line.toString();
    }

    // ---- commands ----

    /** Finds a visible view by id name, exact text or part of its text, top-most layer first. */
    private View find(String key, boolean editText) {
        if (key.isEmpty()) {
            messages.append("error: say which view (its id or its text)\n");
            return null;
        }
        for (int pass = 0; pass < 3; pass++) {
            View first = null;
            for (View root : layers()) {
                for (View view : visibleViews(root)) {
                    String text = text(view);
                    if (editText && !(view instanceof EditText) || !(pass == 0 && shortId(view).equals(key)
                            || pass == 1 && text.equals(key) || pass == 2 && text.contains(key))) {
                        continue;
                    }
                    if (editText || target(view, false) != null || target(view, true) != null) {
                        return view; // a match that takes taps wins over a label with the same text
                    }
                    first = first == null ? view : first;
                }
            }
            if (first != null) {
                return first;
            }
        }
        messages.append("error: no visible ").append(editText ? "text field " : "view ").append("'").append(key)
                .append(dialog() != null ? "' in the dialog\n" : "'\n");
        return null;
    }

    private void click(View view, boolean longClick) {
        View target = target(view, longClick);
        if (target != null && !target.isEnabled()) {
            messages.append("error: '").append(shortId(target)).append("' is disabled\n"); // a device gives it no tap
        } else if (target != null && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            if (!longClick) {
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
            } else if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, target, position, list.getItemIdAtPosition(position));
            }
        } else if (target != null && longClick) {
            long down = SystemClock.uptimeMillis();
            target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
            long hold = ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout();
            settle(hold, hold); // the finger stays down past the long-press timeout, then lifts
            target.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        } else if (target != null) {
            // performClick calls the click handling directly and sends no touch events, so touch
            // listeners and onTouchEvent overrides never run, unlike a finger tap on a device.
            target.performClick();
        } else {
            messages.append("error: '").append(shortId(view)).append("' does not take ").append(longClick ? "long taps" : "taps").append('\n');
        }
    }

    /** The view itself or its nearest ancestor that takes the tap, or an AdapterView item. */
    private static View target(View view, boolean longClick) {
        for (View item = view; item != null; item = item.getParent() instanceof View ? (View) item.getParent() : null) {
            if (item.getParent() instanceof AdapterView
                    || (longClick ? item.isLongClickable() : item.isClickable() || item.hasOnClickListeners())) {
                return item;
            }
        }
        return null;
    }

    private void back() {
        Dialog dialog = dialog();
        PopupWindow popup = popup();
        if (dialog != null) {
            if (shadowOf(dialog).isCancelable()) {
                dialog.cancel();
            }
        } else if (popup != null) {
            popup.dismiss();
        } else {
            // On a device the back key first travels through dispatchKeyEvent and onKeyDown before
            // reaching onBackPressed; here those steps are skipped, so an activity that handles
            // KEYCODE_BACK in onKeyDown never sees it.
            top().onBackPressed();
        }
    }

    private void shot(String file) {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            messages.append("error: shots need Robolectric's native graphics (x86_64 only; stubs/run.sh turns them on there)\n");
            return;
        }
        if (!file.endsWith(".png")) {
            messages.append("error: shot FILE.png\n");
            return;
        }
        // Only the activity's own window is drawn, so a dialog or popup over it is missing from
        // the shot, unlike a device screenshot.
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            messages.append("saved ").append(file).append(' ').append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append('\n');
        } catch (Exception e) {
            messages.append("error: ").append(e).append('\n');
        }
    }

    // ---- the console ----

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Repl {
        @Test
        public void repl() throws Exception {
            ConsoleDevice device = new ConsoleDevice();
            boolean echo = System.console() == null;
            System.out.print(device.launch());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            while (true) {
                System.out.print("> ");
                System.out.flush();
                String line = in.readLine();
                if (line == null || line.trim().equals("quit")) {
                    System.out.println(line != null && echo ? "quit" : "");
                    break;
                }
                if (echo) {
                    System.out.println(line);
                }
                System.out.print(device.run(line));
            }
            device.close();
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Repl.class, "repl"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader() + ": " + failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
