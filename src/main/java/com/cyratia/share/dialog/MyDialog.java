/*
 * Collects a title, an optional message, extra views and up to two button settings in fields and
 * plain views, and turns them into an AlertDialog the first time show() is called. Later calls
 * reuse that dialog, so changes to text or views still appear, while button settings made after
 * the first show do not. With auto-dismiss off, show() puts click handlers straight on the
 * buttons, so a tap runs the caller's listener without closing the dialog.
 */
package com.cyratia.share.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog with a title, a message, a vertical layout of views and up to two buttons. It can be
 * built on any thread; the AlertDialog itself is made by show(), which runs on the UI thread.
 */
public class MyDialog
{
    public static final int STYLE_HOLO_LIGHT = AlertDialog.THEME_HOLO_LIGHT;

    /**
     * Shared by every dialog built after setStyle; 0 leaves the context's default dialog theme.
     */
    static int style = 0;

    Context       context;
    AlertDialog   dialog = null;
    TextView      tv_title;
    TextView      tv_message;
    LinearLayout  layout;
    boolean       auto_dismiss = true;

    String positive_text = null, negative_text = null;
    DialogInterface.OnClickListener positive_listener = null, negative_listener = null;

    public static void setStyle(int dialog_style)
    {
        style = dialog_style;
    }

    public MyDialog(Context context)
    {
        this(context, null);
    }

    public MyDialog(Context context, String title)
    {
        this.context = context;
        // 16 dp in pixels: on a screen of density 2 that is 32 px, and the title's bottom padding
        // is 16 px.
        int pad = dip(16);
        tv_title = new TextView(context);
        tv_title.setPadding(pad, pad, pad, pad / 2);
        tv_title.setTextSize(20);
        setTitle(title);

        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, 0, pad, 0);
        tv_message = newTextView();
        tv_message.setTextSize(16);
        // Hidden until setMessage, so a dialog without a message leaves no gap.
        tv_message.setVisibility(View.GONE);
        // The message stays child 0 of layout; setView relies on that.
        layout.addView(tv_message);
    }

    int dip(float dip)
    {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which becomes 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setTitle(String title)
    {
        tv_title.setText(title);
    }

    public void setMessage(String message)
    {
        tv_message.setText(message);
        tv_message.setVisibility(View.VISIBLE);
    }

    public void setTitleTextSize(float size)
    {
        tv_title.setTextSize(size);
    }

    public void setMessageTextSize(float size)
    {
        tv_message.setTextSize(size);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener)
    {
        positive_text = text;
        positive_listener = listener;
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener)
    {
        negative_text = text;
        negative_listener = listener;
    }

    /** With false, the buttons leave the dialog open: their listeners dismiss it if they want. */
    public void setAutoDismiss(boolean auto_dismiss)
    {
        this.auto_dismiss = auto_dismiss;
    }

    public TextView newTextView()
    {
        return new TextView(context);
    }

    public ProgressBar newProgressBar()
    {
        return new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
    }

    public CheckBox newCheckBox()
    {
        return new CheckBox(context);
    }

    /** Adds view below the message and the views added before, as wide as the dialog. */
    public void addView(View view)
    {
        layout.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** Replaces the views below the message by view. */
    public void setView(View view)
    {
        // Removes every child from index 1 on; with only the message there the count is 0 and
        // nothing goes.
        layout.removeViews(1, layout.getChildCount() - 1);
        addView(view);
    }

    public void setViewPadding(int left, int top, int right, int bottom)
    {
        // The arguments are in dp and converted like the default padding.
        layout.setPadding(dip(left), dip(top), dip(right), dip(bottom));
    }

    public void show()
    {
        if (dialog == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, style);
            builder.setCustomTitle(tv_title);
            builder.setView(layout);
            if (positive_text != null)
                builder.setPositiveButton(positive_text, auto_dismiss ? positive_listener : null);
            if (negative_text != null)
                builder.setNegativeButton(negative_text, auto_dismiss ? negative_listener : null);
            // Built once; later show calls reuse this dialog and its views.
            dialog = builder.create();
        }
        dialog.show();

        if (!auto_dismiss)
        {
            // Runs after dialog.show(), since AlertDialog creates its buttons when first shown; it
            // is repeated on each show.
            keepOpen(DialogInterface.BUTTON_POSITIVE, positive_listener);
            keepOpen(DialogInterface.BUTTON_NEGATIVE, negative_listener);
        }
    }

    void keepOpen(final int which, final DialogInterface.OnClickListener listener)
    {
        dialog.getButton(which).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // A null listener makes the button do nothing at all.
                if (listener != null)
                    listener.onClick(dialog, which);
            }
        });
    }

    /** May be called from any thread. */
    public void dismiss()
    {
        if (dialog != null)
            dialog.dismiss();
    }

    public boolean isShowing()
    {
        // False before the first show, when there is no dialog yet.
        return dialog != null && dialog.isShowing();
    }
}
