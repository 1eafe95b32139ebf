/*
 * Handles the end of a Coil image request for a channel logo. It shows or blanks PlayerActivity's
 * logo view depending on whether ChannelRepository's current channel still matches the URL the
 * request was made for. Start and cancel do nothing.
 */
package com.example.smart7seven

import android.view.View

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class ChannelLogoListener(
    private val channelUrl: String,
    private val activity: PlayerActivity
) : ImageRequest.Listener {

    override fun onStart(request: ImageRequest) {}

    override fun onCancel(request: ImageRequest) {}

    override fun onError(request: ImageRequest, result: ErrorResult) {
        // Hide the logo only if the failed request still belongs to the current channel
        val currentChannel = ChannelRepository.currentChannel
        if (currentChannel != null && currentChannel.url.trim() == channelUrl) {
            activity.imgChannelLogo.setImageDrawable(null)
            activity.imgChannelLogo.setVisibility(View.INVISIBLE)
        }
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        val currentChannel = ChannelRepository.currentChannel
        if (currentChannel != null && currentChannel.url.trim() == channelUrl) {
            activity.imgChannelLogo.setVisibility(View.VISIBLE)
        } else {
            // The load succeeded for a channel that is no longer current, so the image is cleared
            // and a stale logo never shows.
            activity.imgChannelLogo.setImageDrawable(null)
            activity.imgChannelLogo.setVisibility(View.INVISIBLE)
        }

    }
}
