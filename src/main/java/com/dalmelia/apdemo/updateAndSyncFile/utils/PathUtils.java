/*
 * Builds the storage directories used by update and file sync as static strings under one folder
 * on external storage. Every path ends with File.separator, so a file name can be appended
 * directly.
 */
package com.dalmelia.apdemo.updateAndSyncFile.utils;

import android.os.Environment;

import java.io.File;

public class PathUtils {
    /**
     * 根目录
     */
    public static String PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"dalmelia"+File.separator+"com.dalmelia.connect"+File.separator;
    /**
     * 用于存放文件同步的App路径
     */
    public static String FILE_SYNC = PATH+"File_Sync"+File.separator;

    public static String F_UPGRADE = PATH+"F_Upgrade"+File.separator;
    /**
     * 主控升级APK存放路径
     */
    public static String BRAIN_D_UPGRADE = PATH+"stm32_upgrade"+File.separator;

    public static String STM8_UPGRADE = PATH+"stm8_upgrade"+File.separator;
    /**
     * 更新APP的存放路径
     */
    public static String APP_UPGRADE = PATH+"App_Upgrade"+File.separator;
}
