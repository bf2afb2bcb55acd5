/*
 * Answers content queries from WhatsApp for packs kept in folders under files/Stickers, named by
 * the URI's pack segment. Each call builds a fresh StickerPack from disk, so results follow the
 * folder's current files. Metadata gives one row or none, stickers gives one row per file, and
 * openAssetFile opens a listed file read-only. Writes through the provider are refused.
 */
package com.personal.stickers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.personal.stickers.custom.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * 向WhatsApp提供files/Stickers中保存的贴纸包：
 * metadata/<id> 贴纸包信息，stickers/<id> 贴纸列表，stickers_asset/<id>/<file> 贴纸文件
 */
public class StickerProvider extends ContentProvider {
    public static final int MIN_STICKERS = 3;
    public static final int MAX_STICKERS = 30;
    private static final String AUTHORITY = "com.personal.stickers.custom.provider";
    private static final int METADATA = 1;
    private static final int STICKERS = 2;
    private static final int STICKERS_ASSET = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each * matches one path segment, so an asset URI needs exactly a pack id and a file name
        // after its prefix.
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
        MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private StickerPack getPack(String identifier) {
        return new StickerPack(new File(new File(getContext().getFilesDir(), "Stickers"), identifier));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int match = MATCHER.match(uri);
        // Asset URIs and unknown URIs throw here. Projection, selection and sort order are
        // ignored.
        if (match != METADATA && match != STICKERS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        final StickerPack pack = getPack(uri.getLastPathSegment());
        final MatrixCursor cursor;
        if (match == METADATA) {
            cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name",
                    "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link",
                    "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website",
                    "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website",
                    "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"});
            // A missing or empty folder gives a cursor with no rows rather than an error. The
            // empty strings leave link and contact columns blank, and 0 in the last two columns
            // marks the pack as cacheable and not animated.
            if (pack.isValid() && pack.stickerFiles.length > 0) {
                // The first sticker serves as the pack's tray icon.
                cursor.addRow(new Object[]{pack.getIdentifier(getContext()), pack.getName(getContext()),
                        getContext().getString(R.string.app_name), pack.stickerFiles[0].getName(),
                        "", "", "", "", "", "", "1", 0, 0});
            }
        } else {
            // Every sticker row gets an empty emoji.
            cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
            if (pack.isValid()) {
                for (File file : pack.stickerFiles) {
                    cursor.addRow(new Object[]{file.getName(), ""});
                }
            }
        }
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        final List<String> segments = uri.getPathSegments();
        // The match is checked before segments are indexed, so get(1) and get(2) always exist
        // here.
        if (MATCHER.match(uri) == STICKERS_ASSET) {
            final StickerPack pack = getPack(segments.get(1));
            if (pack.isValid()) {
                for (File file : pack.stickerFiles) {
                    // Names are compared with the listed files rather than joined onto the folder
                    // path. Only a sticker file of that pack can be opened, never contents.json.
                    if (file.getName().equals(segments.get(2))) {
                        // Offset 0 with UNKNOWN_LENGTH exposes the whole file. The mode argument
                        // is ignored.
                        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                                0, AssetFileDescriptor.UNKNOWN_LENGTH);
                    }
                }
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
