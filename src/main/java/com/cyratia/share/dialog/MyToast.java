/*
 * Holds styling settings that show() turns into a rounded, bordered TextView placed in a plain
 * Toast near the top of the screen; border and corner sizes are in dp and converted with the
 * screen density each time the toast is shown.
 */
package com.cyratia.share.dialog;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/** A toast with its own colours, text size, border and corners. */
public class MyToast
{
    Context context;
    String  text;
    int     background_color = 0xFF404040;
    int     text_color = 0xFFFFFFFF;
    int     border_color = 0xFF404040;
    float   text_size = 16;
    int     border_width = 0;
    float   corner_radius = 0;
    /**
     * 0 puts the toast at the very top.
     */
    float   offset = 0;

    public MyToast(Context context, String text)
    {
        this.context = context;
        this.text = text;
    }

    public void setBackgroundColor(int color) { background_color = color; }
    public void setTextColor(int color) { text_color = color; }
    public void setTextSize(float size) { text_size = size; }
    public void setBorderColor(int color) { border_color = color; }
    public void setBorderWidth(int width) { border_width = width; }
    public void setCornerRadius(float radius) { corner_radius = radius; }

    /** The toast's distance from the top, as a fraction of the screen height. */
    public void setOffset(float fraction) { offset = fraction; }

    public void show() { show(Toast.LENGTH_SHORT); }

    public void show_long() { show(Toast.LENGTH_LONG); }

    void show(int duration)
    {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(background_color);
        // Border width is rounded to pixels: 2 dp at density 2.75 gives 5.5 + 0.5 = 6 px; the
        // default 0 draws no border.
        background.setStroke((int) (border_width * density + 0.5f), border_color);
        background.setCornerRadius(corner_radius * density);

        TextView tv = new TextView(context);
        // 12 dp sideways and half that vertically, truncated: density 2.75 gives 33 px and 16 px.
        int pad = (int) (12 * density);
        tv.setPadding(pad, pad / 2, pad, pad / 2);
        tv.setBackground(background);
        tv.setTextColor(text_color);
        tv.setTextSize(text_size);
        tv.setText(text);

        Toast toast = new Toast(context);
        toast.setView(tv);
        toast.setDuration(duration);
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // An offset of 0.25 on a 2000-pixel-high screen puts the toast 500 px below the top.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (offset * height));
        toast.show();
    }
}
