/*
 * Holds the user accounts stored as "user" children of a DOM element and tracks which one is
 * logged in. The constructor indexes users by their "name" text. login and passwd compare an MD5
 * digest of the password, taken over getBytes, with the account's "hash" text. One user at most is
 * logged in at a time. getUserLevel and getUserName return null until a login succeeds and again
 * after logout.
 */
package com.belverix.irc;

import com.belverix.util.Debug;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * User Identity based on databse contents.
 */
public class XmlUserIdentity implements UserIdentityInterface {

  /**
   * Parent database.
   */
  XmlDatabase database;

  /**
   * Internal element specification.
   */
  ElementAdapter spec;

  /** 
   * Available users.
   */
  Hashtable users;

  /** 
   * Currently logged user.
   */
  private ElementAdapter loggedIn = null;

  /**
   * Create instance.
   */
  public XmlUserIdentity(XmlDatabase parent, org.w3c.dom.Element spec)
  {
    this.database = parent;
    this.spec = new ElementAdapter(spec);
    loadUsers();
  }
  
  /**
   * Load user data for faster access.
   */
  private void loadUsers()
  {
    users = new Hashtable();
    for (org.w3c.dom.Element item = Walker.getSubElement(spec.element, "user"); 
        item != null; item = Walker.getNextNamesake(item))
        {
        ElementAdapter user = new ElementAdapter(item);
        // Users sharing a name collapse to the last one read.
        users.put(user.getText("name"), user);
        }
  }

  public UserLevel getUserLevel() {
    if (loggedIn != null)
      return UserLevel.getLevel(loggedIn.getAttribute("level"));
    return null;
  }

  public String getUserName() {
    if (loggedIn != null)
      return loggedIn.getText("name");
    return null;
  }
  
  public boolean login(String name, char[] password) {
    ElementAdapter user = (ElementAdapter) users.get(name);
    if (user != null) {
      String hash = user.getText("hash");
      byte[] buf = getBytes(password);
      try {
        MessageDigest md = MessageDigest.getInstance("MD5");
        buf = md.digest(buf);
        }
      catch (NoSuchAlgorithmException ex) {
        Debug.error(ex);
        }

      // The stored hash must equal the digest read as a signed BigInteger and printed in base 16.
      // Leading zero digits are therefore dropped, and a digest whose first byte is 0x80 or above
      // prints with a minus sign.
      if (hash.equals((new BigInteger(buf)).toString(16))) {
        loggedIn = user;
        return true;
        }
      }
    // A failed attempt leaves any earlier logged-in user in place.
    return false;
  }

  public boolean passwd(char[] oldPass, char[] newPass) {
    boolean success = false;
    if (loggedIn != null)
      {
      String hash = loggedIn.getText("hash");
      byte[] buf = getBytes(oldPass);
      try {
        MessageDigest md = MessageDigest.getInstance("MD5");
        buf = md.digest(buf);
        // The old password must match before the new hash is stored. digest resets md, so the same
        // instance can then hash the new password.
        if (hash.equals((new BigInteger(buf)).toString(16)))
          {
          buf = getBytes(newPass);
          buf = md.digest(buf);
          hash = (new BigInteger(buf)).toString(16);
          loggedIn.setText("hash", hash);
	  // The new hash is saved through the database at once; any exception on the way is logged and
	  // passwd returns false.
	  database.saveUserIdentity();
          success = true;
          }
        }
      catch (Exception ex) {
        Debug.error(ex);
        }      
      }
    return success;      
  }

  public void logout() {
    loggedIn = null;
  }

  protected byte[] getBytes(char[] arr)
  {
    // Each char becomes two bytes, low byte first, so 'A' (0x0041) gives 0x41, 0x00; the digest is
    // thus over the UTF-16 little-endian form.
    byte[] buf = new byte[2 * arr.length];
    int i = 0;
    for (int j = 0; j < arr.length; j++)
      {
      buf[i] = (byte) arr[j];
      buf[i + 1] = (byte) (arr[j] >> 8);
      i += 2;
      }
    return buf;
  }



}
