/*
 * Deletes a directory tree depth-first and returns true only when every file, every subfolder and
 * the folder itself were removed.
 */
package org.egret.android_template;

import java.io.File;

public class DeleteFileUtil {
    // 删除文件夹及其中的所有文件和子文件夹
    public static boolean deleteDirectory(String dirPath) {
        File dirFile = new File(dirPath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        File[] files = dirFile.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // The recursive call sits before && so that one earlier failure never
                    // short-circuits the remaining deletions.
                    flag = deleteDirectory(file.getAbsolutePath()) && flag;
                } else {
                    flag = file.delete() && flag;
                }
            }
        }
        return dirFile.delete() && flag;
    }
}
