/*
 * Argument holder for PhotosPlugin.savePhotoToLibrary; data is base64 JPEG text decoded with
 * Base64.DEFAULT.
 */
package com.garlarel.photos;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class SaveArgs {
  private String data = "";

  public String getData() { return this.data; }
  public void setData(String value) { this.data = value; }
}
