/*
 * Replaces the SmartEditor build with a fresh download and starts it, showing progress in a small
 * Swing window. The install location is read from the first line of the path.txt file. On Mac OS X
 * a zipped app bundle is fetched, extracted beside that location and opened. Otherwise the jar at
 * that location is overwritten. In both cases the code then runs the jar with java -jar and exits.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class update {
  /**
   * Per-user file whose first line holds the full path of the installed jar or app.
   */
  public static String path = System.getProperty("user.home") + File.separator + "SmartEditor"
      + File.separator + "path.txt";
  /**
   * Base address that each download name is appended to; it can be overridden with the update.url
   * system property.
   */
  public static String url = System.getProperty("update.url", "https://github.com/example-dev/SmartEditor.java/blob/master/");
  /**
   * download the latest SmartEditor build to the location read from the ~/SmartEditor/path.txt file
   * and launch it.
   * 
   * @param args unused
   * @throws FileNotFoundException if the path.txt file does not exist
   */
  public static void main(String[] args) throws FileNotFoundException {
    JFrame frame = new JFrame("SmartEditor Launcher");
    JProgressBar pg = new JProgressBar(0, 100);
    JLabel lab = new JLabel("Progress");
    JPanel pane = new JPanel();
    pane.add(lab);
    pane.add(pg);
    frame.add(pane);
    frame.setSize(220, 50);
    frame.setVisible(true);
    // If path.txt is missing, this throws out of main before the try block, and the window stays
    // up until the JVM ends.
    Scanner appPath = new Scanner(new File(path));
    String pathToApp = appPath.nextLine();
    try {
      pg.setValue(20);
      // Only an exact match with the os.name value takes the bundle route.
      if (System.getProperty("os.name").equals("Mac OS X")) { // macos needs app files
        InputStream inputStream = new URL(
            url + "SmartEditor.zip?raw=true")
                .openStream();
        pg.setValue(50);
        Files.copy(inputStream,
            Paths.get(Paths.get(pathToApp).getParent() + File.separator + "SmartEditor.zip"),
            StandardCopyOption.REPLACE_EXISTING);
        // unzip the files and rename the app
        try {
          File dir = Paths.get(pathToApp).getParent().toFile();
          // The -o flag overwrites any existing bundle without asking. Calling waitFor makes the
          // zip deletion below wait until extraction has finished.
          Runtime.getRuntime().exec(new String[] {"unzip", "-qo",
              dir + File.separator + "SmartEditor.zip"}, null, dir).waitFor();
          Files.deleteIfExists(
              Paths.get(Paths.get(pathToApp).getParent().toString() + File.separator + "SmartEditor.zip"));
          Files.move(Paths.get(dir + File.separator + "SmartEditor.app"),
              Paths.get(Paths.get(pathToApp).getParent() + File.separator + "SmartEditor.app"),
              StandardCopyOption.REPLACE_EXISTING);
          // launch the app
          Runtime.getRuntime()
              .exec(new String[] {"open", dir + File.separator + "SmartEditor.app"});
          pg.setValue(100);
          Thread.sleep(200);
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      } else {
        // download new jar
        InputStream inputStream = new URL(
            url + "SmartEditor.jar?raw=true")
                .openStream();
        pg.setValue(50);
        // Overwrites the jar in place, so the file at pathToApp is replaced by the download.
        Files.copy(inputStream, Paths.get(pathToApp), StandardCopyOption.REPLACE_EXISTING);
        pg.setValue(100);
        Thread.sleep(200);
      }
      // relaunch the jar
      pg.setValue(80);
      try {
        Runtime.getRuntime().exec(new String[] {"java", "-jar", pathToApp});
        pg.setValue(100);
        Thread.sleep(200);
      } catch (IOException e) {
        e.printStackTrace();
      }
    } catch (IOException | InterruptedException e) {
      e.printStackTrace();
    }
    // Exiting explicitly is needed because the visible frame would otherwise keep the Swing event
    // thread alive.
    System.exit(1);// exit the launcher
  }

}
