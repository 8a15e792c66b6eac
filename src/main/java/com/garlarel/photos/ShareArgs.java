/*
 * Argument holder for PhotosPlugin.shareFile: path must name an existing file or share_missing is
 * returned; name becomes the share title and clip label.
 */
package com.garlarel.photos;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ShareArgs {
  private String path = "";
  private String name = "";

  public String getPath() { return this.path; }
  public void setPath(String value) { this.path = value; }

  public String getName() { return this.name; }
  public void setName(String value) { this.name = value; }
}
