/*
 * Passes an object between activities as JSON in a string extra. startActivityWithData writes it
 * under the DATA key, and parseExtra reads that key back into the given class.
 */
package com.renreren.talker.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IntentHelper
{
    private static String dataExtraKey = "DATA";

    /**
     * 启动新活动，并传入对象作为参数
     * @param context
     */
    public static void startActivityWithData(Context context, Object object, Class cls )
    {
        Intent intent = new Intent(context, cls);
        intent.putExtra(dataExtraKey,JsonUtils.toJson(object));
        context.startActivity(intent);
    }

    /**
     * 解析 intent参数
     * @param context
     */
    public static <T> T parseExtra(Activity context, Class<? extends T> cls ){
        // Works only for activities started through startActivityWithData, since both use the same
        // key.
        return JsonUtils.fromJson(context.getIntent().getStringExtra(dataExtraKey),cls);
    }
}
