/*
 * Sends and receives values over one TCP connection, each framed by a four-byte length where
 * needed. connect must come first, because every other call uses the in and out streams it
 * creates. Each send flushes at once. The public methods catch I/O failures and keep their text in
 * error, and their return value (false, -1 or "") shows that a call failed.
 */
package com.cyratia.share.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A TCP socket that sends and receives ints (4 bytes, big-endian), strings (an int length, then
 * UTF-8 bytes) and files (an int size, then the bytes). A failed call leaves the error text.
 */
public class LedaSocket
{
    Socket socket = null;
    DataInputStream in;
    DataOutputStream out;
    String error = null;

    public String getError() { return error; }

    public boolean connect(String host, int port)
    {
        try {
            socket = new Socket();
            // Allows ten seconds to set up the connection. The 60 second read timeout below makes
            // a silent peer end a receive with an exception instead of blocking forever.
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(60000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            return true;
        } catch (IOException e) {
            error = e.toString();
            return false;
        }
    }

    public void disconnect()
    {
        try { if (socket != null) socket.close(); } catch (IOException e) { }
        socket = null;
    }

    public void sendInt(int x)
    {
        try {
            out.writeInt(x);
            out.flush();
        } catch (IOException e) { error = e.toString(); }
    }

    public int receiveInt()
    {
        try {
            // A peer can also send -1, so only getError tells a real -1 from a failure. No call
            // ever clears error.
            return in.readInt();
        } catch (IOException e) { error = e.toString(); return -1; }
    }

    public void sendString(String s)
    {
        byte[] data = s.getBytes(StandardCharsets.UTF_8);
        try {
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) { error = e.toString(); }
    }

    String read() throws IOException
    {
        // The length prefix sizes the buffer, and readFully blocks until that many bytes have
        // come: 5 followed by five bytes gives a five-byte string.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /** The next string, or "" when none comes. */
    public String receiveString()
    {
        try {
            return read();
        } catch (IOException e) { error = e.toString(); return ""; }
    }

    /** Receives strings until s arrives; false when the connection ends first. */
    public boolean wait(String s)
    {
        try {
            // Strings other than s are read and dropped. A read timeout also ends the loop,
            // through the exception.
            while (!read().equals(s)) { }
            return true;
        } catch (IOException e) { error = e.toString(); return false; }
    }

    public boolean receiveFile(File file)
    {
        try (OutputStream dest = new FileOutputStream(file)) {
            int size = in.readInt();
            byte[] buf = new byte[16384];
            for (int count = 0, n; count < size; count += n)
            {
                // Never asks for more than what remains of size, so bytes after the file stay in
                // the stream. For size 20000 it takes 16384 bytes, then at most 3616.
                n = in.read(buf, 0, Math.min(buf.length, size - count));
                if (n < 0) throw new IOException("connection closed");
                dest.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) { error = e.toString(); return false; }
    }
}
