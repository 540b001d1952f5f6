package kr.co.velnelia.camcorder;

public interface thinRecorder {
   public void thinRecorderNotifyMessage(int recorderlistener, int extra);
}
