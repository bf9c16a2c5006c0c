// Stand-in for the channel SDK (sign-in and billing), which is not rebuilt here. Every call prints
// its name and arguments; the answers come later on the main thread, as a remote service's do.
// Launch answers code 0, init "0", login a fresh session; pay always answers unpaid.
package fly.fish.aidl;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.UUID;

public class OutFace {
	/** Whether the SDK shows its own exit box; launch reports it. */
	public static boolean hasExitBox = false;
	private static int accounts = 0;

	public interface FlyFishSDK {
		void initback(String status) throws RemoteException;

		void loginback(String sessionid, String accountid, String status, String customstring) throws RemoteException;

		void payback(String msg, String status, String sum, String chargetype, String customorgerid,
				String customstring) throws RemoteException;

		void queryback(String status, String sum, String chargetype, String customstring) throws RemoteException;
	}

	private interface Answer {
		void run() throws RemoteException;
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private FlyFishSDK sdk;

	public static OutFace getInstance(Activity activity) {
		return new OutFace();
	}

	private void log(String call, Object... args) {
		System.out.println("OutFace." + call + " " + Arrays.toString(args));
	}

	private void answer(Answer answer) {
		main.post(() -> {
			try {
				answer.run();
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
		});
	}

	public void setDebug(boolean debug) {
		log("setDebug", debug);
	}

	public void outInitLaunch(Activity activity, boolean flag, CallBackListener listener) {
		log("outInitLaunch", activity, flag);
		boolean exitBox = hasExitBox;
		answer(() -> listener.callback(0, exitBox));
	}

	public void callBack(FlyFishSDK sdk, String gamekey) {
		log("callBack", gamekey);
		this.sdk = sdk;
	}

	public void init(String cpid, String gameid, String gamekey, String gamename) {
		log("init", cpid, gameid, gamekey, gamename);
		answer(() -> sdk.initback("0"));
	}

	public void login(Activity activity, String customstring, String gamekey) {
		log("login", activity, customstring, gamekey);
		String session = UUID.randomUUID().toString();
		String account = "account" + (++accounts);
		answer(() -> sdk.loginback(session, account, "0", customstring));
	}

	public void pay(Activity activity, String order, String notifyUrl, String amount, String goods,
			String customstring, String gamekey) {
		log("pay", activity, order, notifyUrl, amount, goods, customstring, gamekey);
		answer(() -> sdk.payback("unpaid", "1", amount, "", order, customstring));
	}

	public void outInGame(String userinfo) {
		log("outInGame", userinfo);
	}

	public void outQuit(Activity activity) {
		log("outQuit", activity);
		activity.finish();
	}

	public void outOnCreate(Activity activity) {
		log("outOnCreate", activity);
	}

	public void outOnStart(Activity activity) {
		log("outOnStart", activity);
	}

	public void outOnResume(Activity activity) {
		log("outOnResume", activity);
	}

	public void outOnPause(Activity activity) {
		log("outOnPause", activity);
	}

	public void outOnStop(Activity activity) {
		log("outOnStop", activity);
	}

	public void outDestroy(Activity activity) {
		log("outDestroy", activity);
	}

	public void outActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		log("outActivityResult", activity, requestCode, resultCode, data);
	}
}
