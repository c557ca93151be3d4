/*
 * Resolves a phone number to a fixed label and category by exact lookup in an in-memory table of
 * emergency, government, carrier, bank, courier and platform numbers. lookup strips a leading
 * "+86" and outer whitespace, then reads the map once, and isKnown only tests that result for
 * null. Nothing is matched by prefix or pattern, so the cleaned string must equal a key character
 * for character.
 */
package cn.dranorel.caller.util

/**
 * 已知号码本地字典 — 系统通用号码/政府热线/银行 等
 */
object KnownNumberHelper {

    /**
     * Result of a match; category groups entries as official, service or carrier, and every entry
     * in the table keeps the "none" default for risk.
     */
    data class KnownInfo(
        val label: String,  // 显示标签，如 "公安报警"
        val category: String,  // official / service / carrier
        val risk: String = "none",
    )

    // key = 纯号码（带国家码的去掉+86前缀后匹配）
    private val DB: Map<String, KnownInfo> = mapOf(
        // ====== 应急救助 ======
        "110" to KnownInfo("公安报警", "official"),
        "119" to KnownInfo("消防救援", "official"),
        "120" to KnownInfo("急救中心", "official"),
        "122" to KnownInfo("交通事故", "official"),
        "117" to KnownInfo("报时服务", "service"),

        // ====== 政务服务 ======
        "12345" to KnownInfo("政务服务热线", "official"),
        "12315" to KnownInfo("消费者投诉", "official"),
        "12333" to KnownInfo("人力社保热线", "official"),
        "12366" to KnownInfo("税务服务热线", "official"),
        "12320" to KnownInfo("卫生健康热线", "official"),
        "12369" to KnownInfo("环保举报热线", "official"),
        "12380" to KnownInfo("组织监督举报", "official"),
        "12389" to KnownInfo("公安举报热线", "official"),
        "12395" to KnownInfo("水上遇险救助", "official"),
        "12396" to KnownInfo("农业服务热线", "official"),
        "12399" to KnownInfo("气象灾害预警", "official"),
        "12348" to KnownInfo("法律援助热线", "official"),
        "12350" to KnownInfo("安全生产举报", "official"),
        "12358" to KnownInfo("价格违法举报", "official"),
        "12363" to KnownInfo("金融消费投诉", "official"),
        "12377" to KnownInfo("违法信息举报", "official"),

        // ====== 运营商客服 ======
        "10000" to KnownInfo("中国电信客服", "carrier"),
        "10001" to KnownInfo("中国电信查询", "carrier"),
        "10010" to KnownInfo("中国联通客服", "carrier"),
        "10086" to KnownInfo("中国移动客服", "carrier"),
        "10099" to KnownInfo("中国广电客服", "carrier"),
        "1000" to KnownInfo("联通短号服务", "carrier"),

        // ====== 银行 ======
        "95533" to KnownInfo("中国建设银行", "service"),
        "95588" to KnownInfo("中国工商银行", "service"),
        "95566" to KnownInfo("中国银行", "service"),
        "95559" to KnownInfo("中国农业银行", "service"),
        "95595" to KnownInfo("中国邮政储蓄", "service"),
        "95580" to KnownInfo("招商银行", "service"),
        "95508" to KnownInfo("平安银行", "service"),
        "95516" to KnownInfo("兴业银行", "service"),
        "95599" to KnownInfo("中信银行", "service"),
        "95561" to KnownInfo("浦发银行", "service"),
        "95568" to KnownInfo("光大银行", "service"),
        "95526" to KnownInfo("民生银行", "service"),
        "95528" to KnownInfo("华夏银行", "service"),

        // ====== 快递 ======
        "95311" to KnownInfo("中国邮政", "service"),
        "95338" to KnownInfo("顺丰速运", "service"),
        "95353" to KnownInfo("申通快递", "service"),
        "95543" to KnownInfo("圆通速递", "service"),
        "95651" to KnownInfo("韵达快递", "service"),
        "95320" to KnownInfo("中通快递", "service"),

        // ====== 支付平台 ======
        "4000990088" to KnownInfo("支付宝客服", "service"),
        "4000920000" to KnownInfo("微信支付客服", "service"),

        // ====== 电商平台 ======
        "4008823163" to KnownInfo("京东客服", "service"),
        "40008888XX" to KnownInfo("淘宝天猫客服", "service"),
    )

    /**
     * 查询号码是否在已知字典中
     */
    fun lookup(phone: String): KnownInfo? {
        // The prefix is removed before trimming, so "+86 10086" becomes "10086" and matches, while
        // " +8610086" still has its prefix after the trim and finds nothing. A number without the
        // plus, such as "8610086", is left unchanged.
        val clean = phone.removePrefix("+86").trim()
        // Hyphens, inner spaces and other country codes are not stripped, so "100-86" returns
        // null; null is the only signal that a number is unknown.
        return DB[clean]
    }

    /**
     * 是否为已知号码
     */
    fun isKnown(phone: String): Boolean = lookup(phone) != null
}
