/*
 * Holds a copy of a Rect's four edges as immutable ints, so later changes to the source Rect never
 * affect it. Equality and hashing use all four edges, and toString prints them as "Bounds {
 * [left,top,right,bottom] }".
 */
package window.bounds

import android.graphics.Rect

class Bounds(rect: Rect) {
    val left: Int = rect.left

    val top: Int = rect.top

    val right: Int = rect.right

    val bottom: Int = rect.bottom

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        // Requires an exact class match, so subclasses never equal a Bounds. Null fails here too,
        // because null?.javaClass is null.
        if (obj?.javaClass != Bounds::class.java) {
            return false
        }
        val other = obj as Bounds
        if (this.left != other.left) {
            return false
        }
        if (this.top != other.top) {
            return false
        }
        return if (this.right != other.right) {
            false
        } else this.bottom == other.bottom
    }

    override fun hashCode(): Int {
        // Folds the edges with multiplier 31. For example, edges 1,2,3,4 give ((1*31+2)*31+3)*31+4
        // = 31810.
        return (((this.left * 31 + this.top) * 31 + this.right) * 31 + this.bottom)
    }

    override fun toString(): String {
        val simpleName = Bounds::class.java.simpleName
        var sb = StringBuilder()
        sb.append(simpleName)
        val sb2 = StringBuilder()
        sb2.append(" { [")
        sb2.append(this.left)
        val comma = ','
        sb2.append(comma)
        sb2.append(this.top)
        sb2.append(comma)
        sb2.append(this.right)
        sb2.append(comma)
        sb2.append(this.bottom)
        sb2.append("] }")
        sb.append(sb2.toString())
        return sb.toString()
    }
}
