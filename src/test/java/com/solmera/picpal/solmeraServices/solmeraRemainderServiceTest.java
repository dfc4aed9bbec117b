/*
 * Checks the Messenger protocol of solmeraRemainderService. The test sends bindService to the
 * binder returned by onBind, then messages the service from a client Messenger whose replies are
 * recorded on the main looper. After a register message (what 0) with a replyTo and a what-3
 * message, one reply with what 0 arrives; after a what-1 message and another what-3 message, no
 * further reply arrives.
 */
package com.solmera.picpal.solmeraServices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** A bound client registers with solmeraRemainderService and hears the reminder replies it forwards. */
@RunWith(RobolectricTestRunner.class)
public class solmeraRemainderServiceTest {

	@Test
	public void aRegisteredClientHearsForwardedRepliesUntilItUnregisters() throws Exception {
		Application lApp = RuntimeEnvironment.getApplication();
		ServiceController<solmeraRemainderService> lController = Robolectric.buildService(solmeraRemainderService.class).create();
		Intent lIntent = new Intent(lApp, solmeraRemainderService.class);
		// Without this map from component to binder, bindService under Robolectric does not call
		// onServiceConnected.
		shadowOf(lApp).setComponentNameAndServiceForBindService(lIntent.getComponent(), lController.get().onBind(lIntent));
		List<Messenger> lService = new ArrayList<>();
		lApp.bindService(lIntent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName aName, IBinder aBinder) {
				lService.add(new Messenger(aBinder));
			}

			@Override
			public void onServiceDisconnected(ComponentName aName) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Runs the main looper so onServiceConnected fills lService before get(0) reads it.
		shadowOf(Looper.getMainLooper()).idle();

		List<Integer> lReplies = new ArrayList<>();
		Message lRegister = Message.obtain(null, 0);
		// The reply handler runs on the main looper, so it records replies only when the looper is
		// idled.
		lRegister.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message aMessage) {
				lReplies.add(aMessage.what);
			}
		});
		lService.get(0).send(lRegister);
		lService.get(0).send(Message.obtain(null, 3));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(0), lReplies);

		lService.get(0).send(Message.obtain(null, 1));
		lService.get(0).send(Message.obtain(null, 3));
		shadowOf(Looper.getMainLooper()).idle();
		// The count stays at 1, so no reply came after the what-1 message.
		assertEquals(1, lReplies.size());
	}
}
