/*
 * Gathers timestamped lines per tag and, when that tag's trace ends, emits the whole block at INFO
 * through GalaLogManager and to an optional listener. Every public call only queues work on one
 * lazily started HandlerThread, so the per-tag buffers and the set of pending timeouts are used on
 * that thread alone, in call order. traceEndWithTimeout registers a Data key and schedules a
 * delayed end, which ends the tag with a timeout note if the key is still there;
 * removeTraceEndMessage cancels it by removing an equal key first.
 */
package com.rendario.galabasesdk.utils.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 将零散的日志信息按Tag填充在一起，通常用于客户端作为一个整体性任务的日志输出
 */
public class TraceLogManager {

    public interface OnTraceEndListener {
        void onTraceEnd(String tag, String result);
    }

    /**
     * Read on the trace thread each time a trace ends, so a listener set later applies to ends
     * handled later.
     */
    private static OnTraceEndListener sListener = null;

    public static void setOnTraceEndListener(OnTraceEndListener listener) {
        sListener = listener;
    }

    /**
     * 记录每个Tag的日志
     */
    private static final Map<String, StringBuilder> MAP = new HashMap<>();

    /**
     * 时间格式
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    /**
     * TraceThread
     */
    private final static HandlerThread traceThread;
    static {
        // Created here but started only by the first getTraceHandler call.
        traceThread = new HandlerThread("traceThread");
    }

    /**
     * 记录添加过来的Data
     */
    private static final Set<Data> DATA_SET = new HashSet<>();

    /**
     * MSG类型
     */
    private static final int MSG_TRACE_END = 1;
    private static final int MSG_ADD_DATA = 2;
    private static final int MSG_REMOVE_DATA = 3;

	/**
	 * 默认超时时间
	 */
	private static final long DEFAULT_TRACE_END_DELAY_MILLIS = 2 * 60 * 1000;

    private final static Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;
            Object obj = msg.obj;
            if (obj instanceof Data) {
                Data data = (Data)obj;
                switch (msg.what) {
                    case MSG_TRACE_END:
                        // remove returns false when removeTraceEndMessage already cancelled this
                        // key or a timeout for an equal key already fired, and the timeout then
                        // does nothing.
                        if (DATA_SET.remove(data)) {
                            String tag = data.tag;
                            doTrace(tag, "Timeout! Method traceEnd has not been called.");
                            doTrace(tag, "extra: " + data.extra);
                            // The two notes are appended first, so the emitted block ends with the
                            // timeout reason and the extra.
                            doTraceEnd(tag);
                        }
                        break;
                    case MSG_ADD_DATA:
                        DATA_SET.add(data);
                        break;
                    case MSG_REMOVE_DATA:
                        DATA_SET.remove(data);
                        break;
                    default:
                        result = false;
                        break;
                }
            } else {
                result = false;
            }
            return result;
        }
    };

    /**
     * @param tag
     *            用于记录/区分不同日志
     * @param message
     *            trace日志内容
     */
    public static void trace(final String tag, final String message) {
        Handler traceHandler = getTraceHandler();
        // Posted Runnables skip CALLBACK and run directly on the trace thread.
        traceHandler.post(new Runnable() {
            public void run() {
                doTrace(tag, message);
            }
        });
    }

    /**
     * 记录日志结束<br>
     * PS.在某些情况下，输入的tag可能在之前没有trace过，这时候将不会有任何输出
     *
     * @param tag
     *            输入trace日志输出时，使用的tag
     */
    public static void traceEnd(final String tag) {
        Handler traceHandler = getTraceHandler();
        traceHandler.post(new Runnable() {
            public void run() {
                doTraceEnd(tag);
            }
        });
    }

    /**
     * 记录日志最后一条，并且掉用traceEnd
     *
     * @param tag
     *            用于记录/区分不同日志
     * @param message
     *            记录日志最后一条
     */
    public static void traceThenEnd(final String tag, final String message) {
        Handler traceHandler = getTraceHandler();
        traceHandler.post(new Runnable() {
            public void run() {
                doTrace(tag, message);
                // Both steps run in one task, so no other queued trace for the tag can come
                // between the last line and the end.
                doTraceEnd(tag);
            }
        });
    }

    /**
     * 结束传入TAG的日志<br>
     * PS.<br>
     * 因为trace end可能会因为某些异常没有被调用，所以需要trace end超时机制<br>
     * 采用{@link Handler#sendMessageDelayed(android.os.Message, long)}实现定时任务<br>
     *
     * @param tag
     *            用于trace日志的Tag
     * @param extra
     *            其他补充信息，会在日志中打印出来
     */
	public static void traceEndWithTimeout(String tag, String extra) {
		traceEndWithTimeout(tag, extra, DEFAULT_TRACE_END_DELAY_MILLIS);
	}

	/**
	 * 结束传入TAG的日志<br>
	 * @param tag
	 * 	用于trace日志的Tag
	 * @param extra
	 * 	其他补充信息，会在日志中打印出来
	 * @param delayMillis
	 * 	多久后自动结束该TAG的日志
	 */
	public static void traceEndWithTimeout(String tag, String extra, long delayMillis) {
		Handler traceHandler = getTraceHandler();

		// Data compares by tag and extra, so later calls with the same pair refer to this timeout.
		Data data = new Data(tag, extra);

		// 加入到下次执行的任务列表中
		Message msg = Message.obtain();
		msg.what = MSG_ADD_DATA;
		msg.obj = data;
		// The add is queued before the delayed end, so the key is in DATA_SET when the end is
		// handled.
		traceHandler.sendMessage(msg);

		// 发送延迟执行的消息
		msg = Message.obtain();
		msg.what = MSG_TRACE_END;
		msg.obj = data;
		// This message stays queued even after a cancel; cancelling works only by taking the key
		// out of DATA_SET.
		traceHandler.sendMessageDelayed(msg, delayMillis);
	}

    /**
     * 如果传入的TAG被traceEndWithTimeout过，则移除上次的任务
     *
     * @param tag
     *            用于trace日志的Tag
     * @param extra
     *            其他补充信息
     */
    public static void removeTraceEndMessage(String tag, String extra) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOVE_DATA;
        // A new Data equal to the one traceEndWithTimeout registered; with a different extra
        // nothing is removed and the timeout still fires.
        msg.obj = new Data(tag, extra);

        Handler traceHandler = getTraceHandler();
        traceHandler.sendMessage(msg);
    }

    private static void doTrace(String tag, String message) {
        StringBuilder stringBuilder = MAP.get(tag);
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder();
            MAP.put(tag, stringBuilder);
        }
        // The shared SimpleDateFormat is used only on the trace thread, so it is never formatted
        // from two threads at once.
        String time = dateFormat.format(new Date());
        stringBuilder.append(time).append(' ').append(message).append('\n');
    }

    private static void doTraceEnd(String tag) {
        StringBuilder stringBuilder = MAP.get(tag);
        // A tag with no lines since its last end emits nothing, so a repeated traceEnd does
        // nothing.
        if (stringBuilder != null && stringBuilder.length() > 0) {
            String result = stringBuilder.toString();
            // The buffer is emptied but kept in MAP, so the next trace of the tag reuses it for a
            // new block.
            stringBuilder.setLength(0);
            // LogI checks GalaLogManager's switch, so with logging off nothing reaches logcat, but
            // the listener still receives the block.
            GalaLogManager.LogI(result);
            dispatchToListener(tag, result);
        }
    }

	private static final String SEPARATOR = "{#}";

	private static String getCombineString(String tag, String extra) {
		if (TextUtils.isEmpty(extra)) {
			return tag;
		}
		return tag + SEPARATOR + extra;
	}

	private static void dispatchToListener(String tag, String result) {
        OnTraceEndListener listener = sListener;
        if (null != listener) {
            listener.onTraceEnd(tag, result);
        }
    }

    private volatile static Handler traceHandler = null;

    private static Handler getTraceHandler() {
        if (null == traceHandler) {
            synchronized (TraceLogManager.class) {
                if (null == traceHandler) {
                    // Started once under the class lock; getLooper blocks until the thread's
                    // Looper is ready.
                    traceThread.start();
                    traceHandler = new Handler(traceThread.getLooper(), CALLBACK);
                }
            }
        }
        return traceHandler;
    }

    private static class Data {
        String tag;
        String extra;

        Data(String tag, String extra) {
            this.tag = tag;
            this.extra = extra;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof Data) {
                Data other = (Data)obj;
                if (Objects.equals(this.tag, other.tag)) {
                    if (Objects.equals(this.extra, other.extra)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // XOR of the two hashes agrees with equals, which compares the same two fields and
            // allows null.
            return Objects.hashCode(this.tag) ^ Objects.hashCode(this.extra);
        }
    }

}
