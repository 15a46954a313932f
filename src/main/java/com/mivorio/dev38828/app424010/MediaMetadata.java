/*
 * Immutable set of six tag strings, built through a Builder. empty() returns one shared instance
 * with every field null.
 */
package com.mivorio.dev38828.app424010;

/**
 * The tags MetadataLoader reads from an audio file, all as the retriever gives them (null if absent).
 */
public final class MediaMetadata
{
  /**
   * Built from a fresh Builder, so all fields are null; this one instance serves every caller.
   */
  private static final MediaMetadata EMPTY = new MediaMetadata(new Builder());

  public final String title;
  public final String artist;
  public final String album;
  public final String year;
  /**
   * Kept as the retriever's string, not parsed into a number.
   */
  public final String duration;
  public final String genre;

  private MediaMetadata(Builder builder)
  {
    title = builder.title;
    artist = builder.artist;
    album = builder.album;
    year = builder.year;
    duration = builder.duration;
    genre = builder.genre;
  }

  public static MediaMetadata empty()
  {
    return EMPTY;
  }

  public static final class Builder
  {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    public Builder setTitle(String s) { title = s; return this; }

    public Builder setArtist(String s) { artist = s; return this; }

    public Builder setAlbum(String s) { album = s; return this; }

    public Builder setYear(String s) { year = s; return this; }

    public Builder setDuration(String s) { duration = s; return this; }

    public Builder setGenre(String s) { genre = s; return this; }

    /**
     * Each build makes a new object from the builder's current values, so one builder can yield
     * several snapshots.
     */
    public MediaMetadata build()
    {
      return new MediaMetadata(this);
    }
  }
}
