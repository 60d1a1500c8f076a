/*
 * Turns OkHttp's Callback into calls on a ResponseCallback taken from a ResposeDataHandle,
 * delivering every outcome on the main looper through mDeliveryHandler. onFailure maps the
 * IOException to an OkHttpException code and a localized message. onResponse reads the whole body
 * before posting. handleResponse then treats status 9999 as a throttled request and an empty body
 * as a failure. It passes raw bytes when no class is set; otherwise it deserializes with
 * ParserHelper and lets the message's getRet value choose between onSuccess and onFailure.
 */
package com.norlelor.okhttp.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norlelor.okhttp.R;
import com.norlelor.protobuf.parser.pb.ParserHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * 描述：自定义Callback类(处理PB网络请求)
 */

public class CommonPbCallback<T> implements Callback {

    /**
     * Matches the status code that RequetInterceptor gives its synthetic response for a repeated
     * request.
     */
    public static final int CODE_BUSY = 9999;
    protected final String NETWORK_MSG = "请求失败";
    protected final String PB_MSG = "解析失败";
    protected final String NETWORK_BUSY = "频繁请求";
    protected final int NETWORK_ERROR = -1;//网络不可用
    protected final int JSON_ERROR = -2;//解析错误
    protected final int OTHER_ERROR = -3;//错误
    protected final int TIMEOUT_ERROR = -4;//请求超时
    /**
     * 由于需要将子线程切换到主线程，所以使用handler
     */
    private Handler mDeliveryHandler;
    private ResponseCallback mListener;
    private Class<T> mClass;

    public CommonPbCallback(ResposeDataHandle handle) {
        mListener = handle.mListener;
        // mClass may be null, and handleResponse then hands the raw bytes to the listener.
        mClass = handle.mClass;
        mDeliveryHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onFailure(Call call, final IOException e) {

        Log.e("GalaLogManager-Okhttp", "网络请求失败=" + e.getMessage());
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                // The checks run in this order, so while offline every failure, a timeout
                // included, is reported as NETWORK_ERROR. An online failure that is neither a
                // timeout nor a ConnectException keeps the exception's own message.
                if(!HttpsUtils.isConnected(GalaContext.applicationContext)){
                    mListener.onFailure(new OkHttpException(NETWORK_ERROR, GalaContext.applicationContext.getResources().getString(R.string.gala_network_error)));
                    return;
                }
                if(e instanceof SocketTimeoutException){//判断超时异常
                    mListener.onFailure(new OkHttpException(TIMEOUT_ERROR, GalaContext.applicationContext.getResources().getString(R.string.gala_network_timeout)));
                    return;

                }
                if(e instanceof ConnectException){//判断连接server失败
                    mListener.onFailure(new OkHttpException(OTHER_ERROR, GalaContext.applicationContext.getResources().getString(R.string.gala_network_failed)));
                    return;
                }
                mListener.onFailure(new OkHttpException(NETWORK_ERROR, e.getMessage()));
            }
        });
    }

    @Override
    public void onResponse(final Call call, Response response) throws IOException {
        final byte[] result;
        try {
            // The body is read before posting, so the main thread only works on bytes; a read
            // error takes the same path as a network failure.
            result = response.body().bytes();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        final int code = response.code();
        final String requesturl = "" + call.request().url();
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                handleResponse(result, code, requesturl);
            }
        });

    }


    private void handleResponse(byte[] response, int code, final String url) {
        //请求过于频繁
        if (code == CODE_BUSY) {
            if (GalaContext.mainActivityContext != null) {
                mListener.onFailure(new OkHttpException(code,
                        GalaContext.mainActivityContext.getString(R.string.gala_network_frequent)));
            } else {
                mListener.onFailure(new OkHttpException(code,
                        "Frequent Requests"));
            }
            return;
        }

        if (response.length <= 0) {
            mListener.onFailure(new OkHttpException(NETWORK_ERROR, NETWORK_MSG));
            return;
        }

        try {
            if (mClass == null) {
                mListener.onSuccess(response);
            } else {
                // The value -999 stays when deserializing or the reflective getRet call throws, so
                // such a body is reported through onFailure with code -999. mClass needs a public
                // no-argument getRet whose result casts to Integer.
                int ret = -999;
                T obj = null;
                try {
                    ParserHelper<T> helper = new ParserHelper(mClass);
                    obj = helper.deserialize(response);
                    Method method=mClass.getMethod("getRet");
                    ret = (Integer) method.invoke(obj);
                    GalaLogManager.LogD("网络回包："+obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only ret 0 or -1 counts as success; for example, getRet returning 3 gives
                // onFailure(new OkHttpException(3, "3")).
                if (ret == 0 || ret == -1) {
                    if (obj == null) {
                        mListener.onFailure(new OkHttpException(ret,
                                ret + ""));
                        Log.w("GalaLogManager-Okhttp", "onResponse处理失败\nurl:" + url + "\n返回码：" + ret);
                    } else {
                        mListener.onSuccess(obj);
                    }
                } else {
                    mListener.onFailure(new OkHttpException(ret,
                            ret + ""));
                    Log.w("GalaLogManager-Okhttp", "onResponse处理失败\nurl:" + url + "\n返回码：" + ret);
                }
            }
        } catch (Exception e) {
            //回包处理异常
            e.printStackTrace();
            // This outer catch also covers exceptions thrown by the listener's own onSuccess,
            // which are then reported through onFailure with OTHER_ERROR.
            mListener.onFailure(new OkHttpException(OTHER_ERROR, e.getMessage()));
            Log.e("GalaLogManager-Okhttp", "onResponse处理失败=" + e.getMessage());
        }

    }


}
