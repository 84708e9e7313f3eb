/*
 * Exercises ConnectionActivity and Tcp over real loopback sockets against TestHost instances.
 * Because the app works on background threads, the tests poll with await. It sleeps in real time
 * and advances the main looper in turn, so results posted back to the UI get to run. The tests
 * cover searching, choosing among hosts, connecting by a typed address and the timeout of an
 * unanswered command.
 */
package com.tellelix.ipin;

import static com.tellelix.ipin.MainScreenTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.tellelix.ipin.util.ApplicationHelper;
import com.tellelix.ipin.util.Tcp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Runs inside the loopback-only network namespace, where the group 234.5.6.7 is routed on lo. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private final ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();

	/** Lets the app's background work run in real time until the condition holds, ten seconds at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 100 rounds, each a 100 ms real sleep that also advances the looper clock by 10
		// ms; that is 1 s of looper time in all, so a post delayed by more than that never fires
		// here.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle(10);
		}
		// Checked once more so that a condition that never held fails the test instead of
		// returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	private static AlertDialog latestDialogAfter(AlertDialog before) throws InterruptedException {
		// ShadowAlertDialog keeps the last dialog shown, so the new one must differ from before.
		// Progress dialogs are AlertDialog subclasses and are skipped, so the wait lasts until the
		// real answer appears.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void findsHostsAndConnects() throws Exception {
		try (TestHost host2 = new TestHost("127.0.0.2"); TestHost host3 = new TestHost("127.0.0.3")) {
			// None: the retry dialog; Retry searches again and finds the host that is up now.
			ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
			// No host answers the first search, so the retry dialog is expected.
			AlertDialog retry = latestDialogAfter(null);
			assertEquals(connection.getString(R.string.connect_show_dialog_msg4), shadowOf(retry).getMessage());
			host2.answerSearch();
			retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Finishing signals that the connection was made; the address field then holds the
			// found host.
			await(connection::isFinishing);
			assertEquals("127.0.0.2", ((EditText) connection.findViewById(R.id.ipEditText)).getText().toString());
			// After connecting, host2 must have been sent "min".
			assertEquals("min", host2.next());
			// CheckConnect is also set asynchronously, so it gets its own wait.
			await(() -> "1".equals(app.getApplicationVariable("CheckConnect")));
			assertEquals("127.0.0.2", app.getApplicationVariable("server_ip"));

			// Two: a choice of both, and the chosen one is connected.
			host3.answerSearch();
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
			// Passing before keeps the earlier retry dialog from being taken for the new choice.
			AlertDialog choice = latestDialogAfter(before);
			assertEquals(2, shadowOf(choice).getItems().length);
			// The list order is not relied on; the index is looked up by the host's address.
			int third = Arrays.asList(shadowOf(choice).getItems()).indexOf("127.0.0.3");
			shadowOf(choice).clickOnItem(third);
			choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			await(connection::isFinishing);
			assertEquals("min", host3.next());
			assertEquals("127.0.0.3", app.getApplicationVariable("server_ip"));
		}
	}

	@Test
	public void connectsByAddress() throws Exception {
		try (TestHost host = new TestHost("127.0.0.2")) {
			ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
			EditText ip = connection.findViewById(R.id.ipEditText);
			// With the field empty, the click stores nothing and the screen stays open.
			connection.findViewById(R.id.linkImageButton).performClick();
			assertNull(connection.getPreferences(0).getString("IPINHOST_IP", null));
			assertFalse(connection.isFinishing());

			ip.setText("127.0.0.2");
			connection.findViewById(R.id.linkImageButton).performClick();
			// The typed address is stored in the activity's preferences, and a new screen shows it
			// again.
			assertEquals("127.0.0.2", connection.getPreferences(0).getString("IPINHOST_IP", null));
			await(connection::isFinishing);
			assertEquals("min", host.next());
			await(() -> "1".equals(app.getApplicationVariable("CheckConnect")));

			ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class).setup();
			assertEquals("127.0.0.2", ((EditText) controller.get().findViewById(R.id.ipEditText)).getText().toString());
			// Leaving the screen closes the socket it opened.
			controller.destroy();
			// mSocket is private, so reflection reads it to check that destroy closed it.
			Field socket = ConnectionActivity.class.getDeclaredField("mSocket");
			socket.setAccessible(true);
			assertTrue(((MulticastSocket) socket.get(controller.get())).isClosed());
		}
	}

	@Test
	public void unansweredCommandClosesItsConnection() throws Exception {
		// Port 0 picks any free port, a backlog of one is enough for the single connection, and
		// binding to loopback keeps it inside the test network.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Tcp(200, app).sendTcpPacket("127.0.0.1", server.getLocalPort(), "IsCon");
			try (Socket phone = server.accept()) {
				// Bounds the wait, so if the phone never closes the connection, the test fails
				// with a timeout instead of hanging.
				phone.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream()));
				// Tcp sends the command as one line.
				assertEquals("IsCon", in.readLine());
				// No answer: the phone gives up after its 200 ms and closes the connection.
				assertNull(in.readLine());
			}
		}
	}
}
