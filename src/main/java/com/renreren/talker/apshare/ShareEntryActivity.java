/*
 * Subclass of Umeng's share callback activity that adds no members of its own.
 */
package com.renreren.talker.apshare;

import com.umeng.socialize.media.ShareCallbackActivity;

public class ShareEntryActivity extends ShareCallbackActivity {
}
