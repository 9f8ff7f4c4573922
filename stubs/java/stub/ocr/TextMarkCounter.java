package stub.ocr;

import android.graphics.Bitmap;

/**
 * Stand-in for an OCR engine (none is served that runs here): instead of reading text it counts
 * character-like marks, the runs of dark pixels on every fourth row of the picture, each run of at
 * most a fortieth of the width counting as one mark. Printed pages give many; photos of goods few.
 */
public class TextMarkCounter {

    public int countMarks(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int maxRun = Math.max(1, width / 40);
        int marks = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            int run = 0;
            for (int x = 0; x < width; x++) {
                if (isDark(bitmap.getPixel(x, y))) {
                    run++;
                } else {
                    if (run > 0 && run <= maxRun) {
                        marks++;
                    }
                    run = 0;
                }
            }
        }
        return marks;
    }

    private static boolean isDark(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        return (r + g + b) / 3 < 100;
    }
}
