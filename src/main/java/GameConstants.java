/**
 * Holds constant tables shared by implementing classes: resource paths for three logo images, six
 * sound names, a nine-by-seven grid of short flag values, and three arrays of int rows holding two
 * to four values each. No behaviour lives here; every member is an implicitly static final array,
 * so its elements can still be changed at run time by any class that reaches them.
 */
public interface GameConstants {
    public static final String[] logoPaths = {
        "/h_logo1.png",
        "/h_logo2.png",
        "/lm_logo.png"
    };
    public static final String[] soundNames = {
        "BGM0", "BGM1", "BGM2",
        "SE0", "SE1", "SE2"
    };
    public static final short[][] tileFlags = {
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0},
        {0, 65, 65, 64, 0, 0, 0},
        {0, 65, 65, 64, 64, 0, 0},
        {64, 64, 64, 64, 64, 0, 0},
        {0, 64, 64, 65, 65, 0, 0},
        {0, 64, 65, 65, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0}
    };
    public static final int[][] mapRects = {
        {57, 16, 3}, {21, 45, 3}, {48, 37, 6}, {48, 52, 6},
        {183, 16, 3}, {147, 45, 3}, {173, 37, 6}, {173, 52, 6},
        {180, 44, 3}, {3, 3, 107, 22}, {3, 3, 107, 60}, {110, 3, 107, 60}
    };
    public static final int[][] uiRects = {
        {75, 11, 10}, {76, 3, 6}, {232, 11, 10}, {75, 27, 3},
        {100, 34, 6}, {232, 34, 10}, {178, 58, 3}, {232, 58, 10},
        {50, 5, 10}, {195, -2, 192, 24}, {170, 22, 167, 22},
        {74, 46, 71, 24}, {110, -5}, {100, 5}, {100, 28}
    };
    public static final int[][] headerRects = {
        {57, 16, 3}, {57, 41, 3},
        {183, 16, 3}, {183, 41, 3},
        {3, 3, 107, 48}, {130, 3, 107, 48}
    };
}
