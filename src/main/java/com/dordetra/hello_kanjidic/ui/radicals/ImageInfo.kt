package com.dordetra.hello_kanjidic.ui.radicals

/*
*   Images for the unselected and selected radicals
*
*   Keys are font name: 'gothic' or 'mincho'
*           followed by the radical character
*
*   Values are image ids: unselected images for dark and light background,
*           and the selected image
 */
internal data class ImageInfo(val darkImage: Int, val lightImage: Int, val selectedImage: Int)
