// 菜单文本
public final class MenuText {

    /**
     * Six main-menu labels in a fixed order: start game, continue, help, settings, about, exit.
     */
    public static final String[] mainMenuItems =
    {
        "开始游戏",
        "继续游戏",
        "游戏帮助",
        "游戏设置",
        "关于",
        "退出游戏"
    };

    // 房间名称
    public static final String[] roomNames =
    {
        "实验室1",
        "实验室2",
        "卧室",
        "厨房",
        "地下通道"
    };

    // 提示
    public static final String[] hints =
    {
        "找到通道出口",
        "小心变异体",
        "小心变异体",
        "寻找食物",
        "小心背后"
    };

    /**
     * Eleven item names. Position i here matches prices[i] and itemDescriptions[i], so adding or
     * reordering an item means changing all three arrays together.
     */
    public static final String[] itemNames =
    {
        "食物",
        "变异探测器",
        "防弹背心",
        "猎枪",
        "猎枪子弹",
        "喷火枪",
        "喷火枪子弹",
        "来福枪",
        "来福枪子弹",
        "离子枪",
        "离子枪子弹"
    };

    /**
     * Index i holds the price of itemNames[i]. This array must stay declared above
     * itemDescriptions, which reads it while the class initializes and builds the prices into its
     * text, so a price change here also changes that text.
     */
    public static final int[] prices =
    {
        50,
        100,
        150,
        300,
        50,
        400,
        80,
        500,
        100,
        600,
        150
    };

    // 道具文字
    public static final String[] itemDescriptions =
    {
        "可补充体力|价格:" + prices[0],
        "在小地图上显示变异生物|价格:" + prices[1],
        "抵挡变异生物5次攻击，不伤血|价格:" + prices[2],
        "双管猎枪|按*或#键可以换枪|价格:" + prices[3],
        "价格:" + prices[4],
        "可烧死变异生物|按*或#键可以换枪|价格:" + prices[5],
        "价格:" + prices[6],
        "威力巨大的机枪|按*或#键可以换枪|价格:" + prices[7],
        "价格:" + prices[8],
        "高频率离子枪|按*或#键可以换枪|价格:" + prices[9],
        "价格:" + prices[10]

    };

    /**
     * Two labels: enter the shop, or enter the level.
     */
    public static final String[] shopMenuItems =
    {"进入商店",
    "进入关卡"};

    /**
     * Two labels: continue the game, or return to the main menu.
     */
    public static final String[] pauseMenuItems =
    {
            "继续游戏",
            "回主菜单"
    };
}
