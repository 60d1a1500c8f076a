// Test scope: writes the small Addressables content that LocalServer.files serves to the downloads (tests and
// the start example): under <dir>/Android the catalog, its hash, the group collection, the bundle sizes and the
// bundles of two groups, "ui" (ui_a, ui_b) and "maps" (maps).
package host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public final class AddressablesContent {
    public static final String[] BUNDLES = {"ui_a.bundle", "ui_b.bundle", "maps.bundle"};
    public static final int[] SIZES = {1000, 60000, 30000};

    /** Writes the content and returns its catalog hash. */
    public static String make(File dir) throws IOException, NoSuchAlgorithmException {
        File android = new File(dir, "Android");
        android.mkdirs();
        Random random = new Random(7);
        StringBuilder sizes = new StringBuilder("{");
        for (int i = 0; i < BUNDLES.length; i++) {
            byte[] data = new byte[SIZES[i]];
            random.nextBytes(data);
            Files.write(new File(android, BUNDLES[i]).toPath(), data);
            sizes.append(i == 0 ? "" : ",").append("\"Android/").append(BUNDLES[i]).append("\":").append(SIZES[i]);
        }
        byte[] catalog = "{\"m_LocatorId\":\"AddressablesMainContentCatalog\"}".getBytes(StandardCharsets.UTF_8);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(catalog)) {
            hash.append(String.format("%02x", b));
        }
        Files.write(new File(android, "catalog.json").toPath(), catalog);
        write(new File(android, "catalog.hash"), hash.toString());
        write(new File(android, "bundle_sizes.json"), sizes.append("}").toString());
        write(new File(android, "collect_group.json"),
                "{\"groups\":{\"ui\":[\"Android/ui_a.bundle\",\"Android/ui_b.bundle\"],\"maps\":[\"Android/maps.bundle\"]}}");
        return hash.toString();
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
