/*
 * Runs the app's launcher activity under Robolectric and prints each screen to standard output,
 * replaying the actions given in the actions system property. screens is a stack whose top is the
 * screen acted on: open builds and pushes an activity, settle lets background work finish, then
 * pushes a screen the top one started in the same package or pops finished ones. show prints the
 * top screen's visible views through print, then the showing alert dialog and the latest toast.
 * Each action is preceded by a 3 s clock advance and followed by settle and show.
 */
package mk.mspdt.ebarimtprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows. Not part of the test
 * run (README: mvn -B test -Dtest=StartApp). The app's launcher activity is started as a device
 * starts it; activities that it starts are started in turn. -Dactions takes what a person does,
 * separated by ";": "type ID TEXT", "click ID", "select ID POSITION", "back".
 * The stand-in server (java stubs/StubServer.java) answers on 127.0.0.1:8380; the merchant
 * lookup's host reaches it as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final Deque<Activity> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8380");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch);
        show();
        // With no actions the split yields one empty string, which is skipped below.
        for (String action : System.getProperty("actions", "").split(";")) {
            // At most three words, so typed text keeps its spaces: "type name Бат Дорж" gives
            // type, name and "Бат Дорж".
            String[] words = action.trim().split(" ", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + action.trim());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            Activity screen = screens.peek();
            if (words[0].equals("back")) {
                screen.onBackPressed();
            } else {
                // ID is a resource entry name, so "email" finds R.id.email in the app's package.
                View view = screen.findViewById(screen.getResources().getIdentifier(words[1], "id", screen.getPackageName()));
                if (words[0].equals("type")) {
                    ((TextView) view).setText(words.length > 2 ? words[2] : "");
                } else if (words[0].equals("select")) {
                    ((AdapterView<?>) view).setSelection(Integer.parseInt(words[2]));
                } else {
                    // Any other verb, "click" included, performs a click.
                    view.performClick();
                }
            }
            settle();
            show();
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        // The activity is built with the intent itself so its extras reach it; settle may open
        // further screens from here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(type, intent).setup().get());
        settle();
    }

    /** Lets the app's background work answer, then follows the screens it opened or closed. */
    private void settle() throws ClassNotFoundException {
        // 300 rounds of idling and a 5 ms sleep, at least 1.5 s, give background threads time to
        // post their results to the main looper.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        Activity screen = screens.peek();
        Intent next = shadowOf(screen).getNextStartedActivity();
        while (next != null) {
            // Only the first started intent for the app's own package is followed; the new
            // screen's own settle then handles what it starts.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(screen.getPackageName())) {
                open(next);
                return;
            }
            next = shadowOf(screen).getNextStartedActivity();
        }
        // The bottom screen is never popped, so peek always finds one.
        while (screens.size() > 1 && screens.peek().isFinishing()) {
            screens.pop();
        }
    }

    private void show() {
        Activity screen = screens.peek();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        // The latest toast stays latest until another is shown, so it can be printed after several
        // actions.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text shows the hint in parentheses; line breaks become " / " to keep each view
            // on one line.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": " + shown.replace("\n", " / "));
        } else if (view instanceof Spinner) {
            System.out.println(indent + "Spinner " + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + ((Spinner) view).getSelectedItem());
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Rows come from the adapter, so every item is printed, not only the ones laid out.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
