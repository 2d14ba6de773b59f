/*
 * Manages a floating overlay window that plays an RTSP stream through a GLSurfaceView.
 * ShowPlayView stores the options, then inflates the view, adds it through the WindowManager and
 * wires the renderer, delete button and drag handling; isShown stops a second add while one is
 * shown. Renderer status codes and button clicks become Handler messages: 1 tears down, 2 asks for
 * a close, 3 shows loading and 4 reports the stream ready. Teardown removes the view, releases the
 * surface on a background thread, sends the camera-off command and clears the static instance, so
 * the next getInstance builds a new window object.
 */
package com.tordevia.vlc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.tordevia.vlc.VLCApplication;
import com.tordevia.vlc.doMain.VlcCallBack;
import com.tordevia.vlc.util.ViewUtils;
import com.tordevia.vlc.util.VlcUtils;

import java.io.File;

public class WindowUtils {
    private static final String LOG_TAG = "WindowUtils";
    /**
     * Shared instance used by getInstance; the close handler clears it only while it still refers
     * to the closing object.
     */
    public static WindowUtils windowUtils;
    Context context;

    private View mView = null;
    private WindowManager mWindowManager = null;
    private Context mContext = null;
    /**
     * Keeps showPopupWindow from adding the view twice; set on show and reset only by closeWindow.
     */
    public Boolean isShown= false;
    private RtspSurfaceRender mRender;
    private GLSurfaceView mSurfaceView;
    private View mLoadingView;
    private ImageView vlc_default_bg;
    private int mVideoHeight;
    private int mVideoWidth;
    private ImageView deleteImage;
    ViewUtils viewUtils;
    LayoutParams params;
    boolean isDrag;
    boolean isShowDelete;
    /**
     * Window geometry as {x, y, width, height}; showPopupWindow reads indices 0 to 3 directly.
     */
    int[] ints;
    int number;

    int width;
    int height;
    String path;
    VlcCallBack vlcCallBack = null;

    /**
     * Lazily creates the shared instance and otherwise returns the existing one unchanged.
     */
    public static WindowUtils getInstance() {
        if (windowUtils == null) {
            windowUtils = new WindowUtils();
        }
        LogMgr.d("vlc getInstance态码1");
        return windowUtils;
    }

    /**
     * Always replaces the current instance: closeWindow only queues the old one's teardown, and
     * when its message 1 runs, its check against windowUtils fails, so the new instance is kept.
     */
    public static WindowUtils getWindowUtils() {
        if (windowUtils != null) {
            windowUtils.closeWindow();
            windowUtils = null;
        }
        windowUtils = new WindowUtils();
        LogMgr.d("vlc getInstance态码2");
        return windowUtils;
    }
    public void ShowPlayView(Context context, String path, boolean isShowDelete, boolean isDrag, VlcCallBack vlcCallBack, int... ints) {
        // With no geometry given, the window defaults to x 0, y 0, width 200 and height 300.
        if(ints.length==0){
            ints = new int[]{0,0,200,300};
        }
        number = 4;
        this.context = context;
        this.path = path;
        this.isShowDelete = isShowDelete;
        this.isDrag = isDrag;
        this.ints = ints;
        this.vlcCallBack = vlcCallBack;
        LogMgr.d("vlc ShowPlayView");
        // The fields must be set before this call, because setUpView reads isDrag to choose the
        // layout and initSurface reads path and ints.
        showPopupWindow(context);

        // width and height are stored only after the window is built, so on a first show the
        // width/height check in showPopupWindow sees 0 and is skipped.
        if(ints != null && ints.length == 4){
            height = ints[3];
            width = ints[2];
        }
        // viewUtils is created in initSurface during a show; it receives these params and the
        // window manager so that drags move this window.
        initDrag(params);


    }
    /**
     * Rebuilds the params with the same type, flags, format and top-left gravity as
     * showPopupWindow and applies them only when the view and window manager exist. The width and
     * height fields change only when both are non-zero, e.g. (10, 20, 0, 0) sets params to size 0
     * but keeps the stored size.
     */
    public void updateViewLayout(final int x, final int y, final int width, final int height) {
        if(params == null){
            params = new LayoutParams();
        }
        params.type = LayoutParams.TYPE_PHONE;
        params.flags = LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.RGBA_8888;
        params.width = width;
        params.height = height;
        params.x = x;
        params.y = y;

        if (width != 0 && height != 0) {
            this.width = width;
            this.height = height;
        }

        params.gravity = Gravity.LEFT | Gravity.TOP;
        // 更新悬浮窗控件布局
        if (mView!=null&&mWindowManager!=null) {
            mWindowManager.updateViewLayout(mView, params);
        }
    }

    private void showPopupWindow(Context context) {

        // 获取应用的Context
        if (isShown) {
            Log.i(LOG_TAG, "return cause already shown");
        } else {
            isShown= true;
            // The window manager comes from the application context, while setUpView inflates with
            // the caller's context.
            mContext = context.getApplicationContext();
            // Removes a view left from an earlier show before a fresh window manager and new
            // params are created.
            if(mWindowManager!=null&&mView!=null){
                mWindowManager.removeView(mView);
                mWindowManager = null;
            }
            mWindowManager = (WindowManager) mContext.getSystemService(
                    Context.WINDOW_SERVICE);
            params = new WindowManager.LayoutParams();
            mView = setUpView(context, params);
// 类型
            params.type = LayoutParams.TYPE_PHONE;
// 设置flag
            params.flags = LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | LayoutParams.FLAG_NOT_FOCUSABLE;
// 不设置这个弹出框的透明遮罩显示为黑色
            params.format = PixelFormat.RGBA_8888;

            if (width != 0 && height != 0) {
                width = ints[2];
                height = ints[3];
            }
            //设置坐标
            params.x = ints[0];
            params.y = ints[1];
            //设置宽高
            params.width = ints[2];
            params.height = ints[3];
            // 设置显示的模式
            params.gravity = Gravity.LEFT | Gravity.TOP;

            LogMgr.d("vlc  setUpView  view   2");
            // initView runs only when inflation produced a view, and only after addView has
            // attached it.
            if (mView != null) {
                mWindowManager.addView(mView, params);
                LogMgr.d("vlc  setUpView  view   3 path"+path);

                initView();
            }
        }


    }
    private void initDrag(final LayoutParams params) {
        viewUtils.onWindowMove(params,mWindowManager,vlcCallBack);
    }
    /**
     * Order matters: initSurface creates viewUtils and the renderer, and initDeleteIamge must run
     * before setDeleteState, which reads deleteImage.
     */
    private void initView() {
        initUrl();
        initSurface();
        initDeleteIamge();
        setDeleteState(isShowDelete);

        mView.setFocusableInTouchMode(true);
        mView.setFocusable(true);
    }
    private void initUrl() {

    }
    /**
     * Both layouts are looked up by resource name and inflated without a parent, because the view
     * is added directly to the window manager.
     */
    private View setUpView(final Context context, LayoutParams params) {

        LogMgr.d("vlc  setUpView");
        View view;
        if(isDrag){
            view = LayoutInflater.from(context).inflate(Utils.getResourceIdByName("R.layout.activity_video_move_vlc"), null);

        }else {
            view = LayoutInflater.from(context).inflate(Utils.getResourceIdByName("R.layout.activity_video_vlc"), null);
        }
        if (view != null) {
            LogMgr.d("vlc  setUpView  view");
        }

        return view;
    }
    /**
     * Binds the surface and loading views, creates viewUtils, starts the renderer through
     * openRtsp, and only then registers the status-code and capture listeners on that new
     * renderer.
     */
    private void initSurface() {
        mSurfaceView = (GLSurfaceView) mView.findViewById(Utils.getResourceIdByName("R.id.video"));
        mLoadingView =  mView.findViewById(Utils.getResourceIdByName("R.id.video_loading"));
        viewUtils = new ViewUtils(context,isDrag,mView);

        openRtsp();
        mRender.codeCallbackListening(new RtspSurfaceRender.CodeCallback() {
            @Override
            public void code(int code) {
                LogMgr.d("play --Vlc-->" + code);

                // Code 266 closes the window. Codes 258 and 260 go
                // through the handler, so their view changes run on the handler's thread.
                if (code == 266) {
                    //播放停止了 直接关闭
                    if(vlcCallBack!=null){
                        vlcCallBack.failure("播放异常，请尝试重新打开");
                    }
                    // closeWindow resets isShown and queues message 1; the view itself is removed
                    // by the handler.
                    closeWindow();
                } else if (code == 258) {
                    handler.sendEmptyMessage(3);

                } else if (code == 260) {
                    //数据接收成功，才把初始窗口弹出
                    handler.sendEmptyMessage(4);
                }
            }
        });
        mRender.capture(new RtspSurfaceRender.CaptureCallback() {
            @Override
            public void onCapture(File path, Bitmap bmp) {

                // A capture reaches the callback only when the renderer produced a file; a null
                // path is dropped.
                if(vlcCallBack!=null&&null!=path){
                    vlcCallBack.onCapture(path.getAbsolutePath(),bmp);
                }
            }
        });
        //设置拖动事件
        viewUtils.setSurfaceView(mSurfaceView,ints);
    }

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that built this object.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogMgr.d("vlc hidePopupWindow");
            // Message 1 is the full teardown: detach the view if attached, release the renderer
            // off this thread, notify the callback, then clear the static context and instance.
            if (msg.what == 1) {


                if (mWindowManager != null && mView != null && mView.getParent() != null) {
                    mWindowManager.removeView(mView);
                }
                // closeSurface is synchronized, so two overlapping teardowns of one window run it
                // one after the other.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        closeSurface();
                    }
                }).start();
                if(vlcCallBack!=null){
                    vlcCallBack.onCloseWindow();
                }
                VLCApplication.context = null;
                // Clearing the static (while it still holds this window) makes the next getInstance
                // build a fresh window object.
                if (windowUtils == WindowUtils.this) {
                    windowUtils = null;
                }
                context = null;


            } else if(msg.what == 2){
                // Message 2 goes through closeWindow, so isShown is reset before the teardown
                // message is queued.
                closeWindow();

            }else if(msg.what == 3){
                showLoading();
            }else if(msg.what == 4){
                //数据接收成功 弹出初始窗口

               if(vlcCallBack!=null){
                   vlcCallBack.succeed();
               }
                hideLoading();

            }
        }
    };

    private void openRtsp() {
        try {
            // Blocks the calling thread for 200 ms before the GL surface is configured.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The client version has to be set before setRenderer, which GLSurfaceView accepts only
        // once per view.
        mSurfaceView.setEGLContextClientVersion(3);//表明当前使用的为 OpenGl ES3

        mRender = new RtspSurfaceRender(mSurfaceView);
        mRender.setRtspUrl(path);


        // setRenderMode may only follow setRenderer; in WHEN_DIRTY mode frames are drawn only
        // after requestRender.
        mSurfaceView.setRenderer(mRender);
        // 设置渲染模式
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);


    }
    /**
     * Only flags a pending capture; the image arrives later through the onCapture listener set in
     * initSurface, and nothing happens before a renderer exists.
     */
    public void capture() {
        if (mRender != null) {
            mRender.setmCapturePending(true);
        }
    }
    private void initDeleteIamge() {

        deleteImage = (ImageView) mView.findViewById(Utils.getResourceIdByName("R.id.vlc_delete"));
        // Clicking sends message 1 straight to the handler and leaves isShown unchanged; the next
        // getInstance still builds a new instance because that message clears the static field.
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(1);
            }
        });
        deleteImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogMgr.d("setOnTouchListener----->deleteImage");
                // Returning false leaves the touch unconsumed, so the click listener still fires.
                return false;
            }
        });
    }
    private void setDeleteState(boolean isShowImage) {
        if (isShowImage) {
            deleteImage.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no layout space.
            deleteImage.setVisibility(View.GONE);
        }
    }
    private void showLoading(){
        mLoadingView.setVisibility(View.VISIBLE);

    }
    private void hideLoading(){
        mLoadingView.setVisibility(View.GONE);

    }

    public void closeWindow(){

        isShown = false;
        LogMgr.d("vlc closeWindow");
        // isShown is reset at once, while the view removal waits until the handler processes
        // message 1.
        handler.sendEmptyMessage(1);

    }

    /**
     * Stops the renderer, drops the surface's drawing cache and sends the camera-off UDP command;
     * the null checks cover a close before the surface was set up.
     */
    private synchronized void closeSurface(){
        if (mRender != null) {
            mRender.onSurfaceDestoryed();
        }

        if(mSurfaceView!=null){
            mSurfaceView.destroyDrawingCache();
        }

        VlcUtils.closeCamera();

    }

}
