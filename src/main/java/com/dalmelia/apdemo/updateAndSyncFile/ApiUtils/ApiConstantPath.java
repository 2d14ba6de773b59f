/*
 * Holds the update server addresses as static strings built by concatenation. One API base serves
 * STM8 and STM32 version matching and list queries, and a separate file host on port 81 serves
 * downloads.
 */
package com.dalmelia.apdemo.updateAndSyncFile.ApiUtils;

/**
 * Description ：固定地址类
 */
public class ApiConstantPath {
    public static String HOST_URL = "admin.updates.example";

    /**
     * Built once at class initialization, so reassigning HOST_URL later changes neither baseUrl
     * nor the URLs derived from it.
     */
    private static String baseUrl = "http://" + HOST_URL + ":81/";


    /**
     * STM8和STM32远程匹配接口
     */
    public static String stmContrastUrl = baseUrl + "api/v1/stm/file/sync/version";

    /**
     * STM8和STM32获取远程更新列表接口
     */
    public static String stmUpdateUrl = baseUrl + "api/v1/stm/file/sync/json";

    /**
     * 获取STM8的服务器端文件列表接口地址
     */
    public static String stm8Url = baseUrl + "api/stm";

    /**
     * 获取STM32的服务器端文件列表接口地址
     */
    public static String stm32Url = baseUrl + "api/stm";

    /**
     * 下载文件服务器地址
     */
    public static String URL_DOWNLOAD_FILE = "http://file.updates.example";

    /**
     * 端口
     */
    public static String PORT_81 = ":81";

    /**
     * 下载STM8或者STM32的文件
     */
    public static String STM_DOWN = "/stmfile/";
    public static String stmFileDownLoadUrl = URL_DOWNLOAD_FILE + PORT_81 + STM_DOWN;
}
