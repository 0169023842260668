/*
 * Opens the about and privacy-policy screens the way the start screen's drawer does, then checks
 * what each renders. The open helper launches the start screen through StartScreenMenuTest's
 * helpers and asks drawer for the intent a menu item starts. It builds the target activity from
 * that intent and drains the main looper before returning. One test reads the first notice row's
 * text, spans and the intent its first link fires; the other reads the spans of the markdown
 * view's text.
 */
package com.belledex.yape;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.belledex.yape.StartScreenMenuTest.drawer;
import static com.belledex.yape.StartScreenMenuTest.find;
import static com.belledex.yape.StartScreenMenuTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The about (third-party notices) and privacy policy screens, opened from the start screen's
 * drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutAndPolicyTest {

    private static <T extends Activity> T open(int itemId, Class<T> type) {
        T activity = Robolectric.buildActivity(type, drawer(launch().get(), itemId)).setup().get();
        // Runs whatever the activity posted to the main looper during setup, so its views are
        // filled before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aboutListsTheNoticesWithClickableLinks() {
        AboutActivity a = open(R.id.action_about, AboutActivity.class);
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Thirteen notice rows are expected, so adding or removing a notice changes this count.
        assertEquals(13, list.getAdapter().getItemCount());

        TextView first = list.getChildAt(0).findViewById(R.id.lib_name);
        assertTrue(first.getText().toString().startsWith("AppIntro\n"));
        assertFalse(first.getText().toString().contains("<"));
        assertTrue(first.getMovementMethod() instanceof LinkMovementMethod);
        ((Spanned) first.getText()).getSpans(0, first.length(), URLSpan.class)[0].onClick(first);
        // Clicking the first URLSpan fires an ACTION_VIEW intent, which Robolectric records as the
        // next started activity instead of opening anything.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("http://www.apache.org/licenses/LICENSE-2.0"), open.getData());
    }

    @Test
    public void privacyPolicyRendersTheRawMarkdown() {
        PrivatePolicyActivity a = open(R.id.action_private_policy, PrivatePolicyActivity.class);
        Spanned shown = (Spanned) find(a.findViewById(R.id.markdown_view), TextView.class, null).getText();
        assertTrue(shown.toString().startsWith("Privacy Policy\n"));
        assertFalse(shown.toString().contains("#"));
        assertFalse(shown.toString().contains("**"));
        // Exactly one StyleSpan over the heading's characters shows the heading was styled, not
        // printed with its markdown signs.
        assertEquals(1, shown.getSpans(0, "Privacy Policy".length(), StyleSpan.class).length);
        URLSpan[] links = shown.getSpans(0, shown.length(), URLSpan.class);
        // The last link in the policy is the feedback address as a mailto URL.
        assertEquals("mailto:" + a.getString(R.string.feedback_email), links[links.length - 1].getURL());
    }
}
