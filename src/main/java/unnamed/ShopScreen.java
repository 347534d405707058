/*
 * Runs the shop as one list of 11 entries: the three upgrades, then the eight spells in type
 * order. The constructor loads the profile into PlayerData and slots, and reset turns the filled
 * slots into fresh InfoPage spells. Each successful buy spends honor and raises a level or fills
 * the next slot, then save writes the profile back. A message from buy stays on screen until the
 * cursor moves.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The shop (screen 6), which is also the player's profile: honor buys the power, rate and range
 * levels of PlayerData.upgradeTable and spells into the spell slots. The profile is kept in
 * "mapInfor" record 4: bytes 0-2 the three levels, bytes 4-7 honor (GameMain seeds 15) and from
 * byte 8 one byte per slot, spell type + 1 or 0 when empty.
 */
public final class ShopScreen implements GameScreen {
    /**
     * Honor price per spell type, indexed like InfoPage.names.
     */
    private static final int[] spellPrices = {20, 30, 15, 25, 30, 30, 40, 50};
    private final String[] upgradeNames = {"威力", "射速", "范围"};
    public InfoPage[] spells;
    public int spellSlots = 4;
    /**
     * Sized once from spellSlots at construction. Slots fill from index 0 with no gaps, since buy
     * always writes at spells.length.
     */
    private byte[] slots = new byte[spellSlots];
    private GameMain game;
    private int index;
    private String message = "";

    public ShopScreen(GameMain game) {
        this.game = game;
        byte[] data = RecordWriter.read("mapInfor", 4, 0, 0);
        // Before GameMain first seeds the store, the profile is the one it seeds.
        if (data == null) {
            // Twelve zero bytes: three levels, one skipped byte, four honor bytes and one byte per
            // slot, so no spells are owned.
            data = new byte[8 + spellSlots];
            // The low byte of honor as save lays it out, so the profile starts with 15 honor.
            data[7] = 15;
        }
        ByteReader reader = new ByteReader(data);
        PlayerData.powerLevel = reader.readByte();
        PlayerData.rateLevel = reader.readByte();
        PlayerData.rangeLevel = reader.readByte();
        reader.readByte();
        PlayerData.honor = reader.readInt(4);
        System.arraycopy(data, 8, slots, 0, spellSlots);
        reset();
    }

    /** Fresh spells, ready to cast, for the filled slots. */
    public final void reset() {
        int count = 0;
        // Stops at the first empty slot, so spells covers exactly the leading filled slots.
        while (count < spellSlots && slots[count] != 0) {
            count++;
        }
        spells = new InfoPage[count];
        for (int i = 0; i < count; i++) {
            // Cooldown 0, so each spell can be cast at once; setup then takes category and effect
            // from the type.
            spells[i] = new InfoPage(0, 0, 0, 0, game.gameCanvas);
            spells[i].setup(slots[i] - 1);
        }
    }

    public final void save() {
        // Rereads the record so bytes it doesn't set, such as byte 3, are kept; nothing is written
        // when the record can't be read.
        byte[] data = RecordWriter.read("mapInfor", 4, 0, 0);
        if (data == null) {
            return;
        }
        data[0] = (byte) PlayerData.powerLevel;
        data[1] = (byte) PlayerData.rateLevel;
        data[2] = (byte) PlayerData.rangeLevel;
        for (int i = 0; i < 4; i++) {
            // Most significant byte first: honor 300 gives 0, 0, 1, 44.
            data[4 + i] = (byte) (PlayerData.honor >> (24 - 8 * i));
        }
        System.arraycopy(slots, 0, data, 8, spellSlots);
        RecordWriter.write("mapInfor", 4, data);
    }

    /**
     * 0 for the wide honor icon while honor has at most two digits, 1 for the narrow one, so the
     * number still ends before the money panel at x 37.
     */
    public final int getIconType() {
        return PlayerData.honor < 100 ? 0 : 1;
    }

    private int level(int upgrade) {
        return upgrade == 0 ? PlayerData.powerLevel : upgrade == 1 ? PlayerData.rateLevel : PlayerData.rangeLevel;
    }

    private int owned(int type) {
        for (int i = 0; i < spellSlots; i++) {
            if (slots[i] == type + 1) {
                return i;
            }
        }
        return -1;
    }

    private void buy() {
        int price;
        if (index < 3) {
            // A level equal to the table's row count (3) is the last. Otherwise the row at the
            // current level prices the next one, so power level 1 costs 40.
            if (level(index) == PlayerData.upgradeTable.length) {
                message = "已达最高等级";
                return;
            }
            price = PlayerData.upgradeTable[level(index)][0];
        } else {
            price = spellPrices[index - 3];
            if (owned(index - 3) != -1) {
                message = "已拥有该战术";
                return;
            }
            if (spells.length == spellSlots) {
                message = "战术栏已满";
                return;
            }
        }
        if (PlayerData.honor < price) {
            message = "荣誉不足";
            return;
        }
        PlayerData.honor -= price;
        if (index == 0) {
            PlayerData.powerLevel++;
        } else if (index == 1) {
            PlayerData.rateLevel++;
        } else if (index == 2) {
            PlayerData.rangeLevel++;
        } else {
            // Entry index holds spell type index - 3, stored as type + 1: entry 5 is type 2 and is
            // stored as 3.
            slots[spells.length] = (byte) (index - 2);
            reset();
        }
        save();
        message = "购买成功";
    }

    public final void handleInput() {
        int key = game.keyCode;
        if (key == -1 || key == 50) {
            // Adding 10 mod 11 steps back with wrap-around, so entry 0 goes to 10.
            index = (index + 10) % 11;
            message = "";
        } else if (key == -2 || key == 56) {
            index = (index + 1) % 11;
            message = "";
        } else if (key == -5 || key == 53) {
            buy();
        } else if (key == -7) {
            game.switchScreen(2);
        }
        game.keyCode = 0;
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        InfoScreen.drawPage(g, "商店");
        g.drawString("荣誉:" + PlayerData.honor + "  战术栏:" + spells.length + "/" + spellSlots, 120, 34,
                Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < 11; i++) {
            String text;
            if (i < 3) {
                int level = level(i);
                // Column i + 1 is this upgrade's percentage; abs drops the minus sign of the rate
                // column.
                text = upgradeNames[i] + " 等级" + level + (level == PlayerData.upgradeTable.length ? " 已满"
                        : " 下级+" + Math.abs(PlayerData.upgradeTable[level][i + 1]) + "% 价格" + PlayerData.upgradeTable[level][0]);
            } else {
                text = InfoPage.names[i - 3] + " 价格" + spellPrices[i - 3] + (owned(i - 3) != -1 ? " 已拥有" : "");
            }
            g.setColor(index == i ? 0xFF0000 : 0xFFFFFF);
            g.drawString(text, 12, 52 + i * 18, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0xFFFF00);
        g.drawString(message, 0, 317, Graphics.LEFT | Graphics.BOTTOM);
    }

    public final void release() {
    }
}
