/*
 * Argument holder that PhotosPlugin.receiveUri parses; uri is read through Uri.parse and the
 * content resolver.
 */
package com.garlarel.photos;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ReceiveArgs {
  private String uri = "";

  public String getUri() { return this.uri; }
  public void setUri(String value) { this.uri = value; }
}
