package unnamed;

/**
 * The game's fixed tables: text metrics, names and descriptions, prices, motion tables and the
 * places of the packed images.
 */
public final class GameData {

    private GameData() {
    }

    // Metrics of the default font: a full-width glyph is 12 px wide, a line 15 px high. The menu's
    // own pages space their lines 20 px apart.
    public static int fontHeight = 15;
    public static int lineHeight = 20;
    public static int charWidth = 12;
    public static int cjkCharWidth = 12;

    // Characters per line: full-width dialogs, the loading tip, the help page's narrow column
    // (long enough to scroll), and descriptions inside the 176 px panels.
    public static int charsPerLine = 18;
    public static int loadingCharsPerLine = 18;
    public static int helpCharsPerLine = 9;
    public static int panelCharsPerLine = 13;

    // Packed images: [0] the four tile strips, [1] the hero's sprite file, [2] the interface
    // images, [3] the hero's skill images (Hero reads them at 947, 1291, 1800 and 3092).
    public static String[] resourcePaths = { "/map/tile.bin", "/spx/wukong.sprite", "/ui/ui.bin", "/obj/ta.bin" };

    // Offsets of the tile strips in resourcePaths[0]: caves, sea, open country, towns.
    public static int[] tileStripOffsets = { 0, 1024, 2048, 3072 };

    // Offsets in resourcePaths[2]: [0] digits, [1] item icons, [2] skill icons, [3] quest icon,
    // [4] menu arrows, [5] shop background, [6] the emotion strip over the actors.
    public static int[] uiImageOffsets = { 0, 1024, 2048, 3072, 4096, 5120, 6144 };

    // binFiles[1] at binOffsets[3] is the 11x11 arrow strip.
    public static String[] binFiles = { "/tool/arrow.bin", "/tool/arrow.bin" };
    public static int[] binOffsets = { 0, 0, 0, 0 };

    public static String[] mapNames = {
        "山间小路", "荒野", "荒野二", "东海之滨", "高老庄", "高家大院", "庄外", "荒野三", "荒野四", "林间",
        "林间二", "荒野五", "云栈洞一", "云栈洞二", "云栈洞三", "云栈洞四", "云栈洞五", "云栈洞六", "云栈洞七", "东海",
        "海底", "水晶宫外", "水晶宫", "龙宫深处", "世外桃源", "西行路一", "西行路二", "西行路三", "西行路四", "西行路五",
        "西行路六", "西行路七", "西行路八", "西行路九", "骷髅洞一", "骷髅洞二", "骷髅洞三", "骷髅洞四", "骷髅洞五", "山道",
        "山道二", "山寨" };

    // {name, description} per item kind: 0..8 food, 9 the chest, 10..15 the immortal's goods,
    // 16..21 the god's gear, 22..26 unused, 27..41 hats, 42..56 clothes, 57..71 shoes.
    public static String[][] itemInfo = {
        { "小还丹", "恢复600点生命" }, { "大还丹", "恢复一半生命" }, { "九转丹", "生命全满" },
        { "小灵丹", "恢复500点真气" }, { "大灵丹", "恢复一半真气" }, { "仙灵丹", "真气全满" },
        { "蟠桃", "恢复500点生命和300点真气" }, { "人参果", "生命和真气各恢复一成" }, { "金丹", "生命和真气各恢复两成半" },
        { "乾坤盒", "用金钥匙打开，内有宝物" },
        { "力量丹", "力量加5" }, { "敏捷丹", "敏捷加5" }, { "智慧丹", "智慧加5" },
        { "混元丹", "力量、体质、敏捷、智慧各加10" }, { "飞升丹", "连升三级" }, { "金钥匙", "可以打开乾坤盒" },
        { "紫金冠", "福神的头饰，防御力大增" }, { "锁子甲", "福神的铠甲，防御力大增" }, { "步云履", "福神的鞋子，防御力大增" },
        { "凤翅冠", "福神的头饰，防御和命中大增" }, { "黄金甲", "福神的铠甲，防御和命中大增" }, { "藕丝履", "福神的鞋子，防御和命中大增" },
        { "无", "无" }, { "无", "无" }, { "无", "无" }, { "无", "无" }, { "无", "无" },
        { "布帽", "头饰" }, { "草帽", "头饰" }, { "皮帽", "头饰" }, { "铁盔", "头饰" }, { "铜盔", "头饰" },
        { "银盔", "头饰" }, { "金盔", "头饰" }, { "虎头盔", "头饰" }, { "狮头盔", "头饰" }, { "龙头盔", "头饰" },
        { "道冠", "头饰" }, { "僧帽", "头饰" }, { "将军盔", "头饰" }, { "天王盔", "头饰" }, { "仙冠", "头饰" },
        { "布衣", "服装" }, { "麻衣", "服装" }, { "皮甲", "服装" }, { "铁甲", "服装" }, { "铜甲", "服装" },
        { "银甲", "服装" }, { "金甲", "服装" }, { "虎皮裙", "服装" }, { "狮皮甲", "服装" }, { "龙鳞甲", "服装" },
        { "道袍", "服装" }, { "袈裟", "服装" }, { "将军甲", "服装" }, { "天王甲", "服装" }, { "仙衣", "服装" },
        { "布鞋", "鞋子" }, { "草鞋", "鞋子" }, { "皮靴", "鞋子" }, { "铁靴", "鞋子" }, { "铜靴", "鞋子" },
        { "银靴", "鞋子" }, { "金靴", "鞋子" }, { "虎皮靴", "鞋子" }, { "狮皮靴", "鞋子" }, { "龙皮靴", "鞋子" },
        { "道履", "鞋子" }, { "僧鞋", "鞋子" }, { "将军靴", "鞋子" }, { "天王靴", "鞋子" }, { "仙履", "鞋子" } };

    // Gold price per item kind: a pack of ten for food, one piece otherwise. Kinds 9..15 and
    // 22..26 are not sold here.
    public static int[] itemPrices = new int[72];

    // Defence of kinds 27..71, at index kind - 27.
    public static int[] gearDefense = new int[45];

    static {
        int[] food = { 100, 300, 600, 100, 300, 600, 400, 200, 400 };
        for (int kind = 0; kind < 9; kind++) {
            itemPrices[kind] = food[kind];
        }
        for (int kind = 16; kind < 22; kind++) {
            itemPrices[kind] = 5000;
        }
        // Each of the three tiers of 15 gets dearer and stronger along the row.
        for (int i = 0; i < 45; i++) {
            itemPrices[27 + i] = 200 + (i % 15) * 300;
            gearDefense[i] = 5 + (i % 15) * 5;
        }
    }

    // Defence and hit bonus of the god's gear, kinds 16..21, at index kind - 16.
    public static int[] godGearDefense = { 40, 50, 40, 80, 120, 100 };
    public static int[] godGearHit = { 5, 5, 5, 10, 15, 10 };

    public static String[] spellNames = { "闪避", "反击", "聚气", "强身", "冰雨", "烈焰", "金刚", "护身", "横扫", "火眼", "棍法", "八方" };

    public static String[] spellDescriptions = {
        "受到攻击时有一定几率闪避", "攻击时有一定几率追加一击", "蓄力更快", "强健体魄",
        "蓄力技：冰雨落满全屏，冻住所有敌人", "蓄力技：火箭齐发，烧伤全屏敌人", "#键：金刚护体，普通攻击加强", "*键：法球绕身旋转，伤害靠近的敌人",
        "7键：横扫一片，连续攻击", "9键：喷出火焰弹", "普通攻击范围加大", "蓄力技：向八个方向发出气弹" };

    // Highest grade of each skill.
    public static byte[] spellMaxGrades = { 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20 };

    // Soul type that pays for each row of the skill grid.
    public static String[] soulRequirementNames = { "佛魂：", "仙魂：", "妖魂：" };

    // Eight bullet velocities in px per tick, clockwise from up.
    public static int[][] bulletVelocities = { { 0, -4 }, { 3, -3 }, { 4, 0 }, { 3, 3 }, { 0, 4 }, { -3, 3 }, { -4, 0 }, { -3, -3 } };

    // Sideways speeds of a three-bullet spread.
    public static int[] moveDeltas = { -2, 0, 2 };

    // Twelve points 30 degrees apart on a circle of radius 28, clockwise from up.
    public static int[][] circleOffsets = { { 0, -28 }, { 14, -24 }, { 24, -14 }, { 28, 0 }, { 24, 14 }, { 14, 24 },
        { 0, 28 }, { -14, 24 }, { -24, 14 }, { -28, 0 }, { -24, -14 }, { -14, -24 } };

    // Tutorial hints over the hero.
    public static String[] keyNames = { "按5", "方向键", "按5", "按住5", "按9" };

    // Exclamations over a hit enemy.
    public static String[] painTexts = { "哎哟", "好痛" };

    // Greetings of the travelling merchant, per ShopPanel mode.
    public static String[] npcDialogs = { "寿仙：老夫有仙丹和金钥匙，拿金子来换吧。", "福神：好宝贝要用魂魄来换哦。" };
}
