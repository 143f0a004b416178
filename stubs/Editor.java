// Stand-in for the editor that update downloads and relaunches:
// started, it creates SmartEditor.started in its working folder and ends.
import java.io.File;
import java.io.IOException;

public class Editor {
  public static void main(String[] args) throws IOException {
    new File("SmartEditor.started").createNewFile();
  }
}
