/*
 * Decides which Android runtime permissions the SDK should ask for on the running device. A
 * companion object holds a fixed table of permission models, each with SDK bounds and a core flag.
 * getPermissionsToRequest starts from that table, or from names saved under "DENIED_PERMISSIONS"
 * in the game config, and keeps only core entries when a saved list exists. It then narrows them
 * to those the manifest declares, adds the caller's extra names, and drops entries outside the
 * device's SDK range or already granted. savePermissions and getPermissionList write and read that
 * saved list, while getMissingPermissions applies the range and grant test to the storage entries
 * alone.
 */
package vng.com.sdk.internal.core

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.PassPermissionModel
import vng.com.sdk.internal.core.helper.extensions.logE
import vng.com.sdk.internal.core.helper.extensions.onSuccess

class PermissionRegistry {
    /**
     * Members live on the companion, so callers reach them through the class name without creating
     * an instance.
     */
    companion object PermissionHelper {
        // name, minSdk, maxSdk, isCore; -1 means no SDK bound
        private val requiredPermissions = mutableListOf(
                PassPermissionModel(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        -1,
                        Build.VERSION_CODES.P,
                        true
                ),
                PassPermissionModel(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        -1,
                        Build.VERSION_CODES.S_V2,
                        true
                ),
                PassPermissionModel(
                        Manifest.permission.POST_NOTIFICATIONS,
                        Build.VERSION_CODES.TIRAMISU,
                        -1,
                        false
                )
        )
        /**
         * Holds the same two storage entries as the start of requiredPermissions and is read only
         * by getMissingPermissions.
         */
        private val storagePermissions = mutableListOf(
                PassPermissionModel(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        -1,
                        Build.VERSION_CODES.P,
                        true
                ),
                PassPermissionModel(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        -1,
                        Build.VERSION_CODES.S_V2,
                        true
                ),
        )

        /**
         * Searches requiredPermissions only, returning the first entry whose name matches or null,
         * and gives saved names back their SDK bounds and core flag.
         */
        fun findPermissionModel(permissionName: String): PassPermissionModel? {
            for (permission in requiredPermissions) {
                if (permission.name == permissionName) {
                    return permission
                }
            }
            return null
        }

        fun getMissingPermissions(activity: Activity): List<PassPermissionModel> {
            return storagePermissions
                    .filter { permission ->
                        val permissionName = permission.name
                        // Anything other than PERMISSION_DENIED counts as granted, and granted
                        // entries leave the result at once.
                        val isGranted = ContextCompat.checkSelfPermission(
                                activity,
                                permissionName
                        ) != PackageManager.PERMISSION_DENIED
                        if (isGranted) {
                            return@filter false
                        }

                        val min = permission.minSdk
                        val max = permission.maxSdk
                        val deviceAndroidVersion = Build.VERSION.SDK_INT
                        // Keeps an entry only when the device SDK lies within min..max, where -1
                        // disables that bound. For example, WRITE_EXTERNAL_STORAGE has max P (28):
                        // on SDK 30 it is dropped even though it is not granted, while on SDK 26
                        // it stays.
                        return@filter !(min > deviceAndroidVersion && min != -1)
                                && !(deviceAndroidVersion > max && max != -1)
                    }
        }

        /**
         * @return danh sách permission được khai báo [necessary]
         * trong trường uses-permission của file AndroidManifest.xml
         */
        fun filterDeclaredPermissions(
                act: Activity,
                necessary: List<PassPermissionModel>
        ): MutableList<PassPermissionModel> {
            val result = mutableListOf<PassPermissionModel>()

            necessary.forEach { permission ->
                val packageManager = act.packageManager
                try {
                    // Package info is fetched again for every permission; on NameNotFoundException
                    // the error is logged and that permission is left out.
                    val info = packageManager.getPackageInfo(
                            act.packageName,
                            PackageManager.GET_PERMISSIONS
                    )
                    // requestedPermissions can be null when the app declares none, and the
                    // comparison with true makes null count as not declared.
                    if (info.requestedPermissions?.contains(permission.name) == true) {
                        result.add(permission)
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    logE(e)
                }
            }
            return result
        }

        /**
         * Matches by name only and ignores SDK bounds and the core flag.
         */
        private fun containsPermission(
                permission: String,
                necessaryPermissionList: List<PassPermissionModel>
        ): Boolean {
            for (item in necessaryPermissionList) {
                if (item.name == permission) {
                    return true
                }
            }
            return false
        }

        /**
         * Trích xuất những permission ứng dụng cần yêu cầu người dùng cấp quyền.
         * @return danh sách permission cần yêu cầu cấp quyền.
         */
        fun getPermissionsToRequest(
                act: Activity, permissions: List<String>, gameConfig: GameConfig
        ): List<String> {
            val necessary = mutableListOf<PassPermissionModel>()
            val result = mutableListOf<String>()

            // Null means nothing was saved, so the whole table is used, including the non-core
            // POST_NOTIFICATIONS; a saved list switches to core-only entries.
            val denied = getDeniedPermissionModels(gameConfig)
            if (denied == null) {
                necessary.addAll(requiredPermissions)
            } else {
                if (denied.isEmpty()) {
                    // An empty saved list is filled with the full table, but the core filter below
                    // then drops POST_NOTIFICATIONS, leaving only the two storage entries.
                    denied.addAll(requiredPermissions)
                }
                // Loại bỏ những permission người dùng không cho
                // phép xử lý tự động bằng SDK
                denied.forEach { permission ->
                    if (permission.isCore) {
                        necessary.add(permission)
                    }
                }
            }

            // Trích xuất những permission cần thiết
            // được khai báo trong file AndroidManifest.xml
            val requiredPermission = filterDeclaredPermissions(act, necessary)

            // Thêm những permission ứng dụng muốn người dùng cấp quyền
            permissions.forEach { req ->
                if (!containsPermission(req, requiredPermission)) {
                    // Caller names are added with no SDK bounds and core set to true, so they skip
                    // the manifest check and pass the range test on any device. Because the list
                    // grows as names are added, a name the caller repeats is added once.
                    requiredPermission.add(
                            PassPermissionModel(
                                    req, -1, -1, true
                            )
                    )
                }
            }

            // Trích xuất những permission cần xử lý
            // mà ứng dụng chưa được cấp quyền
            requiredPermission.forEach { permission ->
                val min = permission.minSdk
                val max = permission.maxSdk

                val deviceAndroidVersion = Build.VERSION.SDK_INT
                // POST_NOTIFICATIONS has min TIRAMISU (33), so on SDK 31 it is skipped here.
                if (min > deviceAndroidVersion && min != -1) {
                    return@forEach
                }
                if (deviceAndroidVersion > max && max != -1) {
                    return@forEach
                }

                val isGranted = ContextCompat.checkSelfPermission(
                        act, permission.name
                ) != PackageManager.PERMISSION_DENIED
                if (!isGranted) {
                    result.add(permission.name)
                }
            }
            // Returns table-derived names first, in table or saved order, then the caller's names
            // in the order given.
            return result
        }

        fun savePermissions(
                permissions: List<String>, key: String = "DENIED_PERMISSIONS"
        ) {
            // The list is handed to SavePermissionsCallback through onSuccess of the locator's
            // gameConfig rather than written here, and the default key matches the one
            // getDeniedPermissionModels reads.
            ServiceLocator.getLocator().gameConfig
                    .onSuccess(SavePermissionsCallback(key, permissions))
        }

        /**
         * Returns the stored names as they are, or null when the key holds no list.
         */
        fun getPermissionList(
                key: String = "DENIED_PERMISSIONS", cfg: GameConfig
        ): List<String>? = cfg.getStringList(key)

        private fun getDeniedPermissionModels(cfg: GameConfig): MutableList<PassPermissionModel>? {
            val result = mutableListOf<PassPermissionModel>()

            // The key is fixed here, so lists saved by savePermissions under another key are never
            // read.
            val existed = cfg.getStringList("DENIED_PERMISSIONS") ?: return null
            for (permission in existed) {
                // A saved name found in the table is kept only if that entry is core, so
                // POST_NOTIFICATIONS is dropped. A name not in the table becomes a core model with
                // no SDK bounds.
                val model = findPermissionModel(permission)
                if (model != null) {
                    if (model.isCore) {
                        result.add(model)
                    }
                } else {
                    result.add(
                            PassPermissionModel(
                                    permission, -1, -1, true
                            )
                    )
                }
            }
            return result
        }
    }
}
