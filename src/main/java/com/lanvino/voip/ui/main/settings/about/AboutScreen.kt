/*
 * Shows an About screen with a theme-dependent background, a company logo, an optional co-branding
 * logo and a list of text items from the presenter, each of which can open a URL. onCreate wires
 * the logo click handlers and the recycler's layout manager once. onStart subscribes to the
 * presenter and rebuilds the adapter with the decoded about-text color, and onStop unsubscribes.
 * Short and long logo clicks move mDevModeClickCounter through a fixed six-step pattern, and
 * completing it calls allowDevMode on the client config.
 */
package com.lanvino.voip.ui.main.settings.about

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.IPresenterObserver
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.databinding.AboutScreenLayoutBinding

class AboutScreen : AbstractScreen<AboutScreenPresenter, AboutScreenLayoutBinding>() {
    private lateinit var mLayoutManager: PatchedLinearLayoutManager
    private lateinit var mAdapter: AboutListAdapter
    /**
     * Position in DEV_CLICK_SEQUENCE of the next expected click. Once it reaches DEV_CLICK_COUNT
     * it stays there, because both click handlers only act below that count and onStart only
     * resets it below that count.
     */
    private var mDevModeClickCounter = 0

    override fun getTitle(): String {
        return getString(R.string.tAbout)
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): AboutScreenLayoutBinding {
        return AboutScreenLayoutBinding.inflate(inflater)
    }

    fun setupBackground() {
        // Chooses the dark drawable only when isDarkTheme is true; otherwise the light background
        // is used.
        val background =
            if (!isDarkTheme) ContextCompat.getDrawable(
                activity, R.drawable.background_about_screen
            ) else ContextCompat.getDrawable(
                activity, R.drawable.background_about_screen_dark
            )
        binding.aboutRoot.background = background
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBackground()
        binding.aboutScreenCompanyLogo.onClick(
            action = {
                logoClicked()
            }
        )
        binding.aboutScreenCompanyLogo.onLongClick(
            action = {
                logoLongClicked()
            }
        )
        binding.aboutScreenRecycler.setHasFixedSize(true)
        mLayoutManager = PatchedLinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        binding.aboutScreenRecycler.layoutManager = mLayoutManager
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        val textColor = Coloring.decodeColor(presenter.getAboutTextColor())
        binding.aboutScreenCompanyLogo.setImageResource(R.drawable.company_logo)

        // The tint is applied only when the presenter reports raw logo images, so other logos keep
        // their own colors.
        if (presenter.isUseRawLogoImages) {
            binding.aboutScreenCompanyLogo.setColorFilter(textColor)
        }
        // A new adapter is built on every start, so the list and its text color reflect the
        // presenter's data and color setting at the time the screen becomes visible.
        mAdapter = AboutListAdapter({ item -> onItemClicked(item) }, textColor)
        mAdapter.setData(presenter.data())
        binding.aboutScreenRecycler.adapter = mAdapter
        // An unfinished developer-mode sequence starts over
        if (mDevModeClickCounter < DEV_CLICK_COUNT) {
            mDevModeClickCounter = 0
        }
        binding.aboutScreenRecycler.isNestedScrollingEnabled = false
        updateCobrandingLogo()
    }

    override fun recolorViews(branding: Branding) {
        super.recolorViews(branding)
        branding.colorLogo(binding.aboutScreenCompanyLogo, ESetting.ColorAboutText)
    }

    private fun updateCobrandingLogo() {
        if (presenter.shouldShow(EGuiElement.CoBrandingLogo)) {
            val textColor = Coloring.decodeColor(presenter.getAboutTextColor())
            binding.aboutScreenCoBrandLogo.setColorFilter(textColor)
            binding.aboutScreenCoBrandLogo.visibility = View.VISIBLE
        }
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }

    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        binding.aboutScreenRecycler.stopScroll()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    override fun getPresenterClass(): Class<out AboutScreenPresenter> {
        return AboutScreenPresenter::class.java
    }

    fun onItemClicked(item: AboutText) {
        // A null URL means the item has no link, and the click does nothing.
        val url = presenter.getUrl(item)
        if (url != null) {
            val intent = Intent(Intent.ACTION_VIEW).setData(url)
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.w(AboutScreen::class.java.simpleName, "error: $e, Nothing can handle $intent")
            }
        }
    }

    private fun logoClicked() {
        // A click counts only if it matches the type expected at the current position. A wrong
        // click leaves the counter unchanged rather than resetting it. For example, three short
        // clicks bring the counter to 3, a fourth short click is ignored because position 3
        // expects LONG, and three long clicks then reach 6.
        if (mDevModeClickCounter < DEV_CLICK_COUNT && DEV_CLICK_SEQUENCE[mDevModeClickCounter] == DevModeClickType.SHORT) {
            mDevModeClickCounter++
            if (mDevModeClickCounter == DEV_CLICK_COUNT) {
                BriaGraph.getClientConfig().allowDevMode()
                toastShort("Developer mode ENABLED!")
            }
        }
    }

    private fun logoLongClicked() {
        if (mDevModeClickCounter < DEV_CLICK_COUNT && DEV_CLICK_SEQUENCE[mDevModeClickCounter] == DevModeClickType.LONG) {
            mDevModeClickCounter++
            if (mDevModeClickCounter == DEV_CLICK_COUNT) {
                BriaGraph.getClientConfig().allowDevMode()
                toastShort("Developer mode ENABLED!")
                // After unlocking, the list is reloaded so it shows whatever presenter.data()
                // returns now that developer mode is allowed.
                mAdapter.setData(presenter.data())
            }
        }
    }

    private enum class DevModeClickType {
        SHORT, LONG
    }

    companion object {
        // Logo click sequence that unlocks developer mode
        private val DEV_CLICK_SEQUENCE = arrayOf(
            DevModeClickType.SHORT,
            DevModeClickType.SHORT,
            DevModeClickType.SHORT,
            DevModeClickType.LONG,
            DevModeClickType.LONG,
            DevModeClickType.LONG
        )
        /**
         * Must not exceed the size of DEV_CLICK_SEQUENCE, since the counter indexes that array
         * while it is below this value.
         */
        private const val DEV_CLICK_COUNT = 6
    }
}
