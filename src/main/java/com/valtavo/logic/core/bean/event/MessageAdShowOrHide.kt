/*
 * Defines a VPN event of type ON_AD_SHOW_OR_HIDE that carries an ad unit id and whether the ad is
 * shown or hidden; AdShowType travels in JSON as its integer code through its own serializer.
 */
package com.valtavo.logic.core.bean.event

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type
import app.vpn.model.event.VpnEvent
import app.vpn.model.event.VpnEventType

class MessageAdShowOrHide(val adShowData: AdShowData,
                          val adShowType: AdShowType
) : VpnEvent (VpnEventType.ON_AD_SHOW_OR_HIDE, ""){
    @JsonAdapter(AdShowType.Serializer::class)
    enum class AdShowType(var code: Int) {
        SHOW(1),
        HIDE(2),
        ;
        companion object {
            fun matchesCode(code: Int?, value: AdShowType): Boolean {
                return value.code == code
            }
            /**
             * 返回对应广告类型  null
             */
            fun fromCode(code: Int?): AdShowType? =
                values().asList().stream().filter { matchesCode(code, it) }.findAny().let {
                    if (it.isPresent)it.get() else null
                }

        }
        class Serializer: JsonSerializer<AdShowType>, JsonDeserializer<AdShowType> {
            override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): AdShowType? =
                fromCode(json?.asNumber?.toInt())

            override fun serialize(src: AdShowType?, typeOfSrc: Type?, context: JsonSerializationContext): JsonElement =
                context.serialize(src?.code)

        }
    }
    class AdShowData(val adUnitId:String)

}
