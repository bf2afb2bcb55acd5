/*
 * answer must follow the activity's startActivityForResult. validate reads metadata, then
 * stickers, then each sticker file through the pack's provider, and stops at the first failure.
 */
package com.personal.stickers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for WhatsApp, which can't be had here. It takes the ENABLE_STICKER_PACK intent that the
 * activity started, reads the pack through the authority that the intent names, as WhatsApp does
 * (metadata, stickers, each sticker file), and answers the activity with RESULT_OK, or with
 * RESULT_CANCELED and a validation_error where the pack breaks WhatsApp's rules.
 */
public class WhatsAppStandIn {

    /**
     * Answers the ENABLE_STICKER_PACK request that the activity started last; returns the
     * validation error, null where the pack passed.
     */
    public static String answer(Activity activity) {
        final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        final String error = validate(activity.getContentResolver(), request);
        final Intent result = new Intent();
        if (error != null) {
            result.putExtra("validation_error", error);
        }
        // The result comes back at once through Robolectric with no user confirmation, unlike
        // WhatsApp, which first shows its own dialog for adding the pack.
        shadowOf(activity).receiveResult(request, error == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        return error;
    }

    private static String validate(ContentResolver resolver, Intent request) {
        final String id = request.getStringExtra("sticker_pack_id");
        final Uri base = new Uri.Builder().scheme("content")
                .authority(request.getStringExtra("sticker_pack_authority")).build();
        final Cursor metadata = resolver.query(base.buildUpon().appendPath("metadata").appendPath(id).build(),
                null, null, null, null);
        try {
            if (metadata == null || !metadata.moveToFirst()) {
                return "no sticker pack " + id;
            }
            if (TextUtils.isEmpty(metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_name")))) {
                return "the sticker pack has no name";
            }
        } finally {
            if (metadata != null) {
                metadata.close();
            }
        }
        final Cursor stickers = resolver.query(base.buildUpon().appendPath("stickers").appendPath(id).build(),
                null, null, null, null);
        try {
            if (stickers.getCount() < 3 || stickers.getCount() > 30) {
                return "a sticker pack holds 3 to 30 stickers, not " + stickers.getCount();
            }
            while (stickers.moveToNext()) {
                final String fileName = stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name"));
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = resolver.openInputStream(base.buildUpon()
                        .appendPath("stickers_asset").appendPath(id).appendPath(fileName).build())) {
                    FileUtils.copy(in, bytes);
                } catch (IOException e) {
                    return "sticker " + fileName + " can't be read";
                }
                if (bytes.size() == 0) {
                    return "sticker " + fileName + " is empty";
                }
            }
        } finally {
            stickers.close();
        }
        return null;
    }
}
