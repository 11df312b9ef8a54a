/*
 * Checks the error tables in two ways. It runs ErrnoExt on two header resources and
 * SmiManufacturer as separate programs and searches their printed tables. It also hands a failed
 * command and its reply to SmiExceptionParser and searches the explanation that comes back.
 */
package com.belverix.smi;

import static org.junit.Assert.assertTrue;

import com.belverix.JavaRun;

import org.junit.Test;

/** J49: the code tables that explain DALI and SMI errors. */
public class ErrnoToolsTest {

  @Test
  public void listsCodesFunctionsAndManufacturers() throws Exception {
    String codes = JavaRun.run("", "com.belverix.smi.ErrnoExt", "/resources/errno.h");
    // The tabs on both sides of the number require a tab-separated column, so a longer code such
    // as 60 cannot match by accident.
    assertTrue(codes, codes.contains("ENXIO\t6\t") && codes.contains("No device at this address"));
    String functions = JavaRun.run("", "com.belverix.smi.ErrnoExt", "/resources/errno_ext.h");
    assertTrue(functions, functions.contains("EEXT_SMI_DEV_CFG_GET\t521\t"));
    String makers = JavaRun.run("", "com.belverix.smi.SmiManufacturer");
    assertTrue(makers, makers.contains("Becker Antriebe GmbH (2)"));
  }

  @Test
  public void explainsAnErrorReply() {
    // The explanation must take the function name from the command text and the error text from
    // the reply that ends in ERROR.
    String text = new SmiExceptionParser(new com.belverix.irc.CommandFailedException(
        "smi 0,DEV_CFG_GET,3", "no device 133382\r\nERROR")).getMessage();
    assertTrue(text, text.contains("DEV_CFG_GET") && text.contains("No device at this address"));
  }
}
