/*
 * Holds a date string that DateAdapter shows as is, without parsing it.
 */
package com.jalderen.model;

/** One day of the programme menu. */
public class DateModel {
  private String date;

  public String getDate() {
    return date;
  }
}
