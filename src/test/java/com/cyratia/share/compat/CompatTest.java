/*
 * Robolectric tests of three app behaviours. HtmlCompat.fromHtml should reduce markup to its plain
 * text. A receiver registered from a running MyActivity should carry the not-exported flag.
 * MyActivity's main layout should be padded by the system bar heights and show a fixed background
 * colour. Each activity test builds and sets up its own MyActivity, so the tests share no state.
 */
package com.cyratia.share.compat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.cyratia.app.MyActivity;
import com.cyratia.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CompatTest
{
    @Test public void htmlLosesItsTags()
    {
        // The space between the two tagged words is kept, so the text is "Hallo Welt"; toString
        // drops the bold and italic spans and keeps only the characters.
        assertEquals("Hallo Welt", HtmlCompat.fromHtml("<b>Hallo</b> <i>Welt</i>").toString());
    }

    @Test public void receiversAreNotExported()
    {
        Activity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { }
        }, new IntentFilter("ACTION_TEST"));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Robolectric keeps registered receivers in registration order, so the last entry is the
        // one registered just above, even if setup() registered others first.
        ShadowApplication.Wrapper wrapper = app.getRegisteredReceivers().get(app.getRegisteredReceivers().size() - 1);
        assertEquals("ACTION_TEST", wrapper.intentFilter.getAction(0));
        // Masking with the flag tests only that bit, so other flags passed along with it do not
        // fail the assertion.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
    }

    @Test public void layoutIsPaddedUnderTheSystemBarsOnApi35()
    {
        Activity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        View layout = activity.findViewById(R.id.main_layout);
        Resources res = activity.getResources();
        // The expected sizes are looked up by the framework's own dimension names in the "android"
        // package, so they follow the emulated platform instead of fixed numbers.
        assertEquals(res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android")), layout.getPaddingTop());
        assertEquals(res.getDimensionPixelSize(res.getIdentifier("navigation_bar_height", "dimen", "android")), layout.getPaddingBottom());
        // The background must be a ColorDrawable; anything else makes the cast throw and the test
        // fail.
        assertEquals(0xFF003060, ((ColorDrawable) layout.getBackground()).getColor());
    }
}
