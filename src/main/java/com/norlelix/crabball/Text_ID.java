/*
 * Holds a fixed set of integer ids, one per named constant, running without a gap from 0 to 111 so
 * that all 112 values are distinct. The class has no methods or state, and callers only read these
 * constants. Since every field is a static final int set by a literal, Java inlines each value
 * into the classes that use it, so changing a number means recompiling those classes too.
 */
package com.norlelix.crabball;

public final class Text_ID
{
    /**
     * The seven Language ids take 0 through 6 in order, so Language_0 plus n equals Language_n for
     * n from 0 to 6, for example Language_0 + 4 = 4 = Language_4.
     */
    public final static int Language_0 = 0;
    public final static int Language_1 = 1;
    public final static int Language_2 = 2;
    public final static int Language_3 = 3;
    public final static int Language_4 = 4;
    public final static int Language_5 = 5;
    public final static int Language_6 = 6;
    /**
     * The general labels start at 7, right after Language_6, which keeps the range unbroken.
     */
    public final static int Back = 7;
    public final static int Exit = 8;
    public final static int Select = 9;
    public final static int Ok = 10;
    public final static int Cancel = 11;
    public final static int Menu = 12;
    public final static int Delete = 13;
    public final static int Next = 14;
    public final static int Yes = 15;
    public final static int No = 16;
    public final static int Play = 17;
    public final static int Scores = 18;
    public final static int Instructions = 19;
    public final static int Options = 20;
    public final static int SoundOff = 21;
    public final static int SoundOn = 22;
    public final static int About = 23;
    public final static int Credits = 24;
    public final static int Continue = 25;
    public final static int GameOver = 26;
    public final static int Controls = 27;
    public final static int ExitToMenu = 28;
    public final static int Customize = 29;
    public final static int Color = 30;
    public final static int Eyes = 31;
    public final static int Stare = 32;
    public final static int Emotion = 33;
    public final static int Awards = 34;
    public final static int MoreGames = 35;
    public final static int Rules = 36;
    public final static int ClassicMode = 37;
    public final static int ScoringMode = 38;
    public final static int NewGame = 39;
    /**
     * The three Difficulty ids are consecutive, so Difficulty1 + k reaches Difficulty(k+1), for
     * example 40 + 2 = 42 = Difficulty3.
     */
    public final static int Difficulty1 = 40;
    public final static int Difficulty2 = 41;
    public final static int Difficulty3 = 42;
    public final static int Sound = 43;
    public final static int Error = 44;
    /**
     * Place1 to Place7 run from 45 to 51, so Place n equals Place1 + n - 1, for example Place5 =
     * 45 + 4 = 49.
     */
    public final static int Place1 = 45;
    public final static int Place2 = 46;
    public final static int Place3 = 47;
    public final static int Place4 = 48;
    public final static int Place5 = 49;
    public final static int Place6 = 50;
    public final static int Place7 = 51;
    public final static int EndOfStory = 52;
    /**
     * Award1 to Award7 run from 53 to 59 in the same way, so Award4 = 53 + 3 = 56. The plain Award
     * id at 60 follows the seventh one and lies outside that run.
     */
    public final static int Award1 = 53;
    public final static int Award2 = 54;
    public final static int Award3 = 55;
    public final static int Award4 = 56;
    public final static int Award5 = 57;
    public final static int Award6 = 58;
    public final static int Award7 = 59;
    public final static int Award = 60;
    public final static int Ace = 61;
    public final static int InARow = 62;
    public final static int Bluetooth = 63;
    public final static int Join = 64;
    public final static int Create = 65;
    public final static int BTDevicesFound = 66;
    public final static int BTDeviceUnknown = 67;
    public final static int DemoVersion = 68;
    public final static int FullVersion = 69;
    public final static int StartDemo = 70;
    public final static int DemoOver = 71;
    public final static int ReallyExit = 72;

    /**
     * Numbering continues at 73 straight after ReallyExit, so the blank line above groups the
     * constants only visually and leaves no gap in the values.
     */
    public final static int TextMoreGames = 73;
    public final static int TextRules = 74;
    public final static int TextStoryStart = 75;
    public final static int TextStoryFinish = 76;
    /**
     * The six TextControls ids sit at 77 to 82. Their order follows the listed combinations and
     * not any bit pattern, so a combination cannot be built by adding or or-ing two other ids.
     */
    public final static int TextControlsArrowsAndNums = 77;
    public final static int TextControlsArrows = 78;
    public final static int TextControlsTouch = 79;
    public final static int TextControlsTouchAndArrowsAndNums = 80;
    public final static int TextControlsTouchAndArrows = 81;
    public final static int TextControlsTouchAndNums = 82;
    public final static int TextAbout = 83;
    public final static int TextCredits = 84;
    public final static int YouWin = 85;
    public final static int YouLose = 86;
    public final static int ScoreText = 87;
    public final static int PlayAgain = 88;
    public final static int OpponentLeft = 89;
    public final static int TextSound = 90;
    public final static int PleaseWait = 91;
    public final static int TextExit = 92;
    public final static int TextAskNewGame = 93;
    public final static int TextTutorial = 94;
    public final static int Connecting = 95;
    public final static int NetworkError = 96;
    public final static int NewScore = 97;
    public final static int WaitingForServer = 98;
    public final static int WaitingForClient = 99;
    public final static int BTSearching = 100;
    public final static int BTNoDevicesFound = 101;
    public final static int BTCannotStart = 102;
    public final static int BTConnecting = 103;
    public final static int BTError = 104;
    public final static int BTWaitingForServer = 105;
    public final static int TextFullVersion = 106;
    public final static int TextDemoOver = 107;

    /**
     * The last group takes 108 to 111, which makes TextDemoEnd the highest id. A constant added
     * after it keeps the range gapless only if it takes 112.
     */
    public final static int TextDemoStart = 108;
    public final static int TextDemoLevels = 109;
    public final static int TextDemoSeconds = 110;
    public final static int TextDemoEnd = 111;
}
