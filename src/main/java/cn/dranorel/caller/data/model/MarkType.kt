/*
 * Lists the fixed mark types a phone number can be tagged with, each with an id, label, category,
 * risk level and emoji. The companion finds a type by id and builds per-category lists.
 */
package cn.dranorel.caller.data.model

// ─── 标记类型常量 ───

/** 标记类型分类:
 *  0=自定义
 *  1=生活骚扰 (广告推销、房产中介等)
 *  2=生活服务 (快递、招聘、教育等)
 *  3=企业业务
 *  4=诈骗高危
 */
enum class MarkType(val id: Int, val label: String, val category: Int, val risk: Int, val emoji: String) {
    // ── category=4 / 1: 诈骗高危 / 生活骚扰 ──
    FRAUD(1, "诈骗电话", 4, 3, "🚨"),
    IMPERSONATE(2, "冒充公检法", 4, 3, "🚔"),
    HARASSMENT(3, "骚扰电话", 1, 2, "😡"),
    ADVERTISEMENT(4, "广告推销", 1, 1, "📢"),
    /**
     * DEBT_COLLECT and LOAN are in category 4 with risk 2, so spamTypes puts them after FRAUD and
     * IMPERSONATE (risk 3) and before the risk 1 entries.
     */
    DEBT_COLLECT(5, "催收电话", 4, 2, "💸"),
    REAL_ESTATE(6, "房产中介", 1, 1, "🏠"),
    LOAN(7, "贷款理财", 4, 2, "💰"),

    // ── category=2: 生活服务 ──
    DELIVERY(8, "快递外卖", 2, 0, "📦"),
    RECRUITMENT(9, "猎头招聘", 2, 0, "💼"),
    EDUCATION(10, "教育培训", 2, 0, "📚"),
    CUSTOMER_SVC(11, "客服售后", 2, 0, "🎧"),
    MEDICAL(12, "医疗健康", 2, 0, "🏥"),
    /**
     * Ids in this group skip numbers, so serviceTypes, sorted by id, puts RENOVATION (17) after
     * MEDICAL (12).
     */
    RENOVATION(17, "装修工程", 2, 0, "🔨"),
    GOLD_RECYCLE(18, "黄金回收", 2, 0, "🪙"),
    HOUSEKEEPING(19, "家政服务", 2, 0, "🧹"),
    LOGISTICS(22, "物流运输", 2, 0, "🚛"),

    // ── category=3: 企业业务 ──
    BANK_FINANCE(13, "银行/金融", 3, 0, "🏦"),
    MACHINERY(14, "机械制造", 3, 0, "⚙️"),
    INDUSTRIAL(15, "工业设备", 3, 0, "🏭"),
    INSURANCE(16, "保险公司", 3, 0, "🛡️"),
    LEGAL(20, "法律咨询", 3, 0, "⚖️"),
    ENTERPRISE_SW(21, "企业软件", 3, 0, "💻"),

    // ── category=0: 自定义 ──
    CUSTOM(99, "自定义", 0, 0, "✏️");

    /**
     * The sort in spamTypes is stable, so equal risks keep declaration order: HARASSMENT,
     * DEBT_COLLECT, LOAN. CUSTOM fits none of the three lists and is reached only through fromId.
     */
    companion object {
        /**
         * Returns null for an unknown id, such as 23.
         */
        fun fromId(id: Int): MarkType? = entries.find { it.id == id }
        /** 诈骗 + 骚扰类型, 按风险降序 */
        fun spamTypes(): List<MarkType> = entries.filter { it.category == 4 || it.category == 1 }.sortedByDescending { it.risk }
        /** 生活服务类型 */
        fun serviceTypes(): List<MarkType> = entries.filter { it.category == 2 }.sortedBy { it.id }
        /** 企业业务类型 */
        fun enterpriseTypes(): List<MarkType> = entries.filter { it.category == 3 }.sortedBy { it.id }
    }
}
