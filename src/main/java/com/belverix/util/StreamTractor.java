package com.belverix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Simply tractors out the given input to the given output stream,
    byte by byte, until the end of the input. */
public class StreamTractor implements Runnable {

  /** the stream to read continuously */
  InputStream  input;

  /** the stream to write all read data to */
  OutputStream output;

  /** the name reported when finished, or null */
  String name;

  public StreamTractor(InputStream in, OutputStream out, String name) {
    input  = in;
    output = out;
    this.name = name;
  }

  public StreamTractor(InputStream in, OutputStream out) {
    this(in, out, null);
  }

  public void run() {
    try {
      int b;
      // Copies one byte per call until read returns -1; neither stream is flushed or closed here,
      // which stays with the caller.
      while ((b = input.read()) >= 0) {
        output.write(b);
      }
      if (name != null) {
        // Reported only on normal end of input, not after an IOException.
        Debug.message(this, "Finished for: "+name);
      }
    } catch (IOException ioe) {
      Debug.error(ioe);
    }
  }

}
