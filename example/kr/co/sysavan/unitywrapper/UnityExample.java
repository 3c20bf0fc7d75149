package kr.co.sysavan.unitywrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start. It plays Unity's part for the bridge and no more: it reads the game's calls (a
 * PIDWrapper method name and its arguments, one call a line, "" for an empty string, # for a
 * comment), makes each as Unity's C# does (a static call, the current activity passed where the
 * method takes one) and lets Android's part run under Robolectric: the activities that a call
 * starts are created, their results handed back, and what each screen shows is printed. What
 * reaches Unity is printed by the Unity player's stand-in. The line "back" presses Back on the
 * screen on top, as the player would.
 *
 * mvn -q test -Dtest=UnityExample -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /** The game's activity at the bottom, then each activity started over it. */
    private final Deque<Screen> screens = new ArrayDeque<>();
    private Dialog shownDialog;
    /** The screen that was on top when the dialog showed. */
    private Activity shownDialogOn;

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final IntentForResult request;

        Screen(ActivityController<? extends Activity> controller, IntentForResult request) {
            this.controller = controller;
            this.request = request;
        }
    }

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                call(line);
            }
        }
    }

    /** Makes one call of the game's and returns the messages that reached Unity meanwhile. */
    public List<String> call(String line) throws Exception {
        List<String> words = new ArrayList<>();
        for (Matcher m = WORD.matcher(line); m.find(); ) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return sentDuring(() -> {
            if (words.get(0).equals("back")) {
                pressBack();
            } else {
                Object returned = invoke(words);
                if (returned != null) System.out.println("< " + returned);
            }
            runAndroid();
        });
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Runs the action and returns the messages that reached Unity meanwhile. */
    public List<String> sentDuring(Action action) throws Exception {
        List<String> sent = new ArrayList<>();
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String text) {
                if (text.startsWith("UnitySendMessage(")) sent.add(text);
                super.println(text);
            }
        });
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return sent;
    }

    public Activity currentActivity() {
        if (screens.isEmpty()) screens.push(new Screen(Robolectric.buildActivity(Activity.class).setup(), null));
        return screens.peek().controller.get();
    }

    private Object invoke(List<String> words) throws Exception {
        for (Method method : PIDWrapper.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            int activities = types.length > 0 && types[0] == Activity.class ? 1 : 0;
            if (!method.getName().equals(words.get(0)) || types.length - activities != words.size() - 1) continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = i < activities ? null : words.get(i - activities + 1);
                args[i] = i < activities ? currentActivity()
                        : types[i] == int.class ? Integer.valueOf(word)
                        : types[i] == long.class ? Long.valueOf(word)
                        : types[i] == boolean.class ? Boolean.valueOf(word)
                        : word;
            }
            return method.invoke(null, args);
        }
        throw new IllegalArgumentException("PIDWrapper has no " + words.get(0) + " with " + (words.size() - 1) + " arguments");
    }

    private void pressBack() {
        if (shownDialog != null && shownDialog.isShowing() && shownDialogOn == currentActivity()) {
            shownDialog.onBackPressed();
        } else {
            currentActivity().onBackPressed();
        }
    }

    /** Android's part: runs the main thread, starts what was started and returns what finished. */
    private void runAndroid() throws ClassNotFoundException {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = currentActivity();
            IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            busy = started != null || (top.isFinishing() && screens.size() > 1);
            if (started != null && started.intent.getComponent() == null) {
                System.out.println("[android] opens " + started.intent.getAction() + " " + started.intent.getData());
            } else if (started != null) {
                screens.peek().controller.pause();
                screens.push(new Screen(Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup(), started));
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("[android] started " + describe(currentActivity().getWindow().getDecorView(), currentActivity().getClass().getSimpleName()));
            } else if (busy) {
                Screen done = screens.pop();
                Activity parent = currentActivity();
                done.controller.pause();
                if (done.request.requestCode >= 0) {
                    shadowOf(parent).callOnActivityResult(done.request.requestCode,
                            shadowOf(done.controller.get()).getResultCode(), shadowOf(done.controller.get()).getResultIntent());
                }
                if (!parent.isFinishing()) screens.peek().controller.resume();
                done.controller.stop().destroy();
                System.out.println("[android] finished " + done.controller.get().getClass().getSimpleName());
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            System.out.println("[android] dialog " + describe(dialog.getWindow().getDecorView(), dialog.getClass().getSimpleName()));
            shownDialogOn = currentActivity();
        }
        shownDialog = dialog;
    }

    /** The screen's name and the texts that it shows. */
    private static String describe(View view, String name) {
        StringJoiner texts = new StringJoiner(" | ", name + ": ", "").setEmptyValue(name);
        collectTexts(view, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringJoiner texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
