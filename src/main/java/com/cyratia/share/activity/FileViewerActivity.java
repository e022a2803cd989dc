/*
 * Shows a file's whole contents as selectable UTF-8 text in a scrolling view titled with the file
 * name; if reading fails, the exception's text is shown in its place.
 */
package com.cyratia.share.activity;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyratia.share.compat.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Shows the text file named by the extra "file_name". */
public class FileViewerActivity extends Activity
{
    static final int BACKGROUND = 0xFF244896;

    TextView tv;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        File file = new File(getIntent().getStringExtra("file_name"));
        setTitle(file.getName());

        tv = new TextView(this);
        tv.setPadding(20, 20, 20, 20);
        tv.setTextSize(16);
        tv.setTextColor(0xFF000000);
        tv.setTextIsSelectable(true);
        try {
            // The whole file is read into memory at once; any failure, such as a missing file, is
            // caught below.
            tv.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            tv.setText(e.toString());
        }

        // adjustContentView colours the root, so the text keeps its own white background
        tv.setBackgroundColor(0xFFFFFFFF);
        ScrollView scroll = new ScrollView(this);
        // Lets the white text view fill the screen even when the text is shorter than it.
        scroll.setFillViewport(true);
        scroll.addView(tv);
        setContentView(scroll);
        adjustContentView(BACKGROUND);
    }
}
