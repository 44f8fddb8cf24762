/*
 * Shape of the programme server's JSON answer. Each Data entry carries the time and title that
 * ItemAdapter joins into one menu row.
 */
package com.jalderen.model;

import java.util.List;

/** The programme server's answer: a code (0 is success) and the programmes of one day. */
public class ItemModel {
  private int code;
  private List<Data> data;

  public int getCode() {
    return code;
  }

  public List<Data> getData() {
    return data;
  }

  /** One programme: its start time and title, as its list row shows them. */
  public static class Data {
    private String time;
    private String title;

    public String getTime() {
      return time;
    }

    public String getTitle() {
      return title;
    }
  }
}
