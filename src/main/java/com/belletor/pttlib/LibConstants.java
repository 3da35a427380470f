/*
 * Holds the library's shared settings: audio framing numbers, network and heartbeat timing, BLE
 * reconnect and MTU values, input-check regexes, broadcast action strings, and the GATT UUIDs and
 * command bytes for the hand microphone. Most fields are compile-time constants. BLE_MTU,
 * BLE_AUTO_CONNECT, ENABLE_AEC and ENABLE_CALLLINK_SINGLE_TALK are plain mutable statics, so an
 * assignment anywhere changes the value every other class reads. The BLE package compares write
 * callbacks against T3_TX_UUID to keep streaming writes apart from queued request writes.
 */
package com.belletor.pttlib;

import androidx.annotation.Keep;

import java.util.UUID;

@Keep
public class LibConstants {
    public static final boolean FOR_SDK = true;

    public static final int SAMPLE_RATE = 8000;
    /**
     * GattCallback logs with the literal "audio_ble" rather than this field, so changing this
     * value does not move those log lines.
     */
    public static final String DEBUG_TYPE = "audio_ble";
    public static final String DEFAULT_HOST = "voice.server.example";
    public static final int HOST_PORT = 59638;
    public static final boolean BLE_AUTH = true;
    public static final int BLE_AUTO_RECONNECT_TIMES = 360;
    public static final int BLE_AUTO_RECONNECT_INTERVAL = 10000;
    /**
     * Not final, unlike START_BLE_MTU (125), so code elsewhere can replace the 245 default at
     * runtime, and every later reader sees the new value.
     */
    public static int BLE_MTU = 245;
    public static final int START_BLE_MTU = 125;
    /**
     * Only the starting value; being non-final, this switch can be changed at runtime.
     */
    public static boolean BLE_AUTO_CONNECT = true;
    public static final boolean CALLLINK_TEST = false;
    public static final String TABLE_NAME_HISTORY = "CHAT_MESSAGE_BEAN";
    public static final String TABLE_NAME_CALL = "ORDER_MESSAGE_BEAN";
    public static final String BROADCAST_START_APPLY_ORDER = "com.belletor.pttlib.broadcast_start_apply_order";
    public static final String BROADCAST_CLOSE_PHONEALERT = "com.belletor.pttlib.broadcast_close_phonealert";
    public static final String BROADCAST_CLOSE_ALARMALERT = "com.belletor.pttlib.broadcast_close_alarmalert";
    public static final String INTERPTT_SERVICE = "com.belletor.pttlib.service.InterpttService";
    public static final int FRAME_DURATION = 20;
    /**
     * Derived from SAMPLE_RATE, not from FRAME_DURATION: 1 × 8000 / 50 = 160 samples, which equals
     * 20 ms only because 1000 / 50 = 20. Changing FRAME_DURATION alone leaves this at 160.
     */
    public static final int SAMPLES_PER_FRAME = 1 * SAMPLE_RATE / 50;    // 160 : 20ms
    /**
     * 30 bytes per 20 ms frame is 30 × 8 × 50 = 12000 bits per second, the same figure as
     * DEFAULT_BPS. Changing one without the other breaks that match.
     */
    public static final int BYTES_PER_FRAME = 30;
    /**
     * Fixed frame whose length equals BYTES_PER_FRAME: nine set bytes, then zero padding. Its
     * contents are used as given.
     */
    public static final byte[] NULLFRAME = new byte[]{0x0B, 0x41, 0x15, 0x06, (byte) 0xE0, (byte) 0xB3, 0x0F, (byte) 0x9F, (byte) 0xA0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * At 160 samples per frame, one packet carries 6 × 160 = 960 samples, or 6 × 30 = 180 encoded
     * bytes.
     */
    public static final int FRAMES_PER_PACKET = 6;                                    // 6: 120 ms
    public static final int DEFAULT_BPS = 12000;                                    // 12000: 12k
    public static final boolean ENABLE_VBR = false;
    public static final int DELAY_SECONDS_BEFORE_RECONNECT = 3;                        // seconds
    public static final int ELAPSE_TCP_PING_THRESHOLD = 4;
    public static final int ELAPSE_UDP_PING_THRESHOLD = 3;
    public static final int HEARTBEAT_INTERVAL_SECONDS = 45;                        // seconds 心跳包间隔(秒)
    public static final int MORE_HEARTBEAT_INTERVAL_SECONDS = 15;                    // seconds 心跳包间隔(秒)
    public static final int MAX_TALKING_TIME = 60;
    public static final int MAX_RECORD_HOURS = 72;
    public static final int CALLLINK_MAX_TALKING_TIME = 12;

    public static final int NAME_MAX_LENGTH = 512;
    public static final String EX_EMAIL    = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$";
    /**
     * Unanchored, so the 6-to-32 limit holds only when checked with String.matches or
     * Matcher.matches, not find. Under matches, abc123 passes and abc12 fails. The possessive +
     * stops backtracking into the counted run.
     */
    public static final String EX_PASSWORD = "\\w{6,32}+";
    /**
     * One or more of these: word characters, space, hyphen, equals, square, curly or round
     * brackets, @, | and dot. Under a whole-string match, any other character, such as a comma,
     * fails. Like EX_PASSWORD, it has no anchors.
     */
    public static final String EX_NICK     = "[-=\\w\\[\\]\\{\\}\\(\\)\\@\\|\\. ]+";
    public static final int AUTH_REGISTER = 0;
    public static final int AUTH_LOGIN = 1;
    public static final int AUTH_FORGET_PWD = 2;

    public static final String LOG_TAG = "pttlib";

    /**
     * Runtime switches; false and true here are only their starting values.
     */
    public static boolean ENABLE_AEC = false;
    public static boolean ENABLE_CALLLINK_SINGLE_TALK = true;
    public static final boolean FORCE_ACCEPT_INVITE = false;

    /**
     * Connectivity states: DISCONNECT is the no-network case next to the two transport kinds.
     */
    public enum NetworkType {
        DISCONNECT, WIFI, MOBILE
    }

    /**
     * Press and release arrive as separate down and up actions. Action strings are compared
     * exactly and case-sensitively, so each spelling must appear exactly as the sender broadcasts
     * it.
     */
    public static final String BELLETOR_PTT_DOWN = "com.belletor.action.ptt.down";
    public static final String BELLETOR_PTT_UP = "com.belletor.action.ptt.up";
    public static final String BELLETOR_CHANNEL_UP = "com.belletor.action.channel.up";
    public static final String BELLETOR_CHANNEL_DOWN = "com.belletor.action.channel.down";
    public static final String BELLETOR_MUTE_UP = "com.belletor.action.mute.up";
    public static final String BELLETOR_MUTE_DOWN = "com.belletor.action.mute.down";

    public static final String ACTION_HEADSET_KEY_DOWN = "com.belletor.pttlib.headset.key.down";
    public static final String ACTION_HEADSET_KEY_TOGGLE = "com.belletor.pttlib.headset.key.toggle";
    public static final String ACTION_HEADSET_KEY_UP = "com.belletor.pttlib.headset.key.up";

    /**
     * Down/up action pairs for hardware push-to-talk keys, numbered 2 to 19 but not declared in
     * that order. Each pair is separate, so a new key needs both its up and down strings added.
     */
    public static final String PTT_KEY4_UP = "com.runbo.ptt.key.up";
    public static final String PTT_KEY4_DOWN = "com.runbo.ptt.key.down";
    public static final String PTT_KEY5_DOWN = "com.zello.ptt.down";
    public static final String PTT_KEY5_UP = "com.zello.ptt.up";
    public static final String PTT_KEY6_UP = "com.android.intent.ptt.up";
    public static final String PTT_KEY6_DOWN = "com.android.intent.ptt.down";
    public static final String PTT_KEY7_UP = "com.chivin.action.MEDIA_PTT_UP";
    public static final String PTT_KEY7_DOWN = "com.chivin.action.MEDIA_PTT_DOWN";
    public static final String PTT_KEY8_UP = "com.runbo.poc.key.up";
    public static final String PTT_KEY8_DOWN = "com.runbo.poc.key.down";
    public static final String PTT_KEY9_UP = "com.android.ctyon.PTT.KEY_UP";
    public static final String PTT_KEY9_DOWN = "com.android.ctyon.PTT.KEY_DOWN";
    public static final String PTT_KEY10_UP = "ACTION_ONEKEY_HANDPHONE_UP";
    public static final String PTT_KEY10_DOWN = "ACTION_ONEKEY_HANDPHONE_DOWN";
    public static final String PTT_KEY2_UP = "com.sonim.intent.action.PTT_KEY_UP";
    public static final String PTT_KEY2_DOWN = "com.sonim.intent.action.PTT_KEY_DOWN";
    public static final String PTT_KEY3_UP = "android.intent.action.PTT.up";
    public static final String PTT_KEY3_DOWN = "android.intent.action.PTT.down";
    public static final String PTT_KEY11_UP = "unipro.hotkey.ptt.up";
    public static final String PTT_KEY11_DOWN = "unipro.hotkey.ptt.down";
    public static final String PTT_KEY12_UP = "android.intent.action.PPT.up";
    public static final String PTT_KEY12_DOWN = "android.intent.action.PPT.down";
    public static final String PTT_KEY13_UP = "com.yl.ptt.keyup";
    public static final String PTT_KEY13_DOWN = "com.yl.ptt.keydown";
    public static final String PTT_KEY14_UP = "com.simware.ACTION_PPTUP";
    public static final String PTT_KEY14_DOWN = "com.simware.ACTION_PPTDOWN";
    public static final String PTT_KEY15_UP = "android.intent.action.UP_PTT_KEY";
    public static final String PTT_KEY15_DOWN = "android.intent.action.DOWN_PTT_KEY";
    public static final String PTT_KEY16_UP = "com.android.ctyon.PTT.KEY_UP";
    public static final String PTT_KEY16_DOWN = "com.android.ctyon.PTT.KEY_DOWN";
    public static final String PTT_KEY17_UP = "com.corget.ptt.up";
    public static final String PTT_KEY17_DOWN = "com.corget.ptt.down";
    public static final String PTT_KEY18_UP = "com.ntdj.ptt_up";
    public static final String PTT_KEY18_DOWN = "com.ntdj.ptt_down";
    public static final String PTT_KEY19_UP = "android.intent.action.side_key.keyup.PTT";
    public static final String PTT_KEY19_DOWN = "android.intent.action.side_key.keydown.PTT";

    /**
     * Single toggle actions with no separate up event. PTT_TOGGLE_KEY4 and PTT_TOGGLE_KEY5 differ
     * only in letter case, and since action matching is case-sensitive, each spelling needs its
     * own constant.
     */
    public static final String PTT_TOGGLE_KEY1 = "android.intent.action.FUN_KEY";
    public static final String PTT_TOGGLE_KEY2 = "com.zello.ptt.toggle";
    public static final String PTT_TOGGLE_KEY3 = "com.kodiak.intent.action.PTT_BUTTON";
    public static final String PTT_TOGGLE_KEY4 = "android.intent.action.PTT";
    public static final String PTT_TOGGLE_KEY5 = "android.intent.action.ptt";
    public static final String PTT_TOGGLE_KEY6 = "com.android.action.ptt";
    public static final String PTT_TOGGLE_KEY7 = "com.meigsmart.meigkeyaccessibility.onkeyevent";
    public static final String PTT_TOGGLE_KEY8 = "com.android.action.OPEN_THIRDPARTY_PTT_APPLICATION";
    public static final String PTT_TOGGLE_KEY9 = "android.intent.action.GLOBAL_BUTTON";
    public static final String PTT_TOGGLE_KEY10 = "android.intent.action.ppt";

    /**
     * Library-internal actions share the com.belletor.pttlib prefix, while ACTION_AUTO_LAUNCH
     * below uses the app prefix.
     */
    public static final String ACTION_AUTO_RESTART_SERVICE = "com.belletor.pttlib.auto_restart_service";
    public static final String ACTION_FLOAT_WINDOW_SHOW = "com.belletor.pttlib.FloatWindow_show";
    public static final String ACTION_REPEATING_TASK = "com.belletor.pttlib.repeating_task";
    public static final String ACTION_FLOAT_WINDOW_HIDE = "com.belletor.pttlib.FloatWindow_HIDE";
    // 自动唤醒本程序
    public static final String ACTION_AUTO_LAUNCH = "com.belletor.app.auto_launch";

    /**
     * UUID.fromString runs during class initialisation, so a malformed string in any of these UUID
     * fields throws there and makes LibConstants unusable. Edit these values exactly as written.
     */
    public static final UUID HANDMIC_INFO_SERVICE_UUID = UUID.fromString("6ed4180a-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_KEY_SERVICE_UUID = UUID.fromString("6ed46ed0-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_KEY_CHAR_UUID = UUID.fromString("6ed46ed6-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_AUTH_UUID = UUID.fromString("6ed46ed1-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_MODEL_UUID = UUID.fromString("6ed42a24-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_SERIAL_UUID = UUID.fromString("6ed42a25-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_FIRMWARE_UUID = UUID.fromString("6ed42a26-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_HARDWARE_UUID = UUID.fromString("6ed42a27-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_SOFTWARE_UUID = UUID.fromString("6ed42a28-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_MANUFACTURER_UUID = UUID.fromString("6ed42a29-1616-2801-6ed4-6ed4aacd01ef");

    /**
     * The T3 service has separate TX and RX characteristics. GattCallback handles write callbacks
     * on T3_TX_UUID apart from all others: it clears BleGattManager.writeInProgress instead of
     * reporting a request result.
     */
    public static final UUID T3_SERVICE_UUID = UUID.fromString("6ed40001-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID T3_TX_UUID = UUID.fromString("6ed40002-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID T3_RX_UUID = UUID.fromString("6ed40003-1616-2801-6ed4-6ed4aacd01ef");

    // KEY Command
    public static final byte[] HANDMIC_COMMAND_RED_LED_ON = {0x10};
    /**
     * Commands are raw byte arrays written as-is. The simple on/off and connect commands are one
     * byte; the blink patterns are four-byte sequences, used exactly as listed.
     */
    public static final byte[] HANDMIC_COMMAND_RED_LED_OFF = {0x11};
    public static final byte[] HANDMIC_COMMAND_STRONG_CONNECT = {0x20};
    public static final byte[] HANDMIC_COMMAND_RED_LED_QUICK_BLING = {0x12, 0x11, 0x03, 0x0A};

    public static final byte[] HANDMIC_COMMAND_GREEN_LED_ON = {0x13};
    public static final byte[] HANDMIC_COMMAND_GREEN_LED_SLOW_BLING = {0x15, 0x11, 0x01, 0x1E};
    public static final byte[] HANDMIC_COMMAND_GREEN_LED_OFF = {0x14};

    public static final byte[] HANDMIC_COMMAND_ALARM1 = {0x16};
    public static final byte[] HANDMIC_COMMAND_ALARM2 = {0x17};
}
