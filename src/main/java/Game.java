/*
 * Holds the player's progress in static fields (level, experience, gold, energy, equipment, a
 * per-type inventory and four quick slots) and drives each game tick. The private constructor
 * loads the stat tables and then the starting state from /d/init.hy, and getInstance creates that
 * singleton on first use. update first runs handleInput, which updates all actors and then acts on
 * phase: in phase 0 it reads movement, quick-slot and interact keys, and in phases 1 to 3 it steps
 * one of three ScriptRunner scripts until the script ends and control returns to phase 0. After
 * input, update may use a potion automatically and then reacts to whatever the player's hit check
 * touched.
 */
import java.io.DataInputStream;

public final class Game {
	/**
	 * Script run in phase 1. startMoveAction builds it from the equipped weapon's row, and
	 * setPhase(1) rewinds it to marker 0.
	 */
	public ScriptRunner action;
	/**
	 * Script run in phase 2. startFight creates it, and handleInput releases it and sets it to
	 * null once it finishes.
	 */
	private ScriptRunner pendingAction;
	/**
	 * Script run in phase 3. setPhase(3) creates it on first use, and a quick-slot skill seeks it
	 * to that skill's marker.
	 */
	private ScriptRunner fightAction;
	public static boolean musicOn = false;
	public static byte phase = 0;
	/**
	 * Input masks checked in order; the index of the first pressed mask is the quick slot used, 0
	 * to 3.
	 */
	private static final short[] keyMasks = {32, 64, 128, 256};
	public static byte[] skillLevels = null;
	public static int kills;
	public static int level;
	/**
	 * Each row is {type, id, cooldown}. Only a row whose cooldown is 0 can be used.
	 */
	public static short[][] quickSlots = new short[4][3];
	private static Game instance;
	public static Stage player;
	/**
	 * Indexed by item type. loadGame fills unused types with zeroed records, so [0] == 0 marks an
	 * empty slot.
	 */
	public static short[][] equipment = new short[5][];
	/**
	 * Indexed by item type; each record is {type, id, count, ...}. sortInventory keeps empty
	 * records ([0] == 0) at the end of each list.
	 */
	public static short[][][] inventory = new short[7][1][];
	/**
	 * Index into inventory[5], or -1 for none. getSelectedItem sets it back to -1 when that record
	 * is out of range or its count is 0 or less.
	 */
	public static short selectedSlot = -1;
	public static int gold = 1000;
	public static int energy = 500;
	public static int maxEnergy = 200;
	public static int exp;
	/**
	 * Ticks left until the next automatic potion check; update sets it to 50 after each check.
	 */
	private int cooldown = 0;
	/**
	 * Makes the no-potion message (code 6) show once, until a potion is used again.
	 */
	private boolean warnNoPotion = true;
	public static int pressedKey = -1;

	/**
	 * Stat tables must load first, because loadGame calls buildRecord, which reads
	 * GameData.primaryStats.
	 */
	private Game() {
		GameData.loadStatTables();
		loadGame();
	}

	/**
	 * Always replaces the current instance, so the starting state is read from the init file
	 * again.
	 */
	public static Game createInstance() {
		instance = new Game();
		return instance;
	}

	public static Game getInstance() {
		if(instance == null) {
			instance = new Game();
		}
		return instance;
	}

	/**
	 * Loads the "hero" frames on first access; player must already exist, which loadGame ensures.
	 */
	public static Stage getPlayer() {
		if(!player.loaded) {
			Stage.loadFrames(player, "hero");
		}
		return player;
	}

	/**
	 * On a first start this builds the player; on a later call it resets the player and the
	 * session first. It then clears progress and reads from the stream, in order: level (short),
	 * gold (int), equipped entries (type, id), inventory entries (type, id, count) and quick-slot
	 * entries (type, id). Each list is preceded by a byte count. A read error is printed and the
	 * remaining fields keep the defaults set here.
	 */
	private void loadGame() {
		if(player == null) {
			player = new Stage();
		} else {
			player.reset();
			resetSession();
		}
		// Each type starts with a single zeroed record, which addItem treats as free space.
		inventory = new short[7][1][3];
		exp = 0;
		player.hp = 30000;
		energy = 30000;
		kills = 0;
		Assets.flags = new boolean[10];
		Assets.chestOpened = new boolean[32];
		Assets.variables = new int[32];
		RenderFlags.taskSlots = new short[5][4];

		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/d/init.hy"));
		try {
			level = stream.readShort();
			gold = stream.readInt();
			for(byte count = stream.readByte(), i = 0; i < count; ++i) {
				short type = stream.readShort();
				short id = stream.readShort();
				equipment[type] = GameData.buildRecord(type, id, 1);
			}
			// Types absent from the file get an empty record, so equipItem can read [0] on every
			// slot.
			for(byte i = 0; i < equipment.length; ++i) {
				if(equipment[i] == null) {
					equipment[i] = new short[4];
				}
			}
			for(byte count = stream.readByte(), i = 0; i < count; ++i) {
				addItem(GameData.buildRecord(stream.readShort(), stream.readShort(), stream.readShort()));
			}
			quickSlots = new short[4][3];
			for(byte count = stream.readByte(), i = 0; i < count; ++i) {
				quickSlots[i][0] = stream.readShort();
				quickSlots[i][1] = stream.readShort();
			}
			stream.close();
		} catch(Exception e) {
			e.printStackTrace();
		}

		Assets.getInstance().reload();
	}

	/**
	 * Level is capped at 150. Hp refills to stat 7 and energy refills to maxEnergy. A gain plays
	 * animation 4 and message 3, a loss sets exp to 0, and an amount of 0 does neither.
	 */
	public static void gainLevel(int amount) {
		level += amount;
		level = level > 150 ? 150 : level;
		player.applyLevelData();
		player.hp = player.getStat((byte) 7);
		addEnergy(maxEnergy);
		if(amount > 0) {
			player.startAnimation(4, 0);
			// The short array is a message code for RenderFlags.showMessage; code 3 follows a level gain.
			RenderFlags.getInstance().showMessage(new short[]{3});
		} else if(amount < 0) {
			exp = 0;
		}
	}

	/**
	 * Exp never goes below 0. Leftover exp keeps buying levels, for example: at level 2 with 100
	 * exp, 70 is spent to reach level 3 and 30 remains, which is short of the 135 that level 3
	 * needs.
	 */
	public static void addExp(int amount) {
		exp += amount;
		if(exp < 0) {
			exp = 0;
		}

		while(true) {
			int needed = expForNextLevel();
			if(exp < needed) {
				return;
			}

			exp -= needed;
			gainLevel(1);
		}
	}

	public static int expForNextLevel() {
		// Example: level 1 needs 10 + 15 = 25 and level 10 needs 1000 + 150 = 1150.
		return 10 * level * level + 15 * level;
	}

	/**
	 * The result is clamped to the range 0..maxEnergy.
	 */
	public static void addEnergy(int amount) {
		energy += amount;
		if(energy > maxEnergy) {
			energy = maxEnergy;
		} else if(energy < 0) {
			energy = 0;
		}
	}

	/**
	 * A change that would leave gold negative is dropped entirely; for example, with 50 gold an
	 * amount of -80 leaves 50.
	 */
	public static void addGold(int amount) {
		int total = gold;
		total += amount;
		if(total >= 0) {
			gold = total;
		}
	}

	public static void setSlot(int slot, int type, int id) {
		quickSlots[slot][0] = (short) type;
		quickSlots[slot][1] = (short) id;
		// A newly assigned slot is usable at once.
		quickSlots[slot][2] = 0;
	}

	/**
	 * The stat row holds an effect count at index slotSize, followed by (code, value) pairs. Code
	 * 16 heals by its value. For type 5 the count is at [5] and the first pair is at [6] and [7].
	 * One unit of the item is then removed.
	 */
	public final void applyItem(int type, int variant) {
		int slotSize = GameData.getSlotSize(type);

		for(int j = 0; j < GameData.primaryStats[type][variant][slotSize]; ++j) {
			switch(GameData.primaryStats[type][variant][slotSize + 1 + (j << 1)]) {
			case 16:
				player.heal(GameData.primaryStats[type][variant][slotSize + 2 + (j << 1)]);
			default:
				break;
			}
		}

		removeItem(type, variant, 1);
	}

	/**
	 * Selection sort, descending by type field so empty records (type 0) fall to the end, with
	 * ties ordered by ascending id. Only references are swapped.
	 */
	private static void sortInventory(int type) {
		for(int i = 0; i < inventory[type].length - 1; ++i) {
			int best = i;

			for(int j = i + 1; j < inventory[type].length; ++j) {
				if(inventory[type][j][0] > inventory[type][best][0]
						|| inventory[type][j][0] == inventory[type][best][0]
								&& inventory[type][j][1] < inventory[type][best][1]) {
					best = j;
				}
			}

			if(best != i) {
				short[] swap = inventory[type][i];
				inventory[type][i] = inventory[type][best];
				inventory[type][best] = swap;
			}
		}
	}

	/**
	 * Type 5 stacks onto an existing record with the same id, and type 6 is added to gold instead
	 * of being stored. Any other item, or a type 5 item with no match, takes the last slot if it
	 * is free; otherwise the list grows.
	 */
	public final void addItem(short[] item) {
		short type;
		switch(type = item[0]) {
		case 5:
			for(int i = 0; i < inventory[type].length; ++i) {
				if(type == inventory[type][i][0] && item[1] == inventory[type][i][1]) {
					inventory[type][i][2] += item[2];
					return;
				}
			}
			break;
		case 6:
			addGold(item[2]);
			return;
		default:
		}

		// The list is sorted with empty records last, so a free last entry means there is room.
		if(inventory[type][inventory[type].length - 1][0] == 0) {
			inventory[type][inventory[type].length - 1] = item;
			sortInventory(type);
		} else {
			// The list grows by 5. For example, a full list of length 1 becomes length 6, with the
			// item at index 1 and four empty records after it.
			short[][] grown = new short[inventory[type].length + 5][3];
			System.arraycopy(inventory[type], 0, grown, 0, inventory[type].length);
			grown[inventory[type].length] = item;
			inventory[type] = grown;
			sortInventory(type);
		}

	}

	public final boolean hasEnough(int type, int id, int quantity) {
		if(quantity <= getItemCount(type, id)) {
			return true;
		}
		return false;
	}

	/**
	 * Type 6 reports gold. Other types return the count of the first record with a matching id, or
	 * 0 if there is none.
	 */
	public static int getItemCount(int type, int id) {
		switch(type) {
		case 6:
			return gold;
		default:
			for(int i = 0; i < inventory[type].length; ++i) {
				if(type == inventory[type][i][0] && id == inventory[type][i][1]) {
					return inventory[type][i][2];
				}
			}

			return 0;
		}
	}

	/**
	 * Succeeds only when gold, or a single record, covers the full count. A record that drops to 0
	 * is replaced with a zeroed record and sorted to the end. On failure it returns false and
	 * changes nothing.
	 */
	public final boolean removeItem(int type, int id, int count) {
		switch(type) {
		case 6:
			if(gold >= count) {
				addGold(-count);
				return true;
			}
			break;
		default:
			for(int i = 0; i < inventory[type].length; ++i) {
				if(type == inventory[type][i][0] && id == inventory[type][i][1]
						&& count <= inventory[type][i][2]) {
					inventory[type][i][2] -= count;
					if(inventory[type][i][2] == 0) {
						inventory[type][i] = new short[4];
						sortInventory(type);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A non-empty item already in that slot goes back to the inventory. Equipping type 1 resets
	 * the player and rebuilds the move script from the new weapon.
	 */
	public final void equipItem(short[] item) {
		if(equipment[item[0]][0] != 0) {
			addItem(equipment[item[0]]);
		}
		equipment[item[0]] = item;
		switch(equipment[item[0]][0]) {
		case 1:
			player.reset();
			startMoveAction();
			break;
		default:
			break;
		}

		// take the equipped record itself out of the inventory
		short type = item[0];
		for(int i = 0; i < inventory[type].length; ++i) {
			// Array equals compares references, so only the very record passed in is removed, not
			// a copy with equal contents.
			if(inventory[type][i].equals(item)) {
				inventory[type][i] = new short[4];
				sortInventory(type);
				break;
			}
		}
		player.applyLevelData();
	}

	/**
	 * Returns {type, id} of the selected potion record, or {-1, -1} when nothing valid is
	 * selected.
	 */
	public static short[] getSelectedItem() {
		short[] item = new short[] {-1, -1};
		if(selectedSlot < 0) {
			return item;
		}

		if(selectedSlot >= inventory[5].length || inventory[5][selectedSlot][2] <= 0) {
			selectedSlot = -1;
		}

		if(selectedSlot >= 0) {
			item[0] = inventory[5][selectedSlot][0];
			item[1] = inventory[5][selectedSlot][1];
		}

		return item;
	}

	public final void update() {
		handleInput();

		short potionId;
		int healAmount;
		// A check runs once every 51 ticks: 50 ticks of countdown, then one check.
		if(this.cooldown > 0) {
			--this.cooldown;
		} else {
			// Triggers below 30 percent of stat 7; for example, with a maximum of 1000 it triggers
			// when hp is below 300.
			if(player.hp < player.getStat((byte) 7) * 3 / 10) {
				potionId = -1;
				// Starts high so that the first matching potion always becomes the candidate.
				healAmount = 300000;
				short[] selected;
				if((selected = getSelectedItem())[0] < 0) {
					for(int i = 0; i < inventory[5].length; ++i) {
						short itemType = inventory[5][i][0];
						short itemId = inventory[5][i][1];
						// Empty records are sorted last, so the first one ends the scan.
						if(itemType == 0) {
							break;
						}

						if(itemType == 5) {
							int slotSize = GameData.getSlotSize(itemType);
							// With nothing selected, picks the potionId 5 item whose heal amount is
							// smallest.
							if(GameData.primaryStats[itemType][itemId][slotSize - 1] == 0
									&& GameData.primaryStats[itemType][itemId][slotSize + 2] < healAmount) {
								healAmount = GameData.primaryStats[itemType][itemId][slotSize + 2];
								potionId = itemId;
							}
						}
					}
				} else {
					short itemType = selected[0];
					potionId = selected[1];
					int slotSize = GameData.getSlotSize(itemType);
					healAmount = GameData.primaryStats[itemType][potionId][slotSize + 2];
				}

				if(potionId != -1) {
					player.heal(healAmount);
					removeItem(5, potionId, 1);
					player.startAnimation(3, 0);
					RenderFlags.getInstance().showMessage(new short[] {2});
					this.warnNoPotion = true;
				} else if(this.warnNoPotion) {
					RenderFlags.getInstance().showMessage(new short[] {6});
					this.warnNoPotion = false;
				}
			}

			this.cooldown = 50;
		}

		// A touched trigger runs its contact script. A touched type 4 chest shows a title when no
		// dialog is open, chosen by whether it is locked, available or already opened, and returns
		// early. A touched type 5 obstacle shows its entry from Assets.titles.
		if(player.checkHit(player.x, player.y)) {
			if(player.hitTrigger != null) {
				ScriptManager.getInstance().onContact(player.hitTrigger.paramValue);
			}

			if(player.hitObstacle != null) {
				if(player.hitObstacle.type == 4) {
					if(!RenderFlags.dialogOpen) {
						Chest chest;
						if((chest = (Chest) player.hitObstacle).locked) {
							DialogBox.getInstance().showTitle("上锁宝箱", 10);
							return;
						}

						if(!chest.available) {
							DialogBox.getInstance().showTitle("宝箱", 10);
							return;
						}

						if(!Assets.chestOpened[chest.paramValue]) {
							DialogBox.getInstance().showTitle("翡翠", 10);
							return;
						}
					}
				} else if(player.hitObstacle.type == 5 && !RenderFlags.dialogOpen) {
					DialogBox.getInstance().showTitle(Assets.titles[player.hitObstacle.paramValue], 10);
				}
			}
		}

	}

	/**
	 * Loops again only through the continue in phase 3, so input is re-read in phase 0 in the same
	 * tick once a skill script ends. The two menu keys are checked first and skip everything else.
	 * An active effect 3 on the player blocks all control after the actors update.
	 */
	private void handleInput() {
		while(true) {
			if(FontMetrics.keyCodes[11] == -1 && InputState.isPressed(4096) && !InputState.getInstance().inputLocked) {
				RenderFlags.getInstance().openMenu(2);
				break;
			} else if(FontMetrics.keyCodes[13] == -1 && InputState.isPressed(8192)) {
				GameMenu.getInstance().resetState();
				RenderFlags.getInstance().openMenu(7);
				break;
			} else {
				for(int i = 0; i < RenderFlags.actorCount; ++i) {
					RenderFlags.actors[i].update();
					RenderFlags.actors[i].updateLogic();
				}

				if(player.effects[3][0] > 0) {
					break;
				}

				switch(phase) {
				case 0:
					// Masks 8, 4, 2 and 1 map to directions 0 to 3, each only while its keyCodes
					// entry is -1; with no direction held, animation 0 plays.
					if(InputState.isHeldAny(8) && FontMetrics.keyCodes[3] == -1) {
						player.setDirection((byte) 0);
						player.setSequenceIfChanged(player.getAnimation(1));
						player.move(0, player.direction, player.walkSpeed);
					} else if(InputState.isHeldAny(4) && FontMetrics.keyCodes[5] == -1) {
						player.setDirection((byte) 1);
						player.setSequenceIfChanged(player.getAnimation(1));
						player.move(0, player.direction, player.walkSpeed);
					} else if(InputState.isHeldAny(2) && FontMetrics.keyCodes[7] == -1) {
						player.setDirection((byte) 2);
						player.setSequenceIfChanged(player.getAnimation(1));
						player.move(0, player.direction, player.walkSpeed);
					} else if(InputState.isHeldAny(1) && FontMetrics.keyCodes[9] == -1) {
						player.setDirection((byte) 3);
						player.setSequenceIfChanged(player.getAnimation(1));
						player.move(0, player.direction, player.walkSpeed);
					} else {
						player.setSequenceIfChanged(player.getAnimation(0));
					}

					// an unmapped key: try the quick slots
					if((pressedKey = FontMetrics.getKey()) != 0
							&& (pressedKey < 0 || FontMetrics.getBinding(pressedKey) == -1)
							&& pressedKey != FontMetrics.keyCodes[29]) {
						// Slot 0 with found false means no quick-slot mask was pressed.
						short slot = 0;
						boolean found = false;

						for(byte b = 0; b < keyMasks.length; ++b) {
							if(InputState.isPressed(keyMasks[b])) {
								slot = b;
								found = true;
								break;
							}
						}

						if(found) {
							if(quickSlots[slot][2] == 0) {
								switch(quickSlots[slot][0]) {
								// A potion heals by field slotSize + 2 of its row. When the stack
								// runs out the slot's cooldown is cleared; otherwise every potion
								// slot gets a cooldown of 50.
								case 5:
									if(getInstance().hasEnough(5, quickSlots[slot][1], 1)) {
										player.heal(GameData.primaryStats[5][quickSlots[slot][1]][GameData.getSlotSize(5) + 2]);
										getInstance().removeItem(5, quickSlots[slot][1], 1);
										player.startAnimation(3, 0);
										getInstance();
										if(getItemCount(5, quickSlots[slot][1]) == 0) {
											quickSlots[slot][2] = 0;
										} else {
											for(byte k = 0; k < quickSlots.length; ++k) {
												if(quickSlots[k][0] == 5) {
													quickSlots[k][2] = 50;
												}
											}
										}
									}
									break;
								case 8:
									// Costs energy from skill field 4. Every slot holding the same
									// skill gets the cooldown from field 6, and the fight script
									// starts at the marker in field 0. With too little energy,
									// message 0 shows.
									if(energy >= Assets.skillData[quickSlots[slot][1]][4]) {
										for(byte k = 0; k < quickSlots.length; ++k) {
											if(quickSlots[k][0] == 8
													&& quickSlots[k][1] == quickSlots[slot][1]) {
												quickSlots[k][2] = Assets.skillData[quickSlots[slot][1]][6];
											}
										}

										energy -= Assets.skillData[quickSlots[slot][1]][4];
										// Bonus grows with skill level: base field 2 plus field 3
										// per level above 1.
										player.bonuses[9] += Assets.skillData[quickSlots[slot][1]][2]
												+ (skillLevels[quickSlots[slot][1]] - 1)
														* Assets.skillData[quickSlots[slot][1]][3];
										setPhase((byte) 3);
										fightAction.seekMarker((byte) Assets.skillData[quickSlots[slot][1]][0]);
										break;
									}

									RenderFlags.getInstance().showMessage(new short[] {0});
									break;
								}
							} else {
								// A skill slot still on cooldown shows message 1; a potion slot on
								// cooldown does nothing.
								switch(quickSlots[slot][0]) {
								case 8:
									RenderFlags.getInstance().showMessage(new short[] {1});
								default:
								}
							}
						}
						break;
					} else {
						// Touching a chest or a type 5 obstacle replaces the attack. An unopened
						// chest that is locked shows the lock screen; otherwise its loot drops and
						// it is marked opened. A type 5 obstacle runs its interact script.
						int attack = 1;
						if(player.hitObstacle != null) {
							switch(player.hitObstacle.type) {
							case 4:
								attack = 0;
								if(!Assets.chestOpened[player.hitObstacle.paramValue]) {
									Chest chest;
									if((chest = (Chest) player.hitObstacle).locked) {
										RenderFlags.getInstance().showLockedChest(chest);
										return;
									}

									GameData.dropLoot(chest.lootTable, chest);
									Assets.chestOpened[chest.paramValue] = true;
								}
								break;
							case 5:
								attack = 0;
								ScriptManager.getInstance().onInteract(player.hitObstacle.type, player.hitObstacle.paramValue);
							}
						}

						if(attack != 0) {
							setPhase((byte) 1);
						} else {
							InputState.isPressed(16);
						}
						break;
					}
				case 1:
					// When the script ends, phase 0 is entered and input is handled again in the
					// same tick.
					InputState.getInstance().handleKey(pressedKey);
					if(!action.runScript()) {
						setPhase((byte) 0);
						handleInput();
					}
					break;
				case 2:
					pressedKey = FontMetrics.getKey();
					if(!this.pendingAction.runScript()) {
						setPhase((byte) 0);
						this.pendingAction.release();
						this.pendingAction = null;
						handleInput();
						break;
					}
					break;
				case 3:
					if(!fightAction.runScript()) {
						setPhase((byte) 0);
						player.applyLevelData();
						continue;
					}
					break;
				default:
					break;
				}

				return;
			}
		}

	}

	/**
	 * Gold uses message code 5 with the count; any other type uses code 4 with type, id and count.
	 */
	public static void showGainMessage(int type, int id, int count) {
		switch(type) {
		case 6:
			RenderFlags.getInstance().showMessage(new short[] {5, (short) count});
			break;
		default:
			RenderFlags.getInstance().showMessage(new short[] {4, (short) type, (short) id, (short) count});
		}

	}

	/**
	 * Phase 1 rewinds the move script to marker 0, and phase 3 creates the fight script on first
	 * use with script 0.
	 */
	public final void setPhase(byte newPhase) {
		phase = newPhase;
		switch(phase) {
		case 1:
			resetActions();
			break;
		case 3:
			if(fightAction == null) {
				fightAction = new ScriptRunner(player, 0);
			}
		default:
		}

	}

	public final void resetActions() {
		action.seekMarker((byte) 0);
	}

	/**
	 * Builds the script from column 2 of the equipped weapon's row, loading the weapon table if
	 * needed.
	 */
	public final void startMoveAction() {
		if(action != null) {
			action.release();
			action = null;
		}

		if(GameData.weaponTable == null) {
			GameData.loadWeaponTable();
		}

		action = new ScriptRunner(player, GameData.weaponTable[equipment[1][1]][2]);
	}

	public final void startFight(int scriptId) {
		this.pendingAction = new ScriptRunner(player, scriptId);
		this.pendingAction.seekMarker((byte) 0);
		setPhase((byte) 2);
	}

	/**
	 * Returns to phase 0 with the idle animation, recomputed stats and a fresh move script rewound
	 * to marker 0.
	 */
	public final void resetSession() {
		musicOn = false;
		phase = 0;
		player.state = 0;
		player.setSequence(player.getAnimation(0));
		player.applyLevelData();
		this.startMoveAction();

		this.action.seekMarker((byte) 0);
	}
}
