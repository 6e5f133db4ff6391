package com.mivorio.dev430593.app473830;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android system's part for the app under Robolectric, which does not: creates the
 * manifest's services and hands their binders to bindService, runs the services and screens the
 * app starts, finishes screens, runs the loopers. Takes a person's steps (see {@link #step}).
 */
public class AppDriver {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /** The intents the app bound services with, which Robolectric lists as started too. */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();
    private android.widget.Toast lastToast;

    /**
     * Starts the stub host of stubs/host (the app's remote entries point at it) and opens the
     * launcher screen.
     */
    public AppDriver() throws Exception {
        // A new process: no interstitial is loaded yet (Robolectric keeps statics between tests).
        AdLoader.interstitial = new NullInterstitialA();
        StubHost host = new StubHost(new File("stubs/host/data"), 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("stub_host", host.baseAddress()).commit();
        // The device's shared storage is there, as on a phone (Robolectric says "removed").
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaPlayer under Robolectric plays any source: 2 s long, prepared after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        // Robolectric hands bindService one binder for every service, or one per exact intent:
        // this map of its answers by the intent's service, created at its first binding.
        ReflectionHelpers.setField(Shadow.extract(InstrumentationRegistry.getInstrumentation()),
                "serviceConnectionDataForIntent", new HashMap<Intent.FilterComparison, Object>() {
                    @Override
                    public Object getOrDefault(Object intent, Object fallback) {
                        binds.add((Intent.FilterComparison) intent);
                        ComponentName name = ((Intent.FilterComparison) intent).getIntent().getComponent();
                        service(name.getClassName());
                        return super.getOrDefault(new Intent.FilterComparison(new Intent().setComponent(name)), fallback);
                    }
                });
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
    }

    /**
     * Taps the home list's row of that screen (its place in activity_classes).
     */
    public void openFromHome(String className) throws Exception {
        String[] classes = app.getResources().getStringArray(R.array.activity_classes);
        step("row=" + Arrays.asList(classes).indexOf(app.getPackageName() + "." + className));
        if (!screen().getClass().getSimpleName().equals(className)) {
            throw new AssertionError(className + " not opened: " + screen().getClass().getSimpleName());
        }
    }

    /**
     * Starts the screen `playing` playing, then opens the asset episode "Episode 1: A low tone"
     * of the screen `shown` (closing the interstitial shown first) and returns the playing list.
     */
    public Playlist openEpisodeWhileAnotherListPlays(String playing, String shown) throws Exception {
        openFromHome(playing);
        step("tap=play");
        Playlist other = service(AudioService.class).getPlaylist();
        step("back");
        openFromHome(shown);
        step("row=" + rowOf("Episode 1: A low tone"));
        if (screen().getClass().getSimpleName().equals("AdActivity")) {
            step("back");
        }
        return other;
    }

    /**
     * The list position of the episode with that title on the screen, or -1.
     */
    public int rowOf(String title) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(adapter.getItem(i).title)) {
                return i;
            }
        }
        return -1;
    }

    public Activity screen() {
        return screens.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName()).get();
    }

    /**
     * The app's service of that class, created on first use, its binder handed to bindService.
     */
    private ServiceController<? extends Service> service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
            ComponentName name = new ComponentName(app, className);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name),
                    name, controller.create().get().onBind(new Intent().setComponent(name)));
        }
        return controller;
    }

    /**
     * One step: tap=ID|TEXT, longtap=ID|TEXT, row=N, long=N:ENTRY (long-press row N and pick
     * the context-menu entry), pick=ENTRY (in the shown menu or dialog), menu=ENTRY (options
     * menu), up, back, wait=MILLIS.
     */
    public void step(String step) throws Exception {
        String[] parts = step.split("=", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap":
                View tapped = find(arg);
                // A touch reaches the innermost view that takes clicks.
                while (!tapped.isClickable() && tapped.getParent() instanceof View) {
                    tapped = (View) tapped.getParent();
                }
                tapped.performClick();
                break;
            case "longtap":
                View pressed = find(arg);
                while (!pressed.isLongClickable() && pressed.getParent() instanceof View) {
                    pressed = (View) pressed.getParent();
                }
                pressed.performLongClick();
                break;
            case "row":
                int position = Integer.parseInt(arg);
                View list = findList(top());
                if (list instanceof AdapterView) {
                    AdapterView<?> adapterView = (AdapterView<?>) list;
                    adapterView.performItemClick(row(position), position, adapterView.getItemIdAtPosition(position));
                } else {
                    row(position).performClick();
                }
                break;
            case "long":
                String[] rowAndEntry = arg.split(":", 2);
                row(Integer.parseInt(rowAndEntry[0])).performLongClick();
                settle();
                pick(rowAndEntry[1]);
                break;
            case "pick":
                pick(arg);
                break;
            case "menu":
                menu(arg);
                break;
            case "up":
                screen().onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
                break;
            case "back":
                // Back closes a shown dialog first.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    screen().onBackPressed();
                }
                break;
            case "wait":
                for (long waited = 0; waited < Long.parseLong(arg); waited += 100) {
                    settle();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
        settle();
    }

    /**
     * Runs what the app has set going until nothing more happens: the loopers, the services it
     * started, the screens it opened or finished, its background threads.
     */
    public void settle() throws Exception {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists each bindService here too: those are no commands.
                if (!binds.remove(new Intent.FilterComparison(intent))) {
                    lastStartIds.put(intent.getComponent().getClassName(), ++startId);
                    service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, startId);
                }
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                open(intent);
                busy = true;
            }
            if (screens.size() > 1 && screen().isFinishing()) {
                ActivityController<? extends Activity> finished = screens.pop();
                finished.pause();
                screens.peek().restart().resume();
                finished.stop().destroy();
                busy = true;
            }
            boolean working = backgroundBusy();
            if (!working) {
                // An IntentService that has stopped itself after its last start is destroyed, as
                // Android does; the next start makes a new one.
                services.entrySet().removeIf(entry -> entry.getValue().get() instanceof IntentService
                        && shadowOf(entry.getValue().get()).getStopSelfId() == lastStartIds.getOrDefault(entry.getKey(), -1)
                        && entry.getValue().destroy() != null);
            }
            quiet = busy || working ? 0 : quiet + 1;
            Thread.sleep(30);
        }
    }

    /**
     * True while an IntentService has a start waiting or in hand (its thread may not have woken
     * yet, as on a loaded machine), or an IntentService or AsyncTask thread of the app runs.
     */
    private boolean backgroundBusy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService
                    && !shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).isIdle()) {
                return true;
            }
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ((thread.getName().startsWith("IntentService[") || thread.getName().startsWith("AsyncTask #"))
                    && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    private void open(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("(to another app: " + intent + " " + intent.getExtras() + ")");
            return;
        }
        String name = intent.getComponent().getClassName();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> c : screens) {
                if (c.get().getClass().getName().equals(name)) {
                    // Up: the screens above it close, it comes back.
                    while (screens.peek() != c) {
                        screens.pop().pause().stop().destroy();
                    }
                    c.newIntent(intent).restart().resume();
                    return;
                }
            }
        }
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            ActivityController<? extends Activity> below = screens.peek();
            if (below != null) {
                below.pause();
            }
            screens.push(Robolectric.buildActivity(type, intent).setup());
            if (below != null) {
                below.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The window a person sees on top: a shown dialog, else the screen.
     */
    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return screen().getWindow().getDecorView();
    }

    private View find(String idOrText) {
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        View view = id != 0 ? top().findViewById(id) : null;
        if (view == null) {
            view = findText(top(), idOrText);
        }
        if (view == null) {
            throw new IllegalArgumentException("No view " + idOrText);
        }
        return view;
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View row(int position) {
        View list = findList(top());
        if (list instanceof RecyclerView) {
            ((RecyclerView) list).scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView;
        }
        AdapterView<?> adapterView = (AdapterView<?>) list;
        return adapterView.getChildAt(position - adapterView.getFirstVisiblePosition());
    }

    private static View findList(View view) {
        if (view instanceof RecyclerView || view instanceof AdapterView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Picks an entry of the shown dialog: a list entry (a context menu) or a button.
     */
    private void pick(String entry) {
        View dialog = top();
        View list = findList(dialog);
        if (list instanceof ListView) {
            ListView listView = (ListView) list;
            for (int i = 0; i < listView.getCount(); i++) {
                if (entry.contentEquals(String.valueOf(listView.getItemAtPosition(i)))) {
                    listView.performItemClick(listView.getChildAt(i), i, listView.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        find(entry).performClick();
    }

    /**
     * Picks an options-menu entry by its title, as the toolbar's overflow menu does.
     */
    private void menu(String title) {
        Toolbar toolbar = (Toolbar) findToolbar(screen().getWindow().getDecorView());
        Menu menu = toolbar.getMenu();
        screen().onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.contentEquals(item.getTitle())) {
                menu.performIdentifierAction(item.getItemId(), 0);
                return;
            }
        }
        throw new IllegalArgumentException("No menu entry " + title);
    }

    private static View findToolbar(View view) {
        if (view instanceof Toolbar) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findToolbar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The texts on screen (and in a shown dialog, and the last toast), one a line.
     */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        texts(screen().getWindow().getDecorView(), texts);
        if (top() != screen().getWindow().getDecorView()) {
            texts.add("-- dialog:");
            texts(top(), texts);
        }
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            texts.add("-- toast: " + ShadowToast.getTextOfLatestToast());
            lastToast = toast;
        }
        return texts;
    }

    private static void texts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            texts.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Writes a PNG of the screen (real pixels with native graphics only).
     */
    public void png(File file) throws Exception {
        View root = screen().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
