/*
 * Runs one crab volleyball match on a fixed world GAME_W units wide and GAME_H high, with y
 * growing upward, and draws it scaled to the screen. Each frame, turn() reads input, settles the
 * pause after a point, applies gravity, lets turnAI steer crab 0 in single-device modes, and lets
 * turnLogic resolve every contact in order within the frame. In server and client modes,
 * receiveData first moves the peer's bodies forward to the same moment, and sendData publishes the
 * local state. All state lives in static fields: the ball fields, the crabs rows [x, y, vx, vy],
 * the signed countHits tally that ends a round, score and screen. startNewGame must run before
 * turn or paint, because it loads levelInfo, sets the scale and creates score and crabs.
 */
package com.norlelix.crabball;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import android.view.KeyEvent;

/**
 * Nearly every field and helper is static, so the drawing, input and network methods share one
 * match state with the frame loop.
 */
public class Game extends BaseClass {
	/**
	 * Points needed to win a classic or multiplayer match; init lowers it to 2 when the cheat app
	 * property is "on".
	 */
	public static int MAX_SCORE = 11;

	/**
	 * A world coordinate maps to pixels as world * SCALE_P / SCALE_Q. startNewGame sets SCALE_Q to
	 * GAME_W, so the whole court spans SCALE_P pixels.
	 */
	public static int SCALE_Q;
	public static final int GAME_W = 10000;
	/**
	 * GAME_H is 10000 * 4 / 10 = 4000 units.
	 */
	public static int GAME_H = GAME_W * 4 / 10;
	/**
	 * Screen y of the floor, set to screenHeight - 10. Drawing uses GROUND - worldY * SCALE_P /
	 * SCALE_Q because world y points up.
	 */
	public static int GROUND;

	public static int SCALE_P;

	/**
	 * The ball radius is 4000 / 8 = 500 units.
	 */
	public static int BALL_R = GAME_H / 8;

	/**
	 * The crab ellipse is 1400 units wide and 700 units high.
	 */
	public static int CRAB_W = GAME_W * 14 / 100;
	public static int CRAB_H = CRAB_W / 2;

	/**
	 * Gravity is -16000 units/s². Speeds are in units per second and times are in ms, so each step
	 * adds GRAVITY * dt / 1000.
	 */
	public static int GRAVITY = -GAME_H * 2 * 2;
	public static int GRAVITY_CRAB = GRAVITY;

	/**
	 * v = sqrt(2 * |g| * CRAB_H) = sqrt(22400000), about 4733 units/s. A jump at this speed rises
	 * v² / (2|g|) = 700 units, one crab height.
	 */
	public static int JUMP_SPEED_Y = (int) sqrt(-(long) CRAB_H * 2 * 2 * GRAVITY_CRAB / 2);
	/**
	 * 2500 units/s, a quarter of the court per second.
	 */
	public static int CRAB_SPEED_X = GAME_W * 25 / 100;

	/**
	 * v = sqrt(2 * |g| * (4000 - 700)), about 10276 units/s. A ball sent straight up from crab
	 * height at this speed just reaches GAME_H.
	 */
	public static int BALL_SPEED = (int) sqrt(-((long) GAME_H - CRAB_H) * 2 * GRAVITY);
	/**
	 * Centre height of a crab standing on the floor: 700 * 3 / 4 = 525.
	 */
	public static int MIN_CRAB_Y = CRAB_H * 3 / 4;

	public static int NET_W = 0;
	/**
	 * NET_H = 2000 + (525 - 350) = 2175 units. With NET_W at 0, the net is a vertical line at
	 * GAME_W / 2 with a round top.
	 */
	public static int NET_H = GAME_H / 2 + (MIN_CRAB_Y - CRAB_H / 2);

	/**
	 * Index of the locally controlled crab. It is 1 (right half) except on a client, where it is
	 * 0; crab 0 is the AI in single-device modes.
	 */
	public static int MY_CRAB = 1;
	/**
	 * Appearance code for each crab, decoded digit by digit in drawCrab. A value of -1 hides that
	 * crab, which init uses until the peer's config packet arrives.
	 */
	public static int[] crabDetails = new int[2];
	/**
	 * Appearance codes for the AI crab, indexed by aiLevel and copied into crabDetails[0] by
	 * startNewGame.
	 */
	public static final int[] aiDetails = {237, 37, 479, 514, 1023, 592,
		1654};
	public static boolean localDebug = false;

	/**
	 * Offsets added to FRAME_SMILE. SMILE_STATES, 7, equals FRAME_LEGS - FRAME_SMILE.
	 */
	public static final int SMILE_WIN = 0;
	public static final int SMILE_WIN_POINT = 1;
	public static final int SMILE_LOSE_POINT = 3;
	public static final int SMILE_LOSE = 6;
	public static final int SMILE_STATES = 7;
	public static final int TIME_SCALE = 1000;
	/**
	 * These two negative values take the place of a timestamp at the start of a packet, so
	 * receiveData can tell commands from state updates.
	 */
	public static final long CMD_CONFIG = -1L;
	public static final long CMD_QUIT = -2L;

	/**
	 * Frame indexes into crabFrames, which holds 6 bytes per frame. Bytes 2 and 3 are the width
	 * and height, and bytes 4 and 5 the x and y offsets from the crab's base point. Each eye uses
	 * two frames starting at FRAME_EYES.
	 */
	public static final int FRAME_BODY = 0;
	public static final int FRAME_CLUTCH = 1;
	public static final int FRAME_EYES = 2;
	public static final int FRAME_SMILE = 26;
	public static final int FRAME_LEGS = 33;
	public static final int FRAME_LEGS_RUNNING = 38;

	/**
	 * Codes handled by processAction; setScreen also passes them to Interface.initForm as button
	 * actions.
	 */
	public static final int ACTION_BACK_TO_GAME = 200;
	public static final int ACTION_PAUSE_MENU = 201;
	public static final int ACTION_MAIN_MENU = 202;
	public static final int ACTION_RESTART = 203;
	public static final int ACTION_DISCONNECT = 204;
	public static final int ACTION_SCREEN_CONTROLS = 205;
	public static final int ACTION_NEXT_LEVEL = 206;
	public static final int ACTION_MEDAL = 207;

	/**
	 * Overlay screens. SCREEN_NONE is live play, the only screen on which single-device physics
	 * runs.
	 */
	public static final int SCREEN_NONE = 0;
	public static final int SCREEN_MENU = 1;
	public static final int SCREEN_CONFIRM_EXIT = 2;
	public static final int SCREEN_GAME_OVER_ASK = 3;
	public static final int SCREEN_WAIT_PLEASE = 4;
	public static final int SCREEN_OPPONENT_QUIT = 5;
	public static final int SCREEN_AWARD = 6;
	public static final int SCREEN_TUTORIAL = 7;
	public static final int SCREEN_TUTORIAL_CONTROLS = 8;
	public static final int SCREEN_STORY_END = 9;
	public static final int SCREEN_MEDAL = 10;
	public static final int SCREEN_MERMAID = 11;

	public static int screen = SCREEN_NONE;

	/**
	 * Signed tally of consecutive touches on one side. Crab 0 adds -1 and crab 1 adds +1 for each
	 * touch, and a landing adds -4 on the left half or +4 on the right. The round ends once
	 * |countHits| exceeds MAX_HITS, and a negative tally means crab 1 wins the point.
	 */
	public static int countHits;
	/**
	 * Points won in a row by the local crab in single-device modes, used for the "in a row"
	 * message.
	 */
	public static int inRow;

	public static final int MODE_CLASSIC = 0;
	public static final int MODE_SINGLE = 1;
	public static final int MODE_SERVER = 2;
	public static final int MODE_CLIENT = 3;

	public static final int STATE_GAME = 5;
	public static final int STATE_DEMO_INFO = 43;

	public static int mode = MODE_CLASSIC;
	/**
	 * Opponent level, also the index into aiDetails, the award text and the award image.
	 */
	public static int aiLevel;
	public static int[] score;
	/**
	 * Milliseconds of live play (rounds not over), subtracted from the score at one point per 100
	 * ms.
	 */
	public static long totalTime;
	/**
	 * Number of sub-steps that contained a hit. turnAI uses it to rotate its angle search and its
	 * aiming error.
	 */
	public static int totalHits;
	/**
	 * Points won where the local crab touched the ball exactly once and the opponent never did
	 * (touchCounter == 1).
	 */
	public static int aces;
	/**
	 * levelInfo holds the background index at position 0, then 5-short records from position 1: x,
	 * y, frame base (negative for bubbles), frame count or bubble pause, and ticks per frame or
	 * bubble drift.
	 */
	public static final int OBJ_SIZE = 5;
	public static final int OBJ_OFFSETS = 1;
	public static final int AI_CRAB = 0;
	/**
	 * Milliseconds accumulated in turn. It drives the tutorial icon and mermaid animations and is
	 * reset when those screens open.
	 */
	public static int blinkCounter;
	/**
	 * Touches during the current point: +1 for each local touch and +2 for each opponent touch.
	 * The value 1 at the end of a won point counts as an ace.
	 */
	public static int touchCounter;
	public static boolean showTutorial = true;

	private static long lastSent;
	/**
	 * Running lower bound on (peer clock - local clock) in ms, raised by each received timestamp
	 * and sent to the peer so both sides can bracket the offset.
	 */
	private static long minDeltaT;
	private static long lastReceived;
	private static boolean needSend;
	/**
	 * When true, this device owns the ball state and sends it. The server starts as leader, and
	 * the lead passes to the other device once the ball is fully in that device's half.
	 */
	private static boolean leadingDevice;
	/**
	 * Tally change produced by the most recent contact in the current sub-step. Each collide
	 * method resets or sets it.
	 */
	public static int deltaHits;
	/**
	 * Animals struck by the ball, worth 100 points each.
	 */
	public static int fishHits;

	/**
	 * Pairs of x and y pixel offsets, one pair per mermaid picture, loaded on first draw.
	 */
	public static byte[] mermaidInfo;

	/**
	 * Timestamp of the current frame in ms. Animations and network timing read it instead of the
	 * clock.
	 */
	public static long lastTime;

	/**
	 * Candidate state of the ball and both crabs at the end of the current sub-step, with rows of
	 * [x, y, vx, vy]. A collide method replaces it whenever it finds an earlier contact.
	 */
	public static int[][] newX;
	public static int[][] crabs;

	public static int ballX;
	public static int ballY;
	/**
	 * Ball rotation in the units drawBall uses (PI * 2 per turn). speedAngle is its rate per
	 * second, and newSpeedAngle is the rate a contact sets for the next sub-step.
	 */
	public static int ballAngle;
	public static int speedX;
	public static int speedY;
	public static int speedAngle;
	public static int newSpeedAngle;

	public static int[] levelInfo;
	/**
	 * In single mode the game ends when the AI has scored 6 points; paint draws MAX_LIFES_SCORING
	 * - score[0] - 1 life icons.
	 */
	public static final int MAX_LIFES_SCORING = 6;

	/**
	 * Four bytes per eye: the x of the left and right eye, their shared y, and the eye diameter.
	 */
	public static byte[] eyesInfo = getResource (Resource.BIN_EYES_INFO);
	public static final int EYE_TYPES = 3;
	public static final int EYE_STATES = 4;
	public static byte[] crabFrames = getResource (Resource.BIN_CRAB_FRAMES);


	public static final int MAX_HITS = 3;

	/**
	 * Toggled by the star key.
	 */
	public static int skeletonMode;

	public static String message;

	/**
	 * Length in ms of the pause after each point. waitBeforeStart equal to this value marks the
	 * first frame of a pause.
	 */
	public static final int PAUSE_AFTER_GAME = 2000;

	/**
	 * Pixel offset of the view into the background, limited to the court's pixel width minus the
	 * screen width.
	 */
	public static int scrollX;

	public static int waitBeforeStart;

	/**
	 * Splash played when an animal is hit: [pixel x, pixel y, frame index, frame base - 1,
	 * direction].
	 */
	public static int[] effect;
	public static byte[] effectInfo;
	/**
	 * Current animal: [world x, world y, current image id, direction ±1]. It is null between
	 * appearances.
	 */
	public static int[] animal;
	public static byte[] animalInfo;
	/**
	 * Resources for the current animal kind: normal info, hit info and an optional effect info.
	 * animalFramesInfos holds the first image id of each of those three frame sets.
	 */
	public static int[] animalBinFiles;
	public static int[] animalFramesInfos;
	/**
	 * Nine clouds of three longs each: a base x that cloudDx shifts over time, a bottom y and a
	 * picture index from 0 to 7.
	 */
	public static long[] clouds;

	Game() {}

	@Override
	public void init() {
		 // Lowers the target to 2 points only in single-device modes, when the app property reads
		 // "on" in any letter case.
		 if (!isMultiPlayer() && Application.app.getAppProperty ("Glu-Cheat") != null &&
			Application.app.getAppProperty ("Glu-Cheat").toLowerCase ().compareTo ("on") == 0)
			 MAX_SCORE = 2;

		Interface.menuLevel = 0;
		Interface.menuSelection = 0;
		clouds = null;
		stopSounds();

		// startNewGame loads the level and resets the scores; it also sets screen to SCREEN_NONE,
		// so the screen choices below must come after it.
		startNewGame();
		message = null;
		if (isMultiPlayer()) {
			// The peer's crab stays hidden until its CMD_CONFIG packet supplies a look.
			crabDetails[1 - MY_CRAB] = -1;
			setScreen(SCREEN_WAIT_PLEASE);
		} else {
			// The tutorial shows once per run, and only on level 0 outside multiplayer.
			if (showTutorial && aiLevel == 0) {
				showTutorial = false;
				setScreen(SCREEN_TUTORIAL);
				scrollX = 0;
			}
		}
	}

	public static void startNewGame() {
		// Level resources start at BIN_LEVELS_INFO. Single mode always uses the last level's resource.
		int levelNumber = mode == MODE_CLASSIC? aiLevel: Constants.MAX_AI_LEVEL;
		// Single mode uses the resource at BIN_LEVELS_INFO + MAX_AI_LEVEL.
		levelNumber += Resource.BIN_LEVELS_INFO;
		levelInfo = getShortsFromRes (levelNumber);
		// Example: a 960 px background on a 480 px screen gives SCALE_P 960, so world x 5000 is
		// drawn at pixel 480; a wider background is capped at two screens.
		SCALE_P = Math.min (getFrameWidth (levelInfo [0] + Resource.IM_GAME_BACK),
		2 * screenWidth);
		SCALE_Q = GAME_W;
		GROUND = screenHeight - 10;
		score = new int[2];
		// A client controls crab 0 on the left; every other mode controls crab 1.
		MY_CRAB = mode == MODE_CLIENT? 0: 1;

		// The first serve starts above crab 1's half.
		initBall(1);
		lastTime = System.currentTimeMillis();
		totalTime = 0;
		totalHits = 0;

		if (isMultiPlayer()) {
			needSend = false;
			leadingDevice = mode == MODE_SERVER;
			// Starting the offset estimate at -lastTime lets the first received timestamp raise it
			// through Math.max in receiveData.
			minDeltaT = -lastTime;
			localDebug = isMultiPlayer();
		} else {
			// Only single-device modes give crab 0 an AI look; in multiplayer the look comes from
			// the peer.
			crabDetails[0] = aiDetails[aiLevel];
		}

		screen = SCREEN_NONE;
		crabDetails[MY_CRAB] = getIntFromData (Constants.DATA_CRAB);
		aces = 0;
		inRow = 0;
		fishHits = 0;
		animal = null;
		effect = null;

		setCommands();
		turnScroll();
	}

	/**
	 * Resets one point: places the ball above the last winner's half, puts both crabs on the floor
	 * and restarts the pause countdown. For lastWinner 0 the ball starts at x = 2500, and for 1 at
	 * x = 7500.
	 */
	public static void initBall(int lastWinner) {
		message = null;
		touchCounter = 0;
		ballX = GAME_W * (lastWinner * 2 + 1) / 4;
		ballY = GAME_H / 2;
		// t is the time in ms to fall from GAME_H to the start height: sqrt(2 * 2000 * 10^6 /
		// 16000) = 500 ms. Using it as a rise time, speedY = 16000 * 500 / 1000 = 8000 units/s, so
		// the ball first climbs exactly to GAME_H.
		int t = (int) sqrt(-2L * (GAME_H - ballY) * 1000L * 1000L / GRAVITY);
		speedY = -GRAVITY * t / 1000;
		ballAngle = 0;
		countHits = 0;
		speedX = 0;
		// A speed of PI is half a turn per second in the angle units used by drawBall.
		speedAngle = PI;

		// Each crab row is [x, y, vx, vy], with both crabs standing a quarter of the court from
		// each wall.
		crabs = new int[][] {
			{GAME_W * 1 / 4, MIN_CRAB_Y, 0, 0 },
			{GAME_W * 3 / 4, MIN_CRAB_Y, 0, 0 }
		};
		// turn only counts this down after the round ends, because roundOver() is false once
		// countHits is 0.
		waitBeforeStart = PAUSE_AFTER_GAME;

		scrollX = 0;
		playSound(Resource.SND_BACK_THEME_1);
	}

	/**
	 * The frame step; its order matters. Input is read first, then the pause after a point, then
	 * received peer state, gravity, the AI, collisions, the animal and the scroll, and finally the
	 * outgoing packet.
	 */
	@Override
	public void turn() {
		long t = System.currentTimeMillis();
		int dt = (int) (t - lastTime);
		// In single player a long frame is clamped to MAX_DELAY ms so the physics never jumps too far at
		// once. In multiplayer the full gap is kept to stay in step with the peer.
		if (!isMultiPlayer()) dt = Math.min(Constants.MAX_DELAY, dt);
		lastTime = t;

		// Input handling is skipped until ticksCounter exceeds 1.
		if (ticksCounter > 1) procKey(dt);
		blinkCounter += dt;
		setCommands();

		// In single-device modes the world freezes on any overlay or while paused. Multiplayer
		// keeps simulating so it stays in step with the peer.
		if (!(screen == SCREEN_NONE && !Application.paused || isMultiPlayer())) return;
		if (screen == SCREEN_OPPONENT_QUIT) return;
		if (nextGameState > 0) return;
		if (roundOver() && waitBeforeStart > 0) {
			checkForMessages();
			// A negative tally means crab 0 made the losing contact or the ball landed on its
			// side, so crab 1 wins the point.
			int winner = countHits < 0? 1: 0;
			// Only the first pause frame awards the point and plays the sound.
			if (waitBeforeStart == PAUSE_AFTER_GAME) {
				score[winner]++;

				stopBackSounds();
				if (gameOver()) {
					playSound(mode != MODE_SINGLE && winner != MY_CRAB? Resource.SND_GAME_LOSE: Resource.SND_GAME_WIN);
				} else {
					playSound(winner == MY_CRAB? Resource.SND_WIN: Resource.SND_LOSE);
				}
				// A minimum step of 1 ms guarantees that waitBeforeStart drops below
				// PAUSE_AFTER_GAME, so the point cannot be awarded twice on a zero-length frame.
				dt = Math.max(dt, 1);
			}
			waitBeforeStart -= dt;
			if (waitBeforeStart <= 0) {
				// check game over
				if (gameOver()) {
					// In classic mode MY_CRAB is 1, and once someone has reached MAX_SCORE this
					// comparison means the local crab won the match.
					if (mode == MODE_CLASSIC && score[MY_CRAB] >= score[0]) {
						setScreen(SCREEN_AWARD);
					} else {
						setScreen(SCREEN_GAME_OVER_ASK);
					}
				} else {
					// In multiplayer only the device that lost the point resets the ball above the
					// winner's half. The winner picks the ball up from the peer's packets.
					if (!isMultiPlayer() || winner != MY_CRAB) initBall(winner);
				}

				// Forces a packet so the peer learns of the point or the new serve at once.
				needSend = true;
			}
		}

		// receiveData can shorten dt when it has already moved the local bodies up to the peer's
		// timestamp.
		if (isMultiPlayer()) dt = receiveData(dt);
		applyGravity(dt, null);

		if (!isMultiPlayer()) turnAI (dt);
		// While waiting for the peer, gravity still runs but no movement or contact is resolved.
		if (screen != SCREEN_WAIT_PLEASE) {
			turnLogic(dt, null);
			turnAnimal(dt);
		}
		turnScroll();

		if (isMultiPlayer()) sendData(dt);

		// The demo limit property is in seconds and totalTime is in ms, hence the factor of 1000.
		if (screen == SCREEN_NONE && isDemo() &&
			Application.app.getAppProperty ("Glu-Demo-Time-Limit") != null &&
			totalTime >= Integer.parseInt (Application.app.
			getAppProperty ("Glu-Demo-Time-Limit")) * 1000) {

			processAction (ACTION_MAIN_MENU);
		}
	}

	/**
	 * Called on every pause frame, but it acts only on the first one in single-device modes. The
	 * ace message overrides the streak message because it is assigned second.
	 */
	public static void checkForMessages() {
		int winner = countHits < 0? 1: 0;

		if (!isMultiPlayer() && waitBeforeStart == PAUSE_AFTER_GAME) {
			if (winner == MY_CRAB) {
				// Math.max keeps a possibly negative streak from reducing the new count.
				inRow = Math.max (0, inRow) + 1;
				if (inRow > 1) {
					message = Interface.replaceParameter (getString (Text_ID.InARow),
						"<>", inRow);
				}

				if (touchCounter == 1) {
					aces++;
					message = getString (Text_ID.Ace);
				}
			} else {
				inRow = 0;
			}
		}
	}

	/**
	 * True for MODE_SERVER and MODE_CLIENT.
	 */
	public static boolean isMultiPlayer() {
		return mode > MODE_SINGLE;
	}

	/**
	 * The affected mask has index 0 for the ball and 1 and 2 for the crabs; null means all.
	 * receiveData uses it to advance only one side's bodies.
	 */
	public void applyGravity(int deltaT, boolean[] affected) {
		for (int i = 0; i < 2; ++i) {
			if (affected != null && !affected[i + 1]) continue;
			// A crab standing still on the floor gains no fall speed. An airborne or just-launched
			// crab accelerates downward until collideY stops it.
			if (crabs[i][1] > MIN_CRAB_Y || crabs[i][3] != 0) {
				crabs[i][3] += GRAVITY_CRAB * deltaT / 1000;
			}
		}
		// After the round ends, a ball resting at floor height stops gaining downward speed;
		// otherwise it always accelerates.
		if ((affected == null || affected[0]) && (ballY > BALL_R || !roundOver()
		)) {
			speedY += GRAVITY * deltaT / 1000;
		}
		if ((affected == null || affected[0]) && isMultiPlayer() &&
		ballY <= BALL_R) {
			speedAngle = 0;
		}
	}

	/**
	 * Moves the ball and both crabs through deltaT ms as a series of sub-steps. Each pass predicts
	 * straight-line motion for the whole remaining time, and every collision test can cut that to
	 * an earlier contact time and substitute the bounced state in newX. The bodies then advance by
	 * the shortened dt and the loop repeats with what remains. Several bounces in one frame are
	 * therefore handled in time order, and the tally, spin and totalTime are updated per sub-step.
	 */
	public void turnLogic(int deltaT, boolean[] affected) {
		// Rows for the ball and the two crabs: [x, y, vx, vy, half width, half height]. The ball
		// uses BALL_R for both halves.
		int x[][] = {
			{ballX, ballY, speedX, speedY, BALL_R, BALL_R },
			{crabs[0][0], crabs[0][1], crabs[0][2], crabs[0][3],
				CRAB_W / 2, CRAB_H / 2 },
			{crabs[1][0], crabs[1][1], crabs[1][2], crabs[1][3],
				CRAB_W / 2, CRAB_H / 2 }
		};

		long t = System.currentTimeMillis();
		boolean firstHit = false;
		boolean roundIsOver = roundOver();
		while (deltaT > 0) {
			deltaHits = 0;
			int dt = deltaT;
			newSpeedAngle = speedAngle;
			newX = getPos(x, dt);
			// The value starts above deltaT, so the shot sound needs a real ball contact inside
			// the frame.
			int ballt1 = deltaT + 2;
			for (int i = 0; i < x.length; ++i) {
				if (affected != null && !affected[i]) continue;
				// walls
				dt = collideX(x, i, 0, GAME_W, false, dt);
				// The right wall is checked with maxH = GAME_W, which is higher than any body can
				// reach, so walls cannot be passed over.
				dt = collideX(x, i, GAME_W, GAME_W, true, dt);
				if (i == 0) {
					// Records the ball's wall contact time before any net, floor or crab test can
					// shorten dt further.
					ballt1 = dt;
				}
				// net
				dt = collideX(x, i, (NET_W + GAME_W) / 2, NET_H, false, dt);
				// The two sides of the net act as walls of height NET_H. A body above NET_H at the
				// crossing time passes over.
				dt = collideX(x, i, (GAME_W - NET_W) / 2, NET_H, true, dt);

				// The ball stops at y = BALL_R. A crab's centre stops at MIN_CRAB_Y because the
				// border is lowered by its half height.
				dt = collideY(x, i, i == 0? 0: MIN_CRAB_Y - CRAB_H / 2, false, dt);

				if (i == 0) {
					// With NET_W at 0, the combined ellipse is a circle of ball radius around the
					// net top, so the ball rolls over the top.
					int net[] = {GAME_W / 2, NET_H, 0, 0, NET_W / 2, NET_W / 2 };
					dt = collideEllipse(x, i, net, dt, -1);
				}
				if (i == 0) {
					// ball -- ellipse
					int ballt2 = dt;
					// Crab 1 is tested after crab 0 with the already shortened dt, so the crab
					// with the earlier contact wins.
					if (!roundOver()) { // crabs hit the ball only while the round is on
						for (int j = 0; j < 2; ++j) {
							if (affected != null && !affected[j + 1]) continue;
							// skip a crab whose hit count is over the limit
							if ((j * 2 - 1) * countHits > MAX_HITS) continue;
							int lastDt = dt;
							dt = collideEllipse(x, i, x[j + 1], dt, j);
							// check if the ellipse hit the ball
							if (j == 1 && dt < lastDt) {
								firstHit = true;
							} else {
								firstHit = false;
							}
						}
					}
					// A crab contact that came before every wall and net time makes it the ball's
					// contact for the shot sound.
					if (dt < ballt2) {
						ballt1 = dt;
					}
				}
			}
			// The sound plays only when the ball's wall or crab contact is the earliest event of
			// this sub-step and lies inside the frame.
			if (ballt1 == dt && ballt1 < deltaT) {
				playSound(Resource.SND_SHOT);
			}

			if (t + 1000 < System.currentTimeMillis() && !firstHit) {
				firstHit = true;
			}
			if (!roundOver()) {
				totalTime += dt;
			}
			// Rotation for this sub-step uses the old spin rate; the spin set by the contact
			// starts with the next sub-step.
			ballAngle += speedAngle * dt / 1000;
			speedAngle = newSpeedAngle;
			deltaT -= dt;

			// A contact in the middle of a frame prompts the leading device to send soon. Replays
			// driven by receiveData (non-null mask) never do.
			if (leadingDevice && deltaT > 0 && affected == null) {
				needSend = true;
			}
			if (deltaHits != 0) totalHits++;
			// Landings (±4) match neither case, so only crab touches count here.
			if (deltaHits == MY_CRAB * 2 - 1) touchCounter++;
			else if (deltaHits == 1 - MY_CRAB * 2)
				touchCounter += 2;
			if (!roundOver()) {
				// A touch by the other side restarts the streak. For example, countHits 2 followed
				// by a crab 0 touch becomes 0 and then -1.
				if (deltaHits * countHits < 0) countHits = 0;
				countHits += deltaHits;
			}

			for (int i = 0; i < x.length; ++i) {
				if (affected != null && !affected[i]) continue;
				// newX rows have four values, so the half sizes in columns 4 and 5 of x are kept.
				for (int j = 0; j < newX[i].length; ++j) x[i][j] = newX[i][j];
			}
		}
		// In multiplayer a device never awards itself a point. A round that just ended in its
		// favour is set back to one touch until the peer reports the point.
		if (isMultiPlayer() && !roundIsOver && roundOver() &&
			countHits * (1 - MY_CRAB * 2) > 0) {
			countHits = 1 - MY_CRAB * 2;
		}

		if (affected == null || affected[0]) {
			ballX = x[0][0];
			ballY = x[0][1];
			speedX = x[0][2];
			speedY = x[0][3];
		}
		// Handing the lead to the peer is sent at once so both devices never drive the ball
		// together.
		if (leadingDevice && isInZone(1 - MY_CRAB) && affected == null) {
			leadingDevice = false;
			needSend = true;
		}

		for (int i = 0; i < crabs.length; ++i) {
			if (affected != null && !affected[i + 1]) continue;
			for (int j = 0; j < crabs[i].length; ++j) crabs[i][j] = x[i +
				1][j];
		}
	}

	/**
	 * Advances the hit splash and the fish or parrot that crosses the court. It also spawns a new
	 * animal every 15 s, tests it against the ball and removes it once it has left the background.
	 */
	public void turnAnimal(long deltaT) {
		int i;
		int x;
		int id;
		if (effect != null) {
			int framesPerSecond = 7;
			// The frame advances each time lastTime crosses a 1000 / 7 = 142 ms boundary during
			// this step.
			if ((lastTime - deltaT) / (1000 / framesPerSecond) !=
				lastTime / (1000 / framesPerSecond)) {
				effect [2]++;
			}
			// effectInfo has 6 bytes per frame, so the splash ends after its last frame.
			if (effect [2] * 6 >= effectInfo.length) {
				effect = null;
			}
		}

		if (animal == null) {
			int frequency = 15000;
			// A new animal appears only on a frame that crosses a multiple of 15000 ms.
			if ((lastTime - deltaT) / frequency == lastTime / frequency) return;

			// pick type of fish randomly
			if (levelInfo [0] <= 1) {
				if (random (2) == 0) {
					animalBinFiles = new int []{ Resource.BIN_FISH1_INFO, Resource.BIN_FISH1_HIT_INFO, Resource.BIN_FISH1_EFFECT_INFO };
					animalFramesInfos = new int []{ Resource.IM_FISH1, Resource.IM_FISH1_HIT, Resource.IM_FISH1_EFFECT };
				} else {
					// This fish lists no effect resource, so hitting it shows no splash (see the
					// length check below).
					animalBinFiles = new int []{ Resource.BIN_FISH2_INFO, Resource.BIN_FISH2_HIT_INFO };
					animalFramesInfos = new int []{ Resource.IM_FISH2, Resource.IM_FISH2_HIT, Resource.IM_FISH2_EFFECT };
				}
			} else {
				animalBinFiles = new int []{ Resource.BIN_PARROT_INFO, Resource.BIN_PARROT_HIT_INFO, Resource.BIN_PARROT_EFFECT_INFO };
				animalFramesInfos = new int []{ Resource.IM_PARROT, Resource.IM_PARROT_HIT, Resource.IM_PARROT_EFFECT };
			}

			animalInfo = getResource (animalBinFiles [0]);
			// If the info resource is missing or empty, no animal is created this time.
			if (animalInfo == null || animalInfo.length == 0) return;
			animal = new int [4];
			// The direction is ±1, and the animal enters from the edge it moves away from.
			animal [3] = 1 - random (2) * 2;
			animal [0] = (animal [3] > 0)? 0: GAME_W;
			// The height is picked between a bit above the net top plus a ball radius and near the
			// top of the view, with pixel offsets converted to world units by SCALE_Q / SCALE_P.
			int maxY = (GROUND + (animalInfo [5] & 0xFF)) * SCALE_Q / SCALE_P;
			int minY = NET_H + BALL_R + ((animalInfo [3] & 0xFF) + (animalInfo
						[5] & 0xFF)) * SCALE_Q / SCALE_P;
			animal [1] = random (maxY - minY) + minY;
			animal [2] = animalFramesInfos [0];
		}
		// horizontal speed
		int speed = animal [3] * GAME_W / 10;
		// animation speed
		int framesPerSecond = 7;
		// Image ids at or above the hit base mean the animal has been hit. A hit animal flees at
		// 6× (fish) or 3× (parrot) speed and animates 4× faster.
		if (animal [2] >= animalFramesInfos [1]) {
			speed *= (levelInfo [0] <= 1? 6: 3);
			framesPerSecond *= 4;
		}
		animal [0] += speed * deltaT / 1000;

		if (animal [2] >= animalFramesInfos [1]) {
			id = animalFramesInfos [1];
		} else {
			id = animalFramesInfos [0];
		}
		if ((lastTime - deltaT) / (1000 / framesPerSecond) != lastTime / (1000 /
					framesPerSecond)) {
			// Cycles within the current frame set. With base B and N frames, frame B + N - 1 wraps
			// to B.
			animal [2] = (animal [2] - id + 1) % (animalInfo.length / 6) + id;
		}

		// Only an animal not yet hit can be struck. The hit box is the rectangle common to every
		// frame, found by intersecting their bounds.
		if (animal [2] < animalFramesInfos [1]) {
			int minX = animalInfo [4] & 0xFF;
			int maxX = (animalInfo [4] & 0xFF) + (animalInfo [2] & 0xFF);
			int minY = animalInfo [5] & 0xFF;
			int maxY = (animalInfo [5] & 0xFF) + (animalInfo [3] & 0xFF);
			for (i = 6; i < animalInfo.length; i += 6) {
				minX = Math.max (minX, animalInfo [i + 4] & 0xFF);
				maxX = Math.min (maxX, (animalInfo [i + 4] & 0xFF) +
						(animalInfo [i + 2] & 0xFF));
				minY = Math.max (minY, animalInfo [i + 5] & 0xFF);
				maxY = Math.min (maxY, (animalInfo [i + 5] & 0xFF) +
						(animalInfo [i + 3] & 0xFF));
			}
			// Offsets from the ball to the box centre, with x mirrored by direction. The test
			// below is the ellipse inequality dx²b² + dy²a² < a²b², with both half axes enlarged
			// by BALL_R.
			long dx = animal [0] - animal [3] * (maxX + minX) * SCALE_Q /
			SCALE_P / 2 - ballX;
			long dy = animal [1] - (maxY + minY) * SCALE_Q / SCALE_P / 2 -
			ballY;
			int a = BALL_R + (maxX - minX) * SCALE_Q / SCALE_P / 2;
			int b = BALL_R + (maxY - minY) * SCALE_Q / SCALE_P / 2;
			if (dx * dx * b * b + dy * dy * a * a < (long) a * a * b * b) {
				if (animalBinFiles.length > 2) {
					effectInfo = getResource (animalBinFiles [2]);
					// The drawn image is effect[2] + effect[3], so the first splash image is
					// animalFramesInfos[2].
					effect = new int[5];
					effect [4] = animal [3];
					effect [2] = 1;
					effect [3] = animalFramesInfos [2] - 1;
					effect [0] = animal [0] * SCALE_P / SCALE_Q - animal [
					3] * ((animalInfo [4] & 0xFF) - (effectInfo [4] & 0xFF));
					effect [1] = GROUND - animal [1] * SCALE_P / SCALE_Q +
					(animalInfo [5] & 0xFF) - (effectInfo [5] & 0xFF);
				}
				playSound(levelInfo[0] <= 1 ? Resource.SND_FISH : Resource.SND_PARROT);
				fishHits++;
				// Maps the current frame proportionally into the hit set. Example with normal base
				// 100, hit base 108 and effect base 112: frame 104 becomes 108 + 4 * 4 / 8 = 110.
				animal [2] = animalFramesInfos [1] + (animal [2] -
						animalFramesInfos [0]) * (animalFramesInfos [2] -
						animalFramesInfos [1]) / (animalFramesInfos [1] -
						animalFramesInfos [0]);
				animalInfo = getResource (animalBinFiles [1]);
			}
		}

		x = animal [0] * SCALE_P / SCALE_Q;
		// Scans for a frame that still reaches into the background. Moving left the test is
		// against -x; moving right it is against x minus the background width.
		for (i = 0; i < animalInfo.length / 6 && (animalInfo [i * 6 + 2] & 0xFF) +
			(animalInfo [i * 6 + 4] & 0xFF) < ((animal [3] < 0)? -x: x -
			getFrameWidth (levelInfo [0] + Resource.IM_GAME_BACK)); ++i);
		// Every frame is past the exit edge, so the animal is removed.
		if (i >= animalInfo.length / 6) {
			animal = null;
		}
	}

	/**
	 * Places the view so the ball sits a quarter screen from the edge on the opponent's side,
	 * leaving the local crab's half in view, then clamps the view to the background. Example:
	 * screen 480, court 960 px, ball at pixel 480 and MY_CRAB 1 give scrollX = 480 - 120 = 360.
	 */
	public static void turnScroll() {
		int x = ballX * SCALE_P / SCALE_Q;
		int d = screenWidth / 4;
		if (MY_CRAB == 0) {
			scrollX = x + d - screenWidth;
		} else {
			scrollX = x - d;
		}
		scrollX = Math.max (0, scrollX);
		scrollX = Math.min (scrollX, (SCALE_P * GAME_W / SCALE_Q) -
			screenWidth);
	}

	/**
	 * Steers crab 0 by predicting where the ball will come down. It searches hit angles and run
	 * speeds for a shot that clears the net, then sets the crab's speed and maybe a jump so it
	 * arrives there on time. It returns early when the round is over, the ball is on the floor or
	 * the ball will land in the other half.
	 */
	public void turnAI(long deltaT) {
		if (roundOver()) {
			if (crabs[0][1] <= MIN_CRAB_Y) crabs[0][2] = 0;
			return;
		}

		if (ballY <= BALL_R) return;

		long h = NET_H;
		// Solves y + vy*t + g*t²/2 = NET_H for the later, falling root in ms. The root becomes (vy
		// + sqrt(D)) / |g| because GRAVITY is negative. When D < 0 the ball never reaches that
		// height and t is 0.
		long t = speedY * speedY - GRAVITY * 2 * (ballY - h) < 0? 0:
		(-speedY - sqrt(speedY * speedY - GRAVITY * 2 * (ballY - h))) *
		1000 / GRAVITY;
		long x = ballX + speedX * t / 1000;

		// The ball will come down in the opponent's half, so the AI only stops walking if it is on
		// the floor.
		if (x > GAME_W / 2) {
			if (crabs[0][1] <= MIN_CRAB_Y) crabs[0][2] = 0;
			return;
		}
		if (x < BALL_R) {
			// the ball bounces off the wall: check against the mirrored net position
			int netX = BALL_R * 2 - GAME_W / 2;
			// Predicts the ball's height at the mirrored net line beyond the left wall. A ball
			// still above net plus radius there is treated as going back over the net, and the AI
			// stays put.
			long timeToNet = (netX - ballX) * 1000 / speedX;
			long y = ballY + speedY * timeToNet / 1000 +
				GRAVITY * timeToNet / 1000 * timeToNet / 1000 / 2;
			if (y >= NET_H + BALL_R) {
				if (crabs[0][1] <= MIN_CRAB_Y) crabs[0][2] = 0;
				return;
			}

		}

		// Aims the jump to meet the ball at 5/6 of the rise time: 4733 * 1000 / 16000 = 295 ms,
		// times 5/6, gives about 245 ms, when the crab is about 680 units up.
		long JUMP_TIME = -JUMP_SPEED_Y * 1000 / GRAVITY_CRAB * 5 / 6;
		// A jumping hit is tried first (levels 2 and up), then a standing one (only when the crab
		// is on the floor).
		for (int jump = 1; jump >= 0; --jump) {
			if (jump == 0 && crabs[0][1] > MIN_CRAB_Y) continue;
			if (jump == 1 && aiLevel < 2) continue;

			boolean found = false;
			int found_speed = 0;
			int n = 10;
			for (int i = 0; i <= n && found == false; ++i) {
				// Ten hit angles are sampled, with a start that rotates with totalHits so repeated
				// rallies vary. PI / 2 is straight up. The allowed spread is 160 units at level 0 and
				// 562 at level 6.
				int alpha = Math.abs (totalHits * 7 + i) % n * PI / n;
				// Run speeds are tried in order +CRAB_SPEED_X, 0 and -CRAB_SPEED_X; below level 1
				// only 0 is tried.
				found_speed = aiLevel >= 1 ? CRAB_SPEED_X: 0;

				while (found == false && found_speed >= (aiLevel >= 1? -CRAB_SPEED_X: 0) &&
					Math.abs (alpha - PI / 2) <= aiLevel * PI / 2 / 6 + 160) {
						// sin and cos are scaled by 256, hence the shift by 8. The crab's run
						// speed is added because collideEllipse adds the crab's vx to the ball.
						long vx = (BALL_SPEED * cos(alpha) >> 8) +
							found_speed;
						long vy = BALL_SPEED * sin(alpha) >> 8;
						// Below level 3 a leftward shot aims at the net mirrored behind the left
						// wall, so the shot can go off the wall.
						int x_min_ball = vx <= 0 && aiLevel < 3? BALL_R * 2 - GAME_W / 2:
							GAME_W / 2;

						if (vx != 0) {
							// alpha_ellipse is the point on the crab ellipse whose normal points
							// along alpha. h is the ball centre height at that contact, plus the
							// jump height when jumping.
							int alpha_ellipse = arcTan(CRAB_W * cos(alpha),  CRAB_H * sin(alpha));
							h = (BALL_R * sin(alpha) >> 8) +
								(CRAB_H / 2 * sin(alpha_ellipse) >> 8) +
								MIN_CRAB_Y + jump *
								(JUMP_SPEED_Y * JUMP_TIME / 1000 +
							 	GRAVITY_CRAB * JUMP_TIME / 1000 * JUMP_TIME / 1000 / 2);

							if (speedY * speedY - GRAVITY * 2 * (ballY - h) >= 0) {
								t = (-speedY - sqrt(speedY * speedY - GRAVITY * 2 * (ballY - h))) *
									1000 / GRAVITY;
								x = ballX + speedX * t / 1000;
								if (x < BALL_R) {
									x = BALL_R * 2 - x;
								}
								// Turns the ball contact point into the crab centre x it needs.
								x = x - (BALL_R * cos(alpha) >> 8) -
									(CRAB_W / 2 * cos(alpha_ellipse) >> 8);
								// In classic mode the aim is offset on purpose. At story
								// difficulty 0 and level 0 the offset is CRAB_W * 10 / 12 * 18 /
								// 18 = 1166 units times (totalHits * 8 % 21 - 10) / 10, so up to
								// about ±1166; it shrinks as difficulty and level rise.
								if (mode == MODE_CLASSIC) x += (CRAB_W * 10 / 12 * ((3 - data [Constants.DATA_STORY_DIFFICULTY]) * 6 - aiLevel) / 3 / 6 * (totalHits * 8 % 21 - 10) / 10);
								long timeToNet = (x_min_ball - x) * 1000 / vx;
								long y = vy * timeToNet / 1000 + h + GRAVITY * timeToNet / 1000 * timeToNet / 1000 / 2;
								// Levels 0 to 3 skip this stricter check. Above that, the shot
								// must pass the net line above NET_H + BALL_R and start inside
								// crab 0's half with half a crab width of margin.
								if (aiLevel <= 3 || y >= NET_H + BALL_R && x > CRAB_W / 2 && x < GAME_W / 2 - CRAB_W / 2 && t >= 0) {
									timeToNet = (x_min_ball - BALL_R - x) * 1000 / vx;
									y = vy * timeToNet / 1000 + h + GRAVITY * timeToNet / 1000 * timeToNet / 1000 / 2;
									if (y >= NET_H) found = true;
								}
							}
						} // end if vx != 0
						if (!found) found_speed -= CRAB_SPEED_X;
				} // end while
			} // end for
			// Without a shot, the crab moves a quarter width left of the predicted point.
			if (!found) x -= CRAB_W / 4;
			// Moves the target back by the distance the chosen run speed covers in the remaining
			// time (up to 500 ms), so the crab arrives moving at that speed.
			x -= found_speed * Math.min(t - deltaT, 500) / 1000;
			int delta = (int) (CRAB_SPEED_X * deltaT / 1000);

			crabs[0][2] = 0;
			if (found && jump == 1 && crabs[0][1] <= MIN_CRAB_Y && t <= JUMP_TIME + deltaT) {
				crabs[0][3] = JUMP_SPEED_Y;
			}
			// The crab runs at full speed until within one frame's travel, then takes the exact
			// speed that lands on x.
			if (crabs[0][0] < x - delta) {
				crabs[0][2] = CRAB_SPEED_X;
			} else if (crabs[0][0] > x + delta) {
				crabs[0][2] = -CRAB_SPEED_X;
			} else if (deltaT != 0) {
				crabs[0][2] = (int) (1000 * (x - crabs[0][0]) / deltaT);
			}
			// Within 150 ms of contact the crab takes the chosen run speed, which the hit passes
			// on to the ball.
			if (t <= 150) crabs[0][2] = found_speed;
			if (found) return;
		}
	}

	/**
	 * Finds when body i crosses the vertical line at border, offset by its half width, within dt.
	 * If that happens inside dt, it stores the bounced state in newX and returns the contact time;
	 * otherwise it returns dt unchanged. fromLeft means the body is moving right toward the line.
	 */
	public int collideX(int[][] x, int i, int border, int maxH, boolean fromLeft,
	int dt) {
		if (x[i][2] == 0) return dt;
		int i1 = border + (fromLeft? -x[i][4]: x[i][4]);
		// Only a crossing between the current and predicted x counts, which also rules out a body
		// already past the line.
		if (fromLeft && !(newX[i][0] > i1 && x[i][0] <= i1) ||
			!fromLeft && !(newX[i][0] < i1 && x[i][0] >= i1)) return dt;
		// Contact time in ms is distance * 1000 / speed.
		int t = (i1 - x[i][0]) * 1000 / x[i][2];
		if (!(t >= 0 && t < dt)) return dt;
		int newX[][] = getPos(x, t);
		if (newX[i][1] > maxH) return dt; // passes over the top
		newX[i][0] = i1;
		// The ball's x speed reverses and a crab's stops. The ball also takes a spin of vy * 256 /
		// BALL_R / 2, so it rolls along the wall.
		newX[i][2] = i == 0? -newX[i][2]: 0;
		if (i == 0) newSpeedAngle = (fromLeft? 1: -1) * (newX[i][3] << 8) /
		BALL_R / 2;
		deltaHits = 0;
		Game.newX = newX;
		return t;
	}

	/**
	 * The same test as collideX, for a horizontal floor. fromDown false means the body is falling
	 * onto the line.
	 */
	public int collideY(int[][] x, int i, int border, boolean fromDown, int dt) {
		if (x[i][3] == 0) return dt;
		int i1 = border + (fromDown? -x[i][5]: x[i][5]);
		if (fromDown && !(newX[i][1] > i1 && x[i][1] <= i1) ||
			!fromDown && !(newX[i][1] < i1 && x[i][1] >= i1)) return dt;
		int t = (i1 - x[i][1]) * 1000 / x[i][3];
		if (!(t >= 0 && t < dt)) return dt;
		int newX[][] = getPos(x, t);
		newX[i][1] = i1;
		if (i == 0) {
			// The ball bounces only when falling faster than |GRAVITY| / 5 = 3200 units/s, keeping
			// a third of each speed. Slower, it comes to rest.
			if (newX[i][3] <= GRAVITY / 5) {
				newX[i][2] /= 3;
				newX[i][3] = -newX[i][3] / 3;
				if (i == 0) newSpeedAngle = (newX[i][2] << 8) / BALL_R;
			}  else {
				newX[i][2] = 0;
				newX[i][3] = 0;
				newSpeedAngle = 0;
			}
		} else {
			newX[i][3] = 0;
		}
		if (i == 0) {
			// A landing on the left half scores -4 and on the right +4; either alone makes
			// |countHits| exceed MAX_HITS.
			deltaHits = newX[i][0] <= GAME_W * 5 / 10? -1: 1;
			deltaHits *= 4;
			if (Math.abs(countHits) / deltaHits >= 1) deltaHits = 0;

		} else {
			deltaHits = 0;
		}
		Game.newX = newX;
		return t;
	}

	/**
	 * Finds the first time object i touches ellipse e, working in coordinates relative to e. Half
	 * axes are the sums of both half sizes. It solves b²(x + vx*t)² + a²(y + vy*t)² = a²b²,
	 * dividing a, b and the cross term by SCALE so the products fit in a long. A ball hitting a
	 * crab leaves along the contact normal at BALL_SPEED; a ball on the net top is pushed out and
	 * slides.
	 */
	public int collideEllipse(
		int[][] xx,     // positions of objects
		int i,          // object to collide
		int e[],        // ellipse
		int dt,         // time to check
		int numCrab) {  // crab number or -1 if it's the net
		long x = xx[i][0] - e[0];
		long y = xx[i][1] - e[1];
		long vx = xx[i][2] - e[2];
		long vy = xx[i][3] - e[3];
		int SCALE = 50;
		long a = (xx[i][4] + e[4]) / SCALE;
		long b = (xx[i][5] + e[5]) / SCALE;
		// d is the discriminant divided by a²b²·SCALE², namely b²vx² + a²vy² - (y·vx - x·vy)² /
		// SCALE².
		long d = b * b * vx * vx + a * a * vy * vy - (y * vx - x * vy) /
		SCALE * (y * vx - x * vy) / SCALE;
		// no collision when the paths don't cross or the object moves together with the ellipse
		if (!(d >= 0 && (vx != 0 || vy != 0))) return dt;
		// A non-negative numCrab means a crab's ellipse. The net test passes -1.
		boolean ball = numCrab >= 0;
		// The root with sign -1 is tried first because it is the earlier time of entry.
		for (int sign = -1; sign < 2; sign += 2) {
			d = sqrt(d) * SCALE;
			long t = (-b * b * x * vx - a * a * y * vy + sign * a * b * d) * 1000 /
			(b * b * vx * vx + a * a * vy * vy);
			// the object is already inside the net
			if (numCrab < 0 && x * x + y * y <
			a * a * SCALE * SCALE && t < 0) t = 0;
			if (!(t >= 0 && t < dt)) continue;
			Game.newX = getPos(xx, (int) t);
			// alpha is the direction of the contact normal, and nx, ny are that normal stretched
			// by the ellipse axes.
			int alpha = arcTan ((int) ((vx * t / 1000 + x) * b),
			(int) ((vy * t / 1000 + y) * a));
			int nx = (int) b * cos(alpha);
			int ny = (int) a * sin(alpha);
			if (ball) {
				int v = sqrt(nx * nx + ny * ny);
				// The crab's horizontal speed carries into the ball.
				newX[i][2] = BALL_SPEED * nx / v + e[2];
				newX[i][3] = BALL_SPEED * ny / v;
				// slide over the top of a crab
				if (newX[i][1] > e[1]) {
					newX[i][3] = Math.max(newX[i][3], e[3]);
				}
				// Crab 0 touches count -1 and crab 1 touches count +1 toward countHits.
				deltaHits = numCrab > 0? 1: -1;
				if (Math.abs(deltaHits + countHits) > MAX_HITS) {
					// not enough power to push
					newX[i][2] /= 5;
					newX[i][3] /= 5;
				}

			} else {
				deltaHits = 0;

				// push the ball out of the net
				boolean changesMade = false;
				// Moves the ball outward along alpha in 1% steps of the axis length until it is
				// outside the net ellipse.
				int percent = 100;
				while ((newX[i][0] - e[0]) *
				(newX[i][0] - e[0]) * b * b +
				a * a * (newX[i][1] - e[1]) *
				(newX[i][1] - e[1]) < a * a * b * b *
				SCALE * SCALE) {
					newX[i][0] = e[0] + (int) (percent * a * SCALE / 100 *
					cos(alpha) >> 8);
					newX[i][1] = e[1] + (int) (percent * b * SCALE / 100 *
					sin(alpha) >> 8);
					percent++;
					changesMade = true;
				}
				long nv = nx * vx + ny * vy;
				// A ball moving into the net keeps 90% of its tangential speed and reflects 10% of
				// its normal speed. The tangential part also sets its spin.
				if (nv <= 0) {
					int percentNormal = 10; // x% of movement along the normal with opposite sign
					int percentTangential = 90;
					long tangentialX = vx - nx * nv / (nx * nx + ny * ny);
					long tangentialY = vy - ny * nv / (nx * nx + ny * ny);
					newX[i][2] = (int) (percentTangential * tangentialX -
						nx * nv / (nx * nx + ny * ny) * percentNormal) / 100;
					newX[i][3] = (int) (percentTangential * tangentialY -
						ny * nv / (nx * nx + ny * ny) * percentNormal) / 100;
					newSpeedAngle = (int) ((-tangentialY * nx + ny * tangentialX) / sqrt(a * a + b * b) / BALL_R);
					changesMade = true;
				}
				// A ball left with no x speed is nudged 1 unit/s toward the side it is on so it
				// slides off the net top.
				if (newX[i][2] == 0) {
					newX[i][2] = newX[i][0] >= (GAME_W * 5 / 10)? 1: -1;
					changesMade = true;
				}
				if (newX[i][3] < 1) {
					changesMade = true;
					newX[i][3] = 1;
				}
				// With no change, the contact had no effect and the object moves on for the full
				// dt.
				if (!changesMade) Game.newX = getPos(xx, (int) (t = dt));

			}
			// The contact time becomes the sub-step length, and break skips the later root.
			dt = (int) t;
			break;
		}
		return dt;
	}


	/**
	 * Straight-line positions after dt ms, four values per row with no half sizes.
	 */
	public int[][] getPos(int x[][], int dt) {
		int[][] res = new int [x.length][];
		for (int i = 0; i < x.length; ++i) {
			res[i] = new int[4];
			res[i][0] = x[i][0] + x[i][2] * dt / 1000;
			// Near the net the ball moves at least one unit whenever it has any x speed. Example:
			// vx = 1 and dt = 16 gives 1 * 16 / 1000 = 0, which would otherwise leave it stuck on
			// the net top.
			if (i == 0 && x[i][2] != 0 && dt != 0 && x[i][2] * dt / 1000 == 0 && Math.abs(x[0][0] - GAME_W / 2) <= BALL_R + NET_W / 2) {
				res[i][0] = x[i][0] + (x[i][2] > 0? 1: -1);
			}
			res[i][1] = x[i][1] + x[i][3] * dt / 1000;
			res[i][2] = x[i][2];
			res[i][3] = x[i][3];
		}
		return res;
	}

	public boolean roundOver() {
		return Math.abs(countHits) > MAX_HITS;
	}

	/**
	 * In single mode score[0] counts points lost to the AI; other modes end when either side
	 * reaches MAX_SCORE.
	 */
	public static boolean gameOver() {
		return mode == MODE_SINGLE? score[0] >= MAX_LIFES_SCORING: score[0] >= MAX_SCORE || score[1] >= MAX_SCORE;
	}

	/**
	 * Single mode: points won * 1000 - totalTime / 100 + 100 per animal hit. For example, 3 points
	 * in 90 s with 2 fish give 3000 - 900 + 200 = 2300. Classic adds the point margin times 1000
	 * times (story difficulty + 1) to the stored story score.
	 */
	public static int getScore() {
		return mode == MODE_SINGLE? score[MY_CRAB] * 1000 - (int) (totalTime / 100) + fishHits*100:
			getIntFromData(Constants.DATA_STORY_SCORE) + (score[MY_CRAB] - score[0]) * 1000 * (data[Constants.DATA_STORY_DIFFICULTY] + 1) -
			(int) (totalTime / 100) + fishHits*100;
	}

	public void procKeyMenu () {
		// The items are Continue, the sound toggle and Exit to menu, in the order built by
		// ACTION_PAUSE_MENU.
		switch (Interface.turnList ()) {
			case 0:
				screen = SCREEN_NONE;
				setCommands ();
				break;
			case 1:
				data [Constants.DATA_SOUND] = (byte) (data [Constants.DATA_SOUND] == Constants.SOUND_OFF? Constants.SOUND_ON: Constants.SOUND_OFF);
				Interface.curMenu [1] = getString (data [Constants.DATA_SOUND] == Constants.SOUND_OFF? Text_ID.SoundOff: Text_ID.SoundOn);
				if (data [Constants.DATA_SOUND] == Constants.SOUND_OFF) stopSounds ();
				else playSound (Resource.SND_BACK_THEME_1);
				break;
			case 2:
				setScreen (SCREEN_CONFIRM_EXIT);
				break;
			default:
				break;
		}
		if (keyPress == GameScreen.KEY_BACK) processAction (ACTION_BACK_TO_GAME);
	}

	public void procKey(
		long dt // time interval from the last turn in milliseconds
		) {
		// The local crab's x speed is cleared every frame, so movement lasts only while a key or
		// touch keeps setting it. A change triggers a packet.
		int lastSpeed = crabs[MY_CRAB][2];
		crabs[MY_CRAB][2] = 0;

		switch (screen) {
			case SCREEN_NONE:
				procKeyGame (dt);
				break;

			case SCREEN_MENU:
				procKeyMenu ();
				break;

			case SCREEN_AWARD:
				if (keyPress == KeyEvent.KEYCODE_DPAD_CENTER) {
					blinkCounter = 0;
					setScreen (SCREEN_MERMAID);
				}
				break;

			// When not dismissed, this case falls through to default so the form still handles
			// input.
			case SCREEN_TUTORIAL_CONTROLS:
				if (keyPress == KeyEvent.KEYCODE_DPAD_CENTER || mousePressed) {
					processAction (ACTION_BACK_TO_GAME);
					break;
				}
			default:
				Interface.turnForm ();
				break;

			case SCREEN_MEDAL:
				if (keyPress == KeyEvent.KEYCODE_DPAD_CENTER) {
					nextGameState = 17;
				}
				break;
			case SCREEN_MERMAID:
				if (keyPress == KeyEvent.KEYCODE_DPAD_CENTER) {
					// At the final level, the first press during the 3.5 s mermaid animation skips
					// to its end; the next press moves on.
					if (aiLevel == Constants.MAX_AI_LEVEL && blinkCounter < 500 * 7) {
						blinkCounter = 500 * 8;
					} else {
						processAction (ACTION_NEXT_LEVEL);
					}
				}
				break;
		}

		if (lastSpeed != crabs[MY_CRAB][2]) {
			needSend = true;
		}
	}

	public void procKeyGame (long dt) {
		// In touch mode, the touch sets left, right and jump from where the finger is. Its x
		// becomes a world x, with crab 1's view assumed scrolled to the far end of the background.
		if (touchMode) {
			int d = (int) (CRAB_SPEED_X * dt / 1000);
			int x = (mouseX + MY_CRAB *
				(getFrameWidth (levelInfo [0] + Resource.IM_GAME_BACK) - screenWidth)) *
				SCALE_Q / SCALE_P;
			rightPressed = mouseIsPressed && crabs [MY_CRAB][0] < x - d;
			leftPressed = mouseIsPressed && crabs [MY_CRAB][0] > x + d;
			upPressed = mouseIsPressed && mouseY < GROUND;
		}

		// A touch on the pause icon in the top-right corner acts as Back and cancels any movement
		// from the same touch.
		if (
			// mouse menu
			mouseIsPressed && mouseX >= screenWidth - 2 -
			getFrameWidth (Resource.IM_PAUSE) && mouseY <= getFrameHeight (Resource.IM_PAUSE) + 2) {
			keyPress = GameScreen.KEY_BACK;
			rightPressed = false;
			leftPressed = false;
			upPressed = false;
		}

		// A held key takes priority over the one-shot keyPress.
		int key = Game.key;
		if (key == 0) key = keyPress;

		if (key == KeyEvent.KEYCODE_DPAD_LEFT || leftPressed) crabs [MY_CRAB][2] = -CRAB_SPEED_X;
		if (key == KeyEvent.KEYCODE_DPAD_RIGHT || rightPressed) crabs [MY_CRAB][2] =
			CRAB_SPEED_X;
		// A jump starts only from the floor.
		if ((key == KeyEvent.KEYCODE_DPAD_UP || upPressed) && crabs[MY_CRAB][1] <= MIN_CRAB_Y) {
			crabs [MY_CRAB][3] = JUMP_SPEED_Y;
			needSend = true;
		}

		switch (keyPress) {
			case GameScreen.KEY_BACK:
				processAction(ACTION_PAUSE_MENU);
				break;

			case KeyEvent.KEYCODE_STAR:
				skeletonMode = (skeletonMode + 1) % 2;
				break;

			case KeyEvent.KEYCODE_POUND:
				localDebug = !localDebug;
				break;
		}
	}

	/**
	 * Layers are drawn back to front: sky, background, level objects, animal, score, shadows, ball
	 * and crabs with the net, then any overlay and the pause icon.
	 */
	@Override
	public void paint(Graphics g) {
		if (levelInfo [0] > 1) {
			drawSky (g);
		}
		drawFrame(g, levelInfo[0] + Resource.IM_GAME_BACK, -scrollX,
		fullScreenHeight, Graphics.LEFT | Graphics.BOTTOM);
		drawObjects(g);
		drawAnimal(g);

		if (mode != MODE_SINGLE) {
			g.setColor(0xffff00);
			int bigFont = NUMBERS_BIG;

			// The score shows in the big font for the first 500 ms after a point.
			int scoreFont = waitBeforeStart < PAUSE_AFTER_GAME &&
			waitBeforeStart > PAUSE_AFTER_GAME - 500? NUMBERS_BIG: NUMBERS;
			drawString(g,
			score[0] + " : " + score[1],
			screenWidth / 2, getFontHeight(bigFont) / 2 + 1,
			Graphics.VCENTER | Graphics.HCENTER, scoreFont);
		}

		// Classic and single modes show the running score; single mode also draws the remaining
		// lives.
		if (mode <= MODE_SINGLE) {
			int size = NUMBERS_BIG;
			int textY;
			if (mode == MODE_SINGLE) textY = 3;
			else textY = getFontHeight(size) + 2;
			g.setColor(0xffff00);
			drawString(g,
			"" + getScore(),
			1, textY,
			Graphics.LEFT | Graphics.TOP, NUMBERS);
			int y = textY + (getFontHeight(size) + 5);
			if (mode == MODE_SINGLE) {
				for (int slot = 0; slot < MAX_LIFES_SCORING - score [0] - 1; ++slot) {
					drawFrame(g, Resource.IM_LIFE, (getFrameWidth(Resource.IM_LIFE) + 1) * slot + 1, y, Graphics.LEFT | Graphics.TOP);
				}
			}
		}

		int shadow = 0;
		if (levelInfo[0] == 2) shadow = 1;
		if (levelInfo[0] > 2) shadow = 2;
		int ballShadow = shadow + Resource.IM_BALL_SHADOW;
		drawFrame(g, ballShadow, ballX * SCALE_P / SCALE_Q - scrollX,
		GROUND + 6, Graphics.HCENTER | Graphics.VCENTER);
		for (int crab = 0; crab < crabs.length; ++crab) {
			if (crabDetails[crab] == -1) continue;
			drawFrame(g, shadow + Resource.IM_CRAB_SHADOW, crabs[crab][0] * SCALE_P / SCALE_Q -
			scrollX, GROUND + 6, Graphics.HCENTER | Graphics.VCENTER);
		}

		for (int crab = 0; crab < crabs.length; ++crab) {
			// ballX / (GAME_W / 2) is 0 in the left half and 1 in the right. The ball is drawn
			// just before the crab of its half, so that crab and that side's net layer cover it.
			if (ballX / (GAME_W / 2) == crab)
				drawBall(g, ballX * SCALE_P / SCALE_Q - scrollX,
				GROUND - ballY * SCALE_P / SCALE_Q);
			if (crabDetails[crab] != -1) {
				int smile = -1;
				// Faces change once the round is over in single-device play, or when the ball is
				// low in multiplayer. The crab on the ball's side loses and the other wins, with
				// different faces when the score is near the end.
				if (!isMultiPlayer() && roundOver() || isMultiPlayer() && ballY <=
				BALL_R * 3 / 2) {
					if (ballX / (GAME_W / 2) == crab) {
						smile = mode != MODE_SINGLE && score[1 -
						crab] < MAX_SCORE - 1
							|| mode == MODE_SINGLE && score [0] >= MAX_LIFES_SCORING - 1?
						SMILE_LOSE_POINT: SMILE_LOSE;
					} else {
						smile = mode != MODE_SINGLE && score[crab] >= MAX_SCORE -
						1? SMILE_WIN: SMILE_WIN_POINT;
					}
				}

				drawCrab(g,
				crabs[crab][0] * SCALE_P / SCALE_Q - scrollX, GROUND - crabs[crab][1] *
				SCALE_P / SCALE_Q,
				crabDetails[crab],
				ballX * SCALE_P / SCALE_Q - scrollX, GROUND - ballY * SCALE_P / SCALE_Q,
				smile);
			}
			drawFrame(g, crab + Resource.IM_NET,
			SCALE_P * (GAME_W / 2) / SCALE_Q - scrollX,
			GROUND - NET_H * SCALE_P / SCALE_Q - 3,
			Graphics.TOP | Graphics.HCENTER);
		}

		if (screen == SCREEN_TUTORIAL_CONTROLS) {
			// Alternates every 2 s between a touch icon swinging in a triangle wave from 3/4 to
			// 1/4 of the width and the left and right key icons.
			if (blinkCounter / 2000 % 2 == 0) {
				drawFrame(g, Resource.IM_ICON_TOUCH,
				screenWidth * 3 / 4 - Math.abs (blinkCounter % 2000 *
				screenWidth / 2000 - screenWidth / 2), fullScreenHeight - 1,
				Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				drawFrame(g, Resource.IM_ICON_LEFT, 1, fullScreenHeight - 1,
					Graphics.LEFT | Graphics.BOTTOM);
				drawFrame(g, Resource.IM_ICON_RIGHT, screenWidth - 1,
					fullScreenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}

		if (screen == SCREEN_MENU) Interface.paintList(g, null, Interface.curMenu, Interface.selection);
		else if (screen == SCREEN_AWARD) drawAward(g);
		else if (screen == SCREEN_MEDAL) drawMedal(g);
		else if (screen == SCREEN_MERMAID) drawMermaid(g);
		else if (screen != SCREEN_NONE) Interface.paintForm (g);
		else if (message != null) {
			g.setColor (0xFFFF00);
			drawString (g, message, screenWidth / 2, screenHeight / 2,
			Graphics.HCENTER | Graphics.VCENTER, SIZE_BIG);
		}

		if (screen == SCREEN_NONE)
			drawFrame(g, Resource.IM_PAUSE, screenWidth - 2, 2, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Maps the rotation to one of 48 steps per turn. Steps 0 to 11 use stored pictures, and higher
	 * steps reuse them turned 90°, 180° or 270°; for example ballAngle = PI gives step 24, which
	 * is picture 0 turned 180°.
	 */
	public static void drawBall(Graphics g, int x, int y) {
		// angles are in 1/256 radian units: PI * 2 is a full turn
		ballAngle %= PI * 2;
		if (ballAngle < 0) ballAngle += PI * 2;
		// One step in the range 0 to 47.
		int frame = ballAngle * 48 / (PI * 2);
		if (frame < 12) {
			drawFrame(g, (!isMultiPlayer() && aiLevel < 3? Resource.IM_BALL: Resource.IM_BALL2) + frame,
			x, y,
			Graphics.HCENTER | Graphics.VCENTER);
		} else {
			int transform = 0;
			if (frame >= 36) transform = Sprite.TRANS_ROT270;
			else if (frame >= 24) transform =
				Sprite.TRANS_ROT180;
			else if (frame >= 12) transform =
				Sprite.TRANS_ROT90;

			frame %= 12;
			int id = (!isMultiPlayer() && aiLevel < 3? Resource.IM_BALL: Resource.IM_BALL2) + frame;
			g.drawRegion(getImage(id),
			0, 0,
			getFrameWidth(id),
			getFrameHeight(id),
			transform,
			x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public static int crabWidth() {
		return crabFrames[FRAME_LEGS_RUNNING * 6 + 2] & 0xff;
	}

	public static int crabHeight() {
		// The height runs from the smile's top offset to the bottom of the running legs frame.
		return (crabFrames[FRAME_LEGS_RUNNING * 6 + 5] & 0xff) + (crabFrames[FRAME_LEGS_RUNNING * 6 + 3] &
				0xff)
			- (crabFrames[FRAME_SMILE * 6 + 5] & 0xff);
	}

	/**
	 * Draws one crab centred at (x, y) in pixels. It chooses the legs frame, decodes the option
	 * value as mixed-radix digits over crabOptions (frame option, eye position, eye state, smile),
	 * and layers legs, body, claws, smile and eyes. The pupils are shifted toward the ball. A
	 * smile of -1 keeps the face from the option value.
	 */
	public static void drawCrab(Graphics g, int x, int y, int option, int ball_x, int ball_y, int smile) {
		int legs = FRAME_LEGS;
		if (gameState == STATE_GAME) {
			// The running frame steps with the crab's on-screen position, so the legs animate as
			// it moves.
			legs = FRAME_LEGS_RUNNING + (scrollX + x) %
				(crabFrames.length / 6 - FRAME_LEGS_RUNNING);
			if (y < GROUND - MIN_CRAB_Y * SCALE_P / SCALE_Q) {
				int maxY = GROUND - MIN_CRAB_Y * SCALE_P / SCALE_Q - y +
					(crabFrames[FRAME_LEGS_RUNNING * 6 + 5] & 0xff) +
					(crabFrames[FRAME_LEGS_RUNNING * 6 + 3] & 0xff);
				// In the air, the search counts down from FRAME_LEGS_RUNNING - 1 and takes the
				// first leg frame whose bottom fits within the jump height plus the running legs'
				// reach, falling back to FRAME_LEGS.
				for (legs = FRAME_LEGS_RUNNING - 1; legs > FRAME_LEGS &&
					maxY < (crabFrames[legs * 6 + 5] & 0xff) +
						(crabFrames[legs * 6 + 3] & 0xff); --legs);
			}
		}

		// The base point puts the centre of the body frame at (x, y).
		int baseX = x - (crabFrames [FRAME_BODY * 6 + 4] & 0xff) -
		(crabFrames [FRAME_BODY * 6 + 2] & 0xff) / 2;
		int baseY = y - (crabFrames [FRAME_BODY * 6 + 5] & 0xff) -
			(crabFrames [FRAME_BODY * 6 + 3] & 0xff) / 2;

		int rest = option;
		frameOption = rest % crabOptions [0];
		rest /= crabOptions [0];

		drawCrabPart (g, legs, baseX, baseY);
		drawCrabPart (g, FRAME_BODY, baseX, baseY);
		drawCrabPart (g, FRAME_CLUTCH, baseX, baseY);

		int eyePosition = rest % crabOptions [1];
		rest /= crabOptions [1];

		int eyeState = rest % crabOptions [2];
		rest /= crabOptions [2];

		int eye = eyePosition * EYE_STATES + eyeState;

		int smileOption;
		if (smile < 0) {
			smileOption = rest % crabOptions[3];
		} else {
			smileOption = smile;
		}

		drawCrabPart(g, FRAME_SMILE + smileOption, baseX, baseY);

		// Each eye has a back frame (eye * 2) drawn before the pupils and a front frame drawn
		// after them.
		drawCrabPart (g, FRAME_EYES + eye * 2, baseX, baseY);

		int alpha = arcTan(ball_x - ((eyesInfo[eye * 4] + eyesInfo[eye * 4 + 1] + eyesInfo[eye * 4 + 3]) / 2 + baseX),
			ball_y - (eyesInfo[eye * 4 + 2] + baseY + eyesInfo[eye * 4 + 3] / 2));
		for (int j = 0; j < 2; ++j) {
			int d = eyesInfo[eye * 4 + 3];
			int xx = baseX + (eyesInfo[eye * 4 + j] & 0xff);
			int yy = baseY + eyesInfo[eye * 4 + 2];
			int dd = getFrameWidth (Resource.IM_CRAB_EYE);
			// The pupil is moved up to half the spare room (d - dd) toward the ball. l is close to
			// 256, which undoes the 256 scale of cos and sin.
			if (dd < d) {
				int l = Math.min(256, (d - dd) * 256 / (d - dd + 1) + 2);
				xx += ((d - dd) * cos(alpha) / l + d - dd) / 2;
				yy += ((d - dd) * sin(alpha) / l + d - dd) / 2;
			}
			drawFrame (g, Resource.IM_CRAB_EYE, xx, yy, Graphics.LEFT | Graphics.TOP);
		}

		drawCrabPart (g, FRAME_EYES + eye * 2 + 1, baseX, baseY);

	}

	public static void drawCrabPart (Graphics g, int part, int x, int y) {
		drawFrame (g, part + Resource.IM_CRAB_MIN,
			(crabFrames [part * 6 + 4] & 0xff) + x,
			(crabFrames [part * 6 + 5] & 0xff) + y,
			Graphics.LEFT | Graphics.TOP);
	}

	public void drawObjects(Graphics g) {
		// scrollY aligns the bottom of the background with the bottom of the screen.
		int scrollY = getFrameHeight (levelInfo [0] + Resource.IM_GAME_BACK) - fullScreenHeight;
		for (int i = OBJ_OFFSETS; i < levelInfo.length; i += OBJ_SIZE) {
			if (levelInfo [i + 2] < 0) {
				drawBubbles(g,
				levelInfo [i] - scrollX, levelInfo [i + 1] - scrollY,
				levelInfo [i + 3], levelInfo [i + 4]);
			} else {
				// Animated objects step one frame every levelInfo[i + 4] ticks through levelInfo[i
				// + 3] frames.
				int curFrame = Resource.IM_OBJECTS + ticksCounter / levelInfo[i + 4] % levelInfo[i + 3];

				drawFrame(g, levelInfo[i + 2] + curFrame,
				levelInfo[i] - scrollX, levelInfo[i + 1] - scrollY,
				Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
	}

	/**
	 * Draws one bubble for each pause-length period, rising screenHeight pixels per 2 s from (x,
	 * y). It walks back through earlier periods until a bubble has risen above the screen. Each
	 * period's start is jittered and its side-to-side drift follows a triangle wave of amplitude 1
	 * + t % maxdelta.
	 */
	public static void drawBubbles(Graphics g, int x, int y, int pause, int maxdelta) {
		int d = 6;
		long time;
		if (gameState == STATE_GAME) time = lastTime;
		else time = System.currentTimeMillis();
		long t = time - time % pause;
		while (true) {
			long dt = time - t - t / pause % 7 * pause / 7 / 2;
			if (dt >= 0) {
				int yy = (int) (y - screenHeight * dt / 2000);
				if (yy < -d) break;
				int delta = (int) (1 + t % maxdelta);
				int xx = x - (int) (Math.abs(delta - Math.abs(delta + dt / (17 + t % 23) * (t % 2 == 0? 1: -1)) % (delta * 2)));
				drawFrame(g, Resource.IM_BUBLE, xx, yy, Graphics.HCENTER | Graphics.VCENTER);
			}
			t -= pause;
		}
	}

	public static void drawSky(Graphics g) {
		int i;
		int maxY = getFrameHeight(Resource.IM_SKY);
		for (int x = 0; x < screenWidth; x += getFrameWidth (Resource.IM_SKY)) {
			drawFrame(g, Resource.IM_SKY, x, 0, Graphics.LEFT | Graphics.TOP);
		}
		long t = System.currentTimeMillis();
		boolean needSorting = false;
		// Nine clouds are created on the first sky draw with random pictures, heights and
		// positions.
		if (clouds == null) {
			clouds = new long [27];
			for (i = 0; i < clouds.length; i += 3) {
				clouds[i + 2] = random(8);
				clouds[i + 1] = random(maxY);
				clouds[i] = random(screenWidth) - cloudDx(i, t);
			}
			needSorting =  true;
		}
		for (i = 0; i < clouds.length; i += 3) {
			long x = clouds[i] + cloudDx(i, t);

			// A cloud that has fully left the right edge gets a new picture and height and
			// restarts just past the left edge. The base x is set after the new y because cloudDx
			// depends on y.
			if (x >= screenWidth + getFrameWidth ((int) clouds [i + 2] + Resource.IM_CLOUDS) /
				2) {
				clouds [i + 2] = random (8);
				clouds [i + 1] = random (maxY);
				clouds [i] = -getFrameWidth ((int) clouds [i + 2] + Resource.IM_CLOUDS) / 2 -
					cloudDx (i, t) - 1;
				needSorting = true;
			} else {
				drawFrame (g, (int) clouds [i + 2] + Resource.IM_CLOUDS, (int) x,
					(int) clouds [i + 1],
					Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		// Clouds are kept sorted by y in descending order, so they are drawn from lowest to
		// highest on screen.
		while (needSorting) {
			needSorting = false;
			for (i = 0; i < clouds.length - 3; i += 3) {
				if (clouds [i + 1] < clouds [i + 4]) {
					needSorting = true;
					for (int j = 0; j < 3; ++j) {
						long tmp = clouds [i + j];
						clouds [i + j] = clouds [i + j + 3];
						clouds [i + j + 3] = tmp;
					}
				}
			}
		}
	}

	public static void drawAnimal (Graphics g) {
		int i, x, y;
		if (animal != null) {
			i = animal [2] - (animal [2] >= animalFramesInfos [1]?
			animalFramesInfos [1]: animalFramesInfos [0]);
			// Frame offsets are mirrored by direction. A right-moving animal is drawn flipped and
			// shifted left by its frame width.
			x = animal [0] * SCALE_P / SCALE_Q - animal [3] *
			(animalInfo [i * 6 + 4] & 0xFF) - scrollX;
			y = GROUND - animal [1] * SCALE_P / SCALE_Q + (animalInfo
			[i * 6 + 5] & 0xFF);
			if (animal [3] < 0) drawFrame (g, animal [2], x, y,
				Graphics.LEFT | Graphics.TOP);
			else drawFlippedImage (g, getImage (animal [2]), x -
				(animalInfo [i * 6 + 2] & 0xFF), y);
		}
		if (effect != null) {
			i = effect [2];
			x = effect [0] - effect [4] * (effectInfo [i * 6 + 4] &
			0xFF);
			y = effect [1] + (effectInfo [i * 6 + 5] & 0xFF);
			if (effect [4] < 0) drawFrame (g, effect [2] + effect [3], x - scrollX, y,
				Graphics.LEFT | Graphics.TOP);
			else drawFlippedImage (g, getImage (effect [2] + effect [3]), x -
				scrollX - (effectInfo [i * 6 + 2] & 0xFF), y);
		}
	}

	public static void drawFlippedImage (Graphics g, Image im, int x, int y) {
		g.drawRegion (im, 0, 0, im.getWidth (), im.getHeight (),
		Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Drift in pixels after t ms: ((maxY - y) * 300 / maxY + 50) / 100 px per second. A cloud at y
	 * = 0 moves 3.5 px/s and one at maxY moves 0.5 px/s.
	 */
	public static long cloudDx (int i, long t) {
		int maxY = getFrameHeight(Resource.IM_SKY);
		return ((maxY - (int) clouds [i + 1]) * 300 / maxY + 50) * t / 1000 /
			100;
	}

	/**
	 * Lays out a centred box holding the title lines, the level's award picture and the award
	 * text. The gap dh is the smaller of one font height and a sixth of the free height, and four
	 * gaps are added to the box height.
	 */
	public void drawAward (Graphics g) {
		int size = SIZE_BIG;
		String[] lines = Interface.getStringArray (getString (Text_ID.Award),
			screenWidth - 12, size);
		int top = lines.length;
		lines = addToArray (lines, Interface.getStringArray (
				getString (Text_ID.Award1 + aiLevel), screenWidth - 12, size));

		int h = getFontHeight (size) * lines.length +
		getFrameHeight (aiLevel + Resource.IM_AWARD_1);

		int dh = Math.min (getFontHeight (size), (screenHeight - 12 - h) / 6);
		h += dh * 4;

		int w = 0;
		for (int i = 0; i < lines.length; ++i) {
			w = Math.max (w, stringWidth (lines [i], size));
		}
		w = Math.max (w, getFrameWidth (aiLevel + Resource.IM_AWARD_1));
		w += Math.min (screenWidth / 10, (screenWidth - 12 - w) / 4);

		int y = (screenHeight - h) / 2;
		drawBox (g, (screenWidth - w) / 2, y, w, h);
		y += dh;
		g.setColor (0xffffff);
		for (int i = 0; i < top; ++i) {
			drawString (g, lines [i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP,
			size);
			y += getFontHeight (size);
		}
		y += dh;
		drawFrame (g, aiLevel + Resource.IM_AWARD_1, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
		y += getFrameHeight (aiLevel + Resource.IM_AWARD_1) + dh;
		for (int i = top; i < lines.length; ++i) {
			drawString (g, lines [i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP,
			size);
			y += getFontHeight (size);
		}
	}

	/**
	 * The same layout as drawAward, with a medal chosen by story difficulty and the high-score
	 * place shown when Interface.selection is 0 or more.
	 */
	public void drawMedal (Graphics g) {
		int id = data [Constants.DATA_STORY_DIFFICULTY] + Resource.IM_MEDAL;
		int size = SIZE_BIG;
		String[] lines = Interface.getStringArray (getString (Text_ID.EndOfStory),
			screenWidth - 12, size);
		int top = lines.length;

		if (Interface.selection >= 0) {
			String s = Interface.replaceParameter (getString (Text_ID.NewScore), "<>",
			Interface.selection + 1);
			lines = addToArray(lines, Interface.getStringArray  (s,
			screenWidth - 12, size));
		}

		int h = getFontHeight (size) * lines.length + getFrameHeight (id);

		int dh = Math.min (getFontHeight (size), (screenHeight - 12 - h) / 6);
		h += dh * 4;

		int w = 0;
		for (int i = 0; i < lines.length; ++i) {
			w = Math.max (w, stringWidth (lines [i], size));
		}
		w = Math.max (w, getFrameWidth (id));
		w += Math.min (screenWidth / 10, (screenWidth - 12 - w) / 4);

		int y = (screenHeight - h) / 2;
		drawBox (g, (screenWidth - w) / 2, y, w, h);
		y += dh;
		g.setColor (0xffffff);
		for (int i = 0; i < top; ++i) {
			drawString (g, lines [i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP,
			size);
			y += getFontHeight (size);
		}
		y += dh;
		drawFrame (g, id, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
		y += getFrameHeight (id) + dh;
		for (int i = top; i < lines.length; ++i) {
			drawString (g, lines [i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP,
			size);
			y += getFontHeight (size);
		}
	}

	/**
	 * Sizes the box to fit every mermaid piece at its offset. From 3.5 s at the final level it
	 * swaps the base picture, then draws pieces 2 to aiLevel + 2, with the newest piece blinking
	 * every 500 ms until 3 s.
	 */
	public void drawMermaid (Graphics g) {
		if (mermaidInfo == null) mermaidInfo = getResource (Resource.BIN_MERMAID_INFO);
		int w = 0;
		int h = 0;
		for (int i = 0; i < mermaidInfo.length / 2; ++i) {
			w = Math.max (getFrameWidth (i + Resource.IM_MERMAID) + (mermaidInfo [i * 2] & 0xff),
			w);
			h = Math.max (getFrameHeight (i + Resource.IM_MERMAID) +
			(mermaidInfo [i * 2 + 1] & 0xff), h);
		}

		int y = (screenHeight - h) / 2;
		int x = (screenWidth - w) / 2;
		drawBox (g, x, y, w, h);
		int id = aiLevel == Constants.MAX_AI_LEVEL && blinkCounter >= 500 * 7? 1: 0;
		drawFrame (g, id + Resource.IM_MERMAID, (mermaidInfo [id * 2] & 0xff) + x,
			(mermaidInfo [id * 2 + 1] & 0xff) + y, Graphics.LEFT | Graphics.TOP);
		for (id = 2; id <= aiLevel + 2; ++id) {
			if (id < aiLevel + 2 || blinkCounter >= 500 * 6 || blinkCounter / (500) % 2 == 1) {
				drawFrame (g, id + Resource.IM_MERMAID, (mermaidInfo [id * 2] & 0xff) + x,
			(mermaidInfo [id * 2 + 1] & 0xff) + y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Pauses only live single-device play; a multiplayer match keeps running.
	 */
	public static void onCall() {
		if (!isMultiPlayer() && screen == SCREEN_NONE) {
			processAction(ACTION_PAUSE_MENU);
		}
	}

	public static void stopBackSounds() {
		stopSounds();
	}

	public static void setCommands() {
		if (screen == SCREEN_NONE) {
			setCommands(-1, -1);
		} else if (screen == SCREEN_MENU) {
			setCommands(
			touchMode || Interface.selection < 0? -1: Text_ID.Select, Text_ID.Back);
		} else if (screen == SCREEN_AWARD || screen == SCREEN_MEDAL) {
			setCommands(Text_ID.Ok, -1);
		}
	}

	public static boolean processAction(int action) {
		boolean processed = true;

		switch (action) {
			case ACTION_MAIN_MENU:
				stopBackSounds();
				if (isMultiPlayer()) {
					try {
						// Seven bytes of -1 followed by (byte) -2 read back as the long -2, so the
						// peer's readLong sees CMD_QUIT. The 100 ms sleep comes before the link is
						// cancelled.
						BTLink.send (new byte[] {
							-1, -1, -1, -1, -1, -1,
							-1, (byte) CMD_QUIT
						});
						Thread.sleep(100);
					} catch (Exception e) {}
					BTLink.cancel();
				}
				nextGameState = isDemo()? 41: 4;
				break;

			case ACTION_PAUSE_MENU:
				Interface.curMenu = new String[] {
					getString(Text_ID.Continue),
					getString(data [Constants.DATA_SOUND] != Constants.SOUND_OFF? Text_ID.SoundOn: Text_ID.SoundOff),
					getString(Text_ID.ExitToMenu)
				};
				Interface.selection = 0;
				Interface.scrollY = 0;
				Interface.targetScrollY = 0;

				screen = SCREEN_MENU;
				setCommands();
				break;

			case ACTION_BACK_TO_GAME:
				screen = SCREEN_NONE;
				setCommands();
				break;

			case ACTION_RESTART:
				// In multiplayer a restart waits for the peer, and the game restarts when a 0:0
				// packet arrives in receiveData.
				if (isMultiPlayer()) {
					setScreen(SCREEN_WAIT_PLEASE);
				} else {
					startNewGame();
				}
				break;

			case ACTION_DISCONNECT:
				if (nextGameState >= 0 || screen == SCREEN_OPPONENT_QUIT) break;
				if (screen == SCREEN_GAME_OVER_ASK ||
					gameOver()) {
					setScreen(SCREEN_OPPONENT_QUIT);
				} else {
					nextGameState = 35;
				}
				break;

			case ACTION_NEXT_LEVEL: {
				data[Constants.DATA_STORY_LEVEL]++;
				if (aiLevel >= Constants.MAX_AI_LEVEL) {
					data[Constants.DATA_STORY_LEVEL] = 0;
					Interface.selection = addScore();
					setScreen(SCREEN_STORY_END);
				} else if (data[5] > levelsLimit()) {
					data[5] = 0;
					nextGameState = 41;
				} else {
					saveIntToData(getScore(), Constants.DATA_STORY_SCORE);
					nextGameState = 40;
				}
				break;
			}
			case ACTION_SCREEN_CONTROLS:
				setScreen(SCREEN_TUTORIAL_CONTROLS);
				break;

			case ACTION_MEDAL:
				setScreen(SCREEN_MEDAL);
				break;

			default:
				processed = false;
		}

		return processed;
	}

	public static void setScreen(int form) {
		if (form == SCREEN_CONFIRM_EXIT) {
			Interface.initForm(
			-1, Text_ID.ReallyExit, Text_ID.No,
			ACTION_PAUSE_MENU, Text_ID.Yes, ACTION_MAIN_MENU);
		}

		if (form == SCREEN_WAIT_PLEASE) {
			Interface.initForm(
			-1, Text_ID.PleaseWait, -1, -1, Text_ID.Cancel, ACTION_MAIN_MENU);
		}

		if (form == SCREEN_TUTORIAL) {
			Interface.initForm(
			-1, Text_ID.TextTutorial, Text_ID.Ok, ACTION_SCREEN_CONTROLS, -1, -1);
		}

		if (form == SCREEN_STORY_END) {
			Interface.initForm(
			-1, Text_ID.TextStoryFinish, Text_ID.Ok, ACTION_MEDAL, -1, -1);
		}

		if (form == SCREEN_TUTORIAL_CONTROLS) {
			blinkCounter = 0;
			Interface.initForm(
			-1, getControlsText(), -1, ACTION_BACK_TO_GAME, -1, -1);
		}

		if (form == SCREEN_GAME_OVER_ASK || form == SCREEN_OPPONENT_QUIT) {
			String s = getString(Text_ID.GameOver) + "\n\n";
			// The result text is built only when the match really ended. A single-mode game or a
			// classic win records a high score; other results show win or lose with both scores.
			if (screen != SCREEN_WAIT_PLEASE && gameOver ()) {
				if (mode == MODE_SINGLE ||
					mode == MODE_CLASSIC &&
					score [MY_CRAB] >= score [1 - MY_CRAB]) {
					int n = getScore();
					int i = addScore();
					if (i >= 0) {
						s += Interface.replaceParameter(getString(Text_ID.NewScore), "<>", i + 1) + "\n\n";
					}
					s += Interface.replaceParameter(
					getString(Text_ID.ScoreText), "<>", n) + "\n";
				} else {
					s = getString (score [MY_CRAB] > score [1 - MY_CRAB]?
					Text_ID.YouWin: Text_ID.YouLose);
					s = Interface.replaceParameter (s, "<>",
							score [MY_CRAB] + ":" + score [1 - MY_CRAB]);
					s += "\n";
				}
			}

			if (form != SCREEN_OPPONENT_QUIT) {
				s += getString(Text_ID.PlayAgain);
				Interface.initForm(null, s, Text_ID.Ok,
				ACTION_RESTART, Text_ID.Cancel, ACTION_MAIN_MENU);
			} else {
				// The link is closed as soon as the opponent-left form opens.
				BTLink.cancel();
				s += getString(Text_ID.OpponentLeft);
				Interface.initForm(
				null, s, -1, -1, Text_ID.Exit, ACTION_MAIN_MENU);
			}
		}

		screen = form;
		if (screen == SCREEN_AWARD) setCommands();
	}

	public static int addScore() {
		int n = getScore();

		int i;
		int offset = mode == MODE_SINGLE? Constants.DATA_SCORES_SCORING: Constants.DATA_SCORES_STORY;

		// The high-score table has MAX_SCORES_SAVED 4-byte entries starting at DATA_SCORES_SCORING
		// (single) or DATA_SCORES_STORY, best first. Lower entries shift down one slot to make room, and the last one drops out. The
		// return value is the inserted index, or -1 when the score does not place.
		for (i = Constants.MAX_SCORES_SAVED; i > 0 &&
			n > getIntFromData((i - 1) * 4 + offset); --i);
		if (i < Constants.MAX_SCORES_SAVED) {
			// Entries from index 3 down to i move one slot later. In classic mode the medal byte
			// kept beside each entry moves with it.
			for (int j = 3; j >= i; --j) {
				saveIntToData(getIntFromData(j * 4 + offset),
				(j + 1) * 4 + offset);
				if (mode == MODE_CLASSIC) {
					data[Constants.DATA_MEDALS_STORY + j + 1] = data[Constants.DATA_MEDALS_STORY + j];
				}
			}

			saveIntToData(n, i * 4 + offset);
			if (mode == MODE_CLASSIC) {
				data[Constants.DATA_MEDALS_STORY + i] = data[Constants.DATA_STORY_DIFFICULTY];
			}
			saveData ();
		} else {
			i = -1;
		}

		return i;
	}

	public static void save() {
	}

	/**
	 * True once the ball centre is more than half a radius past the net into that crab's half.
	 */
	public boolean isInZone(int crab) {
		return crab == 0? ballX < GAME_W / 2 - BALL_R / 2: ballX > BALL_R / 2 + GAME_W / 2;
	}

	/**
	 * Reads every queued message and applies it. CMD_CONFIG gives the peer's crab look (and
	 * restarts the game on crab 1), and CMD_QUIT ends the match. A state update carries a
	 * timestamp, the peer's offset bound, both scores, the ball when the peer leads and the peer's
	 * crab. Afterwards the bodies it set are moved forward, or the local ones caught up, so both
	 * match the peer's send time in local time. Any read error counts as a disconnect.
	 */
	public int receiveData(int dt) {
		if (screen == SCREEN_OPPONENT_QUIT) return dt;
		try {
			byte[] res = BTLink.receive();
			if (res == null || res.length == 0) {
				// With nothing received for over BT_DISCONNECT_TIME ms outside the waiting and game-over
				// screens, the link counts as dropped.
				if (lastTime > lastReceived + Constants.BT_DISCONNECT_TIME &&
					screen != SCREEN_WAIT_PLEASE &&
					 screen != SCREEN_GAME_OVER_ASK) {
					// ACTION_DISCONNECT is raised here only after BT_DISCONNECT_TIME ms with
					// nothing received.
					processAction(ACTION_DISCONNECT);
				}
				return dt;
			}
			lastReceived = lastTime;
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(res));

			long opponentTime = 0;
			long maxDeltaT = 0;
			boolean[] affected = null;
			while (dis.available() > 0) {
				long command = dis.readLong();
				if (command == CMD_CONFIG) {
					if (MY_CRAB == 1) {
						startNewGame();
					} else {
						needSend = true;
					}
					crabDetails[1 - MY_CRAB] = dis.readInt();
					continue;
				} else if (command == CMD_QUIT) {
					setScreen(SCREEN_OPPONENT_QUIT);
					continue;
				}

				opponentTime = command;
				// Each timestamp raises the lower bound on (peer clock - local clock). The peer's
				// own bound, negated, gives an upper bound, and the midpoint estimates the peer's
				// send time in local time.
				minDeltaT = Math.max(minDeltaT, opponentTime - lastTime);
				maxDeltaT = -dis.readLong();
				if (maxDeltaT < minDeltaT || maxDeltaT > minDeltaT + 1000) {
					minDeltaT = opponentTime - lastTime;
					maxDeltaT = minDeltaT;
				} // inconsistent clock estimate: start it over
				int[] dScore = new int[2];
				for (int i = 0; i < 2; ++i) {
					dScore[i] = dis.readByte() - score[i];
				}
				// A 0:0 score from the peer while this device waits means a new game has started.
				if (screen == SCREEN_WAIT_PLEASE &&
					score[0] + dScore[0] == 0 &&
					score[1] + dScore[1] == 0) { // new game started
					startNewGame();
				}

				// The peer reports a point for this device. Setting countHits to ±(MAX_HITS + 1)
				// with this device's sign ends the round in its favour. Capping waitBeforeStart
				// below PAUSE_AFTER_GAME stops turn from counting the point again.
				if (dScore[MY_CRAB] > 0) { // the opponent reports a point for this device
					countHits = (1 - MY_CRAB * 2) * (MAX_HITS + 1);
					leadingDevice = false;
					dScore[1 - MY_CRAB] = 0;
					waitBeforeStart = Math.min(waitBeforeStart, PAUSE_AFTER_GAME - 1);
					score[MY_CRAB] += dScore[MY_CRAB];

					stopBackSounds();
					if (gameOver()) {
						playSound(Resource.SND_GAME_WIN);
					} else {
						playSound(Resource.SND_WIN);
					}

				}
				affected = new boolean[3];
				affected[0] = false;
				affected[1] = false;
				affected[2] = false;
				// The 8 ball bytes are skipped when this device leads, or when the peer sends this
				// device's score lower than it is here.
				if (leadingDevice || dScore[1 - MY_CRAB] < 0) {
					dis.read(new byte[8]);
				} else {
					affected[0] = true;
					ballX = dis.readShort();
					ballY = dis.readShort();
					speedX = dis.readShort();
					speedY = dis.readShort();
					// The ball has reached this device's half, so this device takes the lead.
					// During a pause it also serves from its own side.
					if (isInZone(MY_CRAB)) {
						leadingDevice = true;
						if (waitBeforeStart < PAUSE_AFTER_GAME) {
							initBall(MY_CRAB);
						}
					}
					// A ball heading into the peer's half clears a tally pointing at the peer's
					// side.
					if (isInZone(1 - MY_CRAB) &&
						(1 - MY_CRAB * 2) * countHits < 0 &&
						(1 - MY_CRAB * 2) * speedX > 0) countHits = 0;
				}

				for (int i = 0; i < 4; ++i) {
					crabs[1 - MY_CRAB][i] = dis.readShort();
				}
				affected[2 - MY_CRAB] = true;
			} // end while

			// Example with lastTime 10000 and dt 40: a send time of 9900 moves the peer-driven
			// bodies forward 60 ms to the frame start. A send time of 9980 first moves the other
			// bodies 20 ms, then dt becomes 20, so the main step covers only the rest.
			if (opponentTime > 0) {
				long receivedTime = Math.min(opponentTime - (minDeltaT + maxDeltaT) / 2,
				lastTime);
				if (receivedTime < lastTime - dt) {
					applyGravity((int) (lastTime - dt - receivedTime), affected);
					turnLogic((int) (lastTime - dt - receivedTime), affected);
				}
				if (receivedTime > lastTime - dt) {
					for (int i = 0; i < 3; ++i) affected[i] = !affected[i];
					applyGravity((int) (receivedTime - (lastTime - dt)), affected);
					turnLogic((int) (receivedTime - (lastTime - dt)), affected);
					dt = (int) (lastTime - receivedTime);
				}
			}
		} catch (Exception e) {
			processAction(ACTION_DISCONNECT);
		}

		return dt;
	}

	/**
	 * Sends a state packet at least every BT_PING_TIME ms, and sooner when needSend is set. While
	 * waiting, the packet is a CMD_CONFIG with the local crab's look instead, and the client sends
	 * it only on demand. A write error counts as a disconnect.
	 */
	public void sendData(int dt) {
		if (screen == SCREEN_OPPONENT_QUIT) return;
		if (lastTime - lastSent < Constants.BT_PING_TIME || MY_CRAB == 0 && screen == SCREEN_WAIT_PLEASE) {
			if (!needSend) return;
		}
		lastSent = lastTime;
		needSend = false;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			if (screen == SCREEN_WAIT_PLEASE) {
				dos.writeLong(CMD_CONFIG);
				dos.writeInt(getIntFromData(Constants.DATA_CRAB));
			} else {
				dos.writeLong(lastTime);
				// The receiver negates this value into its upper bound on the clock offset.
				dos.writeLong(minDeltaT);

				int[] scoreToSend = {score[0], score[1]};
				// While the pause after a point this device won is running, its own score goes out
				// one lower. A peer that has already counted the point then sees a negative
				// difference and ignores this packet's ball fields.
				if (roundOver() && (countHits < 0? 1: 0) == MY_CRAB) {
					--scoreToSend[MY_CRAB];
				}
				dos.writeByte(scoreToSend[0]);
				dos.writeByte(scoreToSend[1]);

				// Positions and speeds go out as 16-bit shorts, matching the readShort calls in
				// receiveData.
				dos.writeShort(ballX);
				dos.writeShort(ballY);
				dos.writeShort(speedX);
				dos.writeShort(speedY);

				for (int j = 0; j < 4; ++j) {
					dos.writeShort(crabs[MY_CRAB][j]);
				}
			}
			BTLink.send(baos.toByteArray());
		} catch (Exception e) {
			processAction(ACTION_DISCONNECT);
		}
	}
}
