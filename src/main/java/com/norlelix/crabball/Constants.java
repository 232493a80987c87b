/*
 * Holds this build's values for some of the settings in DefaultConstants. A field declared in a
 * class hides an interface field of the same name, so Constants.GAME_SIZE reads "854x480" and
 * Constants.TOUCHSCREEN reads true. Names not redeclared here, such as MAX_FPS, fall through to
 * the interface values, and code that names DefaultConstants directly still gets the defaults.
 */
package com.norlelix.crabball;

public class Constants implements  DefaultConstants
{
    final static String EMULATOR_SKIN = "TouchScreen_854x480";
    final static String ART_SIZE = "extra_large";
    final static String BACKGROUNDS = "RGB";
    final static String ICON_SIZE = "16x16";
    final static String GAME_SIZE = "854x480";            // size to paint game on phone screen
    final static String INTRO_SIZE = "800x480";           // size of intro images
    final static int LIFE_SIZE = 27;
    final static int SMALL_MEDALS = 50;                   // small medals size
    final static int BIG_MEDALS = 120;
    final static int AWARDS_SIZE = 120;                   // awards icon
    final static int MERMAID_SIZE = 320;
    final static int MAP_CRAB_W = 27, MAP_CRAB_H = 23;    // ball on map
    final static int SOFTKEYS_SIZE = 61;
    final static int BIG_FONT = 24;
    final static int MEDIUM_FONT = 16;
    final static int KEY_CLEAR = - 8;
    final static int NUMBERS_BIG = 40;
    final static int NUMBERS_SMALL = 32;
    final static boolean TOUCHSCREEN = true;
    final static int MIN_MEMORY = 0;
    final static boolean RES_PACKED = false;
    final static boolean USE_PROGUARD = false;
    final static boolean SOUND_RECREATE_SAME_SOUND = true;
}
