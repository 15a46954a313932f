package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusHelper
    implements android.media.AudioManager.OnAudioFocusChangeListener
{
  AudioManager audioManager;
  AudioFocusCallback listener;

  public AudioFocusHelper(Context context, AudioFocusCallback audiofocuscallback)
  {
    // "audio" is the Context.AUDIO_SERVICE name.
    audioManager = (AudioManager)context.getSystemService("audio");
    listener = audiofocuscallback;
  }

  public final boolean abandonFocus()
  {
    boolean flag;
    if(1 == audioManager.abandonAudioFocus(this))
      flag = true;
    else
      flag = false;
    return flag;
  }

  public final boolean requestFocus(int i)
  {
    boolean flag = true;
    // Focus is requested on stream 3 (STREAM_MUSIC). Only an AUDIOFOCUS_REQUEST_GRANTED result (1)
    // counts as success.
    if(1 != audioManager.requestAudioFocus(this, 3, i))
      flag = false;
    return flag;
  }

  public final boolean requestFocusWith(AudioFocusRequest audiofocusrequest)
  {
    boolean flag = true;
    if(audiofocusrequest != null)
    {
      int i = audioManager.requestAudioFocus(audiofocusrequest);
      // With a request object, a delayed grant (2) also counts as success. A null request returns
      // false.
      if(i != 1 && i != 2)
        flag = false;
    } else
    {
      flag = false;
    }
    return flag;
  }

  public final boolean abandonFocusRequest(AudioFocusRequest audiofocusrequest)
  {
    boolean flag;
    if(audiofocusrequest != null && 1 == audioManager.abandonAudioFocusRequest(audiofocusrequest))
      flag = true;
    else
      flag = false;
    return flag;
  }

  public final void onAudioFocusChange(int i)
  {
    if(listener != null)
      switch(i)
      {
      default:
        break;

      // -3 is a transient loss where ducking is allowed. -2 and -1 are losses without ducking, and
      // 1 is a gain. Other codes are ignored.
      case -3:
        listener.onLoseFocus(true);
        break;

      case -2:
      case -1:
        listener.onLoseFocus(false);
        break;

      case 1:
        listener.onGainFocus();
        break;
      }
  }
}
