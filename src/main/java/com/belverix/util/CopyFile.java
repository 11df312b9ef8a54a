package com.belverix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies the contents of one file into another. */
public class CopyFile {

  /** Copies src to dest; fails when the destination folder is missing. */
  public static void copy(File src, File dest) throws IOException {
    InputStream in = new FileInputStream(src);
    try {
      // An existing destination is truncated; if it cannot be opened, the source is still closed
      // by the outer finally.
      OutputStream out = new FileOutputStream(dest);
      try {
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end; 0 cannot occur with this non-empty buffer.
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }
}
