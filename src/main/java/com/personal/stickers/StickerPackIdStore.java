/*
 * Keeps one integer counter in private shared preferences. getNextId reads it with a default of 1,
 * and setNextId writes it asynchronously through apply.
 */
package com.personal.stickers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存下一个新贴纸包的编号，第一个贴纸包的编号为1
 */
public class StickerPackIdStore {
    private static final String PREFERENCES = "sticker_packs";
    private static final String NEXT_ID = "next_id";

    public static int getNextId(Context context) {
        return preferences(context).getInt(NEXT_ID, 1);
    }

    public static void setNextId(Context context, int nextId) {
        preferences(context).edit().putInt(NEXT_ID, nextId).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
