// A phone's own class, defined for the tests only: a Huawei phone with a notch.
package com.huawei.android.util;

public class HwNotchSizeUtil
{
    public static boolean hasNotchInScreen() { return true; }

    /**
     * The Huawei size check must return exactly these two numbers.
     */
    public static int[] getNotchSize() { return new int[]{120, 80}; }
}
