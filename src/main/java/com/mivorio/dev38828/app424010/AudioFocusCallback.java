package com.mivorio.dev38828.app424010;

public interface AudioFocusCallback
{

  public abstract void onGainFocus();

  /**
   * canDuck is true only for a loss that allows ducking (code -3).
   */
  public abstract void onLoseFocus(boolean canDuck);
}
