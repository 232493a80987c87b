/*
 * Defines integer resource IDs; GameScreen passes IM_OK, IM_BACK and IM_PAUSE to BaseClass frame
 * calls for its soft keys. Some IDs are derived from another constant. As compile-time constants,
 * their values are built into the classes that use them, and those classes must be recompiled
 * after a change.
 */
package com.norlelix.crabball;

public class Resource {
	public static final int BIN_GLU_INFO = 7;
	public static final int BIN_MAP_INFO = 8;
	public static final int BIN_LEVELS_INFO = 10;
	public static final int IM_LOGO = 71;
	public static final int IM_GLU = 72;
	public static final int IM_FRAME = 73;
	/**
	 * Its frame height also fixes the soft-key strip in GameScreen.update, and its width sizes
	 * both soft-key touch boxes.
	 */
	public static final int IM_OK = 74;
	public static final int IM_BACK = 75;
	/**
	 * Shown in place of OK or BACK when a soft-key label equals Text_ID.Menu.
	 */
	public static final int IM_PAUSE = 76;
	public static final int IM_ICON_TOUCH = 77;
	public static final int IM_ICON_LEFT = 78;
	public static final int IM_ICON_RIGHT = 79;
	public static final int IM_CRAB_MIN = 189;
	public static final int IM_CRAB_MAP = 263;
	public static final int IM_BALL = 264;
	public static final int IM_BALL2 = 312;
	public static final int IM_CRAB_MAX = 263;
	public static final int SND_INTRO = 0;
	public static final int BIN_EYES_INFO = 25;
	public static final int SND_LOSE = 3;
	/**
	 * One below IM_CRAB_MIN: 189 - 1 = 188.
	 */
	public static final int IM_CRAB_EYE = IM_CRAB_MIN - 1;
	public static final int IM_MAP = 80;
	public static final int IM_GAME_BACK = 104;
	public static final int IM_CLOUDS = 110;
	/**
	 * Derived: 110 - 1 = 109.
	 */
	public static final int IM_SKY = IM_CLOUDS - 1;
	public static final int IM_SMALL_MEDAL = 92;
	public static final int IM_MERMAID = 95;
	public static final int IM_LIFE = 81;
	public static final int IM_AWARD_1 = 82;
	public static final int TXT_EN = 0;
	/**
	 * Derived: 8 + 1 = 9.
	 */
	public static final int BIN_MERMAID_INFO = BIN_MAP_INFO + 1;
	public static final int IM_MEDAL = 89;
	public static final int SND_WIN = 2;
	public static final int BIN_CRAB_FRAMES = 26;
	/**
	 * Derived: 26 + 1 = 27.
	 */
	public static final int BIN_CRAB_PALLETTE = BIN_CRAB_FRAMES + 1;
	public static final int IM_FISH2 = 172;
	public static final int SND_START = 360;
	public static final int BIN_FISH1_INFO = 20;
	/**
	 * Derived: 10 + 45 = 55.
	 */
	public static final int BIN_FONT_INFO = BIN_LEVELS_INFO + 45;
	/**
	 * Derived: 110 + 16 = 126.
	 */
	public static final int IM_BUBLE = IM_CLOUDS + 16;
	public static final int BIN_FISH2_HIT_INFO = 24;
	public static final int BIN_FISH1_HIT_INFO = 21;
	public static final int BIN_FISH1_EFFECT_INFO = 22;
	public static final int IM_NET = 124;
	public static final int BIN_PARROT_INFO = 17;
	public static final int IM_PARROT = 130;
	/**
	 * Derived: 130 + 10 = 140, and IM_PARROT_HIT below is 130 + 5 = 135.
	 */
	public static final int IM_PARROT_EFFECT = IM_PARROT + 10;
	public static final int IM_PARROT_HIT = IM_PARROT + 5;
	public static final int SND_BACK_THEME_1 = 6;
	public static final int IM_FONT = 59;
	/**
	 * Derived: 124 + 3 = 127, and IM_NET_FRONT below is 125.
	 */
	public static final int IM_OBJECTS = IM_NET + 3;
	public static final int IM_NET_FRONT = IM_NET + 1;
	public static final int IM_BALL_SHADOW = 121;
	public static final int IM_INTRO_TITLE = 64;
	public static final int SND_PARROT = 9;
	public static final int SND_GAME_WIN = 4;
	public static final int BIN_FISH2_INFO = 23;
	public static final int IM_FISH1_EFFECT = 163;
	public static final int IM_FISH2_EFFECT = 188;
	/**
	 * Derived: 172 + 8 = 180.
	 */
	public static final int IM_FISH2_HIT = IM_FISH2 + 8;
	public static final int IM_INTRO = 63;
	public static final int SND_FISH = 10;
	/**
	 * Derived: 189 - 71 = 118.
	 */
	public static final int IM_CRAB_SHADOW = IM_CRAB_MIN - 71;
	public static final int IM_FISH1 = 149;
	public static final int SND_GLU = 1;
	/**
	 * Derived: 17 + 1 = 18, and BIN_PARROT_EFFECT_INFO follows it at 19.
	 */
	public static final int BIN_PARROT_HIT_INFO = BIN_PARROT_INFO + 1;
	public static final int MAX_SOUND = 11;
	public static final int SND_BACK_THEME_2 = 7;
	public static final int SND_SHOT = 8;
	public static final int IM_FISH1_HIT = 157;
	public static final int SND_GAME_LOSE = 5;
	public static final int BIN_PARROT_EFFECT_INFO = BIN_PARROT_HIT_INFO + 1;
}
