package com.google.android.exoplayer2;

/** Stand-in (stubs/) for ExoPlayer's constants. */
public final class C {
  /** A time or duration that is not known. */
  public static final long TIME_UNSET = -9223372036854775807L;
}
