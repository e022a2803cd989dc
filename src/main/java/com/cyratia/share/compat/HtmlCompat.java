/*
 * Parses an HTML string into styled text using legacy mode flags.
 */
package com.cyratia.share.compat;

import android.text.Html;
import android.text.Spanned;

public class HtmlCompat
{
    public static Spanned fromHtml(String html)
    {
        return Html.fromHtml(html, 0);
    }
}
