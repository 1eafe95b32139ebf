package com.example.smart7seven

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {

    @Before
    fun setUp() = resetApp()

    /** J14: an Xtream login imports the catalogue per playlist, selects it and opens the home screen. */
    @Test
    fun xtreamLoginImportsTheCatalogue() {
        val next = importXtreamPlaylist()
        val app = RuntimeEnvironment.getApplication()

        assertEquals(MainActivity::class.java.name, next.component?.className)
        val playlist = PlaylistStorage.loadPlaylists(app).single()
        assertEquals("http://127.0.0.1:18080", playlist.server)
        assertEquals(playlist.id, PlaylistRepository.selectedPlaylistId)
        assertEquals(3, ChannelStorage.loadChannels(app, playlist.id).size)
        assertTrue(ChannelStorage.loadChannels(app, playlist.id).all { "/live/demo/demo1234/" in it.url })
    }
}
