/*
 * Fetches a URL with HttpURLConnection and writes the body to a file only on HTTP 200; any other
 * code, a redirect included, returns false with the code in getError, and after an exception the
 * file is deleted.
 */
package com.cyratia.share.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a URL into a file; a redirect is not followed but left in getRedirectUrl. */
public class HttpClient
{
    String url;
    int    read_timeout = 60000;
    String error = null;
    String redirect_url = null;

    public HttpClient(String url)
    {
        this.url = url;
    }

    public void setReadTimeout(int ms) { read_timeout = ms; }

    public String getError() { return error; }

    public String getRedirectUrl() { return redirect_url; }

    // called with the bytes received so far
    public void showProgress(int byte_count) { }

    public boolean getFile(File file)
    {
        // Both results are cleared so they only describe the latest call.
        error = null;
        redirect_url = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(read_timeout);
            int code = connection.getResponseCode();
            if (code / 100 == 3)
                redirect_url = connection.getHeaderField("Location");
            if (code != HttpURLConnection.HTTP_OK)
            {
                error = "HTTP " + code + " " + connection.getResponseMessage();
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buf = new byte[16384];
                int count = 0;
                for (int n; (n = in.read(buf)) > 0; )
                {
                    out.write(buf, 0, n);
                    count += n;
                    // Progress is the running total of bytes; subclasses override showProgress to
                    // see it.
                    showProgress(count);
                }
            }
            return true;
        } catch (Exception e) {
            error = e.toString();
            file.delete();
            return false;
        } finally {
            // The connection is released on success, failure and exception alike.
            if (connection != null) connection.disconnect();
        }
    }
}
