// A phone's own class, defined for the tests only: a vivo phone whose only feature is the notch (0x20).
package android.util;

public class FtFeature
{
    /**
     * Every other feature code answers false.
     */
    public static boolean isFeatureSupport(int feature) { return feature == 0x20; }
}
