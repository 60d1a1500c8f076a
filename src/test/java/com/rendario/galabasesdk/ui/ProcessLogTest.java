package com.rendario.galabasesdk.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.rendario.galabasesdk.base.util.ProcessHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessLogTest {

    @Test
    public void mainProcessKeepsItsLifecycleLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(ProcessHelper.isMainProcess(app));
        ProcessHelper.init(app);
        Robolectric.buildActivity(Activity.class).setup();
        File log = new File(app.getFilesDir(), "process_logs/" + app.getPackageName() + ".log");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("onCreate") && text.contains("onActivityResumed"));
    }
}
