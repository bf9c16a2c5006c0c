/*
 * Runs MainActivity under Robolectric and checks, line by line, what the UnityPlayer and OutFace
 * classes on the test classpath print for it. System.out is swapped for the printed buffer before
 * each test and restored after it. lines() reads and empties that buffer, so each assertion covers
 * only output since the previous read. SDK answers are posted to the main looper, so a test lets
 * them through with idle() or a set-up launch.
 */
package com.elvinia.cz.uc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elvinia.cz1.qihoo.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import fly.fish.aidl.OutFace;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * OutFace prints exactly this line when MainActivity calls init, so a test that sees it knows
	 * init was started again.
	 */
	private static final String INIT = "OutFace.init [YOUR_CP_ID, YOUR_GAME_ID, YOUR_GAME_KEY, 进击吧食尸鬼]";
	private static final String MAC = "02:00:00:00:00:00";
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private ActivityController<MainActivity> controller;
	/** What the launch printed. */
	private String started;

	@Before
	public void capture() {
		// Autoflush and UTF-8 put every println in the buffer at once with the Chinese text
		// intact, so toString(UTF_8) compares exactly.
		System.setOut(new PrintStream(printed, true, UTF_8));
	}

	@After
	public void restore() {
		System.setOut(stdout);
		// hasExitBox is static, so leaving it true would change how the next test's launch
		// answers.
		OutFace.hasExitBox = false;
	}

	/** Launches MainActivity; set up, it lets the SDK's launch, init and login answers arrive too. */
	private MainActivity launch(boolean setUp) {
		controller = Robolectric.buildActivity(MainActivity.class);
		// Without setUp only onCreate runs. The tests use that state to show what MainActivity
		// does before the SDK's init has been answered.
		if (setUp) {
			controller.setup();
		} else {
			controller.create();
		}
		// The launch output is kept apart and the buffer emptied, so a test's first lines() call
		// starts after the launch.
		started = printed.toString(UTF_8);
		printed.reset();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The lines printed since the last call. */
	private List<String> lines() {
		String text = printed.toString(UTF_8);
		printed.reset();
		// An empty buffer gives an empty list rather than a list holding one empty string.
		return text.isEmpty() ? List.of() : List.of(text.split("\n"));
	}

	private static String unity(String method, String... parts) {
		// Builds the line UnityPlayer prints for UnitySendMessage, with the parts joined by
		// IUU1024IUU; for example, unity("TokenArr", "start", "0", "0") gives UnitySendMessage
		// MyMsgObj TokenArr startIUU1024IUU0IUU1024IUU0.
		return "UnitySendMessage MyMsgObj " + method + " " + String.join("IUU1024IUU", parts);
	}

	private static String role(String newRole, String grade) {
		return "{\"ServerId\":\"7\",\"RoleId\":\"r1\",\"RoleName\":\"Hero\",\"NewRole\":\"" + newRole + "\",\"Grade\":\""
				+ grade + "\",\"ServerName\":\"S7\",\"VIPLevel\":\"2\",\"Gold\":\"30\",\"RechargeGold\":\"6\",\"EXP\":\"40\","
				+ "\"Coin\":\"50\",\"JoinTime\":\"99\"}";
	}

	/**
	 * The outInGame line expected for role() carries the same values under the SDK's keys: Gold 30
	 * becomes ingot 30, RechargeGold 6 becomes payment 6, JoinTime 99 becomes roleCTime 99, and
	 * Grade becomes playerLevel.
	 */
	private static String reported(String grade, String scene) {
		return "OutFace.outInGame [{\"ingot\":\"30\",\"playerId\":\"r1\",\"factionName\":\"进击吧食尸鬼\",\"vipLevel\":\"2\","
				+ "\"serverName\":\"S7\",\"playerLevel\":\"" + grade + "\",\"serverId\":\"7\",\"playerName\":\"Hero\","
				+ "\"experience\":\"40\",\"coin\":\"50\",\"payment\":\"6\",\"sceneValue\":\"" + scene + "\",\"roleCTime\":\"99\"}]";
	}

	@Test
	public void startKeepsTheScreenOnShowsThePlayerAndLogsIn() {
		MainActivity activity = launch(true);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
		// The order shows that login follows init's 0 answer and that the login answer arrives
		// during setup.
		assertTrue(started.contains(INIT + "\ninitback ----> 0\nOutFace.login [" + activity + ", myself, YOUR_GAME_KEY]\n"
				+ "loginback ----> "));
	}

	@Test
	public void initStartsLoginOnlyOnStatusZero() throws Exception {
		MainActivity activity = launch(true);
		activity.callback.initback("1");
		assertEquals(List.of("initback ----> 1", "初始化失败"), lines());
		activity.callback.initback("0");
		assertEquals(List.of("initback ----> 0", "OutFace.login [" + activity + ", myself, YOUR_GAME_KEY]"), lines());
	}

	@Test
	public void loginStoresTheIdsAndToastsOnlyOnFailure() throws Exception {
		MainActivity activity = launch(true);
		activity.callback.loginback("s2", "a2", "2", "");
		assertNull(ShadowToast.getLatestToast());
		// Status 9 fails, yet its session still replaces s2, because the later token report sends
		// s9; the ids are stored whatever the status.
		activity.callback.loginback("s9", "a9", "9", "");
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		lines();
		activity._loginTGameSDK();
		assertTrue(lines().contains(unity("TokenArr", "set", "sessionid", "s9")));
	}

	@Test
	public void lifecycleGoesToTheSdkAfterSuper() {
		MainActivity activity = launch(true);
		// The launch already used up the first start and resume. In this cycle the player pauses
		// before the SDK's onPause hook, resumes after its onStart hook and quits before
		// outDestroy.
		controller.pause().stop().restart().resume();
		activity.onActivityResult(7, 1, null);
		controller.pause().stop().destroy();
		String a = "[" + activity;
		assertEquals(List.of("UnityPlayer.pause", "OutFace.outOnPause " + a + "]", "OutFace.outOnStop " + a + "]",
				"OutFace.outOnStart " + a + "]", "UnityPlayer.resume", "OutFace.outOnResume " + a + "]",
				"OutFace.outActivityResult " + a + ", 7, 1, null]", "UnityPlayer.pause", "OutFace.outOnPause " + a + "]",
				"OutFace.outOnStop " + a + "]", "UnityPlayer.quit", "OutFace.outDestroy " + a + "]"), lines());
	}

	@Test
	public void gameSettingsGoToUnity() {
		launch(true)._initTGameSDK();
		// IDFA is sent as the text null, and the MAC is printed with a mac: prefix just before it
		// is sent.
		assertEquals(List.of(unity("MainServerURL", "http://api.game.example/api2/"), unity("SdkVersion", "3.9.8"),
				unity("Version", "0.9.3.CN.AN.UC"), unity("PartnerId", "androiduc"), unity("IDFA", "null"), "mac:" + MAC,
				unity("MACAddress", MAC), unity("Device", Build.BRAND), unity("DeviceVersion", Build.MODEL)), lines());
	}

	@Test
	public void loginTokensGoToUnityInOrderOnTheUiThread() throws Exception {
		MainActivity activity = launch(true);
		// Takes the session and account from the login answer printed at launch: group 1 is the
		// session id and group 2 the account id.
		Matcher ids = Pattern.compile("loginback ----> (\\S+) = (\\S+) = 0").matcher(started);
		assertTrue(ids.find());
		// The call comes from a background thread and nothing prints until the main looper runs,
		// so the token messages are posted to the UI thread and arrive as start, accountid,
		// sessionid, done.
		Thread unity = new Thread(activity::_loginTGameSDK);
		unity.start();
		unity.join();
		assertEquals(List.of(), lines());
		idle();
		assertEquals(List.of(unity("TokenArr", "start", "0", "0"), unity("TokenArr", "set", "accountid", ids.group(2)),
				unity("TokenArr", "set", "sessionid", ids.group(1)), unity("TokenArr", "done", "0", "0")), lines());
	}

	@Test
	public void loginTokensBeforeInitRunInitAgainAndBeforeLoginLogNoNull() throws Exception {
		MainActivity activity = launch(false);
		// Before init is answered, asking for tokens prints INIT, so init is started again instead
		// of tokens being sent.
		activity._loginTGameSDK();
		assertEquals(List.of(INIT), lines());
		activity.callback.initback("0");
		// After init but before any login the session is still null, and the text null is expected
		// under the askd tag.
		activity._loginTGameSDK();
		// A device's Log throws on a null message.
		assertEquals("null", ShadowLog.getLogsForTag("askd").get(0).msg);
	}

	@Test
	public void logoutGoesToUnity() {
		launch(true)._logoutTGameSDK();
		assertEquals(List.of(unity("Logout")), lines());
	}

	@Test
	public void escapeWithoutAnSdkExitBoxAsksFirst() {
		MainActivity activity = launch(true);
		activity._escapeTGameSDK();
		// The negative button closes the dialog and the activity keeps running; the positive
		// button below finishes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());
		activity._escapeTGameSDK();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void escapeWithAnSdkExitBoxReportsTheRoleAndQuits() {
		// This is set before launch, because outInitLaunch reads the flag at the moment it is
		// called and answers with that value.
		OutFace.hasExitBox = true;
		MainActivity activity = launch(true);
		activity._setUserInfo(role("0", "5"));
		lines();
		activity._escapeTGameSDK();
		// With the SDK's exit box no dialog is shown; the role is reported with scene 3 before
		// outQuit, and OutFace's outQuit finishes the activity.
		assertEquals(List.of(reported("5", "3"), "OutFace.outQuit [" + activity + "]"), lines());
		assertTrue(activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void roleGoesToTheSdkAndANewRoleTwice() {
		launch(true)._setUserInfo(role("1", "1"));
		assertEquals(List.of(reported("1", "1"), reported("1", "0")), lines());
	}

	@Test
	public void roleReportFollowsTheGradeRuleAndNeedsEveryKey() {
		MainActivity activity = launch(true);
		activity._setUserInfo(role("0", "5"));
		// Worked through: grade 5 reports scene 0, a change to 6 reports scene 2 and a second 6
		// reports nothing. Grade 7 with Coin renamed reports nothing, because every key is needed.
		assertEquals(List.of(reported("5", "0")), lines());
		activity._setUserInfo(role("0", "6"));
		assertEquals(List.of(reported("6", "2")), lines());
		activity._setUserInfo(role("0", "6"));
		activity._setUserInfo(role("0", "7").replace("\"Coin\"", "\"Coins\""));
		assertEquals(List.of(), lines());
	}

	@Test
	public void buyPaysAfterInitAndPrintsTheAnswer() {
		MainActivity activity = launch(true);
		activity._buyTGameSDK("{\"id\":\"o1\",\"amount\":\"6\"}");
		idle();
		// OutFace answers every payment as unpaid, so the payback line shows status 1 with the
		// order and amount passed in.
		assertEquals(List.of("OutFace.pay [" + activity + ", o1, http://api.game.example/api/androidayouxi/notify/, 6, 钻石, "
				+ "myself, YOUR_GAME_KEY]", "payback ----> unpaid = 1 = 6= = o1 = myself"), lines());
	}

	@Test
	public void buyStartsNoPaymentBeforeInitOrWithoutIdOrAmount() {
		MainActivity activity = launch(false);
		activity._buyTGameSDK("{\"id\":\"o1\",\"amount\":\"6\"}");
		// Before init, a purchase only restarts init and pays nothing. Once idle() lets init
		// answer, a body missing id or amount still prints nothing.
		assertEquals(List.of(INIT), lines());
		idle();
		lines();
		activity._buyTGameSDK("{\"amount\":\"6\"}");
		activity._buyTGameSDK("{\"id\":\"o1\"}");
		assertEquals(List.of(), lines());
	}

	@Test
	public void deviceInfoGoesToUnity() {
		MainActivity activity = launch(true);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		TelephonyManager tm = (TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("dev");
		shadowOf(tm).setSimSerialNumber("sim");
		activity._getDeviceInfo();
		// The expected device id is a UUID whose high 64 bits are the hash of the Android ID and
		// whose low 64 bits hold the device id's hash shifted above the SIM serial's hash.
		String id = new UUID("a1b2".hashCode(), ((long) "dev".hashCode() << 32) | "sim".hashCode()).toString();
		List<String> info = new ArrayList<>();
		String[][] sets = {{"deviceid", id}, {"mac", MAC}, {"device", Build.BRAND}, {"deviceversion", Build.MODEL},
				{"os", "Android"}, {"osversion", Build.VERSION.RELEASE}, {"sdkversion", "3.9.8"}, {"idfa", "dev"}};
		info.add(unity("DeviceInfoArr", "start", "0", "0"));
		for (String[] set : sets) {
			info.add(unity("DeviceInfoArr", "set", set[0], set[1]));
		}
		info.add(unity("DeviceInfoArr", "done", "0", "0"));
		// The mac: line is printed between the deviceid entry and the mac entry, so it is inserted
		// at index 2.
		info.add(2, "mac:" + MAC);
		assertEquals(info, lines());
	}

	@Test
	public void plainPlayerScreenHostsThePlayer() {
		ActivityController<UnityPlayerActivity> screen = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		assertTrue(((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
		screen.pause().stop().destroy();
		assertEquals(List.of("UnityPlayer.resume", "UnityPlayer.pause", "UnityPlayer.quit"), lines());
	}
}
