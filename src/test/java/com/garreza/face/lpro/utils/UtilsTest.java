/*
 * Checks under Robolectric, with native graphics so TextPaint measures real glyph widths, that
 * BreakTextUtil clips, splits and hyphenates text to a pixel width and cuts titles to four lines,
 * and that MathUtils draws numbers inside their bounds. Every width is fourA, so the expected
 * strings count "a" characters rather than pixels.
 */
package com.garreza.face.lpro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.TextPaint;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
    private final TextPaint paint = new TextPaint();
    /** Room for four "a" on a line. */
    private final int fourA = (int) Math.ceil(paint.measureText("aaaa"));

    @Test
    public void textIsClippedAndSplitToTheWidth() {
        assertEquals("aaaa", BreakTextUtil.clipString("aaaa", paint, fourA));
        // Six "a" overflow, so the text is cut; two "a" plus "..." fit in the room of four.
        assertEquals("aa...", BreakTextUtil.clipString("aaaaaa", paint, fourA));
        // Ten "a" give two full lines of four, and the two left over go on a third line.
        assertEquals(Arrays.asList("aaaa", "aaaa", "aa"), BreakTextUtil.messureTextWithTextPaint("aaaaaaaaaa", paint, fourA));

        // A break next to a space keeps the line; one inside a word ends it on a hyphen.
        assertEquals(Arrays.asList("aaa ", "aaaa"), BreakTextUtil.messureTitle("aaa aaaa", paint, fourA));
        assertEquals("aaa-", BreakTextUtil.messureTitle("aaaaaa", paint, fourA).get(0));
        assertEquals(3, BreakTextUtil.dipToPixel(3)); // mdpi
    }

    @Test
    public void titleIsCutToFourLinesEndingInDots() {
        List<String> lines = BreakTextUtil.messureTitle("aaa aaa aaa aaa aaa aaa", paint, fourA);
        // Six words would need six lines; only four are kept, and the last one is cut to "a...".
        assertEquals(Arrays.asList("aaa ", "aaa ", "aaa ", "a..."), lines);
        assertEquals(4, BreakTextUtil.messureTitle("aaa aaa aaa aaa", paint, fourA).size());
    }

    @Test
    public void randomNumbersStayInTheirRanges() {
        Set<Integer> ints = new HashSet<Integer>();
        for (int i = 0; i < 2000; i++) {
            ints.add(MathUtils.generateInt(1, 21));
            double score = MathUtils.generateDouble(0, 10);
            assertTrue(score >= 0 && score <= 10);
            // A value equal to itself rounded to hundredths has at most two decimals.
            assertEquals(score, Math.round(score * 100) / 100.0, 0);
            double noFace = MathUtils.generateDouble();
            assertTrue(noFace >= 9 && noFace <= 9.75);
        }
        assertEquals(20, ints.size());
        assertTrue(ints.contains(1) && ints.contains(20));
        // A locale that writes a decimal comma rounds the same way.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            double score = MathUtils.generateDouble(0, 10);
            assertEquals(score, Math.round(score * 100) / 100.0, 0);
            assertTrue(MathUtils.generateDouble() >= 9);
        } finally {
            // Restoring the default keeps the German locale from leaking into later tests.
            Locale.setDefault(locale);
        }
        // Equal and reversed bounds must both throw; fail() runs only if no exception is thrown.
        for (int[] bounds : new int[][] {{5, 5}, {6, 5}}) {
            try {
                MathUtils.generateInt(bounds[0], bounds[1]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
            try {
                MathUtils.generateDouble(bounds[0], bounds[1]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
