/*
 * Names the places and connection states where an ad can appear, each tied to a lowercase
 * hyphenated key used in JSON. The nested Serializer, attached through JsonAdapter, writes a
 * position as its key and reads a key back through fromKey, which logs and returns null for keys
 * it does not know. getLinkedPosition maps each position either to itself or to null.
 */
package com.valtavo.logic.core.bean.ads.enums

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.VPNStatus
import java.lang.reflect.Type
import com.norroro.shield.wifi.R
import com.valtavo.client.app.manager.CurrentVPNStoreManager
import app.vpn.proxy.ProxyServiceManager
import app.core.base.common.util.AppLogger
import app.core.base.common.util.LogRecorder

// 广告在各个位置偶遇到的链接状态
@JsonAdapter(AdPosition.Serializer::class)
enum class AdPosition (var key: String){
    /**
     * 冷启动第一次
     */
    OPEN_COLD_FIRST("open-cold-first"),

    /**
     * 冷启动没连接上预加载的
     */
    OPEN_COLD_UNLINK("open-cold-unlink"),

    /**
     * 冷启动成功连接
     */
    OPEN_COLD_LINKED("open-cold-linked"),

    /**
     * 冷启动超时
     */
    OPEN_COLD_TIMEOUT("open-cold-timeout"),

    /**
     * 热启动第一次
     */
    OPEN_HOT_FIRST("open-hot-first"),

    /**
     * 热启动没连接上预加载的
     */
    OPEN_HOT_UNLINK("open-hot-unlink"),

    /**
     * 热启动成功连接
     */
    OPEN_HOT_LINKED("open-hot-linked"),

    /**
     * 连接成功
     */
    LINK_AFTER("link-after"),
    /**
     * 弹出连接加速
     */
    LINK_BOOST("link-boost"),

    /**
     * 主页上方控制运行的动作
     */
    MAIN_BOOST("main-boost"),
    /**
     *首页连接(简单的开关)
     */
    LINK_SIMPLE("link-simple"),
    /**
     * 持续在连接中
     */
    LINK_EXTEND("link-extend"),

    /**
     * 首页手动向后台化之前
     */
    CLOSE_BEFORE("close-before"),

    /**
     * 主页连接正在
     */
    MAIN_DOWN("maindown"),

    /**
     * 主页连接正在拿着广告连接
     */
    MAIN_DOWN_LINKED("maindown-linked"),

    /**
     * 首页右上角返回键之前
     */
    EXIT_BEFORE_UNLINK("exit-before-unlink"),

    /**
     * 首页右上角返回键之前
     */
    EXIT_BEFORE_LINKED("exit-before-linked"),

    ;
    /**
     * Only OPEN_HOT_LINKED, LINK_EXTEND and EXIT_BEFORE_LINKED return themselves; every other
     * position returns null, MAIN_BOOST and LINK_SIMPLE included. The when is exhaustive, so a new
     * constant needs a branch here.
     */
    fun getLinkedPosition():AdPosition?{
        return when(this){
            OPEN_COLD_FIRST -> null
            OPEN_COLD_UNLINK -> null
            OPEN_COLD_LINKED -> null
            OPEN_COLD_TIMEOUT -> null
            OPEN_HOT_FIRST -> null
            OPEN_HOT_UNLINK -> null
            OPEN_HOT_LINKED -> OPEN_HOT_LINKED
            LINK_AFTER -> null
            LINK_BOOST -> null
            MAIN_BOOST -> {
                if (ADFreeBaseApplication.app.resources.getBoolean(R.bool.is_support_boost)) {
                    null
                }else {
                    null
                }
            }
            LINK_SIMPLE -> {
                if (ProxyServiceManager.getInstance().getVpnStatusInfo().status == VPNStatus.CONNECTED) {
                    if (ProxyServiceManager.getInstance().isBoostStatus()
                        && ProxyServiceManager.getInstance().getServiceAliveLimit() >= CurrentVPNStoreManager.getInstance().getExtendTipThresholdSeconds()) {
                        null
                    }else {
                        null
                    }
                }else {
                    null
                }
            }

            LINK_EXTEND -> LINK_EXTEND
            CLOSE_BEFORE -> null


            MAIN_DOWN -> null
            MAIN_DOWN_LINKED -> null
            EXIT_BEFORE_UNLINK -> null
            EXIT_BEFORE_LINKED -> EXIT_BEFORE_LINKED
        }
    }

    companion object {
        /**
         * Exact, case-sensitive comparison against the constant's key, so a null key never
         * matches; for example "link-boost" matches LINK_BOOST but "LINK_BOOST" matches nothing.
         */
        fun matchesKey(key: String?, value: AdPosition): Boolean {
            return value.key == key

        }

        /**
         * 返回对应广告类型  ~null
         */
        fun fromKey(key: String?): AdPosition? {

            // Keys are distinct, so the filter finds at most one constant. An unknown or null key
            // leaves item null, and the also block reports it to both AppLogger and LogRecorder
            // before null is returned.
            val item: AdPosition? =
                values().asList().stream().filter { matchesKey(key, it) }.findAny().let {
                    if (it.isPresent)it.get() else null
                }.also {
                    if(it==null){
                        val msg = "${AdPosition::class.java.simpleName} parseKey error: Unknown key=$key"
                        AppLogger.log(AdPosition::class.java.simpleName, msg)
                        LogRecorder.record(msg)
                    }
                }



            return item
        }
    }
    class Serializer: JsonSerializer<AdPosition>, JsonDeserializer<AdPosition> {
        /**
         * Reads the element as a string and resolves it with fromKey, so an unrecognised string
         * becomes null rather than an exception.
         */
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): AdPosition? =
            fromKey(json?.asString)


        /**
         * Writes only the key, e.g. LINK_AFTER becomes "link-after", which fromKey turns back into
         * the same constant.
         */
        override fun serialize(src: AdPosition?, typeOfSrc: Type?, context: JsonSerializationContext): JsonElement =
            context.serialize(src?.key)


    }
}
