/*
 * Wraps a PopupMenu tied to an anchor view and sends each item click to callMenuAction, which
 * subclasses override; setAnchorView creates the menu, so it must come before add and show, and
 * calling it again starts an empty menu.
 */
package com.cyratia.share.dialog;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/** A popup menu at an anchor view; a click on an item calls callMenuAction. */
public class MyPopupMenu
{
    Context   context;
    View      anchor;
    PopupMenu popup;

    public MyPopupMenu(Context context)
    {
        this.context = context;
    }

    public void setAnchorView(View anchor_view)
    {
        anchor = anchor_view;
        popup = new PopupMenu(context, anchor);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                // Returning true marks the click as handled.
                callMenuAction(anchor, item.getGroupId(), item.getItemId());
                return true;
            }
        });
    }

    public void add(String title, int group_id, int item_id)
    {
        popup.getMenu().add(group_id, item_id, Menu.NONE, title);
    }

    public void show()
    {
        popup.show();
    }

    public void callMenuAction(View anchor, int group_id, int item_id)
    {
    }
}
