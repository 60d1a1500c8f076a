/*
 * Builds and shows a non-cancelable confirmation dialog that asks the user to approve a quick
 * login for one account. Callers chain setUserInfo, setCallback and, optionally,
 * setDialogSizeRatio, then call show(). show() inflates the layout and fills its texts through the
 * shared GalaQuickAuthManager, which supplies localized strings with bundled resources as
 * fallback. It then wires the buttons, displays the window, and resizes the window, fonts and
 * padding from the current screen metrics. Either button dismisses the dialog before it reports
 * the outcome to the callback.
 */
package com.rendario.galabasesdk.quickauthlogin;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.MessageFormat;

/**
 * 快速认证弹窗类
 */
public class GalaQuickAuthDialog {
    /**
     * Only the smaller of these two constants is used, so the reference screen's short side is
     * 1080 px; the pixel font sizes and padding below are designed for that side length.
     */
    private static final int BASE_SCREEN_WIDTH = 2190;  // 基准屏幕宽度
    private static final int BASE_SCREEN_HEIGHT = 1080; // 基准屏幕高度
    /**
     * Width divided by height; calculateDialogSize multiplies or divides by it so the window keeps
     * this shape in either orientation.
     */
    private static final float DIALOG_RATIO = 1.2980132f; // 弹窗宽高比

    private Context context;
    private QuickAuthUserInfo userInfo;
    private QuickAuthCallback callback;
    private Dialog dialog;
    private View dialogView;
    /**
     * Fraction of the screen's short side that the dialog's short side takes; setDialogSizeRatio
     * keeps it between 0.1 and 1.0.
     */
    private float dialogSizeRatio = 0.7f; // 弹窗占屏幕短边的比例
    /**
     * Shared singleton that provides the localized text for every label and button.
     */
    private GalaQuickAuthManager manager;

    public GalaQuickAuthDialog(Context context) {
        this.context = context;
        this.manager = GalaQuickAuthManager.getInstance();
    }

    /**
     * 设置用户信息
     * @param userInfo 用户信息
     * @return 弹窗实例
     */
    public GalaQuickAuthDialog setUserInfo(QuickAuthUserInfo userInfo) {
        this.userInfo = userInfo;
        return this;
    }

    /**
     * 设置回调
     * @param callback 回调接口
     * @return 弹窗实例
     */
    public GalaQuickAuthDialog setCallback(QuickAuthCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * 设置弹窗大小比例（相对于屏幕短边）
     * @param ratio 比例值 (0.1-1.0)
     * @return 弹窗实例
     */
    public GalaQuickAuthDialog setDialogSizeRatio(float ratio) {
        // Out-of-range values are clamped rather than rejected; for example, 1.5 becomes 1.0 and
        // 0.05 becomes 0.1.
        this.dialogSizeRatio = Math.max(0.1f, Math.min(1.0f, ratio));
        return this;
    }

    /**
     * 显示弹窗
     */
    public void show() {
        // Without a context or user, no dialog is built. The failure reaches the caller only
        // through the callback, so with no callback set this returns silently.
        if (context == null || userInfo == null) {
            if (callback != null) {
                callback.onAuthFailed("Context or UserInfo is null");
            }
            return;
        }

        // 创建弹窗视图
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with no parent; its size is set on the window later, in
        // setupDialogSize.
        dialogView = inflater.inflate(R.layout.dialog_quick_auth, null);
        
        // 创建Dialog
        dialog = new Dialog(context, R.style.QuickAuthDialogTheme);
        dialog.setContentView(dialogView);
        // A non-cancelable Dialog also ignores the back key, so the only way out is one of the two
        // buttons or a call to dismiss().
        dialog.setCancelable(false); // 防止用户点击外部关闭弹窗
        
        // 设置Dialog窗口属性
        if (dialog.getWindow() != null) {
            // Replaces the window's default background so that only the inflated layout is drawn.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        // 设置用户信息
        setupUserInfo();
        
        // 设置按钮点击事件
        setupButtons();
        
        // 显示弹窗
        dialog.show();
        
        // 在Dialog显示后设置尺寸
        setupDialogSize();
        
        // 设置字号缩放
        setupFontScaling();
        
        // 设置用户信息容器间距
        setupUserInfoContainerPadding();
    }

    /**
     * 获取屏幕显示度量信息
     */
    private DisplayMetrics getDisplayMetrics() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * 计算弹窗尺寸，保持宽高比
     */
    private int[] calculateDialogSize(int screenWidth, int screenHeight, float widthRatio) {
        // In landscape, the height comes from the ratio and the width follows it. On a 2190x1080
        // screen at 0.7, the height is (int)(1080*0.7)=756 and the width is
        // (int)(756*1.2980132)=981. In portrait, on 1080x2190, the width is 756 and the height is
        // (int)(756/1.2980132)=582. A square screen takes the portrait branch because the
        // comparison is strict.
        int dialogWidth, dialogHeight;
        
        // 根据屏幕方向和比例计算尺寸
        if (screenWidth > screenHeight) {
            // 横屏：以高度为基准
            dialogHeight = (int) (screenHeight * widthRatio);
            dialogWidth = (int) (dialogHeight * DIALOG_RATIO);
        } else {
            // 竖屏：以宽度为基准
            dialogWidth = (int) (screenWidth * widthRatio);
            dialogHeight = (int) (dialogWidth / DIALOG_RATIO);
        }
        
        return new int[]{dialogWidth, dialogHeight};
    }

    /**
     * 设置弹窗尺寸
     */
    private void setupDialogSize() {
        if (dialog == null || dialog.getWindow() == null) return;
        
        DisplayMetrics metrics = getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        
        int[] dimensions = calculateDialogSize(screenWidth, screenHeight, dialogSizeRatio);
        
        // 设置Dialog尺寸和位置
        dialog.getWindow().setGravity(Gravity.CENTER);
        // The window's attributes object is edited in place and then passed back to setAttributes,
        // which applies the new width and height.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = dimensions[0];
        layoutParams.height = dimensions[1];
        
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * 从资源管理器获取国际化文本
     */
    private void setupUserInfo() {
        // Each fixed text is looked up by key in the manager, and the string resource with the
        // same name is the default when no localized value exists.
        if (dialogView == null) return;
        
        // 设置标题和消息
        setLocalizedText(R.id.tv_auth_title, 
            "gala_sdk_quick_login_auth_title", 
            context.getString(R.string.gala_sdk_quick_login_auth_title));
            
        setLocalizedText(R.id.tv_auth_message, 
            "gala_sdk_quick_login_auth_confirm_msg", 
            context.getString(R.string.gala_sdk_quick_login_auth_confirm_msg));
            
        // 设置按钮文本
        setLocalizedText(R.id.btn_cancel, 
            "gala_sdk_quick_login_cancel_btn", 
            context.getString(R.string.gala_sdk_quick_login_cancel_btn));
            
        setLocalizedText(R.id.btn_confirm, 
            "gala_sdk_quick_login_confirm_btn", 
            context.getString(R.string.gala_sdk_quick_login_confirm_btn));
        
        // 获取带参数的国际化文本
        String serverLabel = manager.getLocalizedText(
            "gala_sdk_quick_login_server_label",
            context.getString(R.string.gala_sdk_quick_login_server_label));
            
        // These labels are MessageFormat patterns in which {0} receives the value. Single quotes
        // in a pattern act as quote characters, not literal text.
        String nicknameLabel = manager.getLocalizedText(
            "gala_sdk_quick_login_nickname_label",
            context.getString(R.string.gala_sdk_quick_login_nickname_label));
            
        String uidLabel = manager.getLocalizedText(
            "gala_sdk_quick_login_uid_label",
            context.getString(R.string.gala_sdk_quick_login_uid_label));
        
        // 设置服务器信息（如果不为空则显示）
        TextView serverInfoView = dialogView.findViewById(R.id.tv_server_info);
        // The server row is hidden when the id is null, empty or only whitespace. Otherwise it is
        // filled and made visible again.
        if (userInfo.getServerId() == null || userInfo.getServerId().trim().isEmpty()) {
            if (serverInfoView != null) {
                serverInfoView.setVisibility(View.GONE);
            }
        } else {
            if (serverInfoView != null) {
                String serverText = MessageFormat.format(serverLabel, userInfo.getServerId());
                serverInfoView.setText(serverText);
                serverInfoView.setVisibility(View.VISIBLE);
            }
        }
            
        // Unlike the server row, a null nickname or uid leaves its view visible with whatever text
        // the layout already holds.
        if (userInfo.getNickname() != null) {
            setText(R.id.tv_nickname, 
                MessageFormat.format(nicknameLabel, userInfo.getNickname()));
        }
        
        if (userInfo.getUid() != null) {
            setText(R.id.tv_uid, 
                MessageFormat.format(uidLabel, userInfo.getUid()));
        }
    }
    
    /**
     * 设置本地化文本
     */
    private void setLocalizedText(int viewId, String key, String defaultValue) {
        // The manager decides between the localized value for the key and the given default.
        String text = manager.getLocalizedText(key, defaultValue);
        setText(viewId, text);
    }
    
    /**
     * 设置文本内容
     */
    private void setText(int viewId, String text) {
        // A missing view or view id is skipped without error, so the layout may leave out any of
        // these ids.
        if (dialogView != null) {
            TextView textView = dialogView.findViewById(viewId);
            if (textView != null) {
                textView.setText(text);
            }
        }
    }

    /**
     * 设置按钮点击事件
     */
    private void setupButtons() {
        if (dialogView == null) return;
        
        // 取消按钮
        View cancelButton = dialogView.findViewById(R.id.btn_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means the dialog is already closed when the callback runs.
                    dismiss();
                    if (callback != null) {
                        callback.onAuthCancelled();
                    }
                }
            });
        }

        // 确定按钮
        View confirmButton = dialogView.findViewById(R.id.btn_confirm);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback receives the same user info object that was passed to
                    // setUserInfo.
                    dismiss();
                    if (callback != null) {
                        callback.onAuthConfirmed(userInfo);
                    }
                }
            });
        }
    }

    /**
     * 关闭弹窗
     */
    public void dismiss() {
        // Does nothing if show() never built a dialog or if it is already closed, so the buttons
        // and callers can both call it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 检查弹窗是否正在显示
     * @return 是否正在显示
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * 计算字号缩放比例
     */
    private float calculateFontScale() {
        // The scale is the current screen's short side divided by 1080. A 1440x3200 screen gives
        // 1440/1080 ≈ 1.333, and a 720x1600 screen gives ≈ 0.667.
        DisplayMetrics metrics = getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        
        // 统一使用较小的屏幕尺寸来计算缩放比例
        int baseDimension = Math.min(BASE_SCREEN_WIDTH, BASE_SCREEN_HEIGHT);
        float currentDimension = Math.min(screenWidth, screenHeight);
        
        return currentDimension / baseDimension;
    }
    
    /**
     * 设置字号缩放
     */
    private void setupFontScaling() {
        // Needs the view from show(). It runs after sizing, but the scale depends only on the
        // display metrics, not on the window size.
        if (dialog == null || dialog.getWindow() == null || dialogView == null) return;
        
        float fontScale = calculateFontScale();
        applyFontScaling(fontScale);
    }
    
    /**
     * 应用字号缩放到各个文本视图
     */
    private void applyFontScaling(float fontScale) {
        // 标题字号
        scaleTextViewFont(R.id.tv_auth_title, 48, fontScale);
        
        // 消息文本字号
        scaleTextViewFont(R.id.tv_auth_message, 36, fontScale);
        
        // 用户信息文本字号
        scaleTextViewFont(R.id.tv_server_info, 36, fontScale);
        // Base sizes are pixels at a 1080 px short side: 48 for the title, 36 for body rows and 42
        // for buttons. At a scale of 0.667, the title becomes about 32 px.
        scaleTextViewFont(R.id.tv_nickname, 36, fontScale);
        scaleTextViewFont(R.id.tv_uid, 36, fontScale);
        
        // 按钮文本字号
        scaleTextViewFont(R.id.btn_cancel, 42, fontScale);
        scaleTextViewFont(R.id.btn_confirm, 42, fontScale);
    }
    
    /**
     * 缩放单个TextView的字号
     */
    private void scaleTextViewFont(int textViewId, float baseFontSize, float fontScale) {
        TextView textView = dialogView.findViewById(textViewId);
        if (textView != null) {
            float scaledSize = baseFontSize * fontScale;
            // Pixel units bypass density and the user's font-size setting, so the text follows
            // only the screen-size scale.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize);
        }
    }

    /**
     * 设置用户信息容器间距
     */
    private void setupUserInfoContainerPadding() {
        if (dialogView == null) return;
        
        View userInfoContainer = dialogView.findViewById(R.id.user_info_container);
        // Only the top and bottom padding change; they are 30 px scaled like the fonts, for
        // example (int)(30*0.667)=20 on a 720 px short side. Left and right padding keep their
        // layout values.
        if (userInfoContainer != null) {
            // 基础间距
            int verticalPadding = (int) (30 * calculateFontScale());
            
            // 设置内边距
            userInfoContainer.setPadding(
                userInfoContainer.getPaddingLeft(),
                verticalPadding,
                userInfoContainer.getPaddingRight(),
                verticalPadding
            );
        }
    }
}
