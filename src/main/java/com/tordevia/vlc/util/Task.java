package com.tordevia.vlc.util;

import android.os.AsyncTask;

/** <br> 文件描述：TaskUtils 在线程池上执行的异步任务
 */
public abstract class Task<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
}
