package com.mivorio.dev38828.app424010;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask
    implements MetadataListener
{
  private MetadataCallback callback;

  public MetadataLoader(MetadataCallback metadatacallback)
  {
    callback = metadatacallback;
  }

  /**
   * Only the first descriptor is read. A null first entry or any runtime failure yields empty
   * metadata. An empty array throws before the try.
   */
  private static MediaMetadata extract(AssetFileDescriptor[] aassetfiledescriptor)
  {
    if(aassetfiledescriptor[0] != null)
    {
      MediaMetadataRetriever mediametadataretriever = new MediaMetadataRetriever();
      try
      {
        AssetFileDescriptor assetfiledescriptor = aassetfiledescriptor[0];
        mediametadataretriever.setDataSource(assetfiledescriptor.getFileDescriptor(), assetfiledescriptor.getStartOffset(), assetfiledescriptor.getLength());
        MediaMetadata.Builder builder = (new MediaMetadata.Builder()).setTitle(mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        // Falls back to the album artist when no artist is set
        String artist;
        if(mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null)
          artist = mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        else
          artist = mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        return builder.setArtist(artist).setAlbum(mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).setYear(mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).setDuration(mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).setGenre(mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
      }
      catch(IllegalArgumentException illegalargumentexception)
      {
        illegalargumentexception.printStackTrace();
      }
      catch(RuntimeException runtimeexception)
      {
        runtimeexception.printStackTrace();
      }
      finally
      {
        // The retriever is released on every path, including after a successful build.
        try
        {
          mediametadataretriever.release();
        }
        catch(java.io.IOException ioexception)
        {
          ioexception.printStackTrace();
        }
      }
    }
    return MediaMetadata.empty();
  }

  protected final Object doInBackground(Object params[])
  {
    return extract((AssetFileDescriptor[])params);
  }

  protected final void onCancelled()
  {
    // Dropping the callback keeps a cancelled task from holding the listener.
    callback = null;
  }

  protected final void onPostExecute(Object result)
  {
    // The result is delivered only if the task was not cancelled and the callback is still set.
    if(!isCancelled() && callback != null)
      callback.onMetadataLoaded((MediaMetadata) result);
  }
}
