/*
 * Declares the listener that is told of playback state changes, track items, track metadata and
 * video dimensions, with empty marker types for the last three.
 */
package player

interface PlayerEvents {
    interface Listener {
        fun onPlaybackStateChanged(state: Int)

        fun onTrackItem(item: TrackItem)

        fun onTrackMetadata(metadata: TrackMetadata)

        fun onVideoDimensions(dimensions: VideoDimensions)
    }
}

class TrackItem

class TrackMetadata

class VideoDimensions
