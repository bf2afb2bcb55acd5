/*
 * Two stream helpers. copy moves everything from one stream to another in 8 KB chunks and closes
 * neither stream. closeQuietly closes a stream that may be null and swallows any IOException.
 */
package com.personal.stickers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * 复制输入流的全部内容到输出流
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            // After a short read only the first count bytes of the buffer are valid.
            out.write(buffer, 0, count);
        }
    }

    /**
     * 关闭流，忽略错误
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }
}
