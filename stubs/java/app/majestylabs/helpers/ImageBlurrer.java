// Stand-in for ImageBlurrer of majestylabs' helpers (an outside library, not rebuilt): blurs a
// picture with a box blur of the given radius, after scaling it by the given factor; radius 0 gives
// the picture unblurred.
package app.majestylabs.helpers;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageBlurrer {

    public static Bitmap blurImage(Context context, Bitmap image, float radius, float scale) {
        if (image == null) return null;
        int width = Math.max(1, Math.round(image.getWidth() * scale));
        int height = Math.max(1, Math.round(image.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        int r = Math.round(radius);
        if (r <= 0) return scaled;
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        pixels = pass(pass(pixels, width, height, r, 1, width), width, height, r, width, 1);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /** One box-blur pass along rows (step 1) or columns (step width). */
    private static int[] pass(int[] in, int width, int height, int r, int step, int lineStep) {
        int[] out = new int[in.length];
        int lines = step == 1 ? height : width;
        int length = step == 1 ? width : height;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                long a = 0, red = 0, green = 0, blue = 0;
                int n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++, n++) {
                    int c = in[start + k * step];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    green += (c >> 8) & 0xff;
                    blue += c & 0xff;
                }
                out[start + i * step] = (int) (a / n) << 24 | (int) (red / n) << 16 | (int) (green / n) << 8 | (int) (blue / n);
            }
        }
        return out;
    }
}
