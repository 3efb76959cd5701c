/*
 * Draws a TabButton laid out at 120 by 100 into a bitmap and checks the icon's centre pixel and
 * the label's coloured pixels, for two icons and then for an empty label.
 */
package com.ixlafen.beian.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.ixlafen.beian.app.view.TabButton;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TabButtonTest extends AppTestBase {

    /** Pixels of the label colour in the band under the icon. */
    private static int label(Bitmap b, int color) {
        int n = 0;
        for (int y = 72; y < 100; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                n += b.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void drawsIconAndLabel() {
        TabButton tab = new TabButton(app, null);
        tab.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        tab.layout(0, 0, 120, 100);
        int[][] cases = {{R.mipmap.home, Color.RED}, {R.mipmap.beian02, Color.BLUE}};
        for (int[] c : cases) {
            tab.seticon(c[0], "首页", c[1]);
            Bitmap b = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888);
            tab.draw(new Canvas(b));
            // 48-pixel icon centred at (60, 20 + 24)
            assertEquals(BitmapFactory.decodeResource(app.getResources(), c[0]).getPixel(24, 24), b.getPixel(60, 44));
            // More than 20 pixels of the exact colour means the label was drawn in that colour.
            assertEquals(true, label(b, c[1]) > 20);
        }
        // An empty label must leave no red in the band, although the icon is still set.
        tab.seticon(R.mipmap.home, "", Color.RED);
        Bitmap b = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888);
        tab.draw(new Canvas(b));
        assertEquals(0, label(b, Color.RED));
    }
}
