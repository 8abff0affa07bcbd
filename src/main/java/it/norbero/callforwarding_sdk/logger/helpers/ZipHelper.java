/*
 * Packs either one file or a whole directory tree into a single ZIP archive at a destination path.
 * zipFileAtPath opens the archive stream and then takes one of two routes. For a directory it
 * calls zipSubFolder, which recurses and names each entry by its path relative to the source's
 * parent. For a single file it streams the file into one entry named by its last path segment.
 * Both routes copy in 2048-byte chunks and stamp each entry with the file's modification time, and
 * any exception ends the call with false.
 */
package it.norbero.callforwarding_sdk.logger.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("SameParameterValue")
public class ZipHelper {

    public static boolean zipFileAtPath(String sourcePath, String toLocation) {
        final int BUFFER = 2048;
        File sourceFile = new File(sourcePath);
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(toLocation);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            if (sourceFile.isDirectory()) {
                // The parent path's length is cut from every file path, so the source folder's own
                // name stays in the entry names: for /sdcard/logs the base length is 7, and
                // /sdcard/logs/a.txt becomes "/logs/a.txt".
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            } else {
                byte[] data = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFFER);
                // Only the part after the last "/" is kept, so the archive holds a single entry
                // with no directory prefix.
                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                entry.setTime(sourceFile.lastModified()); // to keep modification time after unzipping
                out.putNextEntry(entry);
                int count;
                // read returns -1 at end of stream, and only count bytes are written because the
                // final chunk is usually shorter than the buffer.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            // Closing the ZipOutputStream finishes the archive and closes the buffered file stream
            // beneath it, so true is returned only after the archive is complete.
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Walks depth first and adds one entry per regular file. Directories get no entries of their
     * own, so an empty folder leaves nothing in the archive.
     */
    private static void zipSubFolder(ZipOutputStream out, File folder,
                                     int basePathLength) throws IOException
    {

        final int BUFFER = 2048;

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList)
        {
            if (file.isDirectory())
            {
                zipSubFolder(out, file, basePathLength);
            }
            else
            {
                byte[] data = new byte[BUFFER];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(relativePath);
                entry.setTime(file.lastModified()); // to keep modification time after unzipping
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1)
                {
                    out.write(data, 0, count);
                }
                origin.close();
            }
        }
    }

    /**
     * Splits on "/" only. "a/b/c.txt" gives "c.txt", and "a/b/" gives "b" because split drops
     * trailing empty strings. "/" splits into zero segments, so it takes the "" branch.
     */
    public static String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        if (segments.length == 0)
            return "";
        return segments[segments.length - 1];
    }
}
