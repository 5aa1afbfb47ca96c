package com.garreza.face.lpro.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 获取随机数的工具类
 */
public class MathUtils
{

    /**
     * 获取up - down范围内随机整数
     */
    public static int generateInt(int down, int up)
    {
        int result = 0;
        if (up <= down) throw new IllegalArgumentException("to must biger than from");
        // The result is in [down, up), because the cast truncates. For example, down 1 and up 21
        // gives 1 to 20.
        result = (int)(Math.random() * (up - down) + down);
        return result;
    }

    /**
     * 获取up - down范围内随机小数位不足2位
     */
    public static double generateDouble(double down, double up)
    {
        DecimalFormat format = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        double result = 0;
        
        if (up <= down) throw new IllegalArgumentException("to must biger than from");
        result = Math.random() * (up - down) + down;
        
        // Rounds to two decimals by formatting with "#.00" and parsing the text back; US symbols
        // keep the decimal point that Double.valueOf reads, whatever the default locale.
        result = Double.valueOf(format.format(result));
        return result;
    }
    
    /**
     * 获取9 - 9.75范围内随机小数位不足2位
     */
    public static double generateDouble()
    {
        DecimalFormat format = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        double result = 9;
        
        // The result is in [9, 9.75) before rounding.
        result = Math.random() * 0.75 + result;
        
        result = Double.valueOf(format.format(result));
        return result;
    }
}
