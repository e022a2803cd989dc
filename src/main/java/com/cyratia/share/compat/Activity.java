/*
 * Base activity with compatibility helpers for receivers and system bars. Receivers registered
 * through the two-argument overload are made non-exported. adjustLayout colors the status bar on
 * releases before Vanilla Ice Cream. On newer releases it pads a root view by the system bar
 * heights and paints its background, but only when the app targets that release. The id-based and
 * content-view overloads look up the root with findViewById and delegate to the View overload, so
 * they only work after the layout has been set.
 */
package com.cyratia.share.compat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class Activity extends android.app.Activity
{
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public Intent registerReceiver(BroadcastReceiver rcv, IntentFilter flt)
    {
        // Non-exported receivers get broadcasts only from the system and this app, so callers of
        // the short overload never need to pass a flag.
        return super.registerReceiver(rcv, flt, Context.RECEIVER_NOT_EXPORTED);
    }

    @SuppressWarnings("deprecation")
    public void adjustLayout(View root, int color)
    {
        Window win = getWindow();

        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Before Android 15/35 just color the status bar
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.setStatusBarColor(color);
            // Older releases do not lay content under the bars, so no padding is applied.
            return;
        }
        // On Android 15/35 apps targeting older versions are not drawn edge to edge
        if (root == null) return;
        PackageManager pm = getPackageManager();
        String pkg = getPackageName();
        try {
            // If this lookup throws, the exception is swallowed and the padding below is still
            // applied.
            int ver = pm.getApplicationInfo(pkg, 0).targetSdkVersion;
            if (ver < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
        } catch (Exception e) {
        }
        // Turning off the contrast scrim lets the root background show behind the navigation bar.
        win.setNavigationBarContrastEnforced(false);
        // Pad the layout by the heights of the system bars
        Resources res = getResources();
        int status = res.getIdentifier("status_bar_height", "dimen", "android");
        int h1 = res.getDimensionPixelSize(status);
        int bottom = res.getIdentifier("navigation_bar_height", "dimen", "android");
        int h2 = res.getDimensionPixelSize(bottom);
        // Left and right padding are reset to 0 here, not kept.
        root.setPadding(0, h1, 0, h2);
        root.setBackgroundColor(color);
    }

    public void adjustLayout(int containerId, int color)
    {
        View root = findViewById(containerId);
        adjustLayout(root, color);
    }

    public void adjustContentView(int color)
    {
        ViewGroup content = findViewById(android.R.id.content);
        // getChildAt returns null when content has no child, and the View overload then returns
        // early on newer releases.
        View root = content.getChildAt(0);
        adjustLayout(root, color);
    }
}
