package com.quararen.data.model

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────
// AMS 单耗材槽；各字段可缺省
// ─────────────────────────────────────────────────────────
@Serializable
data class AmsSlot(
    val index: Int = 0,
    val type: String = "",
    val color: List<Int> = emptyList(),
    val brand: String = "",
    val name: String = "",
)
