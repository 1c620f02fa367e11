/*
 * Rearranges a native feed ad's bottom bar once it has been laid out, so the Cta and the close
 * button end up on a row under the AD label. Each pass searches the whole tree. It finds the AD
 * label by its exact text, a Cta text view by keyword, and a close image by a size and alignment
 * score. When the bar is a RelativeLayout that directly holds the found buttons, it rewrites their
 * layout rules. Otherwise it moves them with window-coordinate offsets. No state is kept between
 * passes apart from the fixed keyword list.
 */
package com.dradabex.hnhm.ads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * Adjusts the native feed ad bottom bar: the Cta and close button are placed in a row
 * below the AD label, with the Cta at the start and the close button at the end.
 */
object NativeFeedAdBottomLayoutHelper {

    /**
     * Matched by substring, so any text that contains a keyword counts, and the order of the list
     * has no effect.
     */
    private val ctaKeywords = arrayOf(
        "了解更多",
        "点击跳转",
        "点击查看",
        "查看详情",
        "立即查看",
        "立即下载",
        "下载",
        "安装",
        "打开",
        "跳转",
        "详情",
    )

    /**
     * Runs once on the next message and again at 120, 320, 600 and 900 ms, so views that are added
     * or laid out late are still caught. Each pass starts over from the current tree.
     */
    fun adjust(root: View) {
        root.post { adjustOnce(root) }
        root.postDelayed({ adjustOnce(root) }, 120)
        root.postDelayed({ adjustOnce(root) }, 320)
        root.postDelayed({ adjustOnce(root) }, 600)
        root.postDelayed({ adjustOnce(root) }, 900)
    }

    private fun adjustOnce(root: View) {
        // Waits until the root has a real size, because the close score and the offset path read
        // measured sizes.
        if (root.width <= 0 || root.height <= 0) return
        val vg = root as? ViewGroup ?: return
        // Without the AD label there is nothing to anchor the row to, so the pass leaves the tree
        // untouched.
        val adLabel = findAdLabelView(root) ?: return
        val flagAnchor = findFlagAnchor(adLabel)
        val cta = findCtaViewRecursive(vg, adLabel)
        val close = findCloseView(vg)
        if (cta == null && close == null) return

        // Layout rules only work between siblings, so the rule path needs both found buttons to be
        // direct children of the bar. A missing button passes that check. Any other case falls
        // back to offsets.
        val bottomBar = findBottomBarParent(flagAnchor)
        if (bottomBar is RelativeLayout && isDirectChild(bottomBar, cta) && isDirectChild(bottomBar, close)) {
            adjustRelativeBottomBar(bottomBar, flagAnchor, adLabel, cta, close, root.context)
            return
        }

        adjustByVerticalOffset(vg, flagAnchor, cta, close, root.context)
    }

    private fun isDirectChild(parent: ViewGroup, child: View?): Boolean {
        if (child == null) return true
        return child.parent === parent
    }

    /**
     * Depth-first search that returns the first TextView whose trimmed text equals the label text
     * exactly.
     */
    private fun findAdLabelView(root: View): TextView? {
        if (root is TextView) {
            val text = root.text?.toString()?.trim()
            if (text == "广告") return root
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                findAdLabelView(root.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    /**
     * Depth-first search that returns the first non-label TextView containing a Cta keyword. A
     * second view that also reads as the label is skipped.
     */
    private fun findCtaViewRecursive(root: View, adLabel: TextView): View? {
        if (root is TextView && root !== adLabel) {
            val text = root.text?.toString()?.trim().orEmpty()
            if (text.isNotEmpty() && text != "广告" && matchesCta(text)) {
                return root
            }
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                findCtaViewRecursive(root.getChildAt(i), adLabel)?.let { return it }
            }
        }
        return null
    }

    private fun matchesCta(text: String): Boolean {
        return ctaKeywords.any { text.contains(it) }
    }

    /**
     * Climbs to the highest ancestor that still sits directly inside a RelativeLayout. For
     * example, a label inside a LinearLayout inside a RelativeLayout gives the LinearLayout. With
     * no RelativeLayout above it, the label itself is returned.
     */
    private fun findFlagAnchor(adLabel: TextView): View {
        var anchor: View = adLabel
        var parent: ViewParent? = adLabel.parent
        while (parent is ViewGroup) {
            if (parent is RelativeLayout) return anchor
            anchor = parent
            parent = anchor.parent
        }
        return adLabel
    }

    /**
     * The first RelativeLayout with two or more children, or any group with three or more, is
     * taken as the bar. The fallback is the anchor's direct parent, which can be null.
     */
    private fun findBottomBarParent(flagAnchor: View): ViewGroup? {
        var parent = flagAnchor.parent
        while (parent is ViewGroup) {
            if (parent is RelativeLayout && parent.childCount >= 2) return parent
            if (parent.childCount >= 3) return parent
            parent = parent.parent
        }
        return flagAnchor.parent as? ViewGroup
    }

    /**
     * Scores every descendant. Because the comparison is strict, ties keep the earlier view, and a
     * view scoring Int.MIN_VALUE is never picked, so null means no candidate was found.
     */
    private fun findCloseView(root: ViewGroup): View? {
        var best: View? = null
        var bestScore = Int.MIN_VALUE
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            val score = closeViewScore(child)
            if (score > bestScore) {
                bestScore = score
                best = child
            }
            if (child is ViewGroup) {
                val nested = findCloseView(child)
                if (nested != null) {
                    val nestedScore = closeViewScore(nested)
                    if (nestedScore > bestScore) {
                        bestScore = nestedScore
                        best = nested
                    }
                }
            }
        }
        return best
    }

    /**
     * Non-image views, and views whose longer side is over 28dp, are ruled out. An image with no
     * usable size scores 1. A sized image scores 10, plus 100 if aligned to the parent end, plus
     * 20 if 20dp or less. For example, an 18dp end-aligned icon scores 130 and a 24dp free icon
     * scores 10.
     */
    private fun closeViewScore(view: View): Int {
        if (view !is ImageView && !view.javaClass.simpleName.contains("Image", ignoreCase = true)) {
            return Int.MIN_VALUE
        }
        // A layout width of WRAP_CONTENT or MATCH_PARENT is negative, so an unmeasured view like
        // that lands on the score of 1.
        val width = if (view.width > 0) view.width else view.layoutParams?.width ?: 0
        val height = if (view.height > 0) view.height else view.layoutParams?.height ?: 0
        if (width <= 0 || height <= 0) return 1
        val maxSide = maxOf(width, height)
        if (maxSide > dp(view.context, 28)) return Int.MIN_VALUE
        var score = 10
        val lp = view.layoutParams as? RelativeLayout.LayoutParams
        if (lp != null && lp.rules[RelativeLayout.ALIGN_PARENT_END] == RelativeLayout.TRUE) {
            score += 100
        }
        if (maxSide <= dp(view.context, 20)) {
            score += 20
        }
        return score
    }

    private fun adjustRelativeBottomBar(
        bar: RelativeLayout,
        flagAnchor: View,
        adLabel: TextView,
        cta: View?,
        close: View?,
        context: Context,
    ) {
        // The rules below refer to the anchor by id, so it needs one.
        if (flagAnchor.id == View.NO_ID) {
            flagAnchor.id = View.generateViewId()
        }

        // Other text views in the bar are placed after the AD label, one after another on its row.
        val stackGap = dp(context, 4)
        // Tracks the last view on the label row so that each extra text view chains after the one
        // before it.
        var rowEnd = flagAnchor

        for (i in 0 until bar.childCount) {
            val child = bar.getChildAt(i)
            if (child === flagAnchor || child === cta || child === close) continue
            if (child is TextView && child !== adLabel) {
                val lp = child.layoutParams as? RelativeLayout.LayoutParams ?: continue
                clearRelativeRules(lp)
                lp.addRule(RelativeLayout.ALIGN_TOP, flagAnchor.id)
                lp.addRule(RelativeLayout.END_OF, rowEnd.id)
                lp.topMargin = 0
                child.layoutParams = lp
                // This id is set before the next child refers to it through END_OF.
                if (child.id == View.NO_ID) child.id = View.generateViewId()
                rowEnd = child
            }
        }

        // The close button is placed before the Cta because the Cta's START_OF rule needs the
        // close button's id.
        if (close != null) {
            if (close.id == View.NO_ID) {
                close.id = View.generateViewId()
            }
            val lp =
                (close.layoutParams as? RelativeLayout.LayoutParams)
                    ?: RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                    )
            // Clearing first removes the SDK's own placement rules and the rules from earlier
            // passes.
            clearRelativeRules(lp)
            lp.addRule(RelativeLayout.BELOW, flagAnchor.id)
            lp.addRule(RelativeLayout.ALIGN_PARENT_END)
            lp.topMargin = stackGap
            lp.marginEnd = 0
            close.layoutParams = lp
            close.translationY = 0f
        }

        if (cta != null) {
            val lp =
                (cta.layoutParams as? RelativeLayout.LayoutParams)
                    ?: RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                    )
            clearRelativeRules(lp)
            lp.addRule(RelativeLayout.BELOW, flagAnchor.id)
            lp.addRule(RelativeLayout.ALIGN_PARENT_START)
            if (close != null) {
                // Bounds the Cta's end at the close button so the two cannot overlap.
                lp.addRule(RelativeLayout.START_OF, close.id)
            }
            lp.topMargin = stackGap
            lp.marginStart = 0
            lp.marginEnd = dp(context, 4)
            cta.layoutParams = lp
            cta.translationY = 0f
            cta.visibility = View.VISIBLE
        }

        // Lets the bar grow to fit the new second row.
        bar.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        bar.requestLayout()
    }

    private fun adjustByVerticalOffset(
        bar: ViewGroup,
        flagAnchor: View,
        cta: View?,
        close: View?,
        context: Context,
    ) {
        // Posted so that it runs after the layout pass requested here.
        bar.post {
            flagAnchor.requestLayout()
            val stack = dp(context, 4).toFloat()
            // The anchor and the buttons may sit in different parents, so positions are compared
            // in window coordinates and each button's parent origin is taken off when it moves.
            val anchorAt = IntArray(2).also { flagAnchor.getLocationInWindow(it) }
            val barAt = IntArray(2).also { bar.getLocationInWindow(it) }
            // The top of the new row is 4dp under the anchor's bottom. For example, an anchor at y
            // 500 with height 40 at density 2 gives 548.
            val stackedY = anchorAt[1] + flagAnchor.height + stack
            val barEnd = (barAt[0] + bar.width).toFloat()

            cta?.let { button ->
                val parentAt = IntArray(2).also { (button.parent as? View)?.getLocationInWindow(it) }
                button.translationY = 0f
                button.translationX = 0f
                // Only a button whose top is above that line moves. The 1px slack leaves buttons
                // that are already in place alone.
                if (parentAt[1] + button.top < stackedY - 1f) {
                    button.y = stackedY - parentAt[1]
                    // Lines the Cta up with the anchor's start edge.
                    button.x = (anchorAt[0] - parentAt[0]).toFloat()
                }
            }

            close?.let { button ->
                val parentAt = IntArray(2).also { (button.parent as? View)?.getLocationInWindow(it) }
                button.translationY = 0f
                button.translationX = 0f
                if (parentAt[1] + button.top < stackedY - 1f) {
                    button.y = stackedY - parentAt[1]
                    // Clamped at the bar's start so a close view wider than the bar still starts
                    // inside it.
                    button.x = (barEnd - button.width - dp(context, 4)).coerceAtLeast(barAt[0].toFloat()) - parentAt[0]
                }
            }
        }
    }

    /**
     * Setting a verb to 0 drops that rule, leaving the margins and any other verbs as they are.
     */
    private fun clearRelativeRules(lp: RelativeLayout.LayoutParams) {
        lp.addRule(RelativeLayout.CENTER_VERTICAL, 0)
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
        lp.addRule(RelativeLayout.START_OF, 0)
        lp.addRule(RelativeLayout.END_OF, 0)
        lp.addRule(RelativeLayout.LEFT_OF, 0)
        lp.addRule(RelativeLayout.RIGHT_OF, 0)
        lp.addRule(RelativeLayout.ALIGN_PARENT_END, 0)
        lp.addRule(RelativeLayout.ALIGN_PARENT_START, 0)
        lp.addRule(RelativeLayout.BELOW, 0)
    }

    /**
     * Truncates, so 28dp at density 2.75 gives 77px.
     */
    private fun dp(context: Context, value: Int): Int {
        return (value * context.resources.displayMetrics.density).toInt()
    }
}
