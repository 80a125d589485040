/*
 * Forwards each audio focus change to the voice-message audio plugin. A focusMode of 0 goes to the
 * abandon handler, and any other mode goes to the request handler.
 */
package app.bridge;

public final class AudioFocusListener implements android.media.AudioManager.OnAudioFocusChangeListener {
  public final int focusMode;

  public AudioFocusListener(int focusMode) {
    this.focusMode = focusMode;
  }

  @Override
  public final void onAudioFocusChange(int focusChange) {
    switch (this.focusMode) {
      case 0:
        com.xq.app.VoiceMessageAudioPlugin.onAbandonFocus(focusChange);
        return;
      default:
        com.xq.app.VoiceMessageAudioPlugin.onRequestFocus(focusChange);
        return;
    }
  }
}
