/*
 * File-system helpers for log directories, plus a varargs string joiner. getAllFilesInDir walks a
 * directory tree iteratively with a stack and collects only regular files. The two delete helpers
 * use that list: one removes every file, the other only files older than a given number of days.
 * Directories themselves are never deleted.
 */
package it.norbero.callforwarding_sdk.logger.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;

@SuppressWarnings("WeakerAccess")
public class Utils {

    /**
     * The cutoff is the current time moved back nDaysAgo calendar days. A file is deleted only if
     * its last-modified time is strictly before that, so nDaysAgo 7 removes files untouched for
     * more than a week. The result of delete is ignored.
     */
    public static void deleteAllFilesInDirBeforeDay(String dir, int nDaysAgo) {
        @SuppressWarnings("WeakerAccess")
        List<File> files = getAllFilesInDir(dir);

        if (files != null) {
            for (File file: files){
                if(file.exists()) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_YEAR, - nDaysAgo);
                    Date deleteCreateDate = calendar.getTime();

                    Date fileDate = new Date(file.lastModified());
                    if(fileDate.before(deleteCreateDate)){
                        file.delete();
                    }
                }
            }
        }
    }

    public static void deleteAllFilesInDir(String dir) {
        @SuppressWarnings("WeakerAccess")
                List<File> files = getAllFilesInDir(dir);

        for (File file: files){
            if(file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * A null path returns null. A missing or non-directory path returns an empty list, because its
     * listFiles result is null and gets skipped. The order of the files follows the stack, not
     * names.
     */
    public static ArrayList<File> getAllFilesInDir(String dirPath) {
        if (dirPath == null) {
            return null;
        }
        ArrayList<File> ret = new ArrayList<>();

        Stack<File> dirlist= new Stack<>();
        File myDir = new File(dirPath);
        dirlist.clear();
        dirlist.push(myDir);

        while(!dirlist.isEmpty()) {
            File aDir = dirlist.pop();

            File[] filelist = aDir.listFiles();
            // listFiles returns null for something that is not a directory or cannot be read, so
            // that entry is skipped.
            if (filelist == null) {
                continue;
            }

            for (File f : filelist) {
                if (f.isDirectory()) {
                    dirlist.push(f);
                } else {
                    ret.add(f);
                }
            }
        }
        return ret;
    }

    /**
     * Each value goes through StringBuilder.append(Object) with no separator, so ("a", 1, null)
     * gives "a1null".
     */
    public static String objectsToString(Object... vars)
    {
        StringBuilder var = new StringBuilder();
        for (Object str : vars)
        {
            var.append(str);
        }
        return var.toString();
    }
}
