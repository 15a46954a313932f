/*
 * Reads media tags on a background thread and hands them to a MetadataCallback on the main thread.
 * doInBackground passes the parameters to extract, which reads only the first AssetFileDescriptor
 * and builds a MediaMetadata. onPostExecute delivers the result. onCancelled clears the callback,
 * so a cancelled load never reports. Any caught exception during extraction yields
 * MediaMetadata.empty().
 */
package com.mivorio.dev38828.app424010;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask
    implements MetadataListener
{
  private MetadataCallback callback;

  public MetadataLoader(MetadataCallback metadataCallback)
  {
    callback = metadataCallback;
  }

  private static MediaMetadata extract(AssetFileDescriptor[] descriptors)
  {
    // A null first descriptor skips straight to the empty result; later descriptors are never
    // read.
    if(descriptors[0] != null)
    {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try
      {
        AssetFileDescriptor descriptor = descriptors[0];
        // The start offset and length restrict reading to the asset's own byte range inside the
        // underlying file.
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        MediaMetadata.Builder builder = (new MediaMetadata.Builder()).setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        // Falls back to the album artist when no artist is set
        String artist;
        if(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null)
          artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        else
          artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        // Each missing tag is passed to the builder as null.
        return builder.setArtist(artist).setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
      }
      catch(IllegalArgumentException e)
      {
        e.printStackTrace();
      }
      catch(RuntimeException e)
      {
        e.printStackTrace();
      }
      finally
      {
        // The retriever is released on every path, including after the return value has been
        // built.
        try
        {
          retriever.release();
        }
        catch(java.io.IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    // Reached when the descriptor is null or an exception was caught.
    return MediaMetadata.empty();
  }

  protected final Object doInBackground(Object params[])
  {
    return extract((AssetFileDescriptor[])params);
  }

  protected final void onCancelled()
  {
    callback = null;
  }

  protected final void onPostExecute(Object result)
  {
    // callback is null once onCancelled has run, so this check keeps a cancelled task silent.
    if(!isCancelled() && callback != null)
      callback.onMetadataLoaded((MediaMetadata) result);
  }
}
