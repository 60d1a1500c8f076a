package com.rendario.galabasesdk.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

/**
 * Exits the whole app: started on top of a cleared task, it removes the task and ends the process.
 */
public class GalaBaseExitActivity extends Activity {

    public static void ExitApp(Context context) {
        Intent intent = new Intent(context, GalaBaseExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
        Process.killProcess(Process.myPid());
    }
}
