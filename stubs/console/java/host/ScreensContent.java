// Test scope: writes the files LocalServer.files serves to the screens (tests and the start example): under
// <dir>/pt/client the client config that the quick-auth dialog asks for (POST <chooseServer>/configC/pt/client),
// with the dialog's texts in its language group.
package host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ScreensContent {
    public static File make() throws IOException {
        File dir = Files.createTempDirectory("configC").toFile();
        new File(dir, "pt").mkdirs();
        String config = "{\"ret\":0,\"data\":{\"languageGroup\":{"
                + "\"gala_sdk_quick_login_auth_title\":\"Log in on your other device\","
                + "\"gala_sdk_quick_login_only_official_tip\":\"Quick login is for official builds only\"}}}";
        Files.write(new File(dir, "pt/client").toPath(), config.getBytes(StandardCharsets.UTF_8));
        return dir;
    }
}
