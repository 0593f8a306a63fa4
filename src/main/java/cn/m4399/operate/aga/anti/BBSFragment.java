package cn.m4399.operate.aga.anti;

import cn.m4399.operate.support.ui.HtmlFragment;

/**
 * The game's forum page, opened for a popup link when the game box can't route it.
 */
public class BBSFragment extends HtmlFragment {
}
