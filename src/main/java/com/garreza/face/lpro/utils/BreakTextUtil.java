/*
 * Converts dip to pixels with the system density and splits or clips strings by measured width
 * using Paint.breakText, which reports how many characters fit in a width. ScoreActivity uses
 * dipToPixel for the needle's pivot point.
 */
package com.garreza.face.lpro.utils;

import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

public class BreakTextUtil
{
    /**
     * Read once when the class loads, from the system display metrics rather than from any
     * activity's resources.
     */
    public static float scale = Resources.getSystem().getDisplayMetrics().density;
   
    public static int dipToPixel(int dip)
    {
        // Rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5 + 0.5 = 5, and 46 dip gives
        // 69.
        return (int) ((dip * scale) + 0.5f);
    }

    
    /**
     * 字符串超出屏幕一定长度时，截取，其余的用...表示
     */
    public static String clipString(String photoName, Paint paint, int maxWidth)
    {
        int off = paint.breakText(photoName, true, maxWidth, null);
        if (off != photoName.length())
        {
            // Drops the last two characters that fit and appends an ellipsis: if 10 of 15
            // characters fit, the result is the first 8 plus "...".
            photoName = photoName.substring(0, off - 2) + "...";
        }
        return photoName;
    }

    /**
     * 截取显示在屏幕上的字符串 最多4行
     *
     * @return list
     */
    public static List<String> messureTitle(String photoName, Paint paint, int maxWidth)
    {
        List<String> list = new ArrayList<String>();
        StringBuffer buffer = new StringBuffer(photoName);
        int off;
        // Each pass measures how many characters from start fit into maxWidth.
        for (int start = 0; start < buffer.length(); start += off)
        {
            off = paint.breakText(buffer, start, buffer.length(), true, maxWidth, null);
            int end = start + off;
            if (end == buffer.length())
            {
                list.add(buffer.substring(start, end));
                break;
            }
            // A break next to a space keeps the line as measured, with no hyphen.
            if ((buffer.charAt(end) == ' ') || (buffer.charAt(end - 1) == ' '))
            {
                String tempStr = buffer.substring(start, end);
                list.add(tempStr);
                continue;
            }
            // For "abcdefgh" with 5 characters fitting, "--" goes in before "e", this line becomes
            // "abcd-", and since start then advances by 5, the next line begins "-efgh".
            buffer.insert(end - 1, "--");
            String tempStr = buffer.substring(start, end);
            list.add(tempStr);
        }

        // Five or more lines are cut to four, and the fourth loses its last three characters to
        // "..."; if it has fewer than three, substring throws and the line is kept as it was.
        if (list.size() >= 5)
        {
            list = list.subList(0, 4);
            String temp = list.get(3);
            try
            {
                temp = temp.substring(0, temp.length() - 3);
                temp += "...";
                list.set(3, temp);
            }
            catch (Exception e)
            {
            }
        }
        return list;
    }

    /**
     * 截取字符串 保存成list
     * 
     * @return list
     */
    public static List<String> messureTextWithTextPaint(String str, TextPaint tp, int maxWidth)
    {
        List<String> list = new ArrayList<String>();
        StringBuffer buffer = new StringBuffer(str);
        float[] size = new float[10];
        int off;
        for (int start = 0; start < buffer.length(); start += off)
        {
            // Lines are split purely by width, with no regard to spaces or hyphens; size gets the
            // measured width of each line in its first slot.
            off = tp.breakText(buffer, start, buffer.length(), true, maxWidth, size);
            int end = start + off;
            String tempStr = buffer.substring(start, end);
            list.add(tempStr);
        }
        return list;
    }
}
