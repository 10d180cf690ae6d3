package co.belrabex.hyperkyc

import java.util.ArrayList

/**
 * Generic class defining a type safe List for [ViewStateHolder]
 *
 * @property items The backing list of items
 */
class ItemList<T : ViewStateHolder> {
    /**
     * Starts empty and mutable; callers add items to it directly.
     */
    val items: ArrayList<T> = ArrayList()
}
