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
        // The numeric keys are MediaMetadataRetriever METADATA_KEY constants.
        MediaMetadata.Builder builder = (new MediaMetadata.Builder()).setTitle(mediametadataretriever.extractMetadata(7));
        // Falls back to the album artist when no artist is set
        String s;
        if(mediametadataretriever.extractMetadata(2) != null)
          s = mediametadataretriever.extractMetadata(2);
        else
          s = mediametadataretriever.extractMetadata(13);
        return builder.setArtist(s).setAlbum(mediametadataretriever.extractMetadata(1)).setYear(mediametadataretriever.extractMetadata(8)).setDuration(mediametadataretriever.extractMetadata(9)).setGenre(mediametadataretriever.extractMetadata(6)).build();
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

  protected final Object doInBackground(Object aobj[])
  {
    return extract((AssetFileDescriptor[])aobj);
  }

  protected final void onCancelled()
  {
    // Dropping the callback keeps a cancelled task from holding the listener.
    callback = null;
  }

  protected final void onPostExecute(Object obj)
  {
    obj = (MediaMetadata)obj;
    // The result is delivered only if the task was not cancelled and the callback is still set.
    if(!isCancelled() && callback != null)
      callback.onMetadataLoaded(((MediaMetadata) (obj)));
  }
}
