/*
 * Splits a server title into a flag image and the remaining text. After skipping leading spaces,
 * it recognises either a pair of regional indicator symbols or one of three fixed tag sequences,
 * turns that into a code, and loads the matching WebP asset. Decoded bitmaps are cached by code.
 * An unrecognised prefix, missing asset or undecodable image leaves the raw title unchanged with
 * no flag.
 */
package world.toshibu.android;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

// Replaces a leading flag emoji in a server title with a bundled flag image.
final class ServerFlags {

    /**
     * First and last code points of the regional indicator block, covering letters A to Z.
     */
    private static final int REGIONAL_A = 0x1F1E6;

    private static final int REGIONAL_Z = 0x1F1FF;

    private static final String ENGLAND = "\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC65\uDB40\uDC6E\uDB40\uDC67\uDB40\uDC7F";

    private static final String SCOTLAND = "\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC73\uDB40\uDC63\uDB40\uDC74\uDB40\uDC7F";

    private static final String WALES = "\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC77\uDB40\uDC6C\uDB40\uDC73\uDB40\uDC7F";

    private final AssetManager assets;

    /**
     * The default LruCache size counts entries, so at most 12 bitmaps are kept and the least
     * recently used one is evicted.
     */
    private final LruCache<String, Bitmap> images = new LruCache<>(12);

    ServerFlags(AssetManager assets) {
        this.assets = assets;
    }

    Label resolve(String raw) {
        int lead = skipSpaces(raw, 0);
        // Empty or all-space input has no flag to detect.
        if (lead == raw.length()) {
            return new Label(raw, null);
        }
        int first = raw.codePointAt(lead);
        int next = lead + Character.charCount(first);
        String code;
        int titleStart;
        // Both code points must be indicators; a lone one falls through the tag checks and returns
        // the raw title.
        if (isRegional(first) && next < raw.length() && isRegional(raw.codePointAt(next))) {
            int second = raw.codePointAt(next);
            // Regional indicators map to lowercase ISO country letters.
            code = new String(new char[]{(char) (0x61 + first - REGIONAL_A), (char) (0x61 + second - REGIONAL_A)});
            titleStart = next + Character.charCount(second);
        } else if (raw.startsWith(ENGLAND, lead)) {
            code = "gb-eng";
            titleStart = lead + ENGLAND.length();
        } else if (raw.startsWith(SCOTLAND, lead)) {
            code = "gb-sct";
            titleStart = lead + SCOTLAND.length();
        } else if (raw.startsWith(WALES, lead)) {
            code = "gb-wls";
            titleStart = lead + WALES.length();
        } else {
            return new Label(raw, null);
        }
        Bitmap flag = images.get(code);
        if (flag == null) {
            // try-with-resources closes the asset stream even when decoding fails.
            try (InputStream input = assets.open("server-flags/" + code + ".webp")) {
                flag = BitmapFactory.decodeStream(input);
            } catch (IOException unavailable) {
                return new Label(raw, null);
            }
            // BitmapFactory returns null for data it cannot decode.
            if (flag == null) {
                return new Label(raw, null);
            }
            images.put(code, flag);
        }
        // Spaces between the flag and the name are dropped as well.
        String title = raw.substring(skipSpaces(raw, titleStart));
        // Fall back to a generic title when the name held only a flag.
        return new Label(title.isEmpty() ? "Сервер" : title, flag);
    }

    private static int skipSpaces(String value, int start) {
        int index = start;
        while (index < value.length()) {
            int codePoint = value.codePointAt(index);
            // isSpaceChar also catches Unicode space separators, such as the no-break space, that
            // isWhitespace does not accept.
            if (!Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint)) {
                break;
            }
            index += Character.charCount(codePoint);
        }
        return index;
    }

    private static boolean isRegional(int codePoint) {
        return codePoint >= REGIONAL_A && codePoint <= REGIONAL_Z;
    }

    /**
     * The flag is null whenever no image was resolved, and the title is then the untouched input.
     */
    static final class Label {

        final String title;

        final Bitmap flag;

        Label(String title, Bitmap flag) {
            this.title = title;
            this.flag = flag;
        }
    }
}
