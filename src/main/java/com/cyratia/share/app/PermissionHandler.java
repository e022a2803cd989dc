package com.cyratia.share.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.cyratia.share.dialog.MyDialog;

public class PermissionHandler
{
    Activity activity;
    String   app_name;

    public PermissionHandler(Activity activity, String app_name)
    {
        this.activity = activity;
        this.app_name = app_name;
    }

    /**
     * True when every permission was granted. Otherwise (an empty result means the request was
     * interrupted) the user is told app_name + text and false is returned.
     */
    public boolean handle_results(String text, String[] permissions, int[] grantResults)
    {
        // Starting from false makes an empty result count as refused. A single entry that is not
        // granted also refuses.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED)
                granted = false;
        if (granted)
            return true;

        MyDialog dialog = new MyDialog(activity, "Berechtigung");
        // For app_name "App" and text "needs the location", the message reads "App needs the
        // location".
        dialog.setMessage(app_name + " " + text);
        dialog.setPositiveButton("OK", null);
        dialog.show();
        return false;
    }
}
