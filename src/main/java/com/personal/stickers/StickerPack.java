/*
 * Reads a pack from a folder once, at construction. Every regular file except contents.json is a
 * sticker, and the title is the "title" key of contents.json. Nothing is re-read later, so changes
 * to the folder need a new StickerPack.
 */
package com.personal.stickers;

import android.content.Context;

import com.personal.stickers.custom.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从文件夹读取的贴纸包：贴纸文件和contents.json中的名称
 */
public class StickerPack {
    public static final String CONTENTS_FILE_NAME = "contents.json";
    private final File directory;
    /**
     * The folder's sticker files, without the contents file; null where the folder can't be listed.
     */
    public final File[] stickerFiles;
    private final String title;

    public StickerPack(File directory) {
        this.directory = directory;
        // listFiles returns null for a missing or unlistable folder, which isValid checks. The
        // order of the returned files is not specified.
        stickerFiles = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && !CONTENTS_FILE_NAME.equals(file.getName());
            }
        });
        title = readTitle(new File(directory, CONTENTS_FILE_NAME));
    }

    private static String readTitle(File contentsFile) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(contentsFile);
            final ByteArrayOutputStream contents = new ByteArrayOutputStream();
            FileUtils.copy(in, contents);
            // A missing key returns the null fallback. An unreadable or malformed file also gives
            // null, and getName then builds a default name from the folder name.
            return new JSONObject(contents.toString("UTF-8")).optString("title", null);
        } catch (IOException | JSONException e) {
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    public boolean isValid() {
        return stickerFiles != null;
    }

    /**
     * 贴纸包编号即文件夹名称
     */
    public String getIdentifier(Context context) {
        return directory.getName();
    }

    public String getName(Context context) {
        return title != null ? title : context.getString(R.string.sticker_pack_name, directory.getName());
    }
}
