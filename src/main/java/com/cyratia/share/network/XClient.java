package com.cyratia.share.network;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client of the file server "xserver" (port 9668).
 *
 * Protocol: one TCP connection carries requests, each a line of UTF-8 text ending in '\n':
 *   GET <path>            answer "OK <size>\n" and then size bytes of the file
 *   APPEND <size> <path>  then size bytes of text, which the server appends to the file as one
 *                         line; answer "OK 0\n"
 * A request the server can't serve is answered "ERROR <text>\n". Closing the connection ends it.
 * Each call below opens its own connection and closes it when done.
 */
public class XClient
{
    String host = "localhost";
    int    port = 9668;
    String error = null;

    Socket       socket = null;
    InputStream  in;
    OutputStream out;

    public XClient()
    {
    }

    public XClient(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public void setHost(String host) { this.host = host; }

    public void setPort(int port) { this.port = port; }

    public String getError() { return error; }

    // called by getFile(path, file) before and while the file arrives
    public void progress_init(int total) { }

    public void progress(int bytes, int total) { }

    boolean connect()
    {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 10000);
            // Every read waits at most 30 s. After that it fails as an IOException and ends the
            // call.
            socket.setSoTimeout(30000);
            in = new BufferedInputStream(socket.getInputStream());
            // The output is unbuffered. request writes the line and the data separately and then
            // flushes once.
            out = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            error = host + ":" + port + ": " + e.getMessage();
            // This closes the socket that was opened but failed to connect.
            disconnect();
            return false;
        }
    }

    public void disconnect()
    {
        try { if (socket != null) socket.close(); } catch (IOException e) { }
        socket = null;
    }

    /** Sends a request line and data; the size that the answer announces, or -1 with the error. */
    long request(String line, byte[] data) throws IOException
    {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        if (data != null)
            out.write(data);
        out.flush();

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // The answer is read byte by byte up to '\n'. Because in is buffered, file bytes that
        // arrive behind the line stay in it for receive, so both must read the same stream.
        for (int c; (c = in.read()) != '\n'; answer.write(c))
            if (c < 0) throw new IOException("connection closed");
        // The whole line is decoded at once, so multi-byte UTF-8 characters are never split.
        String reply = answer.toString("UTF-8");
        if (reply.startsWith("OK "))
            return Long.parseLong(reply.substring(3).trim());
        error = reply;
        // -1 means the server sent something other than "OK ", such as "ERROR <text>". The whole
        // line is kept as the error.
        return -1;
    }

    /** Receives the file at path into dest; false with the error when it can't. */
    boolean receive(String path, OutputStream dest, boolean report) throws IOException
    {
        long size = request("GET " + path, null);
        if (size < 0)
            return false;
        // Only getFile(path, file) passes report, and only it calls the progress hooks.
        if (report) progress_init((int) size);
        byte[] buf = new byte[16384];
        long count = 0;
        while (count < size)
        {
            // The bound makes the loop take exactly size bytes, so a following answer on the same
            // connection stays unread.
            int n = in.read(buf, 0, (int) Math.min(buf.length, size - count));
            if (n < 0) throw new IOException("connection closed after " + count + " bytes");
            dest.write(buf, 0, n);
            count += n;
            if (report) progress((int) count, (int) size);
        }
        return true;
    }

    /** The text of the file at path, or null. */
    public String getFile(String path)
    {
        if (!connect())
            return null;
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            return receive(path, text, false) ? text.toString("UTF-8") : null;
        } catch (IOException e) {
            error = e.toString();
            return null;
        } finally {
            disconnect();
        }
    }

    /** The texts of the files, whitespace apart (a missing file gives none); null when the server can't be reached. */
    public String getFiles(String[] paths)
    {
        if (!connect())
            return null;
        StringBuilder texts = new StringBuilder();
        try {
            // All requests share one connection and are answered in order.
            for (String path : paths)
            {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                if (receive(path, text, false))
                    texts.append(text.toString("UTF-8").trim()).append(' ');
            }
            return texts.toString().trim();
        } catch (IOException e) {
            error = e.toString();
            return null;
        } finally {
            disconnect();
        }
    }

    /** Stores the file at path in file; true when it is there whole. */
    public boolean getFile(String path, File file)
    {
        if (!connect())
            return false;
        boolean stored = false;
        // The file is created or emptied before the request is sent.
        try (OutputStream dest = new FileOutputStream(file)) {
            stored = receive(path, dest, true);
        } catch (IOException e) {
            error = e.toString();
        } finally {
            disconnect();
        }
        // This runs after the stream is closed, so a partial or failed download never stays on
        // disk.
        if (!stored)
            file.delete();
        return stored;
    }

    /** Appends text as a line to the file at path on the server. */
    public boolean appendString(String text, String path)
    {
        if (!connect())
            return false;
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            // The size counts UTF-8 bytes, not characters. For example, "für" is sent as APPEND 4.
            return request("APPEND " + data.length + " " + path, data) >= 0;
        } catch (IOException e) {
            error = e.toString();
            return false;
        } finally {
            disconnect();
        }
    }
}
