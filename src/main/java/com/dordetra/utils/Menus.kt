package com.dordetra.utils

import android.view.Menu
import android.view.MenuItem

/** The item with this id, also inside submenus, or null. */
fun getMenuItem(menu: Menu, id: Int): MenuItem? = menu.findItem(id)
