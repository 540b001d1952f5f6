/*
 * Static storage helpers built on the application Context from GlobalPreferences. They create
 * directories, delete a folder's direct files and then the folder, and report the size of mounted
 * external storage in bytes. They also rename files, resolve a MediaStore image Uri to its stored
 * file path, and copy bundled raw resources into the app's files directory. Any method that reads
 * GlobalPreferences.getContext() needs that Context set first. copyRawIntoFile reports failures
 * through Util and Ln and does not throw them to the caller.
 */
package com.cysanix.vell.util;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    /**
     * Does nothing when the path already exists, even if it is a plain file. Otherwise mkdirs also
     * creates missing parents, and an IOException is thrown only when that creation returns false.
     */
    public static void makeDir(String path) throws IOException {
        File file = new File(path);
        if (file.exists() == false && file.isDirectory() == false) {
            if (file.mkdirs() == false) {
                throw new IOException("Unable to create folder : "
                        + file.toString());
            }
        }
    }

    /**
     * Only plain files directly inside the folder are deleted, and subfolders are left alone.
     * File.delete on a directory that still has entries returns false, so the folder remains if it
     * held subfolders. Every delete result is ignored.
     */
    public static void deleteFolder(File folder) {
        if (folder.isDirectory()) {
            File[] childFile = folder.listFiles();
            int size = childFile.length;

            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    if (childFile[i].isFile())
                        childFile[i].delete();

                }
            }
            folder.delete();
        }
    }

    /**
     * A read-only mount reports a different state, so this is true only for fully mounted storage.
     */
    public static boolean isExternalMemoryAvailable() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }

    /**
     * Size in bytes is block size times block count, for example 4096 × 1,000,000 = 4,096,000,000.
     * The result is -1 when storage is not mounted, so callers must test for a negative value.
     */
    public static long getTotalExternalMemorySize() {
        if (isExternalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return (blockSize * totalBlocks);
        } else {
            return -1;
        }
    }

    /**
     * Same calculation as the total size, but using only the blocks available to the app, with -1
     * when storage is not mounted.
     */
    public static long getAvailableExternalMemorySize() {
        if (isExternalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return (blockSize * availableBlocks);
        } else {
            return -1;
        }
    }

    /**
     * Returns the renameTo result, so a failure gives false rather than an exception.
     */
    public static boolean renameFilePath(String a_strSourceFilePath, String a_strDestFilePath) {
        File sourceFile = new File(a_strSourceFilePath);
        File destFile = new File(a_strDestFilePath);

        return sourceFile.renameTo(destFile);
    }
    
    /**
     * Queries only the DATA column and reads the first row. The finally block closes the cursor
     * even when the column lookup throws.
     */
    public static String getImagePath(Uri imgUri){
        String [] proj={MediaStore.Images.Media.DATA};
        Cursor cursor = GlobalPreferences.getContext().getContentResolver().query( imgUri, proj,  null, null, null);
        String rString;
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            rString =  cursor.getString(column_index);
        } finally {
            cursor.close();
        }
        
        return rString;
    }
    
    /**
     * Both copies target the internal files directory under fixed names, and FileOutputStream
     * overwrites any file already there.
     */
    public static void copyRaw(){
        String strFile = GlobalPreferences.getContext().getFilesDir()
                .getAbsolutePath();
        copyRawIntoFile(R.raw.unknown, strFile
                + "/"+"unknown.vell");
        copyRawIntoFile(R.raw.icon, strFile
                + "/"+"icon.png");
    }

    public static void copyRawIntoFile(int raw,String strPath){
        Ln.d("copyRawIntoSDCard");
        InputStream in = GlobalPreferences
                .getContext()
                .getResources()
                .openRawResource(raw);
        FileOutputStream out = null;

        try {
            // The default folder is created only for paths under /mnt/sdcard. If creating it
            // fails, the method returns before opening any output file.
            if (strPath.startsWith("/mnt/sdcard")) {
                FileUtils.makeDir(GlobalPreferences.MY_VELL_DEFAULT_PATH);
            }
        } catch (IOException e) {
            Util.getInstance().sendErrorReport(e);
            e.printStackTrace();
            return;
        }

        try {
            out = new FileOutputStream(strPath);
            byte[] buff = new byte[1024];
            int read = 0;

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            in.close();
            out.close();
            return;
        } catch (Exception e) {
            Util.getInstance().sendErrorReport(e);
            Ln.d("copyRawIntoSDCard error!");
            try {
                if (null != in) {
                    in.close();
                }
                if (null != out) {
                    out.close();
                }
            } catch (Exception ex) {
                Util.getInstance().sendErrorReport(ex);
            }
            Util.getInstance().sendErrorReport(e);
            e.printStackTrace();
        }    
    }
}
