/*
 * Bridges a Unity game activity to the OutFace login and payment SDK and passes results and device
 * data back to the Unity object "MyMsgObj". onCreate calls init, which starts the SDK launch and
 * registers the FlyFishSDK listener; initback with status "0" sets isinit and starts login, and
 * loginback stores the account and session ids. The protected underscore methods read this shared
 * state: login and buy go ahead only once isinit is true, and otherwise call out.init again.
 * _setUserInfo keeps the role fields and LastGrade that quit later reuses. Each lifecycle callback
 * is forwarded to the SDK after the superclass call.
 */
package com.elvinia.cz.uc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.elvinia.cz1.qihoo.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import fly.fish.aidl.CallBackListener;
import fly.fish.aidl.OutFace;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerNativeActivity {
	/**
	 * SPLITSTR separates the fields of each message sent to Unity, so "set" + SPLITSTR +
	 * "accountid" + SPLITSTR + id carries three fields: command, key and value.
	 */
	private String SPLITSTR = "IUU1024IUU", SdkVersion = "3.9.8", PartnerId = "androiduc", MainServerURL = "http://api.game.example/api2/", Version = "0.9.3.CN.AN.UC";
	private String _Order = "", _Amount = "";

	private boolean isLogin = false, isPay = false;
	/**
	 * _setUserInfo fills these role fields and quit reuses them. LastGrade "0" means no earlier
	 * level has been seen, and while it holds that value the repeat-level check in _setUserInfo is
	 * skipped.
	 */
	private String ServerId = "", RoleId = "", RoleName = "", Grade = "0",LastGrade = "0", ServerName = "", NewRole = "", VIP = "", Gold = "", RechargeGold = "", EXP = "", Coin = "", roleCTime = "";

	
	private String cpid = "YOUR_CP_ID",gameid = "YOUR_GAME_ID", gamekey = "YOUR_GAME_KEY", gamename = "进击吧食尸鬼";
	/**
	 * Built when the field is initialised, while every role field still holds its initial value.
	 * _setUserInfo and quit rebuild it before each outInGame call.
	 */
	String userinfo = "{\"ingot\":\"Gold\",\"playerId\":\""+RoleId+"\",\"factionName\":\"东京喰种\",\"vipLevel\":\""+VIP+"\",\"serverName\":\""+ServerName+"\",\"playerLevel\":\""+Grade+"\",\"serverId\":\""+ServerId+"\",\"playerName\":\""+RoleName +"\",\",\"experience\":\""+EXP+"\",\"coin\":\""+Coin+"\",\"payment\":\""+RechargeGold+"\",\"sceneValue\":\""+NewRole+"\"campId\":\"3\",\"roleCTime\":\""+roleCTime+"\"}";
	private OutFace out;
	private String accountid;
	private String sessionid;
	/**
	 * Set by the launch callback. It chooses between the SDK quit flow and the activity's own exit
	 * dialog in _escapeTGameSDK.
	 */
	private boolean hasExitBox;
	/**
	 * Becomes true only when initback reports status "0". Login and payment check it first.
	 */
	private boolean isinit;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the game activity is in front.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		init();

	}

	private void init() {
		  out = OutFace.getInstance(this);
		  out.setDebug(BuildConfig.DEBUG);
		  // Each time the launch callback fires it records hasExitBox and calls out.init with the
		  // CP credentials, which leads on to initback.
		  out.outInitLaunch(this, false, new CallBackListener() {
		   
		   @Override
		   public void callback(int code, boolean isHasExitBox) {
		    handler.sendEmptyMessage(1);
		    hasExitBox=isHasExitBox;
		    out.init(cpid, gameid, gamekey, gamename);
		    switch (code) {
		    default:
		     break;
		    }
		   }
		  });
		  
		  out.outOnCreate(this);
		  // Registers the listener below with the game key, so that init, login, pay and query
		  // results reach this activity.
		  out.callBack(callback, gamekey);
		 }
	Handler handler = new Handler() {
		 
		 @Override
		 public void handleMessage(Message msg) {
		   
		   switch (msg.what) {
		    default:
		     break;
		    }
		  } 
	 };
	 public OutFace.FlyFishSDK callback = new OutFace.FlyFishSDK() {
		  
		  @Override
		  public void initback(String status) throws RemoteException {
		   System.out.println("initback ----> " + status);
		   // A successful init at once starts a login with the custom string "myself".
		   if ("0".equals(status)) {
		    
		    isinit=true;
		    out.login(MainActivity.this, "myself",gamekey );
		   }else {
		    
		    System.out.println("初始化失败");
		   }
		  }
		  
		  @Override
		  public void loginback(String sessionid, String accountid, String status, String customstring)
		    throws RemoteException {
		   // Both ids are stored before status is checked, so a failed login still overwrites
		   // them.
		   MainActivity.this.accountid=accountid;
		   MainActivity.this.sessionid=sessionid;
		   System.out.println("loginback ----> " + sessionid + " = " + accountid + " = " + status + " = "
		     + customstring);
		   // Status "0" and "2" each post a message to the handler. Any other status shows a short
		   // failure toast on this activity.
		   if ("0".equals(status)) {
		    
		    handler.sendEmptyMessage(0);
		   } else if ("2".equals(status)) {
		     
		    handler.sendEmptyMessage(1);
		   } else {
		    Toast.makeText(MainActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
		   }
		   
		  }
		  
		  @Override
		  public void payback(String msg, String status, String sum, String chargetype, String customorgerid,
		    String customstring) throws RemoteException {
		   // Payment results are only logged here, and no state changes.
		   System.out.println("payback ----> " + msg + " = " + status + " = " + sum + "="+chargetype +" = "+customorgerid +" = "+customstring);
		   
		  }
		  
		  @Override
		  public void queryback(String status, String sum, String chargetype, String customstring) throws RemoteException {
		   // Query results are only logged.
		   System.out.println("queryback ----> " + status + " = " + sum + "="+chargetype +" = "+customstring);
		   
		  }
		 };
		 

	/**
	 * Like the other lifecycle overrides, this calls super first and then forwards the event to
	 * the SDK.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		out.outOnResume(this);
	}
	@Override
	protected void onStart() {
		super.onStart();
		out.outOnStart(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		out.outOnPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		out.outOnStop(this);

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		out.outDestroy(this);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		out.outActivityResult(this, requestCode, resultCode, data);

	}

	
	
	/**
	 * Sends the configuration fields and device details to Unity. Because of the "" + prefix, a
	 * null device id arrives as the text "null".
	 */
	protected void _initTGameSDK() {
		TelephonyManager tm = (TelephonyManager) this.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		UnityPlayer.UnitySendMessage("MyMsgObj", "MainServerURL", MainServerURL);
		UnityPlayer.UnitySendMessage("MyMsgObj", "SdkVersion", SdkVersion);
		UnityPlayer.UnitySendMessage("MyMsgObj", "Version", Version);
		UnityPlayer.UnitySendMessage("MyMsgObj", "PartnerId", PartnerId);
		UnityPlayer.UnitySendMessage("MyMsgObj", "IDFA", "" + tm.getDeviceId());
		UnityPlayer.UnitySendMessage("MyMsgObj", "MACAddress", "" + getLocalMacAddress());
		UnityPlayer.UnitySendMessage("MyMsgObj", "Device", "" + Build.BRAND);
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceVersion", "" + Build.MODEL);

	
	}
 
	protected void _loginTGameSDK() {

		 // Without a finished init, no login data is sent and init is started again, so the caller
		 // has to request login later.
		 if(isinit){
		 // Unity receives a start message, one set message each for accountid and sessionid, then
		 // a done message, all on the UI thread.
		 runOnUiThread(new Runnable() {
			public void run() {
				Log.e(GAMETAG,"" + accountid);
				UnityPlayer.UnitySendMessage("MyMsgObj", "TokenArr", "start" + SPLITSTR + "0" + SPLITSTR + "0");
				UnityPlayer.UnitySendMessage("MyMsgObj", "TokenArr", "set" + SPLITSTR + "accountid" + SPLITSTR + accountid);
				UnityPlayer.UnitySendMessage("MyMsgObj", "TokenArr", "set" + SPLITSTR + "sessionid" + SPLITSTR + sessionid);
				UnityPlayer.UnitySendMessage("MyMsgObj", "TokenArr", "done" + SPLITSTR + "0" + SPLITSTR + "0");

			}
		});}else{
			out.init(cpid, gameid, gamekey, gamename);
		}
	}

	protected void _logoutTGameSDK() {
		// Logout only notifies Unity, and no SDK call is made.
		UnityPlayer.UnitySendMessage("MyMsgObj", "Logout", "");
		
	}
	private void quit(){
		// Reports the stored role with sceneValue "3" before handing control to the SDK's quit
		// flow.
		userinfo = "{\"ingot\":\"" + Gold + "\",\"playerId\":\"" + RoleId + "\",\"factionName\":\"进击吧食尸鬼\",\"vipLevel\":\"" + VIP
		 + "\",\"serverName\":" + JSONObject.quote(ServerName) + ",\"playerLevel\":\"" + Grade + "\",\"serverId\":\"" + ServerId
		 + "\",\"playerName\":" + JSONObject.quote(RoleName) + ",\"experience\":\"" + EXP + "\",\"coin\":\"" + Coin
		 + "\",\"payment\":\"" + RechargeGold + "\",\"sceneValue\":\"3\",\"roleCTime\":\"" + roleCTime + "\"}";
		out.outInGame(userinfo);
		 
		out.outQuit(this);
	}

	/**
	 * The dialog is built on the calling thread but shown on the UI thread. When hasExitBox is
	 * true, quit runs instead and the dialog is never shown. Yes finishes the activity, and Cancel
	 * does nothing.
	 */
	protected void _escapeTGameSDK() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("确定要退出进击吧食尸鬼吗？")
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})

				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
		runOnUiThread(new Runnable() {
			public void run() {
				if(hasExitBox){
					quit();
				}else{
				builder.show();}
			}
		});
	}

	private static String GAMETAG = "askd";

	/**
	 * Every getString throws JSONException if its key is missing. The catch then stops processing
	 * with some fields already updated and no report sent.
	 */
	protected void _setUserInfo(final String _userInfo) {
		
		Log.e("111111111",_userInfo);
		try {
			JSONObject obj = new JSONObject(_userInfo);
			ServerId = obj.getString("ServerId");
			RoleId = obj.getString("RoleId");
			RoleName = obj.getString("RoleName");
			
			
			
			NewRole = obj.getString("NewRole");
			Grade = obj.getString("Grade");
			// Level-up check, used only once a level has been seen and NewRole is "0". With
			// LastGrade "5": Grade "6" sets NewRole to "2" and reports it; Grade "5" returns
			// without updating or reporting anything; Grade "4" falls through and reports with
			// NewRole "0". A non-numeric Grade throws NumberFormatException, which the
			// JSONException catch does not handle.
			if (!LastGrade.equals("0") && NewRole.equals("0") && Integer.valueOf(Grade) > 0) {
							if(Integer.valueOf(Grade) > Integer.valueOf(LastGrade)){
								NewRole ="2";
								LastGrade = Grade;
							}else if(Integer.valueOf(Grade).intValue() == Integer.valueOf(LastGrade).intValue()){
									return;
							}
					
			}
			// Reached on every path that doesn't return, including the first call, so later calls
			// compare against this level.
			LastGrade = Grade;
			ServerName = obj.getString("ServerName");
			VIP = obj.getString("VIPLevel");
			Gold = obj.getString("Gold");
			RechargeGold = obj.getString("RechargeGold");
			EXP = obj.getString("EXP");
			Coin = obj.getString("Coin");
			roleCTime = obj.getString("JoinTime");

			// ServerName and RoleName go through JSONObject.quote so that quotes and backslashes
			// are escaped. The other values are inserted as they are.
			userinfo = "{\"ingot\":\""+Gold+"\",\"playerId\":\""+RoleId+"\",\"factionName\":\"进击吧食尸鬼\",\"vipLevel\":\""+VIP+"\",\"serverName\":"+JSONObject.quote(ServerName)+",\"playerLevel\":\""+Grade+"\",\"serverId\":\""+ServerId+"\",\"playerName\":"+JSONObject.quote(RoleName) +",\"experience\":\""+EXP+"\",\"coin\":\""+Coin+"\",\"payment\":\""+RechargeGold+"\",\"sceneValue\":\""+NewRole+"\",\"roleCTime\":\""+roleCTime+"\"}";

			out.outInGame(userinfo);
			Log.e("22222222",userinfo);
			
			// For a new role the SDK receives two reports: first with sceneValue "1", then this
			// one with "0".
			if(NewRole.equals("1")){
				userinfo = "{\"ingot\":\"" + Gold + "\",\"playerId\":\"" + RoleId + "\",\"factionName\":\"进击吧食尸鬼\",\"vipLevel\":\"" + VIP
						 + "\",\"serverName\":" + JSONObject.quote(ServerName) + ",\"playerLevel\":\"" + Grade + "\",\"serverId\":\"" + ServerId
						 + "\",\"playerName\":" + JSONObject.quote(RoleName) + ",\"experience\":\"" + EXP + "\",\"coin\":\"" + Coin
						 + "\",\"payment\":\"" + RechargeGold + "\",\"sceneValue\":\"0\",\"roleCTime\":\"" + roleCTime + "\"}";
				out.outInGame(userinfo);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The JSON must hold "amount" and "id". Either one missing is caught below, and no payment
	 * starts.
	 */
	protected void _buyTGameSDK(String _json) {//id,amount
		try {
			JSONObject obj = new JSONObject(_json);
			_Amount = obj.getString("amount");
			_Order = obj.getString("id");

			// Before init has finished, init is started again and no payment happens, so the
			// purchase has to be requested again.
			if (isinit) {
				// Passes the order id, the server notification address, the amount, the item
				// label, the custom string "myself" and the game key.
				out.pay(this, _Order, "http://api.game.example/api/androidayouxi/notify/", _Amount, "钻石" , "myself", gamekey);
			}else{
				out.init(cpid, gameid, gamekey, gamename);
			}
			

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void _getDeviceInfo() {
		TelephonyManager tm = (TelephonyManager) this.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID);

		// The Android id hash forms the high half, and the device id and SIM serial hashes are
		// combined into the low half, so the same three inputs always give the same UUID text.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		final String uniqueId = deviceUuid.toString();

		// Uses the same start, set and done framing as the login message, here under the
		// DeviceInfoArr name.
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "start" + SPLITSTR + "0" + SPLITSTR + "0");
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set" + SPLITSTR + "deviceid" + SPLITSTR + uniqueId);
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set" + SPLITSTR + "mac" + SPLITSTR + getLocalMacAddress());
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set" + SPLITSTR + "device" + SPLITSTR + Build.BRAND);
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set" + SPLITSTR + "deviceversion" + SPLITSTR + Build.MODEL);
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set" + SPLITSTR + "os" + SPLITSTR + "Android");
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set" + SPLITSTR + "osversion" + SPLITSTR + Build.VERSION.RELEASE);
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set" + SPLITSTR + "sdkversion" + SPLITSTR + SdkVersion);
		// The idfa key carries the raw telephony device id, not the UUID.
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set" + SPLITSTR + "idfa" + SPLITSTR + tmDevice);
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "done" + SPLITSTR + "0" + SPLITSTR + "0");
	}

	/**
	 * Returns an empty string, never null, when Wi-Fi service or connection info is missing.
	 */
	protected String getLocalMacAddress() {

		WifiManager wifi;
		String macAddress = null;

		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wifi == null) ? null : wifi.getConnectionInfo();

		if (info != null) {
			macAddress = info.getMacAddress();
		}

		if (macAddress == null) {
			macAddress = "";
		}
		System.out.println("mac:" + macAddress);

		return macAddress;
	}
}
