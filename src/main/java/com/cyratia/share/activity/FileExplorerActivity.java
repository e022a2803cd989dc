/*
 * Builds a file browser by hand in code: a blue title bar showing the current path and a menu
 * button, over a scrolling list of rows. onCreate sets up the views once and shows the folder from
 * the "file_path" extra. showFolder rebuilds every row for the folder it is given and stores that
 * folder in folder, which open and onBackPressed read. A tap on a folder row calls showFolder
 * again and a tap on a file starts FileViewerActivity, while Back walks up the parents until
 * folder matches root and then leaves. Subclasses supply the three icons.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyPopupMenu;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the folder of the extra "file_path", folders first. A folder opens in the list, a file in
 * FileViewerActivity; Back goes up again to the first folder. The icons come from the app.
 */
public abstract class FileExplorerActivity extends Activity
{
    /**
     * Shared by the title bar, the menu button and adjustContentView, so the button blends into
     * the bar.
     */
    static final int BLUE = 0xFF244896;

    protected abstract int getMenuImageRes();
    protected abstract int getFileImageRes();
    protected abstract int getFolderImageRes();

    /**
     * root stays the starting folder; folder is whatever showFolder last displayed.
     */
    File root, folder;
    TextView tv_path;
    LinearLayout list;
    MyPopupMenu menu;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);

        LinearLayout title_bar = new LinearLayout(this);
        title_bar.setGravity(Gravity.CENTER_VERTICAL);
        title_bar.setBackgroundColor(BLUE);
        tv_path = new TextView(this);
        tv_path.setTextColor(0xFFFFFFFF);
        tv_path.setTextSize(16);
        tv_path.setPadding(20, 0, 0, 0);
        title_bar.addView(tv_path, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageButton menu_button = new ImageButton(this);
        menu_button.setImageResource(getMenuImageRes());
        menu_button.setBackgroundColor(BLUE);
        title_bar.addView(menu_button);
        main.addView(title_bar);

        // The menu has only one item, so the action finishes the activity without looking at the
        // ids.
        menu = new MyPopupMenu(this) {
            public void callMenuAction(View anchor, int group_id, int item_id) { finish(); }
        };
        menu.setAnchorView(menu_button);
        menu.add("Exit", 0, 0);
        menu_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { menu.show(); }
        });

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // adjustContentView colours the root, so the list keeps its own white background
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFFFFFFFF);
        scroll.addView(list);
        main.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(main);
        adjustContentView(BLUE);

        // The extra must be set: with a null path the File constructor throws.
        root = new File(getIntent().getStringExtra("file_path"));
        showFolder(root);
    }

    void showFolder(File dir)
    {
        folder = dir;
        tv_path.setText(dir.getPath());
        list.removeAllViews();

        // listFiles gives null for a folder that can't be read or isn't a directory; the empty
        // array then leaves the list blank instead of failing in the sort.
        File[] files = dir.listFiles();
        if (files == null)
            files = new File[0];
        // Folders come before files, and each group is sorted by name ignoring case: "b.txt",
        // folder "Docs" and "a.txt" end up as Docs, a.txt, b.txt.
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));

        for (final File file : files)
        {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(10, 5, 10, 5);
            ImageView icon = new ImageView(this);
            icon.setImageResource(file.isDirectory() ? getFolderImageRes() : getFileImageRes());
            row.addView(icon);
            TextView name = new TextView(this);
            name.setText(file.getName());
            name.setTextSize(17);
            name.setTextColor(0xFF000000);
            name.setPadding(20, 0, 0, 0);
            row.addView(name);
            row.setOnClickListener(new View.OnClickListener() {
                // file is final, so each row's listener keeps its own entry.
                public void onClick(View v) { open(file); }
            });
            list.addView(row);
        }
    }

    void open(File file)
    {
        if (file.isDirectory())
        {
            showFolder(file);
            return;
        }
        Intent intent = new Intent(this, FileViewerActivity.class);
        intent.putExtra("file_name", file.getPath());
        intent.putExtra("email", false);
        startActivity(intent);
    }

    @Override public void onBackPressed()
    {
        // File.equals compares paths, so Back leaves only when the displayed folder has the same
        // path as root; below it, each press shows the parent.
        if (folder.equals(root))
            super.onBackPressed();
        else
            showFolder(folder.getParentFile());
    }
}
