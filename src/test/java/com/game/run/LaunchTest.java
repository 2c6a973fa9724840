/*
 * Robolectric tests of the app's start. The entry activity shows a consent dialog and records
 * agreement in preferences. After a short main-looper delay it starts the game activity, which
 * hosts the page's web view inside Utils' layout. agreeAndEnterGame walks that whole path and is
 * reused as setup by the other test classes. button finds a dialog's button by its label so each
 * test can click it like a user.
 */
package com.game.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.common.general.Utils;
import com.common.x5.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Depth-first search of the view tree for a Button whose text equals the label exactly. It
     * returns the first match in child order, or null when nothing matches; the TextView cast
     * works because Button extends TextView.
     */
    static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((TextView) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Shared entry path used by every test class: it asserts each step of consent on the way, so a
     * broken consent flow fails here rather than later in an unrelated test.
     */
    static StartPandoraEntryActivity agreeAndEnterGame() {
        // setup() runs the activity through create, start and resume, which is what shows the
        // consent dialog.
        StartPandoraEntry entry = Robolectric.buildActivity(StartPandoraEntry.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The consent dialog must be the ProxyDialog, not a plain AlertDialog, or the button
        // search below would target the wrong window.
        assertTrue(dialog instanceof ProxyDialog);
        button(dialog.getWindow().getDecorView(), "同意并继续").performClick();
        // Agreement must be stored before the switch to the game, since laterLaunchSkipsConsent
        // relies on this flag to skip the dialog.
        assertTrue(entry.getSharedPreferences("com.game.runyinsi.pp", Context.MODE_PRIVATE).getBoolean("yunyou_privacy_agree", false));
        // Advances the main looper clock by 500 ms so delayed tasks up to that point run; without
        // it no next activity would be recorded yet.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(StartPandoraEntryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(entry.isFinishing());
        // The game activity is built from the exact intent the entry activity sent, so any extras
        // it carries reach the game screen.
        return Robolectric.buildActivity(StartPandoraEntryActivity.class, next).setup().get();
    }

    // The app's start as README runs it: launch, agree, print what the game screen shows
    @Test
    public void agreeOpensTheGameScreen() {
        StartPandoraEntryActivity game = agreeAndEnterGame();
        // The game's page is the first child of Utils' shared layout; later children are views
        // pushed on top of it.
        X5WebView webView = (X5WebView) Utils.getLayout().getChildAt(0);
        String page = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/index.html", page);
        System.out.println("Game screen " + game.getClass().getSimpleName() + " shows " + page);
    }

    @Test
    public void laterLaunchSkipsConsent() {
        // apply() updates the in-memory preferences at once, so the activity created on the next
        // line already sees the agreement.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.game.runyinsi.pp", Context.MODE_PRIVATE)
                .edit().putBoolean("yunyou_privacy_agree", true).apply();
        StartPandoraEntry entry = Robolectric.buildActivity(StartPandoraEntry.class).setup().get();
        // With the flag set no dialog is shown at all, so the latest dialog stays null.
        assertNull(ShadowDialog.getLatestDialog());
        // A longer advance of 1000 ms covers whatever delay the entry activity uses before
        // starting the game.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(StartPandoraEntryActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewAgreementOpensUserUrl() {
        StartPandoraEntry entry = Robolectric.buildActivity(StartPandoraEntry.class).setup().get();
        // The view-agreement button opens the user agreement externally through an ACTION_VIEW
        // intent instead of inside the app.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "查看协议").performClick();
        Intent view = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://game-policy.example/user.html", view.getDataString());
    }

    @Test
    public void disagreeAsksAgain() {
        StartPandoraEntry entry = Robolectric.buildActivity(StartPandoraEntry.class).setup().get();
        // Refusing does not exit straight away: it opens a second, plain AlertDialog to confirm,
        // and starts no activity.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "退出").performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof AlertDialog && !(confirm instanceof ProxyDialog));
        assertEquals("确认提示", shadowOf((AlertDialog) confirm).getTitle().toString());
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void gameScreenJoinsUtilsAndBackGoesToPage() {
        StartPandoraEntryActivity game = agreeAndEnterGame();
        // Creating the game activity registers it with Utils, which the bridge utilities use to
        // reach the current activity.
        assertEquals(game, Utils.getActivity());
        X5WebView webView = (X5WebView) Utils.getLayout().getChildAt(0);
        assertNotNull(webView.getX5Bridge());
        // Back on the game screen is handed to the page as a script call rather than closing the
        // activity.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("__androidbackfunc__();", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
