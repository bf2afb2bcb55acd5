/*
 * Serves one folder's decodable images as rows of an in-memory SQLite table under the authority
 * "media". It answers queries straight from the table and opens a row's file by the id at the end
 * of the URI.
 */
package com.personal.stickers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Stand-in for the device's media store, which Robolectric lacks. Registered under the authority
 * "media", it holds the image files of one folder in an SQLite table with the columns that
 * MediaCursorLoader queries and sorts on, answers queries with that table and opens a row's file
 * for content://media/external/file/<id>.
 */
public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase database;

    /**
     * Registers the stand-in (or a test's subclass of it) over the image files of the folder.
     */
    public static void register(Class<? extends MediaStoreStandIn> type, File folder) {
        final MediaStoreStandIn store = Robolectric.setupContentProvider(type, "media");
        for (File file : folder.listFiles()) {
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outHeight <= 0) {
                continue; // not an image
            }
            final String name = file.getName().toLowerCase(Locale.ROOT);
            final String extension = name.substring(name.lastIndexOf('.') + 1);
            final ContentValues values = new ContentValues();
            values.put("_data", file.getPath());
            values.put("mime_type", "image/" + (extension.equals("jpg") ? "jpeg" : extension));
            values.put("height", bounds.outHeight);
            values.put("datetaken", file.lastModified());
            values.put("date_modified", file.lastModified() / 1000);
            store.database.insert("files", null, values);
        }
    }

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("create table files (_id integer primary key, _data text, mime_type text,"
                + " height integer, datetaken integer, date_modified integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final Cursor cursor = database.query("files", new String[]{"_data"}, "_id = ?",
                new String[]{Long.toString(ContentUris.parseId(uri))}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Insert, delete and update all throw here, unlike the platform media store, which accepts
     * such writes.
     */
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
