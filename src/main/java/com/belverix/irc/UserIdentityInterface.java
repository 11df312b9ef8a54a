package com.belverix.irc;

/**
  Defines authentication behaviour to access served objects.
 *
 */

public interface UserIdentityInterface
  {
   /**
    * Returns whether the user was accepted.
    */
   public boolean login(String user, char[] password);
   public void logout();
   public UserLevel getUserLevel();
   public String getUserName();
   /**
    * Returns whether the password was changed.
    */
   public boolean passwd(char[] oldPwd, char[] newPwd);
   
  }
