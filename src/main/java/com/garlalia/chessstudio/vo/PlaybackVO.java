package com.garlalia.chessstudio.vo;

import java.io.Serializable;

/**
 * A per-move playback or clock entry of a game (GameVO.playbackVOList and clockList). Serializable
 * because GameVO travels in Intents.
 */
public class PlaybackVO implements Serializable {

	public PlaybackVO() {
	}
}
