package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class AppUtils {

    /**
     * A new 192-bit AES key, the kind TeslaRadar.onCreate wraps into observer_key.
     */
    public static SecretKey generateSecretKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(192);
        return keyGenerator.generateKey();
    }

    /**
     * Reads the whole stream as UTF-8 text, chunkSize characters at a time, and closes it.
     */
    public static String readStream(InputStream stream, int chunkSize) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] chunk = new char[chunkSize];
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            int read;
            while ((read = reader.read(chunk)) != -1) {
                text.append(chunk, 0, read);
            }
        }
        return text.toString();
    }
}
