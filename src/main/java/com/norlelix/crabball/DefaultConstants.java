/*
 * Default compile-time settings for the game: sound API and formats, offsets into saved data, font
 * and key values, art sizes, feature and debug switches, and performance limits. Constants
 * implements this interface and redeclares some names with build-specific values, which hide the
 * ones here when read through Constants. The interface is package-private, so only classes in this
 * package can implement or name it.
 */
package com.norlelix.crabball;

import javax.microedition.lcdui.Font;

interface DefaultConstants
{
    /**
     * Interface fields are implicitly public, static and final. These compile-time constants are
     * copied into every class that reads them, so changing a value here needs those classes
     * recompiled.
     */
    final static int API_NONE = 0, API_MMAPI = 1, API_NOKIA = 2, API_SAMSUNG = 3,
    API_LG = 4, API_SIEMENS = 5, API_VSCL = 6, API_CJSP = 7, API_SPRINT = 8;
    final static int API_USED = API_MMAPI;
    
    final static String VERSION = "1.01";
    final static int MIDLET_DATA_SIZE = 2000;
    final static int MAX_CLOUDS = 9;
    final static boolean FONT_DEFAULT = true; // use system fonts or self-made
    final static int FONT_DEFAULT_SIZE = 0, FONT_LARGE_SIZE = 16, FONT_DEFAULT_CORRECT_SIZE = 0, FONT_LARGE_CORRECT_SIZE = 0;
    final static int FONT_DEFAULT_Y_OFFSET = 0;
    /**
     * Both styles come from the MIDP Font class, so the default and large fonts are bold.
     */
    final static int FONT_DEFAULT_STYLE = Font.STYLE_BOLD, FONT_LARGE_STYLE = Font.STYLE_BOLD; // for default font, other = PLAIN + (BOLD, ITALIC, UNDERLINE)
    
    final static int BYTES_PER_NAME = 47;
    final static int BYTES_PER_INT = 4;
    final static int MAX_LETTERS_IN_NAME = 15;
    final static int MAX_SCORES_SAVED = 5;
    final static String WTK_DIR = "C:/SPRINT_WTK";
    final static int BT_DISCONNECT_TIME = 1500;
    final static int BT_PING_TIME = 100;
    final static boolean DEBUG_MODE = false; // additional info for debug
    final static boolean DISPLAY_FPS = false;
    
    /**
     * This is null here; Constants replaces it with a skin name for its build.
     */
    final static String EMULATOR_SKIN = null;
    // INTERNAL SETTINGS - DON'T OPTIMIZE IT !!!
    final static int MID = 1, NONE = 0,
    UK3 = 3, MMF = 6, QCP = 7, OTT = 5, MP3 = 8, WAV = 3;
    final static boolean ART = true;
    final static boolean RES = true;
    /**
     * DATA_SIZE below is derived from DATA_STORY_LEVEL: 5 + 52 = 57, so moving this offset also
     * changes the size.
     */
    final static int DATA_STORY_LEVEL = 5, DATA_STORY_DIFFICULTY = 6;
    final static boolean RES_PACKED = true;
    final static String ICON_FORMAT = "png";
    final static int DATA_SIZE = DATA_STORY_LEVEL + 52;
    /**
     * All these offsets lie below DATA_SIZE (57). The highest, DATA_TUTORIAL at 56, is its last
     * index, so any new offset above 56 would fall outside it. DATA_SCORES_SCORING,
     * DATA_SCORES_STORY and DATA_MEDALS_STORY start 20 apart, at 11, 31 and 51.
     */
    final static int DATA_SOUND = 0, DATA_CRAB = 1, DATA_STORY_SCORE = 7, DATA_TUTORIAL = 56, DATA_SCORES_STORY = 31, // for each mode 
        DATA_SCORES_SCORING = 11, DATA_MEDALS_STORY = 51;
    
    final static int CLEAN_WAV = 4;
    final static boolean BT_API = true;
    final static boolean FULL_VERSION = true;
    final static boolean HAS_NETWORK = false;
    final static boolean LOGO = true;
    final static int SKIN = 2;
    final static int BALL_FRAMES = 48;
    final static boolean ROTATE_90 = true;
    final static int TRACK_SUSPEND_VIA_TIME = 0;

    // MODULE SETTINGS
    final static boolean HAS_KEYBOARD = true; // с клавиатуры сможет операть пользователь
    final static boolean HAS_CHARACTER_TM = true, HAS_CHARACTER_COPYRIGHT = true,
    HAS_PARROT = true, HAS_CLOUDS = true, HAS_FISH = true, HAS_ARROWS = true;
    /**
     * Constants redeclares ICON_SIZE, so code reading through Constants gets its value instead of
     * 15x15.
     */
    final static String ICON_SIZE = "15x15";
    final static int MAX_DELAY = 130;
    final static boolean SCREEN_ROTATES = false; // возможен ли переворот экрана на 90 градусов
    final static int SCROLLBAR_W = 6;

    // GENERAL SETTINGS
    final static String GAME_SIZE = "480x320";            // size to paint game on phone screen
    /**
     * INTRO_SIZE and the sizes that follow through MEDIUM_FONT, along with GAME_SIZE above, are
     * all redeclared in Constants with larger values. For example, GAME_SIZE 480x320 becomes
     * 854x480 and BIG_FONT 12 becomes 24, so edits here do not reach code that reads them through
     * Constants.
     */
    final static String INTRO_SIZE = "240x320";           // size of intro images
    final static int LIFE_SIZE = 13;
    final static int SMALL_MEDALS = 20;                   // small medals size
    final static int BIG_MEDALS = 70;
    final static int AWARDS_SIZE = 70;                    // awards icon
    final static int MERMAID_SIZE = 260;
    final static int MAP_CRAB_W = 15, MAP_CRAB_H = 11;    // ball on map
    final static int SOFTKEYS_SIZE = 28;
    final static int SOFTKEY_DY = 0, LEFT_SOFTKEY_DX = 0, RIGHT_SOFTKEY_DX = 0,
            SOFTKEY_BORDER = 12, SOFT_BUTTON_BACK_TYPE = 2, SOFT_BUTTON_OK_TYPE = 4;
    final static int BIG_FONT = 12;
    final static int MEDIUM_FONT = 8;
    final static int KEY_BACK = - 7;          // right, new game soft key
    final static int KEY_BACK2 = 0;           // вторая клавиша для работы с правым софт-баттоном
    final static int KEY_IGNORE = 0;          // клавиша, нажатие на которую игнорируется
    /**
     * KEY_CLEAR is 0 here but -8 in Constants.
     */
    final static int SPACE_KEY = 18, KEY_OK = - 6, KEY_CLEAR = 0;
    /**
     * These key arrays are null, so any code that reads them must check for null before indexing.
     */
    final static int[] KEY_FIRE = null, KEY_LEFT = null, KEY_RIGHT = null, KEY_UP = null, KEY_DOWN = null;
    final static boolean SOFT_BUTTONS_UPPERCASE = false;
    final static String PREFIX_LEFT_SOFTKEY = "";
    final static String PREFIX_RIGHT_SOFTKEY = "";   // prefix before menu and new game
    final static int PRIORITY_OF_LEFT_SOFT_BUTTON = 0; // 1 - select;
    final static boolean SIEMENS_SMS = false;
    final static boolean SET_EMPTY_CLIP = false;
    final static boolean IMAGES_USE_LEFT_TOP_ANCHOR = false;
    final static boolean CHEAT = false;
    final static boolean BT_READ_INT_CRASH = false;
    final static boolean SHORT = false;
    final static boolean CAN_DELETE_IMAGES = true;
    final static boolean CAN_CREATE_FROM_BIG_ARRAY = true;
    final static boolean G4RT = false;
    final static boolean CALL_GC_AT_START = false;
    final static int MAX_AI_LEVEL = 6;

    // GRAPHIC SETTINGS
    final static String ART_SIZE = "large";
    /**
     * Constants overrides ART_SIZE above and BACKGROUNDS with "extra_large" and "RGB".
     */
    final static String BACKGROUNDS = "8bit";
    final static boolean CHECK_CLIPS = true;
    final static boolean CHECK_LOADED_IMAGE = false;
    final static boolean CORRECT_SIZE_BEFORE_FIRST_PAINT = true; // нужно поменять размеры менюшек до их наполнения
    final static boolean PAINT_VIA_BUFFER = false;
    final static boolean DISPLAY_KEYS = false;
    final static boolean DISPLAY_MEMORY = false;
    final static boolean DISPLAY_PAINT_TIME = false;
    final static boolean DISPLAY_UPDATE_TIME = false;
    final static boolean DRAW_SOFT_BUTTONS = true; // рисовать софт кнопки внизу экрана
    final static boolean CALL_SERVICE_REPAINTS = true;
    final static boolean CLEAR_IMAGES = false;
    final static boolean ROTATED_BALL_ART = false;
    final static boolean USE_ADVZIP = false;
    final static boolean SHOW_ERRORS = false;
    final static boolean HAS_ALPHA_KEYS = true;
    final static boolean BLACKBERRY_TRACKBALL = false; // на BB trackball навигация
    final static int BLACKBERRY_DIRECTIONS = 0;
    final static boolean DETECT_BOX_COLOR = false;
    final static boolean ALLOW_ROTATE = true;
    final static boolean FLIP_DRAWREGION = true;
    final static boolean USE_MIDP2_FULL_SCREEN = true; // использовать API MIDP2 для перехода в Full Screen режим.
    final static boolean RES_KEEP_IN_MEMORY = true;
    final static boolean CLIP_CIRCLE = false;

    // PERFORMANCE SETTINGS
    final static int MAX_FPS = 120;
    /**
     * MAX_FPS above is not redeclared in Constants. Application uses it as targetFPS, which with
     * integer division gives a wait of 1000 / 120 = 8 ms per frame.
     */
    final static boolean SLOW_LOADING = false;
    final static boolean SLOW_SCROLL = false;
    final static boolean SINUS_TABLE = true;               // use sin table
    final static int SOUND_CHANNELS = 10;
    final static int PHONE_ID = 0;
    final static int IMAGE_CACHE = 150;
    final static boolean NEED_TO_STOP_VIBRATION = false;
    final static boolean VIBRATION = false;               // vibration on mobile
    final static int VIBRATION_TIME = 300;                // vibration length
    final static boolean SMS_DEMO = true;                 // send sms in demo mode
    final static boolean USING_SMS = true;                // send sms at all
    /**
     * TOUCHSCREEN is false here but true in Constants.
     */
    final static boolean TOUCHSCREEN = false;
    final static boolean NEED_EMPTY_COMMAND = false;      // does phone need dummy command or not
    final static String EMPTY_COMMAND_INDICATOR = null;
    final static boolean USING_URL = true;
    final static boolean MORE_GAMES = false;              // show more games menu
    final static int JAR_LIMIT = 0;                       // in bytes
    /**
     * MIN_MEMORY is 50000 here and 0 in Constants.
     */
    final static int MIN_MEMORY = 50000;
    final static boolean MIDP20_SMS = true;
    final static boolean SAMSUNG_SMS = false;
    final static boolean USE_PROGUARD = true;
    final static boolean SOUND = true;
    final static int SOUNDS_USED = 3;
    final static boolean SOUND_SET_TIME_ZERO = false;
    final static boolean SOUND_CALL_GET_DURATION = false;
    final static boolean SOUND_LOAD_FROM_RESOURCE = true;
    final static boolean SOUND_LOAD_FROM_STREAM = false;
    final static boolean SOUND_LOOP_VIA_TIME = false;
    final static boolean SOUND_LOOP_VIA_LISTENER = false;
    final static boolean SOUND_DONT_DEALLOCATE = false;
    final static boolean SOUND_START_ON_RESUME = true;
    final static boolean SOUND_STOP_ON_SUSPEND = true;
    final static boolean SOUND_STOP_ON_EXIT = false;
    /**
     * SOUND_RECREATE_SAME_SOUND is false here and true in Constants.
     */
    final static boolean SOUND_RECREATE_SAME_SOUND = false;
    final static boolean SOUND_RECREATE = true;
    final static boolean SOUND_USE_SEPARATE_THREAD = false;
    final static boolean PREFETCH_SOUND_IN_LOADING = false;
    final static boolean DISPLAY_IMAGES_LOADING = false;

    // OPTIONS CONSTANTS
    final static boolean TEXTS_LOAD_FROM_RESOURCE = false;
    final static boolean INPUT_QWERTY = false;
    final static boolean NET_READ_ONCE = false;
    final static boolean BT_CLIENT_CLOSE_NOTIFIER = true;
    final static int MAX_PIXELS = 0;
    final static int FRAME_W = 6;
    final static boolean FULL = true;
    final static int SCREEN_WIDTH = 240;
    final static int SCREEN_HEIGHT = 0;
    final static int NUMBERS_BIG = 20;
    final static int NUMBERS_SMALL = 16;
    final static boolean USE_BITMAP_FONTS = true;         // whether to have own bitmap fonts or not
    final static boolean MULTY_LANG = true;
    final static int USE_THREAD_SLEEP = 10;
    final static int KEY_SENDS_ONLY_RELEASE = 54564564;
    final static boolean PNG_PACKED = false;
    
    final static int UNLOCK_SCORING_LEVEL = 3, UNLOCK_CUSTOMIZATION_LEVEL = 1;
    final static String PRO_FILE = "proguard_opt.pro";
    /**
     * SOUND_ON and SOUND_OFF are 0 and 1, and RUSSIAN shares the value 1. These names belong to
     * separate value sets, and the value 1 alone does not tell them apart.
     */
    final static int SOUND_ON = 0, SOUND_OFF = 1, RUSSIAN = 1;
    final static int VERIZON = 2, TMOBILE = 0;
    /**
     * WAV_TYPE is one of the MIME types that AndroidSound.create maps to a file suffix, here
     * "wav".
     */
    final static String WAV_TYPE = "audio/x-wav";
    final static String SOUNDS_DIR = "WAV";
    final static String LANGUAGE = "EN";
    /**
     * LANG_LIST holds seven codes separated by single spaces.
     */
    final static String LANG_LIST = "en fr de it es pt ptbr";
}
