/*
 * Registers Addressables download functions with the base SDK manager and forwards configuration
 * to a shared controller, but only while ClassUtil reports the runtime class as present. install
 * puts four function objects under fixed keys, each wrapping the same lazily created controller.
 * As a result, the reporter, listener and cache calls made through this class reach the state
 * those functions use. When the runtime is absent, every method returns without effect after
 * install's null check, and clearInternalCache then throws nothing.
 */
package com.rendario.galabasesdk.base.addressables;

import android.app.Activity;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.base.addressables.functions.ControlAddressablesGroupDownloadFunction;
import com.rendario.galabasesdk.base.addressables.functions.ControlAddressablesStartupUpdateFunction;
import com.rendario.galabasesdk.base.addressables.functions.GetAddressablesDownloadStatusFunction;
import com.rendario.galabasesdk.base.addressables.functions.QueryAddressablesGroupSizesFunction;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;

import java.io.IOException;
import java.util.Objects;

/**
 * <p>Addressables Runtime 的公共装配入口。</p>
 *
 * <p>只有在 Runtime 类存在时才注册功能和转发调用。</p>
 */
public final class AddressablesSdkBaseAdapter {
    /**
     * Fully qualified name given to the class-existence check; if it does not match the runtime's
     * class, every entry point stays inert.
     */
    private static final String RUNTIME_CLASS =
            "com.rendario.addressables.runtime.AddressablesDownloadRuntime";

    private AddressablesSdkBaseAdapter() {
    }

    public static boolean isAvailable() {
        return ClassUtil.checkIfExistsClass(RUNTIME_CLASS);
    }

    public static void install(GalaBaseSdkManager manager) {
        // This check runs before the availability check, so a null manager fails even when the
        // runtime is missing.
        Objects.requireNonNull(manager, "manager");
        if (!isAvailable()) {
            return;
        }
        // The holder is first touched only after the availability check, so the controller is
        // never constructed when the runtime class is absent.
        AddressablesAdapterController controller = ControllerHolder.INSTANCE;
        manager.putAndCoverGalaBaseSdkFunction2Map(
                "gala_base_control_addressables_group_download",
                new ControlAddressablesGroupDownloadFunction(controller));
        manager.putAndCoverGalaBaseSdkFunction2Map(
                "gala_base_control_addressables_startup_update",
                new ControlAddressablesStartupUpdateFunction(controller));
        manager.putAndCoverGalaBaseSdkFunction2Map(
                "gala_base_get_addressables_download_status",
                new GetAddressablesDownloadStatusFunction(controller));
        manager.putAndCoverGalaBaseSdkFunction2Map(
                "gala_base_query_addressables_group_sizes",
                new QueryAddressablesGroupSizesFunction(controller));
    }

    public static void setTechnicalEventReporter(
            AddressablesTechnicalEventReporter reporter
    ) {
        if (isAvailable()) {
            ControllerHolder.INSTANCE.setTechnicalEventReporter(reporter);
        }
    }

    public static void setEventListener(AddressablesSdkEventListener listener) {
        if (isAvailable()) {
            ControllerHolder.INSTANCE.setExternalEventListener(listener);
        }
    }

    public static void clearInternalCache(Activity activity) throws IOException {
        if (isAvailable()) {
            ControllerHolder.INSTANCE.clearInternalCache(activity);
        }
    }

    /**
     * Lazy holder: the JVM initializes INSTANCE once, thread-safely, on the holder's first access,
     * giving one controller shared by all callers.
     */
    private static final class ControllerHolder {
        static final AddressablesAdapterController INSTANCE = new AddressablesAdapterController();
    }
}
