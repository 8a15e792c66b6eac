/*
 * Argument holder that InstallPlugin.install parses from the invoke; path names the package file
 * to hand over.
 */
package com.garlarel.install;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class InstallArgs {
  private String path = "";

  public String getPath() { return this.path; }
  public void setPath(String value) { this.path = value; }
}
