/*
 * Loads and serves static tables from packed resources: item names and stats from /d/i.hy, weapon
 * rows from /d/we.hy and enemy rows from /d/es.hy. The weapon and enemy tables load once, on
 * demand. Game uses buildRecord to make inventory and equipment records, and getSlotSize to find
 * where a stat row's effect list starts. dropLoot rolls a loot table, adds each won item straight
 * to the inventory and spawns an effect aimed at the player.
 */
import java.io.DataInputStream;

public final class GameData {
	public static short[][][] primaryStats;
	public static short[][][] itemNames;
	private static int[] colors = new int[] {16777215, 2062620, 5583508, 16753922, 0};
	public static byte[][] weaponTable;
	public static byte[][][] enemyTable;

	public static void loadEnemyTable() {
		if(enemyTable != null) {
			return;
		}

		DataInputStream stream = new DataInputStream(InputState.getInstance().getClass()
			.getResourceAsStream("/d/es.hy"));

		try {
			enemyTable = ResourceReader.readBytes3D(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void loadWeaponTable() {
		if(weaponTable != null) {
			return;
		}

		DataInputStream stream = new DataInputStream(InputState.getInstance().getClass()
			.getResourceAsStream("/d/we.hy"));

		try {
			weaponTable = ResourceReader.readByteTable(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void loadStatTables() {
		try {
			DataInputStream stream = new DataInputStream(InputState.getInstance().getClass()
				.getResourceAsStream("/d/i.hy"));
			// Index 0 is a placeholder; types 1 to 5 are read from the file, the name table
			// before the stat table for each type.
			primaryStats = new short[6][][];
			itemNames = new short[6][][];
			itemNames[0] = new short[][] {{0}};
			primaryStats[0] = new short[][] {{0}};

			for (int i = 1; i < 6; i++) {
				itemNames[i] = ResourceReader.readTable(stream);
				primaryStats[i] = ResourceReader.readTable(stream);
			}

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Type 5 rows have one more leading field, so their effect count sits at index 5 instead of 4.
	 */
	public static int getSlotSize(int type) {
		if(type == 5) {
			return 5;
		} else {
			return 4;
		}

	}

	public static int getColor(int type, int variant) {
		// Types 6 and above have no stat row and give 0.
		if(type >= 6) {
			return 0;
		} else {
			return colors[primaryStats[type][variant][3]];
		}
	}

	public static void dropLoot(int id, Sprite source) {
		for(int j = 0; j < Assets.dropTables[id].length; ++j) {
			// roll 0..999 against the entry's drop chance
			if(ResourceReader.random(0, 999) < Assets.dropTables[id][j][3]) {
				int radius = ResourceReader.random(10, 20);
				int angle = ResourceReader.random(0, 359);

				// Gold (type 6) uses the last frame of the bank; other items use field 0 of their
				// stat row.
				int frameIndex = Assets.dropTables[id][j][0] == 6 ? GameMenu.fontBank.frameCount() - 1 :
					primaryStats[Assets.dropTables[id][j][0]][Assets.dropTables[id][j][1]][0];

				Effect drop = EffectManager.getInstance().obtain();
				drop.init(GameMenu.fontBank,
					frameIndex,
					-1, 0, 0,
					source.x + (radius * ResourceReader.sin(angle) >> 10),
					source.y + (radius * ResourceReader.cos(angle) >> 10),
					14 + (j << 2),
					0);

				drop.target = Game.player;
				drop.setMotion(3, -1, 2, 0, 0);
				short level = Assets.dropTables[id][j][2];
				Game.getInstance().addItem(GameData.buildRecord(Assets.dropTables[id][j][0], Assets.dropTables[id][j][1], level));
				drop.setItem(Assets.dropTables[id][j][0], Assets.dropTables[id][j][1], level);
			}
		}

	}

	/**
	 * Layout is {type, variant, count, 0, effect count}, plus one extra slot per effect for types
	 * other than 5 and 6. For example, a type 1 item with 2 effects gives a record of length 7.
	 * Gold has an effect count of 0.
	 */
	public static short[] buildRecord(int type, int variant, int count) {
		short[] record;
		(record = new short[5 + (type == 5 ? 0 : type == 6 ? 0 : primaryStats[type][variant][getSlotSize(type)])])[0] = (short) type;
		record[1] = (short) variant;
		record[2] = (short) count;
		record[3] = 0;
		record[4] = (short) (type == 6 ? 0 : primaryStats[type][variant][getSlotSize(type)]);
		return record;
	}

	public static int scaleStat(int type, int base, int level) {
		switch(type) {
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			// For example, base 40 at level 3 gives 40 + 30 = 70 here, and 40 + 9 = 49 in the
			// default case.
			return base + (base * level >> 2);
		default:
			return base + level * 3;
		}
	}
}
