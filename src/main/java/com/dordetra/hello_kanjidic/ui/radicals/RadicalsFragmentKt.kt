@file:JvmName("RadicalsFragmentKt")

package com.dordetra.hello_kanjidic.ui.radicals

import com.dordetra.hello_kanjidic.R

/**
 * Outer key is the font name, inner key is the radical string. Each drawable is named after the
 * radical's code point, so "心" maps to u5fc3. For example,
 * imageInfo["gothic"]?.get("心")?.lightImage gives R.drawable.u5fc3_gothic_light_unsel. The mincho
 * map has no entries for ⺹, ⺾, ⻏ or ⻖, so those lookups return null and callers must fall back.
 * Adding a radical means adding its three drawables under each font that should show it.
 */
internal val imageInfo = mapOf(
    "gothic" to mapOf(
        "⺅" to ImageInfo(
            R.drawable.u2e85_gothic_dark_unsel, R.drawable.u2e85_gothic_light_unsel, R.drawable.u2e85_gothic_sel
        ),
        "⺌" to ImageInfo(
            R.drawable.u2e8c_gothic_dark_unsel, R.drawable.u2e8c_gothic_light_unsel, R.drawable.u2e8c_gothic_sel
        ),
        "⺹"  to ImageInfo(
            R.drawable.u2eb9_gothic_dark_unsel, R.drawable.u2eb9_gothic_light_unsel, R.drawable.u2eb9_gothic_sel
        ),
        "⺾" to ImageInfo(
            R.drawable.u2ebe_gothic_dark_unsel, R.drawable.u2ebe_gothic_light_unsel, R.drawable.u2ebe_gothic_sel
        ),
        "⻏" to ImageInfo(
            R.drawable.u2ecf_gothic_dark_unsel, R.drawable.u2ecf_gothic_light_unsel, R.drawable.u2ecf_gothic_sel
        ),
        "⻖"  to ImageInfo(
            R.drawable.u2ed6_gothic_dark_unsel, R.drawable.u2ed6_gothic_light_unsel, R.drawable.u2ed6_gothic_sel
        ),
        "并"  to ImageInfo(
            R.drawable.u5e76_gothic_dark_unsel, R.drawable.u5e76_gothic_light_unsel, R.drawable.u5e76_gothic_sel
        ),
        "心"  to ImageInfo(
            R.drawable.u5fc3_gothic_dark_unsel, R.drawable.u5fc3_gothic_light_unsel, R.drawable.u5fc3_gothic_sel
        ),
        "滴"  to ImageInfo(
            R.drawable.u6ef4_gothic_dark_unsel, R.drawable.u6ef4_gothic_light_unsel, R.drawable.u6ef4_gothic_sel
        ),
        "爻"  to ImageInfo(
            R.drawable.u723b_gothic_dark_unsel, R.drawable.u723b_gothic_light_unsel, R.drawable.u723b_gothic_sel
        ),
        "竹"  to ImageInfo(
            R.drawable.u7af9_gothic_dark_unsel, R.drawable.u7af9_gothic_light_unsel, R.drawable.u7af9_gothic_sel
        )
    ),

    "mincho" to mapOf(
        "⺅" to ImageInfo(
            R.drawable.u2e85_mincho_dark_unsel, R.drawable.u2e85_mincho_light_unsel, R.drawable.u2e85_mincho_sel
        ),
        "⺌" to ImageInfo(
            R.drawable.u2e8c_mincho_dark_unsel, R.drawable.u2e8c_mincho_light_unsel, R.drawable.u2e8c_mincho_sel
        ),
        "并" to ImageInfo(
            R.drawable.u5e76_mincho_dark_unsel, R.drawable.u5e76_mincho_light_unsel, R.drawable.u5e76_mincho_sel
        ),
        "心" to ImageInfo(
            R.drawable.u5fc3_mincho_dark_unsel, R.drawable.u5fc3_mincho_light_unsel, R.drawable.u5fc3_mincho_sel
        ),
        "滴" to ImageInfo(
            R.drawable.u6ef4_mincho_dark_unsel, R.drawable.u6ef4_mincho_light_unsel, R.drawable.u6ef4_mincho_sel
        ),
        "爻" to ImageInfo(
            R.drawable.u723b_mincho_dark_unsel, R.drawable.u723b_mincho_light_unsel, R.drawable.u723b_mincho_sel
        ),
        "竹" to ImageInfo(
            R.drawable.u7af9_mincho_dark_unsel, R.drawable.u7af9_mincho_light_unsel, R.drawable.u7af9_mincho_sel
        )
    )
)
