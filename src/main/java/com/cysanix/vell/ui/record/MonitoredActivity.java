package com.cysanix.vell.ui.record;

import android.app.Activity;

import java.util.ArrayList;

/** Activity that runs the listeners of its background jobs (ImageUtil.startBackgroundJob) when it is destroyed. */
public class MonitoredActivity extends Activity {
	private final ArrayList<Runnable> mDestroyListeners = new ArrayList<Runnable>();

	void addDestroyListener(Runnable listener) {
		mDestroyListeners.add(listener);
	}

	void removeDestroyListener(Runnable listener) {
		mDestroyListeners.remove(listener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (Runnable listener : new ArrayList<Runnable>(mDestroyListeners)) {
			listener.run();
		}
	}
}
