/*
 * Stand-in for the app's server (the real one cannot be had), written from the app's calls:
 * one request's parameters (query string, form body or multipart fields) and uploaded files.
 */
package stubserver;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {

    /** One uploaded multipart file part. */
    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** A refusal: becomes {"msg":"error","data":message}. */
    static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message, null, false, false);
        }
    }

    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, Upload> files = new LinkedHashMap<>();

    /** The trimmed value, "" when absent. */
    String str(String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    boolean has(String name) {
        return !str(name).isEmpty();
    }

    /** A lenient int: absent or unparseable gives def. */
    int num(String name, int def) {
        try {
            return new BigDecimal(str(name)).intValue();
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A required non-empty value, otherwise a refusal with the given message. */
    String need(String name, String message) {
        if (!has(name)) {
            throw new Refusal(message);
        }
        return str(name);
    }
}
