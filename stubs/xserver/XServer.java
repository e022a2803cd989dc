// Stand-in for the maker's file server "xserver", which can't be had here: a small working file
// server for the update files and SRTM3 tiles. It speaks XClient's protocol, written down at the
// top of src/main/java/com/cyratia/share/network/XClient.java. A request path maps below the root
// folder: /local/www/android/app/version.txt is ROOT/local/www/android/app/version.txt.
//   java stubs/xserver/XServer.java ROOT [PORT]      (port 9668 by default)
package xserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class XServer extends Thread
{
    final File root;
    final ServerSocket server;

    public XServer(File root, int port) throws IOException
    {
        this.root = root;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException
    {
        XServer xserver = new XServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 9668);
        System.out.println("xserver: " + xserver.root + " on port " + xserver.server.getLocalPort());
        xserver.run();
    }

    public void close() throws IOException
    {
        server.close();
    }

    public void run()
    {
        while (!server.isClosed())
        {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
            }
        }
    }

    static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; line.write(c))
            if (c < 0) return null;
        return line.toString("UTF-8");
    }

    void serve(Socket socket)
    {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for (String line; (line = readLine(in)) != null; out.flush())
            {
                String[] request = line.split(" ", 3);
                if (request[0].equals("GET") && request.length > 1)
                {
                    String path = line.substring(4);
                    File file = new File(root, path);
                    if (!file.isFile()) {
                        out.write(("ERROR no file " + path + "\n").getBytes(StandardCharsets.UTF_8));
                        continue;
                    }
                    byte[] data = Files.readAllBytes(file.toPath());
                    out.write(("OK " + data.length + "\n").getBytes(StandardCharsets.UTF_8));
                    out.write(data);
                }
                else if (request[0].equals("APPEND") && request.length == 3)
                {
                    byte[] data = in.readNBytes(Integer.parseInt(request[1]));
                    File file = new File(root, request[2]);
                    file.getParentFile().mkdirs();
                    try (FileWriter log = new FileWriter(file, true)) {
                        log.write(new String(data, StandardCharsets.UTF_8) + "\n");
                    }
                    out.write("OK 0\n".getBytes(StandardCharsets.UTF_8));
                }
                else
                    out.write(("ERROR bad request " + line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
        }
    }
}
