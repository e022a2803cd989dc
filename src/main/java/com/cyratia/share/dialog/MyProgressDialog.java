package com.cyratia.share.dialog;

import android.content.Context;
import android.widget.ProgressBar;

/** A MyDialog with a progress bar. */
public class MyProgressDialog extends MyDialog
{
    ProgressBar progress;

    public MyProgressDialog(Context context, String title)
    {
        super(context, title);
        progress = newProgressBar();
        // The bar is the first view below the message, so setView would remove it.
        addView(progress);
    }

    public void setMax(int max)
    {
        progress.setMax(max);
    }

    /** May be called from any thread. */
    public void setProgress(int value)
    {
        progress.setProgress(value);
    }
}
