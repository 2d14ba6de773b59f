/*
 * Turns a message returned by a server into the user's language and shows it as a long toast. The
 * server text is looked up by exact match in the simplified-Chinese array for its kind: success
 * for code 0, error otherwise. The position found picks the entry at the same index in the array
 * for the default locale's language. Every array is read from resources once and then kept in
 * static fields for the life of the process. Text with no match, and any text under a zh_CN
 * locale, is shown as received.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.R;

import java.util.Locale;

public class ServerReturnMessageHelper {
    //获取错误提示信息
    private static String[] arrErrMsgCn 	= null;
    /**
     * Each cache starts null and is filled by its getter on first use, and later calls reuse it.
     * The arrays must keep the same order and length across languages for one index to mean the
     * same message.
     */
    private static String[] arrErrMsgCnt 	= null;
    private static String[] arrErrMsgEn 	= null;
    private static String[] arrErrMsgEs 	= null;
    private static String[] arrErrMsgFr 	= null;
    private static String[] arrErrMsgDe 	= null;
    private static String[] arrErrMsgJa 	= null;

    //获取成功提示信息
    private static String[] arrSuccessMsgCn 	= null;
    private static String[] arrSuccessMsgCnt 	= null;
    private static String[] arrSuccessMsgEn 	= null;
    private static String[] arrSuccessMsgEs 	= null;
    private static String[] arrSuccessMsgFr 	= null;
    private static String[] arrSuccessMsgDe 	= null;
    private static String[] arrSuccessMsgJa 	= null;

    private static String[] getErrMsgCn(Context context) {
        if (arrErrMsgCn == null) {
            arrErrMsgCn = context.getResources().getStringArray(R.array.lm_server_return_error_msg_cn);
        }
        return arrErrMsgCn;
    }

    private static String[] getErrMsgCnt(Context context) {
        if (arrErrMsgCnt == null) {
            arrErrMsgCnt = context.getResources().getStringArray(R.array.lm_server_return_error_msg_cnt);
        }
        return arrErrMsgCnt;
    }

    private static String[] getErrMsgEn(Context context) {
        if (arrErrMsgEn == null) {
            arrErrMsgEn = context.getResources().getStringArray(R.array.lm_server_return_error_msg_en);
        }
        return arrErrMsgEn;
    }

    private static String[] getErrMsgEs(Context context) {
        if (arrErrMsgEs == null) {
            arrErrMsgEs = context.getResources().getStringArray(R.array.lm_server_return_error_msg_es);
        }
        return arrErrMsgEs;
    }

    private static String[] getErrMsgFr(Context context) {
        if (arrErrMsgFr == null) {
            arrErrMsgFr = context.getResources().getStringArray(R.array.lm_server_return_error_msg_fr);
        }
        return arrErrMsgFr;
    }

    private static String[] getErrMsgDe(Context context) {
        if (arrErrMsgDe == null) {
            arrErrMsgDe = context.getResources().getStringArray(R.array.lm_server_return_error_msg_de);
        }
        return arrErrMsgDe;
    }

    private static String[] getErrMsgJa(Context context) {
        if (arrErrMsgJa == null) {
            arrErrMsgJa = context.getResources().getStringArray(R.array.lm_server_return_error_msg_ja);
        }
        return arrErrMsgJa;
    }

    //获取成功提示信息
    private static String[] getSuccessMsgCn(Context context) {
        if (arrSuccessMsgCn == null) {
            arrSuccessMsgCn = context.getResources().getStringArray(R.array.lm_server_return_success_msg_cn);
        }
        return arrSuccessMsgCn;
    }

    private static String[] getSuccessMsgCnt(Context context) {
        if (arrSuccessMsgCnt == null) {
            arrSuccessMsgCnt = context.getResources().getStringArray(R.array.lm_server_return_success_msg_cnt);
        }
        return arrSuccessMsgCnt;
    }

    private static String[] getSuccessMsgEn(Context context) {
        if (arrSuccessMsgEn == null) {
            arrSuccessMsgEn = context.getResources().getStringArray(R.array.lm_server_return_success_msg_en);
        }
        return arrSuccessMsgEn;
    }

    private static String[] getSuccessMsgEs(Context context) {
        if (arrSuccessMsgEs == null) {
            arrSuccessMsgEs = context.getResources().getStringArray(R.array.lm_server_return_success_msg_es);
        }
        return arrSuccessMsgEs;
    }

    private static String[] getSuccessMsgFr(Context context) {
        if (arrSuccessMsgFr == null) {
            arrSuccessMsgFr = context.getResources().getStringArray(R.array.lm_server_return_success_msg_fr);
        }
        return arrSuccessMsgFr;
    }

    private static String[] getSuccessMsgDe(Context context) {
        if (arrSuccessMsgDe == null) {
            arrSuccessMsgDe = context.getResources().getStringArray(R.array.lm_server_return_success_msg_de);
        }
        return arrSuccessMsgDe;
    }

    private static String[] getSuccessMsgJa(Context context) {
        if (arrSuccessMsgJa == null) {
            arrSuccessMsgJa = context.getResources().getStringArray(R.array.lm_server_return_success_msg_ja);
        }
        return arrSuccessMsgJa;
    }

    //显示提示信息
    public static void showServerMessage(Context context, int nCode, String strMsg) {
        String message = "";
        // Code 0 selects the success tables and any other code the error tables; strMsg is the
        // lookup key in both cases.
        if (0 == nCode) {
            message = getSuitableLanguageSuccessMsg(context, nCode, strMsg);
        } else {
            message = getSuitableLanguageErrMsg(context, nCode, strMsg);
        }
        // The toast goes through Utils.showToast, which also works off the main thread by running
        // its own looper.
        Utils.showToast(context, message, Toast.LENGTH_LONG);
    }

    private static int getErrMsgIndex(Context context, String strMsg) {
        // The simplified-Chinese array serves as the key list because the server text is matched
        // against it, whatever the display language.
        String[] arrCn = getErrMsgCn(context);
        return getMatchIndex(arrCn, strMsg);
    }

    private static int getSuccessMsgIndex(Context context, String strMsg) {
        String[] arrCn = getSuccessMsgCn(context);
        return getMatchIndex(arrCn, strMsg);
    }


    //配置多语言
    public static String getSuitableLanguageErrMsg(Context context, int nErrCode, String strErrMsg) {
        String[] arr 		= null;
        Resources resources = context.getResources();            //获得res资源对象
        Configuration config = resources.getConfiguration();     //获得设置对象
        Locale locale = config.locale;

        //简体中文使用默认提示语
        String strLang = Locale.getDefault().getLanguage();

        if (strLang.equals("zh")) {
            String strCountry = Locale.getDefault().getCountry();
            // Simplified Chinese returns the server text unchanged. Any other zh country uses the
            // Cnt array at the matched index.
            if (strCountry.equals("CN")) {
                return strErrMsg;
            } else {
                int index = getErrMsgIndex(context, strErrMsg);
                if (-1 == index) {
                    return strErrMsg;
                } else {
                    arr = getErrMsgCnt(context);
                    return arr[index];
                }
            }
        } else {
            // The index is found before the language is chosen, so an unmatched message returns
            // early for every non-Chinese language.
            int index = getErrMsgIndex(context, strErrMsg);
            if (-1 == index) {
                return strErrMsg;
            }
            if (strLang.equals("es")) {
                arr = getErrMsgEs(context);
            } else if (strLang.equals("fr")) {
                arr = getErrMsgFr(context);
            } else if  (strLang.equals("de")) {
                arr = getErrMsgDe(context);
            } else if  (strLang.equals("ja")) {
                arr = getErrMsgJa(context);
            } else {
                // Any language other than es, fr, de and ja falls back to English. For example,
                // with default locale fr_FR and a message equal to the third Chinese error entry,
                // index is 2 and the French entry at 2 is returned.
                arr = getErrMsgEn(context);
            }
            // arr[index] needs the chosen array to be at least as long as the Chinese one;
            // otherwise an ArrayIndexOutOfBoundsException is thrown.
            return arr[index];
        }
    }

    //配置多语言
    public static String getSuitableLanguageSuccessMsg(Context context, int nCode, String strMsg) {
        // Mirrors getSuitableLanguageErrMsg step for step, using the success arrays and
        // getSuccessMsgIndex.
        String[] arr 		= null;
        Resources resources = context.getResources();            //获得res资源对象
        Configuration config = resources.getConfiguration();     //获得设置对象
        Locale locale = config.locale;

        //简体中文使用默认提示语
        String strLang = Locale.getDefault().getLanguage();

        if (strLang.equals("zh")) {
            String strCountry = Locale.getDefault().getCountry();
            if (strCountry.equals("CN")) {
                return strMsg;
            } else {
                int index = getSuccessMsgIndex(context, strMsg);
                if (-1 == index) {
                    return strMsg;
                } else {
                    arr = getSuccessMsgCnt(context);
                    return arr[index];
                }
            }
        } else {
            int index = getSuccessMsgIndex(context, strMsg);
            if (-1 == index) {
                return strMsg;
            }
            if (strLang.equals("es")) {
                arr = getSuccessMsgEs(context);
            } else if (strLang.equals("fr")) {
                arr = getSuccessMsgFr(context);
            } else if  (strLang.equals("de")) {
                arr = getSuccessMsgDe(context);
            } else if  (strLang.equals("ja")) {
                arr = getSuccessMsgJa(context);
            } else {
                arr = getSuccessMsgEn(context);
            }
            return arr[index];
        }
    }


    /**
     * A linear scan that returns the first index whose entry equals target exactly (compareTo
     * gives 0), or -1. target must be non-null, since String.compareTo throws NullPointerException
     * on null.
     */
    private static int getMatchIndex(String [] arr, String target) {
        int i = 0;
        for (i = 0; i < arr.length; i ++) {
            int result = arr[i].compareTo(target);
            if (0 == result) {
                return i;
            }
        }
        return -1;
    }
}
