/*
 * Runs a byte-coded behaviour script for one GameLayer actor, one row per command, with the
 * command code in byte 0. Each call to runScript is one tick: it runs instant commands in a loop,
 * moving pc forward, until a command suspends, the script stops, or a jump or early return ends
 * the call. It then gives the waiting command its per-tick update. Commands that span ticks keep
 * their progress in regs, and script-visible values live in timers. Nothing runs until start() or
 * seekMarker() sets running.
 */
import java.io.DataInputStream;

public final class ScriptRunner
{
	
	/**
	 * Reference point set by command 41 and used as a base or goal by commands 22, 20 and 24.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Rows of the script; each row's length decides how many arguments it has, and command 24
	 * reads a 10-byte row differently.
	 */
	private byte script[][];
	/**
	 * Index of the current row; only advance() and the marker searches change it.
	 */
	private int pc;
	/**
	 * running means instant commands may execute; waiting means a multi-tick command owns pc; both
	 * false means stopped.
	 */
	private boolean running;
	private boolean waiting;
	/**
	 * Scratch registers whose meaning depends on the command that is waiting, so one waiting
	 * command's values are overwritten by the next.
	 */
	private int regs[];
	/**
	 * Twenty slots the script can set and test; the last two hold an x,y pair saved by command 40
	 * and read back by command 22.
	 */
	public short timers[];
	private ActorMover mover;
	private GameLayer actor;

	/**
	 * The runner stays idle until start() or seekMarker() is called.
	 */
	public ScriptRunner(GameLayer sprite, int scriptId)
	{
		pc = 0;
		running = false;
		waiting = false;
		regs = new int[10];
		timers = new short[20];
		loadScript(scriptId);
		actor = sprite;
		// The mover is bound to the same actor and drives command 31.
		mover = new ActorMover(actor);
	}

	public ScriptRunner(GameLayer sprite, byte data[][])
	{
		pc = 0;
		running = false;
		waiting = false;
		regs = new int[10];
		timers = new short[20];
		script = data;
		actor = sprite;
		mover = new ActorMover(actor);
	}

	/**
	 * Reads /ai/<scriptId>.hy: an int row count, then for each row a length byte followed by that
	 * many bytes.
	 */
	private void loadScript(int scriptId)
	{
		DataInputStream input = new DataInputStream(
				getClass().getResourceAsStream((new StringBuffer()).append("/ai/").append(scriptId).append(".hy").toString()));
		try
		{
			// On any read failure the stack trace is printed and script keeps whatever was built
			// so far, or stays null if the count was never read.
			script = new byte[input.readInt()][];
			for (int j = 0; j < script.length; j++)
			{
				// The length is a signed byte, so a row holds at most 127 bytes; a larger stored
				// value reads as negative and fails the allocation.
				script[j] = new byte[input.readByte()];
				for (byte k = 0; k < script[j].length; k++)
					script[j][k] = input.readByte();

			}

			input.close();
			return;
		} catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Jumps for command 24: a row index other than -1 wins, otherwise the first marker row (code
	 * 23) with a matching id is used.
	 */
	private void seekTo(byte marker, int line)
	{
		if (line != -1)
		{
			pc = line;
			advance();
			return;
		}
		// If no marker matches, pc and the run state are left unchanged.
		for (int j = 0; j < script.length; j++)
			if (script[j][0] == 23 && script[j][1] == marker)
			{
				pc = j;
				advance();
				return;
			}

	}

	/**
	 * Finds the first marker row with this id; advance() both steps past it and sets running, so
	 * this also starts the script.
	 */
	public final void seekMarker(byte marker)
	{
		for (int i = 0; i < script.length; i++)
			if (script[i][0] == 23 && script[i][1] == marker)
			{
				pc = i;
				advance();
				return;
			}

	}

	public final boolean isRunning()
	{
		
		// True while instant commands may run or a multi-tick command is still in progress.
		return running || waiting;
	}

	public final byte[][] getScript()
	{
		
		return script;
	}

	/**
	 * Returns true while the script is still active and false once it has stopped; command 33
	 * returns true at once, leaving later rows for the next call.
	 */
	public final boolean runScript()
	{
		
		// Execute instant commands until one starts waiting or the script stops
		do
		{
			if (!running)
				break;
			// Each row holds the command code at index 0 and its arguments after it. Unlisted
			// codes are passed over.
			switch (script[pc][0])
			{
			default:
				advance();
				break;

			case 21: // '\025'
				actor.setAction(script[pc][1]);
				advance();
				break;

			// Marker rows do nothing when reached in order; they only serve as jump targets.
			case 23: // '\027'
				advance();
				break;

			case 37: // '%'
				// Sets hp to a percentage of stat 7: a stat of 200 with argument 50 gives 100.
				actor.setHp((actor.getStat((byte) 7) * script[pc][1]) / 100);
				advance();
				break;

			case 36: // '$'
				// Argument 3 picks set (0), add (1) or subtract (-1) on the variable whose index
				// comes from arguments 1 and 2; any other value leaves it untouched.
				switch (script[pc][3])
				{
				case 0: // '\0'
					Assets.variables[ResourceReader.random(script[pc][1], script[pc][2])] = script[pc][4];
					break;

				case 1: // '\001'
					Assets.variables[ResourceReader.random(script[pc][1], script[pc][2])] += script[pc][4];
					break;

				case -1:
					Assets.variables[ResourceReader.random(script[pc][1], script[pc][2])] -= script[pc][4];
					break;
				}
				advance();
				break;

			case 28: // '\034'
				// Wait command: with 3 stored, the same call's waiting step lowers it to 2 and the
				// next two calls reach 0 and advance, so it spans three calls.
				regs[0] = ResourceReader.random(script[pc][1], script[pc][2]);
				suspend();
				break;

			case 40: // '('
				// The amount is drawn even for modes 2 to 5, which ignore it; argument 1 is the
				// timer slot and argument 2 the mode.
				int amount = ResourceReader.random(script[pc][3], script[pc][4]);
				switch (script[pc][2])
				{
				case 0: // '\0'
					timers[script[pc][1]] = (short) amount;
					break;

				case 1: // '\001'
					timers[script[pc][1]] += amount;
					break;

				case 2: // '\002'
					// Mode 2 treats cos as scaled by 1024, so dividing dx*1024 by it gives the
					// distance along the line to the target; with no target the slot gets 30000.
					regs[1] = RenderFlags.findTarget(actor);
					if (regs[1] >= 0)
					{
						regs[4] = Math.abs(actor.x - RenderFlags.actors[regs[1]].x);
						regs[5] = Math.abs(actor.y - RenderFlags.actors[regs[1]].y);
						regs[2] = ResourceReader.angle(regs[4], regs[5]);
						regs[3] = ResourceReader.cos(regs[2]);
						if (regs[3] > 0)
							timers[script[pc][1]] = (short) ((regs[4] * 1024) / regs[3]);
						else
							timers[script[pc][1]] = (short) regs[4];
					} else
					{
						timers[script[pc][1]] = 30000;
					}
					break;

				case 3: // '\003'
					regs[1] = RenderFlags.findTarget(actor);
					if (regs[1] >= 0)
					{
						regs[4] = actor.x - RenderFlags.actors[regs[1]].x;
						timers[script[pc][1]] = (short) regs[4];
					} else
					{
						timers[script[pc][1]] = 30000;
					}
					break;

				case 4: // '\004'
					regs[1] = RenderFlags.findTarget(actor);
					if (regs[1] >= 0)
					{
						regs[4] = actor.y - RenderFlags.actors[regs[1]].y;
						timers[script[pc][1]] = (short) regs[4];
						// Modes 4 and 5 save the actor's current position in the last two slots
						// for command 22 mode 6.
						timers[timers.length - 2] = (short) actor.x;
						timers[timers.length - 1] = (short) actor.y;
					} else
					{
						timers[script[pc][1]] = 30000;
						timers[timers.length - 2] = (short) actor.x;
						timers[timers.length - 1] = (short) actor.y;
					}
					break;

				case 5: // '\005'
					timers[timers.length - 2] = (short) actor.x;
					timers[timers.length - 1] = (short) actor.y;
					break;

				case -1:
					timers[script[pc][1]] -= amount;
					break;
				}
				advance();
				break;

			case 41: // ')'
				targetX = ResourceReader.random(script[pc][1], script[pc][2]);
				targetY = ResourceReader.random(script[pc][3], script[pc][4]);
				advance();
				break;

			case 22: // '\026'
				// An angle drawn as -1 means pick any angle from 0 to 359; the radius comes from
				// arguments 2 and 3.
				regs[6] = ResourceReader.random(script[pc][4], script[pc][5]);
				if (regs[6] == -1)
					regs[6] = ResourceReader.random(0, 359);
				regs[7] = ResourceReader.random(script[pc][2], script[pc][3]);
				// sin and cos are treated as scaled by 1024, so a radius of 100 at a sine of 1024
				// gives an offset of 100.
				regs[8] = (regs[7] * ResourceReader.sin(regs[6])) >> 10;
				regs[9] = (regs[7] * ResourceReader.cos(regs[6])) >> 10;
				// Argument 1 picks the base point that the offset is added to when placing the
				// actor.
				switch (script[pc][1])
				{
				case 0: // '\0'
					actor.setOrigin(Game.player.x + regs[8], Game.player.y + regs[9]);
					break;

				case 1: // '\001'
					actor.setOrigin(120 + RenderFlags.cameraX + regs[8], 160 + RenderFlags.cameraY + regs[9]);
					break;

				case 4: // '\004'
					actor.setOrigin(targetX + regs[8], targetY + regs[9]);
					break;

				case 3: // '\003'
					actor.setOrigin(actor.x + regs[8], actor.y + regs[9]);
					break;

				case 5: // '\005'
					// With no target, mode 5 leaves the actor where it is.
					regs[1] = RenderFlags.findTarget(actor);
					if (regs[1] >= 0)
						actor.setOrigin(RenderFlags.actors[regs[1]].x + regs[8], RenderFlags.actors[regs[1]].y + regs[9]);
					break;

				case 6: // '\006'
					actor.setOrigin(timers[timers.length - 2], timers[timers.length - 1]);
					break;

				case 2: // '\002'
					// Mode 2 casts the actor to PlayerSprite, so this only works for actors of
					// that class.
					actor.setOrigin(((PlayerSprite) actor).homeX + regs[8], ((PlayerSprite) actor).homeY + regs[9]);
					break;
				}
				advance();
				break;

			case 33: // '!'
				// Halts the actor, switches the render mode and plays a sound, then ends this call
				// early with true.
				byte soundId = script[pc][1];
				actor.halt();
				RenderFlags.getInstance().setMode(6);
				SoundSettings.getInstance().play(soundId);
				advance();
				return true;

			case 32: // ' '
				// End of script: the runner goes idle and pc stays on this row.
				stop();
				return false;

			case 27: // '\033'
				actor.setDirection(script[pc][1]);
				advance();
				break;

			case 34: // '"'
				actor.setVisible(script[pc][1] == 1);
				advance();
				break;

			case 45: // '-'
				FontMetrics.configure(script[pc][2], script[pc][3]);
				advance();
				break;

			case 35: // '#'
				// With integer maths, level 3 gives 15 / 2 = 7, multiplied by expFactor. The
				// amount doubles while Assets.variables[1] is negative.
				Game.addExp((((PlayerSprite) actor).level * 5) / 2 * ((PlayerSprite) actor).expFactor
						* (Assets.variables[1] < 0 ? 2 : 1));
				// Like the experience line above, this needs the actor to be a PlayerSprite.
				GameData.dropLoot(((PlayerSprite) actor).lootId, actor);
				advance();
				break;

			case 31: // '\037'
				// Starts a movement chosen from arguments 1 and 2 and waits until the mover
				// reports finished.
				mover.load(ResourceReader.random(script[pc][1], script[pc][2]));
				mover.start();
				suspend();
				break;

			case 39: // '\''
				actor.checkPosition(actor.x, actor.y);
				advance();
				break;

			case 20: // '\024'
				// Walk command: regs 0 holds ticks left, regs 1 the mode, regs 2 the speed, and
				// regs 7 is cleared before each walk.
				byte walkMode = script[pc][1];
				byte walkSpeed = script[pc][2];
				int walkTime = ResourceReader.random(script[pc][3], script[pc][4]);
				regs[0] = walkTime;
				regs[1] = walkMode;
				regs[2] = walkSpeed;
				regs[7] = 0;
				switch (regs[1])
				{
				case 0:
					actor.setDirection((byte) ResourceReader.random(0, 3));
					break;

				case 1:
					regs[6] = RenderFlags.findTarget(actor);
					if (regs[6] != -1)
					{
						actor.faceToward(RenderFlags.actors[regs[6]].x - actor.x, RenderFlags.actors[regs[6]].y - actor.y);
						break;
					}
					// With no target, mode 1 skips the walk and runs the next row in this same
					// call.
					advance();
					continue;

				// Mode 3 keeps the current facing.
				case 3:
					break;

				case 2:
					actor.faceToward(((PlayerSprite) actor).homeX - actor.x, ((PlayerSprite) actor).homeY - actor.y);
					break;

				case 4:
					actor.faceToward(Game.player.x - actor.x, Game.player.y - actor.y);
					break;

				case 5:
					actor.faceToward(targetX - actor.x, targetY - actor.y);
					break;
				}
				actor.setAction(1);
				actor.updateFrame();
				suspend();
				break;

			case 46: // '.'
				// Moves the player over time: regs 0 holds ticks left, regs 1 the mode, regs 2 and
				// 3 the offsets or target, regs 4 the direction and regs 5 the step.
				byte playerMode = script[pc][1];
				byte playerDir = script[pc][2];
				int offsetX = ResourceReader.random(script[pc][3], script[pc][4]);
				int offsetY = ResourceReader.random(script[pc][5], script[pc][6]);
				int step = ResourceReader.random(script[pc][7], script[pc][8]);
				int duration = ResourceReader.random(script[pc][9], script[pc][10]);
				regs[0] = duration;
				regs[1] = playerMode;
				regs[2] = offsetX;
				regs[3] = offsetY;
				regs[4] = playerDir;
				regs[5] = step;
				switch (regs[1])
				{
				case 3: // '\003'
					if (duration == 0)
						Game.player.setOrigin(offsetX, offsetY);
					break;

				case 4: // '\004'
					if (duration == 0)
						Game.player.setOrigin(actor.x + offsetX, actor.y + offsetY);
					break;

				case 1: // '\001'
					regs[8] = 0;
					// Mode 1 searches the sprites by type and param, or by type alone when the
					// type is 6, and stores the index in regs 8; it stays 0 when nothing matches.
					switch (offsetX)
					{
					default:
						for (int j = 0; j < RenderFlags.spriteCount; j++)
						{
							if (RenderFlags.sprites[j].type != offsetX || RenderFlags.sprites[j].paramValue != offsetY)
								continue;
							regs[8] = j;
							break;
						}

						break;

					case 6: // '\006'
						for (int j = 0; j < RenderFlags.spriteCount; j++)
						{
							if (RenderFlags.sprites[j].type != offsetX)
								continue;
							regs[8] = j;
							break;
						}

						break;
					}
					// A duration of 0 places the player at once, and the waiting step then
					// advances on its first tick.
					if (duration == 0)
						Game.player.setOrigin(RenderFlags.sprites[regs[8]].x, RenderFlags.sprites[regs[8]].y);
					break;
				}
				// A direction of -1 keeps the player's current facing.
				playerDir = playerDir != -1 ? playerDir : Game.player.direction;
				Game.player.setDirection(playerDir);
				suspend();
				break;

			case 43: // '+'
				Game.getInstance().resetSession();
				stop();
				return false;

			case 44: // ','
				// The actor leaves the render list and is destroyed, so this runner should not be
				// run again.
				RenderFlags.getInstance().remove(actor);
				actor.destroy();
				stop();
				return false;

			case 24: // '\030'
				byte condition = script[pc][1];
				byte expected = script[pc][2];
				int param = ResourceReader.random(script[pc][3], script[pc][4]);
				int param2 = ResourceReader.random(script[pc][5], script[pc][6]);
				byte jumpMarker = script[pc][7];
				// Conditional jump: only a row of exactly 10 bytes carries a row index in
				// arguments 8 and 9; any other length jumps by marker.
				int jumpLine = script[pc].length != 10 ? -1 : ResourceReader.random(script[pc][8], script[pc][9]);
				byte matched = 0;
				// The near checks return -1 when near and 1 when not, and the result is compared
				// with the expected byte; condition -1 jumps without a test.
				switch (condition)
				{
				case 0: // '\0'
					regs[1] = RenderFlags.findTarget(actor);
					if (regs[1] >= 0)
					{
						if (checkNear(RenderFlags.actors[regs[1]], param) == expected)
							matched = 1;
					} else
					{
						matched = 0;
					}
					break;

				case 1: // '\001'
					if (checkNearHome(param) == expected)
						matched = 1;
					break;

				case 2: // '\002'
					int percent = 0;
					int maxHp = 0;
					// If the stat is 0 the percent stays 0; hp 30 of 120 gives 25.
					if ((maxHp = actor.getStat((byte) 7)) > 0)
						percent = (actor.hp * 100) / maxHp;
					if (ResourceReader.compare(percent, param) == expected)
						matched = 1;
					break;

				case 3: // '\003'
					if (param2 == 14 && Game.pressedKey == FontMetrics.keyCodes[29])
					{
						if (InputState.isPressed(16400) && Game.pressedKey == param && param2 == 14)
						{
							matched = 1;
							System.out.println("Data.KEY_FIRE_DELAY16400");
						}
						break;
					}
					if ((param == 1 || param == 2 || param == 3 || param == 4) && FontMetrics.keyCodes[(param << 1) + 1] == param2)
					{
						if (InputState.isPressed(FontMetrics.keyCodes[param << 1]))
							matched = 1;
						break;
					}
					if (Game.pressedKey == param && FontMetrics.keyCodes[(param << 1) + 1] == param2)
					{
						matched = 1;
						System.out.println("not DELAY");
						System.out.println((new StringBuffer()).append("arg2====").append(param).toString());
						System.out.println((new StringBuffer()).append("arg3====").append(param2).toString());
						System.out.println((new StringBuffer()).append("HeroControl.mykey====")
								.append(Game.pressedKey).toString());
						InputState.keyState &= ~FontMetrics.keyCodes[Game.pressedKey << 1];
					}
					break;

				case 4: // '\004'
					if (ResourceReader.compare(Assets.variables[param], param2) == expected)
						matched = 1;
					break;

				case 5: // '\005'
					int playerAngle = ResourceReader.angle(Game.player.x - actor.x, Game.player.y - actor.y);
					// Angle of the player relative to the actor's facing: player at 10 and facing
					// 350 gives (10+360-350)%360 = 20.
					int relativeAngle = Math.abs((playerAngle + 360 - actor.angle) % 360);
					if (ResourceReader.compare(relativeAngle, param) == expected)
						matched = 1;
					break;

				case 6: // '\006'
					if (actor.checkPosition(actor.x, actor.y))
						matched = 1;
					break;

				case 11: // '\013'
					if (checkNearPoint(targetX, targetY, param) == expected)
						matched = 1;
					break;

				case 7: // '\007'
					// Yields 1 when the actor is at least param+120 from the camera-based centre
					// on either axis, and -1 otherwise.
					byte outside = (byte) (Math.abs(actor.x - RenderFlags.cameraX - 120) >= param + 120
							|| Math.abs(actor.y - RenderFlags.cameraY - 160) >= param + 120 ? 1 : -1);
					if (outside == expected)
						matched = 1;
					break;

				case 8: // '\b'
					if (actor.direction == param)
						matched = 1;
					break;

				case 9: // '\t'
					if (ResourceReader.compare(timers[param], param2) == expected)
						matched = 1;
					break;

				case 10: // '\n'
					if (checkNear(Game.player, param) == expected)
						matched = 1;
					break;

				case -1:
					seekTo(jumpMarker, jumpLine);
					continue;
				}
				// On a match the jump target runs in this same call; otherwise the next row
				// follows.
				if (matched == 1)
				{
					seekTo(jumpMarker, jumpLine);
					continue;
				}
				advance();
				break;
			}
		} while (true);
		// Update the command that is currently waiting
		if (waiting)
		{
			// Only commands 28, 20, 31 and 46 do work per tick; any other waiting row stays
			// waiting.
			switch (script[pc][0])
			{
			default:
				break;

			case 28: // '\034'
				regs[0]--;
				if (regs[0] <= 0)
					advance();
				break;

			case 20: // '\024'
				// Modes 1 and 4 chase: while still far, the actor turns when its facing is 90 or
				// more degrees off, and once near, regs 0 is set to 0 to end the walk.
				switch (regs[1])
				{
				case 1:
					if (regs[6] != -1)
					{
						if (checkNear(RenderFlags.actors[regs[6]], 10) != -1)
						{
							regs[3] = ResourceReader.angle(RenderFlags.actors[regs[6]].x - actor.x,
									RenderFlags.actors[regs[6]].y - actor.y);
							// The difference is folded into 0 to 180: 10 against 300 gives 290,
							// which becomes 70.
							regs[4] = Math.abs(regs[3] - actor.angle);
							if (regs[4] > 180)
								regs[4] = 360 - regs[4];
							if (regs[4] >= 90 && regs[7] == 0)
							{
								actor.setAction(1);
								actor.setAngle(regs[3]);
								actor.updateFrame();
							}
						} else
						{
							regs[0] = 0;
							if (regs[7] == 0)
							{
								actor.setAction(1);
								actor.faceToward(RenderFlags.actors[regs[6]].x - actor.x,
										RenderFlags.actors[regs[6]].y - actor.y);
								actor.updateFrame();
							}
						}
					}
					break;

				case 2:
					// Modes 2 and 5 end the walk once the actor is near home or near the target
					// point.
					if (checkNearHome(10) == -1)
						regs[0] = 0;
					break;

				case 4:
					if (checkNear(Game.player, 10) != -1)
					{
						regs[3] = ResourceReader.angle(Game.player.x - actor.x, Game.player.y - actor.y);
						regs[4] = Math.abs(regs[3] - actor.angle);
						if (regs[4] > 180)
							regs[4] = 360 - regs[4];
						if (regs[4] >= 90 && regs[7] == 0)
						{
							actor.setAction(1);
							actor.setAngle(regs[3]);
							actor.updateFrame();
						}
					} else
					{
						regs[0] = 0;
						if (regs[7] == 0)
						{
							actor.setAction(1);
							actor.faceToward(Game.player.x - actor.x, Game.player.y - actor.y);
							actor.updateFrame();
						}
					}
					break;

				case 5:
					if (checkNearPoint(targetX, targetY, 10) == -1)
						regs[0] = 0;
					break;

				default:
					break;
				}
				if (regs[0] > 0)
				{
					// When move reports true, the mode is cleared so no further chasing happens,
					// and the actor turns to its angle minus 90 or plus 90, chosen at random.
					if (actor.move(0, actor.direction, regs[2]))
					{
						regs[1] = 0;
						regs[4] = (270 + actor.angle + ResourceReader.random(0, 1) * 180) % 360;
						if (regs[7] == 0)
						{
							actor.setAction(1);
							actor.updateFrame();
							actor.setAngle(regs[4]);
						}
					}
					regs[0]--;
				} else
				{
					advance();
				}
				break;

			case 31: // '\037'
				// When the movement finishes, the runner advances and runs again at once, so the
				// following instant rows run in the same tick.
				mover.update();
				if (mover.finished)
				{
					advance();
					runScript();
				}
				break;

			case 46: // '.'
				// Mode 2 uses the offsets as a fixed step; modes 1, 3 and 4 divide the remaining
				// distance by the ticks left, so 30 pixels over 3 ticks moves 10 per tick.
				switch (regs[1])
				{
				case 2:
					regs[6] = regs[2];
					regs[7] = regs[3];
					break;

				case 3:
					if (regs[0] > 0)
					{
						regs[6] = (regs[2] - Game.player.x) / regs[0];
						regs[7] = (regs[3] - Game.player.y) / regs[0];
					}
					break;

				case 1:
					if (regs[0] > 0)
					{
						regs[6] = (RenderFlags.sprites[regs[8]].x - Game.player.x) / regs[0];
						regs[7] = (RenderFlags.sprites[regs[8]].y - Game.player.y) / regs[0];
					}
					break;

				case 4:
					if (regs[0] > 0)
					{
						regs[6] = (actor.x + regs[2] - Game.player.x) / regs[0];
						regs[7] = (actor.y + regs[3] - Game.player.y) / regs[0];
					}
					break;
				}
				if (regs[0] > 0)
				{
					// A positive step moves by the per-axis amounts; otherwise the player moves
					// along its own direction by the negated step.
					if (regs[5] > 0)
						Game.player.move(regs[6], regs[7]);
					else
						Game.player.move(1, Game.player.direction, -regs[5]);
					regs[0]--;
				} else
				{
					advance();
				}
				break;
			}
		}
		if (!running && !waiting)
			return false;
		else
			return true;
	}

	private int checkNear(Sprite sprite, int range)
	{
		return checkNearPoint(sprite.x, sprite.y, range);
	}

	private int checkNearPoint(int x, int y, int range)
	{
		
		int dx = Math.abs(actor.x - x);
		int dy = Math.abs(actor.y - y);
		// Near means inside the range on each axis with dx+dy below 1.5×range; at range 10, 9 and
		// 5 give a sum of 14 and count as near, while 8 and 8 give 16 and do not.
		if (dx + dy < range + (range >> 1) && dx < range && dy < range)
			return -1;
		return 1;
	}

	private int checkNearHome(int range)
	{
		
		return checkNearPoint(((PlayerSprite) actor).homeX, ((PlayerSprite) actor).homeY, range);
	}

	public final void start()
	{
		
		// pc is not reset, so running resumes at the current row.
		waiting = false;
		running = true;
	}

	private void advance()
	{
		
		waiting = false;
		running = true;
		// There is no end check, so every script path must end with a stopping command or a jump.
		pc++;
	}

	private void suspend()
	{
		// runScript's loop breaks on the next pass, and later calls only update this row until it
		// advances.
		waiting = true;
		running = false;
	}

	private void stop()
	{
		running = false;
		waiting = false;
	}

	public final void release()
	{
		// After release the runner cannot run, since runScript needs script, regs and the mover.
		script = null;
		regs = null;
		timers = null;
		mover.release();
		mover = null;
	}
}
