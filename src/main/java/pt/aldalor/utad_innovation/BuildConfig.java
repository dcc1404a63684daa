package pt.aldalor.utad_innovation;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pt.aldalor.utad_innovation";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0";
  // Custom Variables
  public static final String APPCENTER_APP_SECRET = "YOUR_APPCENTER_APP_SECRET";
  public static final Boolean HAS_NETWORKING = true;
  public static final String SEARCH_THEME = "Contactos";
  public static final Boolean SEARCH_LISTVIEW_ACTIVE = false;
  public static final String TWITTER_DEFAULT_HASHTAG = "#utad";
  public static final String TWITTER_DEFAULT_ACCOUNT = "utad";
  public static final String[] THEMES_ARRAY_NOT_PARSED = {"Oradores", "Innovation", "Galeria", "Parceiros", "Contactos"};
  public static final String FIREBASE_APP_ID = "YOUR_FIREBASE_APP_ID";
  public static final String FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY";
  public static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
  public static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
}
