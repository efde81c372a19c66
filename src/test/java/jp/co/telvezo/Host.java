/*
 * Tests drive the app only through this object: launch, background, foreground and click each end
 * in step, and waitFor calls step repeatedly. step keeps idling the main looper, turns recorded
 * service starts and stops into real service calls, builds newly requested activities and removes
 * finished ones until a round changes nothing. Activities live on one stack of Robolectric
 * controllers whose top is the visible screen, and results go from a removed child back to its
 * recorded parent. The static binding and unbinding hooks reach the most recently constructed Host
 * through a static field.
 */
package jp.co.telvezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import jp.co.telvezo.orurcmf.FloatingIconViewService;
import jp.co.telvezo.orurcmf.OruService;
import jp.co.telvezo.orurcmf.ReceiptNumberViewService;
import jp.co.telvezo.orurcmf.activity.MainControllerActivity;
import jp.co.velralio.advop.remotesupport.IRemoteSupportService;
import jp.co.velralio.advop.remotesupport.RemoteSupportService;

/**
 * The phone around the app under Robolectric: a target-model device with the system permissions
 * and the remote support host app installed, which starts the activities and services the app
 * asks for (a service is created when it is first bound or started; once stopped, it goes with its
 * last binding), keeps started services running, and hands results back to the activity that asked.
 */
public class Host {

    /**
     * Only these classes are created by running; intents for any other service are ignored there.
     */
    private static final Class<?>[] APP_SERVICES = {
            OruService.class, ReceiptNumberViewService.class, FloatingIconViewService.class };

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Bottom to top; the last controller is the foreground screen.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * Filled only for starts with a non-negative request code; remove uses these two maps to
     * deliver a child's result to its parent.
     */
    private final Map<Activity, Activity> mParents = new HashMap<>();
    private final Map<Activity, ShadowActivity.IntentForResult> mRequests = new HashMap<>();
    /**
     * Set by the constructor for the static hooks; a later Host replaces it.
     */
    private static Host sPhone = null;
    private final Map<Class<?>, Service> mServices = new HashMap<>();
    /**
     * Binder captured once when the service is created and handed to every later binding of that
     * class.
     */
    private final Map<Class<?>, IBinder> mBinders = new HashMap<>();
    /**
     * Which service class each live connection is bound to; several connections can point at the
     * same class.
     */
    private final Map<ServiceConnection, Class<?>> mBindings = new HashMap<>();
    /**
     * Services the app has stopped that still have bindings; they stay alive until their last
     * unbind.
     */
    private final Set<Class<?>> mStopped = new HashSet<>();
    /**
     * Last URL reported as finished for each WebView, so onPageFinished fires only when the URL
     * changes.
     */
    private final Map<WebView, String> mLoaded = new HashMap<>();
    public final RemoteSupportService remoteSupport;
    /** What the app asked other apps to show. */
    public final List<Intent> external = new ArrayList<>();

    public Host() {
        ShadowView.setUseRealViewAnimations(true);
        // This manufacturer and model pair is one that CheckTargetDevice accepts.
        ShadowBuild.setManufacturer("TELVEZO");
        ShadowBuild.setModel("TZ-S01");
        // Grants these two permissions before any app code runs.
        shadowOf(mApp).grantPermissions("android.permission.READ_FRAME_BUFFER", "android.permission.INJECT_EVENTS");
        remoteSupport = Robolectric.setupService(RemoteSupportService.class);
        // Registers another package's service three ways: a package manager entry, an intent
        // filter so lookups by the interface name find it, and a bind mapping so binding with that
        // action gets this in-process service's binder.
        ComponentName host = new ComponentName("jp.co.velralio.advop.remotesupport", RemoteSupportService.class.getName());
        Intent action = new Intent(IRemoteSupportService.class.getName()).setPackage(host.getPackageName());
        shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(host);
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(host, new IntentFilter(action.getAction()));
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(action, host, remoteSupport.onBind(action));
        // Assigned last, so the hooks only ever see a fully set-up Host.
        sPhone = this;
    }

    /** The app's service that the intent names, created when it is not running, as the phone does. */
    private Service running(Intent intent) {
        // Null for intents with no component, for classes not on the class path, and for services
        // outside APP_SERVICES.
        Class<?> cls = classOf(intent);
        if (!Arrays.asList(APP_SERVICES).contains(cls)) {
            return null;
        }
        if (!mServices.containsKey(cls)) {
            // The first intent both builds and binds the service, so onBind runs once per created
            // service and later bindings share its binder.
            @SuppressWarnings("unchecked")
            Service service = Robolectric.buildService((Class<Service>) cls, intent).create().get();
            mServices.put(cls, service);
            mBinders.put(cls, service.onBind(intent));
        }
        return mServices.get(cls);
    }

    /** The app binds a service of its own: it runs, and the binding reaches it. */
    static void binding(Intent intent, ServiceConnection connection) {
        // Creating the service first ensures a binder exists to register; a service outside
        // APP_SERVICES leaves the shadow's default handling in place.
        if (sPhone != null && sPhone.running(intent) != null) {
            sPhone.mBindings.put(connection, classOf(intent));
            // Registers the stored binder for this exact intent, so the shadow hands it to the
            // connection.
            shadowOf(sPhone.mApp).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    sPhone.mBinders.get(classOf(intent)));
        }
    }

    /** The app unbinds: a service that it stopped goes with its last binding. */
    static void unbinding(ServiceConnection connection) {
        if (sPhone != null) {
            // remove returns null for an unknown connection, and destroyIfStopped then does
            // nothing, because mStopped never holds null.
            sPhone.destroyIfStopped(sPhone.mBindings.remove(connection));
        }
    }

    private void destroyIfStopped(Class<?> cls) {
        // A stopped service survives while any connection still maps to its class; one stopped
        // with two bindings is destroyed on the second unbind.
        if (mStopped.contains(cls) && !mBindings.containsValue(cls)) {
            mStopped.remove(cls);
            mServices.remove(cls).onDestroy();
        }
    }

    /** The app's process ends: its services are destroyed. */
    public void shutdown() {
        // Services are destroyed without unbinding their connections; all maps are cleared so
        // later starts create fresh instances.
        for (Service service : mServices.values()) {
            service.onDestroy();
        }
        mServices.clear();
        mBinders.clear();
        mBindings.clear();
        mStopped.clear();
    }

    /** Taps the launcher icon. */
    public Host launch() {
        // Because the stack is checked in start, this intent only brings an existing stack forward
        // and creates MainControllerActivity only when nothing is running.
        Intent intent = new Intent(mApp, MainControllerActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        start(intent, null, null);
        return step();
    }

    public Activity top() {
        // Null when nothing is on the stack.
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    private void start(Intent intent, Activity parent, ShadowActivity.IntentForResult request) {
        // NEW_TASK with CLEAR_TASK empties the whole stack first; NEW_TASK alone just pushes onto
        // the same stack.
        boolean newTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
        if (newTask && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : mStack) {
                c.get().finish();
            }
            // Removed from the top down with resumeNext false, so no activity below is brought
            // back only to be destroyed.
            while (!mStack.isEmpty()) {
                remove(mStack.get(mStack.size() - 1), false);
            }
        } else if (!mStack.isEmpty() && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && MainControllerActivity.class.getName().equals(intent.getComponent().getClassName())) {
            // the launcher's intent brings the running task to the front as it is
            ActivityController<? extends Activity> top = mStack.get(mStack.size() - 1);
            // Only a stopped top is restarted; a paused or resumed top is left as it is.
            if (state(top).equals("STOPPED")) {
                top.restart().resume().windowFocusChanged(true);
            }
            return;
        }
        Class<? extends Activity> cls;
        try {
            // The NullPointerException case is an intent with no component; such intents, and
            // classes not on the class path, go to external instead of being started.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | NullPointerException e) {
            external.add(intent); // another app's activity (a viewer, the dialer)
            return;
        }
        ActivityController<? extends Activity> previous = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (previous != null) {
            // The previous screen pauses before the new one is created and stops only once the new
            // one is visible.
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        mStack.add(controller);
        // A request code of -1 marks a plain start (see step), so no result is routed back.
        if (parent != null && request != null && request.requestCode >= 0) {
            mParents.put(controller.get(), parent);
            mRequests.put(controller.get(), request);
        }
        controller.create();
        if (controller.get().isFinishing()) {
            return; // finished in onCreate: straight to onDestroy, with no start, resume or pause
        }
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        // A previous activity that finished itself meanwhile is not stopped here; step's removal
        // handles it.
        if (previous != null && !previous.get().isFinishing()) {
            previous.stop();
        }
    }

    /** The lifecycle state that Robolectric's controller keeps: CREATED, RESUMED, PAUSED, STOPPED… */
    private static String state(ActivityController<? extends Activity> controller) {
        // Reads the controller's private lifecycle field by reflection and compares it by its
        // string form.
        return String.valueOf((Object) ReflectionHelpers.getField(controller, "currentState"));
    }

    private void remove(ActivityController<? extends Activity> controller, boolean resumeNext) {
        Activity activity = controller.get();
        mStack.remove(controller);
        // An activity finished during onCreate never started, so it is only destroyed.
        if (!state(controller).equals("CREATED")) {
            controller.pause().stop();
        }
        controller.destroy();
        Activity parent = mParents.remove(activity);
        ShadowActivity.IntentForResult request = mRequests.remove(activity);
        // parent and request are stored together, so request is never null here; a finishing
        // parent gets no result.
        if (parent != null && !parent.isFinishing()) {
            shadowOf(parent).receiveResult(request.intent, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        }
        // Only when the removed one was the top: the next comes back from paused, is restarted
        // from stopped, or, if finishing, is left for its own removal.
        if (resumeNext && !mStack.isEmpty()) {
            ActivityController<? extends Activity> next = mStack.get(mStack.size() - 1);
            if (state(next).equals("PAUSED")) {
                next.resume().windowFocusChanged(true);
            } else if (!next.get().isFinishing()) {
                next.restart().resume().windowFocusChanged(true);
            }
        }
    }

    /** The user leaves the app (home key): the screen pauses and stops. */
    public Host background() {
        // Throws when the stack is empty; the top stays on the stack in the stopped state.
        mStack.get(mStack.size() - 1).pause().stop();
        return step();
    }

    /** The user comes back to the app. */
    public Host foreground() {
        mStack.get(mStack.size() - 1).restart().resume().windowFocusChanged(true);
        return step();
    }

    /** Runs what is due: the main looper, started activities and services, finished activities. */
    public Host step() {
        // At most 50 rounds of 10 ms of looper time each, so a chain of screens that keeps opening
        // new ones ends instead of looping forever.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            boolean changed = false;
            Intent service;
            while ((service = shadowOf(mApp).getNextStartedService()) != null) {
                // Each start clears any stopped mark and calls onStartCommand with flags 0 and
                // start id 1, every time.
                mStopped.remove(classOf(service));
                Service s = running(service);
                if (s != null) {
                    s.onStartCommand(service, 0, 1);
                }
            }
            while ((service = shadowOf(mApp).getNextStoppedService()) != null) {
                Class<?> cls = classOf(service);
                // Stops of services never created are ignored; a created one is destroyed at once
                // if unbound, otherwise at its last unbind.
                if (mServices.containsKey(cls)) {
                    mStopped.add(cls);
                    destroyIfStopped(cls);
                }
            }
            // Each start is recorded twice, with and without its request code: take both.
            Activity top = top();
            Intent intent = shadowOf(mApp).getNextStartedActivity();
            // Only one activity start is taken per round, and its for-result record comes from the
            // current top, which becomes the new activity's parent.
            ShadowActivity.IntentForResult started = (intent == null || top == null) ? null
                    : shadowOf(top).getNextStartedActivityForResult();
            if (intent != null && started == null) {
                // A start recorded only on the application gets request code -1, so no result is
                // routed.
                started = new ShadowActivity.IntentForResult(intent, -1, null);
            }
            if (started != null) {
                start(started.intent, top, started);
                changed = true;
            }
            // Iterates over a copy because remove edits mStack; resumeNext is true only for the
            // current top, so a finishing activity lower down brings nothing forward.
            for (ActivityController<? extends Activity> c : new ArrayList<>(mStack)) {
                if (c.get().isFinishing()) {
                    remove(c, c == mStack.get(mStack.size() - 1));
                    changed = true;
                }
            }
            // Page loads are reported only for the top screen's WebViews.
            if (top() != null) {
                finishLoading(top().getWindow().getDecorView());
            }
            // Only an activity start or removal counts as a change; service starts, stops and page
            // loads alone end the loop.
            if (!changed) {
                break;
            }
        }
        return this;
    }

    /** A WebView's page is done once it is loaded: tell its client, as the real WebView does. */
    private void finishLoading(View view) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            String url = shadowOf(web).getLastLoadedUrl();
            // Fires only when the URL differs from the last one reported and a client is set.
            if (url != null && !url.equals(mLoaded.get(web)) && shadowOf(web).getWebViewClient() != null) {
                mLoaded.put(web, url);
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishLoading(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Null for implicit intents and for component classes not on this class path, such as
            // another app's.
            return (intent.getComponent() == null) ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Steps, in real time too (for the app's threads), until the condition holds. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // Each pass steps, checks, then sleeps 20 ms of real time so the app's threads can
        // progress; the condition is first checked after a step.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
        return false;
    }

    public boolean waitForScreen(Class<? extends Activity> cls, long timeoutMillis) {
        return waitFor(() -> cls.isInstance(top()), timeoutMillis);
    }

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing, so a dismissed one does not hide the
        // screen behind it.
        return (d != null && d.isShowing()) ? d : null;
    }

    /** Clicks the shown view or dialog button with this text. */
    public Host click(String text) {
        Dialog d = dialog();
        // The shown dialog is searched first since it covers the screen; on failure the error
        // lists what is visible.
        View view = (d != null) ? find(d.getWindow().getDecorView(), text) : null;
        if (view == null) {
            view = find(top().getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("nothing to click: " + text + "\n" + describe());
        }
        view.performClick();
        return step();
    }

    private static View find(View view, String text) {
        // An invisible view hides its whole subtree; a match needs the exact text and an enabled
        // view, searched depth first with the first match winning.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isEnabled()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the screen shows: the activity's texts, then the dialog's. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        if (top != null) {
            sb.append("[").append(top.getClass().getSimpleName()).append("]\n");
            texts(top.getWindow().getDecorView(), sb);
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("[dialog]\n");
            texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons appear in parentheses, e.g. a disabled OK button as "(OK) disabled"; empty
            // texts are skipped.
            sb.append(view instanceof Button ? "  (" : "  ").append(((TextView) view).getText())
                    .append(view instanceof Button ? view.isEnabled() ? ")" : ") disabled" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Saves the screen, with a shown dialog drawn over it, as a PNG. */
    public void screenshot(String path) throws IOException {
        View root = top().getWindow().getDecorView();
        // At least 1 by 1 pixel, since createBitmap rejects zero sizes and a view that was never
        // laid out reports 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dialog = d.getWindow().getDecorView();
            // Centers the dialog on the screen; a 1080 by 1920 screen with an 800 by 400 dialog
            // translates by (140, 760).
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
