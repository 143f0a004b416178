/*
 * Tests the update program by running it in a separate JVM against a local HTTP file server, then
 * checking what it leaves behind. Each test puts files in site/ for the server to deliver, runs
 * update with a chosen os.name, and inspects the install folder, the marker file the editor jar
 * creates in work/, and update's error output. setUp records the install jar's path in
 * SmartEditor/path.txt under the temporary root, which the child process sees as user.home.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.spi.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class updateTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  Path site, install, work;

  @Before
  public void setUp() throws Exception {
    site = tmp.newFolder("site").toPath();
    // The space in this name means every install path the update program handles contains a space.
    install = tmp.newFolder("install dir").toPath();
    work = tmp.newFolder("work").toPath();
    Files.writeString(tmp.newFolder("SmartEditor").toPath().resolve("path.txt"),
        install.resolve("SmartEditor.jar").toString());
  }

  static void tool(String name, String... args) {
    // Each tool must return exit code 0; get() throws if the JDK has no tool by that name.
    assertEquals(0, ToolProvider.findFirst(name).get().run(System.out, System.err, args));
  }

  // builds stubs/Editor.java into a runnable jar
  void editor(Path jar) {
    // Targeting release 8 means the editor jar runs on any Java 8 or newer runtime.
    tool("javac", "--release", "8", "-d", tmp.getRoot() + "/classes", "stubs/Editor.java");
    // The e flag makes Editor the jar's entry point, so the jar can be started directly.
    tool("jar", "cfe", jar.toString(), "Editor", "-C", tmp.getRoot() + "/classes", ".");
  }

  // runs update in its own process from work/, serving site/, with stubs/ first on PATH
  void update(String os) throws Exception {
    // Port 0 lets the system choose a free port, which is then read back into the update.url
    // value.
    HttpServer server = SimpleFileServer.createFileServer(new InetSocketAddress("localhost", 0), site,
        SimpleFileServer.OutputLevel.NONE);
    server.start();
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Duser.home=" + tmp.getRoot(), "-Dupdate.url=http://localhost:" + server.getAddress().getPort() + "/",
        "-Dos.name=" + os, "-cp", new File("target/classes").getAbsolutePath(), "update");
    // The child's stderr goes to work/err so tests can read it, and the stubs folder is put first
    // on PATH; if PATH is unset, it becomes the stubs folder alone.
    pb.directory(work.toFile()).inheritIO().redirectError(work.resolve("err").toFile()).environment()
        .merge("PATH", new File("stubs").getAbsolutePath(), (path, stubs) -> stubs + File.pathSeparator + path);
    // waitFor returns false if 60 seconds pass, which fails the test.
    assertTrue(pb.start().waitFor(60, TimeUnit.SECONDS));
    server.stop(0);
  }

  boolean started() throws Exception {
    Path file = work.resolve("SmartEditor.started");
    // Polls up to 100 times at 100 ms, about 10 seconds, because the relaunched editor can finish
    // after update has exited.
    for (int i = 0; i < 100 && !Files.exists(file); i++) {
      Thread.sleep(100);
    }
    return Files.exists(file);
  }

  @Test
  public void updatesAndRelaunchesTheJar() throws Exception {
    editor(site.resolve("SmartEditor.jar"));
    update("Linux");
    assertArrayEquals(Files.readAllBytes(site.resolve("SmartEditor.jar")),
        Files.readAllBytes(install.resolve("SmartEditor.jar")));
    assertTrue(started());
  }

  @Test
  public void keepsTheJarWhenTheSiteHasNone() throws Exception {
    // The jar is put only in the install folder, so the site has nothing to download.
    editor(install.resolve("SmartEditor.jar"));
    byte[] jar = Files.readAllBytes(install.resolve("SmartEditor.jar"));
    update("Linux");
    assertArrayEquals(jar, Files.readAllBytes(install.resolve("SmartEditor.jar")));
    assertFalse(started());
    assertTrue(Files.readString(work.resolve("err")).contains("SmartEditor.jar"));
  }

  @Test
  public void unpacksTheAppOnMac() throws Exception {
    Path app = Files.createDirectories(install.resolve("SmartEditor.app"));
    Files.writeString(app.resolve("editor"), "editor");
    // The M flag leaves out a manifest, so the zip holds only SmartEditor.app/editor with the text
    // "editor"; rewriting the file to "old" afterwards shows whether unpacking replaced it.
    tool("jar", "cfM", site.resolve("SmartEditor.zip").toString(), "-C", install.toString(), ".");
    Files.writeString(app.resolve("editor"), "old");
    update("Mac OS X");
    assertEquals("editor", Files.readString(install.resolve("SmartEditor.app/editor")));
    assertFalse(Files.exists(install.resolve("SmartEditor.zip")));
  }
}
