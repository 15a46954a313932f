/*
 * Wraps AudioManager focus requests and turns the system's focus-change codes into calls on an
 * AudioFocusCallback. requestFocus and abandonFocus register and drop this object itself as the
 * listener on STREAM_MUSIC. requestFocusWith and abandonFocusRequest take an AudioFocusRequest
 * built elsewhere, and the same request object must be passed to abandon it. onAudioFocusChange is
 * the path back from the system to the callback given to the constructor.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusHelper
    implements android.media.AudioManager.OnAudioFocusChangeListener
{
  AudioManager audioManager;
  AudioFocusCallback listener;

  public AudioFocusHelper(Context context, AudioFocusCallback callback)
  {
    audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    listener = callback;
  }

  public final boolean abandonFocus()
  {
    // True only when the system reports AUDIOFOCUS_REQUEST_GRANTED; this object is the
    // registration being dropped.
    return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
  }

  public final boolean requestFocus(int durationHint)
  {
    // Focus is requested on STREAM_MUSIC. Only an AUDIOFOCUS_REQUEST_GRANTED result counts as
    // success.
    return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
  }

  public final boolean requestFocusWith(AudioFocusRequest request)
  {
    boolean granted = true;
    if(request != null)
    {
      int result = audioManager.requestAudioFocus(request);
      // With a request object, a delayed grant also counts as success. A null request returns
      // false.
      if(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED && result != AudioManager.AUDIOFOCUS_REQUEST_DELAYED)
        granted = false;
    } else
    {
      granted = false;
    }
    return granted;
  }

  public final boolean abandonFocusRequest(AudioFocusRequest request)
  {
    // A null request short-circuits to false without calling the AudioManager.
    return request != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(request);
  }

  public final void onAudioFocusChange(int focusChange)
  {
    // With no callback, every focus change is ignored.
    if(listener != null)
      switch(focusChange)
      {
      // Any other code, such as AUDIOFOCUS_GAIN_TRANSIENT, produces no callback.
      default:
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        listener.onLoseFocus(true);
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
      // Transient and permanent losses both report canDuck false, so the callback cannot tell them
      // apart.
      case AudioManager.AUDIOFOCUS_LOSS:
        listener.onLoseFocus(false);
        break;

      case AudioManager.AUDIOFOCUS_GAIN:
        listener.onGainFocus();
        break;
      }
  }
}
