/*
 * Lets one launcher process control another over a loopback TCP connection. The constructor runs
 * inside the application: it binds a free port, records it in a file under the app home, and
 * serves each connection on a daemon thread. For each connection it passes the one line it reads
 * to the handler and writes back the answer. The static send is used by commands such as status
 * and stop: it reads that port, sends one line and returns the reply line. close stops serving and
 * removes the file, after which send returns null.
 */
package com.jetbrains.launcher.run;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How "status" and "stop" reach a running application: it listens on a loopback port that it
 * writes into the control file of its home, and answers one command line per connection.
 */
public class RunControl implements AutoCloseable {
  private final @NotNull File myFile;
  private final @NotNull ServerSocket mySocket;

  public RunControl(@NotNull AppFiles appFiles, @NotNull Function<String, String> handler) throws IOException {
    myFile = controlFile(appFiles);
    // Port 0 lets the system pick a free port, the loopback address keeps the listener off other
    // network interfaces, and up to 10 pending connections may queue.
    mySocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    // The port is written as decimal text after binding, so the number is the port actually bound;
    // send parses it after trimming.
    FileUtil.writeText(myFile, String.valueOf(mySocket.getLocalPort()));
    Thread thread = new Thread(() -> {
      // Once close() closes the server socket, accept throws, the exception is swallowed and this
      // check ends the loop.
      while (!mySocket.isClosed()) {
        try (Socket socket = mySocket.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
          PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
          // Connections are served one after another, so a slow handler delays the next one; a
          // client that sends no line gives the handler null.
          out.println(handler.apply(in.readLine()));
        }
        catch (IOException ignored) {
        }
      }
    }, "Launcher control");
    // As a daemon, the thread does not keep the JVM running on its own.
    thread.setDaemon(true);
    thread.start();
  }

  private static @NotNull File controlFile(@NotNull AppFiles appFiles) {
    return new File(appFiles.getAppHome(), "temp/launcher.port");
  }

  public static boolean isRunning(@NotNull AppFiles appFiles) {
    return send(appFiles, "status") != null;
  }

  /**
   * The answer of the running application, or null when none is running.
   */
  public static @Nullable String send(@NotNull AppFiles appFiles, @NotNull String command) {
    File file = controlFile(appFiles);
    // With no control file there is nothing to connect to, so null comes back without any network
    // call.
    if (!file.isFile()) return null;
    try (Socket socket = new Socket()) {
      // A file that holds no number, a refused connection and a timeout all end in the catch below
      // and return null.
      int port = Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
      socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
      // Connecting may take up to 5 seconds, and waiting for the answer up to 30 seconds.
      socket.setSoTimeout(30000);
      new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(command);
      // Only the first answer line is returned; it is null if the peer closes without writing one.
      return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }
    catch (IOException | NumberFormatException e) {
      return null;
    }
  }

  @Override
  public void close() throws IOException {
    // Closing the socket also ends the serving thread's loop.
    mySocket.close();
    FileUtil.delete(myFile);
  }
}
