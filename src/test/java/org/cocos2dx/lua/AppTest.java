/*
 * Runs the app under Robolectric, where the manifest makes MyApplication the application, with a
 * local GreenMail SMTP server receiving crash mail. Before each test, system properties point the
 * crash mailer at that server. Each mail test waits for one message to the fixed receiver. The
 * tests cover launch, Java, native and Lua crashes, and cancelling LogTask.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.scr888ma.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

/** What the app does, with MyApplication started from the manifest and crash mail going to GreenMail. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Port 0 lets GreenMail pick a free port, which startMail reads back; with authentication off,
	 * any sender login is accepted.
	 */
	private final GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"))
			.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startMail() {
		mail.start();
		// The mailer reads these properties at every send, so setting them here works even after
		// the app has configured its reporter.
		System.setProperty("crash.smtp.host", "127.0.0.1");
		System.setProperty("crash.smtp.port", String.valueOf(mail.getSmtp().getPort()));
	}

	@After
	public void stopMail() {
		mail.stop();
	}

	private MimeMessage awaitMail() throws Exception {
		// Waits up to 10 s for one message; index 0 is then the only mail each test sends.
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		MimeMessage message = mail.getReceivedMessages()[0];
		assertEquals("receiver@mail.example", GreenMailUtil.getAddressList(message.getAllRecipients()));
		return message;
	}

	@Test
	public void launchStartsTheGameActivity() {
		// setup() runs the activity through create, start and resume; StartActivity must start
		// AppActivity during that.
		Robolectric.buildActivity(StartActivity.class).setup();
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(AppActivity.class, game).setup().get();
		// The cocos2d-x helper must return the game activity just created.
		assertSame(activity, Cocos2dxHelper.getActivity());
	}

	@Test
	public void javaCrashIsMailedWithItsStackTrace() throws Exception {
		assertTrue(app instanceof MyApplication);
		// An uncaught exception on a new thread reaches the default handler. The test expects it
		// to be mailed with crash.log attached and the process killed.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		thread.start();
		thread.join();
		MimeMessage message = awaitMail();
		assertEquals("Java crash log", message.getSubject());
		String body = GreenMailUtil.getBody(message);
		assertTrue(body, body.contains("Thread: worker") && body.contains("IllegalStateException: boom"));
		// The raw body includes the attachment part, so the file name shows there.
		assertTrue(body, body.contains("crash.log"));
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void nativeCrashOpensTheHandlerThatMailsLogcatOnce() throws Exception {
		Activity game = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Must finish the game activity and start CrashHandlerActivity.
		MyApplication.onNativeCrashed();
		assertTrue(game.isFinishing());
		Intent handler = shadowOf(game).getNextStartedActivity();
		assertEquals(CrashHandlerActivity.class.getName(), handler.getComponent().getClassName());

		List<Runnable> background = new ArrayList<>();
		// AsyncTask work is captured instead of run, so the test can check it started exactly once
		// and then run it itself.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Robolectric.buildActivity(CrashHandlerActivity.class, handler).setup();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.getting_log), shadowOf(dialog).getMessage().toString());
		assertEquals(1, background.size());
		// Runs LogTask's background work on the test thread; the mail it sends must contain the
		// native crash line.
		background.get(0).run();
		MimeMessage mailed = awaitMail();
		assertEquals("Native crash log", mailed.getSubject());
		assertTrue(GreenMailUtil.getBody(mailed).contains("Fatal signal 11 (SIGSEGV)"));
		// Idling the main looper delivers the task's completion, which must dismiss the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		// A second native crash must start no new handler activity.
		MyApplication.onNativeCrashed();
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void cancellingTheLogTaskLeavesTheUiThreadRunning() {
		// A LogTask with null activity and dialog, cancelled before it runs; idling the main
		// looper must not throw.
		new LogTask(null, null).cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void luaCrashIsMailed() throws Exception {
		// A Lua error goes straight to mail, with its message text in the body.
		MyApplication.onLuaCrashed("main.lua:12: attempt to index a nil value");
		MimeMessage message = awaitMail();
		assertEquals("Lua crash log", message.getSubject());
		assertTrue(GreenMailUtil.getBody(message).contains("main.lua:12: attempt to index a nil value"));
	}
}
