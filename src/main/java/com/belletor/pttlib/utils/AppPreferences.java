/*
 * Persists the library's settings in the app's default SharedPreferences through one shared
 * instance, with a setter and a getter per key. Each setter commits its value at once. Each getter
 * returns a fixed default when the key was never stored. Host, user id and password are kept in
 * two separate sets of keys, and the client type stored under key_client_type picks which set each
 * call reads or writes, so setClientType must come first when both change. Each key is written as
 * a literal string in its setter and again in its getter, so a key renamed in one must be renamed
 * in the other.
 */
package com.belletor.pttlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.Observable;

public class AppPreferences extends Observable {
	private final SharedPreferences prefs;
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static AppPreferences instance = null;
	
	/**
	 * Field initialisers run once, when the single instance is constructed, so this API-level
	 * check is fixed for the process.
	 */
	private boolean isAndroidN = Build.VERSION.SDK_INT >= 24;
    private boolean isHuawei = AppUtils.isHuaweiDevice();
    // "strong online" is on by default only when both checks above hold
    private boolean strongOnlineDefault = isAndroidN && isHuawei;

	/**
	 * Private so that callers go through getInstance, which keeps every read and write on one
	 * preferences object.
	 */
	private AppPreferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns the cached instance; once it exists, later calls ignore their context argument.
	 */
	public static AppPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new AppPreferences(context);
		}
		return instance;
	}
	/**
	 * Client type 0 writes the personal key and any other value writes the enterprise key. For
	 * example, after setClientType(1) this stores into key_enterprise_host_lib and leaves the
	 * personal host untouched, so switching back to 0 brings the earlier host back. commit()
	 * writes synchronously, and its boolean result is ignored.
	 */
	public void setHost(String host) {
		if (getClientType() == 0)
			prefs.edit().putString("key_personal_host_lib", host).commit();
		else
			prefs.edit().putString("key_enterprise_host_lib", host).commit();
	}
	
	/**
	 * Uses the same client-type split as setHost, on the userid keys.
	 */
	public void setUserId(String userid) {
		if (getClientType() == 0)
			prefs.edit().putString("key_personal_userid_lib", userid).commit();
		else
			prefs.edit().putString("key_enterprise_userid_lib", userid).commit();
	}
	
	/**
	 * Uses the same client-type split as setHost, on the password keys.
	 */
	public void setPassword(String password) {
		if (getClientType() == 0)
			prefs.edit().putString("key_personal_password_lib", password).commit();
		else
			prefs.edit().putString("key_enterprise_password_lib", password).commit();
	}
	
	public void setBroadcastUp(String audio) {
		prefs.edit().putString("key_broadcast_up", audio).commit();
	}
	
	public void setBroadcastDown(String audio) {
		prefs.edit().putString("key_broadcast_down", audio).commit();
	}
	
	/**
	 * No range check is applied to the volume setters; any int passed is stored and later returned
	 * as is.
	 */
	public void setVolumeOffline(int volume) {
		prefs.edit().putInt("key_volume_offline", volume).commit();
	}
	
	public void setVolumeOnline(int volume) {
		prefs.edit().putInt("key_volume_online", volume).commit();
	}
	
	public void setVolumeOtherBegin(int volume) {
		prefs.edit().putInt("key_volume_other_begin", volume).commit();
	}
	
	public void setVolumeOtherEnd(int volume) {
		prefs.edit().putInt("key_volume_other_end", volume).commit();
	}
	
	public void setVolumeIBegin(int volume) {
		prefs.edit().putInt("key_volume_i_begin", volume).commit();
	}
	
	public void setVolumeIEnd(int volume) {
		prefs.edit().putInt("key_volume_i_end", volume).commit();
	}

	public void setVoiceDelay(int voiceDelay) {
		prefs.edit().putInt("key_voice_delay", voiceDelay).commit();
	}

	/**
	 * Once a value is written, getStrongOnline returns it instead of strongOnlineDefault.
	 */
	public void setStrongOnline(boolean strongOnline) {
		prefs.edit().putBoolean("key_strong_online", strongOnline).commit();
	}

	public void setStrSms(String strSms) {
		prefs.edit().putString("key_str_sms", strSms).commit();
	}

	public void setAlertType(int type) {
		prefs.edit().putInt("key_alert_type", type).commit();
	}

	public void setShowStatusBar(boolean b) {
		prefs.edit().putBoolean("key_show_status_bar", b).commit();
	}

	public void setRecordMode(int v) {
		prefs.edit().putInt("key_record_mode", v).commit();
	}

	public void setFloatWindow(boolean v) {
		prefs.edit().putBoolean("key_float_window", v).commit();
	}

	public void setForceTcp(boolean v) {
		prefs.edit().putBoolean("key_force_tcp", v).commit();
	}

	/**
	 * Stored under key_foce_screen, and getForceScreen reads the same spelling, so the two must
	 * change together.
	 */
	public void setForceScreen(boolean v) {
		prefs.edit().putBoolean("key_foce_screen", v).commit();
	}

	public void setNotifIntent(String v) {
		prefs.edit().putString("key_notif_intent", v).commit();
	}

	/**
	 * Stored under key_relogin_minute, which getRelogin reads back.
	 */
	public void setRelogin(boolean v) {
		prefs.edit().putBoolean("key_relogin_minute", v).commit();
	}

	public void setFix3s(boolean v) {
		prefs.edit().putBoolean("key_fix_3s", v).commit();
	}

	public void setFixMtu(boolean v) {
		prefs.edit().putBoolean("key_fix_mtu", v).commit();
	}

	public void setHeadsetKey(boolean v) {
		prefs.edit().putBoolean("key_headset_key", v).commit();
	}

	public void setBtNoClick(boolean v) {
		prefs.edit().putBoolean("key_bt_no_click", v).commit();
	}

	public void setForbidBtMic(boolean v) {
		prefs.edit().putBoolean("key_forbid_bt_mic", v).commit();
	}

	public void setFloatWindowX(int v) {
		prefs.edit().putInt("key_float_window_x", v).commit();
	}

	public void setFloatWindowY(int v) {
		prefs.edit().putInt("key_float_window_y", v).commit();
	}


	public void setQuickCh(int v) {
		prefs.edit().putInt("key_quick_ch", v).commit();
	}
	public int getQuickCh() {
		return prefs.getInt("key_quick_ch", 0);
	}
	/**
	 * Defaults to 1 when unset, unlike the other int settings here, which default to 0, 3, 72, 100
	 * or KEYCODE_UNKNOWN.
	 */
	public int getRecordMode() {
		return prefs.getInt("key_record_mode", 1);
	}
	public boolean getFloatWindow() {
		return prefs.getBoolean("key_float_window", false);
	}
	public boolean getForceTcp() {
		return prefs.getBoolean("key_force_tcp", false);
	}
	public boolean getForceScreen() {
		return prefs.getBoolean("key_foce_screen", false);
	}
	/**
	 * Returns null when nothing was stored.
	 */
	public String getNotifIntent() {
		return prefs.getString("key_notif_intent", null);
	}
	public boolean getRelogin() {
		return prefs.getBoolean("key_relogin_minute", false);
	}
	public boolean getFix3s() {
		return prefs.getBoolean("key_fix_3s", false);
	}
	public boolean getFixMtu() {
		return prefs.getBoolean("key_fix_mtu", false);
	}
	public boolean getBtNoClick() {
		return prefs.getBoolean("key_bt_no_click", false);
	}
	public boolean getForbidBtMic() {
		return prefs.getBoolean("key_forbid_bt_mic", false);
	}
	public int getFloatWindowX() {
		return prefs.getInt("key_float_window_x", 0);
	}
	public int getFloatWindowY() {
		return prefs.getInt("key_float_window_y", 0);
	}
	/**
	 * Defaults to true, so the headset key stays enabled until setHeadsetKey(false) is called.
	 */
	public boolean isHeadsetKeyEnabled() {
		return prefs.getBoolean("key_headset_key", true);
	}
	public int getAlertType() {
		return prefs.getInt("key_alert_type", 0);
	}

	public void setClientType(int type) {
		prefs.edit().putInt("key_client_type", type).commit();
	}
	
	/**
	 * A value of 0, which is also the default when unset, selects the personal key set; any other
	 * number selects the enterprise set.
	 */
	public int getClientType() {
		return prefs.getInt("key_client_type", 0);
	}
	
	public String getBroadcastUp() {
		return prefs.getString("key_broadcast_up", null);
	}

	public String getStrSms() {
		// Returns a fixed built-in message text until setStrSms stores one.
		return prefs.getString("key_str_sms", "您好,您的电话叫车已经由我接单,请保持电话畅通.");
	}
	
	public String getBroadcastDown() {
		return prefs.getString("key_broadcast_down", null);
	}

	public String getUserId() {
		if (getClientType() == 0) {
			return prefs.getString("key_personal_userid_lib", null);
		}
		else {
			return prefs.getString("key_enterprise_userid_lib", null);
		}
	}

	/**
	 * Personal mode falls back to a built-in host name. Enterprise mode returns null until a host
	 * is set, so callers in enterprise mode need a null check.
	 */
	public String getHost() {
		if (getClientType() == 0) {
			return prefs.getString("key_personal_host_lib", "server.example");
		}
		else {
			return prefs.getString("key_enterprise_host_lib", null);
		}
	}

	/**
	 * Uses the same split as getUserId, and returns null in either mode until a password is set.
	 */
	public String getPasswordValue() {
		if (getClientType() == 0) {
			return prefs.getString("key_personal_password_lib", null);
		}
		else {
			return prefs.getString("key_enterprise_password_lib", null);
		}
	}

	/**
	 * All six volume getters default to 100.
	 */
	public int getVolumeOffline() {
		return prefs.getInt("key_volume_offline", 100);
	}
	
	public int getVolumeOnline() {
		return prefs.getInt("key_volume_online", 100);
	}
	
	public int getVolumeOtherBegin() {
		return prefs.getInt("key_volume_other_begin", 100);
	}
	
	public int getVolumeOtherEnd() {
		return prefs.getInt("key_volume_other_end", 100);
	}
	
	public int getVolumeIBegin() {
		return prefs.getInt("key_volume_i_begin", 100);
	}
	
	public int getVolumeIEnd() {
		return prefs.getInt("key_volume_i_end", 100);
	}

	/**
	 * Defaults to 3 when unset.
	 */
	public int getVoiceDelay() {
		return prefs.getInt("key_voice_delay", 3);
	}

	/**
	 * While nothing is stored, falls back to strongOnlineDefault, which is true only on API 24+
	 * devices that pass the device check in AppUtils.
	 */
	public boolean getStrongOnline() {
		return prefs.getBoolean("key_strong_online", strongOnlineDefault);
	}

	public boolean getShowStatusBar() {
		return prefs.getBoolean("key_show_status_bar", true);
	}

	public void setPttKeycode(int keyCode) {
		prefs.edit().putInt("key_ptt_keycode", keyCode).commit();
	}
	/**
	 * Returns KeyEvent.KEYCODE_UNKNOWN until a key code is stored.
	 */
	public int getPttKeycode() {
		return prefs.getInt("key_ptt_keycode", KeyEvent.KEYCODE_UNKNOWN);
	}

	/**
	 * Clamps the value to 0..72 before storing: -5 is stored as 0, 100 as 72, and 24 as 24. The
	 * getter's default of 72 equals the upper bound.
	 */
	public void setHistoryHours(int hours) {
		if (hours < 0) {
			hours = 0;
		}
		if (hours > 72) {
			hours = 72;
		}
		prefs.edit().putInt("key_history_hours", hours).commit();
	}
	public int getHistoryHours() {
		return prefs.getInt("key_history_hours", 72);
	}

	public void setHandmicAddress(String address) {
		prefs.edit().putString("key_handmic_address", address).commit();
	}
	public String getHandmicAddress() {
		return prefs.getString("key_handmic_address", null);
	}

	public void setHandmicAlarm(boolean enable) {
		prefs.edit().putBoolean("key_handmic_alarm", enable).commit();
	}
	/**
	 * Defaults to true when unset.
	 */
	public boolean getHandmicAlarm() {
		return prefs.getBoolean("key_handmic_alarm", true);
	}
}
