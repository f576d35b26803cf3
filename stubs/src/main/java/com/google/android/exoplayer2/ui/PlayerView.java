/* Stand-in for ExoPlayer's PlayerView: a FrameLayout holding the subtitle view, bound to a player. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    private final SubtitleView subtitleView;
    private boolean useController = true;
    private Player player;

    public PlayerView(Context context) {
        super(context);
        subtitleView = new SubtitleView(context);
        addView(subtitleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean getUseController() {
        return useController;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Only stores the player; unlike ExoPlayer's PlayerView, no video, subtitles or controls are
     * bound to it.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }
}
