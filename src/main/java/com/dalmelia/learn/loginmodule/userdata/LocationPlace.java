/*
 * Persists two small user settings as single-line files in the user data directory. The first is a
 * location string, encrypted with AesHelper before it is written and decrypted after it is read.
 * The second is a checkbox state stored as plain text. Each setter truncates and rewrites its
 * whole file and reports success as a boolean. Each getter reads only the first line into a fresh
 * LocationData, whose field defaults stand when the file is missing, unreadable or empty.
 * clearCheckBoxState deletes the checkbox file, so the next read falls back to the default.
 */
package com.dalmelia.learn.loginmodule.userdata;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class LocationPlace {

    private static final String LOGING_DATA_FILE = UserData.USER_DATA_DIR
            + "/cp.dat";
    private static final String CHECK_BOX_FILE = UserData.USER_DATA_DIR
            + "/cbf.dat";

	public static boolean setLocation(Context context, String locationWhere) {
		boolean saved = false;
		FileUtil.creatDirsIfNeed(UserData.USER_DATA_DIR);
		String strInfoFile = LOGING_DATA_FILE;
		// Encrypting before the write means the file only ever holds AesHelper output, and
		// getLocation relies on that when it decrypts whatever it read.
		String locationCode = AesHelper.encrypt(locationWhere);
		try {
			File fileInfo = new File(strInfoFile);
			// FileOutputStream without append truncates the file, so it holds only the latest
			// value.
			OutputStream out = new FileOutputStream(fileInfo);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out,
					"utf-8"));
			bw.write(locationCode);
			bw.flush();
			bw.close();
			out.close();
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saved;
	}

	public static LocationData getLocation(Context context) {
		LocationData locationData = new LocationData();
		FileUtil.creatDirsIfNeed(UserData.USER_DATA_DIR);
		String strInfoFile = LOGING_DATA_FILE;

		try {
			File fileInfo = new File(strInfoFile);
			FileInputStream in = new FileInputStream(fileInfo);
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader reader = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer();
			String line = reader.readLine();
			// Only the first line is taken. A missing file throws FileNotFoundException, which is
			// an IOException, so locationWhere keeps its default empty string.
			if (line != null && !line.isEmpty()) {
				locationData.locationWhere = line;
			}
			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Decryption runs even when nothing was read, so AesHelper.decrypt then receives the empty
		// default.
		locationData.locationWhere=AesHelper.decrypt(locationData.locationWhere);
		return locationData;
	}

    public static boolean setCheckBoxState(Context context, String mCheckBoxState) {
        boolean saved = false;
        FileUtil.creatDirsIfNeed(UserData.USER_DATA_DIR);
        String strInfoFile = CHECK_BOX_FILE;
        try {
            File fileInfo = new File(strInfoFile);
            OutputStream out = new FileOutputStream(fileInfo);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out,
                    "utf-8"));
            // The state is written unencrypted, unlike the location, and is read back as-is by
            // getCheckBoxState.
            bw.write(mCheckBoxState);
            bw.flush();
            bw.close();
            out.close();
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return saved;
    }

    public static void clearCheckBoxState() {
        if (FileUtil.isFileExist(CHECK_BOX_FILE)) {
            FileUtil.deleteFiles(new File(CHECK_BOX_FILE));
        }
    }
    public static LocationData getCheckBoxState(Context context) {
        LocationData locationData = new LocationData();
        FileUtil.creatDirsIfNeed(UserData.USER_DATA_DIR);
        String strInfoFile = CHECK_BOX_FILE;

        try {
            File fileInfo = new File(strInfoFile);
            FileInputStream in = new FileInputStream(fileInfo);
            // This reader uses the platform default charset, while setCheckBoxState writes UTF-8.
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(isr);
            StringBuffer sb = new StringBuffer();
            String line = reader.readLine();
            if (line != null && !line.isEmpty()) {
                locationData.mCheckBoxState = line;
            }
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return locationData;
    }
	
	/**
	 * mCheckBoxState defaults to "normal", the same text as MyConstant.CHECK_BOX_STATE_NORMAL, so
	 * a missing or cleared checkbox file reads as that state.
	 */
	public static class LocationData {
		public String locationWhere = "";
        public String mCheckBoxState="normal";
	}
}
