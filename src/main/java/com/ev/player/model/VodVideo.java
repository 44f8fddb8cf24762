/*
 * Episode record that Start fills with Gson from playlist JSON and passes in the Intent as a
 * serializable list.
 */
package com.ev.player.model;

import java.io.Serializable;

/** One episode of a programme: its title and the address it plays from. */
public class VodVideo implements Serializable {
  private String name;
  private String url;

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }
}
