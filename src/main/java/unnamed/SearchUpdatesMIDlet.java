package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reading of the descriptor lines for the update check.
 */
final class SearchUpdatesMIDlet {

  private SearchUpdatesMIDlet() {
  }

  /**
   * Returns the rest of the current line, without the line feed.
   */
  static String readLine(InputStream in) throws IOException {
    StringBuffer line = new StringBuffer();
    // Each byte becomes one char, so only single-byte text reads as written. The end of the stream
    // ends the line just as a line feed does.
    for (int ch = in.read(); ch != -1 && ch != '\n'; ch = in.read()) {
      line.append((char) ch);
    }
    return line.toString();
  }

  static void skipLine(InputStream in) throws IOException {
    readLine(in);
  }

  /**
   * Splits a version such as "1.2.3" into major, minor and micro; surrounding spaces and a
   * carriage return are ignored and a missing part is 0.
   */
  static int[] getVersion(String version) {
    int[] parts = new int[3];
    // trim also drops the carriage return that readLine leaves at the end of a CRLF line.
    String rest = version.trim();
    for (int i = 0; i < parts.length && rest.length() > 0; i++) {
      int dot = rest.indexOf('.');
      // A part that is not a number throws NumberFormatException. Parts after the third are
      // ignored.
      parts[i] = Integer.parseInt(dot < 0 ? rest : rest.substring(0, dot));
      rest = dot < 0 ? "" : rest.substring(dot + 1);
    }
    return parts;
  }
}
