/*
 * Callback receiving recorder event codes and the recorder's unchanged extra value.
 */
package kr.co.velnelia.camcorder;

public interface ThinRecorder {
   public void thinRecorderNotifyMessage(int recorderlistener, int extra);
}
