package se.welriro.swedebeat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.welriro.swedebeat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "swedebeat";
  public static final int VERSION_CODE = 136;
  public static final String VERSION_NAME = "2.3.16";

  public static final String fontRegular = "fonts/Exo-Regular.ttf";
  public static final String fontBold = "fonts/Exo-Bold.ttf";
  public static final String fontItalic = "fonts/Exo-Italic.ttf";
  public static final boolean HAS_FILES = true;
  public static final boolean HAS_TRIM = true;
  public static final boolean HAS_CROSSFADE = true;
  public static final boolean HAS_BACKUP = true;
  public static final boolean SHOW_TITLE = false;
  public static final boolean IS_DELETE_ICON_HIDDEN = false;
  public static final boolean REGISTER_GCM = true;
}
