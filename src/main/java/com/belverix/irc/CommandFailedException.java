package com.belverix.irc;

import java.io.IOException;

/** A controller command whose reply was not OK; keeps request and response apart. */
public class CommandFailedException extends IOException {

  String request;
  String response;

  public CommandFailedException(String request, String response) {
    // An IOException, so callers handling I/O failures also catch failed commands.
    super("Command '"+request+"' failed: "+response);
    this.request = request;
    this.response = response;
  }

  public String getRequest() {
    return request;
  }

  public String getResponse() {
    return response;
  }
}
