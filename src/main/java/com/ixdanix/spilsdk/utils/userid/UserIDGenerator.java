package com.ixdanix.spilsdk.utils.userid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.ixdanix.spilsdk.SpilSdkBase;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;
import java.util.UUID;

/**
 * A util for persistent user ID generation
 */
public class UserIDGenerator {

    /**
     * getUUID - by value provided
     *
     * @param context The application's context
     * @return        The (persistent user ID) by value UUID
     */
    public static String getUUID(Context context) {
        LoggingUtil.v("Called UserIDGenerator.getUUID(Context context)");
        String uniqueID = null;
        // Returns null when the permission was not yet asked or storage is not mounted. Only a
        // refused permission yields a random id, and that one is not stored, so it changes on
        // every call.
        if (checkWriteExternalPermission(context)) {

            if (checkExternalMedia()) {
                // Only existence is checked, and whatever the file holds is returned. When absent,
                // a new UUID is written and read back, so the returned value is the persisted one.
                if (checkForFileOnSD()) {
                    //read file
                    uniqueID = readFromSDFile();
                } else {
                    //write file
                    writeToSDFile(null);

                    //Get UUID from file
                    uniqueID = readFromSDFile();
                }
            }

        } else {
            if(SpilSdkBase.writeExternalPermissionAsked){
                // Permission was asked but not granted: use a non-persistent UUID
                uniqueID = UUID.randomUUID().toString();
            }
        }

        return uniqueID;
    }

    /**
     * Check whether the external media is mounted.
     * @return {boolean} True is external media is mounted, false otherwise.
     */
    private static boolean checkExternalMedia(){
        LoggingUtil.v("Called UserIDGenerator.checkExternalMedia()");
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; a read-only mount is rejected because the first call may need
        // to write.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }

        return mExternalStorageAvailable;
    }

    /**
     * Check for the presence of a readable file to generate its UUID
     */
    private static boolean checkForFileOnSD(){
        LoggingUtil.v("Called UserIDGenerator.checkForFileOnSD()");
        // This path must match the ones in writeToSDFile and readFromSDFile, or the file is never
        // found and a new id is written.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/IxdaNix", "IxdaNixID.txt");
        return file.exists();
    }

    /**
     * Writes UUID to the external storage.
     */
    public static void writeToSDFile(String userID){
        LoggingUtil.v("Called UserIDGenerator.writeToSDFile(String userID)");
        // Find the root of the external storage.
        File root = Environment.getExternalStorageDirectory();

        File dir = new File(root.getAbsolutePath() + "/IxdaNix");
        // The result is ignored; it is also false when the directory already exists.
        dir.mkdirs();
        File file = new File(dir, "IxdaNixID.txt");

        try {
            // Opening the stream truncates an existing file, so a non-null userID replaces the
            // stored id and null replaces it with a new random one.
            FileOutputStream f = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(f);

            if(userID != null){
                pw.println(userID);
            } else {
                pw.println(UUID.randomUUID().toString());
            }

            pw.flush();
            // Closing the PrintWriter also closes f, so the next close has no further effect.
            pw.close();
            f.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.println("******* File not found. Did you" +
                    " add a WRITE_EXTERNAL_STORAGE permission to the manifest?");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads UUID from the external storage.
     */
    private static String readFromSDFile(){
        LoggingUtil.v("Called UserIDGenerator.readFromSDFile()");
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/IxdaNix", "IxdaNixID.txt");

        String returnValues = null;

        try {
            Scanner scan = new Scanner(file);
            // "\\Z" reads up to the end of input before the final line terminator, so the newline
            // written by println is not part of the id.
            returnValues = scan.useDelimiter("\\Z").next();
            scan.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return returnValues;
    }

    /**
     * checkWriteExternalPermission
     *
     * @param context Application Context
     * @return whether the write permission has been granted
     */
    public static boolean checkWriteExternalPermission(Context context) {
        LoggingUtil.v("Called UserIDGenerator.checkWriteExternalPermission(Context context)");
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Outside an IPC call this checks this app's own grant.
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

}
