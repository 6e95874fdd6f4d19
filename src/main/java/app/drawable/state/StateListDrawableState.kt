/*
 * Holds the shared, cloneable state of a state-list drawable: the child drawables, the state spec
 * each child answers to, and cached size, padding, tint and layout values that
 * ThemedStateListDrawable instances read. When built from another state, children that have a
 * ConstantState are kept only as that state. They are rebuilt one at a time in getChild or all
 * together in prepareConstantStates. Children without one are shared as the same instance.
 * addChild appends a child and clears the cached flags, so sizes, padding and layout direction
 * must be worked out again afterwards. newDrawable turns the state back into a drawable.
 */
package app.drawable.state

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.Drawable.ConstantState
import android.util.SparseArray
import android.util.StateSet
import androidx.collection.LongSparseArray
import androidx.collection.SparseArrayCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * orig is the state to copy, or null for a fresh empty state; res, when given, takes precedence
 * over orig for both resources and density.
 */
class StateListDrawableState(
    orig: StateListDrawableState?,
    val owner: ThemedStateListDrawable,
    res: Resources?
) : ConstantState() {
    var mutated: Boolean = false
    var autoMirrored: Boolean = false
    var variablePadding: Boolean = true
    var enterFadeDuration: Int = 0
    var exitFadeDuration: Int = 0

    var resources: Resources?
    var density: Int

    @JvmField
    var changingConfigurations: Int = 0
    var childChangingConfigurations: Int = 0

    /**
     * True on any copy made from orig and cleared by each addChild.
     */
    var constantsChecked: Boolean = false
    var stateValuesReady: Boolean = false

    var tintColor: Int = 0
    var hasAlpha: Boolean = false
    var colorFilter: ColorFilter? = null
    var hasColorFilter: Boolean = false
    var tintList: ColorStateList? = null
    var tintBlendMode: PorterDuff.Mode? = null
    var hasTint: Boolean = false
    var hasTintBlendMode: Boolean = false
    var padding: Rect? = null
    var hasPadding: Boolean = false
    /**
     * The four max size fields hold valid values only while sizesComputed is true; a copy keeps
     * them only when its density equals orig's.
     */
    var maxIntrinsicWidth: Int = 0
    var maxIntrinsicHeight: Int = 0
    var maxMinimumWidth: Int = 0
    var maxMinimumHeight: Int = 0
    var sizesComputed: Boolean = false
    var layoutDirection: Int = 0
    var hasLayoutDirection: Boolean = false
    var themeChecked: Boolean = false

    // --- Constant-state children ---
    var drawables: Array<Drawable?>
    /**
     * Number of used slots; drawables itself is capacity, starts at 10 and grows by 10.
     */
    var childCount: Int
    /**
     * Children held only as ConstantState, keyed by child index, still waiting to be built; set to
     * null once every entry has been turned into a drawable.
     */
    var constantStates: SparseArray<ConstantState>? = null
    /**
     * Kept parallel to drawables: stateSets[i] is the state spec that selects child i, and both
     * arrays are grown together.
     */
    var stateSets: Array<IntArray?>

    /**
     * Both lookup maps are taken from orig by reference, so a copy and its source use the same map
     * objects.
     */
    var stateCache: LongSparseArray<Any?>
    var stateIndexMap: SparseArrayCompat<Any?>

    init {
        resources = res ?: orig?.resources
        // Density comes from res when given, else from orig; for example, an orig at 320 with res
        // null keeps 320, while any non-null res replaces it.
        var resolvedDensity = orig?.density ?: 0
        if (res != null) {
            resolvedDensity = res.displayMetrics.densityDpi
        }
        // Fall back to the default density when none is known
        if (resolvedDensity == 0) {
            resolvedDensity = 160
        }
        density = resolvedDensity

        if (orig != null) {
            this.changingConfigurations = orig.changingConfigurations
            this.childChangingConfigurations = orig.childChangingConfigurations
            this.constantsChecked = true
            this.stateValuesReady = true
            this.mutated = orig.mutated
            this.autoMirrored = orig.autoMirrored
            this.variablePadding = orig.variablePadding
            this.tintColor = orig.tintColor
            this.enterFadeDuration = orig.enterFadeDuration
            this.exitFadeDuration = orig.exitFadeDuration
            this.hasAlpha = orig.hasAlpha
            this.colorFilter = orig.colorFilter
            this.hasColorFilter = orig.hasColorFilter

            this.tintList = orig.tintList
            this.tintBlendMode = orig.tintBlendMode
            this.hasTint = orig.hasTint
            this.hasTintBlendMode = orig.hasTintBlendMode

            // If we're creating a copy into the same density we can copy all
            // of the cached constant size and padding information.
            if (orig.density == this.density) {
                if (orig.hasPadding) {
                    if (orig.padding != null) {
                        this.padding = Rect(orig.padding)
                    }
                    this.hasPadding = true
                }
                if (orig.sizesComputed) {
                    this.maxIntrinsicWidth = orig.maxIntrinsicWidth
                    this.maxIntrinsicHeight = orig.maxIntrinsicHeight
                    this.maxMinimumWidth = orig.maxMinimumWidth
                    this.maxMinimumHeight = orig.maxMinimumHeight
                    this.sizesComputed = true
                }
            }

            if (orig.hasLayoutDirection) {
                this.layoutDirection = orig.layoutDirection
                this.hasLayoutDirection = true
            }

            // The copy starts with an empty slot array of the same capacity. Each child with a
            // ConstantState is added to constantStates below, so the copy later builds its own
            // instance instead of reusing orig's.
            val origDr = orig.drawables
            this.drawables = arrayOfNulls(origDr.size)
            this.childCount = orig.childCount

            val origCs = orig.constantStates
            this.constantStates = if (origCs != null) origCs.clone() else SparseArray<ConstantState>(this.childCount)

            if (orig.themeChecked) {
                themeChecked = true
            }

            for (i in 0..<this.childCount) {
                val dr = origDr[i]
                if (dr != null) {
                    val cs = dr.constantState
                    if (cs != null) {
                        this.constantStates?.put(i, cs)
                    } else {
                        // A child without a ConstantState cannot be recreated, so this exact
                        // instance is now held by both states.
                        this.drawables[i] = origDr[i]
                    }
                }
            }
        } else {
            this.drawables = arrayOfNulls(10)
            this.childCount = 0
        }

        if (orig != null) {
            // The array reference is shared with orig, not copied; addChild swaps in a new array
            // only when capacity runs out.
            this.stateSets = orig.stateSets
        } else {
            this.stateSets = arrayOfNulls(this.drawables.size)
        }

        if (orig != null) {
            this.stateCache = orig.stateCache
            this.stateIndexMap = orig.stateIndexMap
        } else {
            this.stateCache = LongSparseArray<Any?>()
            this.stateIndexMap = SparseArrayCompat<Any?>()
        }
    }

    /**
     * Appends a child and returns its index. For example, with childCount 10 and capacity 10, both
     * arrays grow to 20, the child goes into slot 10 and 10 is returned.
     */
    fun addChild(dr: Drawable): Int {
        val N = this.childCount
        if (N >= this.drawables.size) {
            val newLength = N + 10

            val newDr = arrayOfNulls<Drawable>(newLength)
            System.arraycopy(this.drawables, 0, newDr, 0, N)
            this.drawables = newDr

            val newStateSets = arrayOfNulls<IntArray>(newLength)
            System.arraycopy(this.stateSets, 0, newStateSets, 0, N)
            this.stateSets = newStateSets
        }

        // The child is mutated so this state owns its own copy, then hidden, and given the owner
        // as callback so the child's invalidations reach the owner.
        dr.mutate()
        dr.setVisible(false, true)
        dr.callback = this.owner
        this.drawables[N] = dr
        this.childCount++
        this.childChangingConfigurations = this.childChangingConfigurations or dr.changingConfigurations

        // A new child can change layout direction, theming, padding and sizes, so every cached
        // value and its flag is dropped here.
        this.hasLayoutDirection = false

        themeChecked = false

        this.padding = null
        this.hasPadding = false

        this.sizesComputed = false

        this.constantsChecked = false

        return N
    }

    /**
     * Reports a change as relevant if either this state or any added child cares about it.
     */
    override fun getChangingConfigurations(): Int {
        return this.changingConfigurations or this.childChangingConfigurations
    }

    /**
     * Returns true as soon as one child can take a theme. Built children are asked through
     * DrawableCompat, and empty slots are looked up in the pending constantStates entries.
     */
    override fun canApplyTheme(): Boolean {
        val N = this.childCount
        val drawables = this.drawables

        for (i in 0..<N) {
            val dr = drawables[i]
            if (dr != null) {
                if (DrawableCompat.canApplyTheme(dr)) {
                    return true
                }
            } else {
                val dcs = this.constantStates!!.get(i)
                if (dcs != null && dcs.canApplyTheme()) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Returns the child at index, building it from its pending ConstantState on first access.
     * Returns null if the slot is empty and no pending entry exists.
     */
    fun getChild(index: Int): Drawable? {
        var childDrawable = this.drawables[index]
        if (childDrawable != null) {
            return childDrawable
        }

        val cs = this.constantStates
        if (cs != null) {
            val keyIndex: Int = cs.indexOfKey(index)
            if (keyIndex >= 0) {
                childDrawable = cs.valueAt(keyIndex).newDrawable(this.resources)
                DrawableCompat.setLayoutDirection(childDrawable, tintColor)
                childDrawable = childDrawable.mutate()
                childDrawable.callback = this.owner
                this.drawables[index] = childDrawable
                // The entry is removed so the child is never built twice, and the map is dropped
                // once empty so later lookups skip it.
                cs.removeAt(keyIndex)
                if (cs.size() == 0) {
                    this.constantStates = null
                }
            }
        }

        return childDrawable
    }

    /**
     * Maps a state index to its stored value. Negative indices and unknown keys both give 0.
     */
    fun getStateValue(stateIndex: Int): Int {
        if (stateIndex < 0) return 0
        val map = this.stateIndexMap
        val result = map.get(stateIndex, 0)
        return result as Int
    }

    /**
     * Linear scan that returns the first child whose spec matches stateSet, so earlier children
     * win ties; returns -1 when none match.
     */
    fun indexOfStateSet(stateSet: IntArray?): Int {
        val stateSets = this.stateSets
        val N = this.childCount
        for (i in 0..<N) {
            if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                return i
            }
        }
        return -1
    }

    /**
     * Builds every pending child at once, each with its own mutated instance and the owner as
     * callback, then discards the whole map.
     */
    fun prepareConstantStates() {
        val cs = this.constantStates
        if (cs != null) {
            val N = cs.size()
            for (i in 0..<N) {
                val keyIndex = cs.keyAt(i)
                val childState = cs.valueAt(i)
                val drawables = this.drawables
                var dr = childState.newDrawable(this.resources)

                DrawableCompat.setLayoutDirection(dr, this.tintColor)
                dr = dr.mutate()
                dr.callback = this.owner
                drawables[keyIndex] = dr
            }

            this.constantStates = null
        }
    }

    /**
     * Computes the largest intrinsic and minimum sizes over all children, after first building any
     * pending ones.
     */
    fun computeConstantSize() {
        // The flag is set before the loop, so the values count as computed even while being filled
        // in.
        this.sizesComputed = true

        prepareConstantStates()

        val N = this.childCount
        val drawables = this.drawables
        // Intrinsic maxima start at -1, so they stay -1 only if no child reports a larger size;
        // for widths 24, -1 and 48 the result is 48.
        this.maxIntrinsicHeight = -1
        this.maxIntrinsicWidth = this.maxIntrinsicHeight
        this.maxMinimumHeight = 0
        this.maxMinimumWidth = 0

        for (i in 0..<N) {
            // Relies on every slot below childCount holding a drawable once prepareConstantStates
            // has run.
            val dr = drawables[i]!!
            var s = dr.intrinsicWidth
            if (s > this.maxIntrinsicWidth) {
                this.maxIntrinsicWidth = s
            }
            s = dr.intrinsicHeight
            if (s > this.maxIntrinsicHeight) {
                this.maxIntrinsicHeight = s
            }
            s = dr.minimumWidth
            if (s > this.maxMinimumWidth) {
                this.maxMinimumWidth = s
            }
            s = dr.minimumHeight
            if (s > this.maxMinimumHeight) {
                this.maxMinimumHeight = s
            }
        }
    }

    /**
     * Each call creates a new drawable backed by this same state; the overload below also passes
     * res.
     */
    override fun newDrawable(): Drawable {
        return ThemedStateListDrawable(this, null)
    }

    override fun newDrawable(res: Resources?): Drawable {
        return ThemedStateListDrawable(this, res)
    }
}
