package com.cyratia.share.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Assets
{
    Context context;

    public Assets(Context context)
    {
        this.context = context;
    }

    /**
     * Copies the whole asset into out. The asset stream is closed here, but out belongs to the
     * caller and stays open.
     */
    void copy(String name, OutputStream out) throws IOException
    {
        try (InputStream in = context.getAssets().open(name))
        {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        }
    }

    /** Copies the asset name to file; false when the asset is missing or the file can't be written. */
    public boolean copyFile(String name, File file)
    {
        // Opening the file truncates it, so a failed copy leaves it empty or partial.
        try (OutputStream out = new FileOutputStream(file))
        {
            copy(name, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The asset's text, trimmed; null when the asset is missing. */
    public String getString(String name)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(name, out);
            // Surrounding whitespace and newlines are trimmed away.
            return out.toString("UTF-8").trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** The asset's text as a number, or def when it is missing or no number. */
    public long getLong(String name, long def)
    {
        try {
            // A missing asset gives null, and parseLong then throws; the catch turns that into
            // def. For example, "42\n" gives 42 and "4x" gives def.
            return Long.parseLong(getString(name));
        } catch (Exception e) {
            return def;
        }
    }
}
