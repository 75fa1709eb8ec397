/*
 * Maps a server URL to a File with the same final name in the app's files directory, or null if no
 * name can be found.
 */
package com.mirevik.im.remotecall;

import com.mirevik.chat.MyApplication;

import java.io.File;

public class ServerFileUrl {
    /**
     * 转换为本地文件完整路径
     */
    public static File toLocalFile(String serverUrl) {
        if (serverUrl == null) {
            return null;
        }
        int index = serverUrl.lastIndexOf("/");
        if (index == -1) {
            return null;
        }
        // Moves past the slash. A URL ending in "/", such as "a/b/", gives an index equal to the
        // length, so the method returns null.
        index++;
        if (index >= serverUrl.length()) {
            return null;
        }
        String fileName = serverUrl.substring(index);
        StringBuilder path = new StringBuilder(64);
        path.append(MyApplication.getInstance().getFilesDir().getPath());
        path.append("/").append(fileName);
        return new File(path.toString());
    }
}
