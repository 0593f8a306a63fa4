package cn.m4399.operate.aga.anti;

import cn.m4399.operate.support.ui.HtmlFragment;

/**
 * The web page behind the link of the real-name dialog (feedback and the like).
 */
public class UCFragment extends HtmlFragment {
}
