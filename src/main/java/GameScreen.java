/*
 * Runs a level-based arcade mode on a J2ME canvas. handleState prepares each mode as it is
 * entered, update advances the world each tick, and paint draws it, with all three sharing static
 * arrays for sprites, effects and deadline timers. Sprites live in one flat short array, 11 per
 * entry, and the player is always read from entry 0; each entry's state field selects its
 * behaviour in update. Enemy waves come from per-level rows of levelConfig and enter along paired
 * lanes, and bonuses the player catches set absolute deadlines in timers. A finished level
 * advances level and writes it, with score, play time and gold, to the ATRG record store, which
 * the menu can load back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Game {

	/**
	 * Index 0 holds theme 0 or 1, indices 1 and 2 hold layer sprite ids (-1 draws nothing), index
	 * 3 holds the decoration count, and then 3 ints per decoration follow from index 4. startLevel
	 * builds it; drawBackground, paint and spawnEnemy read it.
	 */
	private static int[] screenLayout = null;
	// 4 ints per effect: sprite id, x, y, start tick
	private static int[] effects = null;
	// 11 shorts per sprite: id, x, y, speed | angle << 4, x remainder, y remainder,
	// state, health, start tick low, start tick high, lane or bonus type
	private static short[] sprites = null;
	/**
	 * Each shot kind takes 3 shorts: sprite id, speed and damage. The speed must fit the low 4
	 * bits of the packed motion field. Kinds are indexed by an enemy's attack type, or by 6 for
	 * the helper's shots.
	 */
	private static final short[] shotStats = {Sprites.sequenceId(3), 3, 50, Sprites.sequenceId(5), 4, 60, Sprites.sequenceId(4), 5, 70, Sprites.sequenceId(0), 6, 80, Sprites.sequenceId(2), 5, 90, Sprites.sequenceId(1), 4, 100, Sprites.sequenceId(6), 5, 20};
	/**
	 * Each enemy type takes 4 shorts: sprite id, speed, shot kind, and health, which is also the
	 * gold paid on a kill. Shot kind 6 fires three shots and 7 fires five of random kinds. Type 7
	 * uses a sequence where the others use a frame.
	 */
	private static final short[] enemyStats = {Sprites.frameId(0), 3, 0, 100, Sprites.frameId(3), 4, 1, 110, Sprites.frameId(6), 5, 2, 120, Sprites.frameId(9), 6, 3, 130, Sprites.frameId(12), 5, 6, 140, Sprites.frameId(15), 4, 4, 150, Sprites.frameId(18), 3, 5, 160, Sprites.sequenceId(7), 2, 7, 10000};
	// 13 shorts per level
	private static final short[] levelConfig = {0, 10, 5, 5, 0, 0, 0, 0, 0, 0, 3, 5, 10, 0, 17, 7, 7, 3, 0, 0, 0, 0, 0, 3, 6, 10, 1, 2, 20, 20, 10, 0, 0, 0, 0, 0, 4, 6, 9, 0, 25, 10, 15, 10, 0, 0, 0, 0, 0, 3, 6, 9, 0, 50, 15, 15, 10, 10, 0, 0, 0, 0, 4, 5, 8, 1, 3, 10, 20, 20, 30, 0, 0, 0, 0, 5, 5, 5, 0, 40, 0, 0, 0, 20, 20, 0, 0, 0, 4, 6, 6, 0, 50, 10, 0, 15, 15, 10, 0, 0, 0, 6, 10, 7, 0, 60, 0, 0, 15, 15, 15, 15, 0, 0, 5, 10, 7, 1, 4, 0, 0, 0, 30, 30, 30, 0, 0, 6, 10, 4, 0, 45, 10, 0, 0, 10, 10, 10, 5, 0, 5, 10, 6, 0, 60, 10, 10, 5, 10, 5, 10, 10, 0, 5, 10, 5, 0, 75, 15, 10, 10, 5, 10, 15, 10, 0, 6, 10, 4, 1, 5, 40, 50, 50, 30, 20, 40, 50, 0, 6, 5, 3, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 5, 1};
	/**
	 * One-based; each level's row starts at (level - 1) * 13. startLevel clamps it to the row
	 * count.
	 */
	private static int level = 1;
	private static int kills = 0;
	/**
	 * Number of enemies spawned so far for each of the 8 wave types, which match levelConfig
	 * fields 2 to 9 of the current row.
	 */
	private static int[] waveCounts;
	/**
	 * Set to maxLife (1000) at level start. Shots that reach the ground subtract their damage, and
	 * reaching 0 switches to mode 6.
	 */
	private static int life = 0;
	private static int maxLife = 0;
	/**
	 * Set on entering play mode 5, so that the main menu offers the resume item. A win or a loss
	 * clears it.
	 */
	private static boolean paused = false;
	private static int score = 0;
	private static long playTime = 0L;
	private static int gold = 0;
	/**
	 * Absolute millisecond deadlines, where 0 means unset. [0] level start, [1] doubled shot
	 * damage, [2] ground shield, [3] slowed shots, [4] frozen enemies, [5] helper overlay, [6]
	 * powered player look, [7] next helper volley, [8] next step of the enemy attack cycle, [9]
	 * next bonus carrier, [10] moment of pausing.
	 */
	private static long[] timers = new long[11];
	/**
	 * -100 means no enemy is attacking. Otherwise this is the sprite index of the enemy running
	 * the attack cycle, and targetState (1 to 3) gives its step.
	 */
	private static int targetIndex = -100;
	private static int targetState = 0;
	/**
	 * Holds the low nibbles of recent keys, shifted in by onKeyInput. Any other key resets it to
	 * -1.
	 */
	public static int cheatBuffer = -1;
	private static final int[] cheatCodes = {1731543863, 965031989, 1953048183, 624309347};
	private static boolean debugMode = false;
	/**
	 * Counts frames since the last mode change. update waits until it reaches 3, and paint in mode
	 * 10 stops after 3 frames.
	 */
	private static int frameCount = 0;

	/**
	 * Called when a mode is entered. It builds that mode's menu or level and returns the mode
	 * actually used; mode 0 becomes 2 when no game is paused and no save exists.
	 */
	public final int handleState(int currentMode) {
		// in the main menu with no saved game, reset stats and begin a new game
		if (currentMode == 0 && !paused && !Util.recordExists("ATRG")) {
			reset();
			currentMode = 2;
		}
		switch (currentMode) {
			case 0:
				setupMenu(8, 0, 5, 20, -116, -1, -1);
				if (paused) addMenuItem((short)0, (short)2, (short)-111, 5);
				if (Util.recordExists("ATRG")) addMenuItem((short)0, (short)4, (short)-112, 5);
				addMenuItem((short)0, (short)5, (short)-110, 5);
				break;
			case 2:
				startLevel();
				drawBackground();
				Game.setState(2);
				break;
			case 3:
				// level intro overlay
				setupMenu(8, 0, 1, -1, -1, 21, 5);
				// Goal type 0 (spawn count) shows prompt 30, and goal type 1 (time limit) shows
				// prompt 29.
				int prompt = (levelConfig[(level - 1) * 13 + 0] == 0) ? 30 : 29;
				setMessage(prompt, 0);
				break;
			case 5:
				drawBackground();
				long now = System.currentTimeMillis();
				// startLevel recreates timers, so timers[0] is zero only on the first entry into
				// play after a level starts. Later entries are resumes from pause.
				if (timers[0] == 0L) {
					timers[0] = now;
					Game.setState(9);
				} else {
					// adjust timers by duration of pause
					long delta = now - timers[10];
					// timers.length - 2 is 9, so only deadlines 0 to 8 shift; the carrier deadline
					// and the pause stamp stay put. After a 4000 ms pause, a bonus that had 2000
					// ms left still has 2000 ms left.
					for (int i = 0; i < timers.length - 2; i++) {
						timers[i] += delta;
					}
				}
				paused = true;
				break;
			case 6:
				paused = false;
				setupMenu(8, 0, 1, 20, -114, 21, -113);
				setMessage(32, 0);
				break;
			case 7:
				paused = false;
				// stop the player
				sprites[3] = 0;
				int playerBase = sprites[0];
				// set the player's end-of-level image
				if (Sprites.kindOf(playerBase) == 2) {
					setSpriteType(0, Sprites.sequenceId(20));
				} else if (Sprites.indexOf(playerBase) == 75) {
					setSpriteType(0, Sprites.sequenceId(20));
				} else {
					setSpriteType(0, Sprites.sequenceId(21));
				}
				// Kills are added to score. Because each resume shifted timers[0] forward, runTime
				// leaves out paused time.
				score += kills;
				long runTime = (System.currentTimeMillis() - timers[0]) / 1000L;
				playTime += runTime;
				break;
			case 8:
				setupMenu(8, 0, 1, 20, -117, 21, -118);
				setMessage(31, 0);
				break;
			case 9:
				setupMenu(8, 0, 1, 20, -115, -1, -1);
				setMessage(35, 0);
				break;
			case 10:
				// The pause stamp is read by mode 5 on resume and by getHudText(-5).
				timers[10] = System.currentTimeMillis();
				break;
			default:
				break;
		}
		// Resetting the counter makes update skip the first 3 ticks of the new mode and restarts
		// paint's count.
		frameCount = 0;
		return currentMode;
	}

	/**
	 * Blits the prebuilt background, then draws sprites, the bottom strip, life bars, effects and,
	 * in play mode, goal and bonus read-outs.
	 */
	public final void paint(Graphics graphics, int mode) {
		// The pause screen is static, so after 3 frames the last drawn image is left on screen.
		if (mode == 10 && frameCount > 3) return;
		if (mode != 0 && Game.backgroundImage != null) {
			graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			graphics.drawImage(Game.backgroundImage, 0, 0, 0);
		}
		switch (mode) {
			case 2:
			case 5:
			case 7:
			case 10:
				// draw all sprites
				long now = System.currentTimeMillis();
				if (sprites != null) {
					for (int i = 0; i < sprites.length / 11; i++) {
						int x, y;
						// state -4 follows the player's position
						if (sprites[i * 11 + 6] == -4) {
							x = sprites[1];
							y = sprites[2];
						} else {
							x = sprites[i * 11 + 1];
							y = sprites[i * 11 + 2];
						}
						// draw the sprite
						Sprites.drawFrame(graphics, sprites[i * 11 + 0], x, y, 0, sprites[i * 11 + 8] | sprites[i * 11 + 9] << 16, Game.screenRect, false);
						// draw life bar for enemies
						if (sprites[i * 11 + 6] > 1) {
							// An enemy's state minus 2 gives its type. Its bar spans the width of
							// the type's base frame, and the type's health entry serves as the
							// maximum.
							int enemyType = sprites[i * 11 + 6] - 2;
							int w = Sprites.frameWidth(enemyStats[enemyType * 4 + 0]);
							int h = Sprites.frameHeight(enemyStats[enemyType * 4 + 0]);
							drawLifeBar(graphics, sprites[i * 11 + 7], enemyStats[enemyType * 4 + 3], x - w / 2, y - h / 2, w);
						}
					}
				}
				// draw the bottom strip, which changes once life falls below half
				int hudId;
				// The theme picks the strip pair, and the strip switches once life falls below
				// half: with maxLife 1000, life 499 shows 8 (or 10), while life 500 shows 7 (or
				// 9).
				if (screenLayout[0] == 0) {
					hudId = (life < maxLife / 2) ? 8 : 7;
				} else {
					hudId = (life < maxLife / 2) ? 10 : 9;
				}
				drawTiled(graphics, hudId, 0, Game.screenHeight - Sprites.imageHeight(hudId), Game.screenWidth, 0);
				// draw life bar at bottom
				drawLifeBar(graphics, life, maxLife, 0, Game.screenHeight - 1, Game.screenWidth);
				// draw effects
				if (effects != null) {
					for (int i = 0; i < effects.length / 4; i++) {
						Sprites.drawFrame(graphics, effects[i * 4 + 0], effects[i * 4 + 1], effects[i * 4 + 2], 0, effects[i * 4 + 3], Game.screenRect, false);
					}
				}
				// draw level goal and bonus durations
				if (timers != null && mode == 5) {
					// Time-goal levels count down to the level start plus goalValue minutes.
					// Spawn-goal levels show goalValue minus kills instead.
					if (levelConfig[(level - 1) * 13 + 0] == 1) {
						// draw remaining time and clock icon
						int stripeW = drawTime(graphics, timers[0] + levelConfig[(level - 1) * 13 + 1] * 60 * 1000 - now, Game.screenWidth - 5, 5, 6, true);
						Sprites.draw(graphics, 21, Game.screenWidth - 5 - stripeW - 2, 5, 10, Game.screenRect);
					} else {
						// draw remaining monster count and icon
						byte[] label = Text.toBytes(new StringBuffer().append(levelConfig[(level - 1) * 13 + 1] - kills).toString());
						Text.drawBytes(graphics, label, Game.screenWidth - 5, 5, 6, Game.screenRect, 0);
						Sprites.draw(graphics, 20, Game.screenWidth - 5 - Text.width(label, 0, label.length, 0) - 2, 5, 10, Game.screenRect);
					}
					// draw durations for each active bonus
					if (timers[6] - now > 0L) {
						Sprites.draw(graphics, 70, 10, 10, 3, Game.screenRect);
						drawTime(graphics, timers[6] - now, 20, 10, 4, false);
					}
					if (timers[1] - now > 0L) {
						Sprites.draw(graphics, 71, 10, 22, 3, Game.screenRect);
						drawTime(graphics, timers[1] - now, 20, 22, 4, false);
					}
					if (timers[3] - now > 0L) {
						Sprites.draw(graphics, 73, 10, 34, 3, Game.screenRect);
						drawTime(graphics, timers[3] - now, 20, 34, 4, false);
					}
					if (timers[5] - now > 0L) {
						Sprites.draw(graphics, 75, 10, 46, 3, Game.screenRect);
						drawTime(graphics, timers[5] - now, 20, 46, 4, false);
					}
					if (timers[2] - now > 0L) {
						Sprites.draw(graphics, 72, 10, 58, 3, Game.screenRect);
						drawTime(graphics, timers[2] - now, 20, 58, 4, false);
					}
					if (timers[4] - now > 0L) {
						Sprites.draw(graphics, 74, 10, 70, 3, Game.screenRect);
						drawTime(graphics, timers[4] - now, 20, 70, 4, false);
					}
				}
				// soft-key labels, plus the centred caption in state 10
				if (mode == 5) {
					Text.drawText(graphics, 22, Game.screenWidth, Game.screenHeight, 10, Game.screenRect, 0);
				} else if (mode == 10) {
					Text.drawText(graphics, 22, Game.screenWidth/2, Game.screenHeight/2, 5, Game.screenRect, 1);
					Text.drawText(graphics, 20, 0, Game.screenHeight, 8, Game.screenRect, 0);
					Text.drawText(graphics, 18, Game.screenWidth, Game.screenHeight, 10, Game.screenRect, 0);
				}
				// needsRedraw is cleared after a full play-mode draw.
				Game.needsRedraw = false;
				break;
			default:
				break;
		}
		frameCount++;
	}

	/**
	 * Draws a life bar coloured from red to green by the health ratio.
	 * @param graphics the graphics context
	 * @param hp current health points
	 * @param maxHp maximum health points
	 * @param x x position of the bar
	 * @param y y position of the bar
	 * @param width width of the bar
	 */
	private static void drawLifeBar(Graphics graphics, int hp, int maxHp, int x, int y, int width) {
		if (hp > 0) {
			// The width per health point is kept as a fixed-point value with 9 fraction bits. For
			// width 100 and maxHp 1000, segment = 51200 / 1000 = 51, and hp 500 moves the bar
			// start right by 500 * 51 >> 9 = 49 pixels.
			int segment = (width << 9) / maxHp;
			System.out.println(new StringBuffer().append("curLife : ").append(hp).append(" maxLife : ").append(maxHp).append(" y : ").append(y).append(" _oneHp : ").append(segment).toString());
			Sprites.clip(graphics, Util.intersection(Game.screenRect, new int[]{x - 1, y - 1, x + width + 2, y + 3}));
			graphics.setColor(0);
			// A black box one pixel wider on each side frames the one-pixel bar.
			graphics.fillRect(x - 1, y - 1, width + 2, 3);
			// Red rises and green falls with lost health: hp 500 of 1000 gives red 127 and green
			// 127, and full health gives pure green.
			graphics.setColor(255 * (1000 - 1000 * hp / maxHp) / 1000, 255 * hp / maxHp, 0);
			graphics.fillRect(x + ((maxHp - hp) * segment >> 9), y, width, 1);
		}
	}

	/**
	 * Draws a time as seconds, with minutes and hours added when non-zero or when
	 * showHours is set. Returns the width of the drawn text.
	 */
	private static int drawTime(Graphics graphics, long millis, int x, int y, int anchor, boolean showHours) {
		// For 3725000 ms this gives sec 5, min 62 % 60 = 2 and hour 1, drawn as "1:02:05". Without
		// showHours, 65000 ms draws "1:05" and 5000 ms draws "05".
		int sec = (int)(millis / 1000) % 60;
		int min = (int)(millis / (60 * 1000)) % 60;
		int hour = (int)(millis / (60 * 60 * 1000));
		String txt = "";
		if (showHours || hour != 0) {
			txt = new StringBuffer().append(txt).append(hour).append(":").toString();
		}
		if (showHours || hour != 0 || min != 0) {
			txt = new StringBuffer().append(txt).append((min < 10) ? "0" : "").append(min).append(":").toString();
		}
		byte[] chars = Text.toBytes(new StringBuffer().append(txt).append(sec < 10 ? "0" : "").append(sec).toString());
		Text.drawBytes(graphics, chars, x, y, anchor, Game.screenRect, 0);
		return Text.width(chars, 0, chars.length, 0);
	}

	/**
	 * Returns text bytes representing dynamic HUD values.
	 * ids: -2 level, -3 level time limit in seconds, -4 kills, -5 elapsed, -6 score, -7 playtime
	 */
	public static byte[] getHudText(int id) {
		// Ids outside -7 to -2 return an empty array.
		byte[] result = new byte[0];
		switch (id) {
			case -7:
				result = Text.toBytes(new StringBuffer().append(playTime).toString());
				break;
			case -6:
				result = Text.toBytes(new StringBuffer().append(score).toString());
				break;
			case -5:
				// The pause stamp minus the level start gives elapsed play seconds, since resumes
				// shift the start past paused time.
				long t = (timers[10] - timers[0]) / 1000L;
				result = Text.toBytes(new StringBuffer().append(t).toString());
				break;
			case -4:
				result = Text.toBytes(new StringBuffer().append(kills).toString());
				break;
			case -3:
				// Converts field 1 of the level row from minutes to seconds. On spawn-goal levels
				// field 1 is a count, so the value is that count times 60.
				int minutes = levelConfig[(level - 1) * 13 + 1] * 60;
				result = Text.toBytes(new StringBuffer().append(minutes).toString());
				break;
			case -2:
				result = Text.toBytes(new StringBuffer().append(level).toString());
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Advances motion, spawning, collisions, bonuses and the enemy attack cycle in modes 2, 5 and
	 * 7, and handles quit or resume keys in pause mode 10.
	 */
	public final void update(int currentMode) {
		// Ticks are skipped for the first 3 frames after a mode change, matching the frameCount
		// reset in handleState.
		if (frameCount < 3) return;
		switch (currentMode) {
			case 2:
			case 5:
			case 7:
				if (Util.random(100) == 25) spawnBonus();
				long now = System.currentTimeMillis();
				if (currentMode == 5) {
					// keys steer the player left or right
					if (Game.keys[6]) { Game.changeState(10); Game.keys[6] = false; }
					else if (Game.keys[2]) sprites[3] = 2890;
					else if (Game.keys[3]) sprites[3] = 10;
					else sprites[3] = 0;

					// A new attacker is picked only when none is active and the cooldown has
					// passed. Candidates are enemies whose whole width is on screen.
					if (targetIndex == -100 && now - timers[8] > 0L) {
						int[] pickList = new int[sprites.length / 11];
						int count = 0;
						for (int i = 0; i < sprites.length / 11; i++) {
							if (sprites[i * 11 + 6] > 1) {
								int w = Sprites.frameWidth(sprites[i * 11 + 0]);
								if (sprites[i * 11 + 1] >= w / 2 && sprites[i * 11 + 1] <= Game.screenWidth - w / 2) {
									pickList[count++] = i;
								}
							}
						}
						if (count > 0) {
							targetIndex = pickList[Util.random(count - 1)];
							targetState = 1;
						}
					}
					if (now - timers[9] > 0L) {
						// The carrier enters just past the right edge heading 180 with state -5.
						// Field 11 of the level row gives the seconds until the next carrier.
						addSprite(2, Sprites.frameId(70), Game.screenWidth + Sprites.frameWidth(70) / 2 - 1, 10 + Util.random(Game.screenHeight / 2), 2 + Util.random(3), 180, -5, -1, 0);
						timers[9] = now + levelConfig[(level - 1) * 13 + 11] * 1000;
					}
					// Row layout: [0] goal type, [1] goal value, [2..9] spawn quota per enemy
					// type, [10] maximum live enemies, [11] carrier interval in seconds, [12]
					// attack cooldown in tenths of a second.
					short goalType = levelConfig[(level - 1) * 13 + 0];
					short goalValue = levelConfig[(level - 1) * 13 + 1];
					int active = 0;
					int totalSpawned = 0;
					int newWave = -1;
					int slot = -1;
					int[] used = new int[8];
					// Each enemy's field 10 holds its lane (0 to 7); used marks the occupied
					// lanes.
					for (int i = 0; i < sprites.length / 11; i++) {
						if (sprites[i * 11 + 6] > 1) {
							used[sprites[i * 11 + 10]] = 1;
							active++;
						}
					}
					// A wave and lane are chosen only while fewer enemies than field 10 are alive.
					// totalSpawned is also summed only here, so the spawn-goal test below can pass
					// only on such ticks.
					if (active < levelConfig[(level - 1) * 13 + 10]) {
						int candLen = 0;
						int[] candWave = new int[waveCounts.length];
						for (int w = 0; w < waveCounts.length; w++) {
							totalSpawned += waveCounts[w];
							short maxW;
							// A type qualifies when its quota is positive and not yet reached. In
							// level 1, types 0 and 1 each allow 5 spawns.
							if ((maxW = levelConfig[(level - 1) * 13 + 2 + w]) > 0 && waveCounts[w] < maxW) {
								candWave[candLen++] = w;
							}
						}
						newWave = candWave[Util.random(candLen - 1)];
						if (level < 15) {
							int slotLen = 0;
							int[] slotCand = new int[used.length];
							// Lanes pair into rows: lane 2s enters from the left and lane 2s+1
							// from the right on the same row. Only rows with both lanes free
							// qualify, and the side is picked at random.
							for (int s = 0; s < used.length / 2; s++) {
								if (used[s * 2] == 0 && used[s * 2 + 1] == 0) {
									slotCand[slotLen++] = s * 2 + Util.random(1);
								}
							}
							slot = slotCand[Util.random(slotLen - 1)];
						} else {
							// From level 15 on, enemies always use row 1 (lane 2 or 3).
							slot = 2 + Util.random(1);
						}
					}
					// A spawn goal ends the level once enough enemies have spawned and none remain
					// alive. A time goal ends it as soon as goalValue minutes have run, clearing
					// whatever is left.
					if (goalType == 0 && totalSpawned >= goalValue || goalType == 1 && now >= timers[0] + goalValue * 60 * 1000) {
						// level clear check
						if (active == 0 || goalType == 1) {
							// Walking backwards keeps removeSprite's shifting from skipping
							// entries. Enemies burst with effect 1 and shots (states 0 and 1) with
							// effect 0; the player and other states stay.
							for (int i = sprites.length / 11 - 1; i >= 0; i--) {
								if (sprites[i * 11 + 6] != 0 && sprites[i * 11 + 6] != 1) {
									if (sprites[i * 11 + 6] > 1) {
										addEffect(1, sprites[i * 11 + 1], sprites[i * 11 + 2]);
										removeSprite(i);
									}
								} else {
									addEffect(0, sprites[i * 11 + 1], sprites[i * 11 + 2]);
									removeSprite(i);
								}
							}
							Game.changeState(7);
							timers[10] = System.currentTimeMillis();
						}
					} else if (now > timers[4] && newWave != -1) {
						waveCounts[newWave]++;
						spawnEnemy(newWave, slot);
					}
					// While debugMode is on, the ground shield row is laid again every 15 seconds,
					// as bonus 3 does.
					if (debugMode) {
						if (now > timers[2]) {
							int w = Sprites.frameWidth(23);
							// count is the ceiling of screen width over tile width: w 40 and width
							// 240 gives 279 / 40 = 6 tiles, the first centred at x 20.
							int count = (w + Game.screenWidth - 1) / w;
							int startX = w / 2;
							for (int i = 0; i < count; i++) {
								addSprite(0, Sprites.sequenceId(23), startX, Game.screenHeight - 15, 0, 0, -6, 0, 0);
								startX += w;
							}
						}
						timers[2] = now + 15 * 1000;
					}
				}
				boolean targetSeen = false;
				// update each sprite
				for (int i = 0; i < sprites.length / 11; i++) {
					short state = sprites[i * 11 + 6];
					// Unpacks field 3, so 2890 gives speed 10 and angle 180.
					int speedBase = sprites[i * 11 + 3] & 0xf;
					int angle = sprites[i * 11 + 3] >> 4;
					// While the slow bonus runs, shots (states 0 and 1) move at half speed, but
					// never below 1.
					if ((state == 0 || state == 1) && System.currentTimeMillis() - timers[3] < 0L) {
						speedBase = Util.max(1, speedBase / 2);
					}
					// Motion uses hundredths of a pixel. The remainder is carried in fields 4 and
					// 5: a vx of 250 moves 2 pixels and keeps 50, and -250 moves -2 and keeps -50
					// because Java's / and % truncate toward zero.
					int vx = sprites[i * 11 + 4] + speedBase * Util.cos(angle) / 100;
					int vy = sprites[i * 11 + 5] + speedBase * Util.sin(angle) / 100;
					sprites[i * 11 + 1] += vx / 100;
					sprites[i * 11 + 2] += vy / 100;
					sprites[i * 11 + 4] = (short)(vx % 100);
					sprites[i * 11 + 5] = (short)(vy % 100);
					short x = sprites[i * 11 + 1];
					short y = sprites[i * 11 + 2];
					short sprId = sprites[i * 11 + 0];
					int tid = Sprites.indexOf(sprId);
					int type = Sprites.kindOf(sprId);
					int[] fBox = Sprites.bounds(sprId);
					int[] rect = {x + fBox[0], y + fBox[1], x + fBox[2], y + fBox[3]};
					// Reads as (play mode and player) or enemy. Such a sprite is turned only when
					// heading outward at an edge (angle 0 at the right, 180 at the left); it is
					// clamped inside and its angle mirrored by 180 - angle.
					if (currentMode == 5 && state == -1 || state > 1) {
						// handle screen edges
						if ((x <= -fBox[0] || x >= Game.screenWidth - fBox[2])
								&& (angle == 0 && x >= Game.screenWidth - fBox[2] || angle == 180 && x <= -fBox[0])) {
							sprites[i * 11 + 1] = (short)(x <= -fBox[0] ? -fBox[0] : Game.screenWidth - fBox[2]);
							sprites[i * 11 + 4] = 0;
							sprites[i * 11 + 3] = (short)((sprites[i * 11 + 3] & 0xf) | (Util.normalizeAngle(180 - angle) << 4));
						}
					} else if (state != -1 && !Util.intersects(Game.screenRect, rect)) {
						removeSprite(i);
						i--;
						continue;
					}
					if (currentMode == 2) {
						// level intro behaviour
						if (sprites[3] != 0 && sprites[1] >= Game.screenWidth / 2) {
							sprites[3] = 0;
							setSpriteType(0, Sprites.sequenceId(18));
						} else if (sprites[3] == 0 && type == 2) {
							// When that sequence finishes, the player stands on frame 75 and the
							// level intro overlay (mode 3) opens.
							if (Sprites.sequenceFinished(Sprites.indexOf(sprites[0]), sprites[8] | sprites[9] << 16)) {
								setSpriteType(0, Sprites.frameId(75));
								Game.changeState(3);
							}
						}
					} else if (currentMode == 5 || currentMode == 7) {
						if (currentMode == 7) {
							// After a win, a finished end sequence 21 turns into sequence 20; any
							// other becomes frame 74 walking right at speed 3. Once the box being
							// tested leaves the screen, mode 9 follows from level 15 on, and mode
							// 8 before that.
							if (sprites[3] == 0 && Sprites.sequenceFinished(Sprites.indexOf(sprites[0]), sprites[8] | sprites[9] << 16)) {
								if (Sprites.indexOf(sprites[0]) == 21) {
									setSpriteType(0, Sprites.sequenceId(20));
								} else {
									setSpriteType(0, Sprites.frameId(74));
									setSpriteFlags(0, 3, 0);
								}
							} else if (!Util.intersects(Game.screenRect, rect)) {
								if (level >= 15) {
									Game.changeState(9);
								} else {
									Game.changeState(8);
								}
							}
						}
						// Player values are read from entry 0 for the hit tests below.
						int player = sprites[0];
						int playerId = Sprites.indexOf(sprites[0]);
						short px = sprites[1];
						short py = sprites[2];
						if (state == -1) {
							// A finished player sequence settles on frame 76 after sequence 19 and
							// on frame 75 otherwise. When the powered-look deadline passes,
							// sequence 21 plays and the deadline is cleared.
							if (type == 2 && Sprites.sequenceFinished(tid, sprites[8] | sprites[9] << 16)) {
								if (tid == 19) {
									setSpriteType(0, Sprites.frameId(76));
								} else {
									setSpriteType(0, Sprites.frameId(75));
								}
							}
							if (timers[6] != 0L && type == 1 && tid == 76 && System.currentTimeMillis() - timers[6] > 0L) {
								setSpriteType(0, Sprites.sequenceId(21));
								timers[6] = 0L;
							}
						} else if (state == -10) {
							// Freeze markers settle on frame 73 and are removed once timers[4]
							// passes.
							if (type == 2 && Sprites.sequenceFinished(tid, sprites[i * 11 + 8] | sprites[i * 11 + 9] << 16)) {
								setSpriteType(i, Sprites.frameId(73));
							}
							if (now - timers[4] > 0L) {
								removeSprite(i);
								i--;
							}
						} else if (state == -6) {
							// Ground shield pieces settle on frame 69 and switch to sequence 24
							// once timers[2] passes. Any other -6 sprite is removed when its
							// sequence ends.
							if (type == 2 && tid == 23 || type == 1 && tid == 69) {
								if (type == 2 && Sprites.sequenceFinished(tid, sprites[i * 11 + 8] | sprites[i * 11 + 9] << 16)) {
									setSpriteType(i, Sprites.frameId(69));
								}
								if (now - timers[2] > 0L && type == 1 && tid == 69) {
									setSpriteType(i, Sprites.sequenceId(24));
									timers[2] = 0L;
								}
							} else if (Sprites.sequenceFinished(tid, sprites[i * 11 + 8] | sprites[i * 11 + 9] << 16)) {
								removeSprite(i);
								i--;
							}
						} else if (state == -5) {
							int bw = Sprites.frameWidth(sprId);
							// A carrier drops one random bonus while fully on screen, then becomes
							// state -7 so that it drops no more.
							if (x > bw / 2 && x < Game.screenWidth - bw / 2 && Util.random(30) == 0) {
								sprites[i * 11 + 6] = -7;
								dropBonus(Util.random(6), sprites[i * 11 + 1], sprites[i * 11 + 2]);
							}
						} else if (state == -4) {
							// Overlays in state -4 are drawn at the player's position. The helper
							// (sequence 25, then frame 97) fires two rising kind-6 shots each
							// second, 15 pixels either side, until timers[5]. Sequence 22 lasts
							// until timers[1], and any other overlay ends with its sequence.
							if (type == 2 && tid == 25 || type == 1 && tid == 97) {
								if (type == 2 && Sprites.sequenceFinished(tid, sprites[i * 11 + 8] | sprites[i * 11 + 9] << 16)) {
									setSpriteType(i, Sprites.frameId(97));
								}
								if (type == 1 && now - timers[7] > 0L) {
									timers[7] = now + 1000L;
									spawnShot(6, px - 15, py - 20, 270, true);
									spawnShot(6, px + 15, py - 20, 270, true);
								}
								if (now - timers[5] > 0L) {
									removeSprite(i);
									i--;
									timers[5] = 0L;
								}
							} else if (type == 2 && tid == 22) {
								if (System.currentTimeMillis() - timers[1] > 0L) {
									removeSprite(i);
									i--;
									timers[1] = 0L;
								}
							} else if (type == 2 && Sprites.sequenceFinished(tid, sprites[i * 11 + 8] | sprites[i * 11 + 9] << 16)) {
								removeSprite(i);
								i--;
							}
						} else if (state == 0 || state == -3) {
							// A falling bonus whose sequence has finished sometimes switches to a
							// still frame, offset from frame 60 by its sequence index minus 9.
							if (state == -3 && type == 2 && Sprites.sequenceFinished(tid, sprites[i * 11 + 8] | sprites[i * 11 + 9] << 16) && Util.random(50) == 10) {
								setSpriteType(i, Sprites.frameId(60 + (tid - 9)));
							}
							int side;
							// When the player is animating, the hit test uses the current frame of
							// its sequence.
							int playerFrame = Sprites.kindOf(player) == 2 ? Sprites.sequenceFrame(Sprites.indexOf(player)) : Sprites.indexOf(player);
							if ((side = Sprites.hitSide(playerFrame, px, py, rect)) != -1) {
								if (state == 0) {
									// bounce off the player at an angle chosen by the hit side
									int mirrorAngle = 0;
									if (side == 1) {
										mirrorAngle = 15;
									} else if (side == 2) {
										mirrorAngle = 345;
									} else if (side == 3) {
										mirrorAngle = 30;
									} else if (side == 4) {
										mirrorAngle = 330;
									} else if (side == 5) {
										mirrorAngle = 90;
									}
									// Mirrors the heading about mirrorAngle. A shot falling at 90 that
									// hits side 1 (15) gets 2*15 - 90 = -60 before normalizing.
									sprites[i * 11 + 3] = (short)((sprites[i * 11 + 3] & 15) | (Util.normalizeAngle(2 * mirrorAngle - angle) << 4));
									int[] pfBox = Sprites.bounds(player);
									// The shot is set just above the player's box, 2 or 4 pixels
									// lower for corner sides. A side-5 hit is pushed out sideways
									// instead.
									int hitY = py + pfBox[1] - fBox[3];
									if (side == 1 || side == 3) {
										hitY += 2;
									} else if (side == 2 || side == 4) {
										hitY += 4;
									}
									if (side != 5) {
										sprites[i * 11 + 2] = (short)hitY;
									} else {
										sprites[i * 11 + 1] = (short)(x < px ? px + pfBox[0] - fBox[2] : px + pfBox[2] - fBox[0]);
									}
									// The reflected shot becomes a rising shot (state 1) with
									// cleared remainders and earns 1 gold. A message overlay
									// follows: sequence 27 if the player shows frame 76, and 28
									// otherwise.
									gold++;
									sprites[i * 11 + 6] = 1;
									sprites[i * 11 + 4] = 0;
									sprites[i * 11 + 5] = 0;
									if (playerFrame == 76) {
										addSprite(0, Sprites.sequenceId(27), Game.screenWidth / 2, Game.screenHeight / 2, 0, 0, -4, 0, 0);
									} else {
										addSprite(0, Sprites.sequenceId(28), Game.screenWidth / 2, Game.screenHeight / 2, 0, 0, -4, 0, 0);
									}
								} else {
									// a bonus was caught
									gold += 10;
									int bonus = sprites[i * 11 + 10];
									switch (bonus) {
										case 0:
											life = maxLife;
											break;
										case 1:
											timers[6] = System.currentTimeMillis() + 10000L;
											if (playerId != 76) {
												setSpriteType(0, Sprites.sequenceId(19));
											}
											break;
										case 2:
											if (timers[1] == 0L) {
												addSprite(0, Sprites.sequenceId(22), Game.screenWidth / 2, Game.screenHeight / 2, 0, 0, -4, 0, 0);
												// Each sprite added while handling the bonus raises
												// i by one before the removeSprite(i) below.
												i++;
											}
											timers[1] = System.currentTimeMillis() + 15000L;
											break;
										case 3:
											if (now > timers[2]) {
												int w = Sprites.frameWidth(Sprites.sequenceId(23));
												int count = (w + Game.screenWidth - 1) / w;
												int startX = w / 2;
												for (int k = 0; k < count; k++) {
													addSprite(0, Sprites.sequenceId(23), startX, Game.screenHeight - 15, 0, 0, -6, 0, 0);
													startX += w;
													i++;
												}
											}
											timers[2] = now + 15000L;
											break;
										case 4:
											timers[3] = now + 15000L;
											break;
										case 5:
											if (now > timers[4]) {
												for (int j = 0; j < sprites.length / 11; j++) {
													if (sprites[j * 11 + 6] > 1) {
														short tx = sprites[j * 11 + 1];
														short ty = sprites[j * 11 + 2];
														addSprite(0, Sprites.sequenceId(29), tx, ty, 0, 0, -10, 0, 0);
														i++;
														j++;
													}
												}
											}
											timers[4] = now + 15000L;
											break;
										case 6:
											if (now > timers[5]) {
												addSprite(0, Sprites.sequenceId(25), Game.screenWidth / 2, Game.screenHeight / 2, 0, 0, -4, 0, 0);
												i++;
											}
											timers[5] = System.currentTimeMillis() + 15000L;
											break;
										default:
											break;
									}
									removeSprite(i);
									i--;
								}
							} else if (state == 0) {
								// The ground line sits 10 pixels above the bottom, or 20 while the
								// shield runs. A shot reaching it costs its damage only if the
								// shield has expired.
								if (y >= Game.screenHeight - (timers[2] > now ? 20 : 10)) {
									addEffect(0, x, y);
									if (now - timers[2] > 0L) {
										life -= sprites[i * 11 + 7];
									}
									removeSprite(i);
									i--;
									if (life <= 0) {
										Game.changeState(6);
									}
								}
							}
						} else if (state == 1) {
							// Rising shots that come down to the ground hurt the player by the
							// same rule as falling shots.
							boolean reachedGround = y >= Game.screenHeight - (timers[2] > now ? 20 : 10);
							if (reachedGround) {
								addEffect(0, x, y);
								if (now - timers[2] > 0L) {
									life -= sprites[i * 11 + 7];
								}
								removeSprite(i);
								i--;
								if (life <= 0) {
									Game.changeState(6);
								}
							}
							for (int j = 0; !reachedGround && j < sprites.length / 11; j++) {
								if (i != j && sprites[j * 11 + 6] > 1) {
									int[] sBox = Sprites.bounds(sprites[j * 11 + 0]);
									short sx = sprites[j * 11 + 1];
									short sy = sprites[j * 11 + 2];
									if (Util.intersects(new int[]{sBox[0] + sx, sBox[1] + sy, sBox[2] + sx, sBox[3] + sy}, rect)) {
										// Shot damage counts double while timers[1] is non-zero. A
										// kill pays the enemy type's value from enemyStats as
										// gold.
										sprites[j * 11 + 7] -= sprites[i * 11 + 7] * (timers[1] != 0L ? 2 : 1);
										addEffect(0, x, y);
										if (sprites[j * 11 + 7] <= 0) {
											int enemyType = sprites[j * 11 + 6] - 2;
											gold += enemyStats[enemyType * 4 + 3];
											kills++;
											addEffect(1, sprites[j * 11 + 1], sprites[j * 11 + 2]);
											removeSprite(j);
											// Removing an enemy below the shot's index shifts the
											// shot down one, so i follows it before the shot's own
											// removal.
											if (j < i) i--;
										} else if (Sprites.kindOf(sprites[j * 11 + 0]) == 2
												&& Sprites.indexOf(sprites[j * 11 + 0]) == 7
												&& sprites[j * 11 + 7] <= enemyStats[(sprites[j * 11 + 6] - 2) * 4 + 3] / 2) {
											setSpriteType(j, Sprites.sequenceId(8));
										}
										removeSprite(i);
										i--;
										break;
									}
								}
							}
						} else if (state > 1) {
							int enemyType = state - 2;
							boolean attack = false;
							// the chosen enemy stops, fires, then moves on
							if (i == targetIndex && targetState != 0) {
								targetSeen = true;
								if (now - timers[8] > 0L) {
									if (targetState == 1) {
										attack = true;
										targetState = 2;
										timers[8] = now + 300L;
									} else if (targetState == 2) {
										targetState = 3;
										timers[8] = now + 300L;
										int attackType = enemyStats[enemyType * 4 + 2];
										boolean doAnim = true;
										// Shot kind 6 fires three shots. Kind 7 fires five shots
										// of random kinds and leaves the enemy's frame alone.
										int shotCount = attackType == 6 ? 3 : 1;
										if (attackType == 7) {
											attackType = Util.random(6);
											doAnim = false;
											shotCount = 5;
										}
										// Angle 90 points straight down; the shot is tilted up to
										// 30 degrees toward the screen's centre side.
										int angleShot = 90 + (x < Game.screenWidth / 2 ? -Util.random(30) : Util.random(30));
										// The offsets spread up to five shots 10 and 20 pixels
										// either side of the enemy.
										int[] off = {0, 10, -10, 20, -20};
										for (int k = 0; k < shotCount; k++) {
											spawnShot(attackType, x + off[k], y + 15, angleShot, false);
										}
										int anim = 0;
										// The aiming frame is the base frame plus 1 for angles 100
										// and up, plus 2 for 80 and below, and the base frame
										// otherwise.
										if (angleShot >= 100) {
											anim = 1;
										} else if (angleShot <= 80) {
											anim = 2;
										}
										if (doAnim) {
											setSpriteType(i, Sprites.frameId(enemyStats[enemyType * 4 + 0] + anim));
										}
									} else if (targetState == 3) {
										targetIndex = -100;
										targetState = 0;
										sprites[i * 11 + 3] = (short)(enemyStats[enemyType * 4 + 1] | ((Util.random(1) == 0 ? 0 : 180) << 4));
										// The cooldown is field 12 of the row in tenths, less
										// difficulty tenths, and at least 100 ms. Level 1 at
										// difficulty 2 waits 1000 - 200 = 800 ms.
										timers[8] = now + Util.max(100, levelConfig[(level - 1) * 13 + 12] * 100 - Game.difficulty * 100);
										if (enemyType < 7) {
											setSpriteType(i, enemyStats[enemyType * 4 + 0]);
										}
									}
								}
							} else if (sprites[i * 11 + 3] != 0 && Util.random(200) == 10) {
								int w = Sprites.frameWidth(sprId);
								if (sprites[i * 11 + 1] > w / 2 && sprites[i * 11 + 1] < Game.screenWidth - w / 2) {
									attack = true;
								}
							} else if (x - Sprites.frameWidth(sprId) / 2 <= 0
									|| x + Sprites.frameWidth(sprId) / 2 >= Game.screenWidth
									|| sprites[i * 11 + 3] == 0 && Util.random(100) == 10) {
								sprites[i * 11 + 3] = (short)(enemyStats[enemyType * 4 + 1] | ((Util.random(1) == 0 ? 0 : 180) << 4));
							}
							// While the freeze deadline lies ahead, every enemy is held still.
							if (timers[4] - now > 0L) {
								attack = true;
							}
							if (attack) {
								sprites[i * 11 + 3] = 0;
								sprites[i * 11 + 4] = 0;
								sprites[i * 11 + 5] = 0;
							}
						}
					}
				}
				// If the attacker was not met this tick (removed, or shifted off its index), the
				// cycle resets.
				if (targetIndex != -100 && !targetSeen) {
					targetIndex = -100;
					targetState = 0;
				}
				if (effects != null) {
					for (int i = 0; i < effects.length / 4; i++) {
						int effectId = effects[i * 4 + 0];
						int kind = Sprites.kindOf(effectId);
						// Effects showing a sequence are removed once that sequence finishes.
						if (kind == 2 && Sprites.sequenceFinished(Sprites.indexOf(effectId), effects[i * 4 + 3])) {
							removeEffect(i);
							i--;
						}
					}
				}
				break;
			case 10:
				// In pause mode, key 5 quits to the menu and key 6 resumes play.
				if (Game.keys[5]) {
					Game.exitToMenu();
					Game.keys[5] = false;
				} else if (Game.keys[6]) {
					Game.changeState(5);
					Game.keys[6] = false;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Packs speed | angle << 4, zeroes the remainders and stores the tick in two halves. Type 0
	 * places the entry at Util.insertIndex; when that gives 1, it moves after the nearest entry
	 * below state 2, searching down from the end to entry 1. Other types append.
	 */
	private static void addSprite(int type, int spriteId, int x, int y, int vel, int angle, int state, int health, int bonus) {
		int idx;
		if (sprites == null) {
			sprites = new short[0];
		}
		idx = type == 0 ? Util.insertIndex(sprites.length, 11) : sprites.length;
		if (idx == 1) {
			for (int i = sprites.length / 11 - 1; i > 0; i--) {
				if (sprites[i * 11 + 6] < 2) {
					idx = (i + 1) * 11;
					break;
				}
			}
		}
		// The tick is split across fields 8 (low half) and 9 (high half); readers rebuild it as
		// low | high << 16.
		sprites = Util.spliceShorts(sprites, new short[] { (short)spriteId, (short)x, (short)y, (short)(vel | (angle << 4)), 0, 0, (short)state, (short)health, (short)(Game.tick & 0xFFFF), (short)(Game.tick >> 16), (short)bonus }, idx, 0);
	}

	/**
	 * Swaps the sprite's image and restarts its animation clock at the current tick.
	 */
	private static void setSpriteType(int index, int spriteId) {
		if (sprites == null || sprites.length < index * 11) {
			return;
		}
		sprites[index * 11 + 0] = (short)spriteId;
		sprites[index * 11 + 8] = (short)(Game.tick & 0xFFFF);
		sprites[index * 11 + 9] = (short)(Game.tick >> 16);
	}

	private static void setSpriteFlags(int index, int vel, int angle) {
		sprites[index * 11 + 3] = (short)(vel | (angle << 4));
	}

	/**
	 * Later entries shift down by one, so callers iterating forward step their index back.
	 */
	private static void removeSprite(int index) {
		sprites = Util.spliceShorts(sprites, new short[0], index * 11, 11);
	}

	private static void spawnEnemy(int type, int lane) {
		short spriteId = enemyStats[type * 4 + 0];
		// Even lanes enter just past the left edge heading 0; odd lanes enter past the right edge
		// heading 180.
		int xPos = lane % 2 == 0 ? -Sprites.frameWidth(spriteId) / 2 + 1 : Game.screenWidth + Sprites.frameWidth(spriteId) / 2 - 1;
		int h1 = Sprites.frameHeight(screenLayout[1]);
		int h2 = Sprites.frameHeight(screenLayout[2]);
		// Rows split the height between the top and middle layers. With height 320, h1 20 and h2
		// 30, spacing = 195 / 4 = 48, so lane 5 (row 2) sits at y = 20 + 24 + 96 = 140.
		int spacing = (Game.screenHeight - 35 - h1 - h2 - 40) / 4;
		int y = h1 + spacing / 2 + spacing * (lane / 2);
		addSprite(0, spriteId, xPos, y, 1, lane % 2 == 0 ? 0 : 180, 2 + type, enemyStats[type * 4 + 3], lane);
	}

	private static void spawnShot(int type, int x, int y, int angle, boolean rising) {
		// shotStats holds 3 shorts per shot kind: sprite id, speed and damage. The damage goes
		// into field 7. Rising shots get state 1 and the rest state 0.
		addSprite(1, shotStats[type * 3 + 0], x, y, shotStats[type * 3 + 1], angle, rising ? 1 : 0, shotStats[type * 3 + 2], 0);
	}

	private static void spawnBonus() {
		int bonusId = Util.random(3);
		// The raw random value is used as the sprite id. The carrier enters just left of the
		// screen at speed 3 heading 0, with state -2.
		addSprite(2, bonusId, -Sprites.frameWidth(bonusId) + 1, 10 + Util.random(Game.screenHeight - 10 - 40), 3, 0, -2, -1, 0);
	}

	private static void dropBonus(int type, int x, int y) {
		int id = Sprites.sequenceId(9 + type);
		// A dropped bonus falls straight down (angle 90) at speed 3 with state -3, and its type
		// goes in field 10 for the catch in update.
		addSprite(1, id, x, y, 3, 90, -3, -1, type);
	}

	private static void addEffect(int type, int x, int y) {
		if (effects == null) {
			effects = new int[0];
		}
		// Type 0 uses the small sequence 17 and any other type uses 16. The start tick drives the
		// sequence, and update removes the effect when it finishes.
		int baseId = type == 0 ? 17 : 16;
		effects = Util.spliceInts(effects, new int[]{Sprites.sequenceId(baseId), x, y, Game.tick}, effects.length, 0);
	}

	private static void removeEffect(int index) {
		if (effects == null) return;
		effects = Util.spliceInts(effects, new int[0], index * 4, 4);
	}

	/**
	 * Draws the level backdrop once into the shared background image, which paint then blits each
	 * frame. The return value is the top of the ground strip.
	 */
	private static int drawBackground() {
		Game.backgroundGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		Game.backgroundGraphics.setColor(0);
		Game.backgroundGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		int id = screenLayout[0] == 0 ? 4 : 5;
		int th = Sprites.imageHeight(id);
		// Rows are the ceiling of image height over tile height. Alternate rows are offset 20
		// pixels.
		int count = (Game.backgroundImage.getHeight() + th - 1) / th;
		for (int i = 0; i < count; i++) {
			drawTiled(Game.backgroundGraphics, id, 0, i * th, Game.screenWidth, i % 2 == 0 ? 0 : 20);
		}
		int layer = screenLayout[1];
		drawTiled(Game.backgroundGraphics, layer, 0, 0, Game.screenWidth, 0);
		int bottomY = Game.screenHeight - 40;
		drawTiled(Game.backgroundGraphics, 6, 0, bottomY, Game.screenWidth, 0);
		int mid = screenLayout[2];
		drawTiled(Game.backgroundGraphics, mid, 0, bottomY - Sprites.imageHeight(mid), Game.screenWidth, 0);
		int items = screenLayout[3];
		for (int i = 0; i < items; i++) {
			Sprites.draw(Game.backgroundGraphics, screenLayout[4 + i * 3], screenLayout[4 + i * 3 + 1], screenLayout[4 + i * 3 + 2], 3, Game.screenRect);
		}
		return bottomY;
	}

	/**
	 * Lays a row of tiles at y from left x across width, starting at a horizontal phase. Tiles are
	 * laid from the phase leftward and rightward until the width is covered.
	 */
	private static void drawTiled(Graphics g, int spriteId, int left, int y, int width, int phase) {
		if (spriteId == -1) return;
		int tileW = Sprites.imageWidth(spriteId);
		int tileH = Sprites.imageHeight(spriteId);
		Sprites.clip(g, new int[]{left, y, width + tileW, y + tileH});
		// With tile width 16, left 0, width 100 and phase 20: 2 tiles go left and (80 + 15) / 16 =
		// 5 go right. Drawing starts at x -12, and 7 tiles cover the row.
		int leftTiles = (phase - left + tileW - 1) / tileW;
		int rightTiles = (width - (phase - left) + tileW - 1) / tileW;
		int x = phase - leftTiles * tileW;
		int total = leftTiles + rightTiles;
		for (int i = 0; i < total; i++) {
			Sprites.draw(g, spriteId, x, y, 20, Game.screenRect);
			x += tileW;
		}
	}

	/**
	 * Clears only the run totals; lives, sprites and timers are rebuilt by startLevel.
	 */
	private static void reset() {
		level = 1;
		score = 0;
		playTime = 0L;
		gold = 0;
	}

	private static void startLevel() {
		// Levels past the last row replay the last row.
		if (level >= levelConfig.length / 13) {
			level = levelConfig.length / 13;
		}
		int theme = Util.random(1);
		// Theme 0 gets a random decoration count, theme 1 gets 2.
		int count = theme == 0 ? Util.random(5) : 2;
		screenLayout = new int[4 + count * 3];
		screenLayout[0] = theme;
		screenLayout[3] = count;
		screenLayout[1] = -1;
		screenLayout[2] = -1;
		maxLife = 1000;
		life = maxLife;
		sprites = null;
		effects = null;
		int ngId = Sprites.frameId(74);
		int startX = -Sprites.frameWidth(74) + 1;
		int startY = Game.screenHeight - 40 + Sprites.imageHeight(6) / 2;
		// The player starts just off the left edge at ground height, walking right at speed 10 for
		// the intro.
		addSprite(0, ngId, startX, startY, 10, 0, -1, -1, 0);
		// Fresh zeroed timers let handleState's mode 5 treat its first entry as the level start.
		timers = new long[11];
		waveCounts = new int[8];
		kills = 0;
	}

	public final void onFire(int keyCode) {
		if (keyCode == 0) {
			Game.showScreen(20);
		}
	}

	public final void onKeyInput(int keyCode) {
		// Only keys whose code shifted right by 4 equals 3 feed the buffer. Their low nibble is
		// shifted in, so the int holds the last 8 nibbles.
		int mask = keyCode >> 4;
		if (mask == 3) {
			cheatBuffer = cheatBuffer << 4;
			cheatBuffer += keyCode & 15;
			for (int i = 0; i < cheatCodes.length; i++) {
				if (cheatBuffer == cheatCodes[i]) {
					// The four matches refill life, win the level, jump to level 14 and win it,
					// and toggle debugMode.
					switch (i) {
						case 0: life = maxLife; break;
						case 1: Game.changeState(7); break;
						case 2: level = 14; Game.changeState(7); break;
						case 3: debugMode = !debugMode; break;
						default: break;
					}
				}
			}
		} else {
			cheatBuffer = -1;
		}
	}

	public final void onPointerPressed(int x) {
		// A tap left of the player steers left (key 2); any other tap steers right (key 3).
		if (x < sprites[1]) {
			Game.keys[2] = true;
		} else {
			Game.keys[3] = true;
		}
	}

	public final void onMenuAction(int commandId) {
		switch (commandId) {
			case -110:
				reset();
				Game.changeState(2);
				break;
			case -111:
				Game.changeState(5);
				break;
			case -112:
				loadState();
				Game.changeState(2);
				break;
			case -113:
				Game.changeState(2);
				break;
			case -114:
				Game.exitToMenu();
				break;
			case -115:
				level = 1;
				paused = false;
				Game.exitToMenu();
				break;
			case -116:
				Game.exitToMenu();
				break;
			case -117:
				// Both win-menu choices advance the level before saving, so the saved level is the
				// next one to play.
				level++;
				saveState();
				Game.exitToMenu();
				break;
			case -118:
				level++;
				saveState();
				Game.changeState(2);
				break;
			default:
				break;
		}
	}

	/**
	 * Writes byte level, int score, long playTime and int gold. loadState must read them in this
	 * same order. Failures are ignored.
	 */
	private static void saveState() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(level);
			dos.writeInt(score);
			dos.writeLong(playTime);
			dos.writeInt(gold);
			Util.saveRecord(bos, "ATRG");
		} catch (Exception e) {}
	}

	private static void loadState() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ATRG", false);
			// Reads record 1. If reading fails partway, fields already read keep their new values.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			level = dis.readByte();
			score = dis.readInt();
			playTime = dis.readLong();
			gold = dis.readInt();
			dis.close();
			rs.closeRecordStore();
		} catch (Exception e) {}
	}

	public final void onHide(int mode) {
		// Hiding during play stamps the pause time and pushes pause mode 10, so the resume can
		// shift timers by the time away.
		if (mode == 5) {
			timers[10] = System.currentTimeMillis();
			pushState(10);
		}
		Game.needsRedraw = true;
	}

	public final void resetFrame() {
		// Makes update wait 3 frames again and forces a full redraw.
		frameCount = 0;
		Game.needsRedraw = true;
	}
}
