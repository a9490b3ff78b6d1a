// Stand-in for the outside helper library app.majestylabs.helpers (not in the tree, no registry serves
// it): blurImage blurs a picture with a box blur in plain Java; radius 0 gives the picture unblurred.
package app.majestylabs.helpers;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageBlurrer {

    /**
     * A blurred copy of the bitmap: scaled by scale, then each pixel the mean of the pixels within
     * radius (rounded) around it, horizontally then vertically. Null gives null.
     */
    public static Bitmap blurImage(Context context, Bitmap image, float radius, float scale) {
        if (image == null) return null;
        int width = Math.max(1, Math.round(image.getWidth() * scale));
        int height = Math.max(1, Math.round(image.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        int r = Math.round(radius);
        if (r <= 0) return scaled;

        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] passed = new int[pixels.length];
        boxBlur(pixels, passed, width, height, r, 1, width);
        boxBlur(passed, pixels, height, width, r, width, 1);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    // One pass along lines of the given length: step is the distance between neighbours on a
    // line, lineStep the distance between the starts of two lines.
    private static void boxBlur(int[] in, int[] out, int length, int lines, int r, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, green = 0, blue = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int c = in[start + k * step];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    green += (c >> 8) & 0xff;
                    blue += c & 0xff;
                    n++;
                }
                out[start + i * step] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | blue / n;
            }
        }
    }
}
