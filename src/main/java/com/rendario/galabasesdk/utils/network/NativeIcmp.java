/*
 * Runs an MTR (a traceroute-style probe) through a native library, with each run wrapped in a
 * one-shot MtrTask. A run first checks its input, the device ABI and the library load. It then
 * registers the task in a shared set capped at four, which gives it a native task id, resolves the
 * host and calls nativeMtr. Once registered, the task is unregistered in a finally block. Expected
 * failures and cancellations come back as JSON strings built by NativeIcmpJson rather than as
 * exceptions. Cancellation can arrive from other threads through cancel() or cancelAll(). It sets
 * a flag, aborts any pending DNS wait and cancels the native task.
 */
package com.rendario.galabasesdk.utils.network;

import android.net.DnsResolver;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class NativeIcmp {

    private static final int MIN_API = 21;
    /**
     * At most this many tasks can be registered at once. A fifth concurrent run() gets
     * TOO_MANY_ACTIVE_TASKS.
     */
    private static final int MAX_ACTIVE_TASKS = 4;
    /**
     * Api29Resolver waits this long for a DNS answer before it cancels the query and reports
     * DNS_TIMEOUT.
     */
    private static final long DNS_TIMEOUT_MS = 5_000L;
    /**
     * Guards ACTIVE_TASKS together with the native begin, end and cancel-all calls that are paired
     * with it.
     */
    private static final Object TASK_LOCK = new Object();
    /**
     * Holds the tasks between a successful register() and unregister(). cancelAll() flags each of
     * them.
     */
    private static final Set<MtrTask> ACTIVE_TASKS = new HashSet<>();

    private NativeIcmp() {
    }

    /**
     * A blocking shortcut that builds a task and runs it on the calling thread. No reference to
     * the task escapes, so this run can only be stopped through cancelAll().
     */
    public static String mtr(String host, int maxTtl, int rounds, int roundDurationMs) {
        return createMtrTask(host, maxTtl, rounds, roundDurationMs).run();
    }

    /**
     * Arguments are clamped by Config.normalize. Nothing runs until run() is called, so the caller
     * can keep the task and cancel it from another thread.
     */
    public static MtrTask createMtrTask(String host, int maxTtl, int rounds, int roundDurationMs) {
        return new MtrTask(host, Config.normalize(maxTtl, rounds, roundDurationMs));
    }

    /**
     * Cancels all native tasks with one call when the library is loaded, then flags each
     * registered Java task. Flags are set while TASK_LOCK is held. Waking each task, which cancels
     * its DNS wait and native task, happens after the lock is released.
     */
    public static void cancelAll() {
        List<MtrTask> snapshot;
        synchronized (TASK_LOCK) {
            if (NativeLoader.isLoaded()) {
                try {
                    nativeCancelAll();
                } catch (UnsatisfiedLinkError | RuntimeException | OutOfMemoryError ignored) {
                    // Registered tasks are still marked as cancelled below.
                }
            }
            // The copy lets the second loop run without TASK_LOCK while other tasks register or
            // unregister and change the set.
            snapshot = new ArrayList<>(ACTIVE_TASKS);
            for (MtrTask task : snapshot) {
                task.markCancelled();
            }
        }
        for (MtrTask task : snapshot) {
            task.wakeCancellation();
        }
    }

    private static Resolution resolve(String host, MtrTask task) {
        if (task.cancelled.get()) {
            return Resolution.cancelled(null);
        }
        if (isIpv4Literal(host)) {
            return Resolution.success(host, "numeric-ip");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Api29Resolver.resolve(host, task);
        }
        return Resolution.success(null, "native-getaddrinfo");
    }

    /**
     * Zero or a negative value means the default, and positive values are capped at maximum. With
     * default 1 and maximum 10, rounds of -3 becomes 1 and 25 becomes 10.
     */
    private static int normalizePositive(int value, int defaultValue, int maximum) {
        return value <= 0 ? defaultValue : Math.min(value, maximum);
    }

    /**
     * Maps a failure kind to the error code written into the JSON result. FAILURE falls to the
     * default branch.
     */
    private static String dnsErrorCode(DnsFailureKind kind) {
        switch (kind) {
            case TIMEOUT:
                return "DNS_TIMEOUT";
            case NO_IPV4:
                return "DNS_NO_IPV4";
            default:
                return "DNS_FAILURE";
        }
    }

    private static boolean isIpv4Literal(String host) {
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // The 3-character cap keeps value small enough that it cannot overflow. "999" still
            // fails the 255 check below.
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            int value = 0;
            for (int index = 0; index < part.length(); index++) {
                char character = part.charAt(index);
                if (character < '0' || character > '9') {
                    return false;
                }
                value = value * 10 + (character - '0');
            }
            if (value > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if any ABI the device lists is 32-bit or 64-bit ARM. A device listing only other ABIs
     * is refused with UNSUPPORTED_ABI before the library is loaded.
     */
    private static boolean supportsCurrentAbi() {
        for (String abi : Build.SUPPORTED_ABIS) {
            String lowercase = abi.toLowerCase(Locale.US);
            if ("armeabi-v7a".equals(lowercase) || "arm64-v8a".equals(lowercase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the exception's class name, so error messages in the JSON are never null or
     * empty.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isEmpty() ? throwable.getClass().getName() : message;
    }

    /**
     * Gives the milliseconds since startMs on the elapsedRealtime clock, clamped at zero and
     * returned as a double for totalCostMs.
     */
    private static double elapsedSince(long startMs) {
        return Math.max(0L, SystemClock.elapsedRealtime() - startMs);
    }

    /**
     * Internal DNS failure categories, which dnsErrorCode turns into result codes.
     */
    private enum DnsFailureKind {
        TIMEOUT,
        NO_IPV4,
        FAILURE
    }

    /**
     * A one-shot native MTR task. {@link #run()} is valid only once; {@link #cancel()} may be
     * called from another thread.
     */
    public static final class MtrTask {

        private final String host;
        private final Config config;
        /**
         * Set by the first run() call. Any later call returns TASK_ALREADY_STARTED without doing
         * any work.
         */
        private final AtomicBoolean runStarted = new AtomicBoolean(false);
        /**
         * Set by cancel() or cancelAll() and never cleared. run() and the resolver check it
         * between steps.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        /**
         * Positive only between a successful nativeBeginTask and unregister(). A value of zero or
         * less means there is no native task to cancel. It is volatile because cancel() reads it
         * from other threads.
         */
        private volatile long nativeTaskId;
        /**
         * Published by attachDns during an API 29+ lookup, so that wakeCancellation on another
         * thread can abort the query and release the waiting run().
         */
        private volatile CancellationSignal dnsSignal;
        private volatile CountDownLatch dnsLatch;

        private MtrTask(String host, Config config) {
            this.host = host;
            this.config = config;
        }

        /**
         * Runs the whole MTR on the calling thread and returns nativeMtr's string or an error or
         * cancelled document. The cheap checks (reuse, an earlier cancel, a null host, the ABI,
         * the library load) come before register(), so failing them needs no cleanup.
         */
        public String run() {
            long startedAt = SystemClock.elapsedRealtime();
            // Checked before everything else, including the null host, so a second call never
            // touches the registry or any native state.
            if (!runStarted.compareAndSet(false, true)) {
                return NativeIcmpJson.error(
                    host, null, "input", "TASK_ALREADY_STARTED",
                    "MtrTask.run() may only be called once", config, elapsedSince(startedAt)
                );
            }
            // A task cancelled before run() returns "cancelled" without loading the library or
            // registering.
            if (cancelled.get()) {
                return NativeIcmpJson.cancelled(host, null, config, elapsedSince(startedAt));
            }
            if (host == null) {
                return NativeIcmpJson.error(
                    null, null, "input", "HOST_NULL", "host must not be null",
                    config, elapsedSince(startedAt)
                );
            }
            if (!supportsCurrentAbi()) {
                return NativeIcmpJson.error(
                    host, null, "environment", "UNSUPPORTED_ABI",
                    "Native ICMP supports armeabi-v7a and arm64-v8a", config, elapsedSince(startedAt)
                );
            }

            NativeLoader.LoadResult load = NativeLoader.ensureLoaded();
            if (!load.loaded) {
                return NativeIcmpJson.error(
                    host, null, "environment", "NATIVE_LOAD_FAILED", load.message,
                    config, elapsedSince(startedAt)
                );
            }

            // Returns null on success or an error code. Only TOO_MANY_ACTIVE_TASKS is reported at
            // the "environment" stage. A native id failure is reported at the "native" stage.
            String registrationError = register();
            if (registrationError != null) {
                boolean limit = "TOO_MANY_ACTIVE_TASKS".equals(registrationError);
                return NativeIcmpJson.error(
                    host, null, limit ? "environment" : "native", registrationError,
                    limit ? "active MTR task limit reached" : "failed to register native MTR task",
                    config, elapsedSince(startedAt)
                );
            }

            try {
                // A cancel may have arrived between the earlier check and registration, so the
                // flag is checked again before the DNS work starts.
                if (cancelled.get()) {
                    cancelNativeTaskIfStarted();
                    return NativeIcmpJson.cancelled(host, null, config, elapsedSince(startedAt));
                }

                Resolution resolution = resolve(host, this);
                // Either the resolver saw the cancel, or the cancel came just after resolution.
                // Both are reported as cancelled, with the resolver tag when one is known.
                if (resolution.cancelled || cancelled.get()) {
                    cancelNativeTaskIfStarted();
                    return NativeIcmpJson.cancelled(host, resolution.resolver, config, elapsedSince(startedAt));
                }
                // A non-null errorMessage marks a DNS failure. Its code is DNS_TIMEOUT,
                // DNS_NO_IPV4 or DNS_FAILURE.
                if (resolution.errorMessage != null) {
                    return NativeIcmpJson.error(
                        host, resolution.resolver, "dns", resolution.errorCode, resolution.errorMessage,
                        config, elapsedSince(startedAt)
                    );
                }

                String json;
                try {
                    // A blocking native call. It receives the registered task id, which is the
                    // same id a cancel passes to nativeCancelTask.
                    json = nativeMtr(
                        host, resolution.ip, resolution.resolver,
                        config.maxTtl, config.rounds, config.roundDurationMs, nativeTaskId
                    );
                } catch (UnsatisfiedLinkError | RuntimeException | OutOfMemoryError error) {
                    return NativeIcmpJson.error(
                        host, resolution.resolver, "native", "NATIVE_CALL_FAILED",
                        safeMessage(error), config, elapsedSince(startedAt)
                    );
                }
                // A null or whitespace-only reply becomes NATIVE_EMPTY_RESULT. Any other string is
                // returned unchecked.
                if (json == null || json.trim().isEmpty()) {
                    return NativeIcmpJson.error(
                        host, resolution.resolver, "native", "NATIVE_EMPTY_RESULT",
                        "native MTR returned an empty result", config, elapsedSince(startedAt)
                    );
                }
                return json;
            } finally {
                // Runs on every exit after a successful registration, including cancel and error
                // returns, and frees a slot for other tasks.
                unregister();
            }
        }

        /**
         * Can be called from any thread and more than once. It sets the flag and then wakes the
         * task. A cancel before run() makes run() return cancelled straight away.
         */
        public void cancel() {
            markCancelled();
            wakeCancellation();
        }

        /**
         * Under TASK_LOCK, refuses when four tasks are active, gets a positive native id and adds
         * the task to ACTIVE_TASKS. A cancel() that ran just before this saw no native id and
         * cancelled nothing natively. That is why the flag is checked again once the id exists.
         */
        private String register() {
            synchronized (TASK_LOCK) {
                if (ACTIVE_TASKS.size() >= MAX_ACTIVE_TASKS) {
                    return "TOO_MANY_ACTIVE_TASKS";
                }
                try {
                    nativeTaskId = nativeBeginTask();
                } catch (UnsatisfiedLinkError | RuntimeException | OutOfMemoryError ignored) {
                    return "NATIVE_CALL_FAILED";
                }
                // Zero or a negative id counts as failure. nativeTaskId keeps that value, and
                // cancelNativeTaskIfStarted treats it as no task.
                if (nativeTaskId <= 0L) {
                    return "NATIVE_CALL_FAILED";
                }
                ACTIVE_TASKS.add(this);
                if (cancelled.get()) {
                    cancelNativeTaskIfStarted();
                }
                return null;
            }
        }

        /**
         * Removes the task and ends its native id under the lock. nativeTaskId is reset to 0
         * first, so a cancel that reads the field afterwards skips the native call.
         */
        private void unregister() {
            synchronized (TASK_LOCK) {
                ACTIVE_TASKS.remove(this);
                long id = nativeTaskId;
                nativeTaskId = 0L;
                if (id > 0L && NativeLoader.isLoaded()) {
                    try {
                        nativeEndTask(id);
                    } catch (UnsatisfiedLinkError | RuntimeException | OutOfMemoryError ignored) {
                        // Teardown failures are ignored.
                    }
                }
            }
            // Clears any DNS signal and latch still attached, so a later cancel() does not touch
            // them.
            detachDns();
        }

        private void markCancelled() {
            cancelled.set(true);
        }

        /**
         * Reads each volatile field once into a local, so a concurrent detach cannot null it
         * between the check and the call. Counting down the latch ends Api29Resolver's wait early,
         * and the resolver then sees the flag and returns cancelled.
         */
        private void wakeCancellation() {
            CancellationSignal signal = dnsSignal;
            if (signal != null) {
                signal.cancel();
            }
            CountDownLatch latch = dnsLatch;
            if (latch != null) {
                latch.countDown();
            }
            cancelNativeTaskIfStarted();
        }

        /**
         * Calls native code only when a positive id exists and the library is loaded.
         */
        private void cancelNativeTaskIfStarted() {
            long id = nativeTaskId;
            if (id <= 0L || !NativeLoader.isLoaded()) {
                return;
            }
            try {
                nativeCancelTask(id);
            } catch (UnsatisfiedLinkError | RuntimeException | OutOfMemoryError ignored) {
                // The Java task stays cancelled even if the native cancel cannot run.
            }
        }

        /**
         * Publishes this lookup's signal and latch, then checks the flag again. A cancel that ran
         * before the fields were set found them null, so this step applies the cancel itself.
         */
        private void attachDns(CancellationSignal signal, CountDownLatch latch) {
            dnsSignal = signal;
            dnsLatch = latch;
            if (cancelled.get()) {
                signal.cancel();
                latch.countDown();
            }
        }

        /**
         * Clears each field only if it still holds this lookup's object, leaving any other value
         * in place.
         */
        private void detachDns(CancellationSignal signal, CountDownLatch latch) {
            if (dnsSignal == signal) {
                dnsSignal = null;
            }
            if (dnsLatch == latch) {
                dnsLatch = null;
            }
        }

        /**
         * An unconditional clear, used by unregister().
         */
        private void detachDns() {
            dnsSignal = null;
            dnsLatch = null;
        }
    }

    /**
     * The outcome of resolve(). A success carries an ip (null when native resolution is left to
     * nativeMtr) and a resolver tag. A failure carries a code and a message. A cancelled result
     * carries only the flag. run() tests cancelled first, then errorMessage.
     */
    private static final class Resolution {
        final String ip;
        final String resolver;
        final String errorCode;
        final String errorMessage;
        final boolean cancelled;

        private Resolution(String ip, String resolver, String errorCode, String errorMessage, boolean cancelled) {
            this.ip = ip;
            this.resolver = resolver;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.cancelled = cancelled;
        }

        static Resolution success(String ip, String resolver) {
            return new Resolution(ip, resolver, null, null, false);
        }

        static Resolution failure(String resolver, String code, String message) {
            return new Resolution(null, resolver, code, message, false);
        }

        static Resolution cancelled(String resolver) {
            return new Resolution(null, resolver, null, null, true);
        }
    }

    /**
     * Clamped MTR parameters, shared by the native call and every JSON result.
     */
    static final class Config {
        final int maxTtl;
        final int rounds;
        final int roundDurationMs;

        private Config(int maxTtl, int rounds, int roundDurationMs) {
            this.maxTtl = maxTtl;
            this.rounds = rounds;
            this.roundDurationMs = roundDurationMs;
        }

        /**
         * Defaults and caps are: maxTtl 30 and 30, rounds 1 and 10, roundDurationMs 1000 and 3000.
         * For example, normalize(64, 0, 500) gives maxTtl 30, rounds 1 and roundDurationMs 500.
         */
        static Config normalize(int rawMaxTtl, int rawRounds, int rawRoundDurationMs) {
            return new Config(
                normalizePositive(rawMaxTtl, 30, 30),
                normalizePositive(rawRounds, 1, 10),
                normalizePositive(rawRoundDurationMs, 1_000, 3_000)
            );
        }
    }

    /**
     * Lazy, idempotent native linking.
     */
    private static final class NativeLoader {

        private static final Object LOCK = new Object();
        /**
         * Null until the first ensureLoaded attempt finishes, then fixed. A caught load failure is
         * cached as well, so loading is not retried.
         */
        private static volatile LoadResult result;

        static final class LoadResult {
            final boolean loaded;
            final String message;

            LoadResult(boolean loaded, String message) {
                this.loaded = loaded;
                this.message = message;
            }
        }

        /**
         * The volatile read skips the lock once a result exists. The check repeated inside LOCK
         * means only one thread attempts loadLibrary at a time, and later callers reuse its cached
         * result.
         */
        static LoadResult ensureLoaded() {
            LoadResult current = result;
            if (current != null) {
                return current;
            }
            synchronized (LOCK) {
                if (result == null) {
                    try {
                        System.loadLibrary("native_icmp");
                        result = new LoadResult(true, null);
                    } catch (UnsatisfiedLinkError | SecurityException error) {
                        result = new LoadResult(false, safeMessage(error));
                    }
                }
                return result;
            }
        }

        /**
         * Never triggers loading and returns false before any ensureLoaded call. That is why
         * cancelAll and cleanup skip native calls until then.
         */
        static boolean isLoaded() {
            LoadResult current = result;
            return current != null && current.loaded;
        }
    }

    private static final class Api29Resolver {

        /**
         * Runs DnsResolver callbacks directly on the thread that delivers them, with no extra
         * handoff.
         */
        private static final Executor DIRECT_EXECUTOR = Runnable::run;

        /**
         * Sends an A-record query and blocks for up to DNS_TIMEOUT_MS on the latch. The latch
         * opens on the first callback or on a cancel, and answer keeps only the first result.
         */
        static Resolution resolve(String host, MtrTask task) {
            CancellationSignal signal = new CancellationSignal();
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<Resolution> answer = new AtomicReference<>();
            // Attached before the query so that a cancel during the wait can abort it. If the task
            // is already cancelled, attachDns counts down at once and the check below returns
            // without querying.
            task.attachDns(signal, latch);
            try {
                if (task.cancelled.get()) {
                    return Resolution.cancelled("android-dns-resolver");
                }
                // A null network sends the query over the default network.
                DnsResolver.getInstance().query(
                    null,
                    host,
                    DnsResolver.TYPE_A,
                    DnsResolver.FLAG_EMPTY,
                    DIRECT_EXECUTOR,
                    signal,
                    new DnsResolver.Callback<List<InetAddress>>() {
                        @Override
                        public void onAnswer(List<InetAddress> addresses, int rCode) {
                            // Takes the first IPv4 address in the answer. An answer with no IPv4
                            // entry becomes DNS_NO_IPV4, with the rcode in the message.
                            String ip = null;
                            if (addresses != null) {
                                for (InetAddress address : addresses) {
                                    if (address instanceof Inet4Address) {
                                        ip = address.getHostAddress();
                                        break;
                                    }
                                }
                            }
                            Resolution result = ip == null
                                ? Resolution.failure(
                                    "android-dns-resolver",
                                    dnsErrorCode(DnsFailureKind.NO_IPV4),
                                    "no IPv4 answer, rcode=" + rCode
                                )
                                : Resolution.success(ip, "android-dns-resolver");
                            // compareAndSet keeps only the first result, so a late second callback
                            // cannot overwrite it.
                            if (answer.compareAndSet(null, result)) {
                                latch.countDown();
                            }
                        }

                        @Override
                        public void onError(DnsResolver.DnsException error) {
                            Resolution result = Resolution.failure(
                                "android-dns-resolver",
                                dnsErrorCode(DnsFailureKind.FAILURE),
                                "code=" + error.code + ", " + safeMessage(error)
                            );
                            if (answer.compareAndSet(null, result)) {
                                latch.countDown();
                            }
                        }
                    }
                );

                // A false return means 5000 ms passed with neither an answer nor a cancel. The
                // query is cancelled and a DNS_TIMEOUT failure is returned.
                if (!latch.await(DNS_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    signal.cancel();
                    return Resolution.failure(
                        "android-dns-resolver", dnsErrorCode(DnsFailureKind.TIMEOUT),
                        "timed out after " + DNS_TIMEOUT_MS + " ms"
                    );
                }
                // The latch also opens on a cancel, so the flag is checked before answer is
                // trusted.
                if (task.cancelled.get()) {
                    return Resolution.cancelled("android-dns-resolver");
                }
                Resolution result = answer.get();
                return result == null
                    ? Resolution.failure(
                        "android-dns-resolver", dnsErrorCode(DnsFailureKind.FAILURE),
                        "query ended without a result"
                    )
                    : result;
            } catch (InterruptedException error) {
                // Restores the interrupt status for the caller and aborts the query before
                // reporting DNS_FAILURE.
                Thread.currentThread().interrupt();
                signal.cancel();
                return Resolution.failure(
                    "android-dns-resolver", dnsErrorCode(DnsFailureKind.FAILURE),
                    "DNS wait interrupted"
                );
            } catch (RuntimeException error) {
                // A runtime failure while querying, such as from DnsResolver itself, is reported
                // as DNS_FAILURE with the exception's message.
                signal.cancel();
                return Resolution.failure(
                    "android-dns-resolver", dnsErrorCode(DnsFailureKind.FAILURE), safeMessage(error)
                );
            } finally {
                // Detaches only this lookup's signal and latch, whichever way the method exits.
                task.detachDns(signal, latch);
            }
        }
    }

    private static native String nativeMtr(
        String host, String ip, String resolver, int maxTtl, int rounds, int roundDurationMs, long taskId
    );

    /**
     * register() treats a returned zero or negative id as a failed start.
     */
    private static native long nativeBeginTask();

    private static native void nativeEndTask(long taskId);

    private static native void nativeCancelTask(long taskId);

    private static native void nativeCancelAll();
}
