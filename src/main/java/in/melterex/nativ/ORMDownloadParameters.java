/*
 * Holds the width, height and connection quality that download calls and pathForStatic receive as
 * their parameters, together with a set of ready-made presets. All fields are public and mutable,
 * including those of the shared preset objects.
 */
package in.melterex.nativ;

public class ORMDownloadParameters {
    public ORMDownloadParameters(int width, int height, String quality) {
        this.width = width;
        this.height = height;
        this.connectionQuality = quality;
    }
    public int width;
    public int height;
    public String connectionQuality;
    /**
     * The presets are shared static instances with public mutable fields, so changing, say,
     * Thumbnail.width affects every caller that uses Thumbnail afterwards.
     */
    public final static ORMDownloadParameters Original = new ORMDownloadParameters(0, 0, "");
    public final static ORMDownloadParameters Thumbnail = new ORMDownloadParameters(256, 256, "");
    public final static ORMDownloadParameters X270Y200 = new ORMDownloadParameters(270, 200, "");
    public final static ORMDownloadParameters X900Y300 = new ORMDownloadParameters(900, 300, "");
    public final static ORMDownloadParameters X750Y550 = new ORMDownloadParameters(750, 550, "");
    public final static ORMDownloadParameters X1280Y720 = new ORMDownloadParameters(1280, 720, "");
    public final static ORMDownloadParameters X1920Y1080 = new ORMDownloadParameters(1920, 1080, "");
    /**
     * Large carries the same values as X1920Y1080 but is a separate object, so comparing the two
     * by reference gives false.
     */
    public final static ORMDownloadParameters Large = new ORMDownloadParameters(1920, 1080, "");
}
