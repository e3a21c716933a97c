package com.valtavo.logic.core.bean.ads.enums

/** Steps an ad goes through while it is shown. */
enum class AdShowStep { START_SHOW, REWARD_EARNED, FINISH_SHOW }
